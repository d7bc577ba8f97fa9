// Stand-in for the ad service, which is not rebuilt: it loads nothing and leaves the ad layout empty.
package com.cyrevik.Al_Shatri;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
