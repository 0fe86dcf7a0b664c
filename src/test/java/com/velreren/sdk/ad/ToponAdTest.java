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
        run(100);
    }

    private void command(String command, String params) throws Exception {
        ad.doCommand("main", command, new JSONObject(params));
    }

    private void show(int adType, String adId, int positionId, String uiInfo) throws Exception {
        command("loadAndShowAD", "{adType:" + adType + ",adId:'" + adId + "',positionId:" + positionId + ",uiInfo:" + uiInfo + "}");
    }

    private void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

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
        command("initCustomMap", "{customMap:{channel:'store',level:3,extra:{a:1}}}");
        Map<String, Object> map = ATSDK.getCustomMap();
        assertEquals(3, map.size());
        assertEquals("store", map.get("channel"));
        assertEquals(3, map.get("level"));
    }
}
