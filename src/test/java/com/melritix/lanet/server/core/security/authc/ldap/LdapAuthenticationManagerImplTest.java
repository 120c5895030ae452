/*
 * Checks that LDAP authentication of a user DN with an empty password fails even when the server
 * accepts the bind. A thread on a loopback socket plays a one-connection LDAP server that answers
 * the first request with a success bind response. The private static authenticateDn is called
 * through reflection, with properties that point at that socket.
 */
package com.melritix.lanet.server.core.security.authc.ldap;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapBaseDn;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class LdapAuthenticationManagerImplTest {

    /**
     * An LDAP server takes a simple bind with a user's DN and an empty password as an
     * unauthenticated bind and answers it with success; here it answers every bind so.
     */
    @Test
    void anEmptyPasswordDoesNotAuthenticate() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
        try (ServerSocket ldapServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket socket = ldapServer.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    // the bind request: 30 len 02 01 id 60 ...; the answer: bindResponse, success
                    byte[] header = in.readNBytes(5);
                    // The fifth byte read is sent back in the reply so the client can match it to
                    // its request.
                    out.write(new byte[] {0x30, 0x0c, 0x02, 0x01, header[4], 0x61, 0x07, 0x0a, 0x01, 0x00, 0x04, 0x00, 0x04, 0x00});
                    out.flush();
                    // Reading one more byte keeps the socket open until the client sends again or
                    // disconnects.
                    in.read();
                } catch (Exception e) {
                    // the client has gone
                }
            });
            // A daemon thread cannot keep the JVM alive if no client ever connects.
            thread.setDaemon(true);
            thread.start();

            // Host and port are passed as strings, with one base DN, an admin DN and password, and
            // the field mapping of a default properties object.
            LdapAuthenticationProperties properties = new LdapAuthenticationProperties(InetAddress.getLoopbackAddress().getHostAddress(),
                    String.valueOf(ldapServer.getLocalPort()), false, Collections.singletonList(new LdapBaseDn("dc=example", true)),
                    "cn=admin,dc=example", "secret", new LdapAuthenticationProperties().getLdapFields());
            Method authenticateDn = LdapAuthenticationManagerImpl.class.getDeclaredMethod("authenticateDn", LdapAuthenticationProperties.class, String.class, String.class);
            authenticateDn.setAccessible(true);
            // invoke gets null as the target because the method is static; false means the empty
            // password did not authenticate.
            assertFalse((Boolean) authenticateDn.invoke(null, properties, "cn=bob,dc=example", ""));
        }
    }
}
