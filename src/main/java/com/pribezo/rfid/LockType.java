package com.pribezo.rfid;

/**
 * The lock actions of Gen2, in the order of their codes: the write-lock bit, then the permalock
 * bit (0 unlock, 1 permanent unlock, 2 lock, 3 permanent lock).
 */
public enum LockType
{
    /**
     * The ordinals go to lockTag as the action code, so keep this order.
     */
    UNLOCK,
    PERMANENT_UNLOCK,
    LOCK,
    PERMANENT_LOCK
}
