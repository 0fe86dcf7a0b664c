// Plain stand-in for the AnyThink ad SDK: a loaded native ad with a plain title, text and call to
// action, rendered by the app's renderer, with a close control that reports the close.
package com.anythink.nativead.api;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.Placeholder;

import java.util.List;

public class NativeAd {
    private final ATAdInfo info;
    private final String placementId;
    private ATNativeEventListener eventListener;
    private ATNativeDislikeListener dislikeListener;

    NativeAd(String placementId) {
        this.placementId = placementId;
        this.info = new ATAdInfo(placementId);
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        this.eventListener = listener;
    }

    public void setDislikeCallbackListener(ATNativeDislikeListener listener) {
        this.dislikeListener = listener;
    }

    public void renderAdView(ATNativeAdView view, ATNativeAdRenderer renderer) {
        view.removeAllViews();
        view.addView(renderer.createView("Ad " + placementId, "A stand-in native ad", "Open"));
        TextView close = Placeholder.text(view.getContext(), "X", Color.WHITE, Color.rgb(180, 30, 30));
        close.setOnClickListener(v -> dislikeListener.onAdCloseButtonClick(view, info));
        view.addView(close, new FrameLayout.LayoutParams(48, 48, Gravity.TOP | Gravity.END));
    }

    /** Registers the click views and reports the impression; the stand-in has no logo for layoutParams to place. */
    public void prepare(ATNativeAdView view, List<View> clickViews, FrameLayout.LayoutParams layoutParams) {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(v -> eventListener.onAdClicked(view, info));
        }
        ATSDK.later(ATSDK.ANSWER_DELAY_MS, () -> eventListener.onAdImpressed(view, info));
    }
}
