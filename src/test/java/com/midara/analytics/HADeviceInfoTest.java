/*
 * Checks HA's device-info values and its connection status under Robolectric. setUp gives HA a
 * fresh activity before each test. Each test then changes one input through a Robolectric shadow,
 * such as the release string, screen qualifiers, settings, registered services, manufacturer or
 * network info, and reads the matching index of the returned array.
 */
package com.midara.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

/** HA is called as Unity calls it: from a thread of its own, off the main looper. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HADeviceInfoTest {

    private Activity activity;

    @Before
    public void setUp() {
        // runOnMainSync blocks until setup has created, started and resumed the activity, so the
        // field is set before HA receives it.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> activity = Robolectric.buildActivity(Activity.class).setup().get());
        HA.SetActivity(activity);
        // The holder is static, so an ID a test's provider gave would outlive that test.
        ReflectionHelpers.setStaticField(HA.class, "gaidHolder", new AtomicReference<String>());
    }

    @Test
    public void fillDeviceInfoReportsTheAppAndTheDevice() {
        // The checks on the app set ID and on the stable ABI string read the second call, and the
        // rest read the first.
        String[] first = HA.fillDeviceInfo();
        String[] second = HA.fillDeviceInfo();

        // Index 0 is the app version, 1 the OS release, 9 the app set ID, 12 the device type, 13
        // the package name and 16 the ABIs joined with '|'.
        assertEquals(18, first.length);
        assertEquals("0.6", first[0]);
        assertEquals(Build.VERSION.RELEASE, first[1]);
        assertFalse(second[9].isEmpty());
        assertEquals("phone", first[12]);
        assertEquals("com.midara.brink", first[13]);
        assertEquals(String.join("|", Build.SUPPORTED_ABIS), first[16]);
        assertEquals(first[16], second[16]);
    }

    @Test
    public void longReleaseIsReducedToItsVersion() {
        // HA must extract the dotted version from the surrounding text: this release string must
        // give "7.1.2", not "25".
        ShadowBuild.setVersionRelease("Android OS 7.1.2 / API-25");

        assertEquals("7.1.2", HA.fillDeviceInfo()[1]);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void largeDisplayIsATablet() {
        assertEquals("tablet", HA.fillDeviceInfo()[12]);
    }

    @Test
    public void androidIdFallsBackFromSecureToSystemToEmpty() {
        // Secure wins while it holds a non-empty value. An empty Secure value falls through to
        // System, and a null System value yields an empty string rather than null.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "secure-id");
        assertEquals("secure-id", HA.fillDeviceInfo()[8]);

        Settings.Secure.putString(activity.getContentResolver(), "android_id", "");
        Settings.System.putString(activity.getContentResolver(), "android_id", "system-id");
        assertEquals("system-id", HA.fillDeviceInfo()[8]);

        Settings.System.putString(activity.getContentResolver(), "android_id", null);
        assertEquals("", HA.fillDeviceInfo()[8]);
    }

    @Test
    public void gaidComesFromAProviderServiceOnly() {
        // With no service answering the provider action, the ad ID stays empty.
        assertEquals("", HA.fillDeviceInfo()[7]);

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName provider = new ComponentName("com.example.adid", "com.example.adid.AdIdService");
        // Registering a service with the provider action makes a provider count as available; the
        // 36 characters expected are the length of a standard UUID string.
        packageManager.addServiceIfNotPresent(provider);
        packageManager.addIntentFilterForService(provider, new IntentFilter("androidx.ads.identifier.provider.GET_AD_ID"));

        assertEquals(36, HA.fillDeviceInfo()[7].length());
    }

    @Test
    public void amazonDeviceKeepsItsIds() {
        ShadowBuild.setManufacturer("Amazon");
        // These are written straight into HA's static fields. With this manufacturer,
        // fillDeviceInfo must return them unchanged rather than look the IDs up.
        HA.gaid = "kept-gaid";
        HA.appSetId = "kept-app-set-id";

        String[] values = HA.fillDeviceInfo();

        assertEquals("kept-gaid", values[7]);
        assertEquals("kept-app-set-id", values[9]);
    }

    @Test
    public void connectionStatusPrefersWifiThenMobile() {
        ShadowConnectivityManager connectivity = shadowOf(
                (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);

        // With both networks connected the result is 1, so wifi takes precedence; with wifi
        // removed mobile gives 2, and with neither it gives 0.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        assertEquals(1, HA.connectionStatus());

        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(2, HA.connectionStatus());

        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(0, HA.connectionStatus());
    }
}
