/*
 * Drives the bridge once under Robolectric. A plain activity is built on the main thread and given
 * a callback that prints its starts and stops. HA then receives the activity and reports the
 * labelled device info and the connection status, and performs one request built from system
 * properties. Lifecycle steps go through runOnMainSync because of the instrumentation looper mode,
 * while the HA calls stay on the test thread. At the end the activity is paused and stopped, and
 * then terminateAll runs.
 */
package com.midara;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.midara.analytics.HA;
import com.midara.doublestar.ActivityLifecycleTracker;
import com.midara.doublestar.UnityLifecycleCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Plays Unity's part, the host that loads this code and is not rebuilt, for README's start command:
 * mvn -q test -Dtest=UnityHostExample -Dendpoint=HOST -Dlocation=PATH [-Dprotocol=http]
 *     [-Dparams=k1,v1,...] [-Dheaders=k1,v1,...] [-Dpayload=TEXT]
 * It prints what comes back and checks nothing. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityHostExample {

    /**
     * Labels for fillDeviceInfo's values, matched by index; the print loop below indexes this
     * array with the returned length, so it relies on getting at most these 18 values.
     */
    private static final String[] FIELDS = {"appVersion", "osVersion", "manufacturer", "model", "carrier",
            "location", "language", "gaid", "androidId", "appSetId", "screenWidth", "screenHeight",
            "deviceType", "bundleId", "freeSpace", "architecture", "supportedABIs", "uuid"};

    private ActivityController<Activity> controller;

    @Test
    public void run() {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            // Only create runs before Register, so the start that follows is the first event the
            // callback sees.
            controller = Robolectric.buildActivity(Activity.class).create();
            ActivityLifecycleTracker.Register(controller.get(), new UnityLifecycleCallback() {
                @Override
                public void OnActivityStarted(String className) {
                    System.out.println("started: " + className);
                }

                @Override
                public void OnActivityStopped(String className) {
                    System.out.println("stopped: " + className);
                }
            });
            controller.start().resume();
        });
        // The field set inside the lambda is visible here because runOnMainSync waits for the
        // block to finish.
        HA.SetActivity(controller.get());

        String[] info = HA.fillDeviceInfo();
        for (int i = 0; i < info.length; i++) {
            System.out.println(FIELDS[i] + ": " + info[i]);
        }
        System.out.println("connectionStatus: " + HA.connectionStatus());

        String payload = System.getProperty("payload");
        // The protocol defaults to https; with no -Dpayload the body argument is null rather than
        // an empty array.
        String[] result = HA.doHttpsRequest(System.getProperty("endpoint"), System.getProperty("location"),
                System.getProperty("protocol", "https"), list("params"), list("headers"),
                payload == null ? null : payload.getBytes(StandardCharsets.UTF_8));
        System.out.println("doHttpsRequest: " + Arrays.toString(result));

        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> controller.pause().stop());
        HA.terminateAll();
    }

    /**
     * Turns a comma-separated property into a flat key,value array. A missing or empty property
     * gives an empty array, and the -1 limit keeps trailing empty strings, so "a," gives ["a", ""]
     * and the pair stays whole.
     */
    private static String[] list(String name) {
        String value = System.getProperty(name, "");
        return value.isEmpty() ? new String[0] : value.split(",", -1);
    }
}
