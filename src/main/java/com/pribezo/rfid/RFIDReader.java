package com.pribezo.rfid;

import java.util.HashMap;
import java.util.Map;

/**
 * The base RFID reader that most RFID devices will use.
 * A RFIDReader is used to inventory and communicate with RFID tags using the
 * {@link #getInfo()}, {@link #inventory(RFIDCallback)}, {@link #read()}, and
 * {@link #write(Bank, int, String)} methods. The Reader has configurable parameters such as 
 * {@link #setMask(Mask)}, {@link #setSession(Session)}, {@link #setTarget(Target)} .
 *
 */
public abstract class RFIDReader
{
    /**
     * Default mask used by every overload that takes no mask. It is read at call time, so a later
     * setMask affects later calls.
     */
    private Mask mask = Mask.NONE;

    /**
     * Default access password: eight hex digits, "00000000", which the docs describe as the value
     * 0.
     */
    private String accessPassword = "00000000";

    /**
     * Retrieves a single piece of information about the reader hardware.
     * @param info The information to retrieve
     * @return The information as a string
     */
    public abstract String getInfo(RFIDInfo info);

    /**
     * Determines if this reader is currently doing anything (inventorying, tag operations).
     * @return Is the reader busy
     */
    public abstract boolean isRunning();

    /**
     * Retrieves a map of strings showing the state of the reader hardware.
     *
     * @return A map of strings representing the hardware state.
     */
    public Map getInfo()
    {
        // Only the hardware and firmware versions are collected, each through a separate call to
        // the abstract getInfo(RFIDInfo). Other RFIDInfo values must be queried one by one.
        Map map = new HashMap();
        map.put(RFIDInfo.HARDWARE_VER, getInfo(RFIDInfo.HARDWARE_VER));
        map.put(RFIDInfo.FIRMWARE_VER, getInfo(RFIDInfo.FIRMWARE_VER));
        return map;
    }

    /**
     * Sets the mask for the reader.
     * 
     * @param aMask The mask to set the reader to
     */
    public void setMask(Mask aMask)
    {
        // Stored without validation, so a null mask is passed as is to subclass operations.
        this.mask = aMask;
    }

    /**
     * Retrieves the current mask for reader commands.
     *
     * @return The currently enabled mask
     */
    public Mask getMask()
    {
        return mask;
    }

    /**
     * Sets the access password for the reader.
     * The access password is used to authorize
     * all operations done by this reader object on a tag that has an access password.
     * The password is a hexadecimal string, e.g. "00000000" is 0.
     * The default is 0.
     * @see #getAccessPwd()
     * @param aPassword The password to set the reader to.
     */
    public void setAccessPwd(String aPassword)
    {
        // The string is stored unchecked. Its hex format and length are left for the subclass or
        // tag to enforce.
        this.accessPassword = aPassword;
    }

    /**
     * Gets the currently set access password. See {@link #setAccessPwd(String)}.
     * @return The password string.
     */
    public String getAccessPwd()
    {
        return accessPassword;
    }

    /**
     * Closes the connection to the reader hardware. The object cannot be used
     * after this and another instance of the reader is needed down the road.
     */
    public abstract void close();

    /**
     * Sets the target sequence used by the reader.
     * @param target The target sequence to use
     */
    public abstract void setTarget(Target target) throws ReaderException;

    /**
     * Gets the target sequence used by the reader.
     * @return The target sequence that the reader is using
     */
    public abstract Target getTarget() throws ReaderException;

    /**
     * Sets the q value used by the reader.
     * This controls the collision avoidance logic for singulation of tags.
     * @param q The q to use.
     */
    public abstract void setQ(int q) throws ReaderException;

    /**
     * Gets the q value used by the reader.
     * This controls the collision avoidance logic for singulation of tags.
     * @return The q used by the reader
     */
    public abstract int getQ() throws ReaderException;

    /**
     * Sets the session value used by the reader.
     * @param value The session to use
     */
    public abstract void setSession(Session value) throws ReaderException;

    /**
     * Gets the session value used by the reader
     * @return The session set on the reader
     */
    public abstract Session getSession() throws ReaderException;

    /**
     * Attempts to inventory tags using the current mask.
     * The inventory fires the callback each time a tag is discovered.
     * 
     * @param callback The callback used to respond to the inventory
     * @throws ReaderException
     */
    public void inventory(RFIDCallback callback) throws ReaderException
    {
        // Passes the mask field as it stands now. Changing the mask during an inventory does not
        // affect this call.
        inventory(callback, mask);
    }

