/*
 * Adapts the AnyThink ad SDK to the AdBase contract. It turns requests for splash, native,
 * interstitial, reward video, banner and native-banner ads into SDK objects placed in containers
 * that AdHelper provides. Each load, visibility and clear override calls its super method and then
 * posts its work to the UI thread, where it creates or reuses an SDK object, attaches a listener
 * and starts a load. SDK callbacks are turned into onError and onClosed calls, or into the private
 * onShowedTopon, onClickedTopon and onAwardTopon helpers, which send events carrying the ad type,
 * ad id, position id and some SDK source data. Reward video has an optional preload mode driven by
 * the shared mPreload and mWaitShow fields, so a cached ad can be shown at once and refilled after
 * it closes. onApplicationCreate must run before any ad call, since it initialises the SDK with
 * the configured app id and key.
 */
package com.velreren.sdk.ad;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeDislikeListener;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.NativeAd;
import com.anythink.nativead.banner.api.ATNativeBannerConfig;
import com.anythink.nativead.banner.api.ATNativeBannerListener;
import com.anythink.nativead.banner.api.ATNativeBannerSize;
import com.anythink.nativead.banner.api.ATNativeBannerView;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.velreren.toponAd.R;
import com.velreren.utils.DLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash and interstitial build a new SDK object on every request. The other ad kinds keep their
 * SDK objects in maps, so repeated calls for the same key reuse one view or loader instead of
 * stacking new ones.
 */
public class ToponAd extends AdBase {

    /**
     * Native ad state per position id. Entries are created on demand and never removed;
     * clearNative only resets them with clearAd, so the ATNativeAdView inside is kept for the next
     * load.
     */
    private Map<Integer, NativeAdInfo> nativeAdInfoMap = new HashMap<Integer, NativeAdInfo>();
    /**
     * Banner views per position id. Unlike the native map, clearBanner removes entries, so the
     * next load at that position builds and places a fresh view.
     */
    private Map<Integer, ATBannerView> bannerAdInfoMap = new HashMap<Integer, ATBannerView>();
    /**
     * Reward video loaders keyed by ad id rather than by position, so every position asking for
     * the same ad id shares one loader and its cached ad. An entry is dropped on any load or play
     * failure, so the next request builds a new loader.
     */
    private Map<String, ATRewardVideoAd> rewardVideoInfoMap = new HashMap<>();
    private boolean firstLogin = true;
    /**
     * The reward loader touched by the latest loadAndShowVideo call; the listener bodies read this
     * field, not a captured local, when they show or reload.
     */
    private ATRewardVideoAd mRewardVideoAd;
    /**
     * The interstitial from the latest request; each request replaces it with a new object.
     */
    private ATInterstitial mInterstitialAd;
    private int failCount = 0;

    /**
     * Reward video preload state. UNOPEN means preloading was never switched on, and setPreload
     * cannot move out of it; preloadAD is the only place that sets OPEN. After that, a load or a
     * reload after close sets LOADING, a finished load sets LOADED, and playback start or any
     * failure returns to OPEN.
     */
    private enum Preload {
        UNOPEN,
        OPEN,
        LOADING,
        LOADED
    }

    /**
     * Shared by every reward loader, so preloading is one switch for the whole instance rather
     * than one per ad id.
     */
    private Preload mPreload = Preload.UNOPEN;
    /**
     * Set when a show request arrives while a cached loader is still LOADING; the cached-loader
     * listener shows the ad on the next successful load and clears the flag.
     */
    private boolean mWaitShow = false;
    /**
     * Position id given to loads started by preloadAD. A load that finishes under this id returns
     * before any show, and events from that load carry this value as their position.
     */
    private final static int PRELOAD_ID = -999;

    /**
     * Must run once per process before any ad request. From Android 9 a WebView data directory
     * cannot be shared between processes, so any process whose name differs from the package name
     * gets its own directory suffix. This has to happen before WebView is first used in that
     * process.
     */
    @Override
    public void onApplicationCreate(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 获取当前包名
            String packageName = application.getPackageName();
            // 获取当前进程名
            String processName = Application.getProcessName();
            // 设置WebView对应的目录
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Both values come from the adapter configuration through getConfigString and are passed
        // unchanged to ATSDK.init.
        String appId = getConfigString("adAppId");
        String appkey = getConfigString("adAppkey");
        // Turns off the SDK's network debug logging before init.
        ATSDK.setNetworkLogDebug(false);
        ATSDK.integrationChecking(application);
        ATSDK.init(application, appId, appkey);
        // Fresco is set up at application start, because Fresco has to be initialised before any
        // of its views is inflated.
        Fresco.initialize(application);
        ATSDK.integrationChecking(application);
    }


