package com.quasatec.notice.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AppHandler {
	// Debug tag, for logging
	static final String TAG = "c_notice";
	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0, BILLING_RESPONSE_RESULT_USER_CANCELED = 1, BILLING_RESPONSE_RESULT_ERROR = 6,
			BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5,
			BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7, BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	// IAB Helper error codes
	public static final int IABHELPER_ERROR_BASE = -1000, IABHELPER_REMOTE_EXCEPTION = -1001, IABHELPER_VERIFICATION_FAILED = -1003,
			IABHELPER_BAD_RESPONSE = -1002, IABHELPER_SEND_INTENT_FAILED = -1004, IABHELPER_USER_CANCELLED = -1005,
			IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006, IABHELPER_MISSING_TOKEN = -1007, IABHELPER_UNKNOWN_ERROR = -1008,
			IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009, IABHELPER_INVALID_CONSUMPTION = -1010;
	// Keys for the responses from InAppBillingService
	public static final String RESPONSE_CODE = "RESPONSE_CODE", RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST", RESPONSE_BUY_INTENT = "BUY_INTENT",
			RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA", RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE",
			RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST", RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST",
			RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST", INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN",
			GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST", GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	// Item types
	public static final String ITEM_TYPE_INAPP = "inapp", ITEM_TYPE_SUBS = "subs";
	// License check result codes
	public static final int INVALID_APP_SIGNATURE = 199, PRIME_USER = 99;
	private Context context;
	// Billing stuff
	private String licenseKey;
	private ServiceConnection serviceConn;
	private IInAppBillingService inAppService;
	private boolean mSubscriptionsSupported = false;
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	// Pending purchase flow state
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnPurchaseFinishedListener mPurchaseListener;
	private Handler handler;
	// Public key for licensing
	private static final String C_NOTICE_PUBLIC_KEY = "TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFtaElzMTBNMmdnZ3RvV0ppNkpxQXhDd3ZFdERXUXlTeDJ2OFpnR2M0cWhhdG9tSEdFKzh2eXlxL1RPMktLVUR2Vm5oZVdqVCsySVJjVEVkNG5XcDdBbUpHTlc3WGRCSm5xbVVYc1ZUQzZSTmNrTjl3NXFTV21mZklxZmZQa3N1Wkh5RU54Q1NVUVBFSEoyOUJrMmRtTklpaERDRUVHQzlncWgyQ21qZithaXNGNXFENHljS0V4QXA4YzJ1dE9ma0pLM2FrM1J1RzZEZFJORmNYRDljeEtab0MzN0FRKzJUTlM1cmR3UitjVUQ4c2NvMmhPM2FFT2JQaEtobTNuejk0NC9aOFNMK0x6ZUtvUUVPZ240U055TWthZTgrVURSK3ByZFUrYVc5K2tTLzZ1WVQwVEk0K1FxOTNjQ01LeGVYclFjMXdrYW1oUHZGMjQvQ3RzMzFJaVFJREFRQUI=";
	// Signature key
	private static final String APP_SIGNATURE_KEY = "3082036b30820253a00302010202040cdf1c54300d06092a864886f70d01010b05003065310b3009060355040613024d59310f300d0603550408130650656e616e67310f300d0603550407130650656e616e67310c300a060355040a1303434353310c300a060355040b1303434353311830160603550403130f4368656168204368696e2053656e673020170d3132303930343034323732385a180f32303637303630383034323732385a3065310b3009060355040613024d59310f300d0603550408130650656e616e67310f300d0603550407130650656e616e67310c300a060355040a1303434353310c300a060355040b1303434353311830160603550403130f4368656168204368696e2053656e6730820122300d06092a864886f70d01010105000382010f003082010a02820101009839e6d97a8ab3d8a18f54118e6cf4370894e848c6355be0e63dbb57980f772f9271639df183f9911eed733a1a0b47ce52b6fa9e253414f14d86e70d504d7a8d2483f70cecd5679e9614a15732b387a22faaa0743ff96dfd2486f37282cd1736f96539fd4b5a8880144c6b492f8c6603106b7c71438bf2d366cddf5cab211a35e79f7fe66a4a9f9175836fcce7c1d4155bc91318c98525075cfe8110df3c27f47e90ffb96f4d39549c7f9047a9a0d89c837a375a0cc351be86248842ce5584170fbc796760ec33cfcdbe4f04c8589b9d0f9efa000829d1508ab60efb2808284c37a51a7ee7e1bec4963f16e298a19856e27dfe08d8a42d50442c1aea7aa10e550203010001a321301f301d0603551d0e04160414a7ed661980a27217f2490f2053484a0f76edc165300d06092a864886f70d01010b0500038201010057ad8cd3d016cd445b37ea27dbbbdd8a30b84aa97ed72d20908dd2ff3715ba5893d748a7a05bd8bed52f028fffaf884e8711f03bb084743bc3348dab8be09a520fdf7ff9201953ceffdc96b1b6c7657f59f9bb840bb93a0c1893acc880a50e7c2c4b9afb9d1f4aa4324405477141aceacdfd80fdf5b1519a7788130d4e307666e0542205f7ddcc8e64b745855f3a7af1fd65300be087c3877203fc9335cfe201571209f23b729173877a4038203127d1b6ca17e6590e0ab77b4539c4b36ae2cd26f45ac2c377f5eee33341aafe8d8c126b46b6956b130dcba1933a6c372b387261d4d237e1a0b6d2d77235151c04f3cc72757b286deaca802839a6c280e6d61f";
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yy/HH:mm:ss ", Locale.getDefault());
	private String timeLogs;
	private SharedPreferences.Editor editor;
	// Android IDs of devices that get full features without purchase
	private static final String primeUser1 = "43b3419e6738af23", primeUser2 = "bc97a7f74640ad29", primeUser3 = "78ea903f1b016260", primeUser4 = "d446cb8005bfa2bc",
			primeUser5 = "cab8bbaa937860aa", primeUser6 = "a1af0f28628b6414", primeUser7 = "7730e6c95fb7ef34", primeUser8 = "ef71a4f94b2b7626",
			primeUser9 = "62350be7957fa8c7", myZ2 = "4e3e352a327ee2f3", myNote4 = "b3dcfed38d94747f", myS4 = "23435988dfff8baa", myS6 = "3864f22e576b0e9c",
			primeUser10 = "fec4ad62801b6f6a";
	private static boolean IS_DEBUG_MODE = true;

	/**
	 * Callback that notifies when the license check is finished.
	 */
	public interface OnLicenseCheckFinishedListener {
		void onLicenseCheckFinished(int responseCode, String message);
	}

	/**
	 * Callback that notifies when a purchase is finished.
	 */
	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(int resultCode, Purchase purchase);
	}

	/**
	 * Listener that notifies when an inventory query operation completes.
	 */
	public interface OnQueryInventoryFinishedListener {
		void onQueryInventoryFinished(int result, Inventory inventory);
	}

	/**
	 * Constructor to intialise non-static variables. Context is needed to interact with App Context and Google Play Service
	 * 
	 * 
	 * @param mContext
	 */
	public AppHandler(Context mContext) {
		try {
			// context is set first so saveErrorLog in the catch block can still find the log
			// directory.
			this.context = mContext;
			// Bound to the constructing thread's Looper; showMsg posts its toasts here.
			handler = new Handler();
			// licenseKey holds the decoded text of the constant and is the key passed to
			// Security.verifyPurchase.
			licenseKey = new String(Base64.decode(C_NOTICE_PUBLIC_KEY, Base64.DEFAULT));
			SharedPreferences setting = mContext.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE);
			editor = setting.edit();
		} catch (Exception e) {
			saveErrorLog(null, e);
		}
	}

	/**
	 * For printing out error message to text file
	 * 
	 * 
	 * @param msg
	 * @param e
	 */
	public final void saveErrorLog(String msg, Exception e) {
		// Failures in here are only printed and never logged again, so this cannot recurse;
		// writeToFile falls back to this method.
		try {
			if (e != null) {
				e.printStackTrace();
			}
			File file = new File(C.getExternalBackupFileDir(context), "/CNoticeLog.txt");
			// mkdir creates only one missing directory level.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdir();
				if (!file.exists()) {
					file.createNewFile();
				}
			}
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
			// A null message writes a blank line with no timestamp.
			if (msg == null) {
				writer.append("");
				writer.newLine();
			} else {
				timeLogs = DATE_FORMAT.format(new Date());
				writer.append(timeLogs + "/" + msg);
				writer.newLine();
			}
			if (e != null) {
				if (e.getStackTrace() != null) {
					writer.append(e.toString());
					writer.newLine();
					// Each frame is prefixed with the timestamp and followed by the package name.
					writer.append(getStackTracetoString(e.getStackTrace()));
					writer.newLine();
					writer.newLine();
				}
			}
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null for a null array.
	 */
	private String getStackTracetoString(StackTraceElement[] el) {
		if (el == null) {
			return null;
		} else {
			timeLogs = DATE_FORMAT.format(new Date());
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < el.length; i++) {
				text.append(timeLogs + "/" + el[i].toString() + context.getPackageName());
				text.append("\n");
			}
			return text.toString();
		}
	}

	/**
	 * Return error string based on error code
	 * 
	 * 
	 * 
	 * @param code
	 * @return String
	 */
	private static String getResponseDesc(int code) {
		// Each entry is "code:text" and its position after the split must equal the billing code,
		// so new messages have to keep that order.
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" + "3:Billing Unavailable/4:Item unavailable/" + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned")
				.split("/");
		String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" + "-1002:Bad response received/" + "-1003:Purchase signature verification failed/"
				+ "-1004:Send intent failed/" + "-1005:User cancelled/" + "-1006:Unknown purchase response/" + "-1007:Missing token/" + "-1008:Unknown error/"
				+ "-1009:Subscriptions not available/" + "-1010:Invalid consumption attempt").split("/");

		if (code <= IABHELPER_ERROR_BASE) {
			// IAB helper codes count down from -1000, so the index is the distance below the base:
			// -1001 gives index 1, "-1001:Remote exception during initialization". Entry 0 is
			// "0:OK", so -1000 itself maps to that, and codes below -1010 fall past the end and
			// get the generic text.
			int index = IABHELPER_ERROR_BASE - code;
			if (index >= 0 && index < iabhelper_msgs.length) {
				return iabhelper_msgs[index];
			} else {
				return String.valueOf(code) + ":Unknown IAB Helper Error";
			}
		} else if (code < 0 || code >= iab_msgs.length) {
			return String.valueOf(code) + ":Unknown";
		} else {
			// Billing codes 0 to 8 equal their index here, e.g. 7 gives "7:Item Already Owned".
			// Negative codes above -1000 and codes of 9 or more get ":Unknown" instead.
			return iab_msgs[code];
		}
	}

	/**
	 * Trigger when dispose IAB service
	 * 
	 * 
	 */
	public final void close() {
		// After close, context is null, so only the entry points guarded by isDisposed stay
		// usable. The service is unbound only while inAppService is set.
		setupDone = false;
		if (inAppService != null) {
			context.unbindService(serviceConn);
		}
		disposed = true;
		context = null;
		serviceConn = null;
	}

	boolean setupDone = false;

	/**
	 * Check if the user has the purchase the app Once bind to service has finished then it will also check if the device is currently support InAppPurchase.
	 * Only license purchase if this return true
	 * 
	 * 
	 * 
	 * @param listener
	 *            Listener to tell the result of the purchase condition
	 */
	public final void checkLicense(final OnLicenseCheckFinishedListener listener) {
		try {
			// Order of checks: a listed ANDROID_ID wins before anything else, then a wrongly
			// signed build is rejected unless it is debuggable, and only then is billing bound.
			// PRIME_USER (99) and INVALID_APP_SIGNATURE (199) are reported without touching
			// billing.
			if (isFullFeaturesUser()) {
				listener.onLicenseCheckFinished(PRIME_USER, "PRIME_USER");
				return;
			} else if (!isLicensedSignature() && !isDebugMode()) {
				listener.onLicenseCheckFinished(INVALID_APP_SIGNATURE, "Unlicensed Software, please download C Locker from Google Play Store");
				return;
			} else {
				// A new connection is made on each call and kept in serviceConn so close() can
				// unbind it.
				serviceConn = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						writeToFile("AppHandler>onServiceDisconnected");
						inAppService = null;
					}

					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {

						// If close() ran before the bind completed, the connection is ignored and
						// the listener is never called.
						if (isDisposed("onServiceConnected"))
							return;

						inAppService = IInAppBillingService.Stub.asInterface(service);

						String packageName = context.getPackageName();
						try {
							// check for in-app billing v3 support
							int response = inAppService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
							if (response != BILLING_RESPONSE_RESULT_OK) {
								if (listener != null)
									listener.onLicenseCheckFinished(response, "response " + "!= BILLING_RESPONSE_RESULT_OK");
								mSubscriptionsSupported = false;
								return;
							}
							// check for v3 subscriptions support
							response = inAppService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
							if (response == BILLING_RESPONSE_RESULT_OK) {
								writeToFile("AppHandler>onServiceConnected: ITEM_TYPE_SUBS supported");
								mSubscriptionsSupported = true;
							}
							setupDone = true;
						} catch (RemoteException e) {
							if (listener != null)
								listener.onLicenseCheckFinished(BILLING_RESPONSE_RESULT_ERROR, "BILLING_RESPONSE_RESULT_ERROR");
							saveErrorLog(null, e);
							return;
						}

						if (listener != null) {
							listener.onLicenseCheckFinished(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
						}

					}
				};
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				// The intent is pinned to the Play Store package and resolved first, so a device
				// without the billing service reports BILLING_UNAVAILABLE (3) instead of binding
				// to nothing.
				List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
				if (!intentServices.isEmpty()) {
					// service available to handle that Intent
					context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
				} else {// no service available to handle that Intent
					if (listener != null)
						listener.onLicenseCheckFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "listener != null");
				}
			}
		} catch (Exception e) {
			saveErrorLog(null, e);
		}
	}

	/**
	 * Start an async operation to launch a purchase flow (2nd step in a purchase flow).
	 * 
	 * @param act
	 *            The activity to which the result will be returned
	 * @param sku
	 *            The sku of the item to purchase
	 * @param itemType
	 *            indicates if it's a product or a subscription (ITEM_TYPE_INAPP or ITEM_TYPE_SUBS)
	 * @param requestCode
	 *            A request code (to differentiate from other responses -- as in startActivityForResult).
	 * @param listener
	 *            The listener to notify when the purchase process finishes
	 * @param extraData
	 *            Extra data (developer payload), which will be returned with the purchase data when the purchase completes.
	 */
	public final void launchPurchaseFlow(final Activity act, final String sku, final String itemType, int requestCode, final OnPurchaseFinishedListener listener,
			final String extraData) {

		if (isDisposed("launchPurchaseFlow")) {
			listener.onPurchaseFinished(BILLING_RESPONSE_RESULT_ERROR, null);
			return;
		}
		// When another operation is running, the listener gets BILLING_RESPONSE_RESULT_ERROR and
		// the running operation keeps the flag.
		if (flagStartAsync("launchPurchaseFlow")) {
			listener.onPurchaseFinished(BILLING_RESPONSE_RESULT_ERROR, null);
			return;
		}

		// Every exit after the flag is taken must call flagEndAsync, otherwise all later async
		// calls are refused.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			flagEndAsync();
			if (listener != null)
				listener.onPurchaseFinished(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, null);
			return;
		}

		try {
			writeToFile("AppHandler>launchPurchaseFlow: Constructing buy intent for " + sku + ", item type: " + itemType);
			final Bundle buyIntentBundle = inAppService.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
			final int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				writeToFile("AppHandler>launchPurchaseFlow: Unable to buy item, Error response: " + getResponseDesc(response));
				flagEndAsync();
				if (listener != null)
					listener.onPurchaseFinished(response, null);
			} else {
				final PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				writeToFile("AppHandler>launchPurchaseFlow: Launching buy intent for " + sku + ". Request code: " + requestCode);
				// handleActivityResult reads these three fields, so they are set before the buy
				// screen starts; only one purchase can be pending at a time.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				// The result returns to act's onActivityResult with requestCode, which must then
				// be passed to handleActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			}
		} catch (IntentSender.SendIntentException e) {
			writeToFile("AppHandler>launchPurchaseFlow: SendIntentException while launching purchase flow for sku " + sku);
			saveErrorLog(null, e);
			flagEndAsync();
			if (listener != null)
				listener.onPurchaseFinished(IABHELPER_SEND_INTENT_FAILED, null);
		} catch (RemoteException e) {
			writeToFile("AppHandler>launchPurchaseFlow: RemoteException while launching purchase flow for sku " + sku);
			saveErrorLog(null, e);
			flagEndAsync();
			if (listener != null)
				listener.onPurchaseFinished(IABHELPER_REMOTE_EXCEPTION, null);
		} catch (Exception e) {
			writeToFile("AppHandler>launchPurchaseFlow: Exception while launching purchase flow for sku " + sku);
			saveErrorLog(null, e);
			flagEndAsync();
			if (listener != null)
				listener.onPurchaseFinished(IABHELPER_UNKNOWN_ERROR, null);
		}
	}

	/**
	 * Handles an activity result that's part of the purchase flow in in-app billing. If you're using in-app billing, you must call this from your activity's
	 * onActivityResult function in order to as described in the class documentation.
	 * 
	 * @param requestCode
	 *            The requestCode as you received it.
	 * @param resultCode
	 *            The resultCode as you received it.
	 * @param data
	 *            The data (Intent) as you received it.
	 * @return Returns true if the result was related to a purchase flow and was handled; false if the result was not related to a purchase, in which case you
	 *         should handle it normally.
	 */
	public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// mRequestCode starts at 0 and keeps the last purchase's value, so any result whose code
		// matches is claimed as a purchase result.
		if (requestCode != mRequestCode)
			return false;

		if (isDisposed("handleActivityResult")) {
			if (mPurchaseListener != null)
				mPurchaseListener.onPurchaseFinished(IABHELPER_UNKNOWN_ERROR, null);

			return true;
		}

		// The busy flag taken by launchPurchaseFlow stays on until this point, so no other async
		// operation can start while the buy screen is open. The disposed branch above returns
		// before this and leaves the flag set.
		flagEndAsync();

		if (data == null) {
			writeToFile("AppHandler>handleActivityResult: Null data in IAB activity result.");
			if (mPurchaseListener != null)
				mPurchaseListener.onPurchaseFinished(IABHELPER_BAD_RESPONSE, null);
			return true;
		}

		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			writeToFile("AppHandler>handleActivityResult: Successful resultcode from purchase activity.");
			writeToFile("AppHandler>handleActivityResult: Purchase data: " + purchaseData);
			writeToFile("AppHandler>handleActivityResult: Data signature: " + dataSignature);
			writeToFile("AppHandler>handleActivityResult: Extras: " + data.getExtras());
			writeToFile("AppHandler>handleActivityResult: Expected item type: " + mPurchasingItemType);

			if (purchaseData == null || dataSignature == null) {
				writeToFile("AppHandler>handleActivityResult: BUG: either purchaseData or dataSignature is null.");
				writeToFile("AppHandler>handleActivityResult: " + "Extras: " + data.getExtras().toString());
				if (mPurchaseListener != null) {
					mPurchaseListener.onPurchaseFinished(IABHELPER_UNKNOWN_ERROR, null);
				}
				return true;
			}
			Purchase purchase = null;
			try {
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
				String sku = purchase.getSku();
				// Verify signature
				if (!Security.verifyPurchase(licenseKey, purchaseData, dataSignature)) {
					writeToFile("AppHandler>handleActivityResult: Purchase signature verification FAILED " + "for sku " + sku);
					if (mPurchaseListener != null)
						mPurchaseListener.onPurchaseFinished(IABHELPER_VERIFICATION_FAILED, purchase);
					return true;
				}
				writeToFile("AppHandler>handleActivityResult: Purchase signature successfully verified.");
			} catch (JSONException e) {
				writeToFile("AppHandler>handleActivityResult: " + "Failed to parse purchase data.");
				saveErrorLog(null, e);
				if (mPurchaseListener != null)
					mPurchaseListener.onPurchaseFinished(IABHELPER_BAD_RESPONSE, null);
				return true;
			} catch (Exception e) {
				// Any other failure is also reported as a verification failure; purchase is still
				// null here if the Purchase constructor threw.
				saveErrorLog(null, e);
				if (mPurchaseListener != null)
					mPurchaseListener.onPurchaseFinished(IABHELPER_VERIFICATION_FAILED, purchase);
				return true;
			}

			if (mPurchaseListener != null)
				mPurchaseListener.onPurchaseFinished(BILLING_RESPONSE_RESULT_OK, purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.
			writeToFile("AppHandler>handleActivityResult: Result code was OK but in-app billing " + "response was not OK: " + getResponseDesc(responseCode));
			if (mPurchaseListener != null) {
				mPurchaseListener.onPurchaseFinished(responseCode, null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			writeToFile("AppHandler>handleActivityResult: Purchase canceled - Response: " + getResponseDesc(responseCode));
			// A cancelled result that carries ITEM_ALREADY_OWNED (7) is passed through unchanged;
			// every other cancel becomes IABHELPER_USER_CANCELLED.
			int val = responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ? responseCode : IABHELPER_USER_CANCELLED;
			if (mPurchaseListener != null)
				mPurchaseListener.onPurchaseFinished(val, null);
		} else {
			writeToFile("AppHandler>handleActivityResult: Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: "
					+ getResponseDesc(responseCode));
			if (mPurchaseListener != null)
				mPurchaseListener.onPurchaseFinished(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, null);
		}
		return true;
	}

	// disposing
	private boolean disposed = false;

	/**
	 * Queries the inventory. This will query all owned items from the server, as well as information on additional skus, if specified. This method may block or
	 * take long to execute. Do not call from a UI thread. For that, use the non-blocking version {@link #queryInventoryAsync}.
	 * 
	 * @param querySkuDetails
	 *            if true, SKU details (price, description, etc) will be queried as well as purchase information.
	 * @param moreItemSkus
	 *            additional skus to query information on for both products and subscriptions, regardless of ownership. Ignored if null or if querySkuDetails
	 *            is false.
	 * @param moreSubsSkus
	 *            not used.
	 * @throws Exception
	 *             if a problem occurs while refreshing the inventory.
	 */
	private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws Exception {
		try {
			Inventory inv = new Inventory();
			// Purchases must be queried before SKU details, because querySkuDetails starts from
			// the SKUs already owned in inv.
			int r = queryPurchases(inv, ITEM_TYPE_INAPP);
			if (r != BILLING_RESPONSE_RESULT_OK) {
				writeToFile("AppHandler>queryInventory>Exception 1: " + (r));
				throw new Exception();
			}

			if (querySkuDetails) {
				r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
				if (r != BILLING_RESPONSE_RESULT_OK) {
					writeToFile("AppHandler>queryInventory>Exception 2: " + (r));
					throw new Exception();
				}
			}

			// Subscriptions are queried only when setup found them supported; otherwise the
			// inventory holds in-app items only.
			if (mSubscriptionsSupported) {
				r = queryPurchases(inv, ITEM_TYPE_SUBS);
				if (r != BILLING_RESPONSE_RESULT_OK) {
					writeToFile("AppHandler>queryInventory>Exception 3: " + (r));
					throw new Exception();
				}

				if (querySkuDetails) {
					r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreItemSkus);
					if (r != BILLING_RESPONSE_RESULT_OK) {
						writeToFile("AppHandler>queryInventory>Exception 4: " + (r));
						throw new Exception();
					}
				}
			}
			writeToFile("AppHandler>queryInventory>successful: " + (r));
			return inv;
		} catch (RemoteException e) {
			throw new Exception(e);
		} catch (JSONException e) {
			throw new Exception(e);
		}
	}

	/**
	 * Queries the inventory on a background thread and posts the result to the listener on the calling thread.
	 * 
	 * @param querySkuDetails
	 *            if true, SKU details (price, description, etc) will be queried as well as purchase information.
	 * @param moreSkus
	 *            additional PRODUCT skus to query information on, regardless of ownership. Ignored if null or if querySkuDetails is false.
	 * @param listener
	 *            The listener to notify when the query finishes
	 */
	public final void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, // Additional IAB ID to query user to buy.
			final OnQueryInventoryFinishedListener listener) {

		if (isDisposed("queryInventoryAsync")) {
			listener.onQueryInventoryFinished(BILLING_RESPONSE_RESULT_ERROR, null);
			return;
		}
		if (flagStartAsync("queryInventoryAsync")) {
			listener.onQueryInventoryFinished(BILLING_RESPONSE_RESULT_ERROR, null);
			return;
		}

		// The Handler is created on the calling thread, so that thread needs a Looper, and the
		// listener runs there, not on the worker thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = BILLING_RESPONSE_RESULT_OK;
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus, null);
				} catch (Exception e) {
					saveErrorLog(null, e);
					result = BILLING_RESPONSE_RESULT_ERROR;
				}
				// The busy flag is cleared on the worker thread before the result is posted, so a
				// new operation can start before the listener runs.
				flagEndAsync();

				if (listener != null) {
					final int resultCopy = result;
					final Inventory invCopy = inv;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onQueryInventoryFinished(resultCopy, invCopy);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Queries all owned purchases of the given item type and adds the verified ones to the inventory.
	 * 
	 * @param inv
	 * @param itemType
	 *            ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
	 * @return response code
	 * @throws JSONException
	 * @throws RemoteException
	 */
	private int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
		String continueToken = null;
		boolean verificationFailed = false;
		// Owned items arrive in pages; the loop repeats with the continuation token until the
		// service returns none. A non-OK page or a missing list returns at once, leaving what
		// earlier pages added in inv.
		do {
			Bundle ownedItems = inAppService.getPurchases(3, context.getPackageName(), itemType, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				return IABHELPER_BAD_RESPONSE;
			}

			ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

			// The three lists are read by the same index, so the service must return them in step
			// and of equal length.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String sku = ownedSkus.get(i);
				// An entry that fails verification is left out of inv but does not stop the loop;
				// the failure is only reported once all pages are read.
				if (Security.verifyPurchase(licenseKey, purchaseData, signature)) {
					writeToFile("AppHandler>queryPurchases>Sku is owned, id: " + sku + "/item no. " + (i + 1));
					Purchase purchase = new Purchase(itemType, purchaseData, signature);
					TextUtils.isEmpty(purchase.getToken());
					inv.addPurchase(purchase);
				} else if (!purchaseData.contains("android.test.purchased")) { // skip testing purchases

					// Only non-test entries mark the failure; test purchases whose data contains
					// "android.test.purchased" are dropped without it.
					verificationFailed = true;
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		// queryInventory turns this code into an exception, so one bad signature discards the
		// whole inventory.
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Queries the details of all owned items of the given type plus the given item IDs and adds them to the inventory as {@link StockDetails} objects.
	 * 
	 * @param itemType
	 *            ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
	 * @param inv
	 * @param moreSkus
	 *            A list of Strings containing the IDs of the items for which details are requested
	 * @return response code
	 * @throws JSONException
	 * @throws RemoteException
	 */
	private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.addAll(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				// Duplicates are dropped so each ID is requested once.
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}

		// With nothing owned and no extra IDs the service is not called at all.
		if (skuList.size() == 0) {
			return BILLING_RESPONSE_RESULT_OK;
		}

		Bundle idListBundle = new Bundle();
		idListBundle.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);

		Bundle skuDetails = inAppService.getSkuDetails(3, context.getPackageName(), itemType, idListBundle);

		// Without a details list a non-OK code is passed on as it is; an OK code with no list
		// counts as IABHELPER_BAD_RESPONSE.
		if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			int response = getResponseCodeFromBundle(skuDetails);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			} else {
				return IABHELPER_BAD_RESPONSE;
			}
		}

		ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

		for (String thisResponse : responseList) {
			StockDetails d = new StockDetails(itemType, thisResponse);
			inv.addSkuDetails(d);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Returns the value of the RESPONSE_CODE key in the bundle
	 * 
	 * @param bundle
	 * @return int
	 */
	private int getResponseCodeFromBundle(Bundle bundle) {
		// A missing code counts as OK. The code may come as Integer or Long; a Long is narrowed to
		// int. Any other type throws RuntimeException, which callers only catch through their
		// generic Exception handlers.
		Object code = bundle.get(RESPONSE_CODE);
		if (code == null) {
			writeToFile("AppHandler>getResponseCodeFromBundle>" + "Bundle with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (code instanceof Integer) {
			return ((Integer) code).intValue();
		} else if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		} else {
			writeToFile("AppHandler>getResponseCodeFromBundle>Unexpected type for bundle response code.");
			writeToFile("AppHandler>getResponseCodeFromBundle>Unexpected type for bundle response code: " + code.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
		}
	}

	/**
	 * Returns the value of the RESPONSE_CODE extra in the intent
	 * 
	 * @param intent
	 * @return int
	 */
	private int getResponseCodeFromIntent(Intent intent) {
		// Same rules as for a bundle: missing means OK, Integer or Long are accepted, anything
		// else throws.
		Object code = intent.getExtras().get(RESPONSE_CODE);
		if (code == null) {
			writeToFile("AppHandler>getResponseCodeFromIntent: Intent with no response " + "code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (code instanceof Integer) {
			return ((Integer) code).intValue();
		} else if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		} else {
			writeToFile("AppHandler>getResponseCodeFromIntent: Unexpected type for intent response code: " + code.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
		}
	}

	/**
	 * Marks the start of an async operation.
	 * 
	 * @return true if another async operation is already in progress
	 */
	private boolean flagStartAsync(String operation) {
		// Returns true when busy, and callers treat true as a refusal. mAsyncOperation is only
		// used to name the running operation in this message.
		if (mAsyncInProgress) {
			writeToFile("AppHandler>flagStartAsync: Can't start async operation (" + operation + ") because another async operation(" + mAsyncOperation
					+ ") is in progress.");
			return true;
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		return false;
	}

	private void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private boolean isDisposed(String tag) {
		if (disposed) {
			writeToFile("AppHandler>checkIsDisposed: " + tag);
			return true;
		}
		return false;
	}

	/**
	 * 
	 * Toast out the message on UI thread
	 * 
	 * @param msg
	 */
	private void showMsg(final String msg) {
		// Toasts are posted to the Handler's Looper thread, since callers may be on other threads.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 
	 * Check if this user got full features version
	 * 
	 * @return boolean
	 */
	private boolean isFullFeaturesUser() {
		// getAndroidId returns "N/A" when the setting cannot be read, which matches none of the
		// listed IDs.
		return getAndroidId(context).equals(primeUser5) || getAndroidId(context).equals(primeUser4) || getAndroidId(context).equals(primeUser6)
				|| getAndroidId(context).equals(primeUser2) || getAndroidId(context).equals(primeUser3) || getAndroidId(context).equals(primeUser9)
				|| getAndroidId(context).equals(primeUser8) || getAndroidId(context).equals(primeUser1) || getAndroidId(context).equals(primeUser7)
				|| getAndroidId(context).equals(myZ2) || getAndroidId(context).equals(myNote4) || getAndroidId(context).equals(myS4)
				|| getAndroidId(context).equals(myS6) || getAndroidId(context).equals(primeUser10);
	}

	/**
	 * Check if this application got own signature
	 * 
	 * 
	 * @return boolean
	 */
	private boolean isLicensedSignature() {
		boolean flag = false;
		Signature[] sigs;
		try {
			sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// Only the first signature is compared, as hex text; a missing package leaves the
			// result false.
			if (sigs[0].toCharsString().equals(APP_SIGNATURE_KEY)) {
				flag = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return flag;
	}

	/**
	 * Check if this app in debug mode
	 * 
	 * 
	 * @return boolean
	 */
	private boolean isDebugMode() {
		return 0 != (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}

	/**
	 * Check if specific component is installed
	 * 
	 * 
	 * @param packagename
	 * @return boolean
	 */
	private boolean isPackageInstalled(String packagename) {
		ApplicationInfo info;
		try {
			// An unknown package throws NameNotFoundException, which is reported as not installed.
			info = context.getPackageManager().getApplicationInfo(packagename, 0);
		} catch (Exception e) {
			return false;
		}
		return info != null;
	}

	/**
	 * Send device info to dev
	 * 
	 * 
	 * @param subject
	 * @param errorMsg
	 * @param isAttachLog
	 */
	public final void sentDeviceInfo(String subject, String errorMsg, boolean isAttachLog) {
		try {
			SharedPreferences setting = context.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE);
			// cNoticeOk reads false when it was never written; it is only reported in the body.
			boolean isFirstStartUp = setting.getBoolean("cNoticeOk", false);
			long installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			long updateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
			String installDate = getDate(installTime), updateDate = getDate(updateTime);
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@developer.example" });
			String body = "You can add additional message here:\n\n\n\n" + "App Package Name {" + context.getPackageName() + "/" + isFirstStartUp + "}\n"
					+ "App Version {" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "}\n" + "VERSION.RELEASE {"
					+ Build.VERSION.RELEASE + "}\n" + "VERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL + "}\n" + "VERSION.SDK_INT {" + Build.VERSION.SDK_INT + "}\n"
					+ "BRAND {" + Build.BRAND + "}\n" + "DEVICE {" + Build.DEVICE + "}\n" + "MANUFACTURER {" + Build.MANUFACTURER + "}\n" + "MODEL {" + Build.MODEL + "}\n"
					+ "ANDROID_ID {" + getAndroidId(context) + "}\n" + "Installer {" + context.getPackageManager().getInstallerPackageName(context.getPackageName())
					+ "}\n" + "Date {" + installDate + "-" + updateDate + "}\n"
					+ "Directory {" + context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir
					+ "}\n" + 
					"Su {"+isPackageInstalled("com.noshufou.android.su")+"/"+isPackageInstalled("eu.chainfire.supersu")+"/"+isPackageInstalled("com.koushikdutta.superuser")+"}\n" +
					"ErrorMsg {" + errorMsg + "}";
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
			sendIntent.putExtra("body", body);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			ArrayList<String> extra_text = new ArrayList<String>();
			extra_text.add(body);
			sendIntent.putStringArrayListExtra(Intent.EXTRA_TEXT, extra_text);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (isAttachLog) {
				// The backup and log files are rewritten before being attached. exec is not waited
				// on, so the logcat file may still be filling when it is attached.
				exportBackup(false);
				exportLogcat();
				File logcat = new File(C.getExternalBackupFileDir(context) + "/SystemLog.txt");
				// Only files that exist are attached. The authority must be the package name plus
				// ".provider", or getUriForFile throws and the send ends in the failure toast.
				if (logcat.exists())
					uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", logcat));
				File debug = new File(C.getExternalBackupFileDir(context) + "/CNoticeLog.txt");
				if (debug.exists())
					uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", debug));
				File backup_dir = new File(C.getExternalBackupFileDir(context) + "/BackupRecord.txt");
				if (backup_dir.exists())
					uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", backup_dir));
				// EXTRA_STREAM is set only when logs are attached; otherwise uris stays empty and
				// no grants are made.
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			Intent chooser = Intent.createChooser(sendIntent, "Send Report to Dev..");
			// Grant permissions
			List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
			// Every app able to handle the chooser is granted read and write on each attached URI,
			// so whichever app is picked can open them.
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				for (Uri uri : uris) {
					context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			}
			context.startActivity(chooser);
		} catch (Exception e1) {
			saveErrorLog(null, e1);
			showMsg("Email sending failed!");
		}
	}

	/**
	 * Export backup data
	 * 
	 * @param isMsgShow
	 */
	public final void exportBackup(boolean isMsgShow) {
		try {
			File in = new File(C.getExternalBackupFileDir(context));
			if (!in.getParentFile().exists()) {
				in.getParentFile().mkdir();
			}
			File backupDir = new File(C.getExternalBackupFileDir(context));
			if (!backupDir.exists()) {
				backupDir.mkdir();
			}
			// Create backup file
			File backupFile = new File(C.getExternalBackupFileDir(context), "com.quasatec.notice.Pref");
			// The old file is deleted first so the backup never mixes entries from earlier runs.
			backupFile.delete();
			backupFile.createNewFile();

			FileWriter fw = new FileWriter(backupFile);
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(fw);
			xmlSerializer.startDocument("UTF-8", null);
			xmlSerializer.text("\n");
			// Backup date and time
			timeLogs = DATE_FORMAT.format(new Date());
			// The "Backup" element holds the export time; importBackup ignores it because "Backup"
			// is not a type it restores.
			savePrefs(xmlSerializer, "Backup", "Date", timeLogs);
			// Backup app settings
			Map<String, ?> settingList = context.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE).getAll();
			for (String key : settingList.keySet()) {
				// cNoticeOk is never exported, and importBackup also refuses to restore it.
				if (key != null && !key.equals("cNoticeOk") && settingList.get(key) != null) {
					Object data = settingList.get(key);
					// The element name is the value's simple class name. Only Boolean, Integer,
					// String, Float and Long are restored; other types are written but skipped on
					// import.
					String datatype = data.getClass().getSimpleName();
					String value = data.toString();
					if (value != null) {
						savePrefs(xmlSerializer, datatype, key, value);
					}
				}
			}
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			fw.close();

			// Backup image data
			copyDirectory(C.getImageFileDir(context), C.getExternalBackupFileDir(context));
			if (isMsgShow) {
				showMsg("Backup settings completed");
			}
			writeToFile("/BackupRecord.txt", "MyBackupData>exportBackup>Done");
		} catch (Exception e) {
			e.printStackTrace();
			showMsg("Backup error");
			saveErrorLog(null, e);
		}
	}

	/**
	 * Add single node backup data into backup xml file
	 * 
	 * @param xmlSerializer
	 * @param dataType
	 * @param key
	 * @param value
	 */
	private void savePrefs(XmlSerializer xmlSerializer, String dataType, String key, String value) {
		try {
			xmlSerializer.startTag("", dataType);
			xmlSerializer.attribute("", "name", key);
			xmlSerializer.text(value);
			xmlSerializer.endTag("", dataType);
			xmlSerializer.text("\n");
		} catch (Exception e) {
			saveErrorLog(null, e);
		}
	}

	private String getAndroidId(Context context) {
		try {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id != null) {
				return id;
			}
		} catch (Exception ex) {
			saveErrorLog(null, ex);
		}
		return "N/A";
	}

	/**
	 * Format the given time as (day/month/year)
	 * 
	 * @return String
	 */
	private String getDate(long milliSeconds) {
		// Day, month and year in the default time zone, e.g. "(5/3/YYYY)" for the fifth day of the
		// third month.
		return "(" + getDate(milliSeconds, Calendar.DAY_OF_MONTH) + "/" + getDate(milliSeconds, Calendar.MONTH) + "/" + getDate(milliSeconds, Calendar.YEAR) + ")";
	}

	/**
	 * Get particular date value based on calendar code
	 * 
	 * @param time
	 * @param calendarCode
	 * @return int
	 */
	private int getDate(long time, int calendarCode) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		// Calendar.MONTH counts from 0, so 1 is added: January gives 1.
		if (calendarCode == Calendar.MONTH)
			return calendar.get(calendarCode) + 1;

		return calendar.get(calendarCode);
	}

	/**
	 * For backup and restore image data purpose
	 * 
	 * @param src
	 * @param dst
	 */
	private void copyDirectory(String src, String dst) {
		try {
			File srcDir = new File(src);
			File dstDir = new File(dst);
			if (srcDir.isDirectory()) {
				// Get all file and folder path
				String files[] = srcDir.list();
				// Start copying files, skipping backup and log files
				for (int i = 0; i < files.length; i++) {
					// A name is skipped when it is contained in one of these strings, e.g.
					// "CNoticeLog.txt" inside "/CNoticeLog.txt". This keeps the pref file and log
					// files out of both backup and restore copies.
					if (!"com.quasatec.notice.Pref".contains(files[i]) && !"/BackupRecord.txt".contains(files[i]) && !"/CNoticeLog.txt".contains(files[i])
							&& !"/SystemLog.txt".contains(files[i])) {
						File srcFile = new File(srcDir, files[i]), dstFile = new File(dstDir, files[i]);
						copyFiles(srcFile, dstFile);
					}
				}
			} else {
				writeToFile("/BackupRecord.txt", "MyBackupData>copyFile: No file found");
			}
		} catch (FileNotFoundException e) {
			saveErrorLog(null, e);
		} catch (IOException e) {
			saveErrorLog(null, e);
		} catch (Exception e) {
			saveErrorLog(null, e);
		}
	}

	/**
	 * For copy single file data
	 * 
	 * @param oldLocation
	 * @param newLocation
	 */
	private void copyFiles(File oldLocation, File newLocation) throws IOException {
		try {
			if (oldLocation.isDirectory()) {
				// Directories are skipped, so only the top level of the folder is copied.
				return;
			} else {
				if (!newLocation.getParentFile().exists()) {
					newLocation.getParentFile().mkdir();
				}
				inStream = new FileInputStream(oldLocation);
				outStream = new FileOutputStream(newLocation);
				byte[] bufferRead = new byte[1024];
				int dataReadLength;
				// Copies in 1024-byte chunks until read returns -1.
				while ((dataReadLength = inStream.read(bufferRead)) > 0) {
					outStream.write(bufferRead, 0, dataReadLength);
				}
				inStream.close();
				outStream.close();
			}
		} catch (FileNotFoundException e) {
			saveErrorLog(null, e);
		} catch (IOException e) {
			saveErrorLog(null, e);
		} catch (Exception e) {
			saveErrorLog(null, e);
		} finally {
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
		}
	}

	/**
	 * Append a line to the backup record file when debug mode is on
	 * 
	 * @param text
	 */
	public final void writeToFile(String text) {
		// IS_DEBUG_MODE is never set to false in this class, so every one-argument call is
		// written.
		if (!IS_DEBUG_MODE)
			return;
		writeToFile("/BackupRecord.txt", text);
	}

	/**
	 * Log the text and append it with a timestamp to the given file in the backup directory
	 * 
	 * @param file
	 * @param text
	 */
	public final void writeToFile(String file, String text) {
		try {
			// Logged at error level under "c_notice", which the "c_notice:W" filter in
			// exportLogcat keeps.
			Log.e(TAG, text);
			File in = new File(C.getImageFileDir(context));
			if (!in.exists()) {
				in.mkdir();
			}
			// File names are given with a leading "/"; File(parent, child) still places them
			// inside the backup directory.
			File backupFile = new File(C.getExternalBackupFileDir(context), file);
			if (!backupFile.getParentFile().exists()) {
				backupFile.getParentFile().mkdir();
				if (!backupFile.exists()) {
					backupFile.createNewFile();
				}
			}
			timeLogs = DATE_FORMAT.format(new Date());
			BufferedWriter writer = new BufferedWriter(new FileWriter(backupFile, true));
			writer.append(timeLogs + "/" + text);
			writer.newLine();
			writer.close();
		} catch (Exception e) {
			saveErrorLog(null, e);
		}
	}

	/**
	 * For import restore data
	 * 
	 * @param RestoreDirectory
	 */
	public final void importBackup(String RestoreDirectory) {
		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			File file = new File(RestoreDirectory, "com.quasatec.notice.Pref");
			if (file.getAbsoluteFile().exists()) {
				FileInputStream fileInput = new FileInputStream(file);
				xpp.setInput(new InputStreamReader(fileInput));
				int eventType = xpp.getEventType();
				String dataType = "";
				String key = "";
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						dataType = xpp.getName();
						// The first attribute is taken as the key; exportBackup writes "name" as
						// the only attribute.
						key = xpp.getAttributeValue(0);
					} else if (eventType == XmlPullParser.TEXT) {
						if (dataType.equals("Boolean")) {
							// cNoticeOk is never restored, even when the file contains it.
							if (!key.equals("cNoticeOk")) {
								editor.putBoolean(key, Boolean.parseBoolean(xpp.getText()));
							}
						} else if (dataType.equals("Integer")) {
							editor.putInt(key, Integer.parseInt(xpp.getText()));
						} else if (dataType.equals("String")) {
							editor.putString(key, xpp.getText());
						} else if (dataType.equals("Float")) {
							editor.putFloat(key, Float.parseFloat(xpp.getText()));
						} else if (dataType.equals("Long")) {
							editor.putLong(key, Long.parseLong(xpp.getText()));
						}
					}
					eventType = xpp.next();
				}
				fileInput.close();
				// Values are committed only after the whole file has been read; an exception
				// before this point skips the commit.
				editor.commit();

				// Restore picture data
				String src = RestoreDirectory, dst = C.getImageFileDir(context);
				copyDirectory(src, dst);
				showMsg("Restore settings completed");
				writeToFile("/BackupRecord.txt", "AppHandler>importBackup>Done");
			} else {
				showMsg("No back up settings found");
				writeToFile("/BackupRecord.txt", "AppHandler>importBackup>No back up settings found");
			}
		} catch (Exception e) {
			showMsg("Restore error");
			saveErrorLog(null, e);
		}
	}

	/**
	 * Summon Logcat data from Androids.
	 */
	private void exportLogcat() {
		try {
			final File file = new File(C.getExternalBackupFileDir(context) + "/SystemLog.txt");
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdir();
			} else {
				// An existing log file is deleted so each export starts fresh; a missing parent
				// means there is nothing to delete.
				file.getAbsoluteFile().delete();
			}
			file.createNewFile();
			// -d dumps the log and exits; -s silences every tag except c_notice and System.err at
			// warning level or higher; -v time adds timestamps.
			final String[] cmd = { "logcat", "-d", "-f", file.getAbsolutePath(), "-v", "time", "-s", "c_notice:W", "System.err:W" };
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			saveErrorLog(null, e);
		}
	}

	private InputStream inStream;
	private OutputStream outStream;

}
