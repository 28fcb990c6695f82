package com.quasatec.notice.utils;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component that DeviceAdminHandler activates, checks, removes and locks the
 * screen through; its force-lock policy is in res/xml/device_admin.xml.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
