package com.baidu.input.pub;

public final class Constants {
    // Contact field kinds: mobile, other phone, home address, email, organization, other address.
    public static final int CONTACT_FIELD_COUNT = 6;
}
