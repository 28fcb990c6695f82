/*
 * Watches notifications posted by other apps and mirrors the ones that pass the user's filters as
 * floating overlay windows, either one icon per notice or one shared list. Each post rebuilds
 * mPendingNoticeList from the active notifications. A showNoticeAppsList broadcast sent to the
 * service's own receiver then makes updateNoticeList create any missing windows, so every redraw
 * goes through that one receiver path. windowType maps each shown window to its notice uid, and
 * icon bitmaps are cached as files named by the same uid. Clicks and actions from the windows come
 * back as broadcasts that fire the notices' PendingIntents and cancel them, and a new post can
 * wake the screen, checked first against the proximity sensor.
 */
package com.quasatec.notice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.quasatec.notice.utils.AppHandler;
import com.quasatec.notice.utils.AppIconHandler;
import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.DataAppsSelection;
import com.quasatec.notice.utils.DeviceAdminHandler;
import com.quasatec.notice.utils.InfoAppsSelection;
import com.quasatec.notice.utils.NoticeListHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The listener callbacks and the receiver below are dispatched on the main thread, and handler
 * binds to the thread that builds the service, so mPendingNoticeList and windowType are normally
 * touched from that one thread; addWindow and removeList are also synchronized on the service.
 */
public class ServiceNotification extends NotificationListenerService {

	/**
	 * The screen is only turned on when the app has no pending notice posted within this gap (10 MIN)
	 */
	private static final long SCREEN_ON_TIME_GAP = 10 * 60 * 1000;
	

	/**
	 * Used as the package, key, tag and group key of the extra 3-dots entry that add3DotsIcon
	 * appends; checkAndRemove3DotsIcon recognises that entry by this package value, and the
	 * entry's bitmap file and window key use this same string.
	 */
	private static final String INDIV_HIDE_ICON_UID = "NOTICE_COLLAPSE_ICON";
	

	/**
	 * Maps a uid to the overlay view currently added to the WindowManager: one entry per notice
	 * uid in individual-icon mode, or a single entry keyed by FloatingNoticeList's simple class
	 * name in list mode. Every addView is paired with a put and every removeView with a remove, so
	 * the map matches what is on screen.
	 */
	private final HashMap<String, LinearLayout> windowType = new HashMap<String, LinearLayout>();
	/**
	 * Null while the remove-target overlay is not shown; the mREMOVE_ICON_ADD and
	 * mREMOVE_ICON_REMOVE broadcasts set and clear it, so at most one is added.
	 */
	private FloatingRemoveNotice floatingRemoveNotice;
	
	/**
	 * Set by mNOTICE_PAUSE_ALL only while the cBoxClockerHide preference is on, and cleared by
	 * mNOTICE_RESUME_ALL; while it and that preference are both true, showNoticeAppsList commands
	 * are dropped.
	 */
	private boolean isPauseNotice = false;

	
	private AppHandler appHandler;
	/**
	 * Runs the sensor decision delay, the wake-lock delay and the delayed turnOffScreen, all on
	 * the thread that created the service.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Fetched lazily by checkWindowManager, which the window methods call before touching it.
	 */
	private WindowManager windowManager;
	/**
	 * Null until initialList first builds it. After a build it holds the kept notices in the
	 * reverse of getActiveNotifications order, and the 3-dots entry, appended last, ends up at
	 * index 0 after the reverse. The windows are handed this list object, and reIndexNoticeId
	 * writes each entry's position into it.
	 */
	private ArrayList<InfoAppsSelection> mPendingNoticeList;

