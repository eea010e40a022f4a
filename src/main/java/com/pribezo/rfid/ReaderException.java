package com.pribezo.rfid;

/**
 * Thrown when the reader cannot carry out an operation at all.
 */
public class ReaderException extends Exception
{
    /**
     * IvrJackReader throws this for statuses -2 and -3, and when an inventory does not start.
     */
    public ReaderException(String message)
    {
        super(message);
    }
}
