/*
 * Wraps the billing service, which is bound over AIDL. startSetup binds and sets mService, and
 * every later call reads it. queryInventoryAsync makes the SKU-details and owned-purchase calls on
 * a worker thread, keeps owned items whose signature verifies, and posts the outcome to the main
 * looper. launchPurchaseFlow is guarded by mAsyncInProgress, asks the service for a buy intent and
 * starts it for a result; after a successful launch the flag stays set until flagEndAsync runs.
 */
package com.fendavio.funnypics.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Play's in-app billing service (API 3). Every outcome, including a missing service, is
 * reported through the listeners; nothing throws. The purchase itself arrives in the activity's
 * onActivityResult under the request code given to launchPurchaseFlow, which then calls
 * flagEndAsync.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_ASYNC_IN_PROGRESS = -1010;

    static final String ITEM_TYPE_INAPP = "inapp";

    Context mContext;
    String mSignatureBase64;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect. launchPurchaseFlow
     * checks it; in queryInventoryAsync a null service throws and is reported through the catch as
     * a remote exception.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Set while a buy intent is fetched and launched, and left set after a successful launch; a
     * second purchase is refused until it is cleared.
     */
    boolean mAsyncInProgress = false;

    /** Owned purchases count only when signed by the key base64PublicKey. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This runs on the main thread and calls the setup listener, and calls it again if
                // the service reconnects.
                mService = IInAppBillingService.Stub.asInterface(service);
                listener.onIabSetupFinished(mService != null
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                        : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means nothing could be bound, and the listener is then called at once,
        // synchronously, inside startSetup.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Asks the service for the SKUs' details off the main thread and reports on the main thread.
     * The inventory holds the owned purchases whose signature verifies.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The handler is created on the calling thread but bound to the main looper, so the
        // listener always runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                final Inventory inv = new Inventory();
                try {
                    Bundle querySkus = new Bundle();
                    // A null moreSkus throws here and is reported through the catch as a remote
                    // exception.
                    querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                    Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
                    result = new IabResult(skuDetails.getInt("RESPONSE_CODE"), "Inventory refresh.");
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    // If the owned-items call fails, the inventory stays empty while the result
                    // still carries the details call's code.
                    if (owned.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        for (int i = 0; i < data.size(); i++) {
                            if (verify(data.get(i), signatures.get(i))) {
                                Purchase purchase = new Purchase(data.get(i));
                                // Entries are keyed by SKU, so a later purchase of the same SKU
                                // replaces an earlier one.
                                inv.mPurchaseMap.put(purchase.getSku(), purchase);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception gives this single error code, along with an empty or partly
                    // filled inventory.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Decodes the Base64 X.509 public key and checks the SHA1withRSA signature over the purchase
     * JSON's bytes. Any exception returns false, so a malformed key or signature counts as
     * unverified.
     */
    private boolean verify(String purchaseData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Without a bound service, the listener hears back at once with no purchase.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
            return;
        }
        if (mAsyncInProgress) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ASYNC_IN_PROGRESS, "Another purchase is in progress."), null);
            return;
        }
        mAsyncInProgress = true;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // Any code other than OK clears the flag and passes the service's own code to the
            // listener.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Success here only means the purchase screen was launched; this method calls no
            // listener for it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Must be called once a launched purchase finishes, or every later launchPurchaseFlow is
     * refused as in progress.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }
}
