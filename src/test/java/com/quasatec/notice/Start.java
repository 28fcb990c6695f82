package com.quasatec.notice;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host as Android would: the launcher activity up to resumed, and the
 * notice listener service; then prints what the main screen holds. Run through the README's start
 * command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Host.installCertificate(RuntimeEnvironment.getApplication());
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Robolectric.buildService(ServiceNotification.class).create().get();
		ShadowLooper.idleMainLooper();

		System.out.println("Title: " + activity.getTitle());
		ListView drawer = activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			System.out.println("Drawer row " + i + ": " + ((TextView) row.findViewById(R.id.label)).getText());
		}
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		System.out.println("Fragment shown: " + (shown == null ? "none" : shown.getClass().getSimpleName()));
	}
}
