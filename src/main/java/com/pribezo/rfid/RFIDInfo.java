package com.pribezo.rfid;

/**
 * A piece of information about the reader hardware, see {@link RFIDReader#getInfo(RFIDInfo)}.
 */
public enum RFIDInfo
{
    /**
     * IvrJackReader answers both with the same connected device id.
     */
    HARDWARE_VER,
    FIRMWARE_VER
}
