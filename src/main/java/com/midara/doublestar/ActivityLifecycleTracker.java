/*
 * Forwards only the start and stop events of activities to a Unity-side callback, as each
 * activity's class name, and ignores the other lifecycle events. Register wraps the callback in
 * one tracker and adds it to the activity's Application. From then on it hears every activity of
 * that application, not only the one passed in.
 */
package com.midara.doublestar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells Unity's callback of each activity that starts or stops, by the activity's class name.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final UnityLifecycleCallback callback;

    private ActivityLifecycleTracker(UnityLifecycleCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Unity calls this with its current activity and its callback.
     */
    public static void Register(Activity activity, UnityLifecycleCallback callback)
    {
        // Each call adds another tracker, so registering twice reports every start and stop twice.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(callback));
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // getName gives the binary name, for example android.app.Activity, or Outer$Inner for a
        // nested class.
        callback.OnActivityStarted(activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        callback.OnActivityStopped(activity.getClass().getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
