/*
 * Keeps one set of ad containers for the whole process, shared by every adapter through
 * getInstance. AdBase.setSplashActivity and setMainActivity call the attach methods, which build
 * new containers and add them over the given activity's content; each later call replaces the
 * references. The getters return null until the matching attach has run.
 */
package com.velreren.sdk.ad;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Builds the containers that ads are shown in: the splash container on the splash activity, and
 * the native, banner and native-banner containers over the main activity's content.
 */
public class AdHelper {
    /**
     * Built eagerly, so every adapter sees the same containers.
     */
    private static final AdHelper INSTANCE = new AdHelper();
    private RelativeLayout splashContainer;
    private FrameLayout nativeContainer;
    private RelativeLayout bannerContainer;
    private FrameLayout nativeBannerContainer;

    public static AdHelper getInstance() {
        return INSTANCE;
    }

    void attachSplash(Activity splashActivity) {
        splashContainer = new RelativeLayout(splashActivity);
        splashActivity.addContentView(splashContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void attachMain(Activity activity) {
        nativeContainer = new FrameLayout(activity);
        bannerContainer = new RelativeLayout(activity);
        nativeBannerContainer = new FrameLayout(activity);
        // The containers are added in this order, so in the content frame the native-banner
        // container draws above the banner container, which draws above the native one. Only the
        // native-banner container wraps its content instead of filling the screen.
        activity.addContentView(nativeContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.addContentView(bannerContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.addContentView(nativeBannerContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public RelativeLayout getSplashContainer() {
        return splashContainer;
    }

    public FrameLayout getNativeContainer() {
        return nativeContainer;
    }

    public RelativeLayout getBannerContainer() {
        return bannerContainer;
    }

    public FrameLayout getNativeBannerContainer() {
        return nativeBannerContainer;
    }
}
