package com.quasatec.notice.utils;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quasatec.notice.R;

/**
 * Base of the app's screens: sets the layout of getLayoutResource() and its Toolbar as the
 * action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	protected abstract int getLayoutResource();

	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Shows the Up arrow; Up closes the screen.
	 */
	protected void setBasicBackKeyAction() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The Toolbar action bar takes the menu key for its overflow menu; the screen's onKeyDown
	 * gets it first.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN && onKeyDown(event.getKeyCode(), event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
