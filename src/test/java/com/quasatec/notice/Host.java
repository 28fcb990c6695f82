package com.quasatec.notice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * Test helpers. What Android gives an installed app and Robolectric does not: a signing certificate. This one
 * is a self-signed test certificate, not the app's own.
 */
final class Host {
	static final String TEST_CERTIFICATE = "308201d53082013ea003020102020900f61081eebc23ffe2300d06092a864886f70d01010b0500301b3119301706035504031310486f7374204465766963652054657374301e170d3236313231373038323533365a170d3336313231343038323533365a301b3119301706035504031310486f737420446576696365205465737430819f300d06092a864886f70d010101050003818d0030818902818100b470dafc1a1cf1a1364717fdb3067c8f2d148d3627063e8516e412d8e0b94e45986ac6912955a8aa451a8cdf886b0c250c1b6d2b3c1e000a44d49173542537643d867d2b2df7248971b80d14d6bdc8f5b2aa948601e5a87f99d7ca82368a458b04ec69a252aff67f0bc4695d6bf3dded2995803656e09774df3df72df2e797ef0203010001a321301f301d0603551d0e04160414133175dc21079fcc1815011b6f03816082f817b1300d06092a864886f70d01010b0500038181001c83db1b2bd4456c54c6b07c10922eb039605e4bc5993a37784988ff78fe639752b145b44d01b72f92b2102bbc23ae48b60dbb68dac34da79367daa8ab4d8ce9db1413c1428be72c12ebe2cbcb30bd5816d5051a2e4aeedc0d33c2d72b0045961581a96c2b3346d985491f392c267746c30b6d4d893e67fa2330974c5df76574";

	static void installCertificate(Context context) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature(TEST_CERTIFICATE) };
	}

	/** Runs the main thread's queue, and what falls due in the given seconds. */
	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The last broadcast the app sent with that action, or null. */
	static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/** The dialog showing now with the text in its title or message, or null. */
	static AlertDialog dialog(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
				if (String.valueOf(shadow.getTitle()).contains(text) || String.valueOf(shadow.getMessage()).contains(text)) {
					return (AlertDialog) dialog;
				}
			}
		}
		return null;
	}
}
