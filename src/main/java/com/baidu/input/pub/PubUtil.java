package com.baidu.input.pub;

import android.content.Context;

public final class PubUtil {
    // Label of each contact field kind (see Constants.CONTACT_FIELD_COUNT), shown before the value.
    public static String[] contactTypeLabels;

    public static void loadResources(Context context) {
        if (contactTypeLabels == null) {
            contactTypeLabels = AssetUtil.loadStringArray(context, "contact_types");
        }
    }
}
