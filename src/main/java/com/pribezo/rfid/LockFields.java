package com.pribezo.rfid;

/**
 * The fields that a Gen2 lock applies to, in the order of their codes (0 to 4).
 */
public enum LockFields
{
    /**
     * The ordinals go to lockTag as the field code, so keep this order.
     */
    KILL_PASSWORD,
    ACCESS_PASSWORD,
    EPC,
    TID,
    USER
}
