package com.pribezo.rfid;

/**
 * The Gen2 inventoried flag that an inventory looks for.
 */
public enum Target
{
    /**
     * An IvrJackReader starts with A until setTarget is called.
     */
    A,
    B
}
