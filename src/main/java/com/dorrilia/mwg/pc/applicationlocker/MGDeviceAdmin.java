package com.dorrilia.mwg.pc.applicationlocker;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator receiver; its policies are in res/xml/device_admin.xml.
 */
public class MGDeviceAdmin extends DeviceAdminReceiver {
}
