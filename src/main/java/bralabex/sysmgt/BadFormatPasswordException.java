/*
 * Unchecked exception for a badly formatted password. Through ReadableException it also carries a
 * separate human-readable message, which stays null until set.
 */
package bralabex.sysmgt;

import bralabex.core.ReadableException;

public class BadFormatPasswordException extends RuntimeException implements ReadableException
{

    /**
     * No constructor sets this, so callers must call setReadableMessage after creating the
     * exception.
     */
    private String readableMessage;

    public BadFormatPasswordException()
    {
        super();
    }

    public BadFormatPasswordException(String msg)
    {
        super(msg);
    }

    public BadFormatPasswordException(String msg, Exception cause)
    {
        super(msg, cause);
    }


    public String getReadableMessage()
    {
        return readableMessage;
    }

    public void setReadableMessage(String readableMessage)
    {
        this.readableMessage = readableMessage;
    }
}
