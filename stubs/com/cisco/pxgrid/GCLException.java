// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// The failure of a grid client operation.
package com.cisco.pxgrid;

public class GCLException extends Exception {

    public GCLException(String message) {
        super(message);
    }

    public GCLException(String message, Throwable cause) {
        super(message, cause);
    }
}
