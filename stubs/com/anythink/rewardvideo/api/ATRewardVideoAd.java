// Plain stand-in for the AnyThink ad SDK: a reward video that loads, then on show plays to the end,
// rewards and closes.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoListener listener;
    private boolean ready;

    /**
     * The context is not kept here, while the real SDK uses it to load the video.
     */
    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void load() {
        AdError error = ATSDK.checkLoad(placementId);
        ATSDK.later(ATSDK.ANSWER_DELAY_MS, () -> {
            if (error != null) {
                listener.onRewardedVideoAdFailed(error);
            } else {
                ready = true;
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public void show(Activity activity) {
        ATAdInfo info = new ATAdInfo(placementId);
        if (!ready) {
            ATSDK.later(ATSDK.ANSWER_DELAY_MS, () -> listener.onRewardedVideoAdPlayFailed(new AdError("4001", "no ad ready to show"), info));
            return;
        }
        ready = false;
        ATSDK.later(ATSDK.ANSWER_DELAY_MS, () -> listener.onRewardedVideoAdPlayStart(info));
        ATSDK.later(2 * ATSDK.ANSWER_DELAY_MS, () -> {
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onReward(info);
            listener.onRewardedVideoAdClosed(info);
        });
    }
}
