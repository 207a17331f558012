/*
 * Checks that a callback registered through ActivityLifecycleTracker hears exactly one start and
 * then one stop as the activity runs through its lifecycle. The activity is only created before
 * Register, so start is the first event the callback can hear. The resume and pause in between
 * must add nothing.
 */
package com.midara.doublestar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTrackerTest {

    @Test
    public void registeredCallbackHearsStartThenStop() {
        List<String> heard = new ArrayList<>();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        ActivityLifecycleTracker.Register(controller.get(), new UnityLifecycleCallback() {
            @Override
            public void OnActivityStarted(String className) {
                heard.add("started " + className);
            }

            @Override
            public void OnActivityStopped(String className) {
                heard.add("stopped " + className);
            }
        });

        controller.start().resume().pause().stop();

        assertEquals(Arrays.asList("started android.app.Activity", "stopped android.app.Activity"), heard);
    }
}
