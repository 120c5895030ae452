package com.melritix.lanet.server.core.pxgrid.connection;

/**
 * A checked exception declared by PxGridConnectionManager.authorize. It keeps approval failures
 * separate from authorization and connection failures.
 */
public class PxGridApprovalException extends java.lang.Exception
{
    /**
     * Constructs an <code>PxGridApprovalException</code> with no detail message.
     */
    public PxGridApprovalException()
    {
        super();
    }

    /**
     * Constructs an <code>PxGridApprovalException</code> with the specified detail message.
     *
     * @param s the detail message.
     */
    public PxGridApprovalException(String s)
    {
        super(s);
    }

    /**
     * Constructs a new exception with the specified cause.
     *
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).  (A null value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     */
    public PxGridApprovalException(Throwable cause)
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
    public PxGridApprovalException(String message,
        Throwable cause)
    {
        super(message, cause);
    }
}
