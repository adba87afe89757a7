package za.co.torvanex.werkfoon

import android.app.admin.DeviceAdminReceiver

/** Die toestel-admin van die werkfoon; [Beleid.admin] noem dit by elke beleidsoproep. */
class WerkfoonAdmin : DeviceAdminReceiver()
