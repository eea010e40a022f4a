package com.pribezo.rfid;

/**
 * The Gen2 inventory sessions.
 */
public enum Session
{
    /**
     * An IvrJackReader starts with S0 until setSession is called.
     */
    S0,
    S1,
    S2,
    S3
}
