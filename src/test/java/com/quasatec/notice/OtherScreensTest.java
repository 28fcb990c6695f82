/*
 * Checks the blocked apps screen and the about page under Robolectric. Blocked apps are written
 * straight into the database through block, then ListAppsSelector is built and its rows, empty
 * view and up button are inspected. The about page is reached through ActivityMain's drawer, and
 * each link row is clicked to check the view intent it starts.
 */
package com.quasatec.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatec.notice.utils.DataAppsSelection;
import com.quasatec.notice.utils.InfoAppsSelection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Gives the package a signing certificate before any screen starts, because Robolectric
		// supplies none.
		Host.installCertificate(app);
	}

	/**
	 * Adds an app to the blocked list through DataAppsSelection. ServiceNotificationTest reuses
	 * this helper to block an app before posting.
	 */
	static void block(String pkg, String name) {
		InfoAppsSelection info = new InfoAppsSelection();
		info.setAppPkg(pkg);
		info.setAppName(name);
		new DataAppsSelection(RuntimeEnvironment.getApplication()).addApp(info);
	}

	private static String rowName(RecyclerView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.txtNoticeAppName)).getText().toString();
	}

	@Test
	public void blockedAppsListsTheDatabaseAndRemoveReloadsIt() {
		// Zeta is added before alpha, yet alpha is expected in row 0, so the list does not follow
		// insertion order.
		block("com.example.zeta", "Zeta");
		block("com.example.alpha", "Alpha");
		ListAppsSelector screen = Robolectric.buildActivity(ListAppsSelector.class).setup().get();
		Host.idle(1);
		RecyclerView list = screen.findViewById(R.id.recycler_view);
		assertEquals("Blocked apps", screen.getTitle().toString());
		assertEquals(2, list.getChildCount());
		assertEquals("com.example.alpha", rowName(list, 0));

		// Removing a row deletes it from the database and the screen reloads, leaving zeta as the
		// only row and one stored app.
		list.getChildAt(0).findViewById(R.id.imgRemove).performClick();
		Host.idle(1);

		assertEquals(1, list.getChildCount());
		assertEquals("com.example.zeta", rowName(list, 0));
		assertEquals(1, new DataAppsSelection(app).getAppCount());
	}

	@Test
	public void blockedAppsShowsTheEmptyViewAndUpCloses() {
		// With an empty database, the empty view is shown instead of the list, and the home item
		// finishes the screen.
		ListAppsSelector screen = Robolectric.buildActivity(ListAppsSelector.class).setup().get();

		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.recycler_view).getVisibility());
		MenuItem up = new RoboMenuItem(android.R.id.home);
		screen.onOptionsItemSelected(up);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndEachRowOpensItsPage() {
		ActivityMain activity = ActivityMainTest.start();
		// Drawer row 4 opens the about page, where the version text and link rows live.
		ActivityMainTest.clickDrawerRow(activity, 4);

		assertEquals("App Version: 1.0", ((TextView) activity.findViewById(R.id.txtAppVersion)).getText().toString());
		int[] rows = { R.id.lytGooglePlusBeta, R.id.lytXDAThread, R.id.lytTranslation, R.id.lytPermissions };
		String[] pages = { "https://community.example/notice-beta", "http://forum.example/notice-thread",
				"https://files.example/notice-translation", "https://files.example/notice-permissions.pdf" };
		// Rows and pages pair by index. Each click must start an ACTION_VIEW intent with its page,
		// read from the application's queue of started activities.
		for (int i = 0; i < rows.length; i++) {
			activity.findViewById(rows[i]).performClick();
			Intent page = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getDataString());
		}
	}
}
