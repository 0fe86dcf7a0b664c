// Plain stand-in for the AnyThink ad SDK: a banner that shows a solid placeholder; a click on it reports a click.
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.api.Placeholder;

public class ATBannerView extends FrameLayout {
    private ATBannerListener listener;
    private String unitId;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    /**
     * In this stub, loading only checks the placement through ATSDK.checkLoad and answers after a
     * fixed delay, with no network request, unlike the AnyThink SDK, which fetches the ad.
     */
    public void loadAd() {
        String placementId = unitId;
        AdError error = ATSDK.checkLoad(placementId);
        ATSDK.later(ATSDK.ANSWER_DELAY_MS, () -> {
            if (error != null) {
                listener.onBannerFailed(error);
                return;
            }
            listener.onBannerLoaded();
            ATAdInfo info = new ATAdInfo(placementId);
            View ad = Placeholder.text(getContext(), "Ad", Color.WHITE, Color.rgb(25, 70, 140));
            ad.setOnClickListener(v -> listener.onBannerClicked(info));
            removeAllViews();
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onBannerShow(info);
        });
    }
}
