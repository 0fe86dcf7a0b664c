/*
 * Holds what every ad adapter shares (the host's config, activities, main view and listeners) and
 * routes host commands to overridable hooks. doCommand reads the params, maps the int adType to
 * AdType, arms AutoFail for every type but Splash, and then calls the matching protected hook,
 * which a subclass overrides; the base hooks only record uiInfo or do nothing. Answers return
 * through sendEvent to the host's EventListener, and onError also disarms AutoFail for that
 * position. Until setMainActivity runs, mActivity is null and events are dropped.
 */
package com.velreren.sdk.ad;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.view.View;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of every ad adapter. The host hands over its config and activities, then drives the
 * adapter through doCommand; the adapter answers through sendEvent and, for the splash ad,
 * splashListener.
 */
public abstract class AdBase {

    /** The ordinal is the adType of the commands. */
    public enum AdType {
        /**
         * Splash is 0, Banner is 1 and so on up to NativeTemplate at 5; reordering the constants
         * changes which ad every host adType means.
         */
        Splash,
        Banner,
        Interstitial,
        RewardVideo,
        Native,
        NativeTemplate
    }

    /** Receives every event the adapter sends. */
    public interface EventListener {
        /**
         * In this class, event is either ad_error with the failure code or ad_closed with 200, and
         * data always holds adType, adId and positionId.
         */
        void onEvent(String event, int code, JSONObject data, String msg);
    }

    /** Receives the splash ad's events. */
    public interface SplashListener {
        void onShowed(int adType, String adId, int positionId);

        void onClicked(int adType, String adId, int positionId);

        void onClosed(int adType, String adId, int positionId);

        void onError(int adType, String adId, int positionId, int code, String msg);
    }

    /** The uiInfo of a load-and-show request: size and place as fractions of the activity's content. */
    public static class UiInfo {
        private final JSONObject uiInfo;

        public UiInfo(JSONObject uiInfo) {
            this.uiInfo = uiInfo;
        }

        /**
         * Multiplies the content view's current size by each scale and truncates to int; a missing
         * scale counts as 0. For 1080x1920 content with xScale 0.1, yScale 0.2, widthScale 0.5 and
         * heightScale 0.25, this gives left 108, top 384, right 108+540=648 and bottom
         * 384+480=864. Before layout the size is 0, so every edge is 0.
         */
        public Rect getRect(Activity activity) {
            View content = activity.findViewById(android.R.id.content);
            int w = content.getWidth();
            int h = content.getHeight();
            int left = (int) (w * uiInfo.optDouble("xScale", 0));
            int top = (int) (h * uiInfo.optDouble("yScale", 0));
            return new Rect(left, top, left + (int) (w * uiInfo.optDouble("widthScale", 0)),
                    top + (int) (h * uiInfo.optDouble("heightScale", 0)));
        }
    }

    protected Activity mActivity;
    protected Activity mSplashActivity;
    protected View mMainView;
    /**
     * Holds only the uiInfo of the latest load-and-show of any type, because every base load hook
     * overwrites it.
     */
    protected UiInfo mUiInfo;
    protected SplashListener splashListener;
    private EventListener eventListener;
    /**
     * Starts empty so getConfigString gives empty strings before setConfig is called;
     * setConfig(null) would make getConfigString throw instead.
     */
    private JSONObject config = new JSONObject();

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * Has AdHelper build a fresh splash container on this activity; after a second call the first
     * container stays in its activity, but AdHelper no longer returns it.
     */
    public void setSplashActivity(Activity splashActivity, SplashListener splashListener) {
        mSplashActivity = splashActivity;
        this.splashListener = splashListener;
        AdHelper.getInstance().attachSplash(splashActivity);
    }

    /**
     * From here on sendEvent reaches the host, and AdHelper's native, banner and native-banner
     * containers belong to this activity.
     */
    public void setMainActivity(Activity activity, View mainView, EventListener eventListener) {
        mActivity = activity;
        mMainView = mainView;
        this.eventListener = eventListener;
        AdHelper.getInstance().attachMain(activity);
    }

    public abstract void onApplicationCreate(Application application);

    public abstract Map<String, Boolean> getPermissions();

    /**
     * Runs a command of the host. Missing required params throw JSONException; an unknown command
     * or adType changes nothing.
     */
    public JSONObject doCommand(String sceneId, String command, JSONObject params) throws JSONException {
        switch (command) {
            case "loadAndShowAD":
                // positionId and uiInfo are optional: a missing positionId becomes 0, and a
                // missing uiInfo becomes null, which loadAndShow replaces with an empty object.
                loadAndShow(params.getInt("adType"), params.getString("adId"), params.optInt("positionId"), params.optJSONObject("uiInfo"));
                break;
            case "setADVisible":
                // isVisible is required, so a setADVisible without it throws before any hook runs.
                setVisible(params.getInt("adType"), params.getString("adId"), params.optInt("positionId"), params.getBoolean("isVisible"));
                break;
            case "clearAD":
                clear(params.getInt("adType"), params.getString("adId"), params.optInt("positionId"));
                break;
            case "clearAllAD":
                clearAllAd();
                break;
            default:
        }
        // The result is the same whatever happened: it names the command and carries code 200,
        // even for an unknown command or adType; failures reach the host later as events.
        JSONObject result = new JSONObject();
        result.put("command", command);
        result.put("code", 200);
        return result;
    }

    /**
     * 0 gives Splash and 5 gives NativeTemplate; anything outside 0..5, such as 9 or -1, gives
     * null, and every caller then does nothing.
     */
    private static AdType adTypeOf(int adType) {
        return adType >= 0 && adType < AdType.values().length ? AdType.values()[adType] : null;
    }

