// Stand-in for the ad service client: no ad is ever shown.
package com.baidu;

import android.content.Context;

public final class AdManager {
    // The caption of the ad to show; null, as there is none.
    public static String create(Context context) {
        return null;
    }
}
