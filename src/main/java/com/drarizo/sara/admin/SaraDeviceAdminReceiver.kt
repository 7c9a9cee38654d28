package com.drarizo.sara.admin

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin component that DeviceControlManager asks the user to activate. Its only policy is
 * force-lock (res/xml/device_admin.xml), which lockNow needs.
 */
class SaraDeviceAdminReceiver : DeviceAdminReceiver()
