/*
 * Callback contract that reports activity start and stop events by class name.
 */
package com.midara.doublestar;

public interface UnityLifecycleCallback {
    void OnActivityStarted (String className);
    void OnActivityStopped (String className);
}
