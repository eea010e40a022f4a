package com.pribezo.rfid;

/**
 * Receives the tags that an inventory finds, see {@link RFIDReader#inventory(RFIDCallback)}.
 */
public interface RFIDCallback
{
    /**
     * Fired each time a tag is found.
     * @param epc The tag's EPC as a hex string
     */
    void onTagFound(String epc);
}
