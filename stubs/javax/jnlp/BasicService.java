// Stand-in for javax.jnlp.BasicService (Java Web Start API, not served by Maven Central): the
// service the client looks up to learn the codebase it was launched from.
package javax.jnlp;

import java.net.URL;

public interface BasicService {

    URL getCodeBase();
}
