// Stand-in for Google Play's in-app billing AIDL service: no Play store here, so every call answers billing unavailable (unpaid).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * Unlike the Play Store service, whose proxy forwards each call over IPC and returns real
         * SKU details, buy intents or purchases, this stub ignores the binder and every argument
         * and answers each call with only RESPONSE_CODE 3.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            return new Stub() {
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) { return unavailable(); }

                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) { return unavailable(); }

                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) { return unavailable(); }
            };
        }

        private static Bundle unavailable() {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 3); // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
            return bundle;
        }

        public IBinder asBinder() { return this; }
    }
}
