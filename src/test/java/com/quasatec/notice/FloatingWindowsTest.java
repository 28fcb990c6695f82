/*
 * Robolectric tests of the floating notice windows the listener service shows. Each test posts
 * notifications through ServiceNotificationTest.post, then taps, drags, swipes or clicks the
 * windows. It checks started activities, broadcasts, prefs and which notices are still active.
 * setUp allows overlay drawing, starts the service and installs a package labelled Chat, so app
 * names resolve for that package. Windows are looked up again after each post instead of being
 * kept, because a new post for a package can give it a new window object.
 */
package com.quasatec.notice;

import static com.quasatec.notice.ServiceNotificationTest.notice;
import static com.quasatec.notice.ServiceNotificationTest.post;
import static com.quasatec.notice.ServiceNotificationTest.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.DataAppsSelection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowsTest {
	private static final String CHAT = "com.example.chat";
	private Application app;
	private SharedPreferences prefs;
	private ServiceNotification service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
		ShadowSettings.setCanDrawOverlays(true);
		service = ServiceNotificationTest.startService();
		PackageInfo chat = new PackageInfo();
		chat.packageName = CHAT;
		chat.applicationInfo = new ApplicationInfo();
		chat.applicationInfo.packageName = CHAT;
		chat.applicationInfo.nonLocalizedLabel = "Chat";
		shadowOf(app.getPackageManager()).installPackage(chat);
	}

	/**
	 * Builds one MotionEvent in the view's own coordinates, dispatches it, recycles it and then
	 * idles. Anything the touch posts runs before the caller checks state.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		Host.idle(0);
	}

	/**
	 * A down and an up at the same point with no move between count as a tap rather than a drag.
	 */
	private static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_UP, 5, 5);
	}

	/**
	 * Finds the icon window whose notice came from pkg. The first match wins, and null means no
	 * window is shown for that package, as after a block or a removal.
	 */
	private static FloatingNoticeIcon icon(String pkg) {
		for (FloatingNoticeIcon icon : windows(FloatingNoticeIcon.class)) {
			if (icon.infoApp.getAppPkg().equals(pkg)) {
				return icon;
			}
		}
		return null;
	}

	/**
	 * In an icon window, child 0 is the notice's own side entry. In the list window child 0 is not
	 * a notice: three notices give four children, and notices start at 1.
	 */
	private static View sideIcon(BaseFloating window, int position) {
		return window.lytSideIcons.getChildAt(position);
	}

	/**
	 * Depth-first search in child order for a TextView whose text equals the string exactly; it
	 * returns the first hit, or null.
	 */
	private static TextView text(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by key against the service's current list, so a notice cancelled through any path
	 * reads as inactive.
	 */
	private boolean isActive(StatusBarNotification notice) {
		for (StatusBarNotification active : service.getActiveNotifications()) {
			if (active.getKey().equals(notice.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every intent here uses request code 0, yet each stays a distinct PendingIntent because
	 * Intent.filterEquals compares the data URI. The page URI also lets a test tell by data string
	 * which intent was launched.
	 */
	private PendingIntent opens(String page) {
		return PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(page)), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * A tap on the side entry hides the side icons and opens the popup with the app name, title
	 * and text. A click on the content launches the notice's intent, removes every window and
	 * cancels the notice.
	 */
	@Test
	public void tapOpensThePopupWhoseContentOpensTheNotice() {
		StatusBarNotification ann = post(service, CHAT, 1, notice("Ann", "Hello").setContentIntent(opens("chat://ann")).build());
		FloatingNoticeIcon icon = icon(CHAT);

		tap(sideIcon(icon, 0));
		assertEquals(View.GONE, icon.lytSideIcons.getVisibility());
		assertEquals("Chat", ((TextView) icon.findViewById(R.id.txtPostAppName)).getText().toString());
		assertNotNull(text(icon.lytNoticeInfoContent, "Ann"));
		assertNotNull(text(icon.lytNoticeInfoContent, "Hello"));

		icon.lytNoticeInfoContent.getChildAt(0).performClick();
		Host.idle(0);

		assertEquals("chat://ann", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(windows().isEmpty());
		assertFalse(isActive(ann));
	}

	/**
	 * An ongoing notice, shown because cBoxShowOngoingApps is on, launches its intent and keeps
	 * its window. A notice whose PendingIntent is already cancelled launches the app's launcher
	 * activity instead, and its window goes. The test registers that launcher activity itself.
	 */
	@Test
	public void openingAnOngoingNoticeKeepsItAndACancelledOneLaunchesItsApp() {
		prefs.edit().putBoolean("cBoxShowOngoingApps", true).commit();
		post(service, "com.example.music", 1, notice("Song", "playing").setOngoing(true).setContentIntent(opens("music://now")).build());
		FloatingNoticeIcon music = icon("com.example.music");
		tap(sideIcon(music, 0));
		music.lytNoticeInfoContent.getChildAt(0).performClick();
		Host.idle(0);
		assertEquals("music://now", shadowOf(app).getNextStartedActivity().getDataString());
		assertNotNull(icon("com.example.music"));

		ComponentName launcher = new ComponentName(CHAT, CHAT + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
		PendingIntent gone = opens("chat://old");
		// Cancelled before the post, so sending it fails and the launcher fallback has to run.
		gone.cancel();
		post(service, CHAT, 2, notice("Ann", "Hello").setContentIntent(gone).build());
		FloatingNoticeIcon chat = icon(CHAT);
		tap(sideIcon(chat, 0));
		chat.lytNoticeInfoContent.getChildAt(0).performClick();
		Host.idle(0);

		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		assertEquals(null, icon(CHAT));
	}

	/**
	 * A plain action button sends its PendingIntent as a broadcast. For a reply action, the text
	 * typed into the field next to the button reaches the reply PendingIntent as RemoteInput
	 * results under the key "text". Any in-app command that carries the reply text is addressed to
	 * this package only.
	 */
	@Test
	public void actionButtonSendsItsActionAndAReplyGoesThroughTheRemoteInput() {
		Icon small = Icon.createWithResource(app, R.drawable.app_icon_small);
		PendingIntent markRead = PendingIntent.getBroadcast(app, 1, new Intent("com.example.MARK_READ"), PendingIntent.FLAG_IMMUTABLE);
		// FLAG_MUTABLE, because RemoteInput results are filled into the intent when it is sent,
		// which needs a mutable PendingIntent.
		PendingIntent reply = PendingIntent.getBroadcast(app, 2, new Intent("com.example.REPLY"), PendingIntent.FLAG_MUTABLE);
		Notification.Action replyAction = new Notification.Action.Builder(small, "Reply", reply)
				.addRemoteInput(new RemoteInput.Builder("text").setLabel("Reply").build()).build();
		post(service, CHAT, 1, notice("Ann", "Hello").addAction(new Notification.Action.Builder(small, "Mark read", markRead).build())
				.addAction(replyAction).build());
		FloatingNoticeIcon icon = icon(CHAT);
		tap(sideIcon(icon, 0));

		text(icon, "Mark read").performClick();
		Host.idle(0);
		assertEquals("com.example.MARK_READ", Host.lastBroadcast("com.example.MARK_READ").getAction());

		post(service, CHAT, 2, notice("Bob", "Coming?").addAction(replyAction).build());
		icon = icon(CHAT);
		tap(sideIcon(icon, 0));
		// The reply field is the first child of the row that holds the Reply button.
		EditText input = (EditText) ((ViewGroup) text(icon, "Reply").getParent()).getChildAt(0);
		input.setText("On my way");
		text(icon, "Reply").performClick();
		Host.idle(0);

		Intent sent = Host.lastBroadcast("com.example.REPLY");
		assertEquals("On my way", RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());
		for (Intent command : shadowOf(app).getBroadcastIntents()) {
			if ("On my way".equals(command.getStringExtra("actionPendingIntentMsg"))) {
				assertEquals(app.getPackageName(), command.getPackage());
			}
		}
	}

	/**
	 * Posts a mail summary of group h, a chat summary of group g, a mail summary of g and a mail
	 * child of g. Opening the child must cancel only the summary with the same package and group.
	 * A summary of the same group key from another package stays, and so does a summary of another
	 * group from the same package.
	 */
	@Test
	public void openingAGroupedNoticeCancelsOnlyItsOwnGroupsSummary() {
		StatusBarNotification otherGroup = post(service, "com.example.mail", 1, notice("Work", "1 new").setGroup("h").setGroupSummary(true).build());
		StatusBarNotification otherApp = post(service, CHAT, 2, notice("Chats", "1 new").setGroup("g").setGroupSummary(true).build());
		StatusBarNotification summary = post(service, "com.example.mail", 3, notice("Inbox", "1 new").setGroup("g").setGroupSummary(true).build());
		post(service, "com.example.mail", 4, notice("Ann", "Hello").setGroup("g").setContentIntent(opens("mail://ann")).build());
		// Each summary shows alone, and Ann's window stands for her group.
		FloatingNoticeIcon ann = windows(FloatingNoticeIcon.class).get(2);
		assertEquals("Ann", ann.infoApp.getNoticeTitle());
		tap(sideIcon(ann, 0));
		ann.lytNoticeInfoContent.getChildAt(0).performClick();
		Host.idle(0);

		assertEquals("mail://ann", shadowOf(app).getNextStartedActivity().getDataString());
		assertFalse(isActive(summary));
		assertTrue(isActive(otherGroup));
		assertTrue(isActive(otherApp));
	}

	/** Every shown child of the popup's action row has a width, and together they fill the row. */
	private static void assertActionRowShared(BaseFloating window, int children) {
		Host.idle(1);
		ViewGroup row = window.findViewById(R.id.lytNoticeAction);
		assertEquals(children, row.getChildCount());
		int used = 0;
		for (int i = 0; i < children; i++) {
			View child = row.getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				assertTrue(child.getWidth() > 0);
				used += child.getWidth();
			}
		}
		// The tolerance is one pixel per child, for the rounding each weighted share can lose.
		assertEquals(row.getWidth(), used, children);
	}

	/**
	 * The com.whatsapp header gets a fixed colour, and its action row holds 4 children. Show more
	 * keeps its arrow visible and turns it 180 degrees. Collapse detaches the popup and shows the
	 * side icons again, and remove clears the window. With cBoxActionIcon on, an action adds a
	 * fifth child. Block removes the window and stores the package in DataAppsSelection, and later
	 * posts from that package get no window.
	 */
	@Test
	public void popupShowsMoreRemovesBlocksAndCollapses() {
		post(service, "com.whatsapp", 1, notice("Ann", "Hello").build());
		FloatingNoticeIcon whats = icon("com.whatsapp");
		tap(sideIcon(whats, 0));
		assertActionRowShared(whats, 4);
		assertEquals(Color.parseColor("#dd3EC051"), ((ColorDrawable) whats.findViewById(R.id.lytHeader).getBackground()).getColor());

		whats.findViewById(R.id.imgShowMoreMsg).performClick();
		Host.idle(1);
		assertEquals(View.VISIBLE, whats.findViewById(R.id.imgShowMoreMsg).getVisibility());
		assertEquals(180f, whats.findViewById(R.id.imgShowMoreMsg).getRotation(), 0f);

		whats.findViewById(R.id.imgCollapse).performClick();
		assertEquals(-1, whats.indexOfChild(whats.lytNoticeInfo));
		assertEquals(View.VISIBLE, whats.lytSideIcons.getVisibility());

		tap(sideIcon(whats, 0));
		whats.findViewById(R.id.imgRemove).performClick();
		Host.idle(0);
		assertTrue(windows().isEmpty());

		prefs.edit().putBoolean("cBoxActionIcon", true).commit();
		// The app's own resources stand in for CHAT's, so the action icon from R.drawable can be
		// loaded as that package's resource.
		ShadowPackageManager.resources.put(CHAT, app.getResources());
		PendingIntent markRead = PendingIntent.getBroadcast(app, 1, new Intent("com.example.MARK_READ"), PendingIntent.FLAG_IMMUTABLE);
		Icon small = Icon.createWithResource(app, R.drawable.app_icon_small);
		post(service, CHAT, 2, notice("Bob", "Hi").addAction(new Notification.Action.Builder(small, "Mark read", markRead).build()).build());
		FloatingNoticeIcon chat = icon(CHAT);
		tap(sideIcon(chat, 0));
		assertActionRowShared(chat, 5);
		chat.findViewById(R.id.imgBlock).performClick();
		Host.idle(0);
		assertTrue(windows().isEmpty());
		assertTrue(new DataAppsSelection(app).hasApp(CHAT));
		post(service, CHAT, 3, notice("Cid", "Again").build());
		assertTrue(windows().isEmpty());
	}

	/**
	 * Down at (5,5) and up at (100,120) moves the window by 115 in y, and x snaps to 0 because the
	 * drop is nearer the left side. The place is saved as FloatingNoticeCollapse + package + title
	 * + X or Y. Dropping at x 230 snaps to the display width minus the icon width. Dragging over
	 * the remove target swaps its background between enter and exit, and dropping there clears
	 * every window and cancels the notice.
	 */
	@Test
	public void dragKeepsThePositionSnapsToTheNearerSideAndDropOnTheTargetClears() {
		StatusBarNotification ann = post(service, CHAT, 1, notice("Ann", "Hello").build());
		FloatingNoticeIcon icon = icon(CHAT);
		View side = sideIcon(icon, 0);

		touch(side, MotionEvent.ACTION_DOWN, 5, 5);
		touch(side, MotionEvent.ACTION_MOVE, 100, 120);
		List<FloatingRemoveNotice> target = windows(FloatingRemoveNotice.class);
		assertEquals(1, target.size());
		touch(side, MotionEvent.ACTION_UP, 100, 120);
		assertTrue(windows(FloatingRemoveNotice.class).isEmpty());
		// 0 and 115: y is 120 minus the down point's 5, and x is the left edge after the snap.
		assertEquals(0, icon.windowPr.x);
		assertEquals(115, icon.windowPr.y);
		assertEquals(0, prefs.getInt("FloatingNoticeCollapse" + CHAT + "AnnX", -1));
		assertEquals(115, prefs.getInt("FloatingNoticeCollapse" + CHAT + "AnnY", -1));

		touch(side, MotionEvent.ACTION_DOWN, 5, 5);
		touch(side, MotionEvent.ACTION_MOVE, 230, 120);
		touch(side, MotionEvent.ACTION_UP, 230, 120);
		assertEquals(C.getDisplayWidth(app) - icon.getWidth(), icon.windowPr.x);

		touch(side, MotionEvent.ACTION_DOWN, 5, 5);
		touch(side, MotionEvent.ACTION_MOVE, 160, 200);
		touch(side, MotionEvent.ACTION_MOVE, 160, 400);
		FloatingRemoveNotice remove = windows(FloatingRemoveNotice.class).get(0);
		assertEquals(R.drawable.shape_round_enter, shadowOf(remove.getBackground()).getCreatedFromResId());
		touch(side, MotionEvent.ACTION_MOVE, 160, 100);
		assertEquals(R.drawable.shape_round_exit, shadowOf(remove.getBackground()).getCreatedFromResId());
		touch(side, MotionEvent.ACTION_MOVE, 160, 400);
		touch(side, MotionEvent.ACTION_UP, 160, 400);

		assertTrue(windows().isEmpty());
		assertFalse(isActive(ann));
	}

	/**
	 * With no saved place, each window takes its landscape default on the right half of the
	 * display, first in icon mode and then in list mode.
	 */
	@Test
	public void inLandscapeWindowsWithNoSavedPlaceTakeTheirDefaultPlace() {
		RuntimeEnvironment.setQualifiers("+land");
		post(service, CHAT, 1, notice("Ann", "Hello").build());
		FloatingNoticeIcon icon = icon(CHAT);
		// Both default to the right side.
		assertTrue(icon.windowPr.x > C.getDisplayWidth(app) / 2);

		prefs.edit().putBoolean("rBtnNoticeIndividualIcon", false).commit();
		// A fresh service starts from a clean set of windows before the list-mode post.
		service.onDestroy();
		service = ServiceNotificationTest.startService();
		post(service, CHAT, 2, notice("Bob", "Hi").build());
		FloatingNoticeList list = windows(FloatingNoticeList.class).get(0);
		assertTrue(list.windowPr.x > C.getDisplayWidth(app) / 2);
	}

	/**
	 * The remove target raised by a drag goes away when it is clicked, even though the drag never
	 * ended.
	 */
	@Test
	public void removeTargetGoesAwayWhenClicked() {
		post(service, CHAT, 1, notice("Ann", "Hello").build());
		View side = sideIcon(icon(CHAT), 0);
		touch(side, MotionEvent.ACTION_DOWN, 5, 5);
		touch(side, MotionEvent.ACTION_MOVE, 100, 120);

		windows(FloatingRemoveNotice.class).get(0).performClick();
		Host.idle(0);

		assertTrue(windows(FloatingRemoveNotice.class).isEmpty());
	}

	/**
	 * A down on one icon keeps it at alpha 1 and dims the others to 0.2, and after idling they
	 * return to 1. ACTION_OUTSIDE dims the window that received it, and it returns to 1 the same
	 * way.
	 */
	@Test
	public void touchingOneIconDimsTheOthersAndATouchOutsideDimsItUntilTheSetTime() {
		post(service, CHAT, 1, notice("Ann", "Hello").build());
		post(service, "com.example.mail", 2, notice("Bob", "Hi").build());
		FloatingNoticeIcon chat = icon(CHAT);
		FloatingNoticeIcon mail = icon("com.example.mail");

		touch(sideIcon(chat, 0), MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(1f, chat.lytSideIcons.getAlpha(), 0f);
		assertEquals(0.2f, mail.lytSideIcons.getAlpha(), 0.001f);
		Host.idle(10);
		assertEquals(1f, mail.lytSideIcons.getAlpha(), 0f);
		touch(sideIcon(chat, 0), MotionEvent.ACTION_UP, 5, 5);

		touch(mail, MotionEvent.ACTION_OUTSIDE, 0, 0);
		assertEquals(0.2f, mail.lytSideIcons.getAlpha(), 0.001f);
		Host.idle(10);
		assertEquals(1f, mail.lytSideIcons.getAlpha(), 0f);
	}

	/**
	 * With cBox3DotsIcon on, an extra icon under the package name NOTICE_COLLAPSE_ICON appears.
	 * Tapping it hides the other icons while it stays visible, and tapping again shows them.
	 */
	@Test
	public void threeDotsIconHidesAndShowsAllIcons() {
		prefs.edit().putBoolean("cBox3DotsIcon", true).commit();
		post(service, CHAT, 1, notice("Ann", "Hello").build());
		FloatingNoticeIcon dots = icon("NOTICE_COLLAPSE_ICON");

		tap(sideIcon(dots, 0));
		assertEquals(View.GONE, icon(CHAT).getVisibility());
		assertEquals(View.VISIBLE, dots.getVisibility());
		tap(sideIcon(dots, 0));
		assertEquals(View.VISIBLE, icon(CHAT).getVisibility());
	}

	/**
	 * Switches to list mode and posts three notices from three packages, which then share one
	 * FloatingNoticeList; only Chat's notice carries a content intent.
	 */
	private FloatingNoticeList listWindow() {
		prefs.edit().putBoolean("rBtnNoticeIndividualIcon", false).commit();
		post(service, CHAT, 1, notice("Ann", "Hello").setContentIntent(opens("chat://ann")).build());
		post(service, "com.example.mail", 2, notice("Bob", "Hi").build());
		post(service, "com.example.news", 3, notice("News", "Today").build());
		return windows(FloatingNoticeList.class).get(0);
	}

	/**
	 * Four children for three notices. A tap on the window collapses the list, hiding child 1 and
	 * saving isExpandIconsList as false, and a second tap shows every entry again. Tapping entry 1
	 * opens page 1/3 for Chat. Next goes to 2/3, and two prevs go 2 to 1 and then wrap round to
	 * 3/3.
	 */
	@Test
	public void listStripTogglesAndItsPopupPagesThroughTheNotices() {
		FloatingNoticeList list = listWindow();
		assertEquals(4, list.lytSideIcons.getChildCount());

		tap(list);
		assertEquals(View.GONE, sideIcon(list, 1).getVisibility());
		assertFalse(C.isExpandIconsList(app));
		tap(list);
		assertEquals(View.VISIBLE, sideIcon(list, 3).getVisibility());

		tap(sideIcon(list, 1));
		TextView page = list.findViewById(R.id.txtPostPage);
		assertEquals("1/3", page.getText().toString());
		assertEquals("Chat", ((TextView) list.findViewById(R.id.txtPostAppName)).getText().toString());
		list.findViewById(R.id.imgNoticeNext).performClick();
		assertEquals("2/3", page.getText().toString());
		list.findViewById(R.id.imgNoticePrev).performClick();
		list.findViewById(R.id.imgNoticePrev).performClick();
		assertEquals("3/3", page.getText().toString());
	}

	/**
	 * Every swipe starts at (5,5). Left by 255 px opens Chat's intent, which also cancels Chat's
	 * notice, so mail becomes child 1. Up by 155 px clears that one notice, leaving two children
	 * and one active notice. Down by 155 px on the last entry leaves no window and no active
	 * notice.
	 */
	@Test
	public void listSwipesClearOneClearAllAndOpen() {
		FloatingNoticeList list = listWindow();
		View chat = sideIcon(list, 1);
		touch(chat, MotionEvent.ACTION_DOWN, 5, 5);
		touch(chat, MotionEvent.ACTION_MOVE, -250, 5);
		touch(chat, MotionEvent.ACTION_UP, -250, 5);
		assertEquals("chat://ann", shadowOf(app).getNextStartedActivity().getDataString());

		View mail = sideIcon(list, 1);
		touch(mail, MotionEvent.ACTION_DOWN, 5, 5);
		touch(mail, MotionEvent.ACTION_MOVE, 5, -150);
		touch(mail, MotionEvent.ACTION_UP, 5, -150);
		assertEquals(2, list.lytSideIcons.getChildCount());
		assertEquals(1, service.getActiveNotifications().length);

		View news = sideIcon(list, 1);
		touch(news, MotionEvent.ACTION_DOWN, 5, 5);
		touch(news, MotionEvent.ACTION_MOVE, 5, 150);
		touch(news, MotionEvent.ACTION_UP, 5, 150);
		assertTrue(windows().isEmpty());
		assertEquals(0, service.getActiveNotifications().length);
	}
}
