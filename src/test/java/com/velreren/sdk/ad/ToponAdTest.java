/*
 * Drives ToponAd through host commands against the AnyThink classes under stubs, then checks what
 * lands in AdHelper's containers and which events reach the host. setUp wires fresh splash and
 * main activities as a host would, and records each event as "name adType/positionId", keeping its
 * message in messages. Because the main looper is paused, each test moves time forward with run
 * after a command; only then do delayed answers, splash timing and AutoFail timeouts happen.
 * AdHelper is a singleton, so the containers a test inspects are those built for this setUp's
 * activities.
 */
package com.velreren.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anythink.core.api.ATSDK;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToponAdTest {
    private final List<String> events = new ArrayList<>();
    private final List<String> splashCalls = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private ToponAd ad;
    private Activity main;
    private View mainView;
    private final AdHelper helper = AdHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        main = Robolectric.buildActivity(Activity.class).setup().get();
        mainView = new View(main);
        main.setContentView(mainView);
        ad = new ToponAd();
        ad.setConfig(new JSONObject().put("adAppId", "app-1").put("adAppkey", "key-1"));
        ad.onApplicationCreate(RuntimeEnvironment.getApplication());
        ad.setSplashActivity(splash, new AdBase.SplashListener() {
            public void onShowed(int adType, String adId, int positionId) { splashCalls.add("showed"); }
            public void onClicked(int adType, String adId, int positionId) { splashCalls.add("clicked"); }
            public void onClosed(int adType, String adId, int positionId) { splashCalls.add("closed"); }
            public void onError(int adType, String adId, int positionId, int code, String msg) { splashCalls.add("error"); }
        });
        ad.setMainActivity(main, mainView, (event, code, data, msg) -> {
            events.add(event + " " + data.optInt("adType") + "/" + data.optInt("positionId"));
            messages.add(msg);
        });
        // Lets anything posted during start-up run before the test's first command.
        run(100);
    }

    private void command(String command, String params) throws Exception {
        ad.doCommand("main", command, new JSONObject(params));
    }

    private void show(int adType, String adId, int positionId, String uiInfo) throws Exception {
        // Keys are unquoted, which org.json's parser accepts; uiInfo is pasted in raw, so it must
        // be JSON object text such as {}.
        command("loadAndShowAD", "{adType:" + adType + ",adId:'" + adId + "',positionId:" + positionId + ",uiInfo:" + uiInfo + "}");
    }

    private void run(long ms) {
        // Advances the paused main looper's clock by ms and runs everything that falls due in that
        // time, including AutoFail timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Searches depth-first and returns the first TextView whose text matches exactly, or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startUpHandsConfigToSdkAndInitialisesFresco() {
        assertEquals("app-1", ATSDK.getAppId());
        assertEquals("key-1", ATSDK.getAppKey());
        assertTrue(Fresco.hasBeenInitialized());
    }

    @Test
    public void initCustomMapPassesTopLevelKeys() throws Exception {
        // Only top-level keys count: the nested extra object is one entry, so the map has 3
        // entries, and level stays an Integer.
        command("initCustomMap", "{customMap:{channel:'store',level:3,extra:{a:1}}}");
        Map<String, Object> map = ATSDK.getCustomMap();
        assertEquals(3, map.size());
        assertEquals("store", map.get("channel"));
        assertEquals(3, map.get("level"));
    }

    @Test
    public void splashShowsInSplashContainerThenCloses() throws Exception {
        show(0, "splash-1", 1, "{}");
        // Half a second is enough for the splash to appear. Clicking its only child gives clicked,
        // and within five seconds it closes and empties the container. Splash callbacks go only to
        // the SplashListener, so events stays empty and no timeout appears.
        run(500);
        RelativeLayout container = helper.getSplashContainer();
        assertEquals(1, container.getChildCount());
        container.getChildAt(0).performClick();
        run(5000);
        assertEquals(Arrays.asList("showed", "clicked", "closed"), splashCalls);
        assertEquals(0, container.getChildCount());
        assertEquals(List.of(), events);
    }

    @Test
    public void nativeIsPlacedFromUiInfoAndReportsShowClickVisibilityAndClose() throws Exception {
        show(4, "native-1", 2, "{widthScale:0.5,heightScale:0.25,xScale:0.1,yScale:0.2}");
        run(1000);
        ViewGroup wrapper = (ViewGroup) helper.getNativeContainer().getChildAt(0);
        int w = mainView.getMeasuredWidth();
        int h = mainView.getMeasuredHeight();
        assertTrue(w > 0 && h > 0);
        assertEquals((int) (w * 0.5), wrapper.getLayoutParams().width);
        assertEquals((int) (h * 0.25), wrapper.getLayoutParams().height);
        assertEquals((int) (w * 0.1), (int) wrapper.getX());
        // Unlike UiInfo.getRect, yScale here sets the wrapper's bottom edge, measured up from the
        // bottom: for h = 1000, yScale 0.2 and heightScale 0.25 give y = 1000 - 200 - 250 = 550.
        assertEquals((int) (h - h * 0.2 - h * 0.25), (int) wrapper.getY());
        // Clicking Open reports ad_clicked; setADVisible only toggles GONE and VISIBLE and sends
        // no event.
        findText(wrapper, "Open").performClick();
        command("setADVisible", "{adType:4,adId:'native-1',positionId:2,isVisible:false}");
        assertEquals(View.GONE, wrapper.getVisibility());
        command("setADVisible", "{adType:4,adId:'native-1',positionId:2,isVisible:true}");
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        // Clicking X removes the wrapper and reports ad_closed.
        findText(wrapper, "X").performClick();
        assertEquals(0, helper.getNativeContainer().getChildCount());
        assertEquals(Arrays.asList("ad_showed 4/2", "ad_clicked 4/2", "ad_closed 4/2"), events);
    }

    @Test
    public void interstitialLoadsThenShowsAndCloses() throws Exception {
        show(2, "inter-1", 3, "{}");
        run(2000);
        assertEquals(Arrays.asList("ad_showed 2/3", "ad_closed 2/3"), events);
    }

    @Test
    public void rewardVideoLoadsThenShowsAwardsAndCloses() throws Exception {
        show(3, "video-1", 4, "{}");
        run(2000);
        // ad_award must come after ad_showed and before ad_closed.
        assertEquals(Arrays.asList("ad_showed 3/4", "ad_award 3/4", "ad_closed 3/4"), events);
    }

    @Test
    public void preloadedRewardVideoWaitsForTheShowThenLoadsTheNext() throws Exception {
        command("preloadAD", "{adType:3,adId:'video-1'}");
        run(2000);
        // A preload alone reports nothing, even after it has loaded.
        assertEquals(List.of(), events);
        show(3, "video-1", 5, "{}");
        run(2000);
        assertEquals(Arrays.asList("ad_showed 3/5", "ad_award 3/5", "ad_closed 3/5"), events);
        // A full AutoFail period with no new event shows that the show disarmed its timer and that
        // nothing further is reported.
        run(AutoFail.TIMEOUT_MS);
        assertEquals(3, events.size());
        // The second show for the same adId is answered within 300 ms, so an ad was already loaded
        // and waiting.
        show(3, "video-1", 5, "{}");
        run(300);
        assertEquals("ad_showed 3/5", events.get(3));
    }

    @Test
    public void preloadStates() throws Exception {
        // LOADING: a show request waits for the load, then shows.
        command("preloadAD", "{adType:3,adId:'video-1'}");
        show(3, "video-1", 5, "{}");
        // Nothing is reported during the call itself.
        assertEquals(List.of(), events);
        run(2000);
        assertEquals(Arrays.asList("ad_showed 3/5", "ad_award 3/5", "ad_closed 3/5"), events);
        // A failed load drops the cached object, so the next preload loads (and fails) again.
        events.clear();
        // An empty adId fails every load, and each failure reaches the host as an ad_error with
        // position -999.
        command("preloadAD", "{adType:3,adId:''}");
        run(500);
        command("preloadAD", "{adType:3,adId:''}");
        run(500);
        assertEquals(Arrays.asList("ad_error 3/-999", "ad_error 3/-999"), events);
    }

    @Test
    public void bannerIsPlacedAtUiInfoRectAndReusedPerPosition() throws Exception {
        show(1, "banner-1", 6, "{widthScale:1,heightScale:0.1,xScale:0,yScale:0.9}");
        run(500);
        RelativeLayout container = helper.getBannerContainer();
        View banner = container.getChildAt(0);
        View content = main.findViewById(android.R.id.content);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(content.getWidth(), params.width);
        // Here, as in UiInfo.getRect, yScale counts from the top: for a content height of 1920,
        // heightScale 0.1 gives a height of 192 and yScale 0.9 a top margin of 1728.
        assertEquals((int) (content.getHeight() * 0.1), params.height);
        assertEquals((int) (content.getHeight() * 0.9), params.topMargin);
        ((ViewGroup) banner).getChildAt(0).performClick();
        command("setADVisible", "{adType:1,adId:'banner-1',positionId:6,isVisible:false}");
        assertEquals(View.GONE, banner.getVisibility());
        // A second show for the same position reuses the view already in the container instead of
        // adding one, and it reports ad_showed again.
        show(1, "banner-1", 6, "{}");
        run(500);
        assertEquals(1, container.getChildCount());
        assertSame(banner, container.getChildAt(0));
        assertEquals(Arrays.asList("ad_showed 1/6", "ad_clicked 1/6", "ad_showed 1/6"), events);
    }

    @Test
    public void nativeBannerIsPlacedFromUiInfoAndClosesWithItsButton() throws Exception {
        show(5, "nb-1", 7, "{widthScale:0.8,heightScale:0.1,xScale:0.1,yScale:0.9,needClose:true}");
        run(500);
        ViewGroup container = helper.getNativeBannerContainer();
        int w = mainView.getMeasuredWidth();
        int h = mainView.getMeasuredHeight();
        // The container itself is sized and placed, and yScale gives its bottom edge measured from
        // the top: for h = 1000, y = 900 - 100 = 800.
        assertEquals((int) (w * 0.8), container.getLayoutParams().width);
        assertEquals((int) (h * 0.1), container.getLayoutParams().height);
        assertEquals((int) (w * 0.1), (int) container.getX());
        assertEquals((int) (h * 0.9 - h * 0.1), (int) container.getY());
        // Without needClose this ad gets no X. Ads sit in the container in show order, so nb-1 is
        // child 0 and nb-2 is child 1.
        show(5, "nb-2", 8, "{widthScale:0.8,heightScale:0.1}");
        run(500);
        assertEquals(null, findText(container.getChildAt(1), "X"));
        command("setADVisible", "{adType:5,adId:'nb-2',positionId:8,isVisible:false}");
        assertEquals(View.GONE, container.getChildAt(1).getVisibility());
        // Closing position 7 removes only that view and reports ad_closed 5/7; hiding nb-2 sends
        // no event.
        findText(container.getChildAt(0), "X").performClick();
        assertEquals(1, container.getChildCount());
        assertEquals(Arrays.asList("ad_showed 5/7", "ad_showed 5/8", "ad_closed 5/7"), events);
    }

    @Test
    public void clearAllRemovesEveryNativeBannerAndNativeBannerSlot() throws Exception {
        show(4, "native-1", 1, "{widthScale:0.5,heightScale:0.5}");
        show(1, "banner-1", 2, "{widthScale:1,heightScale:0.1}");
        show(5, "nb-1", 3, "{widthScale:1,heightScale:0.1}");
        run(1000);
        command("clearAllAD", "{}");
        assertEquals(0, helper.getNativeContainer().getChildCount());
        assertEquals(0, helper.getBannerContainer().getChildCount());
        assertEquals(0, helper.getNativeBannerContainer().getChildCount());
    }

    @Test
    public void clearAdClearsOneSlotOrAllWithPositionZero() throws Exception {
        for (int position = 1; position <= 3; position++) {
            show(1, "banner-1", position, "{widthScale:1,heightScale:0.1}");
            show(5, "nb-1", position, "{widthScale:1,heightScale:0.1}");
        }
        run(500);
        // Clearing position 2 of each type leaves positions 1 and 3, and a position that was never
        // shown, such as 99, changes nothing.
        command("clearAD", "{adType:1,adId:'banner-1',positionId:2}");
        command("clearAD", "{adType:5,adId:'nb-1',positionId:2}");
        command("clearAD", "{adType:1,adId:'banner-1',positionId:99}");
        assertEquals(2, helper.getBannerContainer().getChildCount());
        assertEquals(2, helper.getNativeBannerContainer().getChildCount());
        // positionId 0 clears every slot of that type.
        command("clearAD", "{adType:1,adId:'banner-1',positionId:0}");
        command("clearAD", "{adType:5,adId:'nb-1',positionId:0}");
        assertEquals(0, helper.getBannerContainer().getChildCount());
        assertEquals(0, helper.getNativeBannerContainer().getChildCount());
    }

    @Test
    public void autoFailReportsARequestThatNothingAnswers() throws Exception {
        // After a failed preload, a new reward-video load is kept for later and not shown.
        command("preloadAD", "{adType:3,adId:''}");
        run(500);
        events.clear();
        show(3, "video-2", 9, "{}");
        // The timer was armed when the show was dispatched, so its ad_error, carrying this
        // request's adType and position, lands between TIMEOUT_MS - 100 and TIMEOUT_MS + 100
        // later.
        run(AutoFail.TIMEOUT_MS - 100);
        assertEquals(List.of(), events);
        run(200);
        assertEquals(List.of("ad_error 3/9"), events);
    }

    @Test
    public void autoFailIsDisarmedByAShowAndByAnError() throws Exception {
        show(2, "inter-1", 1, "{}");
        // The native with an empty adId fails with "placement id is empty". adType 9 is outside
        // AdType, so nothing is armed or reported for it. After two timeout periods no timeout
        // error has appeared, because the interstitial's show and the native's error each disarmed
        // their timer.
        show(4, "", 2, "{widthScale:0.5,heightScale:0.5}");
        show(9, "unknown-type", 3, "{}");
        run(2 * AutoFail.TIMEOUT_MS);
        assertEquals(Arrays.asList("ad_error 4/2", "ad_showed 2/1", "ad_closed 2/1"), events);
        assertTrue(messages.get(0).contains("placement id is empty"));
        assertEquals(0, helper.getNativeContainer().getChildCount());
    }

    @Test
    public void permissionsAreDeclaredInTheManifest() throws Exception {
        Map<String, Boolean> permissions = ad.getPermissions();
        // Every permission ToponAd asks for must be declared in the app's manifest, and the test
        // fixes the Boolean given for two of them.
        List<String> declared = Arrays.asList(main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(declared.containsAll(permissions.keySet()));
        assertEquals(Boolean.TRUE, permissions.get(android.Manifest.permission.READ_PHONE_STATE));
        assertEquals(Boolean.FALSE, permissions.get(android.Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
