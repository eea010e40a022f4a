package com.pribezo.rfid;

import android.content.Context;

import com.talnolix.IvrJackAdapter;
import com.talnolix.IvrJackService;
import com.talnolix.IvrJackStatus;

/**
 * The RFIDReader of the UHF reader on the headset jack, driven through IvrJackService. Every
 * operation plays its command and waits for the answer, so call them off the main thread; the
 * reader's answers, and so the inventory callback, arrive on the thread that made this object.
 * A mask and the access password reach the reader through a tag selection before each tag
 * command.
 */
public class IvrJackReader extends RFIDReader implements IvrJackAdapter
{
    private final IvrJackService service = new IvrJackService();

    /**
     * Set by onConnect and cleared by onDisconnect, and getInfo returns it, so non-null means a
     * reader is connected.
     */
    private volatile String deviceId;

    /**
     * Non-null while an inventory runs. Volatile because reports arrive on another thread than the
     * one that starts and stops it.
     */
    private volatile RFIDCallback callback;
    private volatile Mask inventoryMask = Mask.NONE;

    private int power;
    private int q = 4;
    private Session session = Session.S0;
    private Target target = Target.A;

    public IvrJackReader(Context context)
    {
        service.open(context, this);
    }

    @Override
    public void onStatusChange(IvrJackStatus state)
    {
    }

    @Override
    public void onConnect(String deviceid)
    {
        deviceId = deviceid;
    }

    @Override
    public void onDisconnect()
    {
        deviceId = null;
        callback = null;
    }

    @Override
    public void onInventory(String epcs)
    {
        // Read once, because a concurrent stop may null the field between the check and the loop.
        RFIDCallback current = callback;
        if (current == null)
            return;
        // One report lists several EPCs separated by ';', and each is passed on separately.
        for (String epc : epcs.split(";"))
        {
            // The mask is applied here, not by the reader. The empty prefix of NONE passes every
            // EPC.
            if (epc.startsWith(inventoryMask.epc))
                current.onTagFound(epc);
        }
    }

    /**
     * The reader reports one version, the id that it answers to the version query: both the
     * hardware and the firmware version are that id, null while no reader is connected.
     */
    @Override
    public String getInfo(RFIDInfo info)
    {
        return deviceId;
    }

    @Override
    public boolean isRunning()
    {
        return callback != null;
    }

    @Override
    public void close()
    {
        callback = null;
        service.close();
    }

    @Override
    public void setTarget(Target target)
    {
        this.target = target;
    }

    @Override
    public Target getTarget()
    {
        return target;
    }

    @Override
    public void setQ(int q)
    {
        this.q = q;
    }

    @Override
    public int getQ()
    {
        return q;
    }

    @Override
    public void setSession(Session value)
    {
        session = value;
    }

    @Override
    public Session getSession()
    {
        return session;
    }

    @Override
    public void setPower(int value)
    {
        power = value;
    }

    @Override
    public int getPower()
    {
        return power;
    }

    @Override
    public void inventory(RFIDCallback callback, Mask mask) throws ReaderException
    {
        // Set before the inventory starts, so the first reports are already filtered and
        // delivered.
        inventoryMask = mask;
        this.callback = callback;
        int result = service.readEPC(true);
        if (result != 0)
        {
            // Cleared before succeeded, which throws for -2 and -3, so isRunning is false on every
            // failure.
            this.callback = null;
            succeeded(result);
            throw new ReaderException("The reader did not start the inventory: " + result);
        }
    }

    @Override
    public void stop() throws ReaderException
    {
        // Cleared first, so reports arriving while the reader stops are dropped even if the stop
        // throws.
        callback = null;
        succeeded(service.readEPC(false));
    }

    @Override
    public RFIDResult read(Bank bank, int wp, int wc, Mask mask, String pwd) throws ReaderException
    {
        // Two bytes per word: a wc of 2 gives 4 bytes, which is 8 hex digits.
        byte[] data = new byte[wc * 2];
        // wp and wc go out as single bytes. Nothing is read unless the selection succeeded.
        if (select(mask, pwd) && succeeded(service.readTag((byte) bank.ordinal(), (byte) wp, (byte) wc, data)))
            return new RFIDResult(true, hex(data, 0, data.length));
        return new RFIDResult(false);
    }

    /**
     * Reads the TID and the EPC of the tag that the mask selects; the data is {TID, EPC} as hex.
     */
    @Override
    public RFIDResult read(Mask mask) throws ReaderException
    {
        byte[] tid = new byte[8];
        byte[] epc = new byte[256];
        // epc[0] is the EPC's byte length: 12 gives bytes 1 to 12, which is 24 hex digits.
        if (select(mask, getAccessPwd()) && succeeded(service.readEPCTID(bytes(getAccessPwd()), tid, epc)))
            return new RFIDResult(true, new String[] { hex(tid, 0, tid.length), hex(epc, 1, 1 + epc[0]) });
        return new RFIDResult(false);
    }

    @Override
    public RFIDResult lock(LockFields fields, LockType lockType, Mask mask, String pwd) throws ReaderException
    {
        // The enum ordinals are the codes, so USER goes out as 4 and LOCK as 2.
        return new RFIDResult(select(mask, pwd)
                && succeeded(service.lockTag(bytes(pwd), (byte) fields.ordinal(), (byte) lockType.ordinal())));
    }

    @Override
    public RFIDResult kill(String killPassword, Mask mask) throws ReaderException
    {
        // The tag is selected with the access password, and only killTag gets the kill password.
        return new RFIDResult(select(mask, getAccessPwd()) && succeeded(service.killTag(bytes(killPassword))));
    }

    @Override
    public RFIDResult write(Bank bank, int wp, String data, Mask mask, String pwd) throws ReaderException
    {
        // Two hex digits per byte and two bytes per word, so "CAFE" writes one word.
        byte[] bytes = bytes(data);
        return new RFIDResult(select(mask, pwd)
                && succeeded(service.writeTag((byte) bank.ordinal(), (byte) wp, (byte) (bytes.length / 2), bytes)));
    }

    /** Selects the tag of the mask, with the access password, for the tag commands that follow. */
    private boolean select(Mask mask, String pwd) throws ReaderException
    {
        return succeeded(service.selectTag(bytes(pwd), bytes(mask.epc)));
    }

    /** A status of 0 is success; -2 (no reader recognized) and -3 (inventory running) throw. */
    private static boolean succeeded(int status) throws ReaderException
    {
        if (status == -2)
            throw new ReaderException("No reader is recognized on the jack");
        if (status == -3)
            throw new ReaderException("The reader is running an inventory");
        // Other non-zero statuses, such as an error reply or a refused access, give false, so the
        // caller gets a failed result.
        return status == 0;
    }

    private static byte[] bytes(String hex)
    {
        // An odd trailing digit is dropped: "ABC" gives the single byte 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String hex(byte[] data, int from, int to)
    {
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++)
            hex.append(String.format("%02X", data[i]));
        return hex.toString();
    }
}
