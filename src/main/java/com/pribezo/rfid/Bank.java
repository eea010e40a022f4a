package com.pribezo.rfid;

/**
 * The memory banks of a Gen2 tag, in the order of their codes (0 to 3).
 */
public enum Bank
{
    /**
     * The ordinal is sent as the bank code, so keep this order.
     */
    RESERVED,
    EPC,
    TID,
    USER
}
