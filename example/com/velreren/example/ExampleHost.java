/*
 * Wires one ToponAd the way a host app would (config, application start, a splash and a main
 * activity with printing listeners), then replays a command file line by line through doCommand.
 * After each command it moves Robolectric's paused main looper forward, so the timed answers of
 * that command arrive before the next line is read. Every splash callback, adapter event and
 * command result is printed in the order it happens.
 */
package com.velreren.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.velreren.sdk.ad.AdBase;
import com.velreren.sdk.ad.AutoFail;
import com.velreren.sdk.ad.ToponAd;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example host: plays the host app's part for ToponAd under Robolectric, runs the commands of the
 * file named by the system property "commands" (one a line: the command, a space, its JSON params)
 * and prints what it gets back. It runs on the AnyThink stand-in in stubs/. Not a test: it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // Two activities are needed because AdHelper puts the splash container on the first and
        // the native, banner and native-banner containers on the second.
        Activity splashActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game view fills the main activity's content, so placements scaled from uiInfo have a
        // laid-out size to work from.
        View game = new View(mainActivity);
        mainActivity.setContentView(game);

        ToponAd ad = new ToponAd();
        // Config comes before onApplicationCreate; ToponAdTest shows the app id and key reach the
        // SDK during that call.
        ad.setConfig(new JSONObject().put("adAppId", "example-app").put("adAppkey", "example-key"));
        ad.onApplicationCreate(RuntimeEnvironment.getApplication());
        ad.setSplashActivity(splashActivity, new AdBase.SplashListener() {
            @Override
            public void onShowed(int adType, String adId, int positionId) {
                System.out.println("splash onShowed " + adType + " " + adId + " " + positionId);
            }

            @Override
            public void onClicked(int adType, String adId, int positionId) {
                System.out.println("splash onClicked " + adType + " " + adId + " " + positionId);
            }

            @Override
            public void onClosed(int adType, String adId, int positionId) {
                System.out.println("splash onClosed " + adType + " " + adId + " " + positionId);
            }

            @Override
            public void onError(int adType, String adId, int positionId, int code, String msg) {
                System.out.println("splash onError " + adType + " " + adId + " " + positionId + " " + code + " " + msg);
            }
        });
        ad.setMainActivity(mainActivity, game, (event, code, data, msg) ->
                System.out.println("event " + event + " " + code + " " + data + " " + msg));

        // The commands property must name a readable file; if it is not set, Paths.get receives
        // null and the run fails before any command.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (line.isBlank()) {
                continue;
            }
            // Splitting at the first space only keeps spaces inside the JSON, and a line with just
            // a command, such as clearAllAD, gets empty params. A missing required param makes
            // doCommand throw JSONException, which ends the run.
            String[] parts = line.trim().split(" ", 2);
            JSONObject params = new JSONObject(parts.length > 1 ? parts[1] : "{}");
            System.out.println("result " + parts[0] + " " + ad.doCommand("main", parts[0], params));
            // Long enough for the stand-in's callbacks, the splash's few seconds and AutoFail's time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoFail.TIMEOUT_MS + 1000));
        }
    }
}
