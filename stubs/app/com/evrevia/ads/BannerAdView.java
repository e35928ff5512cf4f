/*
 * Stand-in for the banner ad service, which is not rebuilt here: it loads no ad and leaves its
 * container empty.
 */
package com.evrevia.ads;

import android.content.Context;
import android.view.ViewGroup;

public class BannerAdView {

    public BannerAdView(Context context, ViewGroup container) {
    }
}
