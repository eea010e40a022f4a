package com.pribezo.barcode;

/**
 * Receives the result of one scan started with {@link BarcodeReader#start(BarcodeCallback)}.
 */
public interface BarcodeCallback {

    /**
     * Called once with the text of the barcode that was read.
     * @param barcode The decoded bar code
     */
    void onBarcodeRead(String barcode);
}
