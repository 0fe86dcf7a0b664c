/*
 * Lays out a native ad as a vertical stack of title, body and call-to-action text views, and
 * records which of those views take the ad's click. createView builds a new view on every call and
 * replaces the click list, so getClickView always reflects the most recently created view.
 */
package com.velreren.sdk.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anythink.nativead.api.ATNativeAdRenderer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds a native ad's view from its title, text and call to action. The view fills the wrapper
 * that ToponAd sizes and places from mainView and uiInfo.
 */
public class NativeRender implements ATNativeAdRenderer {
    private final Activity activity;
    private final List<View> clickViews = new ArrayList<>();

    public NativeRender(View mainView, JSONObject uiInfo, Activity activity) {
        this.activity = activity;
    }

    @Override
    public View createView(String title, String text, String callToAction) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(250, 245, 230));
        TextView titleView = textView(title, Color.BLACK, Color.TRANSPARENT);
        TextView textView = textView(text, Color.DKGRAY, Color.TRANSPARENT);
        TextView ctaView = textView(callToAction, Color.WHITE, Color.rgb(230, 110, 20));
        ctaView.setGravity(Gravity.CENTER);
        root.addView(titleView);
        root.addView(textView);
        root.addView(ctaView);
        clickViews.clear();
        clickViews.add(titleView);
        clickViews.add(ctaView);
        return root;
    }

    private TextView textView(String value, int textColor, int background) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(textColor);
        view.setBackgroundColor(background);
        return view;
    }

    /** The views that take the ad's click. */
    public List<View> getClickView() {
        return clickViews;
    }
}
