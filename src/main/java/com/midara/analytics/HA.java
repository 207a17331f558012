/*
 * Collects device and app details into a fixed-order string array and runs blocking HTTP requests,
 * each on its own worker thread. SetActivity must be called first, because fillDeviceInfo,
 * connectionStatus and the ID lookups all read mActivity. doHttpsRequest registers a Downloader in
 * the shared downloaders list, waits on a latch for its result and then removes it; terminateAll
 * disconnects every Downloader still registered. fillDeviceInfo stores its results in public
 * static fields and gets the advertising and app set IDs through short waits on background
 * threads. Log output appears only while DEBUG is true.
 */
package com.midara.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HA {

    public static boolean DEBUG = false;
    public static final String TAG = "MidaraAnalytics";
    /**
     * Must match the whole release string; group 1 keeps only the number, so "Android OS 9.0 /
     * API-28" becomes "9.0".
     */
    private static final String LONG_OS_VERSION_MATCH = "Android OS ([0-9.]+) \\/ API.*";

    public static String bundleId;
    public static String appVersion = "";
    public static String osVersion = "";
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Megabytes of free space on the data partition, truncated to an int by getFreeSpace.
     */
    public static int freeSpace;
    public static String architecture = "";
    public static String manufacturer = "";
    public static String model = "";
    public static String carrier = "";
    public static String location = "";
    public static String language = "";
    public static String deviceType;
    public static String supportedABIs = "";
    public static String gaid = "";
    public static String androidId = "";
    public static String appSetId = "";
    public static String uuid = "";

    /**
     * Requests in flight; every add, remove and iteration synchronizes on this list itself.
     */
    public static ArrayList<Downloader> downloaders = new ArrayList<Downloader>();

    /**
     * Read without a null check by fillDeviceInfo, connectionStatus and both ID lookups, so it
     * must be set before any of them runs.
     */
    public static Activity mActivity = null;

    public static void SetActivity(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Blocks the calling thread until the worker finishes or the timeout passes, then returns
     * {status code, body}. params and headers are flat name/value pairs that must be non-null; an
     * odd length makes the worker throw, and the caller then gets "404" and "".
     */
    public static String[] doHttpsRequest(String endpoint, String location, String protocol, String[] params,String[] headers, byte[] payload) {

        log("doHttps " + endpoint + " " + location );

        CountDownLatch latch = new CountDownLatch(1);
        // The limit is 60 s plus 10 s per whole KiB of payload: a 5000-byte body gives 60 + 4 × 10
        // = 100 s, while 1023 bytes still gives 60 s.
        long timeout = payload == null ? 60 : 60 + (payload.length / 1024) * 10;

        Downloader dw = new Downloader(latch, endpoint, location, protocol,params,headers,payload);

        synchronized (downloaders)
        {
            log ("doHttps pendings " + downloaders.size());
            downloaders.add(dw);
        }

        // Started only after registration, so terminateAll can reach the request for its whole
        // lifetime.
        dw.start();

        try {
            // A timeout is not treated as an error; terminate then closes a stalled connection so
            // the worker's blocked call fails. If the wait is interrupted, terminate is skipped
            // and whatever the worker has stored so far is returned.
            latch.await(timeout, TimeUnit.SECONDS);
            dw.terminate();
        }
        catch (InterruptedException e) { /* do nothing */}

        log("doHttps finished waiting");


        synchronized (downloaders) {
            downloaders.remove(dw);
            log ("doHttps remaining pendings " + downloaders.size());
        }

        // The code stays at its default of 404 unless the worker read a full body. Because
        // HttpURLConnection throws from getInputStream for error statuses, such replies also come
        // back as 404 with an empty body.
        int errCode = dw.errorCode.get();
        String body = dw.response.get();

        if (body == null)
        {
            body = "";
        }

        log("doHttps " + errCode + " " + body);

        return new String[] { Integer.toString(errCode), body };
    }

    /**
     * One request per thread; results pass back through atomics and the latch, because the caller
     * reads them from another thread.
     */
    private static class Downloader extends Thread
    {
        /**
         * Reported when no response body was read, whether from a timeout, an exception or an
         * error status.
         */
        public AtomicInteger errorCode = new AtomicInteger(404);
        public AtomicReference<String> response = new AtomicReference<String>();
        public String endpoint, location, protocol;
        public HttpURLConnection con = null;
        public OutputStream os;
        public InputStream in;
        public byte[] postPayload;
        public String [] params;
        public String [] headers;

        public CountDownLatch latch;

        public Downloader(CountDownLatch latch, String endpoint, String location, String protocol, String [] params, String [] headers, byte[] payload)
        {
            this.latch = latch;
            this.endpoint = endpoint;
            this.location = location;
            this.protocol = protocol;
            this.params = params;
            this.headers = headers;
            this.postPayload = payload;
        }

        @Override
        public void run()
        {
            try {

                log("httpsGet " + endpoint + " " + location );

                URL url = makeUrl();

                log("url is " + url.toString());

                con = (HttpURLConnection)url.openConnection();
                // The connect wait is 60 s, but each read may block only 10 s, so a slow server
                // fails here long before the caller's own timeout.
                con.setConnectTimeout(60 * 1000);
                con.setReadTimeout(10 * 1000);

                // The method and output mode must be set before getOutputStream, which opens the
                // connection.
                if (postPayload != null)
                {
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                }
                else
                {
                    con.setRequestMethod("GET");
                }

                // Headers go in before the body is written, since request properties can no longer
                // be set once the connection is open.
                fillHeaders(con);

                if (postPayload != null)
                {
                    log("post payload size is " + postPayload.length);
                    os = con.getOutputStream();
                    os.write(postPayload);
                    os.close();
                    os = null;
                }
                else
                {
                    log("no payload");
                }

                // Already connected by getOutputStream for a POST, in which case this call does
                // nothing; for a GET it opens the connection.
                con.connect();
                int code = con.getResponseCode();
                in = con.getInputStream();
                response.set(read(in));
                // Set only after the body is fully read, so the caller never sees a success code
                // without its body.
                errorCode.set(code);

                log("err code " + errorCode);
                log("payload " + response);
                log("done");

            } catch (Exception e) {
                log("ERROR " + e.getMessage());
                e.printStackTrace();
            }
            finally {
                // Releases the connection and streams on every path before the latch lets the
                // caller continue.
                terminate();
            }

            // Outside the finally block: an Error, which the catch above does not take, skips this
            // and leaves the caller waiting until its timeout.
            latch.countDown();
        }

        // Synchronized so that two threads terminating at once don't both pass the null check on
        // con and have one of them call disconnect on the null left by the other.
        public synchronized void terminate()
        {
            log("terminating ");
            if (con != null)
            {
                con.disconnect();
                // Nulled so that later calls from run, the waiting caller or terminateAll skip the
                // disconnect.
                con = null;
            }

            // The stream fields are not cleared, so a repeated terminate closes them again and
            // ignores any exception.
            if (os != null)
            {
                try {
                    os.close();
                } catch (Exception e) { /* do nothing */ }
            }

            if (in != null)
            {
                try {
                    in.close();
                } catch (Exception e) { /* do nothing */ }
            }
        }

        private URL makeUrl() throws Exception {

            Uri.Builder b = new Uri.Builder().scheme(protocol).authority(endpoint).appendEncodedPath(location);

            for (int i = 0; i < params.length; i += 2)
            {
                b.appendQueryParameter(params[i], params[i + 1]);
            }

            return new URL(b.build().toString());
        }

        private void fillHeaders(HttpURLConnection con)
        {
            // Each even index is a header name and the following index its value.
            for (int i = 0; i < headers.length; i += 2)
            {
                con.setRequestProperty(headers[i], headers[i + 1]);
            }
        }

        private String read(InputStream in) throws Exception
        {
            // Read until the stream returns -1; a read of 0 bytes simply loops again.
            byte [] buffer = new byte[128];
            int read;

            // Decoded once at the end, so a character split across two reads stays whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            do
            {
                read = in.read(buffer);

                if (read >= 0)
                {
                    bytes.write(buffer, 0, read);
                }

            }while (read >= 0);

            // Decodes with the platform default charset.
            return bytes.toString();
        }
    }

    /**
     * Returns 18 values in a fixed order that callers index by position. Each call gets a new
     * uuid, and the two ID lookups can together block for about two seconds.
     */
    public static String[] fillDeviceInfo() {

        log("fillDeviceInfo");

        try
        {
            PackageInfo pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            // If the package lookup fails, the previous appVersion and bundleId stay; bundleId
            // starts as null.
            appVersion = pinfo.versionName;
            bundleId = pinfo.packageName;
        }
        catch (PackageManager.NameNotFoundException e) { /*do nothing*/ }

        osVersion = Build.VERSION.RELEASE;

        if (osVersion.matches(LONG_OS_VERSION_MATCH))
        {
            // Matching again is needed only to read the captured group, because String.matches
            // exposes no groups.
            Matcher m = Pattern.compile(LONG_OS_VERSION_MATCH).matcher(osVersion);

            if (m.find())
            {
                osVersion = m.group(1);
            }
        }

        architecture = System.getProperty("os.arch");
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        // getNetworkOperatorName returns an empty string when no network operator is registered.
        carrier = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        // Always reported empty.
        location = "";
        language = Locale.getDefault().getLanguage();

        // On Amazon devices both lookups are skipped, so gaid and appSetId keep their previous
        // values, initially "".
        if (!"Amazon".equals(manufacturer))
        {
            gaid = getGaid();
        }

        if (!"Amazon".equals(manufacturer))
        {
            appSetId = getAppSetId();
        }

        androidId = Settings.Secure.getString(mActivity.getContentResolver(), "android_id");

        // Falls back to the System settings table only when the Secure value is null or empty, and
        // uses "" as the last resort.
        if (androidId == null || androidId.length() == 0)
        {
            androidId = Settings.System.getString(mActivity.getContentResolver(), "android_id");
            if (androidId == null)
            {
                androidId = "";
            }
        }

        // These helpers fill static fields that the array below reads, so they must run before it
        // is built.
        getDisplayMetrics();
        getFreeSpace();
        getSupportedABIs();

        uuid = UUID.randomUUID().toString();

        String[] values = {appVersion,
                osVersion,
                manufacturer,
                model,
                carrier,
                location,
                language,
                gaid,
                androidId,
                appSetId,
                "" + screenWidth,
                "" + screenHeight,
                deviceType,
                bundleId,
                "" + freeSpace,
                architecture,
                supportedABIs,
                uuid};

        // Kept when it exists, so that requests still pending stay where terminateAll and
        // doHttpsRequest look for them.
        if (downloaders == null)
        {
            downloaders = new ArrayList<Downloader>();
        }

        log ("fillDeviceInfo done!");

        return values;
    }

    /**
     * Disconnects but does not unregister; each waiting doHttpsRequest still removes its own
     * Downloader. The lock is held throughout, so new requests block on the list until this
     * finishes.
     */
    public static void terminateAll()
    {
        log("terminate all");

        if (downloaders != null)
        {
            synchronized (downloaders)
            {
                for (Downloader d : downloaders)
                {
                    d.terminate();
                }
            }
        }

        log("terminate all done!");
    }

    /**
     * Never reset, so a later lookup that fails or times out returns the ID from an earlier
     * success. A callback arriving after the wait is still stored here for the next call.
     */
    private static AtomicReference<String> gaidHolder = new AtomicReference<String>();
    private static AtomicReference<String> appSetIdHolder = new AtomicReference<String>();

    /**
     * Each ID lookup waits at most this long before giving up.
     */
    private static int CALLBACK_AWAIT_TIME_SECONDS = 1;

    private static String getGaid() {

        final CountDownLatch latch = new CountDownLatch(1);

        final FutureCallback<AdvertisingIdInfo> callback = new FutureCallback<AdvertisingIdInfo>() {
            @Override
            public void onSuccess(AdvertisingIdInfo result) {

                String id = result.getId();

                log ("got gaid (new solution) " + id);

                gaidHolder.set(id);

                latch.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                // Does not release the latch, so a failed lookup waits out the full second.
                log("Failed to connect to Advertising ID provider.");
            }
        };

        // Runs the callback inline on whichever thread completes the future.
        final Executor executor = new Executor() {

            @Override
            public void execute(Runnable runnable)
            {
                log("gaid executor triggered (new solution)");
                runnable.run();
            }
        };

        final Thread trd = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the AndroidX provider when one is available; otherwise it loads the Play
                // services client by reflection, which fails with ClassNotFoundException if that
                // library is absent.
                if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(mActivity))
                {
                    final ListenableFuture<AdvertisingIdInfo> advertisingIdInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                    Futures.addCallback(advertisingIdInfo, callback, executor);
                }
                else
                {
                    try
                    {
                        Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                        Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
                        Object info = getInfo.invoke(null, mActivity);
                        Method getId = info.getClass().getMethod("getId");
                        String id = (String)getId.invoke(info);

                        log ("got gaid (old solution)" + id);

                        gaidHolder.set(id);

                        latch.countDown();
                    }
                    catch (ClassNotFoundException e)
                    {
                        log("gaid ClassNotFoundException");
                    }
                    catch (InvocationTargetException e)
                    {
                        log("gaid invokeException");
                    }
                    catch (Exception e)
                    {
                        log("gaid exception (old solution)");
                    }
                }
            }
        });

        try
        {
            trd.start();
            // A false return on timeout is ignored; the holder decides the result.
            latch.await(CALLBACK_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex) { /*do nothing*/ }

        String gaid = gaidHolder.get();

        if (gaid == null)
        {
            gaid = "";
        }

        return gaid;
    }

    private static String getAppSetId() {

        final CountDownLatch latch = new CountDownLatch(1);

        final Thread trd = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Success and failure both release the latch, so only a slow task makes the caller
                // wait the full second.
                AppSetIdClient client = AppSet.getClient(mActivity);
                Task<AppSetIdInfo> task = client.getAppSetIdInfo();

                task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                    @Override
                    public void onSuccess(AppSetIdInfo appSetIdInfo) {
                        String id = appSetIdInfo.getId();

                        log ("got appSetID: " + id + " | scope: " + appSetIdInfo.getScope());

                        appSetIdHolder.set(id);

                        latch.countDown();
                    }
                });

                task.addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        log ("failed to retrieve appSetId");

                        latch.countDown();
                    }
                });
            }
        });

        try
        {
            trd.start();
            latch.await(CALLBACK_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex) {   /* do nothing */ }

        String result = appSetIdHolder.get();

        if (result == null)
        {
            result = "";
        }

        return result;
    }

    private static void getDisplayMetrics()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // A 1080 × 2340 screen at 440 dpi on both axes gives 2.45 by 5.32 inches, a diagonal near
        // 5.86, so "phone"; a diagonal of 6.5 inches or more gives "tablet".
        float yInches= metrics.heightPixels / metrics.ydpi;
        float xInches= metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        if (diagonalInches >= 6.5)
        {
            deviceType = "tablet";
        }
        else
        {
            deviceType = "phone";
        }

    }

    private static void getFreeSpace()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0;
        long availableBlocks = 0;

        // Below API 18 only the int-returning getters exist; their values widen to long here.
        if (Build.VERSION.SDK_INT < 18)
        {
            //noinspection deprecation
            availableBlocks = stat.getAvailableBlocks();
            //noinspection deprecation
            blockSize = stat.getBlockSize();
        }
        else
        {
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
        }

        // For example, 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, which is 3906
        // after both divisions by 1024.
        freeSpace = (int)((availableBlocks * blockSize) / 1024 / 1024);
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile and 0 for neither, or when no ConnectivityManager is
     * available.
     */
    public static int connectionStatus() {

        ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null)
        {
            NetworkInfo wifi = null, mobile = null;

            try
            {
                wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            catch(SecurityException se) {}

            try
            {
                mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }
            catch(SecurityException se) {}

            // always use wifi if it's on.
            if (wifi != null && wifi.isConnectedOrConnecting())
            {
                return 1;
            }
            else if (mobile != null && mobile.isConnectedOrConnecting())
            {
                return 2;
            }
        }

        return 0;
    }

    private static void getSupportedABIs()
    {
        if (Build.VERSION.SDK_INT < 21)
        {
            //noinspection deprecation
            supportedABIs = Build.CPU_ABI;
            //noinspection deprecation
            if (!Build.CPU_ABI2.isEmpty())
            {
                //noinspection deprecation
                supportedABIs += "|" + Build.CPU_ABI2;
            }
        }
        else
        {
            supportedABIs = "";
            // Joined with "|", so {"arm64-v8a","armeabi-v7a"} gives "arm64-v8a|armeabi-v7a" once
            // the trailing separator is cut off.
            for (String s : Build.SUPPORTED_ABIS)
            {
                supportedABIs += s + "|";
            }

            // The guard keeps an empty ABI list as "" instead of calling substring with a length
            // of -1.
            if (!supportedABIs.isEmpty())
            {
                supportedABIs = supportedABIs.substring(0, supportedABIs.length() - 1);
            }
        }
    }

    private static void log(String msg)
    {
        if (DEBUG)
        {
            Log.d(TAG, msg);
        }
    }

}
