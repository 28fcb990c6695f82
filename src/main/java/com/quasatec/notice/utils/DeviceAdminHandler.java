/*
 * Wraps DevicePolicyManager calls for this app's DeviceAdmin component. It can request activation
 * through the system screen, check whether the admin is active, remove it, and lock the screen.
 * All methods use the component name built once in the constructor.
 */
package com.quasatec.notice.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.quasatec.notice.R;

public class DeviceAdminHandler {
	private DevicePolicyManager devicePolicyManager;
	private ComponentName deviceAdminClass;
	private Context context;

	public DeviceAdminHandler(Context context) {
		this.context = context;
		devicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		deviceAdminClass = new ComponentName(this.context, DeviceAdmin.class);
	}

	/**
	 * The system activation screen is started from the fragment, so the result comes back to that
	 * fragment's onActivityResult with the given request code.
	 */
	public final void activateAdmin(Fragment fragment, int REQUEST_ENABLE_ADMIN) {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminClass);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.device_admin_desc1));
		fragment.startActivityForResult(intent, REQUEST_ENABLE_ADMIN);
	}

	public final void removeAdmin() {
		devicePolicyManager.removeActiveAdmin(deviceAdminClass);
	}

	public final boolean isDeviceAdminActive() {
		if (devicePolicyManager.isAdminActive(deviceAdminClass)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * lockNow needs this component to be an active admin, for example after isDeviceAdminActive
	 * returns true. Otherwise the platform throws SecurityException.
	 */
	public final void offScreen() {
		devicePolicyManager.lockNow();
	}
}
