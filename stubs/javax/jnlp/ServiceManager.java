// Stand-in for javax.jnlp.ServiceManager, the Java Web Start API (shipped only with JDK <= 10 and
// not served by Maven Central). Outside Web Start no JNLP service exists, so every lookup fails
// with UnavailableServiceException, which the client treats as "not launched from Web Start".
package javax.jnlp;

public final class ServiceManager {

    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("JNLP service " + name + " is unavailable outside Java Web Start");
    }
}
