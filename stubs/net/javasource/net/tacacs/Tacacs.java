// Stand-in for net.javasource.net.tacacs.Tacacs, a TACACS+ client that no Maven repository serves.
// Written from the public TACACS+ protocol description (RFC 8907) and from its one caller,
// TacacsServerAuthenticationManagerImpl: an ASCII login over TCP with START, REPLY and CONTINUE
// packets whose bodies are hidden with the MD5 pseudo-pad built from the shared key.
package net.javasource.net.tacacs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Tacacs {

    private static final int DEFAULT_PORT = 49;
    private static final int HEADER_LENGTH = 12;
    private static final byte VERSION = (byte) 0xc0;            // major 0xc, minor default
    private static final byte TYPE_AUTHENTICATION = 0x01;
    private static final byte FLAG_UNENCRYPTED = 0x01;
    private static final byte ACTION_LOGIN = 0x01;
    private static final byte PRIV_LVL_USER = 0x01;
    private static final byte AUTHEN_TYPE_ASCII = 0x01;
    private static final byte AUTHEN_SERVICE_LOGIN = 0x01;
    private static final byte CONTINUE_FLAG_ABORT = 0x01;
    private static final int STATUS_PASS = 0x01;
    private static final int STATUS_GETDATA = 0x03;
    private static final int STATUS_GETUSER = 0x04;
    private static final int STATUS_GETPASS = 0x05;
    private static final int STATUS_ERROR = 0x07;

    private static final SecureRandom RANDOM = new SecureRandom();

    private String hostname;
    private String key = "";
    private int portNumber = DEFAULT_PORT;
    private int socketTimeout;

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setKey(String key) {
        this.key = key == null ? "" : key;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Runs one ASCII login session. True only when the server answers PASS; FAIL and any other
     * final status give false. A server ERROR or a broken exchange is an IOException.
     */
    public boolean isAuthenticated(String username, String password) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        int sessionId = RANDOM.nextInt();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostname, portNumber), socketTimeout);
            socket.setSoTimeout(socketTimeout);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            byte[] user = bytes(username);
            byte[] port = bytes("java");
            byte[] remAddr = bytes(socket.getLocalAddress().getHostAddress());
            ByteBuffer start = ByteBuffer.allocate(8 + user.length + port.length + remAddr.length);
            start.put(ACTION_LOGIN).put(PRIV_LVL_USER).put(AUTHEN_TYPE_ASCII).put(AUTHEN_SERVICE_LOGIN)
                    .put((byte) user.length).put((byte) port.length).put((byte) remAddr.length).put((byte) 0)
                    .put(user).put(port).put(remAddr);
            int seqNo = 1;
            send(out, md5, sessionId, seqNo, start.array());

            while (true) {
                byte[] reply = receive(in, md5, sessionId, seqNo + 1);
                seqNo += 2;
                int status = reply[0] & 0xff;
                if (status == STATUS_PASS) {
                    return true;
                } else if (status == STATUS_GETUSER) {
                    send(out, md5, sessionId, seqNo, continueBody(bytes(username), (byte) 0));
                } else if (status == STATUS_GETPASS) {
                    send(out, md5, sessionId, seqNo, continueBody(bytes(password), (byte) 0));
                } else if (status == STATUS_ERROR) {
                    throw new IOException("TACACS+ server " + hostname + " reported an error: " + serverMessage(reply));
                } else if (status == STATUS_GETDATA) {
                    // GETDATA asks for something other than the user name or password (such as a
                    // new password), which this login cannot supply, so the session is aborted.
                    send(out, md5, sessionId, seqNo, continueBody(new byte[0], CONTINUE_FLAG_ABORT));
                    return false;
                } else {
                    return false;
                }
            }
        }
    }

    private static byte[] continueBody(byte[] userMsg, byte flags) {
        return ByteBuffer.allocate(5 + userMsg.length)
                .putShort((short) userMsg.length).putShort((short) 0).put(flags).put(userMsg).array();
    }

    private static String serverMessage(byte[] reply) {
        int length = ((reply[2] & 0xff) << 8) | (reply[3] & 0xff);
        return new String(reply, 6, Math.min(length, reply.length - 6), StandardCharsets.US_ASCII);
    }

    private void send(OutputStream out, MessageDigest md5, int sessionId, int seqNo, byte[] body) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(HEADER_LENGTH + body.length);
        packet.put(VERSION).put(TYPE_AUTHENTICATION).put((byte) seqNo).put(key.isEmpty() ? FLAG_UNENCRYPTED : 0)
                .putInt(sessionId).putInt(body.length).put(crypt(md5, sessionId, seqNo, VERSION, body));
        out.write(packet.array());
        out.flush();
    }

    private byte[] receive(DataInputStream in, MessageDigest md5, int sessionId, int expectedSeqNo) throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        in.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header);
        byte version = buffer.get();
        byte type = buffer.get();
        int seqNo = buffer.get() & 0xff;
        byte flags = buffer.get();
        int replySessionId = buffer.getInt();
        int length = buffer.getInt();
        if (type != TYPE_AUTHENTICATION || seqNo != expectedSeqNo || replySessionId != sessionId || length < 6) {
            throw new IOException("Unexpected TACACS+ packet from " + hostname);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return (flags & FLAG_UNENCRYPTED) != 0 ? body : crypt(md5, sessionId, seqNo, version, body);
    }

    /** XORs the body with the MD5 pseudo-pad; the same call hides and reveals a body. */
    private byte[] crypt(MessageDigest md5, int sessionId, int seqNo, byte version, byte[] body) {
        if (key.isEmpty()) {
            return body;
        }
        byte[] result = new byte[body.length];
        byte[] prefix = ByteBuffer.allocate(4).putInt(sessionId).array();
        byte[] pad = new byte[0];
        for (int i = 0; i < body.length; i++) {
            if (i % 16 == 0) {
                md5.reset();
                md5.update(prefix);
                md5.update(bytes(key));
                md5.update(version);
                md5.update((byte) seqNo);
                md5.update(pad);
                pad = md5.digest();
            }
            result[i] = (byte) (body[i] ^ pad[i % 16]);
        }
        return result;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
