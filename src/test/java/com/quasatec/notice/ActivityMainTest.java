/*
 * Robolectric tests of the main screen. Each test builds ActivityMain through start(), then drives
 * it through drawer rows, key presses or onActivityResult. It then checks the shown fragment, the
 * prefs in C.PREF, the files in the external backup directory, dialogs and started intents. setUp
 * installs a certificate through Host and marks the rating prompt as answered before any activity
 * exists. Prefs kept under C.PREF persist across start() calls within one test, which is how the
 * ad test sees the rotation over successive launches.
 */
package com.quasatec.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.quasatec.notice.utils.C;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.installCertificate(app);
		prefs = app.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
		// Answered, so that the rating prompt stays out of these screens.
		prefs.edit().putBoolean("promoteRating", true).commit();
	}

	/**
	 * Builds a fresh ActivityMain and runs it through create, start and resume, then calls
	 * Host.idle(1) so work posted during start-up can run before the caller asserts on dialogs,
	 * prefs or the drawer.
	 */
	static ActivityMain start() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Host.idle(1);
		return activity;
	}

	/**
	 * Clicks a row through the ListView's item-click path, with a row view taken from the adapter,
	 * as a tap would. The tests' asserts show the rows: 0 opens settings, 1 upgrade, 2 send logs,
	 * 3 rate and 4 about.
	 */
	static void clickDrawerRow(ActivityMain activity, int position) {
		ListView drawer = activity.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		Host.idle(0);
	}

	private static Fragment shownFragment(ActivityMain activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Sends a down and then an up event, as a real key press does; BaseActivity routes the menu
	 * key to onKeyDown only on the down event.
	 */
	private static void pressKey(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Host.idle(0);
	}

	/** Lets the drawer's slide run to its end, as the frames drawn on a device would. */
	private static void settle(DrawerLayout drawer) {
		Host.idle(1);
		drawer.computeScroll();
		Host.idle(0);
	}

	/**
	 * An empty name gives the backup directory itself, since new File(dir, "") resolves to dir;
	 * the tests call mkdirs on it before writing a log there.
	 */
	private File backupFile(String name) {
		return new File(C.getExternalBackupFileDir(app), name);
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The log is written before the first start so that its one-time cleanup can be seen. The
	 * start is then checked for the drawer settling closed on Settings, the licence check failing
	 * with a retry flag, a banner in main_settings and no progress dialog left showing.
	 */
	@Test
	public void startOpensSettingsUnderTheDrawerChecksTheLicenceAndShowsTheBanner() throws Exception {
		backupFile("").mkdirs();
		Files.write(backupFile("CNoticeLog.txt").toPath(), "old entry\n".getBytes());

		ActivityMain activity = start();

		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertTrue(shownFragment(activity) instanceof FragmentSettings);
		assertEquals("Settings", activity.getTitle().toString());

		// read() would throw if the file were gone, so the file stays and only its old content
		// must be dropped.
		assertFalse(read(backupFile("CNoticeLog.txt")).contains("old entry"));
		assertFalse(prefs.getBoolean("isNewVersion1.0", true));

		assertNotNull(Host.dialog("Unlicensed"));
		assertFalse(prefs.getBoolean("cNoticeOk", true));
		assertTrue(prefs.getBoolean("cNoticeOkCheckReTry", false));

		LinearLayout ads = activity.findViewById(R.id.main_settings);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertFalse(prefs.getBoolean("isFisttimeAds", true));
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
	}

	/**
	 * With isNewVersion1.0 already false, the cleanup has run for this version, so start must
	 * leave the existing log content alone.
	 */
	@Test
	public void oldLogsAreDeletedOncePerVersion() throws Exception {
		prefs.edit().putBoolean("isNewVersion1.0", false).commit();
		backupFile("").mkdirs();
		Files.write(backupFile("CNoticeLog.txt").toPath(), "old entry\n".getBytes());

		start();

		assertTrue(read(backupFile("CNoticeLog.txt")).contains("old entry"));
	}

	/**
	 * Successive launches trace the rotation kept in prefs: the first two show a banner, and after
	 * the second isBannerAds is false. The third shows no banner but an interstitial, with
	 * isBannerAds back to true. The last launch is a prime user and gets no ad, with the flag left
	 * as it was.
	 */
	@Test
	public void adsRotateBannerBannerInterstitialAndSkipPrimeUsers() {
		LinearLayout ads = start().findViewById(R.id.main_settings);
		assertTrue(ads.getChildAt(0) instanceof AdView);

		ads = start().findViewById(R.id.main_settings);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertFalse(prefs.getBoolean("isBannerAds", true));

		ads = start().findViewById(R.id.main_settings);
		assertEquals(0, ads.getChildCount());
		assertTrue(prefs.getBoolean("isBannerAds", false));
		assertNotNull(Host.dialog("Interstitial"));

		// Prime takes both flags, since a failed licence check leaves cNoticeOkCheckReTry true, as
		// the first test asserts.
		prefs.edit().putBoolean("cNoticeOk", true).putBoolean("cNoticeOkCheckReTry", false).commit();
		ads = start().findViewById(R.id.main_settings);
		assertEquals(0, ads.getChildCount());
		assertTrue(prefs.getBoolean("isBannerAds", false));
	}

	/**
	 * With cBoxTurnScreenOn on, start must raise the window_usage dialog even on a first launch.
	 */
	@Test
	public void turnScreenOnRemindsOfDeviceAdminAtStart() {
		prefs.edit().putBoolean("cBoxTurnScreenOn", true).commit();

		start();

		assertNotNull(Host.dialog(app.getString(R.string.window_usage)));
	}

	/**
	 * Rows 4 and 0 swap About and Settings, and the title follows the fragment. Row 4 is chosen
	 * again so that back has somewhere to return from. Each menu press toggles the drawer, and
	 * settle lets the slide finish before the state is read. The first back returns to Settings
	 * and keeps the activity; the second back finishes it.
	 */
	@Test
	public void drawerSwapsScreensBackReturnsToSettingsThenLeavesAndMenuTogglesTheDrawer() {
		ActivityMain activity = start();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		settle(drawer);

		clickDrawerRow(activity, 4);
		assertTrue(shownFragment(activity) instanceof FragmentAboutMe);
		assertEquals("About", activity.getTitle().toString());
		clickDrawerRow(activity, 0);
		assertTrue(shownFragment(activity) instanceof FragmentSettings);
		clickDrawerRow(activity, 4);

		pressKey(activity, KeyEvent.KEYCODE_MENU);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		pressKey(activity, KeyEvent.KEYCODE_MENU);
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.START));

		pressKey(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(shownFragment(activity) instanceof FragmentSettings);
		assertFalse(activity.isFinishing());
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Row 1 raises the update_prime dialog; its positive button starts a purchase, and in this
	 * test run the flow ends in an alert reading the purchase_cancel text followed by ": -1008".
	 */
	@Test
	public void upgradeRowOkStartsThePurchaseWhichEndsInItsErrorAlert() {
		ActivityMain activity = start();

		clickDrawerRow(activity, 1);
		AlertDialog prime = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.update_prime), shadowOf(prime).getTitle().toString());
		prime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);

		assertEquals(app.getString(R.string.purchase_cancel) + ": -1008",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * A user already marked prime is told item_already_owned, and the prime flag stays true.
	 */
	@Test
	public void upgradeTellsAPrimeUserThatPrimeIsOwned() {
		prefs.edit().putBoolean("cNoticeOk", true).putBoolean("cNoticeOkCheckReTry", false).commit();
		ActivityMain activity = start();

		clickDrawerRow(activity, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);

		assertEquals(app.getString(R.string.item_already_owned),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(prefs.getBoolean("cNoticeOk", false));
	}

	/**
	 * Three results go straight to onActivityResult: well-formed purchase data with a signature
	 * that fails to verify, a cancel with RESPONSE_CODE 1, and data that is not JSON. Each must
	 * leave its own line in BackupRecord.txt. None may make the user prime.
	 */
	@Test
	public void purchaseResultIsClaimedAndItsSignatureChecked() throws Exception {
		ActivityMain activity = start();
		Intent data = new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"prime_features\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");

		activity.onActivityResult(0, Activity.RESULT_OK, data);
		activity.onActivityResult(0, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "not json").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));

		String record = read(backupFile("BackupRecord.txt"));
		assertTrue(record.contains("Purchase signature verification FAILED for sku prime_features"));
		assertTrue(record.contains("Purchase canceled"));
		assertTrue(record.contains("Failed to parse purchase data"));
		assertTrue(record.contains("handled by IABUtil"));
		assertFalse(prefs.getBoolean("cNoticeOk", true));
	}

	/**
	 * Row 2 sends a chooser wrapping an ACTION_SEND_MULTIPLE mail. Its body carries the app
	 * version, and its streams are provider content URIs for both backup files, so the receiving
	 * app never needs file paths.
	 */
	@Test
	public void sendLogsMailsTheDeviceInfoWithTheFilesThroughTheChooser() {
		ActivityMain activity = start();

		clickDrawerRow(activity, 2);

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("support@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra("body").contains("App Version {1.0}"));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(files.contains(Uri.parse("content://com.quasatec.notice.provider/backup/BackupRecord.txt")));
		assertTrue(files.contains(Uri.parse("content://com.quasatec.notice.provider/backup/CNoticeLog.txt")));
	}

	/**
	 * Row 3 starts an ACTION_VIEW of the app's store page, keyed by the package name.
	 */
	@Test
	public void rateOpensTheStorePage() {
		ActivityMain activity = start();

		clickDrawerRow(activity, 3);

		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.quasatec.notice", view.getDataString());
	}

	/**
	 * Pausing the activity broadcasts to the listener's action a showNoticeAppsList command with
	 * noticeRefreshWindow set, so the floating windows are rebuilt once the screen is left.
	 */
	@Test
	public void leavingAsksTheListenerToRefreshItsWindows() {
		Robolectric.buildActivity(ActivityMain.class).setup().pause();

		Intent request = Host.lastBroadcast(app.getPackageName() + ".mNOTICE_LISTENER_SERVICE");
		assertEquals("showNoticeAppsList", request.getStringExtra("noticeCommand"));
		assertTrue(request.getBooleanExtra("noticeRefreshWindow", false));
	}
}
