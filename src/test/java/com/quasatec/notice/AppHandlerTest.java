/*
 * Robolectric tests of helpers around the app: AppHandler's two log files and its settings backup,
 * Security.verifyPurchase, and the icon a floating window falls back to when the store lookup
 * fails. Each test gets a fresh AppHandler on the test application and reads its results back from
 * C.getExternalBackupFileDir. The window test reuses ServiceNotificationTest to start the listener
 * service and post a notice.
 */
package com.quasatec.notice;

import static com.quasatec.notice.ServiceNotificationTest.notice;
import static com.quasatec.notice.ServiceNotificationTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quasatec.notice.utils.AppHandler;
import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class AppHandlerTest {
	private Application app;
	private SharedPreferences prefs;
	private AppHandler handler;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
		handler = new AppHandler(app);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(C.getExternalBackupFileDir(app), name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * writeToFile lands in BackupRecord.txt and saveErrorLog in CNoticeLog.txt. Each entry has a
	 * "/" before its message, and a throwable adds its class name and message. A null throwable is
	 * accepted, and its entry is still written.
	 */
	@Test
	public void errorAndDebugLogsAppendToTheirFiles() throws Exception {
		handler.writeToFile("debug line");
		handler.saveErrorLog("first", new IllegalStateException("broken"));
		handler.saveErrorLog("second", null);

		String log = read("CNoticeLog.txt");
		assertTrue(log.contains("/first"));
		assertTrue(log.contains("java.lang.IllegalStateException: broken"));
		assertTrue(log.contains("/second"));
		assertTrue(read("BackupRecord.txt").contains("/debug line"));
	}

	/**
	 * Backup writes the prefs to a file named after the pref store, with each value as a typed XML
	 * entry, and copies the saved image with its .pg_c_notice suffix. cNoticeOk is left out, so a
	 * restore cannot carry the prime state. After the prefs are cleared and the image deleted,
	 * restore brings back each type of setting and the image, yet cNoticeOk stays absent.
	 */
	@Test
	public void backupWritesTheSettingsAndImagesAndRestoreReadsThemBack() throws Exception {
		prefs.edit().putBoolean("cBoxAutoPosition", false).putInt("iconSize", 65).putString("isMainViewActivePkg", "com.example.chat")
				.putBoolean("cNoticeOk", true).commit();
		C.saveImageFileDir(app, handler, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "key1");

		handler.exportBackup(false);
		String backup = read("com.quasatec.notice.Pref");
		assertTrue(backup.contains("<Integer name=\"iconSize\">65</Integer>"));
		assertFalse(backup.contains("cNoticeOk"));
		assertTrue(new File(C.getExternalBackupFileDir(app), "key1.pg_c_notice").exists());

		// Clearing the live prefs and image first shows that the values found afterwards come only
		// from the backup files.
		prefs.edit().clear().commit();
		new File(C.getImageFileDir(app), "key1.pg_c_notice").delete();
		handler.importBackup(C.getExternalBackupFileDir(app));

		assertFalse(prefs.getBoolean("cBoxAutoPosition", true));
		assertEquals(65, prefs.getInt("iconSize", 0));
		assertEquals("com.example.chat", prefs.getString("isMainViewActivePkg", ""));
		assertFalse(prefs.contains("cNoticeOk"));
		assertTrue(new File(C.getImageFileDir(app), "key1.pg_c_notice").exists());
	}

	/**
	 * Signs with a freshly generated 1024-bit RSA key, so true can only come from a real match.
	 * Changed data, a key string that does not decode to a valid public key, and an empty
	 * signature must each give false.
	 */
	@Test
	public void purchaseSignatureMustMatchTheKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		String data = "{\"productId\":\"prime_features\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		assertTrue(Security.verifyPurchase(key, data, signature));
		assertFalse(Security.verifyPurchase(key, data.replace("prime", "other"), signature));
		assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature));
		assertFalse(Security.verifyPurchase(key, data, ""));
	}

	/**
	 * Posts a notice with overlay drawing allowed, then polls for up to 100 rounds of 100 ms,
	 * about 10 seconds. The tag on the side icon's app image is set some time after the post
	 * rather than during it. Once set, it must mark that the system app icon was used.
	 */
	@Test
	public void storeLookupFailsOfflineAndTheWindowFallsBackToTheAppIcon() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		ServiceNotification service = ServiceNotificationTest.startService();
		post(service, "com.example.chat", 1, notice("Ann", "Hello").build());
		FloatingNoticeIcon icon = ServiceNotificationTest.windows(FloatingNoticeIcon.class).get(0);
		// In an icon window, child 1 of the first side entry is the app image that carries the
		// tag.
		ImageView appIcon = (ImageView) ((ViewGroup) icon.lytSideIcons.getChildAt(0)).getChildAt(1);

		for (int i = 0; i < 100 && appIcon.getTag() == null; i++) {
			Thread.sleep(100);
			Host.idle(0);
		}

		assertEquals("SYSTEM_APP_ICON", appIcon.getTag());
	}
}
