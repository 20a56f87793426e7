package com.baidu.input.pub;

import java.util.HashSet;

// One contact as ContactLoader gathers it: the name and, per field kind, its values.
public final class ContactRecord {
    public String mName;
    public HashSet[] infoSets;
}
