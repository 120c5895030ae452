/*
 * Command-line harness that installs the SSH library licence and parses the host, port,
 * credentials and a sleep flag. It then runs ten consecutive cycles of connect, authenticate,
 * shell and disconnect against one device, logging each outcome. The cycles are independent: an
 * exception in one is logged, and the next cycle still runs.
 */
package com.melritix.lanet.server.core.cli.transport.ssh;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.server.license.MaverickSshLicense;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshSession;
import com.sshtools.net.SocketTransport;

import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaverickSshTestTemp {

    private final static Logger LOGGER = LogManager.getLogger();

    public static void main(String[] args) {
        Log4jUtils.configureConsoleAppender();
        MaverickSshLicense.install();

        // Exactly five arguments are required; otherwise the usage line is logged and nothing
        // runs.
        if (args.length != 5) {
            LOGGER.info("Invalid arguments; <ip address> <port> <username> <password> <true|false (for adding in a sleep between connections)>");
            return;
        }
        IpAddress ipAddress = null;
        try {
            ipAddress = Ipv4Address.parse(args[0]);
        } catch (ParseException e) {
            return;
        }
        // A non-numeric port throws NumberFormatException out of main. Boolean.parseBoolean treats
        // anything other than "true" (ignoring case) as false.
        final int port = Integer.parseInt(args[1]);
        final String username = args[2];
        final String password = args[3];
        final boolean isAddSleep = Boolean.parseBoolean(args[4]);

        for (int i = 0; i < 10; i++) {
            test(ipAddress, port, username, password, isAddSleep);
        }
    }

    public static void test(IpAddress ipAddress, int port, String username, String password, boolean isAddSleep) {
        SshClient ssh = null;
        try {
            SshConnector con = SshConnector.createInstance();

            con.setSupportedVersions(3);

            ssh = con.connect(new SocketTransport(ipAddress.format(), port), username);

            PasswordAuthentication pwd = new PasswordAuthentication();
            pwd.setPassword(password);

            // The result only chooses a log message. The session below is opened whatever the
            // outcome, and unlisted results are skipped silently.
            switch (ssh.authenticate(pwd)) {
                case 1:
                    LOGGER.info("User authenticated");
                    break;
                case 2:
                    LOGGER.info("User authentication failed!");
                    break;
                case 3:
                    LOGGER.info("Authentication succeeded but the server requires an additional authenication");
                    break;
                default:
                    break;
            }

            SshSession session = ssh.openSessionChannel();
            session.requestPseudoTerminal("vt100", 80, 24, 0, 0);
            session.startShell();

            OutputStream out = session.getOutputStream();

            // The command text, the password and the exit command are each sent with a carriage
            // return. Each is turned into bytes with the platform default charset by getBytes.
            String cmd = "en\r";
            out.write(cmd.getBytes());
            out.write((password + "\r").getBytes());
            cmd = "exit\r";
            out.write(cmd.getBytes());

            // Without the optional two-second pause, the session is closed immediately after the
            // writes.
            if (isAddSleep) {
                Thread.sleep(2000);
            }

            session.close();
            ssh.disconnect();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Runs after both success and failure, and disconnects only a client that is still
            // connected, e.g. when an exception was thrown after connecting.
            if (ssh != null && ssh.isConnected()) {
                ssh.disconnect();
            }
        }
    }
}
