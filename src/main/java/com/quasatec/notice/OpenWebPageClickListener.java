/*
 * Click handler that, on each tap, asks the system to open a fixed web address from the given
 * fragment.
 */
package com.quasatec.notice;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenWebPageClickListener implements View.OnClickListener {
	final FragmentAboutMe fragment;

	OpenWebPageClickListener(final FragmentAboutMe fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		// ACTION_VIEW with an http Uri lets the system pick an app that handles web links.
		fragment.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://bbs.anzhi.com")));
	}
}
