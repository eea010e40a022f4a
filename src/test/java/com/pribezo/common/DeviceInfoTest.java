/*
 * Checks that DeviceInfo.getDeviceID hex-encodes the telephony device id, and returns an empty
 * string when the id is unset or empty.
 */
package com.pribezo.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theTelephonyIdComesBackEncoded() {
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("35693803564380z");
        // Each character becomes the two uppercase hex digits of its character code, so '3' gives
        // 33 and 'z' gives 7A.
        assertEquals("33353639333830333536343338307A", new DeviceInfo(context).getDeviceID());
    }

    @Test
    public void noIdGivesAnEmptyString() {
        assertEquals("", new DeviceInfo(context).getDeviceID());
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("");
        assertEquals("", new DeviceInfo(context).getDeviceID());
    }
}
