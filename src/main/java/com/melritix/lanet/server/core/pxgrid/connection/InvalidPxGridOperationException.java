package com.melritix.lanet.server.core.pxgrid.connection;

/**
 * A checked exception, so callers must catch or declare it. It is one of the failures listed on
 * PxGridConnectionManager.authorize.
 */
public class InvalidPxGridOperationException extends java.lang.Exception
{
    /**
     * Constructs an <code>InvalidPxGridOperationException</code> with no detail message.
     */
    public InvalidPxGridOperationException()
    {
        super();
    }

    /**
     * Constructs an <code>InvalidPxGridOperationException</code> with the specified detail message.
     *
     * @param s the detail message.
     */
    public InvalidPxGridOperationException(String s)
    {
        super(s);
    }

    /**
     * Constructs a new exception with the specified cause.
     *
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).  (A null value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     */
    public InvalidPxGridOperationException(Throwable cause)
    {
        // With only a cause, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the {@link #getCause()} method).  (A null value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     */
    public InvalidPxGridOperationException(String message,
        Throwable cause)
    {
        super(message, cause);
    }
}
