/*
 * Stand-in for the store's in-app billing service interface (IInAppBillingService, version 3).
 * The store and its billing service can't be had here and are not rebuilt: this holds only the
 * members AppHandler calls, and the service it gives answers as a store would for a user who
 * has paid nothing: billing unavailable, nothing owned, no purchase made.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final int BILLING_UNAVAILABLE = 3;

        /** The service behind the binder if it is local, else the unpaid stand-in. */
        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(IInAppBillingService.class.getName());
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Stub() {
                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) {
                    return BILLING_UNAVAILABLE;
                }

                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle result = code(0);
                    result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return result;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    return code(BILLING_UNAVAILABLE);
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle result = code(0);
                    result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return result;
                }
            };
        }

        private static Bundle code(int responseCode) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", responseCode);
            return result;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