	/**
	 * Posted by turnOnScreen once the wake lock's timeout has elapsed and cancelled by the
	 * stopScreenOffRunnable broadcast; it only locks the screen when the app is an active device
	 * admin, and any failure is just logged.
	 */
	private final Runnable turnOffScreen = new Runnable() {
		
		@Override
		public void run() {
			try {
				DeviceAdminHandler mDeviceAdminHandler = new DeviceAdminHandler(ServiceNotification.this);
				if (mDeviceAdminHandler.isDeviceAdminActive()) {
					mDeviceAdminHandler.offScreen();
				}
			} catch (Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}
	};		
	
	private SensorManager sm;
	/**
	 * Listens to the proximity sensor only between registerSensor and the delayed decision below,
	 * so the sensor stays on for about half a second per qualifying post.
	 */
	private final SensorEventListener listener = new SensorEventListener() {
		// True while a decision is queued on handler; it keeps further readings from queuing a
		// second one.
		private boolean isHandlerRunning = false;
		// Reset to 0 after each decision, so a stale reading never carries over to the next
		// registration.
		private float proximity = 0;
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				Sensor mySensor = event.sensor;
				if (mySensor.getType() == Sensor.TYPE_PROXIMITY) {
					proximity = event.values[0];
					
					// The first reading starts one 500 ms timer; later readings only overwrite
					// proximity. When the timer fires, the latest value decides. The listener then
					// unregisters itself, so each registerSensor call yields at most one decision.
					if (!isHandlerRunning) {
						isHandlerRunning = true;
						
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// Readings below 1 count as covered: a reading of 0 leaves the
								// screen off, while a reading of 5 calls turnOnScreen, which still
								// checks the user's preference and the current screen state.
								if (proximity < 1) {
									// obstacle near
								} else {
									// no obstacle
									turnOnScreen();
								}
								
								// Unregistering here, inside the delayed runnable, lets the
								// readings that arrive during the 500 ms keep updating proximity
								// before the decision is taken.
								sm.unregisterListener(listener);
								proximity = 0;
								isHandlerRunning = false;
								
								
							}
						}, 500);
					}
				}
			} catch (Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		}

	};	
	
	/**
	 * The receiver must be registered before requestNoticeBroadcast, because that broadcast is
	 * what first drives updateNoticeList and, with a null list, initialList. The channel is
	 * created first as well, since initialList may post on CHANNEL_ID.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	
		try {	
			appHandler = new AppHandler(this);
			appHandler.writeToFile("/BackupRecord.txt", "ServiceNotification>onCreate>loaded");
			
			IntentFilter filter = new IntentFilter();
			// Unlike the other actions, this one has no dot after the package name, and the
			// receiver compares against the same undotted string, so any sender must build it the
			// same way.
			filter.addAction(getPackageName() + "stopScreenOffRunnable");
			filter.addAction(getPackageName() + ".mNOTICE_RESUME_ALL");
			filter.addAction(getPackageName() + ".mNOTICE_PAUSE_ALL");
			filter.addAction(getPackageName() + ".mREMOVE_ICON_ADD");
			filter.addAction(getPackageName() + ".mREMOVE_ICON_REMOVE");		
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(getPackageName() + ".mNOTICE_LISTENER_SERVICE");
			// Not exported, so other apps cannot send these actions to it, while system broadcasts
			// such as ACTION_SCREEN_ON are still delivered.
			ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			
			createNotificationChannel();
			C.setExpandIconList(this, true);
			requestNoticeBroadcast();
			
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	/**
	 * The overlay-permission notice in initialList posts on this channel, so on API 26 and later
	 * createNotificationChannel must have run first.
	 */
	private static final String CHANNEL_ID = "1";

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.app_name);
			String description = getString(R.string.permission_needed);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	/**
	 * Windows are removed and the receiver unregistered first, so no overlay outlives the service
	 * and no command can re-add one. The sensor listener is unregistered only if registerSensor
	 * ever obtained sm, and appHandler is closed last because the steps before it may log through
	 * it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			removeAllWindow();
			unregisterReceiver(receiver);
			
			if(sm != null) {
				sm.unregisterListener(listener);
			}
			
			appHandler.writeToFile("/BackupRecord.txt", "ServiceNotification>onDestroy>loaded");
			appHandler.close();
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Caches the WindowManager on first use; every window method calls this before its try block.
	 */
	private void checkWindowManager() {
		if(windowManager == null) {
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}
	}

	/**
	 * Filters in a fixed order: the service's own notices (such as the permission prompt), ongoing
	 * notices when the user hides them, and blocked apps. After that it decides on waking the
	 * screen, rebuilds the list and asks the receiver to add windows.
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification pStatusBarNotification) {
		try {
			if (pStatusBarNotification.getPackageName().equals(this.getPackageName())) {
				return;
			}	
			
			if (!isShowOnGoingNotice(pStatusBarNotification.isOngoing())) {
				return;
			}
			
			if(isBlockApp(pStatusBarNotification.getPackageName())) {
				appHandler.writeToFile("/BackupRecord.txt", "ServiceNotification>onNotificationPosted>!isMyNoticeApp: return");
				return;
			} 
			
			// The check runs before initialList, so it compares against the list built before this
			// post. If the same app still has an entry posted 3 minutes ago, no wake follows; if
			// its newest entry is 15 minutes old, or the list is still null, the sensor is
			// consulted.
			if (!isMyNoticeAppPending(pStatusBarNotification, SCREEN_ON_TIME_GAP)) {
				// the proximity sensor decides whether the screen is turned on
				registerSensor();
			} 
		
			// The whole list is rebuilt from getActiveNotifications rather than patched, so
			// grouping and filters are applied again to every notice.
			initialList();	
			
			// With noticeRefreshWindow false and a list that is now non-empty, updateNoticeList
			// does not rebuild again; it re-indexes and adds windows only for uids that have none.
			requestNoticeBroadcast();
	
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}

	
	/**
	 * Unlike a post, a removal trims the existing list by uid instead of rebuilding it.
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification pStatusBarNotification) {
		try {
			if (pStatusBarNotification.getPackageName().equals(this.getPackageName())) {
				return;
			}
			

			if (!isShowOnGoingNotice(pStatusBarNotification.isOngoing())) {
				return;
			}	
			
			
			// A removal that arrives within 200 ms of the newest listed post of the same app is
			// ignored, for example at 150 ms; at 250 ms it goes on to removeList.
			if (isMyNoticeAppPending(pStatusBarNotification, NEW_POST_TIME_GAP)) {
				return;
			}
			
			
			// isClickOnly is false, so the entry is dropped even when it is ongoing; removeList
			// also cancels any matching group summary and deletes the window and bitmap for this
			// uid.
			removeList(buildUid(pStatusBarNotification), "onNotificationRemoved", false);
			
			// Once nothing is pending, every cached notice bitmap in the image directory is
			// deleted, not only the one for this uid.
			if (mPendingNoticeList == null || mPendingNoticeList.isEmpty()) {
				removeAllBitmap();
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}	
	
	/**
	 * phone app, telecom app and apps that user set to ignore won't be saved to list
	 */
	private boolean isBlockApp(String pkg) {
		try {	
			if(pkg.equals("com.android.server.telecom")) {
				return true;
			}
			if(pkg.equals("com.android.phone")) {
				return true;
			}
			
			DataAppsSelection dataAppsSelection = new DataAppsSelection(this);
			List<InfoAppsSelection> mAppList = dataAppsSelection.getAllApps();
	
			
			if (mAppList == null || mAppList.size() == 0) {
				SharedPreferences shared = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
				shared.getBoolean("cNoticeOk", true);
				return false;
			}
			
			for (InfoAppsSelection mInfoAppsSelection : mAppList) {
				if (mInfoAppsSelection.getAppPkg().equals(pkg)) {
					return true;
				}
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
		return false;
	}		

	/**
	 *  Removals within this gap after a pending notice of the same app was posted are ignored
	 */
	private static final long NEW_POST_TIME_GAP = 200;
	/**
	 * Returns true when some list entry of the notice's package was posted less than gap
	 * milliseconds ago. A null list, a blocked package or any exception gives false. The scan runs
	 * from the last entry to the first and stops at the first match, though the direction does not
	 * change the result.
	 */
	private boolean isMyNoticeAppPending(StatusBarNotification pStatusBarNotification, long gap) {
		try {
			if(mPendingNoticeList != null) {
				if (isBlockApp(pStatusBarNotification.getPackageName())) {
					return false;
				}				
				
				int len = mPendingNoticeList.size();
				
 				for (int i = len; i > 0; i--) {
					if (mPendingNoticeList.get(i - 1).getAppPkg().equals(pStatusBarNotification.getPackageName())) {
						long oldPostTime = mPendingNoticeList.get(i - 1).getNoticePostTime();
						
						long curTime = System.currentTimeMillis();
						if((curTime - oldPostTime) < gap) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}

		return false;
	}	
	
	/**
	 * Non-ongoing notices always pass; ongoing ones pass only when cBoxShowOngoingApps is on, and
	 * it defaults to off.
	 */
	private boolean isShowOnGoingNotice(boolean isOnGoing) {
		SharedPreferences mSharedPreferences = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
		boolean isOnGoingOk = mSharedPreferences.getBoolean("cBoxShowOngoingApps", false);
		
		if (isOnGoingOk) {
			return true;
		} else {
			if(!isOnGoing) {
				return true;
			} else {
				return false;
			}
		}
	}	
	
	/**
	 * getDefaultSensor returns null on a device without a proximity sensor, and registerListener
	 * then returns false, so no reading arrives and this path never turns the screen on.
	 */
	private void registerSensor() {
		try {
			if (sm == null) {
				sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			}
			
			sm.registerListener(listener, sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	/**
	 * Sends the redraw command to this service's own receiver; requestFrom is 1 here, while
	 * removeList sends 2. Because it goes through the receiver, it is dropped while notices are
	 * paused.
	 */
	private void requestNoticeBroadcast() {
		try {
			Intent intent = new Intent(getPackageName() + ".mNOTICE_LISTENER_SERVICE");
			intent.putExtra("noticeCommand", "showNoticeAppsList");
			intent.putExtra("noticeRequestFrom", 1);
			intent.putExtra("noticeRefreshWindow", false);
			sendBroadcast(intent);
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	/**
	 * Acts only if cBoxTurnScreenOn is set and the screen is off. eTextScreenTimeOut is read in
	 * seconds, so the default 5 gives 5000 ms. After a further 500 ms the wake lock is taken for
	 * that time and releases itself, and turnOffScreen is rescheduled for the same delay. The
	 * removeCallbacks first means repeated posts restart the countdown instead of queuing several
	 * screen-offs.
	 */
	private void turnOnScreen() {
		try {
			SharedPreferences mSharedPreferences = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
			boolean isTurnOnScreen = mSharedPreferences.getBoolean("cBoxTurnScreenOn", false);
			final int screenTimeOut = mSharedPreferences.getInt("eTextScreenTimeOut", 5) * 1000;
			
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if(!pm.isScreenOn()) {
				if (isTurnOnScreen) {
					handler.postDelayed(new Runnable() {
						
						@SuppressLint("InvalidWakeLockTag")
						@Override
						public void run() {
							pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CNotice:" + ServiceNotification.class.getSimpleName()).acquire(screenTimeOut);
							handler.removeCallbacks(turnOffScreen);
							handler.postDelayed(turnOffScreen, screenTimeOut);
						}
					}, 500);
					
				}					
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	/**
	 * Places the remove-target overlay near the bottom centre. With TOP|LEFT gravity, x and y are
	 * offsets from the top-left corner: if C.dpToPx(this, 80) gives 240 on a 1080 by 1920 screen,
	 * x = 540 - 120 = 420 and y = 1920 - 240 = 1680.
	 */
	private WindowManager.LayoutParams windowParamRemoveIcon() {
		getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
		
		int overlayType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		// Apps targeting API 26 and later may only add overlays of type TYPE_APPLICATION_OVERLAY,
		// so this branch replaces the older type.
		if (C.isAndroid(Build.VERSION_CODES.O)) {
			overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		
		WindowManager.LayoutParams mWindowManagerLayoutParams = new WindowManager.LayoutParams();
		mWindowManagerLayoutParams.format = PixelFormat.RGBA_8888;
		mWindowManagerLayoutParams.type = overlayType;
		mWindowManagerLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowManagerLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowManagerLayoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWindowManagerLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		// bottom center fixed position
		int x = getResources().getDisplayMetrics().widthPixels / 2 - C.dpToPx(this, 80) / 2;
		int y = getResources().getDisplayMetrics().heightPixels - C.dpToPx(this, 80);
		mWindowManagerLayoutParams.x = x;
		mWindowManagerLayoutParams.y = y;	
		
		return mWindowManagerLayoutParams;
	}	
	
	/**
	 * The older types are chosen by cBoxCollapseFullIcon, which defaults to on and so to
	 * TYPE_SYSTEM_ERROR; the API 26 branch overrides both choices. NOT_FOCUSABLE leaves key input
	 * to the app underneath, and WATCH_OUTSIDE_TOUCH lets the view get outside-touch events. x and
	 * y are left at 0.
	 */
	private WindowManager.LayoutParams windowParamNotice() {
		SharedPreferences mSharedPreferences = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
		boolean isCollapseFullIcon = mSharedPreferences.getBoolean("cBoxCollapseFullIcon", true);
		
		int overlayType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		if (isCollapseFullIcon) {
			overlayType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		}
					
		if (C.isAndroid(Build.VERSION_CODES.O)) {
			overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		
		int flag = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;		
		if(C.isAndroid(Build.VERSION_CODES.KITKAT)) {
			flag = flag | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		}		
		
		WindowManager.LayoutParams mWindowManagerLayoutParams = new WindowManager.LayoutParams();
		mWindowManagerLayoutParams.format = PixelFormat.RGBA_8888;
		mWindowManagerLayoutParams.type = overlayType ;
		mWindowManagerLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowManagerLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowManagerLayoutParams.flags = flag;
		mWindowManagerLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		return mWindowManagerLayoutParams;
	}		
	
	
	/**
	 * Individual mode adds one FloatingNoticeIcon for each entry whose uid has no window yet, so
	 * an existing window is not rebuilt when its entry changes. An addView failure, such as a
	 * missing overlay permission, is logged and ends the loop, and the windows already added stay.
	 */
	private synchronized void addWindow() {
		checkWindowManager();
		try {		
			SharedPreferences mSharedPreferences = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
			boolean isSingleNoticeOk = mSharedPreferences.getBoolean("rBtnNoticeIndividualIcon", true);
			
			if (isSingleNoticeOk) {
				new NoticeListHandler(this);
			
				for (InfoAppsSelection mInfoNoticeAppsSelection : mPendingNoticeList) {
					String uid = C.getNoticeUniqueId(mInfoNoticeAppsSelection);
					if(isActiveWindow(uid)) {
						continue;
					}
					FloatingNoticeIcon mFloatingNoticeIcon = new FloatingNoticeIcon(this, windowManager, mInfoNoticeAppsSelection, mPendingNoticeList);
					windowManager.addView(mFloatingNoticeIcon, windowParamNotice());
					windowType.put(uid, mFloatingNoticeIcon);
				}
			} else {
				// A list view is built on every call but added only when no list window exists;
				// otherwise the existing window just receives the new list.
				FloatingNoticeList mFloatingNoticeList = new FloatingNoticeList(this, windowManager, mPendingNoticeList);
				String uid = mFloatingNoticeList.getClass().getSimpleName();
				
				if(windowType.containsKey(uid)) {
					FloatingNoticeList noticeListWindow = (FloatingNoticeList) windowType.get(uid);
					noticeListWindow.updatePendingNoticeList(mPendingNoticeList);
				} else {
					windowManager.addView(mFloatingNoticeList, windowParamNotice());
					windowType.put(uid, mFloatingNoticeList);
				}
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}


	/**
	 * The cached bitmap for uid is deleted even when no window exists under that key; title is
	 * only a caller label.
	 */
	private void removeWindow(String uid, String title) {
		checkWindowManager();
		try {
			if(windowType.containsKey(uid)) {
				windowManager.removeView(windowType.get(uid));
				windowType.remove(uid);
			}
			
			removeBitmap(uid);
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}	
	
	/**
	 * If a removeView throws partway through, the clear is skipped and the remaining entries stay
	 * in the map. The remove-target overlay is not part of windowType and is untouched.
	 */
	private void removeAllWindow() {
		checkWindowManager();
		try {
			for (Map.Entry<String, LinearLayout> icon : windowType.entrySet()) {
				if (icon != null) {
					LinearLayout mLinearLayout = icon.getValue();
					windowManager.removeView(mLinearLayout);
				}
			}
			
			windowType.clear();
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}	
	
	/**
	 * Without the overlay permission it posts a notice, always with id 0 so repeats replace it,
	 * that opens this package's overlay settings, and then returns with the old list untouched.
	 * Otherwise it builds a fresh list from getActiveNotifications, applying the same filters as
	 * onNotificationPosted plus the grouping rules, appends the 3-dots entry, reverses the list
	 * and drops windows whose uid is no longer listed.
	 */
	private void initialList() {
		try {		
			NotificationManagerCompat m = NotificationManagerCompat.from(this);
			boolean isSystemWindow = C.checkSystemWindowPermission(this);
			if(!isSystemWindow) {
				appHandler.writeToFile("/BackupRecord.txt", "ServiceNotification>initialList>checkSystemWindowPermission: " + isSystemWindow);
				
				try {
					Intent receiverIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					receiverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 and
					// later.
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, receiverIntent, PendingIntent.FLAG_IMMUTABLE);			
				
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(getString(R.string.system_window_permission_need));
					
					Notification openSystemWindowPermission = new NotificationCompat.Builder(this, CHANNEL_ID)
							.setSmallIcon(R.drawable.app_icon_small)
							.setContentTitle(getString(R.string.permission_needed))
							.setContentText(getString(R.string.system_window_permission_need))
							.setStyle(bigTextStyle)
							.setContentIntent(pendingIntent)
							.setAutoCancel(true)
							.setPriority(NotificationCompat.PRIORITY_DEFAULT)
							.build();
					m.notify(0, openSystemWindowPermission);
				} catch (Exception e) {
					// If building or posting the notice fails, a toast and
					// C.requestSystemWindowPermission are tried instead.
					e.printStackTrace();
					Toast.makeText(this, R.string.system_window_permission_need, Toast.LENGTH_LONG).show();
					C.requestSystemWindowPermission(this, "initialList");
				}
				return;
			}
			
			if(mPendingNoticeList != null) {
				// The old list object is emptied before being replaced, and the windows were given
				// that object, so any of them still holding it now sees it empty.
				mPendingNoticeList.clear();
			}
			mPendingNoticeList = new ArrayList<>();
			
			SharedPreferences mSharedPreferences = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
			// With grouping off, summaries are dropped and every child is listed on its own.
			boolean isGroupAppsOk = mSharedPreferences.getBoolean("cBoxGroupApps", true);
			
			StatusBarNotification mStatusBarNoticeAppDetailList[] = getActiveNotifications();
			if (mStatusBarNoticeAppDetailList != null) {
				for (StatusBarNotification mStatusBarNotice : mStatusBarNoticeAppDetailList) {
					if (mStatusBarNotice.getPackageName().equals(this.getPackageName())) {
						continue;
					}	
					
					if (!isShowOnGoingNotice(mStatusBarNotice.isOngoing())) {
						continue;
					}					
					
					if (isBlockApp(mStatusBarNotice.getPackageName())) {
						continue;
					}
					
					// Each notice dropped below also goes through removeWindow, so a window or
					// bitmap left from an earlier build disappears with it.
					String uid = buildUid(mStatusBarNotice);
					if(C.isAndroid(Build.VERSION_CODES.LOLLIPOP)) {
						// With grouping on, if C.getChildGroupCount gives 1 the summary is dropped
						// and its single child listed; if it gives 3, each child is dropped below
						// and only the summary is listed.
						if(C.isGroupSummary(mStatusBarNotice)) {
							if(!isGroupAppsOk) {
								removeWindow(uid, "initialList4");
								continue;
							}
							
							/**
							 * remove extra group summary when child notice is only 1
							 */
							String groupKey = C.getGroupKey(mStatusBarNotice);
							String targetPkg = mStatusBarNotice.getPackageName();
							if (C.getChildGroupCount(groupKey, targetPkg, mStatusBarNoticeAppDetailList) == 1) {
								removeWindow(uid, "initialList3");
								continue;
							}
							
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
								C.setSummaryContent(mStatusBarNotice, mStatusBarNoticeAppDetailList);
							}
						} else if(C.isGroupChild(mStatusBarNotice) && isGroupAppsOk) {
							/**
							 * when the group has 2 or more children, hide the individual child notice and show the summary instead
							 */
							String groupKey = C.getGroupKey(mStatusBarNotice);
							String targetPkg = mStatusBarNotice.getPackageName();						
							if(C.getChildGroupCount(groupKey, targetPkg, mStatusBarNoticeAppDetailList) >= 2) {
								removeWindow(uid, "initialList7");
								continue;
							}		
						}
					}

					// Anything that reaches here is converted and appended; addList logs its own
					// failures, so one bad notice does not stop the loop.
					addList(mStatusBarNotice);
				}
			}
			
			// Must run before the reverse, which is what moves the appended 3-dots entry to index
			// 0.
			add3DotsIcon();
			
			Collections.reverse(mPendingNoticeList);
			checkAndRemoveUnusedWindows();

		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	/**
	 * Converts one StatusBarNotification into an InfoAppsSelection and appends it to
	 * mPendingNoticeList. The uid is computed before any text is read because the icon files are
	 * saved under it. Title and text come from the extras on KITKAT and later, or from the ticker
	 * text before that.
	 */
	private void addList(StatusBarNotification mStatusBarNotice) {
		try {
			Notification mNotification = mStatusBarNotice.getNotification();	
			
			InfoAppsSelection mInfoNoticeAppsSelection = new InfoAppsSelection();
			mInfoNoticeAppsSelection.setAppPkg(mStatusBarNotice.getPackageName());
			mInfoNoticeAppsSelection.setAppTag(mStatusBarNotice.getTag());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				mInfoNoticeAppsSelection.setAppKey(mStatusBarNotice.getKey()); // 21
				mInfoNoticeAppsSelection.setGroupKey(mStatusBarNotice.getGroupKey()); // 20
			}
			mInfoNoticeAppsSelection.setId(mStatusBarNotice.getId());	
			
			String noticeTitle = null;
			String noticeContent = "";
			

			String noticeUniqueId = C.getNoticeUniqueId(mInfoNoticeAppsSelection);
			if (C.isAndroid(Build.VERSION_CODES.KITKAT)) {
				StringBuilder inboxStyleAll = null;
				Bundle extras = mNotification.extras;
				
				try {
					// A missing title makes toString throw, and the empty catch leaves noticeTitle
					// null; the same holds for the text below, which stays "".
					noticeTitle = extras.get(Notification.EXTRA_TITLE).toString();
				} catch (Exception e) {
					
				}
				
				try {
					noticeContent = extras.get(Notification.EXTRA_TEXT).toString();
				} catch (Exception e) {
					
				}
				
				/**
				 * inbox style: join all text lines, otherwise use the big text
				 */
				try {
					if (extras.getString(Notification.EXTRA_TEMPLATE, "").equals(Notification.InboxStyle.class.getName())
							&& extras.containsKey(Notification.EXTRA_TEXT_LINES)) {
						CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
						
						inboxStyleAll = new StringBuilder();
						if (messages != null) {
							for (CharSequence one : messages) {
								inboxStyleAll.append(one).append("\n");
							}
						}
					} else if (C.isAndroid(Build.VERSION_CODES.LOLLIPOP)) {
						// When the big-text extra is absent, toString throws and the catch leaves
						// inboxStyleAll null.
						inboxStyleAll = new StringBuilder(extras.get(Notification.EXTRA_BIG_TEXT).toString());
					}
					
					if (extras.containsKey(Notification.EXTRA_TITLE_BIG)) {
						noticeTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG, noticeTitle).toString();
					}
				} catch (Exception e) {
					
				}
				
				/**
				 * the collected text is used only when it is longer than 3 characters
				 */
				if (inboxStyleAll != null && inboxStyleAll.length() > 3) {
					// The check counts the trailing newlines: a single inbox line "ok" becomes
					// "ok\n", length 3, so the plain text is kept, while "okay\n" has length 5 and
					// is used, trimmed to "okay".
					noticeContent = inboxStyleAll.toString().trim();
				}

				try {
					boolean isLargeIcon = false;
					try {
						if (C.isAndroid(Build.VERSION_CODES.M)) {
							Icon android6LargeIcon = mStatusBarNotice.getNotification().getLargeIcon();
							if(android6LargeIcon != null) {
								// The cast fails for a drawable that is not a BitmapDrawable; the
								// catch then leaves isLargeIcon false so the extras are tried.
								BitmapDrawable android6BitmapDrawable = (BitmapDrawable) android6LargeIcon.loadDrawable(this);
								Bitmap android6Bitmap = android6BitmapDrawable.getBitmap();
								
								C.saveImageFileDir(this, appHandler, android6Bitmap, noticeUniqueId);
								isLargeIcon = true;
							}
						}
					} catch (Exception e) {
						// fall back to the icons in the extras
					}
					
					if (!isLargeIcon) {
						Bitmap largeIcon = null;
						
						/**
						 * for messaging notices, prefer the icon of the messaging person
						 */
						if (C.isAndroid(Build.VERSION_CODES.P)) {
							Person noticeMessagingUser = extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON);
							if(noticeMessagingUser != null) {
								try {
									Icon android9LargeIcon = noticeMessagingUser.getIcon();
									if(android9LargeIcon != null) {
										BitmapDrawable android9BitmapDrawable = (BitmapDrawable) android9LargeIcon.loadDrawable(this);
										largeIcon = android9BitmapDrawable.getBitmap();
									}
								} catch (Exception e) {
									
								}
							}
						}

						if (largeIcon == null) {
							// Used only when neither the large icon nor a messaging person's icon
							// gave a bitmap; EXTRA_LARGE_ICON_BIG is the last choice, and
							// largeIcon may still be null when passed on.
							largeIcon = getBitmap(extras, Notification.EXTRA_LARGE_ICON, mStatusBarNotice.getPackageName());
						}
						
						if (largeIcon == null) {
							largeIcon = getBitmap(extras, Notification.EXTRA_LARGE_ICON_BIG, mStatusBarNotice.getPackageName());
						}
						
						C.saveImageFileDir(this, appHandler, largeIcon, noticeUniqueId);
					}

					// Runs for every notice on this path, so the same package can be looked up
					// once per notice.
					saveAppIconFromGooglePlay(mStatusBarNotice.getPackageName(), noticeUniqueId);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				if (mNotification.tickerText != null) {
					noticeContent = mNotification.tickerText.toString();
				}	
				
				if (mNotification.largeIcon != null) {
					C.saveImageFileDir(this, appHandler, mNotification.largeIcon, noticeUniqueId);
				}
			}
			
			mInfoNoticeAppsSelection.setNoticeContent(noticeContent);
			
			
			RemoteViews mRemoteViews = mStatusBarNotice.getNotification().contentView;
			if (mRemoteViews != null) {
				mInfoNoticeAppsSelection.setRemoteView(mRemoteViews);
			}
			
			RemoteViews mBigRemoteViews = mStatusBarNotice.getNotification().bigContentView;
			if (mBigRemoteViews != null) {
				mInfoNoticeAppsSelection.setBigRemoteView(mBigRemoteViews);
			}
			
			if (C.isAndroid(Build.VERSION_CODES.LOLLIPOP)) {
				mInfoNoticeAppsSelection.setExtraTemplate(mStatusBarNotice.getNotification().extras.getString(Notification.EXTRA_TEMPLATE));
			}
			
			mInfoNoticeAppsSelection.setNoticePostTime(mStatusBarNotice.getPostTime());
			mInfoNoticeAppsSelection.setNoticeTitle(noticeTitle);		
			// number is the count the posting app set on the notification.
			mInfoNoticeAppsSelection.setNoticePostCount(mNotification.number);
			mInfoNoticeAppsSelection.setPi(mNotification.contentIntent);
			mInfoNoticeAppsSelection.setOnGoingNotice(mStatusBarNotice.isOngoing());	
			mInfoNoticeAppsSelection.setGroupSummary(C.isGroupSummary(mStatusBarNotice));
			
			// The whole actions array is kept for runActionPendingIntent, which later finds an
			// action by title. actionTitle and actionIcon are always appended together, so their
			// indexes stay aligned.
			Notification.Action[] actions = mNotification.actions;
			ArrayList<String> actionTitle = new ArrayList<String>();
			ArrayList<Integer> actionIcon = new ArrayList<Integer>();

			if (actions != null) {
				int count = actions.length;
				for (Notification.Action item : actions) {
					if (count < 0) { break; }
					if (C.isAndroid(Build.VERSION_CODES.KITKAT_WATCH)) {
						RemoteInput[] mRemoteInputs = item.getRemoteInputs();		
						if (mRemoteInputs != null) {
							for (RemoteInput mRemoteInput : mRemoteInputs) {
								boolean isAvailable = mRemoteInput.getAllowFreeFormInput();
								// An action with a free-form remote input is recorded through
								// setAllowDirectInput rather than in the button lists, and a reply
								// typed for it is later sent by sendDirectReply.
								if (isAvailable) {
									mInfoNoticeAppsSelection.setAllowDirectInput(item.title.toString());
								} else {
									actionTitle.add(item.title.toString());
									actionIcon.add(item.icon);
								}
							}
						} else {
							actionTitle.add(item.title.toString());
							actionIcon.add(item.icon);
						}
					} else {
						actionTitle.add(item.title.toString());
						actionIcon.add(item.icon);							
					}
					count -= 1;
				}
			}
			mInfoNoticeAppsSelection.setActions(actions);
			mInfoNoticeAppsSelection.setActionTitle(actionTitle);
			mInfoNoticeAppsSelection.setActionIcon(actionIcon);
			
			mPendingNoticeList.add(mInfoNoticeAppsSelection);
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	/**
	 * With a null value under key, the Drawable step throws a NullPointerException, and so does
	 * the Icon step, while the last cast of null succeeds, so null is returned. A Drawable with no
	 * intrinsic size, reporting -1, makes createBitmap throw and falls through the same way.
	 */
	private Bitmap getBitmap(Bundle extras, String key, String pkg) {
		try {
			if(extras == null) {
				return null;
			}
 			
			// Three forms are tried in turn under the given key: a Drawable drawn onto a bitmap of
			// its intrinsic size, then an Icon, then a Bitmap. Null extras give null.
			Drawable mDrawable = (Drawable)extras.getParcelable(key);
			Bitmap largeIcon = Bitmap.createBitmap(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		    Canvas mCanvas = new Canvas(largeIcon);
		    mDrawable.setBounds(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
		    mDrawable.draw(mCanvas);
		    return largeIcon;
		} catch (Exception e1) {
			try {
				BitmapDrawable android6BitmapDrawable = (BitmapDrawable) ((Icon) extras.getParcelable(key)).loadDrawable(this);
				Bitmap android6Bitmap = android6BitmapDrawable.getBitmap();
			    return android6Bitmap;
			} catch (Exception e2) {
				try {
					return (Bitmap) (extras.getParcelable(key));					
				} catch (Exception e3) {
					
				}
			}	
		}
		
		return null;
	}	
	
	/**
	 * Adds nothing unless individual mode and cBox3DotsIcon are both on and at least one notice is
	 * listed. The post count is the number of real entries at that moment, so with 4 notices the
	 * entry shows 4 and the list grows to 5.
	 */
	private void add3DotsIcon() {
		SharedPreferences mSharedPreferences = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
		boolean isIndividualNoticeOk = mSharedPreferences.getBoolean("rBtnNoticeIndividualIcon", true);
		boolean is3DotsIconOk = mSharedPreferences.getBoolean("cBox3DotsIcon", false);
		

		if (!isIndividualNoticeOk) {
			return;
		}
		
		if (!is3DotsIconOk) {
			return;
		}
		
		if(mPendingNoticeList.size() == 0) {
			return;
		}
		
		try {
			InfoAppsSelection mInfoNoticeAppsSelection = new InfoAppsSelection();
			mInfoNoticeAppsSelection.setAppPkg(INDIV_HIDE_ICON_UID);
			mInfoNoticeAppsSelection.setAppKey(INDIV_HIDE_ICON_UID);
			mInfoNoticeAppsSelection.setAppTag(INDIV_HIDE_ICON_UID);
			mInfoNoticeAppsSelection.setGroupKey(INDIV_HIDE_ICON_UID);
			mInfoNoticeAppsSelection.setId(0);	
			mInfoNoticeAppsSelection.setNoticePostCount(mPendingNoticeList.size());
			
			// If the resource is not a BitmapDrawable, the cast throws and the catch skips the
			// entry.
			BitmapDrawable icon = (BitmapDrawable) this.getResources().getDrawable(R.drawable.app_icon_3_dots);
			C.saveImageFileDir(this, appHandler, icon.getBitmap(), INDIV_HIDE_ICON_UID);
			
			mPendingNoticeList.add(mInfoNoticeAppsSelection);
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	/**
	 * When only the 3-dots entry is left, the list is emptied and its window removed, so the icon
	 * never shows for zero notices.
	 */
	private void checkAndRemove3DotsIcon() {
		try {
			if(mPendingNoticeList.size() == 1 && mPendingNoticeList.get(0).getAppPkg().equals(INDIV_HIDE_ICON_UID)) {
				mPendingNoticeList.clear();
				removeWindow(INDIV_HIDE_ICON_UID, "checkAndRemove3DotsIcon");
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}

	/**
	 * An empty uid clears everything; clearAllSavedText runs before the list is cleared because it
	 * iterates the list. Any other uid removes each matching entry and cancels its notice, by key
	 * on API 21 and later, otherwise by package, tag and id. A null uid throws at equals and is
	 * only logged.
	 */
	private synchronized void removeList(String uid, String title, boolean isClickOnly) {
		try {
			if(mPendingNoticeList != null) {
				
				if (uid.equals("")) {
					removeAllBitmap();
					// cancelAllNotifications asks the system to clear every dismissible
					// notification of all apps, not only the listed ones.
					cancelAllNotifications();
					clearAllSavedText();
					mPendingNoticeList.clear();
					removeAllWindow();
					
					Intent intent = new Intent(getPackageName() + ".mNOTICE_LISTENER_SERVICE");
					intent.putExtra("noticeCommand", "showNoticeAppsList");
					intent.putExtra("noticeRequestFrom", 2);
					intent.putExtra("noticeRefreshWindow", false);
					sendBroadcast(intent);
				} else {

					Iterator<InfoAppsSelection> iterator = mPendingNoticeList.iterator();
					while(iterator.hasNext()) {
						InfoAppsSelection mInfoNoticeAppsSelection = iterator.next();
						String pkg = mInfoNoticeAppsSelection.getAppPkg();
						String key = mInfoNoticeAppsSelection.getAppKey();
						long postTime = mInfoNoticeAppsSelection.getNoticePostTime();
						boolean isOnGoing = mInfoNoticeAppsSelection.isOnGoingNotice();
						String tag = mInfoNoticeAppsSelection.getAppTag();
						int id = mInfoNoticeAppsSelection.getId();
						

						String noticeUniqueId = C.getNoticeUniqueId(mInfoNoticeAppsSelection);
						if (noticeUniqueId.equals(uid)) {
							C.removeEditText(this, mInfoNoticeAppsSelection);
							
							// Runs before cancelNotification because it looks the notice's group
							// up among getActiveNotifications.
							checkAndRemoveGroupSummaryNotice(uid);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
								cancelNotification(key);
							} else {
								cancelNotification(pkg, tag, id);
							}
							
							/**
							 * when triggered by a click, ongoing notices stay in the list
							 */
							if(isClickOnly) {
								if (!isOnGoing) {
									iterator.remove();
								}
							} else {
								iterator.remove();
							}

							removeWindow(uid, "removeList");
							
							checkAndRemove3DotsIcon();
							
							Intent intent = new Intent(getPackageName() + ".mNOTICE_LISTENER_SERVICE");
							intent.putExtra("noticeCommand", "showNoticeAppsList");
							intent.putExtra("noticeRequestFrom", 2);
							intent.putExtra("noticeRefreshWindow", false);
							sendBroadcast(intent);
						}
					}
				}
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	private void removeBitmap(String uid) {
		try {
			// The file name is uid plus the .pg_c_notice suffix, under the directory from
			// C.getImageFileDir; a missing file is skipped and the delete result is not checked.
			File imgDirFile = new File(C.getImageFileDir(this), "/" + uid + ".pg_c_notice");
			if (imgDirFile.exists()) {
				imgDirFile.delete();
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}	
	
	/**
	 * Deletes every file in the image directory whose path contains the suffix; if listFiles
	 * returns null, the loop throws and the error is logged.
	 */
	private void removeAllBitmap() {
		try {
			File imgDirFile = new File(C.getImageFileDir(this));
			if (imgDirFile.exists()) {
				File[] allFiles = imgDirFile.listFiles();
				for(File one : allFiles) {
					if(one.getAbsolutePath().contains(".pg_c_notice")) {
						one.delete();
					}
				}
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}	
	
	/**
	 * C.clearAllEditText is called once per listed entry, so with an empty list it is not called
	 * at all.
	 */
	private void clearAllSavedText() {
		try {
			for(InfoAppsSelection mInfoNoticeAppsSelection : mPendingNoticeList) {
				C.clearAllEditText(this);
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	
	/**
	 * Builds a temporary entry from the package, tag, key on API 21 and later, and id, and returns
	 * C.getNoticeUniqueId of it; callers compare the result with entry uids and window keys.
	 */
	private String buildUid(StatusBarNotification mStatusBarNotice) {
		InfoAppsSelection mInfoNoticeAppsSelection = new InfoAppsSelection();
		mInfoNoticeAppsSelection.setAppPkg(mStatusBarNotice.getPackageName());
		mInfoNoticeAppsSelection.setAppTag(mStatusBarNotice.getTag());
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mInfoNoticeAppsSelection.setAppKey(mStatusBarNotice.getKey()); // 21
		}
		mInfoNoticeAppsSelection.setId(mStatusBarNotice.getId());	
		String uid = C.getNoticeUniqueId(mInfoNoticeAppsSelection);
		
		return uid;
	}	
	
	/**
	 * when notice is removed by manually, or other methods, system windows might remain, so remove those unused windows to prevent from blocking
	 */
	private void checkAndRemoveUnusedWindows() {
		checkWindowManager();
		try {
			List<String> removeUid = new ArrayList<String>();
			
			for (Map.Entry<String, LinearLayout> icon : windowType.entrySet()) {
				String uid = icon.getKey();
				
				boolean isActive = false;
				// The window is kept when any entry's uid equals its key; the scan does not stop
				// at the first match.
				for (InfoAppsSelection mInfoNoticeAppsSelection : mPendingNoticeList) {
					String currentUid = C.getNoticeUniqueId(mInfoNoticeAppsSelection);
					if (currentUid.equals(uid)) {
						isActive = true;
					}
				}
				
				if (!isActive) {
					removeUid.add(uid);
				}
			}	
			
			// windows are removed after the loop, as removeWindow changes windowType
			for(String uid : removeUid) {
				removeWindow(uid, "checkAndRemoveUnusedWindows");
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}
	
	/**
	 * after one of group notice is removed, remove group summary
	 */
	private void checkAndRemoveGroupSummaryNotice(String uid) {
		// Nothing is cancelled when no summary matches; any exception, such as a null result from
		// getActiveNotifications, ends the method silently.
		try {
		StatusBarNotification mStatusBarNoticeAppDetailList[] = getActiveNotifications();
		
		SharedPreferences mSharedPreferences = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
		boolean isGroupAppsOk = mSharedPreferences.getBoolean("cBoxGroupApps", true);
		
		String pkg = "";
		String group = "";
		String overrideGroupKey = "";
		String groupKey = "";
		// Only on API 24+ is the matching notice found. If no active notice has this uid, the
		// four values stay empty.
		for (StatusBarNotification one : mStatusBarNoticeAppDetailList) {
			if(C.isAndroid(Build.VERSION_CODES.N)) {
				String currentUid = buildUid(one);
				if(uid.equals(currentUid)) {
					pkg = one.getPackageName();
					group = one.getNotification().getGroup();
					overrideGroupKey = one.getOverrideGroupKey();
					groupKey = one.getGroupKey();
				}
			}
		}
		
		for(StatusBarNotification one : mStatusBarNoticeAppDetailList) {
			// Every active summary of the same app that shares the group, the override group key or
			// the group key is cancelled, and only while grouping is on.
			if(C.isAndroid(Build.VERSION_CODES.N) && isGroupAppsOk) {
				if(C.isGroupSummary(one) && pkg.equals(one.getPackageName())) {
					if(group.equals(one.getNotification().getGroup())) {
						cancelNotification(one.getKey());
					} else if(overrideGroupKey != null && overrideGroupKey.equals(one.getOverrideGroupKey())) {
						cancelNotification(one.getKey());
					} else if(groupKey.equals(one.getGroupKey())) {
						cancelNotification(one.getKey());
					}
				}
			}
		}
		} catch (Exception e) {
		}
	}
	
	/**
	 * True when windowType already holds a window keyed by uid, which makes addWindow skip that
	 * entry.
	 */
	private boolean isActiveWindow(String uid) {
		try {
			for (Map.Entry<String, LinearLayout> icon : windowType.entrySet()) {
				String windowUid = icon.getKey();
				if(windowUid.equals(uid)) {
					return true;
				} 
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
		return false;
	}
	
	private void checkAndRemoveChildGroupNotice(String uid) {

	}
	
	/**
	 * Caches the store's icon and name of the package under pkg + "APP_IMG", where the windows
	 * look for them; a failed lookup leaves the windows to their own fallback.
	 */
	private void saveAppIconFromGooglePlay(final String pkg, final String uniqueId) {
		// success caches the fetched bitmap and name; failed only logs the package and message.
		new AppIconHandler(new AppIconHandler.AppIconCallBack() {
			@Override
			public void success(AppIconHandler.PlayApp playApp) {
				C.saveImageFileDir(ServiceNotification.this, appHandler, playApp.getBitmap(), pkg + C.APP_IMG);
				C.saveAppName(ServiceNotification.this, pkg, playApp.getAppName());
			}

			@Override
			public void failed(String errorMessage) {
				Log.e("saveAppIconFromGooglePlay", pkg + ": " + errorMessage);
			}
		}).execute(pkg);
	}
	
	/**
	 * All commands for this service arrive here. The plain actions handle the screen-off timer,
	 * pause and resume, and the remove-target overlay. mNOTICE_LISTENER_SERVICE carries a
	 * noticeCommand extra; a missing command makes the switch throw and the error is only logged.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				String pkg = context.getPackageName();
				
				if (action.equals(pkg + "stopScreenOffRunnable")) {
					handler.removeCallbacks(turnOffScreen);
				} else if (action.equals(pkg + ".mNOTICE_RESUME_ALL")) {
					// Resuming clears the flag and requests a redraw; pausing removed every
					// window, and a non-empty list is not rebuilt on resume, so addWindow re-adds
					// a window for each listed entry.
					isPauseNotice = false;
					requestNoticeBroadcast();
				} else if (action.equals(pkg + ".mNOTICE_PAUSE_ALL")) {
					SharedPreferences mSharedPreferences = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
					boolean isPauseOk = mSharedPreferences.getBoolean("cBoxClockerHide", false);
					if(isPauseOk) {
						isPauseNotice = true;
						removeAllWindow();
					}
				} else if (action.equals(pkg + ".mREMOVE_ICON_ADD")) {
					if (floatingRemoveNotice == null) {
						floatingRemoveNotice = new FloatingRemoveNotice(context);
						// Uses windowManager directly and relies on an earlier window method
						// having set it through checkWindowManager.
						windowManager.addView(floatingRemoveNotice, windowParamRemoveIcon());
					}
				} else if (action.equals(pkg + ".mREMOVE_ICON_REMOVE")) {
					if (floatingRemoveNotice != null) {
						windowManager.removeView(floatingRemoveNotice);
						floatingRemoveNotice = null;
					}
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					requestNoticeBroadcast();
				} else if(action.equals(pkg + ".mNOTICE_LISTENER_SERVICE")) {
					String command = intent.getStringExtra("noticeCommand");

					switch (command) {
						case "runPendingIntent":
							runPendingIntent(intent);
							break;
						case "runActionPendingIntent":
							runActionPendingIntent(context, intent);
							break;
						case "clearAllNotice":
							clearAllNotice();
							break;
						case "clearSingleNotice":
							clearNotice(intent);
							break;
						case "showNoticeAppsList":
							SharedPreferences mSharedPreferences = getSharedPreferences("com.quasatec.notice.Pref", MODE_PRIVATE);
							boolean isShowWindow = mSharedPreferences.getBoolean("cBoxClockerHide", false);
							// Pause takes effect only while cBoxClockerHide is also on; turning
							// that preference off lets redraws through again even if isPauseNotice
							// is still true.
							if(isPauseNotice && isShowWindow) {
								return;
							}
							updateNoticeList(context, intent);
							break;
					}
				}
			} catch (Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}
		
		// Finds the first entry with the given uid and sends its content intent, then removes it
		// as a click, so an ongoing entry stays listed. An entry without an intent is left alone.
		// A cancelled intent falls back to launching the app by package.
		private void runPendingIntent(Intent intent) {
			String uid = intent.getStringExtra("noticeUId");
			long postTime = intent.getLongExtra("noticePostTime", -1);
			
			if (uid == null) { return; }
			
			InfoAppsSelection mInfoNoticeAppsSelection = null;
			if(mPendingNoticeList == null || mPendingNoticeList.size() == 0) {
				
			} else {
				try {
					for (InfoAppsSelection one : mPendingNoticeList) {
						String noticeUniqueId = C.getNoticeUniqueId(one);
						if(noticeUniqueId.equals(uid)) {
							mInfoNoticeAppsSelection = one;
							PendingIntent pi = mInfoNoticeAppsSelection.getPi();
							
							if(pi == null) {
								return;
							}
							
							pi.send();
							removeList(uid, "runPendingIntent", true);
							return;
						}
					}
				} catch (PendingIntent.CanceledException e) {
					if (mInfoNoticeAppsSelection != null) {
						launchAppFromPkg(mInfoNoticeAppsSelection);
					} else {
						Toast.makeText(ServiceNotification.this, ServiceNotification.this.getString(R.string.no_action_found), Toast.LENGTH_LONG).show();
					}
					appHandler.saveErrorLog("runPendingIntent pkg error: " + mInfoNoticeAppsSelection.getAppPkg(), e);
				}
			}
		}		
		
		// Finds the entry by uid and then the action whose title equals the given title. A
		// free-form action with a non-null message gets a direct reply; otherwise the action's own
		// intent is sent if it has one. Either success removes the entry as a click. Any exception
		// launches the app if an entry was matched, or shows a toast.
		private void runActionPendingIntent(Context context, Intent intent) {
			String uid = intent.getStringExtra("noticeUId");
			String title = intent.getStringExtra("actionPendingIntentTitle");
			String message = intent.getStringExtra("actionPendingIntentMsg");
			long postTime = intent.getLongExtra("noticePostTime", -1);
			
			if (uid == null) { return; }
			if (title == null) { return; }
			
			InfoAppsSelection mInfoNoticeAppsSelection = null;
			if(mPendingNoticeList == null || mPendingNoticeList.size() == 0) {
				
			} else {
				try {
					for (InfoAppsSelection one : mPendingNoticeList) {
						String noticeUniqueId = C.getNoticeUniqueId(one);
						if(noticeUniqueId.equals(uid)) {
							Notification.Action[] actions = one.getActions();

							if (actions == null) { return; }
							int len = actions.length;
							for (Notification.Action item : actions) {
								if (len < 0) { break; }
								if (item.title.toString().equals(title)) {
									mInfoNoticeAppsSelection = one;
									if (C.isAndroid(Build.VERSION_CODES.KITKAT_WATCH)) {
										RemoteInput[] mRemoteInputs = item.getRemoteInputs();
										
										if (mRemoteInputs != null) {
											for (RemoteInput mRemoteInput : mRemoteInputs) {
												boolean isAvailable = mRemoteInput.getAllowFreeFormInput();
												if (isAvailable) {
													// With a null message, a free-form action falls
													// through to actionIntent and is sent without reply
													// text.
													if (message != null) {
														sendDirectReply(context, item, mRemoteInputs, mRemoteInput, message);
														removeList(C.getNoticeUniqueId(one), "runActionPendingIntent", true);
														return;
													}
												}
											}										
										}
									}
									
									if (actionIntent(item)) {
										removeList(C.getNoticeUniqueId(one), "runActionPendingIntent", true);
										return;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					if (mInfoNoticeAppsSelection != null) {
						launchAppFromPkg(mInfoNoticeAppsSelection);
					} else {
						Toast.makeText(ServiceNotification.this, ServiceNotification.this.getString(R.string.no_action_found), Toast.LENGTH_LONG).show();
					}
					appHandler.saveErrorLog("pkg: " + mInfoNoticeAppsSelection.getAppPkg(), e);
				}
			}
		}

		private boolean actionIntent(Notification.Action item) throws Exception {
			PendingIntent pi = item.actionIntent;
			if (pi == null) {
				return false;
			} else {
				pi.send();
				return true;
			}
		}
		
		// Only the chosen input's result key gets the message; addResultsToIntent attaches the
		// results bundle for the action's inputs to the fill-in intent, which send merges into the
		// action's PendingIntent.
		private void sendDirectReply(Context context, Notification.Action item, RemoteInput[] mRemoteInputs, RemoteInput mRemoteInput, String message) throws PendingIntent.CanceledException {
			Intent mIntent = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putCharSequence(mRemoteInput.getResultKey(), message);
			RemoteInput.addResultsToIntent(mRemoteInputs, mIntent, mBundle);
			item.actionIntent.send(context, 0, mIntent);
		}	
		
		private void clearAllNotice() {
			// The empty uid selects removeList's clear-all branch, which also cancels every
			// dismissible notification in the system.
			removeList("", "clearAllNotice", false);
		}
	
		private void clearNotice(Intent intent) {
			String uid = intent.getStringExtra("noticeUId");
			removeList(uid, "clearNotice", false);
		}
		
		// With refresh true, every window is removed and the list rebuilt. With refresh false, the
		// list is rebuilt only when it is null or empty. For example, after removeList leaves 3
		// entries, no rebuild happens, the entries are indexed 0 to 2, and addWindow adds only
		// missing windows. An empty result removes all windows.
		private void updateNoticeList(Context context, Intent intent) {
			try {
				int from = intent.getIntExtra("noticeRequestFrom", -1);
				boolean isRefresh = intent.getBooleanExtra("noticeRefreshWindow", false);	
				
				if(isRefresh) {
					removeAllWindow();
					initialList();
				} else {
					if(mPendingNoticeList == null || mPendingNoticeList.size() == 0) {
						initialList();
					}
				}

				if(mPendingNoticeList == null || mPendingNoticeList.size() == 0) {
					removeAllWindow();
				} else {
					reIndexNoticeId();
					addWindow();
				}
			} catch (Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}
	
		// getLaunchIntentForPackage returns null for a package with no launcher activity; the call
		// on it then throws, and the catch shows the toast.
		private void launchAppFromPkg(InfoAppsSelection mInfoNoticeAppsSelection) {
			try {
				Intent i = getPackageManager().getLaunchIntentForPackage(mInfoNoticeAppsSelection.getAppPkg());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(i);
				
				String uid = C.getNoticeUniqueId(mInfoNoticeAppsSelection);
				removeList(uid, "launchAppFromPkg", true);
			} catch (Exception e) {
				Toast.makeText(ServiceNotification.this, ServiceNotification.this.getString(R.string.no_action_found), Toast.LENGTH_LONG).show();
				appHandler.saveErrorLog(ServiceNotification.class.getSimpleName() + ">launchAppFromPkg", e);
			}
		}
		
		// Each entry's index becomes its list position, so after initialList the 3-dots entry, if
		// present, has index 0.
		private void reIndexNoticeId() {
			if(mPendingNoticeList != null) {
				for(int i = 0; i < mPendingNoticeList.size(); i++) {
					mPendingNoticeList.get(i).setNoticeIndex(i);
				}
			}
		}
	};	
}
