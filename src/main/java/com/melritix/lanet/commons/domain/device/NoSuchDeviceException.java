package com.melritix.lanet.commons.domain.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * Only the DeviceSerial constructor records a serial. Every other constructor leaves
 * getDeviceSerial() returning null, so callers must handle null even when the message names a
 * device.
 */
public class NoSuchDeviceException extends Exception {

    private final DeviceSerial deviceSerial;

    /**
     * Constructs a new exception with {@code null} as its detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     */
    public NoSuchDeviceException() {
        super();
        this.deviceSerial = null;
    }

    /**
     * Constructs a new exception with a detail message naming the missing
     * device serial.  The cause is not initialized, and may subsequently be
     * initialized by a call to {@link #initCause}.
     *
     * @param serial the missing device identifier
     */
    public NoSuchDeviceException(DeviceSerial serial) {
        // The message quotes the serial string, e.g. serial ABC gives: No device for serial:
        // "ABC". A null serial gives "<null>" instead of failing on getSerialString(), and the
        // stored serial is then null.
        super(serial == null ? "No device for serial: <null>"
            : String.format("No device for serial: \"%s\"", serial.getSerialString()));
        this.deviceSerial = serial;
    }

    /**
     * Constructs a new exception with the specified detail message.  The
     * cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public NoSuchDeviceException(String message) {
        super(message);
        this.deviceSerial = null;
    }

    /**
     * Constructs a new exception with the specified detail message and
     * cause.  <p>Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *                and indicates that the cause is nonexistent or unknown.)
     */
    public NoSuchDeviceException(String message, Throwable cause) {
        super(message, cause);
        this.deviceSerial = null;
    }

    /**
     * Constructs a new exception with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which
     * typically contains the class and detail message of <tt>cause</tt>).
     * This constructor is useful for exceptions that are little more
     * than wrappers for other throwables.
     *
     * @param cause the cause (which is saved for later retrieval by the
     *              {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *              and indicates that the cause is nonexistent or unknown.)
     */
    public NoSuchDeviceException(Throwable cause) {
        super(cause);
        this.deviceSerial = null;
    }

    /**
     * Null unless the exception was built with a non-null DeviceSerial.
     */
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }
}
