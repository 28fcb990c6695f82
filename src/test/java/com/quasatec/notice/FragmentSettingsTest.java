/*
 * Drives the settings screen of ActivityMain under Robolectric. The tests check that controls load
 * from and save to the shared preferences, and that switches needing system access go through the
 * right dialogs and settings screens. Each test seeds preferences, calls start to build and resume
 * the activity, then clicks views by id and answers the newest alert dialog through the helpers.
 * Results from started screens are fed back with returnResult, which replays the recorded intent
 * so the activity's result handling runs. Host.idle drains the main looper after each step so
 * posted work and dialogs settle before the assertions.
 */
package com.quasatec.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.DeviceAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsTest {
	/**
	 * Component in flattened form, package then slash then class, written into the secure listener
	 * setting so the app sees its own listener as allowed.
	 */
	private static final String LISTENER = "com.quasatec.notice/com.quasatec.notice.ServiceNotification";
	private Application app;
	private SharedPreferences prefs;
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Gives the package a signing certificate before any activity starts, because Robolectric
		// supplies none.
		Host.installCertificate(app);
		prefs = app.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
		// Marks the rating prompt as already answered so it does not appear over the dialogs the
		// other tests read; the rating test clears it to see the prompt.
		prefs.edit().putBoolean("promoteRating", true).commit();
	}

	private void start() {
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
		// Runs the queue plus one second of delayed work so startup posts and dialogs finish
		// before any view is read.
		Host.idle(1);
	}

	/**
	 * The unchecked cast lets callers assign the view straight to its widget type; a wrong type
	 * fails with ClassCastException at that assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T> T view(int id) {
		return (T) activity.findViewById(id);
	}

	/**
	 * Click handlers may post work or open dialogs, so the looper is drained before the caller
	 * asserts anything.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.idle(0);
	}

	/**
	 * Presses the given button, such as DialogInterface.BUTTON_POSITIVE, on the most recently
	 * shown alert dialog and lets its handler run.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.idle(0);
	}

	private static String latestMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Takes the next intent the activity started for a result, or null when none is pending, so
	 * each call consumes one entry.
	 */
	private ShadowActivity.IntentForResult nextStartedForResult() {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Delivers the result against the original intent, which makes the activity's result handling
	 * run for that request.
	 */
	private void returnResult(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		Host.idle(0);
	}

	@Test
	public void controlsLoadOnResumeSaveOnPauseAndKeepTheirRules() {
		// Non-default values are seeded so that loading on resume can be seen: dark theme on, auto
		// position off, timeout 12 and opacity 4.
		prefs.edit().putBoolean("rBtnSystemTheme", false).putBoolean("rBtnDarkTheme", true)
				.putBoolean("cBoxAutoPosition", false).putInt("eTextScreenTimeOut", 12).putInt("sBarWindowOpacity", 4).commit();
		start();
		RadioButton dark = view(R.id.rBtnDarkTheme);
		assertTrue(dark.isChecked());
		assertFalse(((RadioButton) view(R.id.rBtnSystemTheme)).isChecked());
		assertFalse(((CheckBox) view(R.id.cBoxAutoPosition)).isChecked());
		assertEquals("12", ((EditText) view(R.id.eTextScreenTimeOut)).getText().toString());
		assertEquals(4, ((SeekBar) view(R.id.sBarWindowOpacity)).getProgress());

		// Theme, icon size and count position are radio groups, so choosing one option unchecks
		// the others.
		click(R.id.rBtnLightTheme);
		assertFalse(dark.isChecked());
		click(R.id.rBtnIconSizeMidium);
		assertFalse(((RadioButton) view(R.id.rBtnIconSizeSmall)).isChecked());
		click(R.id.rBtnCountPositionRight);
		assertFalse(((RadioButton) view(R.id.rBtnCountPositionLeft)).isChecked());
		// Clicking the row toggles its checkbox, turning auto position on from the seeded false.
		click(R.id.lytAutoPosition);

		EditText visibility = view(R.id.eTextAutoVisibilityTime);
		// 45 is above the 30-second limit, so the field is cleared and a toast names the maximum.
		visibility.setText("45");
		assertEquals("", visibility.getText().toString());
		assertEquals("Maximum 30 sec", ShadowToast.getTextOfLatestToast());
		((EditText) view(R.id.eTextScreenTimeOut)).setText("3");

		// Opacity is shown as progress times ten, so progress 3 gives the 30% toast. The toast
		// fires only when tracking stops, which is why the listener is called by hand.
		SeekBar opacity = view(R.id.sBarAutoVisibilityOpacity);
		opacity.setProgress(3);
		shadowOf(opacity).getOnSeekBarChangeListener().onStopTrackingTouch(opacity);
		assertEquals("30%", ShadowToast.getTextOfLatestToast());

		// Pausing saves every control. The timeout typed as 3 is stored as 5, and the cleared
		// visibility field is stored as 0.
		controller.pause();
		assertTrue(prefs.getBoolean("rBtnLightTheme", false));
		assertFalse(prefs.getBoolean("rBtnDarkTheme", true));
		assertTrue(prefs.getBoolean("cBoxAutoPosition", false));
		// The medium icon size is stored as the number 65 under iconSize, not as a radio flag.
		assertEquals(65, prefs.getInt("iconSize", 0));
		assertTrue(prefs.getBoolean("rBtnCountPositionRight", false));
		assertEquals(5, prefs.getInt("eTextScreenTimeOut", -1));
		assertEquals(0, prefs.getInt("eTextAutoVisibilityTime", -1));
		assertEquals(3, prefs.getInt("sBarAutoVisibilityOpacity", -1));
	}

	@Test
	public void iconSizeIsStoredAsFiftySixtyFiveOrEighty() {
		// The default small size is stored as 50. Resuming reloads the controls before large is
		// picked, and large is stored as 80.
		start();
		controller.pause();
		assertEquals(50, prefs.getInt("iconSize", 0));
		controller.resume();
		click(R.id.rBtnIconSizeLarge);
		controller.pause();
		assertEquals(80, prefs.getInt("iconSize", 0));
	}

	@Test
	public void enablingNoticesAsksThenOpensListenerSettingsWhoseResultSetsTheBox() {
		start();
		CheckBox enable = view(R.id.cBoxEnableNotification);
		assertFalse(enable.isChecked());

		// With notices off, the row shows the usage dialog with the enable description. OK checks
		// the box and opens the listener settings for a result.
		click(R.id.lytEnableNotification);
		assertEquals(app.getString(R.string.enable_notice_desc), latestMessageOfUsage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(enable.isChecked());
		ShadowActivity.IntentForResult settings = nextStartedForResult();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());

		// Access is granted in the secure setting before the result comes back, so the OK result
		// keeps the box checked and saves it.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", LISTENER);
		returnResult(settings, Activity.RESULT_OK, null);
		assertTrue(enable.isChecked());
		assertTrue(prefs.getBoolean("cBoxEnableNotification", false));

		// Unchecking also goes to the listener settings, and it saves false at once without
		// waiting for pause.
		click(R.id.cBoxEnableNotification);
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStartedForResult().intent.getAction());
		assertFalse(prefs.getBoolean("cBoxEnableNotification", true));

		// Access is still allowed: OK opens nothing and leaves the box checked.
		click(R.id.cBoxEnableNotification);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(nextStartedForResult());
		assertTrue(enable.isChecked());
		controller.pause();
		assertTrue(prefs.getBoolean("cBoxEnableNotification", false));
	}

	@Test
	public void noticeAccessRefusedLeavesTheBoxAndScreenOnUnchecked() {
		start();
		// A canceled result with no listener in the secure setting leaves the notice box off, and
		// turn-screen-on is stored as off too.
		click(R.id.cBoxEnableNotification);
		answer(DialogInterface.BUTTON_POSITIVE);

		returnResult(nextStartedForResult(), Activity.RESULT_CANCELED, null);

		assertFalse(((CheckBox) view(R.id.cBoxEnableNotification)).isChecked());
		assertFalse(prefs.getBoolean("cBoxEnableNotification", true));
		assertFalse(prefs.getBoolean("cBoxTurnScreenOn", true));
	}

	private String latestMessageOfUsage() {
		// alertUsage shows its message in a TextView of its own view, not as the dialog message.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is checked first so a different dialog fails here. The message TextView is the
		// second child of the LinearLayout inside the dialog's ScrollView.
		assertEquals(app.getString(R.string.window_usage), String.valueOf(shadowOf(dialog).getTitle()));
		android.widget.ScrollView scroll = (android.widget.ScrollView) shadowOf(dialog).getView();
		android.widget.LinearLayout content = (android.widget.LinearLayout) scroll.getChildAt(0);
		return ((android.widget.TextView) content.getChildAt(1)).getText().toString();
	}

	@Test
	public void listModeShowsItsTipsAndIndividualModeNeedsPrime() {
		start();
		// List mode is always allowed and shows its tips numbered from 1.
		click(R.id.rBtnNoticeListIcon);
		assertTrue(latestMessageOfUsage().startsWith("1) " + app.getString(R.string.tips00)));

		// Without cNoticeOk, individual mode is refused: the radio falls back to list mode and an
		// upgrade dialog is shown.
		click(R.id.rBtnNoticeIndividualIcon);
		assertFalse(((RadioButton) view(R.id.rBtnNoticeIndividualIcon)).isChecked());
		assertTrue(((RadioButton) view(R.id.rBtnNoticeListIcon)).isChecked());
		assertEquals(app.getString(R.string.update_prime), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		// With cNoticeOk set, the same click is accepted and shows the tips for individual mode.
		prefs.edit().putBoolean("cNoticeOk", true).commit();
		click(R.id.rBtnNoticeIndividualIcon);
		assertTrue(((RadioButton) view(R.id.rBtnNoticeIndividualIcon)).isChecked());
		assertFalse(((RadioButton) view(R.id.rBtnNoticeListIcon)).isChecked());
		assertTrue(latestMessageOfUsage().startsWith("1) " + app.getString(R.string.tips10)));
	}

	@Test
	public void turnScreenOnAsksForDeviceAdminAndUncheckingRemovesIt() {
		start();
		ComponentName admin = new ComponentName(app, DeviceAdmin.class);
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		CheckBox screenOn = view(R.id.cBoxTurnScreenOn);

		// The row asks for device admin for the DeviceAdmin component, and a canceled request
		// leaves the box unchecked.
		click(R.id.lytTurnScreenOn);
		ShadowActivity.IntentForResult request = nextStartedForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		returnResult(request, Activity.RESULT_CANCELED, null);
		assertFalse(screenOn.isChecked());

		click(R.id.cBoxTurnScreenOn);
		// Admin is made active before the OK result arrives, so the box turns on and the
		// confirmation message is shown.
		shadowOf(dpm).setActiveAdmin(admin);
		returnResult(nextStartedForResult(), Activity.RESULT_OK, null);
		assertTrue(screenOn.isChecked());
		assertEquals(app.getString(R.string.device_admin_desc2), latestMessage());

		// Unchecking the box gives up device admin.
		click(R.id.cBoxTurnScreenOn);
		assertFalse(dpm.isAdminActive(admin));
	}

	@Test
	public void selectNoticeAppsOpensTheBlockedAppsOnlyWithNoticesEnabled() {
		start();
		// With notices off, the first click turns the notice box on and starts nothing. Only the
		// second click opens the blocked apps selector.
		click(R.id.lytSelectNoticeApps);
		assertTrue(((CheckBox) view(R.id.cBoxEnableNotification)).isChecked());
		assertNull(nextStartedForResult());

		click(R.id.lytSelectNoticeApps);
		ShadowActivity.IntentForResult selector = nextStartedForResult();
		assertEquals(ListAppsSelector.class.getName(), selector.intent.getComponent().getClassName());
		// After the selector returns OK, the list-mode tips are shown.
		returnResult(selector, Activity.RESULT_OK, null);
		assertTrue(latestMessageOfUsage().startsWith("1) " + app.getString(R.string.tips00)));
	}

	@Test
	public void ratingPromptShowsOnceTheUpdateIsTwoDaysOldUntilAnswered() {
		prefs.edit().putBoolean("promoteRating", false).commit();
		// An update time of now is too recent, so no rating dialog appears.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = System.currentTimeMillis();
		start();
		assertNull(Host.dialog("Please Rate Me"));

		// Time 0 is far older than the threshold, so a fresh activity shows the prompt.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 0;
		start();
		AlertDialog rate = Host.dialog("Please Rate Me");
		android.widget.LinearLayout content = (android.widget.LinearLayout) ((android.widget.ScrollView) shadowOf(rate).getView()).getChildAt(0);
		((CheckBox) content.getChildAt(0)).setChecked(true);
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertEquals("market://details?id=com.quasatec.notice", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("promoteRating", false));
	}
}
