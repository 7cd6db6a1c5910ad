/*
 * Duplicate-name exception raised for users. It keeps its own readable message.
 */
package bralabex.sysmgt;

import bralabex.core.ReadableException;

public class DuplicateUserException extends DuplicateNameException implements ReadableException
{

    /**
     * Hides the parent's private field; the overrides below read and write only this one.
     */
    private String readableMessage;

    public DuplicateUserException(String msg)
    {
        super(msg);
    }


    @Override
    public String getReadableMessage()
    {
        return readableMessage;
    }

    @Override
    public void setReadableMessage(String readableMessage)
    {
        this.readableMessage = readableMessage;
    }

}
