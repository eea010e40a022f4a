package com.pribezo.rfid;

/**
 * Class that wraps RFID read/write/lock/kill results.
 */
public class RFIDResult
{
    private boolean success;

    private Object data;

    /**
     * The constructors are package-private, so results can only be created inside com.pribezo.rfid.
     * This form carries no data, and getData returns null.
     */
    RFIDResult(boolean success)
    {
        this(success, null);
    }

    RFIDResult(boolean success, Object data)
    {
        this.success = success;
        this.data = data;
    }

    /**
     * Provides the data of tag contained in this result.
     * @return The tag's data
     */
    public Object getData()
    {
        return data;
    }

    /**
     * Provides the error associated with this result.
     * @return The error code of the result
     */
    public int getError()
    {
        // The error code is only ever 0 for success or 1 for failure. No finer error detail is
        // kept.
        return success ? 0 : 1;
    }

    /**
     * Checks to see if the result is a success or not.
     * @return Whether the result was successful or not
     */
    public boolean isSuccess()
    {
        return success;
    }
}
