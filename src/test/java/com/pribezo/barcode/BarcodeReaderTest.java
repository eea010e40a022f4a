/*
 * Checks, under Robolectric, that each start of a BarcodeReader delivers one barcode to its
 * callback and then ends the scan, that stop drops a pending scan, and that empty data ends a scan
 * with no callback. It also checks that a stop and a new start made from another thread during a
 * delivery leave the new scan running. Every test collects delivered barcodes in scans.
 */
package com.pribezo.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zebra.adc.decoder.a;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {

    private final BarcodeReader reader = new BarcodeReader(RuntimeEnvironment.getApplication());
    private final List<String> scans = new ArrayList<>();

    @After
    public void stop() {
        // Runs after every test, including tests whose scan has already ended, so stop must be
        // harmless on a reader that is not running.
        reader.stop();
    }

    @Test
    public void eachStartReadsOneBarcode() {
        reader.start(scans::add);
        assertTrue(reader.isRunning());
        a.a().present("4006381333931".getBytes());
        assertFalse(reader.isRunning());
        // The scan ended with its first barcode, so these bytes reach no callback, and scans ends
        // the test with only two entries.
        a.a().present("ignored".getBytes());

        reader.start(scans::add);
        a.a().present("ABC-123".getBytes());
        assertEquals(Arrays.asList("4006381333931", "ABC-123"), scans);
    }

    @Test
    public void stopDropsThePendingScan() {
        reader.start(scans::add);
        reader.stop();
        a.a().present("4006381333931".getBytes());
        assertFalse(reader.isRunning());
        assertTrue(scans.isEmpty());
    }

    @Test
    public void aDecodeWithNoDataEndsTheScanWithoutACallback() {
        reader.start(scans::add);
        a.a().present(new byte[0]);
        assertFalse(reader.isRunning());
        assertTrue(scans.isEmpty());
    }

    @Test
    public void aStopAndStartOnAnotherThreadDuringADeliveryKeepTheNewScan() throws Exception {
        Thread other = new Thread(() -> {
            reader.stop();
            reader.start(scans::add);
        });
        reader.start(barcode -> {
            other.start();
            try {
                // The join is limited to 200 ms, so if the other thread's stop or start has to
                // wait for this delivery to end, the callback still returns and the test cannot
                // hang.
                other.join(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        a.a().present("4006381333931".getBytes());
        other.join();
        assertTrue(reader.isRunning());
        a.a().present("ABC-123".getBytes());
        // The first barcode went to a callback that records nothing, so only the barcode of the
        // scan started on the other thread is in scans.
        assertEquals(Arrays.asList("ABC-123"), scans);
    }
}
