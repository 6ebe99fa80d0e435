/*
 * Stand-in for AdWhirl's AdWhirlLayout, an ad service: an empty view in the ad slot. It fetches
 * and shows no ads.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

    public AdWhirlLayout(Activity a_Context, String a_Key) {
        super(a_Context);
    }
}
