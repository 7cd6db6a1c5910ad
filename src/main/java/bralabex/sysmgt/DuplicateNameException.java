/*
 * Unchecked exception for a name that already exists. It keeps a readable message apart from the
 * technical message that the constructors build.
 */
package bralabex.sysmgt;

import bralabex.core.ReadableException;

public class DuplicateNameException extends RuntimeException implements ReadableException
{

    /**
     * Stays null until setReadableMessage is called. DuplicateUserException overrides both
     * accessors, so for that subclass this field is never read.
     */
    private String readableMessage;

    public DuplicateNameException(String msg)
    {
        super(msg);
    }

    /**
     * Builds a message such as "bralabex.sysmgt.domain.Role[admin] exists already"; entityClass must
     * not be null.
     */
    public DuplicateNameException(Class<?> entityClass, String name)
    {
        super(new StringBuilder(entityClass.getName()).append("[").append(name).append("] exists already").toString());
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
