// Plain stand-in for the AnyThink ad SDK: a splash ad that loads and shows a solid placeholder in the
// container, ticks each second for a few seconds, then dismisses; a click on it reports a click.
package com.anythink.splashad.api;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.api.Placeholder;

public class ATSplashAd {
    /** How long the splash stays before it dismisses itself. */
    public static final long SHOW_MS = 5000;
    private static final long TICK_MS = 1000;

    public ATSplashAd(Activity activity, ViewGroup container, String placementId, ATSplashAdListener listener) {
        AdError error = ATSDK.checkLoad(placementId);
        ATSDK.later(ATSDK.ANSWER_DELAY_MS, () -> {
            if (error != null) {
                listener.onNoAdError(error);
                return;
            }
            listener.onAdLoaded();
            ATAdInfo info = new ATAdInfo(placementId);
            View ad = Placeholder.text(activity, "Ad", Color.WHITE, Color.rgb(20, 110, 90));
            ad.setOnClickListener(v -> listener.onAdClick(info));
            container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onAdShow(info);
            for (long left = SHOW_MS; left > 0; left -= TICK_MS) {
                long millisUntilFinished = left;
                ATSDK.later(SHOW_MS - left, () -> listener.onAdTick(millisUntilFinished));
            }
            ATSDK.later(SHOW_MS, () -> {
                container.removeView(ad);
                listener.onAdDismiss(info);
            });
        });
    }
}
