package com.baidu;

import java.util.ArrayList;

/**
 * A parsed cloud query reply: the candidate words of each slot and the text of the best ones.
 * state stays -1 until the result has been applied elsewhere.
 */
public final class QueryResult {
    public String sn;
    public String tag;
    public int errNo;
    public int idx;
    public String corpusNo;
    public ArrayList<ArrayList<WordEntry>> candidates;
    public String text;
    public int state = -1;
}
