package com.pribezo.common;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Class that gives additional information about the device.
 *
 */
public class DeviceInfo {

    static {
        System.loadLibrary("deviceinfo");
    }

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * Get the device ID.
     * @return The device ID
     */
    public String getDeviceID() {
        TelephonyManager telephonyManager =((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        String id = telephonyManager.getDeviceId();
  
        // A null or empty ID returns an empty string without calling the native encoder.
        if (id == null || id.length() == 0) {
            id = "";
        } else
            id = encodeId(id);
        
        return id;
    }

    /**
     * Implemented in native code, so the matching library must be loaded before getDeviceID
     * reaches this call.
     */
    private native String encodeId(String id);

    /**
     * Get the device model.
     * @return The device model
     */
    public String getModel() {
        return Build.MODEL;
    }
}
