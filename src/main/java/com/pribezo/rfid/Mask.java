package com.pribezo.rfid;

import java.util.Locale;

/**
 * Selects tags by their EPC: those whose EPC starts with the mask's hex digits. {@link #NONE}
 * selects every tag.
 */
public final class Mask
{
    /**
     * Its empty prefix matches every EPC.
     */
    public static final Mask NONE = new Mask("");

    final String epc;

    /**
     * @param epc The EPC, or its leading part, as a hex string of whole bytes
     */
    public Mask(String epc)
    {
        // Upper-cased with the root locale, so prefix tests match the reader's upper-case EPCs.
        this.epc = epc.toUpperCase(Locale.ROOT);
    }
}