    /**
     * Attempts to inventory the tags using the given mask.
     * The inventory fires the callback each time a tag is discovered.
     * 
     * @param callback The callback used to respond to the inventory
     * @param mask the mask used for the inventory
     * @throws ReaderException
     */
    public abstract void inventory(RFIDCallback callback, Mask mask) throws ReaderException;

    /**
     * Stops an inventory.
     */
    public abstract void stop() throws ReaderException;

    /**
     * Attempts to read a particular bank and word range from the tag. The raw
     * data from the tag is returned without any processing applied. The current
     * mask and the access password from the previous call(s) to
     * {@link #setAccessPwd(String)} are used.
     * @param bank is the bank to read
     * @param wp is the word pointer (word offset from 0)
     * @param wc is the word count
     * @return the result of the read
     * @exception ReaderException RFID exception
     */
    public RFIDResult read(Bank bank, int wp, int wc) throws ReaderException
    {
        // Fills in both the current mask and the stored access password. All read overloads funnel
        // into the five-argument abstract read.
        return read(bank, wp, wc, mask, accessPassword);
    }

    /**
     * Attempts to read a particular bank and word range from the tag. The raw
     * data from the tag is returned without any processing applied. The access
     * password is automatically supplied by the reader object from the previous
     * call(s) to {@link #setAccessPwd(String)}.
     * @param bank is the bank to read
     * @param wp is the word pointer (word offset from 0)
     * @param wc is the word count
     * @param mask Mask to specify a subset of tags.
     * @return the result of the read
     * @exception ReaderException RFID exception
     */
    public RFIDResult read(Bank bank,  int wp, int wc, Mask mask) throws ReaderException
    {
        // Explicit mask, stored password.
        return read(bank, wp, wc, mask, accessPassword);
    }

    /**
     * Attempts to read a particular bank and word range from the tag. The raw
     * data from the tag is returned without any processing applied.
     * @param bank is the bank to read
     * @param wp is the word pointer (word offset from 0)
     * @param wc is the word count
     * @param mask Mask to specify a subset of tags.
     * @param pwd is the access password to use
     * @return the result of the read
     * @exception ReaderException RFID exception
     */
    public abstract RFIDResult read(Bank bank,  int wp, int wc, Mask mask, String pwd) throws ReaderException;

    /**
     * Uses the default RFID setup for this reader.
     * @param mask Mask to specify a subset of tags.
     * @return The resulting value from the read
     */
    public abstract RFIDResult read(Mask mask) throws ReaderException;

    /**
     * Uses the default RFID setup for this reader with the current mask.
     * @return The resulting value from the read
     */
    public RFIDResult read() throws ReaderException {
        // No bank or word range is given, so what is read is up to the subclass's read(Mask).
        return read(mask);
    }

    /**
     * Attempts to read a particular bank and word range from the tag. The raw
     * data from the tag is returned without any processing applied. The current
     * mask is used.
     * @param bank is the bank to read
     * @param wp is the word pointer (word offset from 0)
     * @param wc is the word count
     * @param pwd is the access password to use
     * @return the result of the read
     * @exception ReaderException RFID exception
     */
    public RFIDResult read(Bank bank, int wp, int wc, String pwd) throws ReaderException
    {
        // Explicit password, current mask. The stored password is not changed.
        return read(bank, wp, wc, mask, pwd);
    }

    /**
     * Performs a lock function with the default mask and access password.
     * @param tagField the fields to lock
     * @param state the state (LOCK, UNLOCK, etc.)
     * @return the result of the lock
     * @throws ReaderException
     */
    public RFIDResult lock(LockFields tagField, LockType state) throws ReaderException {
        // The three- and four-argument variants below fill in whichever of mask and password is
        // missing from the stored fields.
        return lock(tagField, state, mask, accessPassword);
    }

    /**
     * Performs a lock function with the given mask and the default access password.
     * @param tagField the fields to lock
     * @param state the state (LOCK, UNLOCK, etc.)
     * @param mask the mask to use
     * @return the result of the lock
     * @throws ReaderException
     */
    public RFIDResult lock(LockFields tagField, LockType state, Mask mask) throws ReaderException {
        return lock(tagField, state, mask, accessPassword);
    }

