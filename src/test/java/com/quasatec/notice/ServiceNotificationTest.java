/*
 * Exercises the notification listener service under Robolectric by posting notifications as the
 * system would and counting the overlay windows it adds. post registers a notification in the
 * shadow's active list, passes the matching StatusBarNotification to onNotificationPosted and runs
 * one second of the looper. windows reads back every view the window manager holds. Preferences
 * are changed between posts to switch ongoing, grouping, three-dots and list modes, and broadcasts
 * drive pause, resume and rebuilds. Overlay permission is granted in setUp, and one test revokes
 * it to see the permission notification.
 */
package com.quasatec.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;

import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.DeviceAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {
	private Application app;
	private SharedPreferences prefs;
	private ServiceNotification service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
		// Granted before the service starts so that it can add overlay windows.
		ShadowSettings.setCanDrawOverlays(true);
		service = startService();
	}

	static ServiceNotification startService() {
		// Creates the service, then drains the looper so its startup work has run before any post.
		ServiceNotification service = Robolectric.buildService(ServiceNotification.class).create().get();
		Host.idle(0);
		return service;
	}

	static Notification.Builder notice(String title, String text) {
		// Channel id 1 and the app's small icon make a valid notification; callers add group,
		// ongoing or large-icon settings.
		return new Notification.Builder(RuntimeEnvironment.getApplication(), "1")
				.setSmallIcon(R.drawable.app_icon_small).setContentTitle(title).setContentText(text);
	}

	/** Adds the notice to the active ones and tells the listener, as the system does. */
	static StatusBarNotification post(ServiceNotification service, String pkg, int id, Notification notice) {
		// The shadow returns the key it assigned. The loop picks the StatusBarNotification with
		// that key, so the service gets the same object getActiveNotifications reports; if none
		// matched, null is passed on.
		String key = shadowOf(service).addActiveNotification(pkg, id, notice);
		StatusBarNotification posted = null;
		for (StatusBarNotification active : service.getActiveNotifications()) {
			if (active.getKey().equals(key)) {
				posted = active;
			}
		}
		service.onNotificationPosted(posted);
		// One second lets the delayed window work run before the caller counts windows.
		Host.idle(1);
		return posted;
	}

	static List<View> windows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Copied so that later window changes do not alter a list that was already returned.
		return new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
	}

	@SuppressWarnings("unchecked")
	static <T extends View> List<T> windows(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (View window : windows()) {
			if (type.isInstance(window)) {
				found.add((T) window);
			}
		}
		return found;
	}

	@Test
	public void postedNoticeShowsOneIconWindowPerNoticeAndLeavesOutTheOthers() {
		// The own package, the phone app, the blocked app and the ongoing notice are each left
		// out, so only the chat notice gets an icon window.
		OtherScreensTest.block("com.example.blocked", "Blocked");
		post(service, app.getPackageName(), 1, notice("own", "own").build());
		post(service, "com.android.phone", 2, notice("call", "call").build());
		post(service, "com.example.blocked", 3, notice("blocked", "blocked").build());
		post(service, "com.example.music", 4, notice("music", "playing").setOngoing(true).build());
		Bitmap sender = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		StatusBarNotification chat = post(service, "com.example.chat", 5, notice("Ann", "Hello").setLargeIcon(sender).build());

		assertEquals(1, windows(FloatingNoticeIcon.class).size());
		// The large icon is saved under the key with slashes removed, plus the .pg_c_notice
		// ending.
		String uid = chat.getKey().replace("/", "");
		assertTrue(new File(C.getImageFileDir(app), uid + ".pg_c_notice").exists());

		// Once ongoing apps are shown, reposting the music notice adds a second window.
		prefs.edit().putBoolean("cBoxShowOngoingApps", true).commit();
		post(service, "com.example.music", 4, notice("music", "playing").setOngoing(true).build());
		assertEquals(2, windows(FloatingNoticeIcon.class).size());
	}

	@Test
	public void groupsShowTheirSummaryFromTwoChildrenAndTheChildWhenAlone() {
		// A summary with one child gives one window, and a second child still gives one; with
		// grouping off, a further child makes the count 3.
		post(service, "com.example.mail", 1, notice("Inbox", "2 new").setGroup("g").setGroupSummary(true).build());
		post(service, "com.example.mail", 2, notice("Ann", "one").setGroup("g").build());
		assertEquals(1, windows(FloatingNoticeIcon.class).size());
		post(service, "com.example.mail", 3, notice("Bob", "two").setGroup("g").build());
		assertEquals(1, windows(FloatingNoticeIcon.class).size());

		prefs.edit().putBoolean("cBoxGroupApps", false).commit();
		post(service, "com.example.mail", 4, notice("Cid", "three").setGroup("g").build());
		assertEquals(3, windows(FloatingNoticeIcon.class).size());
	}

	@Test
	public void threeDotsIconJoinsTheIconsAndListModeShowsOneListWindow() throws Exception {
		// Three-dots mode adds one extra icon window beside the notice's own window.
		prefs.edit().putBoolean("cBox3DotsIcon", true).commit();
		post(service, "com.example.chat", 1, notice("Ann", "Hello").build());
		assertEquals(2, windows(FloatingNoticeIcon.class).size());

		// The service is recreated after switching to list mode. The new notice then shows in one
		// list window and in no icon windows.
		prefs.edit().putBoolean("rBtnNoticeIndividualIcon", false).commit();
		service.onDestroy();
		service = startService();
		Bitmap sender = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		StatusBarNotification bob = post(service, "com.example.chat", 2, notice("Bob", "Hi").setLargeIcon(sender).build());
		assertEquals(0, windows(FloatingNoticeIcon.class).size());
		assertEquals(1, windows(FloatingNoticeList.class).size());

		// A picture that no longer decodes still leaves its notice an icon when a locker
		// rebuilds the strip.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Decoding is made to fail and Bob's saved picture is overwritten with text. The locker
		// broadcast rebuilds the strip, which must still hold two side icons.
		Files.write(new File(C.getImageFileDir(app), bob.getKey() + ".pg_c_notice").toPath(), "not a picture".getBytes());
		app.sendBroadcast(new Intent(app.getPackageName() + ".mNOTICE_LISTENER_LOCKER"));
		Host.idle(0);
		assertEquals(2, windows(FloatingNoticeList.class).get(0).lytSideIcons.getChildCount());
	}

	@Test
	public void withoutOverlayPermissionANoticeAsksForIt() {
		// Without overlay permission no window is added. Instead, a notification titled
		// permission_needed links to the overlay permission settings.
		ShadowSettings.setCanDrawOverlays(false);
		post(service, "com.example.chat", 1, notice("Ann", "Hello").build());

		assertTrue(windows().isEmpty());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ask = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.permission_needed), ask.extras.getString(Notification.EXTRA_TITLE));
		Intent settings = shadowOf(ask.contentIntent).getSavedIntent();
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
	}

	@Test
	public void removedNoticeTakesItsWindowAwayAndTheLastDeletesTheIcons() {
		Bitmap sender = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		StatusBarNotification ann = post(service, "com.example.chat", 1, notice("Ann", "Hello").setLargeIcon(sender).build());
		StatusBarNotification bob = post(service, "com.example.mail", 2, notice("Bob", "Hi").setLargeIcon(sender).build());
		assertEquals(2, windows(FloatingNoticeIcon.class).size());

		// Removing Ann drops her window and deletes her saved picture. Removing the last notice
		// clears every window and every .pg_c_notice file.
		service.onNotificationRemoved(ann);
		Host.idle(0);
		assertEquals(1, windows(FloatingNoticeIcon.class).size());
		assertFalse(new File(C.getImageFileDir(app), ann.getKey().replace("/", "") + ".pg_c_notice").exists());

		service.onNotificationRemoved(bob);
		Host.idle(0);
		assertTrue(windows().isEmpty());
		assertEquals(0, new File(C.getImageFileDir(app)).listFiles((dir, name) -> name.endsWith(".pg_c_notice")).length);
	}

	@Test
	public void pauseAndResumeByBroadcastWithHideWithTheLockerSet() {
		post(service, "com.example.chat", 1, notice("Ann", "Hello").build());
		// Pause alone leaves the window in place. With cBoxClockerHide set, pause hides it, and
		// screen-on does not bring it back until resume.
		app.sendBroadcast(new Intent(app.getPackageName() + ".mNOTICE_PAUSE_ALL"));
		Host.idle(0);
		assertEquals(1, windows().size());

		prefs.edit().putBoolean("cBoxClockerHide", true).commit();
		app.sendBroadcast(new Intent(app.getPackageName() + ".mNOTICE_PAUSE_ALL"));
		Host.idle(0);
		assertTrue(windows().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle(0);
		assertTrue(windows().isEmpty());

		app.sendBroadcast(new Intent(app.getPackageName() + ".mNOTICE_RESUME_ALL"));
		Host.idle(0);
		assertEquals(1, windows().size());

		int sent = shadowOf(app).getBroadcastIntents().size();
		// Screen-on after resume sends a broadcast whose noticeCommand is showNoticeAppsList,
		// checked on the last sent intent.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle(0);
		List<Intent> after = shadowOf(app).getBroadcastIntents();
		assertEquals("showNoticeAppsList", after.get(after.size() - 1).getStringExtra("noticeCommand"));
	}

	@Test
	public void newNoticeWakesTheScreenWhenNothingIsNearAndDeviceAdminLocksItAgain() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A proximity sensor, a screen that is not interactive, an active device admin and a
		// 7-second timeout set up the waking case.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sm).addSensor(proximity);
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsInteractive(false);
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
		prefs.edit().putBoolean("cBoxTurnScreenOn", true).putInt("eTextScreenTimeOut", 7).commit();
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

		post(service, "com.example.chat", 1, notice("Ann", "covered").build());
		// A value of 0 reads as covered, so no wake lock is taken for the first notice.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0 }).build());
		Host.idle(2);
		assertNull(ShadowPowerManager.getLatestWakeLock());

		post(service, "com.example.mail", 2, notice("Bob", "free").build());
		// A value of 5 reads as clear, so a wake lock is held and the keyguard is open. After the
		// 7-second timeout passes, the keyguard is locked again.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5 }).build());
		Host.idle(2);
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(keyguard.isKeyguardLocked());
		Host.idle(7);
		assertTrue(keyguard.isKeyguardLocked());
	}
}
