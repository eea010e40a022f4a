/*
 * Checks IvrJackService directly against a JackReaderDevice with tags A and B: plug detection,
 * inventory reports, battery and buzzer, and the tag commands' status codes. The adapter writes
 * each callback into events as a string, so a test can compare their order. Blocking commands run
 * through MainLoop.call while the test thread pumps the main looper. The teardown waits for the
 * service's own threads, unplugs if no disconnect was seen yet, and clears the audio source before
 * the next test.
 */
package com.talnolix;

import static com.talnolix.MainLoop.await;
import static com.talnolix.MainLoop.awaitServiceThreads;
import static com.talnolix.MainLoop.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talnolix.audio.JackReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IvrJackServiceTest {

    /**
     * Four zero bytes, the password given when a command should not present tag B's access
     * password.
     */
    private static final byte[] NO_PASSWORD = new byte[4];
    private static final byte[] ACCESS = { 0x11, 0x22, 0x33, 0x44 };
    /**
     * The 12 EPC bytes of tag B, used as the selection mask.
     */
    private static final byte[] EPC_B = { (byte) 0xE2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 };
    private static final byte USER = 3;

    private final Context context = RuntimeEnvironment.getApplication();
    private final JackReaderDevice device = new JackReaderDevice(context, 0x01020304);
    private final JackReaderDevice.Tag tagB =
            new JackReaderDevice.Tag("E20000000000000000000002", "E2801160200000B2", "0000000000000000", "87654321", "11223344");
    private final IvrJackService service = new IvrJackService();
    private final List<String> events = new ArrayList<>();

    @Before
    public void open() {
        device.field.add(new JackReaderDevice.Tag("E20000000000000000000001", "E2801160200000A1", "0000000000000000", "00000000", "00000000"));
        device.field.add(tagB);
        service.open(context, new IvrJackAdapter() {
            public void onStatusChange(IvrJackStatus state) {
                events.add(state.name());
            }

            public void onInventory(String epc) {
                events.add("inventory " + epc);
            }

            public void onConnect(String deviceid) {
                events.add("connect " + deviceid);
            }

            public void onDisconnect() {
                events.add("disconnect");
            }
        });
    }

    @After
    public void close() throws Exception {
        awaitServiceThreads();
        if (!events.contains("disconnect")) {
            device.plugOut();
            await(() -> events.contains("disconnect"));
        }
        service.close();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Waits for the connect callback with the device id in decimal, then clears events so a test
     * sees only what follows.
     */
    private void connect() throws InterruptedException {
        device.plugIn(true);
        await(() -> events.contains("connect 16909060"));
        events.clear();
    }

    @Test
    public void plugInConnectsAndUnplugDisconnectsAfterTheResult() throws Exception {
        // Waiting for three events makes the unplug come after recognition, so the full sequence
        // appears in order.
        device.plugIn(true);
        await(() -> events.size() >= 3);
        device.plugOut();
        await(() -> events.contains("disconnect"));
        assertEquals(Arrays.asList("ijsDetecting", "ijsRecognized", "connect 16909060", "ijsPlugout", "disconnect"), events);
    }

    @Test
    public void aSilentReaderIsUnrecognizedAndTakesNoCommands() throws Exception {
        device.plugIn(false);
        await(() -> events.size() >= 2);
        assertEquals(Arrays.asList("ijsDetecting", "ijsUnRecognized"), events);
        // A reader that never answered gets -2 for every command, without a reply being awaited.
        assertEquals(-2, service.getBatteryBuzzer(new byte[2]));
        assertEquals(-2, service.readEPC(true));
        assertEquals(-2, service.selectTag(NO_PASSWORD, EPC_B));
    }

    @Test
    public void unplugDuringDetectionIsReportedLast() throws Exception {
        device.plugIn(false);
        await(() -> events.contains("ijsDetecting"));
        device.plugOut();
        await(() -> events.contains("disconnect"));
        awaitServiceThreads();
        // The wait for the service threads, followed by one more idle, delivers anything they
        // posted, so the check proves that no detection event lands after the unplug.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ijsPlugout", "disconnect"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void inventoryReportsTheTagsInTheFieldUntilStopped() throws Exception {
        connect();
        assertEquals(0, (int) call(() -> service.readEPC(true)));
        await(() -> !events.isEmpty());
        // One report holds every EPC in the field, in field order, joined by semicolons.
        assertEquals("inventory E20000000000000000000001;E20000000000000000000002", events.get(0));
        // These calls run on the test thread while nothing pumps the looper, so during the
        // inventory they must answer -3 without waiting for the reader.
        assertEquals(-3, service.readTag(USER, (byte) 0, (byte) 1, new byte[2]));
        assertEquals(-3, service.setBuzzer(true));

        assertEquals(0, service.readEPC(false));
        await(() -> !device.isInventoryOn());
        // The thread that stops the inventory must end before the next command, which then
        // succeeds again.
        awaitServiceThreads();
        assertEquals(0, (int) call(() -> service.getBatteryBuzzer(new byte[2])));
    }

    @Test
    public void inventoryReportsTenTagsInOneReportOfOverAHundredAndTwentySevenBytes() throws Exception {
        // Tags 3 to 10 plus A and B make ten 12-byte EPCs, 120 bytes of EPC alone, in one report.
        for (int n = 3; n <= 10; n++) {
            device.field.add(new JackReaderDevice.Tag(String.format("E200000000000000000000%02X", n), "E2801160200000A1", "0000000000000000", "00000000", "00000000"));
        }
        connect();
        assertEquals(0, (int) call(() -> service.readEPC(true)));
        await(() -> !events.isEmpty());
        assertEquals(10, events.get(0).split(";").length);
        // %02X gives tag 10 the final byte 0A.
        assertTrue(events.get(0).endsWith(";E2000000000000000000000A"));
    }

    @Test
    public void batteryAndBuzzer() throws Exception {
        connect();
        byte[] para = new byte[2];
        assertEquals(0, (int) call(() -> service.getBatteryBuzzer(para)));
        // The second byte is the buzzer state, 0 here and 1 after setBuzzer(true); the first byte
        // follows the device's voltage, 3 volts and 80 hundredths giving 40.
        assertArrayEquals(new byte[] { 95, 0 }, para);

        assertEquals(0, (int) call(() -> service.setBuzzer(true)));
        device.volts = 3;
        device.hundredths = 80;
        assertEquals(0, (int) call(() -> service.getBatteryBuzzer(para)));
        assertArrayEquals(new byte[] { 40, 1 }, para);
    }

    @Test
    public void selectReadWriteAndReadEpcTid() throws Exception {
        connect();
        assertEquals(0, (int) call(() -> service.selectTag(ACCESS, EPC_B)));
        byte[] data = { 0x12, 0x34, 0x56, 0x78 };
        // Word pointer 1 with a count of 2 covers bytes 2 to 5 of the user bank, hence the zeros
        // on both sides.
        assertEquals(0, (int) call(() -> service.writeTag(USER, (byte) 1, (byte) 2, data)));
        assertEquals("0000123456780000", tagB.bank(USER));

        byte[] read = new byte[4];
        assertEquals(0, (int) call(() -> service.readTag(USER, (byte) 1, (byte) 2, read)));
        assertArrayEquals(data, read);

        byte[] tid = new byte[8];
        byte[] epc = new byte[13];
        assertEquals(0, (int) call(() -> service.readEPCTID(ACCESS, tid, epc)));
        assertEquals("E2801160200000B2", hex(tid));
        // The EPC buffer starts with the EPC's length, 12, followed by its bytes, which is why it
        // has 13 bytes.
        assertEquals(12, epc[0]);
        assertArrayEquals(EPC_B, Arrays.copyOfRange(epc, 1, 13));
    }

    @Test
    public void aLockedFieldRefusesAWriteWithoutItsPassword() throws Exception {
        connect();
        assertEquals(0, (int) call(() -> service.selectTag(ACCESS, EPC_B)));
        // Field code 4 is the user bank and action code 2 is a lock, as in LockFields and
        // LockType.
        assertEquals(0, (int) call(() -> service.lockTag(ACCESS, (byte) 4, (byte) 2)));

        byte[] data = { 0x12, 0x34 };
        assertEquals(0, (int) call(() -> service.selectTag(NO_PASSWORD, EPC_B)));
        assertEquals(JackReaderDevice.ACCESS_DENIED, (int) call(() -> service.writeTag(USER, (byte) 0, (byte) 1, data)));
        // Without the access password, the unlock (action 0) is refused as well, and the bank
        // keeps its zeros.
        assertEquals(JackReaderDevice.ACCESS_DENIED, (int) call(() -> service.lockTag(NO_PASSWORD, (byte) 4, (byte) 0)));
        assertEquals("0000000000000000", tagB.bank(USER));

        assertEquals(0, (int) call(() -> service.selectTag(ACCESS, EPC_B)));
        assertEquals(0, (int) call(() -> service.writeTag(USER, (byte) 0, (byte) 1, data)));
        assertEquals("1234000000000000", tagB.bank(USER));
    }

    @Test
    public void killNeedsTheKillPassword() throws Exception {
        connect();
        assertEquals(0, (int) call(() -> service.selectTag(NO_PASSWORD, EPC_B)));
        // The access password is not the kill password, so the kill is refused.
        assertEquals(JackReaderDevice.ACCESS_DENIED, (int) call(() -> service.killTag(ACCESS)));
        assertFalse(tagB.isKilled());

        assertEquals(0, (int) call(() -> service.killTag(new byte[] { (byte) 0x87, 0x65, 0x43, 0x21 })));
        assertTrue(tagB.isKilled());
        // The killed tag no longer answers, so selecting it now fails with -1.
        assertEquals(-1, (int) call(() -> service.selectTag(NO_PASSWORD, EPC_B)));
    }

    @Test
    public void errorRepliesGiveMinusOne() throws Exception {
        connect();
        assertEquals(0, (int) call(() -> service.selectTag(NO_PASSWORD, EPC_B)));
        // Words 2 to 5 run past the end of the four-word user bank, so the read gets an error
        // reply, which is -1.
        assertEquals(-1, (int) call(() -> service.readTag(USER, (byte) 2, (byte) 4, new byte[8])));
        assertEquals(-1, (int) call(() -> service.selectTag(NO_PASSWORD, new byte[] { 0x30 })));
        // After the failed selection, the write also gives -1.
        assertEquals(-1, (int) call(() -> service.writeTag(USER, (byte) 0, (byte) 1, new byte[2])));
    }

    /**
     * Two uppercase hex digits per byte, the same form IvrJackReader uses.
     */
    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
