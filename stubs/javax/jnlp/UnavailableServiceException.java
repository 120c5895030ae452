// Stand-in for javax.jnlp.UnavailableServiceException (Java Web Start API, not served by Maven
// Central): thrown by ServiceManager.lookup when a service cannot be had.
package javax.jnlp;

public class UnavailableServiceException extends Exception {

    public UnavailableServiceException(String message) {
        super(message);
    }
}