    /**
     * Performs a lock function with the default mask and the given access password.
     * @param tagField the fields to lock
     * @param state the state (LOCK, UNLOCK, etc.)
     * @param pwd the password to use as authorization
     * @return the result of the lock
     * @throws ReaderException
     */
    public RFIDResult lock(LockFields tagField, LockType state, String pwd) throws ReaderException {
        return lock(tagField, state, mask, pwd);
    }

    /**
     * Attempts to lock a field on the tag that has the given mask using a particular
     * password. The lock function applies to a particular field: Kill password, Access Password,
     * EPC bank, User bank, TID bank.
     * The lock also lets you make the field locked or unlocked, permanently locked or permanently unlocked.
     * @param fields the fields to lock
     * @param lockType the state (LOCK, UNLOCK, etc.)
     * @param mask the mask to use
     * @param pwd the password to use as authorization
     * @exception ReaderException RFID exception
     * @return the result of the lock
     */
    public abstract RFIDResult lock(LockFields fields, LockType lockType, Mask mask, String pwd) throws ReaderException;

    /**
     * Attempts to kill a particular tag with the default mask. A
     * special extra password needs to be supplied.
     * @param killPassword the kill password
     * @return the result of the kill
     * @exception ReaderException RFID exception
     */
    public RFIDResult kill(String killPassword) throws ReaderException
    {
        // The current mask selects the tag. The docs for kill(String, Mask) expect it to pick out
        // exactly one tag, since a kill permanently turns off a tag.
        return kill(killPassword, mask);
    }

    /**
     * Attempts to kill the tag specified in the given mask and using a given
     * kill password. Kill functions permanently turn off a tag. A special
     * extra password needs to be supplied.
     * @param killPassword is the extra password
     * @param mask specifies exactly one tag
     * @return the result of the kill
     * @exception ReaderException RFID exception
     */
    public abstract RFIDResult kill(String killPassword, Mask mask) throws ReaderException;

    /**
     * Attempts to write to a particular bank and word range on the tag. The raw
     * data is written with no processing applied. The current mask and the access
     * password from the previous call(s) to setAccessPwd are used.
     * @param bank is the bank to write
     * @param wp is the word pointer (word offset from 0)
     * @param data is the data to write, as a hex string.
     * @return the result of the write
     * @exception ReaderException RFID exception
     */
    public RFIDResult write(Bank bank, int wp, String data) throws ReaderException
    {
        // All write overloads funnel into the five-argument abstract write, filling gaps from the
        // stored mask and password.
        return write(bank, wp, data, mask, accessPassword);
    }

    /**
     * Attempts to write to a particular bank and word range on the tag. The raw
     * data is written with no processing applied. The access password is automatically
     * supplied by the reader object from the previous call(s) to setAccessPwd.
     * @param bank is the bank to write
     * @param wp is the word pointer (word offset from 0)
     * @param data is the data to write, as a hex string.
     * @param mask specifies exactly one tag
     * @return the result of the write
     * @exception ReaderException RFID exception
     */
    public RFIDResult write(Bank bank, int wp, String data, Mask mask) throws ReaderException
    {
        return write(bank, wp, data, mask, accessPassword);
    }

    /**
     * Attempts to write to a particular bank and word range on the tag. The raw
     * data is written with no processing applied. The current mask is used.
     * @param bank is the bank to write
     * @param wp is the word pointer (word offset from 0)
     * @param data is the data to write, as a hex string.
     * @param pwd the password to use
     * @return the result of the write
     * @exception ReaderException RFID exception
     */
    public RFIDResult write(Bank bank, int wp, String data, String pwd) throws ReaderException
    {
        // Explicit password with the current mask. The stored password is not changed.
        return write(bank, wp, data, mask, pwd);
    }

    /**
     * Attempts to write to a particular bank and word range on the tag. The raw
     * data is written with no processing applied.
     * @param bank is the bank to write
     * @param wp is the word pointer (word offset from 0)
     * @param data is the data to write, as a hex string.
     * @param mask specifies exactly one tag
     * @param pwd the password to use
     * @return the result of the write
     * @exception ReaderException RFID exception
     */
    public abstract RFIDResult write(Bank bank, int wp, String data, Mask mask, String pwd) throws ReaderException;

    /**
     * Sets the power level for the reader.
     * @param value Power level to set
     */
    public abstract void setPower(int value) throws ReaderException;

    /**
     * Gets the power level set for the reader
     * @return The power level for the reader
     */
    public abstract int getPower() throws ReaderException;

}