    /**
     * Handles two commands here and then, for every command including those two, forwards to
     * super.doCommand and returns its result, so the local handling adds to the base behaviour and
     * never replaces it. params must be non-null. If a JSONException escapes, it is printed and
     * the empty object created first is returned.
     */
    @Override
    public JSONObject doCommand(String sceneId, String command, JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            switch (command) {
                case "initCustomMap":
                    // Reads the nested "customMap" object, which must be present, since
                    // initCustomMap iterates it without a null check.
                    initCustomMap(params.optJSONObject("customMap"));
                    break;
                case "preloadAD":
                    // A missing adType reads as 0 and a missing adId as an empty string, because
                    // optInt and optString fall back to those values.
                    preloadAD(params.optInt("adType"), params.optString("adId"));
                    break;
                default:
            }
            result = super.doCommand(sceneId, command, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies every top-level key of params into a HashMap and hands it to ATSDK.initCustomMap.
     * Values keep their org.json types, so a nested object stays a JSONObject and a JSON null
     * stays JSONObject.NULL. A JSONException stops the copy, and the SDK is not called.
     */
    public void initCustomMap(JSONObject params) {
        try {
            Map<String, Object> customMap = new HashMap<>();
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                customMap.put(key, params.get(key));
            }
            ATSDK.initCustomMap(customMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reward video can be preloaded, and only while no loader is cached for the ad id; after
     * a failure removes the loader, another preloadAD for the same id starts again. Setting OPEN
     * first takes the state out of UNOPEN, so the later load and close callbacks can move it.
     */
    private void preloadAD(int adType, String adId) {
        if (adType == AdBase.AdType.RewardVideo.ordinal() && null == rewardVideoInfoMap.get(adId)) {
            mPreload = Preload.OPEN;
            // Goes through the normal load path with PRELOAD_ID. The loader is created and cached,
            // but its load callback returns before showing; an empty uiInfo is passed because
            // nothing is placed on screen.
            loadAndShowVideo(adId, PRELOAD_ID, new JSONObject());
        }
    }

    /**
     * Guards every state change: while mPreload is UNOPEN the call is ignored, which keeps
     * non-preload mode from ever entering LOADING or LOADED. For example, with preloading off,
     * setPreload(Preload.LOADED) leaves UNOPEN in place, and the load callback still sees UNOPEN
     * and shows the ad.
     */
    private void setPreload(Preload preload) {
        if (mPreload != Preload.UNOPEN) {
            mPreload = preload;
        }
        DLog.e("setPreload: " + mPreload);
    }


    /**
     * Uses mSplashActivity rather than mActivity, and builds a fresh ATSplashAd per call in the
     * splash container from AdHelper. Events go to splashListener, checked for null in each
     * callback, instead of the onError and onShowedTopon helpers used by the other ad kinds.
     */
    @Override
    protected void loadAndShowSplash(String adId, int positionId, JSONObject uiInfo) {
        super.loadAndShowSplash(adId, positionId, uiInfo);

        mSplashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout splashContainer = AdHelper.getInstance().getSplashContainer();
                // The SDK object gets the container and listener in its constructor. No load or
                // show call follows here, and the object is not kept in a field.
                new ATSplashAd(mSplashActivity, splashContainer, adId, new ATSplashAdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.i("ToponAd", "onAdLoaded: ");
                    }

                    @Override
                    public void onNoAdError(AdError adError) {
                        if (splashListener != null) {
                            // The message combines the SDK error code with the text returned by
                            // AdError.printStackTrace.
                            splashListener.onError(AdType.Splash.ordinal(), adId, positionId, 200, "code=" + adError.getCode() + ";msg=" + adError.printStackTrace());
                        }
                    }

                    @Override
                    public void onAdShow(ATAdInfo atAdInfo) {
                        if (splashListener != null) {
                            splashListener.onShowed(AdType.Splash.ordinal(), adId, positionId);
                        }
                    }

                    @Override
                    public void onAdClick(ATAdInfo atAdInfo) {
                        if (splashListener != null) {
                            splashListener.onClicked(AdType.Splash.ordinal(), adId, positionId);
                        }
                    }

                    @Override
                    public void onAdDismiss(ATAdInfo atAdInfo) {
                        if (splashListener != null) {
                            splashListener.onClosed(AdType.Splash.ordinal(), adId, positionId);
                        }
                    }

                    @Override
                    public void onAdTick(long millisUntilFinished) {
                        Log.i("ToponAd", "onAdTick: " + millisUntilFinished);
                    }

                });
            }
        });
    }

    /**
     * Prepares the per-position NativeAdInfo and starts a request; display happens later in
     * showNativeAdView, once the SDK reports the load. The ATNativeAdView and ATNative are built
     * only on the first call for a position, or after clearNative nulls the ATNative. The render,
     * ad id and uiInfo are refreshed on every call.
     */
    @Override
    protected void loadAndShowNative(String adId, int positionId, JSONObject uiInfo) {
        super.loadAndShowNative(adId, positionId, uiInfo);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NativeAdInfo nativeAdInfo = nativeAdInfoMap.get(positionId);
                if (nativeAdInfo == null) {
                    nativeAdInfo = new NativeAdInfo();
                    nativeAdInfoMap.put(positionId, nativeAdInfo);
                }
                nativeAdInfo.setPositionId(positionId);
                nativeAdInfo.setUiInfo(uiInfo);
                nativeAdInfo.setAdId(adId);
                // A new render is built on each call from the current uiInfo, but the load
                // listener captures it only when that listener is created.
                NativeRender anyThinkRender = new NativeRender(mMainView, uiInfo, mActivity);
                if (nativeAdInfo.getAtNativeAdView() == null) {
                    nativeAdInfo.setAtNativeAdView(new ATNativeAdView(mActivity));
                }
                ATNative atNative = nativeAdInfo.getAtNative();
                if (atNative == null) {
                    // The listener captures the arguments of the call that creates it. Later calls
                    // for the same position reuse this ATNative, and so this listener, until
                    // clearNative resets it.
                    atNative = new ATNative(mActivity, adId, new ATNativeNetworkListener() {
                        @Override
                        public void onNativeAdLoaded() {
                            showNativeAdView(adId, positionId, uiInfo, anyThinkRender);
                            Log.i("toponAd", "onNativeAdLoaded: " + anyThinkRender);
                        }

                        @Override
                        public void onNativeAdLoadFail(AdError adError) {
                            onError(AdType.Native.ordinal(), adId, positionId, 200, getName() + adError.printStackTrace());
                        }
                    });
                    nativeAdInfo.setAtNative(atNative);
                }
                // optDouble returns NaN for a missing key, and casting NaN to int yields 0, so
                // missing scales request a 0 by 0 ad. Example: a measured main view 1080 wide with
                // widthScale 0.5 asks for key_width 540.
                double widthScale = uiInfo.optDouble("widthScale");
                double heightScale = uiInfo.optDouble("heightScale");
                // Measured sizes are 0 until mMainView has been laid out, which would also make
                // the requested size 0.
                int parentW = mMainView.getMeasuredWidth();
                int parentH = mMainView.getMeasuredHeight();

                Map<String, Object> localExtra = new HashMap<String, Object>();
                //开发者需要根据自己广告的实际宽高进行填写
                localExtra.put("key_width", (int) (parentW * widthScale));
                localExtra.put("key_height", (int) (parentH * heightScale));
                localExtra.put("tt_image_height", 0);
                localExtra.put("gdtad_height", ViewGroup.LayoutParams.WRAP_CONTENT);
                atNative.setLocalExtra(localExtra);
                // Issues the request. Success calls showNativeAdView with the captured arguments;
                // failure calls onError with the adapter name put before the SDK message.
                atNative.makeAdRequest();
            }
        });
    }

    /**
     * Renders the loaded ad into the position's ATNativeAdView and wraps it in a newly inflated
     * activity_native layout. That layout is added to the shared native container at a position
     * scaled from mMainView. It expects nativeAdInfoMap to hold an entry for positionId, which
     * loadAndShowNative creates before requesting.
     */
    private void showNativeAdView(String adId, int positionId, JSONObject uiInfo, NativeRender anyThinkRender) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NativeAdInfo nativeAdInfo = nativeAdInfoMap.get(positionId);
                ATNative atNative = nativeAdInfo.getAtNative();
                NativeAd atNativeAd = nativeAdInfo.getAtNativeAd();
                // The NativeAd taken from ATNative is cached in NativeAdInfo, so later shows at
                // this position reuse it rather than fetching again, until clearAd clears it.
                if (atNativeAd == null && atNative != null) {
                    atNativeAd = atNative.getNativeAd();
                    nativeAdInfo.setAtNativeAd(atNativeAd);
                }
                ATNativeAdView atNativeAdView = nativeAdInfo.getAtNativeAdView();
                // A load can succeed without a fillable ad; that case is reported as an error, and
                // nothing is added to the screen.
                if (atNativeAd == null) {
                    onError(AdType.Native.ordinal(), adId, positionId, 200, getName() + "广告加载后没有填充");
                    return;
                }
                // Only impressions and clicks are forwarded; the video callbacks just log or do
                // nothing.
                atNativeAd.setNativeEventListener(new ATNativeEventListener() {
                    @Override
                    public void onAdImpressed(ATNativeAdView view, ATAdInfo entity) {
                        Log.e("topon", "onAdImpressed: " + entity);
                        onShowedTopon(AdType.Native.ordinal(), adId, positionId, entity);
                    }

                    @Override
                    public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
                        onClickedTopon(AdType.Native.ordinal(), adId, positionId, entity);
                    }

                    @Override
                    public void onAdVideoStart(ATNativeAdView view) {
                        Log.e("topon", "ATNativeAdView: " + view);
                    }

                    @Override
                    public void onAdVideoEnd(ATNativeAdView view) {

                    }

                    @Override
                    public void onAdVideoProgress(ATNativeAdView view, int progress) {
                    }
                });

                // A tap on the ad's close button tears the position down first and then reports
                // the close.
                atNativeAd.setDislikeCallbackListener(new ATNativeDislikeListener() {
                    @Override
                    public void onAdCloseButtonClick(ATNativeAdView view, ATAdInfo entity) {
                        clearNative(adId, positionId);
                        onClosed(AdType.Native.ordinal(), adId, positionId);
                    }
                });
                // Render exceptions are printed and not reported, so the view is still added and
                // prepared even if rendering threw.
                try {
                    atNativeAd.renderAdView(atNativeAdView, anyThinkRender);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An Android view can have only one parent, so the reused ATNativeAdView is
                // detached from the wrapper an earlier show put it in before it is added to the
                // new one.
                if (atNativeAdView.getParent() != null) {
                    ((ViewGroup) atNativeAdView.getParent()).removeView(atNativeAdView);
                }
                LayoutInflater inflater = LayoutInflater.from(mActivity.getApplication());
                // Inflated with a null root, so the wrapper has no layout params until the
                // container's addView supplies default ones. The code below then reads those
                // params and resizes them.
                ViewGroup addedLayout = (ViewGroup) inflater.inflate(R.layout.activity_native, null);
                addedLayout.addView(atNativeAdView);
                AdHelper.getInstance().getNativeContainer().addView(addedLayout);

                double widthScale = uiInfo.optDouble("widthScale");
                double heightScale = uiInfo.optDouble("heightScale");
                int parentW = mMainView.getMeasuredWidth();
                int parentH = mMainView.getMeasuredHeight();
                double xScale = uiInfo.optDouble("xScale");
                double yScale = uiInfo.optDouble("yScale");
                double width = parentW * widthScale;
                double height = parentH * heightScale;
                double x = parentW * xScale;
                double y = parentH * yScale;
                // Changing the fields of the existing params object resizes the wrapper when the
                // container next lays it out.
                ViewGroup.LayoutParams layoutParams = addedLayout.getLayoutParams();
                layoutParams.width = (int) width;
                layoutParams.height = (int) height;
                addedLayout.setX((int) x);
                // x is a left offset, while y is measured from the bottom: the top edge is parentH
                // minus y minus height. Example: parentH 1920, yScale 0.1 and heightScale 0.25
                // give y 192 and height 480, so the wrapper's top sits at 1920 − 192 − 480 = 1248.
                addedLayout.setY((int) (parentH - y - height));
                // The wrapper is recorded so setNativeVisible can toggle it and clearNative can
                // tell that the position has something on screen.
                nativeAdInfo.setLayout(addedLayout);
                atNativeAdView.setVisibility(View.VISIBLE);
                // Registers the render's click view with the SDK. It runs last, after the view is
                // in the hierarchy and sized.
                atNativeAd.prepare(atNativeAdView, anyThinkRender.getClickView(), null);
            }
        });
    }


    /**
     * Records the flag even for a position that has never loaded, creating its entry if needed;
     * only an existing wrapper layout is toggled. GONE, unlike INVISIBLE, also takes the wrapper
     * out of layout.
     */
    @Override
    protected void setNativeVisible(String adId, int positionId, boolean isVisible) {
        super.setNativeVisible(adId, positionId, isVisible);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NativeAdInfo nativeAdInfo = nativeAdInfoMap.get(positionId);
                if (nativeAdInfo == null) {
                    nativeAdInfo = new NativeAdInfo();
                    nativeAdInfoMap.put(positionId, nativeAdInfo);
                }
                nativeAdInfo.setIsVisible(isVisible);
                ViewGroup viewGroup = nativeAdInfo.getLayout();
                if (viewGroup != null) {
                    if (isVisible) {
                        viewGroup.setVisibility(View.VISIBLE);
                    } else {
                        viewGroup.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * positionId 0 clears every position; any other value clears only the matching one and stops
     * there. For a position holding a wrapper, the whole shared native container is emptied; then
     * clearAd resets the entry, which stays in the map.
     */
    @Override
    protected void clearNative(String adId, int positionId) {
        super.clearNative(adId, positionId);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nativeAdInfoMap != null) {
                    for (Map.Entry<Integer, NativeAdInfo> entry : nativeAdInfoMap.entrySet()) {
                        NativeAdInfo nativeAdInfo = entry.getValue();
                        int id = entry.getKey();
                        if (id == positionId || positionId == 0) {
                            if (nativeAdInfo.getLayout() != null) {
                                // removeAllViews detaches every wrapper in the container at once,
                                // including those of other positions.
                                AdHelper.getInstance().getNativeContainer().removeAllViews();
                            }
                            nativeAdInfo.clearAd();
                            if (id == positionId) {
                                // Stopping here works because map keys are unique; in the
                                // clear-all case the loop keeps going. No entries are removed
                                // while iterating, so the for-each loop meets no concurrent
                                // modification.
                                return;
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Mutable holder for one native position, touched from the UI-thread runnables above.
     * loadAndShowNative, showNativeAdView and setNativeVisible each set some of its fields.
     */
    public class NativeAdInfo {
        private ATNativeAdView atNativeAdView;
        private ATNative atNative;
        private NativeAd atNativeAd;
        /**
         * Starts true and goes back to true on clearAd.
         */
        private boolean isVisible = true;
        private ViewGroup layout;
        /**
         * Becomes 0 after clearAd, the same value clearNative treats as every position.
         */
        private int positionId = 0;
        private String adId;
        private JSONObject uiInfo;

        public void setAtNativeAdView(ATNativeAdView atNativeAdView) {
            this.atNativeAdView = atNativeAdView;
        }

        public void setAtNative(ATNative atNative) {
            this.atNative = atNative;
        }

        public void setAtNativeAd(NativeAd atNativeAd) {
            this.atNativeAd = atNativeAd;
        }

        public void setIsVisible(boolean isVisible) {
            this.isVisible = isVisible;
        }

        public void setLayout(ViewGroup layout) {
            this.layout = layout;
        }

        public void setPositionId(int positionId) {
            this.positionId = positionId;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public void setUiInfo(JSONObject uiInfo) {
            this.uiInfo = uiInfo;
        }

        public ATNativeAdView getAtNativeAdView() {
            return atNativeAdView;
        }

        public ATNative getAtNative() {
            return atNative;
        }

        public NativeAd getAtNativeAd() {
            return atNativeAd;
        }


        public boolean getIsVisible() {
            return isVisible;
        }

        public ViewGroup getLayout() {
            return layout;
        }

        public int getPositionId() {
            return positionId;
        }

        public String getAdId() {
            return adId;
        }

        public JSONObject getUiInfo() {
            return uiInfo;
        }

        /**
         * Resets everything except atNativeAdView. The next loadAndShowNative at this position
         * reuses that view but builds a new ATNative and listener and fetches a new NativeAd.
         */
        public void clearAd() {
            setLayout(null);
            setAtNative(null);
            setAtNativeAd(null);
            setIsVisible(true);
            setPositionId(0);
            setAdId(null);
            setUiInfo(null);
        }
    }

    /**
     * Each call builds a new ATInterstitial, loads it and shows it from the load callback, so
     * there is no preloading; the field holds only the newest one. Load failures and video
     * playback errors both go to onError with the SDK code and message.
     */
    @Override
    protected void loadAndShowInterstitial(String adId, int positionId, JSONObject uiInfo) {
        super.loadAndShowInterstitial(adId, positionId, uiInfo);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitialAd = new ATInterstitial(mActivity, adId);
                mInterstitialAd.setAdListener(new ATInterstitialListener() {
                    @Override
                    public void onInterstitialAdLoaded() {
                        mInterstitialAd.show(mActivity);
                    }

                    @Override
                    public void onInterstitialAdLoadFail(AdError adError) {
                        onError(AdType.Interstitial.ordinal(), adId, positionId, 200, "code: " + adError.getCode() + " msg: " + adError.printStackTrace());
                    }

                    @Override
                    public void onInterstitialAdClicked(ATAdInfo entity) {
                        onClickedTopon(AdType.Interstitial.ordinal(), adId, positionId, entity);
                    }

                    @Override
                    public void onInterstitialAdShow(ATAdInfo entity) {
                        onShowedTopon(AdType.Interstitial.ordinal(), adId, positionId, entity);
                    }

                    @Override
                    public void onInterstitialAdClose(ATAdInfo entity) {
                        onClosed(AdType.Interstitial.ordinal(), adId, positionId);
                    }

                    @Override
                    public void onInterstitialAdVideoStart(ATAdInfo entity) {
                        Log.i("toponAd", "onInterstitialAdVideoStart: ");
                    }

                    @Override
                    public void onInterstitialAdVideoEnd(ATAdInfo entity) {
                        Log.i("toponAd", "onInterstitialAdVideoEnd: ");
                    }

                    @Override
                    public void onInterstitialAdVideoError(AdError adError) {
                        onError(AdType.Interstitial.ordinal(), adId, positionId, 200, "code: " + adError.getCode() + " msg: " + adError.printStackTrace());
                    }

                });
                mInterstitialAd.load();
            }
        });
    }


    /**
     * Reward video entry point, used both by callers and by preloadAD. With no loader cached for
     * adId, it builds one, starts loading and caches it; with one cached, it swaps in a fresh
     * listener for this call's position and acts on mPreload. Trace with preloading on: preloadAD
     * loads into LOADED, and a request then finds LOADED and a ready ad and shows it. Play start
     * sets OPEN, close sets LOADING and reloads, and that load ends in LOADED without showing,
     * ready for the next request.
     */
    @Override
    protected void loadAndShowVideo(String adId, int positionId, JSONObject uiInfo) {
        super.loadAndShowVideo(adId, positionId, uiInfo);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRewardVideoAd = rewardVideoInfoMap.get(adId);
                //已有缓存的广告对象时直接复用
                if (mRewardVideoAd != null) {
                    // Replacing the listener means callbacks from now on report this call's
                    // positionId, including those of a load that was already running.
                    mRewardVideoAd.setAdListener(new ATRewardVideoListener() {
                        @Override
                        public void onRewardedVideoAdLoaded() {
                            setPreload(Preload.LOADED);
                            // Only a listener built for a preload call still carries PRELOAD_ID
                            // and stops here; a listener from a real request goes on.
                            if (positionId == PRELOAD_ID) {
                                return;
                            }
                            // Shows when preloading is off, since every request then loads and
                            // shows, or when a request arrived during LOADING and set mWaitShow.
                            // Otherwise the ad stays loaded for a later request.
                            if (mPreload == Preload.UNOPEN || mWaitShow) {
                                mWaitShow = false;
                                mRewardVideoAd.show(mActivity);
                            }
                        }

                        @Override
                        public void onRewardedVideoAdFailed(AdError adError) {
                            DLog.e("onRewardedVideoAd000: " + adError.printStackTrace());
                            onError(AdType.RewardVideo.ordinal(), adId, positionId, 200, getName() + adError.printStackTrace());
                            // Dropping the cached loader makes the next request for this ad id
                            // take the new-loader branch.
                            setPreload(Preload.OPEN);
                            rewardVideoInfoMap.remove(adId);
                        }

                        @Override
                        public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                            //开始播放
                            setPreload(Preload.OPEN);
                            Log.i("toponAd", "onRewardedVideoAdPlayStart: " + entity);
                            onShowedTopon(AdType.RewardVideo.ordinal(), adId, positionId, entity);

                        }

                        @Override
                        public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                            Log.i("toponAd", "onRewardedVideoAdPlayEnd: ");
                        }

                        @Override
                        public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo entity) {
                            //播放失败
                            DLog.e("onRewardedVideoAdPlayFailed111: " + adError.printStackTrace());
                            onError(AdType.RewardVideo.ordinal(), adId, positionId, 200, getName() + adError.printStackTrace());
                            setPreload(Preload.OPEN);
                            rewardVideoInfoMap.remove(adId);
                        }

                        @Override
                        public void onRewardedVideoAdClosed(ATAdInfo entity) {
                            //广告被关闭
                            onClosed(AdType.RewardVideo.ordinal(), adId, positionId);
                            // Closing triggers a refill only in preload mode. With preloading off,
                            // mPreload stays UNOPEN, and the next request starts its own load.
                            if (mPreload == Preload.OPEN) {
                                setPreload(Preload.LOADING);
                                mRewardVideoAd.load();
                            }
                        }

                        @Override
                        public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                            //广告被点击
                            onClickedTopon(AdType.RewardVideo.ordinal(), adId, positionId, entity);
                        }

                        @Override
                        public void onReward(ATAdInfo entity) {
                            //发放奖励
                            Log.i("toponAd", "onReward: ");
                            onAwardTopon(AdType.RewardVideo.ordinal(), adId, positionId, entity);
                        }

                    });
                    // LOADED with a ready ad shows at once. If the SDK no longer reports the ad
                    // ready, it reloads and sets mWaitShow so the load callback shows the ad.
                    if (mPreload == Preload.LOADED) {
                        if (mRewardVideoAd.isAdReady()) {
                            mRewardVideoAd.show(mActivity);
                        } else {
                            setPreload(Preload.LOADING);
                            mWaitShow = true;
                            mRewardVideoAd.load();
                        }
                    } else if (mPreload == Preload.UNOPEN) {
                        // With preloading off, setPreload leaves UNOPEN unchanged, and the load
                        // callback then shows the ad.
                        setPreload(Preload.LOADING);
                        mRewardVideoAd.load();
                    } else if (mPreload == Preload.LOADING) {
                        // A load is already running, so only the wish to show is recorded and no
                        // second load is started.
                        mWaitShow = true;
                    }
                } else {
                    // First request for this ad id. The listener below is attached only to this
                    // loader and is replaced if a later request finds the loader cached.
                    mRewardVideoAd = new ATRewardVideoAd(mActivity, adId);
                    mRewardVideoAd.setAdListener(new ATRewardVideoListener() {
                        @Override
                        public void onRewardedVideoAdLoaded() {
                            // 视频加载成功，即视频缓存成功。
                            DLog.e("onRewardedVideoAdLoaded");
                            setPreload(Preload.LOADED);
                            //加载成功
                            if (positionId == PRELOAD_ID) {
                                return;
                            }
                            // This listener shows only when preloading is off; in preload mode the
                            // load just ends in LOADED. If the SDK reports a load but not a ready
                            // ad, it loads again and the next callback tries once more.
                            if (mPreload == Preload.UNOPEN) {
                                if (mRewardVideoAd.isAdReady()) {
                                    mRewardVideoAd.show(mActivity);
                                } else {
                                    setPreload(Preload.LOADING);
                                    mRewardVideoAd.load();
                                }
                            }
                        }

                        @Override
                        public void onRewardedVideoAdFailed(AdError adError) {
                            //加载错误
                            DLog.e("onRewardedVideoAd111111111: " + adError.printStackTrace());
                            onError(AdType.RewardVideo.ordinal(), adId, positionId, 200, getName() + adError.printStackTrace());
                            setPreload(Preload.OPEN);
                            rewardVideoInfoMap.remove(adId);
                        }

                        @Override
                        public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                            //开始播放
                            setPreload(Preload.OPEN);
                            Log.i("toponAd", "onRewardedVideoAdPlayStart: " + entity);
                            onShowedTopon(AdType.RewardVideo.ordinal(), adId, positionId, entity);

                        }

                        @Override
                        public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                            Log.i("toponAd", "onRewardedVideoAdPlayEnd: ");
                        }

                        @Override
                        public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo entity) {
                            //播放失败
                            DLog.e("onRewardedVideoAdPlayFailed000: " + adError.printStackTrace());
                            onError(AdType.RewardVideo.ordinal(), adId, positionId, 200, getName() + adError.printStackTrace());
                            setPreload(Preload.OPEN);
                            rewardVideoInfoMap.remove(adId);
                        }

                        @Override
                        public void onRewardedVideoAdClosed(ATAdInfo entity) {
                            //广告被关闭
                            onClosed(AdType.RewardVideo.ordinal(), adId, positionId);
                            if (mPreload == Preload.OPEN) {
                                setPreload(Preload.LOADING);
                                mRewardVideoAd.load();
                            }
                        }

                        @Override
                        public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                            //广告被点击
                            onClickedTopon(AdType.RewardVideo.ordinal(), adId, positionId, entity);
                        }

                        @Override
                        public void onReward(ATAdInfo entity) {
                            //发放奖励
                            Log.i("toponAd", "onReward: ");
                            onAwardTopon(AdType.RewardVideo.ordinal(), adId, positionId, entity);
                        }

                    });

                    //开始加载广告
                    setPreload(Preload.LOADING);
                    // The loader is cached right after its load starts, so a second request
                    // arriving before the callback takes the cached branch instead of creating
                    // another loader.
                    mRewardVideoAd.load();
                    rewardVideoInfoMap.put(adId, mRewardVideoAd);
                }
            }
        });
    }


    /**
     * Keeps one ATBannerView per position. The first call creates it, sizes and places it in the
     * banner container from mUiInfo.getRect and attaches the listener. Every call then sets the ad
     * id and loads, so a repeated call reloads the same view, possibly with a different ad id.
     */
    @Override
    protected void loadAndShowBanner(String adId, int positionId, JSONObject uiInfo) {
        super.loadAndShowBanner(adId, positionId, uiInfo);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ATBannerView bannerView = bannerAdInfoMap.get(positionId);
                if (bannerView == null) {
                    bannerView = new ATBannerView(mActivity);
                    Rect rect = mUiInfo.getRect(mActivity);
                    bannerAdInfoMap.put(positionId, bannerView);
                    // The rect supplies the banner's pixel width and height, and its left and top
                    // become margins inside the RelativeLayout banner container.
                    RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
                    bannerLayoutParams.leftMargin = rect.left;
                    bannerLayoutParams.topMargin = rect.top;
                    DLog.e("x: " + rect.left + " y: " + rect.top + " w: " + bannerLayoutParams.width + " h: " + bannerLayoutParams.height);
                    AdHelper.getInstance().getBannerContainer().addView(bannerView, bannerLayoutParams);
                    bannerView.setBannerAdListener(new ATBannerListener() {
                        @Override
                        public void onBannerLoaded() {

                        }

                        @Override
                        public void onBannerFailed(AdError adError) {
                            onError(AdType.Banner.ordinal(), adId, positionId, 200, adError.printStackTrace());
                        }

                        @Override
                        public void onBannerClicked(ATAdInfo entity) {
                            onClickedTopon(AdType.Banner.ordinal(), adId, positionId, entity);
                        }

                        @Override
                        public void onBannerShow(ATAdInfo entity) {
                            onShowedTopon(AdType.Banner.ordinal(), adId, positionId, entity);
                        }

                        @Override
                        public void onBannerClose(ATAdInfo entity) {
                            onClosed(AdType.Banner.ordinal(), adId, positionId);
                            // A close from the SDK is reported first, and then the view and its
                            // map entry are removed.
                            clearBanner(adId, positionId);
                        }

                        @Override
                        public void onBannerAutoRefreshed(ATAdInfo entity) {
                            DLog.e("onBannerAutoRefreshed: ");
                        }

                        @Override
                        public void onBannerAutoRefreshFail(AdError adError) {
                            onError(AdType.Banner.ordinal(), adId, positionId, 200, adError.printStackTrace());
                        }

                    });
                }
                // 加载广告
                bannerView.setUnitId(adId);
                bannerView.loadAd();
            }
        });
    }

    /**
     * Toggles only a banner that already exists for this position; an unknown position is ignored.
     */
    @Override
    protected void setBannerVisible(String adId, int positionId, boolean isVisible) {
        super.setBannerVisible(adId, positionId, isVisible);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerAdInfoMap != null) {
                    View bannerView = bannerAdInfoMap.get(positionId);
                    if (bannerView != null) {
                        if (isVisible) {
                            bannerView.setVisibility(View.VISIBLE);
                        } else {
                            bannerView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * positionId 0 removes every banner; any other value removes only the matching one. Removal
     * goes through the iterator, which lets entries be deleted from the HashMap during iteration,
     * and each view is detached from its parent before its entry is dropped.
     */
    @Override
    protected void clearBanner(String adId, int positionId) {
        super.clearBanner(adId, positionId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerAdInfoMap != null) {
                    Iterator<Map.Entry<Integer, ATBannerView>> iterator = bannerAdInfoMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, ATBannerView> entry = iterator.next();
                        ATBannerView myBannerView = entry.getValue();
                        int id = entry.getKey();
                        if (id == positionId || positionId == 0) {
                            ViewGroup parent = (ViewGroup) myBannerView.getParent();
                            parent.removeView(myBannerView);
                            iterator.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * Native-banner views per position id, created on first use and removed by clearNativeBanner.
     */
    private Map<Integer, ATNativeBannerView> nativeBannerAdMap = new HashMap<Integer, ATNativeBannerView>();

    /**
     * Every call resizes and moves the single shared native-banner container, so with several
     * positions the latest call sets its size and place; the view, its style and its listener are
     * built once per position. x is a left offset, while y marks the bottom edge measured from the
     * top. Example: parentH 1920, yScale 0.9 and heightScale 0.1 give height 192 and a top of 1728
     * − 192 = 1536.
     */
    @Override
    protected void loadAndShowNativeBanner(String adId, int positionId, JSONObject uiInfo) {
        super.loadAndShowNativeBanner(adId, positionId, uiInfo);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double widthScale = uiInfo.optDouble("widthScale");
                double heightScale = uiInfo.optDouble("heightScale");
                double xScale = uiInfo.optDouble("xScale");
                double yScale = uiInfo.optDouble("yScale");
                // optBoolean gives false for a missing key, so the close button appears only when
                // needClose is true. It is read on every call but applied only when the view is
                // first built.
                boolean needClose = uiInfo.optBoolean("needClose");

                int parentW = mMainView.getMeasuredWidth();
                int parentH = mMainView.getMeasuredHeight();

                ATNativeBannerView atNativeBannerView = nativeBannerAdMap.get(positionId);
                final ViewGroup.LayoutParams layoutParams = AdHelper.getInstance().getNativeBannerContainer().getLayoutParams();
                final double width = parentW * widthScale;
                layoutParams.width = (int) width;
                final double height = parentH * heightScale;
                layoutParams.height = (int) height;

                if (atNativeBannerView == null) {
                    atNativeBannerView = new ATNativeBannerView(mActivity);
                    nativeBannerAdMap.put(positionId, atNativeBannerView);
                    AdHelper.getInstance().getNativeBannerContainer().addView(atNativeBannerView);

                    ATNativeBannerConfig config = new ATNativeBannerConfig();
                    config.bannerSize = ATNativeBannerSize.BANNER_SIZE_AUTO;
                    //开发者可根据实际情况设置各种样式
                    config.isCtaBtnShow = true;
                    config.ctaBgColor = Color.BLACK;
                    config.ctaColor = Color.GREEN;
                    config.titleColor = Color.WHITE;
                    if (needClose) {
                        config.isCloseBtnShow = true;
                    }
                    atNativeBannerView.setBannerConfig(config);
                    atNativeBannerView.setUnitId(adId);
                    atNativeBannerView.setAdListener(new ATNativeBannerListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.i("toponAd", "onAdLoaded: ");
                        }

                        @Override
                        public void onAdError(String errorMsg) {
                            onError(AdType.NativeTemplate.ordinal(), adId, positionId, 200, errorMsg);
                        }

                        @Override
                        public void onAdClick(ATAdInfo atAdInfo) {
                            onClickedTopon(AdType.NativeTemplate.ordinal(), adId, positionId, atAdInfo);
                        }

                        @Override
                        public void onAdClose() {
                            onClosed(AdType.NativeTemplate.ordinal(), adId, positionId);
                            clearNativeBanner(adId, positionId);
                        }

                        @Override
                        public void onAdShow(ATAdInfo atAdInfo) {
                            onShowedTopon(AdType.NativeTemplate.ordinal(), adId, positionId, atAdInfo);
                        }

                        @Override
                        public void onAutoRefresh(ATAdInfo atAdInfo) {
                            Log.i("toponAd", "onAutoRefresh: " + atAdInfo);
                        }

                        @Override
                        public void onAutoRefreshFail(String errorMsg) {
                            onError(AdType.NativeTemplate.ordinal(), adId, positionId, 200, errorMsg);
                        }
                    });
                }
                Map<String, Object> localExtra = new HashMap<>();
                //开发者需要根据自己广告的实际宽高进行填写
                localExtra.put("tt_image_width", width);
                localExtra.put("tt_image_height", height);
                AdHelper.getInstance().getNativeBannerContainer().setX((float) (parentW * xScale));
                AdHelper.getInstance().getNativeBannerContainer().setY((float) (parentH * yScale - height));
                atNativeBannerView.setLocalExtra(localExtra);
                // Each call loads again into the existing view with the newly set extras.
                atNativeBannerView.loadAd(null);
            }
        });
    }

    /**
     * Same rule as the banner version: only an existing view for the position changes visibility.
     */
    @Override
    protected void setNativeBannerVisible(String adId, int positionId, boolean isVisible) {
        super.setNativeBannerVisible(adId, positionId, isVisible);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nativeBannerAdMap != null) {
                    View bannerView = nativeBannerAdMap.get(positionId);
                    if (bannerView != null) {
                        if (isVisible) {
                            bannerView.setVisibility(View.VISIBLE);
                        } else {
                            bannerView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same rule as clearBanner, with 0 meaning every position; when a specific position is given,
     * the scan stops once that position is removed.
     */
    @Override
    protected void clearNativeBanner(String adId, int positionId) {
        super.clearNativeBanner(adId, positionId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nativeBannerAdMap != null) {
                    Iterator<Map.Entry<Integer, ATNativeBannerView>> iterator = nativeBannerAdMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, ATNativeBannerView> entry = iterator.next();
                        ATNativeBannerView myBannerView = entry.getValue();
                        int id = entry.getKey();
                        if (id == positionId || positionId == 0) {
                            ViewGroup parent = (ViewGroup) myBannerView.getParent();
                            parent.removeView(myBannerView);
                            iterator.remove();
                            if (id == positionId) {
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Position 0 with an empty ad id is the clear-all form for the three clear methods defined
     * here; clearInterstitial is not overridden here. Reward video loaders and splash ads are not
     * touched.
     */
    @Override
    public void clearAllAd() {
        super.clearAllAd();
        clearNative("", 0);
        clearInterstitial("", 0);
        clearBanner("", 0);
        clearNativeBanner("", 0);
    }


    /**
     * Every impression from any ad kind passes through here; AutoFail.clear runs for the position
     * before the ad_showed event is sent.
     */
    private void onShowedTopon(int adType, String adId, int positionId, ATAdInfo entity) {
        //广告展示成功
        AutoFail.clear(positionId);
        sendEvent("ad_showed", 200, getData(adType, adId, positionId, entity), "");
    }


    /**
     * Works like onShowedTopon but sends ad_clicked.
     */
    private void onClickedTopon(int adType, String adId, int positionId, ATAdInfo entity) {
        //对该广告的点击。
        AutoFail.clear(positionId);
        sendEvent("ad_clicked", 200, getData(adType, adId, positionId, entity), "");
    }


    /**
     * Unlike the show and click helpers, it does not call AutoFail.clear.
     */
    private void onAwardTopon(int adType, String adId, int positionId, ATAdInfo entity) {
        // 发放奖励
        sendEvent("ad_award", 200, getData(adType, adId, positionId, entity), "");
    }

    /**
     * Lists four permissions: phone state and external storage are flagged true, and coarse and
     * fine location are flagged false.
     */
    @Override
    public Map<String, Boolean> getPermissions() {
        Map<String, Boolean> permissions = new HashMap<>();
        permissions.put(Manifest.permission.READ_PHONE_STATE, true);
        permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        permissions.put(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        permissions.put(Manifest.permission.ACCESS_FINE_LOCATION, false);
        return permissions;
    }

    /**
     * Builds an object holding adType, adId, positionId and param, where param holds the SDK
     * segment id, eCPM level, network firm id and ad source id of the served ad. putOpt skips null
     * values, so a field the SDK leaves null is absent rather than null; entity itself must be
     * non-null. A JSONException stops the build, and the partly filled object is returned.
     */
    private JSONObject getData(int adType, String adId, int positionId, ATAdInfo entity) {
        JSONObject data = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.putOpt("segmentId", entity.getSegmentId());
            param.putOpt("adsourceIndex", entity.getEcpmLevel());
            param.putOpt("networkFirmId", entity.getNetworkFirmId());
            param.putOpt("adsourceId", entity.getAdsourceId());
            data.putOpt("adType", adType);
            data.putOpt("adId", adId);
            data.putOpt("positionId", positionId);
            data.put("param", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
