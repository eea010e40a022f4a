package com.zebra.adc.decoder;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the scan engine's SDK class, which only the device carries: the one decoder, with
 * the calls that BarcodeReader makes, and {@link #present(byte[])} in place of a symbol held under
 * the scanner. It is compiled for the build and the tests and left out of the jar.
 */
public class a {

    /** The decode listener: once per decode, the symbology, the data's length and the data. */
    public interface a_2 {
        void a(int symbology, int length, byte[] data);
    }

    private static final a DECODER = new a();

    private final Map<Integer, Integer> parameters = new HashMap<>();
    private a_2 listener;
    private boolean open;
    private volatile boolean decoding;

    /** Gives the one decoder of the device. */
    public static a a() {
        return DECODER;
    }

    /** Opens the engine; true when it is open. */
    public boolean a(Context context) {
        open = true;
        return open;
    }

    /** Sets an engine parameter. */
    public void a(int parameter, int value) {
        parameters.put(parameter, value);
    }

    /** Sets the decode listener. */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Starts a decode. */
    public void b() {
        decoding = open;
    }

    /** Stops the decode. */
    public void c() {
        decoding = false;
    }

    /**
     * The device's input: a symbol under the scanner. While a decode is started, the listener gets
     * its bytes once and the decode ends; otherwise nothing is read.
     */
    public void present(byte[] symbol) {
        if (decoding) {
            decoding = false;
            listener.a(0, symbol.length, symbol);
        }
    }
}
