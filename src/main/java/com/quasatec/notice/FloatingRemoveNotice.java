/*
 * Builds a tappable overlay target that holds a delete icon. Its background switches between enter
 * and exit shapes as broadcasts arrive. When tapped, it broadcasts a remove action. The receiver
 * is registered only while the view is attached to a window, so ENTER and EXIT broadcasts change
 * the background only between onAttachedToWindow and onDetachedFromWindow. Each action string is
 * the app package name plus a suffix, so senders must build it the same way for the filter to
 * match.
 */
package com.quasatec.notice;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quasatec.notice.utils.C;

public class FloatingRemoveNotice extends LinearLayout {
	/**
	 * Kept from the constructor so that attach and detach register and unregister the receiver on
	 * the same Context. Android rejects unregisterReceiver for a receiver that the Context never
	 * registered.
	 */
	private Context context;
	/**
	 * One receiver instance serves every attach. Holding it in a field lets onDetachedFromWindow
	 * pass the same object to unregisterReceiver.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Actions carry the package-name prefix to match the filter in onAttachedToWindow. Any
			// other action leaves the background unchanged.
			if (action.equals(context.getPackageName() + ".mREMOVE_ICON_ENTER")) {
				setBackgroundResource(R.drawable.shape_round_enter);
			} else if (action.equals(context.getPackageName() + ".mREMOVE_ICON_EXIT")) {
				setBackgroundResource(R.drawable.shape_round_exit);
			}
		}
	};

	public FloatingRemoveNotice(final Context context) {
		super(context);
		this.context = context;
		// The icon is added before the LayoutTransition is installed, so this first addView is not
		// animated. Only later child changes use the transition.
		ImageView imgIcon = imgRemoveIcon(context);
		setGravity(Gravity.CENTER);
		addView(imgIcon);
		setLayoutTransition(new LayoutTransition());
		// The listener sits on the whole container, not just the icon, so a tap anywhere sends
		// REMOVE. This view never receives that action itself, because its filter lists only ENTER
		// and EXIT.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				context.sendBroadcast(new Intent(context.getPackageName() + ".mREMOVE_ICON_REMOVE"));
			}
		});
	}

	private ImageView imgRemoveIcon(Context context) {
		// The icon is 80dp square with 20dp padding on every side, which leaves a 40dp area for
		// the drawable (80 - 2 × 20). C.dpToPx turns each dp value into pixels for the current
		// screen.
		int iconSize = C.dpToPx(context, 80);
		context.getSharedPreferences("com.quasatec.notice.Pref", Context.MODE_PRIVATE);
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		ImageView imgIcon = new ImageView(context);
		imgIcon.setLayoutParams(mParams);
		imgIcon.setImageResource(R.drawable.app_icon_delete_white);
		int imgIconPadding = C.dpToPx(context, 20);
		imgIcon.setPadding(imgIconPadding, imgIconPadding, imgIconPadding, imgIconPadding);
		return imgIcon;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(context.getPackageName() + ".mREMOVE_ICON_ENTER");
		intentFilter.addAction(context.getPackageName() + ".mREMOVE_ICON_EXIT");
		// Registered on every attach; the matching unregister is in onDetachedFromWindow.
		context.registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with the registerReceiver call in onAttachedToWindow.
		context.unregisterReceiver(receiver);
	}

	private Drawable getMainBackground(int colorcombined) {
		int color = 0;
		String colorText = "", color50 = "", color90 = "";
		try {
			color = colorcombined & 0xFFFFFF;
			colorText = String.format("%06X", color);
			color50 = "#aa" + colorText;
			color90 = "#55" + colorText;
			int mColor = Color.parseColor(color90);
			int borderColor = Color.parseColor(color50);
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { mColor, borderColor, mColor });
			shape.setShape(GradientDrawable.RECTANGLE);
			return shape;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
