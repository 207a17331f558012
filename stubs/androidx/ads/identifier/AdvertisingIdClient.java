// Stand-in for androidx.ads:ads-identifier, which no registry here serves. The real library is
// the client of an ad-ID provider app on the device, an ad service that is not rebuilt here.
package androidx.ads.identifier;

import android.content.Context;
import android.content.Intent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public final class AdvertisingIdClient {

    private static final String GET_AD_ID_ACTION = "androidx.ads.identifier.provider.GET_AD_ID";

    // Made once and kept for the process, as a provider keeps its ID.
    private static final AdvertisingIdInfo INFO = new AdvertisingIdInfo(UUID.randomUUID().toString());

    private AdvertisingIdClient() {
    }

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(new Intent(GET_AD_ID_ACTION), 0).isEmpty();
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        return Futures.immediateFuture(INFO);
    }
}