    private void loadAndShow(int adType, String adId, int positionId, JSONObject uiInfo) {
        AdType type = adTypeOf(adType);
        if (type == null) {
            return;
        }
        // Hooks and UiInfo never see a null uiInfo, so every scale in it reads as 0.
        if (uiInfo == null) {
            uiInfo = new JSONObject();
        }
        // Arming comes before dispatch so that a hook answering at once through onError disarms
        // this timer; arming afterwards would leave a timer that later reports a timeout for an ad
        // already answered.
        if (type != AdType.Splash) {
            AutoFail.arm(this, adType, adId, positionId);
        }
        switch (type) {
            case Splash:
                loadAndShowSplash(adId, positionId, uiInfo);
                break;
            case Banner:
                loadAndShowBanner(adId, positionId, uiInfo);
                break;
            case Interstitial:
                loadAndShowInterstitial(adId, positionId, uiInfo);
                break;
            case RewardVideo:
                loadAndShowVideo(adId, positionId, uiInfo);
                break;
            case Native:
                loadAndShowNative(adId, positionId, uiInfo);
                break;
            case NativeTemplate:
                loadAndShowNativeBanner(adId, positionId, uiInfo);
                break;
        }
    }

    /**
     * Only Native, Banner and NativeTemplate can be hidden; the other types and unknown adTypes
     * are ignored.
     */
    private void setVisible(int adType, String adId, int positionId, boolean isVisible) {
        AdType type = adTypeOf(adType);
        if (type == AdType.Native) {
            setNativeVisible(adId, positionId, isVisible);
        } else if (type == AdType.Banner) {
            setBannerVisible(adId, positionId, isVisible);
        } else if (type == AdType.NativeTemplate) {
            setNativeBannerVisible(adId, positionId, isVisible);
        }
    }

    /**
     * Interstitial can also be cleared here, but Splash and RewardVideo cannot.
     */
    private void clear(int adType, String adId, int positionId) {
        AdType type = adTypeOf(adType);
        if (type == AdType.Native) {
            clearNative(adId, positionId);
        } else if (type == AdType.Interstitial) {
            clearInterstitial(adId, positionId);
        } else if (type == AdType.Banner) {
            clearBanner(adId, positionId);
        } else if (type == AdType.NativeTemplate) {
            clearNativeBanner(adId, positionId);
        }
    }

    /**
     * Each base load hook only records uiInfo in mUiInfo; an override that does not call super
     * leaves mUiInfo as it was.
     */
    protected void loadAndShowSplash(String adId, int positionId, JSONObject uiInfo) {
        mUiInfo = new UiInfo(uiInfo);
    }

    protected void loadAndShowBanner(String adId, int positionId, JSONObject uiInfo) {
        mUiInfo = new UiInfo(uiInfo);
    }

    protected void loadAndShowInterstitial(String adId, int positionId, JSONObject uiInfo) {
        mUiInfo = new UiInfo(uiInfo);
    }

    protected void loadAndShowVideo(String adId, int positionId, JSONObject uiInfo) {
        mUiInfo = new UiInfo(uiInfo);
    }

    protected void loadAndShowNative(String adId, int positionId, JSONObject uiInfo) {
        mUiInfo = new UiInfo(uiInfo);
    }

    protected void loadAndShowNativeBanner(String adId, int positionId, JSONObject uiInfo) {
        mUiInfo = new UiInfo(uiInfo);
    }

    /**
     * The visibility and clear hooks do nothing unless a subclass overrides them.
     */
    protected void setNativeVisible(String adId, int positionId, boolean isVisible) {
    }

    protected void setBannerVisible(String adId, int positionId, boolean isVisible) {
    }

    protected void setNativeBannerVisible(String adId, int positionId, boolean isVisible) {
    }

    protected void clearNative(String adId, int positionId) {
    }

    protected void clearInterstitial(String adId, int positionId) {
    }

    protected void clearBanner(String adId, int positionId) {
    }

    protected void clearNativeBanner(String adId, int positionId) {
    }

    /**
     * Public so a host can call it directly; clearAllAD from doCommand lands here as well.
     */
    public void clearAllAd() {
    }

    protected String getConfigString(String key) {
        // A missing key gives an empty string, not null.
        return config.optString(key);
    }

    public String getName() {
        // The simple class name, for example ToponAd, which AutoFail puts into its timeout
        // message.
        return getClass().getSimpleName();
    }

    protected void onError(int adType, String adId, int positionId, int code, String msg) {
        // Disarming first means a timeout still pending for this position cannot report a second
        // error after this one.
        AutoFail.clear(positionId);
        sendEvent("ad_error", code, eventData(adType, adId, positionId), msg);
    }

    /**
     * Unlike onError, a close does not disarm AutoFail.
     */
    protected void onClosed(int adType, String adId, int positionId) {
        sendEvent("ad_closed", 200, eventData(adType, adId, positionId), "");
    }

    protected void sendEvent(String event, int code, JSONObject data, String msg) {
        // Events sent before setMainActivity, or with a null listener, are dropped without notice.
        if (eventListener != null) {
            eventListener.onEvent(event, code, data, msg);
        }
    }

    private static JSONObject eventData(int adType, String adId, int positionId) {
        JSONObject data = new JSONObject();
        try {
            data.put("adType", adType);
            data.put("adId", adId);
            data.put("positionId", positionId);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so that onError and onClosed need no
            // throws clause.
            throw new IllegalStateException(e);
        }
        return data;
    }
}
