// Plain stand-in for the AnyThink ad SDK: a native banner that shows a solid placeholder with its
// title, a call to action and a close control as configured; a click reports a click, the close
// control the close.
package com.anythink.nativead.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.api.Placeholder;

import java.util.Map;

public class ATNativeBannerView extends FrameLayout {
    private ATNativeBannerConfig config = new ATNativeBannerConfig();
    private ATNativeBannerListener listener;
    private String unitId;

    public ATNativeBannerView(Context context) {
        super(context);
    }

    public void setBannerConfig(ATNativeBannerConfig config) {
        this.config = config;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setAdListener(ATNativeBannerListener listener) {
        this.listener = listener;
    }

    /** Size hints for the ad networks; the placeholder fills the view. */
    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    /**
     * The request extras are ignored here; the real SDK passes them on with the request.
     */
    public void loadAd(Map<String, String> requestExtra) {
        String placementId = unitId;
        AdError error = ATSDK.checkLoad(placementId);
        ATSDK.later(ATSDK.ANSWER_DELAY_MS, () -> {
            if (error != null) {
                listener.onAdError(error.printStackTrace());
                return;
            }
            listener.onAdLoaded();
            ATAdInfo info = new ATAdInfo(placementId);
            LinearLayout ad = new LinearLayout(getContext());
            ad.setBackgroundColor(Color.DKGRAY);
            ad.setOnClickListener(v -> listener.onAdClick(info));
            ad.addView(Placeholder.text(getContext(), "Ad " + placementId, config.titleColor, Color.DKGRAY), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            if (config.isCtaBtnShow) {
                View cta = Placeholder.text(getContext(), "Open", config.ctaColor, config.ctaBgColor);
                cta.setOnClickListener(v -> listener.onAdClick(info));
                ad.addView(cta, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            removeAllViews();
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (config.isCloseBtnShow) {
                TextView close = Placeholder.text(getContext(), "X", Color.WHITE, Color.rgb(180, 30, 30));
                close.setOnClickListener(v -> listener.onAdClose());
                addView(close, new LayoutParams(48, 48, Gravity.TOP | Gravity.END));
            }
            listener.onAdShow(info);
        });
    }
}
