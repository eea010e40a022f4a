package com.pribezo.barcode;

import android.content.Context;

import com.zebra.adc.decoder.a;

import java.util.Arrays;

/**
 * Class that wraps the Zebra barcode scanner.
 *
 */
public class BarcodeReader {

    /**
     * Static, so every BarcodeReader instance shares one pending callback, and only one scan can
     * be outstanding at a time.
     */
    private static BarcodeCallback pendingCallback = null;
    private static a decoder = null;

    /**
     * Initializes the barcode scanner.
     */
    public BarcodeReader(Context context) {
        // The decoder is created once per process. Later constructors reuse it and skip the setup
        // calls, but each one still registers a new listener.
        if (null == decoder) {
            decoder = a.a();
            if (decoder != null && decoder.a(context)) {
                decoder.a(324, 1);
                decoder.a(300, 0);
                decoder.a(361, 0);
            }
        }

        // Sets the callback that is fired when a barcode is read.
        decoder.a(new a.a_2() {
            /**
             * The callback that is fired when a new barcode is read.
             * @param length The length in bytes of the bar code data.
             * @param data The decoded bar code as a byte array.
             */
            @Override
            public void a(int ean, int length, byte[] data) {
                // Holds the decoder's lock like start and stop, so neither runs between the check
                // and the call, nor between the call and the clear.
                synchronized (decoder) {
                    // A read with zero length or null data skips the callback, but the pending
                    // state is still cleared below.
                    if (length > 0 && data != null) {
                        if (length > 0 && pendingCallback != null)
                            pendingCallback.onBarcodeRead(new String(Arrays.copyOf(data, length)));
                    }

                    // Cleared after every decode event, even one with no data, so each scan needs
                    // a new start() call and isRunning() turns false.
                    pendingCallback = null;
                }
            }
        });
    }

    /**
     * Determines if the barcode scanner is reading a value.
     *
     * @return Whether the barcode scanner is reading a value or not
     */
    public boolean isRunning() {
        if (null != decoder) {
            // The decoder object is the lock for start, stop and isRunning, so they see a
            // consistent pending callback.
            synchronized (decoder) {
                return pendingCallback != null;
            }
        }

        return false;
    }

    /**
     * Starts the barcode scanner.
     *
     * @param callback The callback to respond to the event.
     */
    public void start(BarcodeCallback callback) {
        if (null != decoder) {
            synchronized (decoder) {
                // A start while a scan is pending is ignored, and the new callback is dropped
                // rather than replacing the old one.
                if (pendingCallback == null) {
                    pendingCallback = callback;
                    decoder.b();
                }
            }
        }
    }

    /**
     * Stops the barcode scanner.
     */
    public void stop() {
        if (null != decoder) {
            synchronized (decoder) {
                // A stop with nothing pending does not touch the decoder.
                if (pendingCallback != null) {
                    decoder.c();
                    pendingCallback = null;
                }
            }
        }
    }
}
