/*
 * Shows an about screen. onCreateView inflates the layout and stores the host activity as context.
 * onActivityCreated then finds four link rows and the version label, writes the installed version
 * name, and wires each row to open a fixed web address with ACTION_VIEW. Errors during setup go to
 * AppHandler.saveErrorLog instead of being thrown. A failure therefore leaves the screen visible
 * with the remaining setup steps skipped.
 */
package com.quasatec.notice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quasatec.notice.utils.AppHandler;

public class FragmentAboutMe extends Fragment {
	private View viewMain;
	private Context context;
	private String version = "";
	private View lytGooglePlusBeta, lytXDAThread, lytTranslation;
	private View lytPermissions;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// onActivityCreated runs after this method and relies on context being set here, both for
		// the package lookup and for error logging.
		context = getActivity();
		viewMain = inflater.inflate(R.layout.fragment_about_me, container, false);
		return viewMain;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			lytGooglePlusBeta = viewMain.findViewById(R.id.lytGooglePlusBeta);
			lytXDAThread = viewMain.findViewById(R.id.lytXDAThread);
			lytTranslation = viewMain.findViewById(R.id.lytTranslation);
			lytPermissions = viewMain.findViewById(R.id.lytPermissions);
			// If the package lookup fails, version stays empty and the label reads "App Version: "
			// with nothing after it. The error is logged and setup continues to the listeners.
			PackageInfo pInfo = null;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version = "";
				new AppHandler(context).saveErrorLog(null, e);
			}
			((TextView) viewMain.findViewById(R.id.txtAppVersion)).setText("App Version: " + version);
			// Listeners are attached only after every row lookup has run. If a lookup returned
			// null, setOnClickListener throws inside this try and the outer catch logs it.
			onClick();
		} catch (Exception e) {
			new AppHandler(context).saveErrorLog(null, e);
		}
	}

	/**
	 * Each listener builds a new ACTION_VIEW intent from its own address and starts it from the
	 * fragment. The four handlers differ only in that address.
	 */
	private void onClick() {
		lytGooglePlusBeta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://community.example/notice-beta";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		lytXDAThread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://forum.example/notice-thread";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		lytTranslation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://files.example/notice-translation";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		lytPermissions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://files.example/notice-permissions.pdf";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
	}
}
