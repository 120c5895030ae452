package com.melritix.lanet.server.core.cli.transport.telnet;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;

import java.awt.Dimension;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Transport implementation for the Telnet protocol.
 */
public class NioTelnetTransport extends AbstractTelnetTransport {

    /**
     * Timeout used when sending negotiation messages.
     */
    private static final long NEGOTIATION_TIMEOUT_MS = 10000L;

    /**
     * Terminal type subnegotiation: the value follows.
     */
    private static final byte IS = 0;

    // Telnet protocol defined constants. These can be found in RFC 854 - Telnet Protocol Specification.

    // Telnet comand constants
    /**
     * End of subnegotiation parameters.
     */
    private static final byte SE = (byte) 240;
    /**
     * No operation
     */
    private static final byte NOP = (byte) 241;
    /**
     * Data Mark. The data stream portion of a Synch. This should always be accompanied by a TCP urgent notification
     */
    private static final byte DM = (byte) 242;
    /**
     * Break,  NVT character BRK.
     */
    private static final byte BRK = (byte) 243;
    /**
     * Interrupt Process
     */
    private static final byte IP = (byte) 244;
    /**
     * Abort Output
     */
    private static final byte AO = (byte) 245;
    /**
     * Are You There
     */
    private static final byte AYT = (byte) 246;
    /**
     * Erase Character.
     */
    private static final byte EC = (byte) 247;
    /**
     * Erase Line.
     */
    private static final byte EL = (byte) 248;
    /**
     * Go Ahead.
     */
    private static final byte GA = (byte) 249;
    /**
     * Subnegotiation of the indicated option follows.
     */
    private static final byte SB = (byte) 250;
    /**
     * Indicates the desire to begin performing, or confirmation that you are now performing, the indicated option.
     */
    private static final byte WILL = (byte) 251;
    /**
     * Indicates the refusal to perform, or continue performing, the indicated option.
     */
    private static final byte WONT = (byte) 252;
    /**
     * Indicates the request that the other party perform, or confirmation that you are expecting the other party to perform, the indicated option.
     */
    private static final byte DO = (byte) 253;
    /**
     * Indicates the demand that the other party stop performing, or confirmation that you are no longer expecting the other party to perform, the indicated option.
     */
    private static final byte DONT = (byte) 254;
    /**
     * Interpret as Command.
     */
    private static final byte IAC = (byte) 255;

    // option code bytes: 

    // Default. Will send data as 8-bit binary data; a 
    // value of 0 is interpreted per <RFC856>.
    private static final byte OPTION_BINARY = 0;
    // Echo - The sender should echo the characters it 
    // receives from the receiver, and the receiver should 
    // accept these characters.
    private static final byte OPTION_ECHO = 1;
    // 2 Reconnection will not be supported
    // Suppress Go Ahead - On sending a line, the sender will 
    // not insert a Go Ahead <RFC854> command; On receiving 
    // a line, the receiver will ignore a Go Ahead <RFC854> command.
    private static final byte OPTION_SGA = 3;
    // Status - When sent by the receiver, the actual sender 
    // or absence of these options on the connection is 
    // solicited. When sent by the sender, the actual status 
    // of the options on this connection is declared.
    private static final byte OPTION_STATUS = 5;
    // Timing Mark - A mark request should be acknowledged 
    // with a mark reply.
    private static final byte OPTION_TIMINGMARK = 6;
    // 7 Remote Controlled Trans and Echo
    // 8 Output Line Width
    // 9 Output Page Size
    // 10 Output Carriage-Return Disposition
    // 11 Output Horizontal Tabstops
    // 12 Output Horizontal Tab Disposition
    // 13 Output Formfeed Disposition
    // 14 Output Vertical Tabstops
    // 15 Output Vertical Tab Disposition
    // 16 Output Linefeed Disposition
    // 17 Extended ASCII
    // 18 Logout
    // 19 Byte Macro
    // 20 Data Entry Terminal
    // 21 SUPDUP
    // 22 SUPDUP Output
    // 23 Send Location
    // This option provides a standard method of tailoring 
    // the Telnet protocol to account for the variations among 
    // terminal devices (characteristics).
    private static final byte OPTION_TERMINAL = 24;
    // 25 End of Record
    // 26 TACACS User Identification
    // 27 Output Marking
    // 28 Terminal Location Number
    // 29 Telnet 3270 Regime
    // 30 X.3 PAD
    // This Telnet option allows negotiation about window 
    // sizes so that full screen terminal images (for example) 
    // can be supported.
    private static final byte OPTION_NAWS = 31;

    // Wild card value.
    private static final byte OPTION_EXTOPT = (byte) 255;

    /**
     * Sub negotiation state indicator.
     */
    private static final byte STATE_DATA = 0; // Not in a telnet subnegotiation
    /**
     * Set after an IAC byte. The next byte decides between an escaped data IAC and a command.
     */
    private static final byte STATE_IAC = 1; // We received the initial IAC notification

    /**
     * One slot for each possible option byte value, addressed through the +128 shift in the option
     * accessors.
     */
    private static final int OPTION_COUNT = 256;

    /**
     * Received DO remote options
     */
    private byte[] receivedDO; // DO response
    /**
     * Received WILL remote options
     */
    private byte[] receivedWILL; // WILL response
    /**
     * the same options map but for local - we are just using the options
     */
    private byte[] sentDO; // DO request
    private byte[] sentWILL; // WILL request

    /**
     * current state of subnegotiation we are operating in
     */
    private byte state;
    /**
     * Buffer that holds data whilst in a subnegotiation
     */
    private ByteBuffer negotiationBuffer;
    /**
     * Buffer used to hold telnet data
     */
    private ByteBuffer incomingByteBuffer = ByteBuffer.allocate(8 * 1024);

    private Dimension windowSize;
    private byte[] terminalType;

    private SocketChannel socketChannel;
    private Selector readSelector;
    private Selector writeSelector;
    private SelectionKey readSelectionKey;
    private SelectionKey writeSelectionKey;


    /**
     * Resets the negotiation options.
     */
    private void resetOptions() {

        // Holds at most 20 bytes of an unfinished negotiation sequence. A put beyond that throws
        // BufferOverflowException, which is why terminal type bytes are only copied while space
        // remains.
        negotiationBuffer = ByteBuffer.allocate(20);
        receivedDO = new byte[OPTION_COUNT];
        receivedWILL = new byte[OPTION_COUNT];
        sentDO = new byte[OPTION_COUNT];
        sentWILL = new byte[OPTION_COUNT];

        state = STATE_DATA;

        // Defaults reported by getWindowSize and sent on DO NAWS until setWindowSize succeeds.
        windowSize = new Dimension(80, 24);
        terminalType = new byte[]{'V', 'T', '5', '2'};
    }


    @Override
    public void connect(InetSocketAddress address, long timeout) throws IOException, AlreadyConnectedException,
            IOTimeoutException {

        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("timeout value less than zero");
        }

        if (this.isConnected()) {
            throw new AlreadyConnectedException();
        }

        // Absolute deadline for the finishConnect loop. The select above has already waited up to
        // the full timeout on its own.
        long timeToAbort = System.currentTimeMillis() + timeout;

        // Each connection starts with no options recorded, an 80x24 window and the default
        // terminal type.
        resetOptions();

        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);

        readSelector = Selector.open();
        writeSelector = Selector.open();
        // OP_CONNECT is registered before connect starts so the selector can report completion of
        // the non-blocking connect.
        readSelectionKey = socketChannel.register(readSelector, SelectionKey.OP_CONNECT);
        socketChannel.connect(address);

        int updatedKeys = readSelector.select(timeout);
        // Was the connection successful
        if (updatedKeys == 0) {
            this.close();
            throw new IOTimeoutException("Host not responding when connecting.");
        }

        if (!this.readSelectionKey.isConnectable()) {
            this.close();
            throw new IOException("Selector error");
        }

        if (!socketChannel.isConnectionPending()) {
            this.close();
            throw new IOException("Unable to connect to host.");
        }

        // Loop until the connection is established
        try {
            while (!socketChannel.finishConnect()) {
                if (System.currentTimeMillis() >= timeToAbort) {
                    readSelectionKey.cancel();
                    readSelectionKey = null;
                    this.close();
                    throw new IOTimeoutException("Host not responding when connecting.");
                }
            }

            // Registering again on readSelector updates the same key to wait for reads. Writes get
            // their own selector and key, so read and write each wait only for their own
            // readiness.
            readSelectionKey = socketChannel.register(readSelector,
                    SelectionKey.OP_READ);
            writeSelectionKey = socketChannel.register(writeSelector,
                    SelectionKey.OP_WRITE);

        } catch (ConnectException ce) {
            // On failure the key is cancelled and the channel closed, so isConnected reports false
            // and a later connect is not refused with AlreadyConnectedException.
            readSelectionKey.cancel();
            readSelectionKey = null;
            this.close();
            throw ce;
        } catch (IOException ioe) {
            readSelectionKey.cancel();
            readSelectionKey = null;
            this.close();
            throw (ioe);
        }
    }


    @Override
    public void close() throws IOException {
        // Shares the lock with cancelOperation. Waking the selectors lets a read or write blocked
        // in select return, and the finally block closes both selectors even when closing the
        // channel throws.
        synchronized (this) {
            try {
                if (socketChannel != null) {
                    socketChannel.close();
                }
                if (readSelector != null) {
                    readSelector.wakeup();
                }
                if (writeSelector != null) {
                    writeSelector.wakeup();
                }
            } catch (IOException ioe) {
                throw ioe;
            } finally {
                if (readSelector != null) {
                    readSelector.close();
                }
                if (writeSelector != null) {
                    writeSelector.close();
                }
            }
        }
    }


    @Override
    public int read(StringBuffer buf, int maxChars, long timeout) throws IOException, NotConnectedException {

        if (maxChars < 0) {
            throw new IllegalArgumentException("maxChars is less than zero");
        }

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        try {
            // Wait if necessary on read buffer
            if (timeout < 0) {
                // A negative timeout polls without waiting. Zero makes select wait until the
                // channel is ready or the selector is woken.
                readSelector.selectNow();
            } else {
                readSelector.select(timeout);
            }

            // Check that the key is valid
            try {
                // A select that ended without the key becoming ready makes read report 0
                // characters rather than fail.
                if (!readSelectionKey.isValid() || !readSelectionKey.isReadable()) {
                    return 0;
                }
            } catch (CancelledKeyException cke) {
                return 0;
            }

            // There may be unfinished negotiation data left over from the previous read from socket channel
            incomingByteBuffer.clear();
            // Bytes of a negotiation sequence cut off at the end of the previous read are kept in
            // negotiationBuffer and placed ahead of the new socket data, so the decoder sees the
            // sequence again from its start.
            negotiationBuffer.flip();
            incomingByteBuffer.put(negotiationBuffer);
            negotiationBuffer.clear();
            state = STATE_DATA;

            // Read data from stream
            if (socketChannel.read(incomingByteBuffer) < 0) {
                // A negative count means the peer closed the stream. The transport closes itself
                // so that isConnected turns false.
                this.close();
                throw new IOException("Reached the end-of-stream");
            }

            incomingByteBuffer.flip();
            ByteBuffer userData = decodeTelnet(incomingByteBuffer);
            // Decode buffer
            CharBuffer charBuffer = decoder.decode(userData);

            // Copy decoded data to buffer.
            buf.append(charBuffer);
            // Counts decoded characters, which can be fewer than the bytes read once telnet
            // commands are removed.
            return charBuffer.length();
        } catch (ClosedSelectorException cse) {
            throw new IOException("Selector closed", cse);
        }
    }


    @Override
    public void write(String data, long timeout) throws NotConnectedException, IOException, IOTimeoutException {

        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        if (!this.isConnected()) {
            throw new NotConnectedException();
        }

        // Encode the data
        ByteBuffer outBuffer = encoder.encode(CharBuffer.wrap(data));

        // Encode the data in a Telnet friendly way
        outBuffer = encodeForTelnet(outBuffer);

        // Transfer bytes to output
        writeBytes(outBuffer, timeout);
    }

    /**
     * Escapes IAC and converts line endings for sending, reading the backing array from
     * arrayOffset up to limit.
     */
    private ByteBuffer encodeForTelnet(ByteBuffer buffer) {

        byte[] input = buffer.array();
        int limit = buffer.limit();

        // Every input byte becomes at most two output bytes (IAC to IAC IAC, CR to CR NUL, LF to
        // CR LF), so twice the limit always fits. For "ab\n", 3 bytes in give 4 bytes out in a
        // 6-byte array.
        byte[] output = new byte[2 * limit];
        int outCount = 0;

        byte ch;
        for (int i = buffer.arrayOffset(); i < limit; i++) {
            ch = input[i];
            switch (ch) {
                case IAC:
                    // Add an extra IAC to the output to indicate a single IAC is actually
                    // part of the data
                    output[outCount++] = IAC;
                    output[outCount++] = ch;
                    break;
                case '\r':
                    // Receiving DO BINARY means the remote side accepted binary from us, so line
                    // endings pass through unchanged. IAC is doubled in both modes.
                    if (receivedDoOption(OPTION_BINARY)) {
                        output[outCount++] = ch;
                    } else {
                        // If binary transmission is off, we must add the NUL char in a CR
                        // to avoid ambiguity. See RFC854.
                        if ((i + 1 < limit) && (input[i + 1] == '\n')) {
                            break;
                        }
                        output[outCount++] = ch;
                        output[outCount++] = '\0';
                    }
                    break;
                case '\n':
                    if (receivedDoOption(OPTION_BINARY)) {
                        output[outCount++] = ch;
                    } else {
                        output[outCount++] = '\r';
                        output[outCount++] = '\n';
                    }
                    break;
                default:
                    output[outCount++] = ch;
            }
        }

        return ByteBuffer.wrap(output, 0, outCount);
    }

    /**
     * Writes the whole buffer or throws IOTimeoutException once the deadline passes.
     */
    private void writeBytes(ByteBuffer buffer, long timeout) throws IOException, IOTimeoutException {

        // One deadline covers the whole buffer, so successive partial writes share the timeout
        // instead of each getting a fresh one.
        long endTime = System.currentTimeMillis() + timeout;
        while (buffer.hasRemaining()) {
            long currentTimeout = endTime - System.currentTimeMillis();
            if (timeout >= 0 && currentTimeout < 0) {
                // The position counts the bytes already written, since socketChannel.write
                // advances it.
                throw new IOTimeoutException("Timeout sending data. Bytes sent: " + buffer.position());
            }
            // Wait until the channel can be written to
            if (timeout < 0 || currentTimeout == 0) {
                writeSelector.selectNow();
            } else {
                writeSelector.select(currentTimeout);
            }

            // Check that the key is valid
            if (!writeSelectionKey.isValid() || !writeSelectionKey.isWritable()) {
                // If select returned without the channel being writable, whether by timeout or by
                // a wakeup from cancelOperation or close, the write is abandoned with a timeout.
                throw new IOTimeoutException("Timeout sending data. Bytes sent: " + buffer.position());
            }

            socketChannel.write(buffer);
        }
    }

    @Override
    public boolean isConnected() {
        // Null until the first connect.
        if (socketChannel == null) {
            return false;
        }
        return socketChannel.isConnected();
    }

    @Override
    public InetAddress getLocalAddress() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return socketChannel.socket().getLocalAddress();
    }

    /**
     * Sends a window size command sub negotiation message, IF WILL/DO handshaking
     * has previously occurred, indicating window size is supported.
     *
     * @throws NotConnectedException if connection has not been established
     * @throws IOException           if an I/O error occurs writing the message
     */
    @Override
    public boolean setWindowSize(int rows, int cols, int height, int width) throws NotConnectedException, IOException {

        if (!isConnected()) {
            throw new NotConnectedException();
        }
        if (rows < 0) {
            throw new IllegalArgumentException("rows is less than 0");
        }
        if (cols < 0) {
            throw new IllegalArgumentException("cols is less than 0");
        }
        // Verify that query is allowed
        if (!receivedDoOption(OPTION_NAWS)) {
            return false;
        }

        byte[] buffer = new byte[9];
        buffer[0] = IAC;
        buffer[1] = SB;
        buffer[2] = OPTION_NAWS;
        // NAWS carries width then height as 16-bit big-endian values, so 80 columns by 24 rows
        // gives 00 50 00 18. Values above 65535 keep only their low 16 bits.
        buffer[3] = (byte) (cols >> 8); // Width high byte
        buffer[4] = (byte) (cols); // Width low byte
        buffer[5] = (byte) (rows >> 8); // Height high byte
        buffer[6] = (byte) (rows); // Height low byte
        buffer[7] = IAC;
        buffer[8] = SE;

        try {
            writeBytes(ByteBuffer.wrap(buffer), NEGOTIATION_TIMEOUT_MS);
            // The stored size changes only after a complete write, so getWindowSize reports what
            // the remote side was last told.
            windowSize.setSize(cols, rows);
            return true;
        } catch (IOTimeoutException iote) {
            return false;
        }
    }


    public boolean setTerminalType(String terminalTypeStr) throws NotConnectedException, IOException {

        // Checked before the connection state, so a null or empty name fails even when not
        // connected.
        if (terminalTypeStr == null || terminalTypeStr.isEmpty()) {
            throw new IllegalArgumentException("terminalType is null or empty");
        }

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        ByteBuffer termType = encoder.encode(CharBuffer.wrap(terminalTypeStr));
        if (!receivedDoOption(OPTION_TERMINAL)) {
            return false;
        }

        // Allocate buffer for sending. Need to send byte IAC, SB, IS, then the array, then
        // signal end of message with IAC SE
        ByteBuffer sendBuffer = ByteBuffer.allocate(50);

        // The frame is IAC SB TERMINAL-TYPE IS, then the encoded name, then IAC SE. That is 6
        // framing bytes, so the 50-byte buffer takes names of up to 44 encoded bytes, and a longer
        // name makes put throw BufferOverflowException.
        sendBuffer.put(IAC).put(SB).put(OPTION_TERMINAL).put(IS)
                .put(termType).put(IAC).put(SE);
        sendBuffer.flip();

        try {
            writeBytes(sendBuffer, NEGOTIATION_TIMEOUT_MS);
            // The stored type changes only after the whole message was written. On timeout the
            // previous value stays and false is returned.
            terminalType = Arrays.copyOf(termType.array(), termType.limit());
            return true;
        } catch (IOTimeoutException e) {
            return false;
        }
    }


    public Dimension getWindowSize() {
        // Returns a copy so callers cannot change the stored size.
        return new Dimension(windowSize);
    }


    /**
     * Strips telnet commands from the received bytes and answers negotiations as it goes. The
     * negotiationBuffer carries over between calls; read resets the state before replaying it.
     */
    private ByteBuffer decodeTelnet(ByteBuffer buffer) throws IOTimeoutException, IOException {

        byte[] input = buffer.array();
        int limit = buffer.limit();

        int outCount = 0;
        // Decoding only removes bytes, so an output array the size of the input is enough.
        byte[] output = new byte[limit];

        byte ch;
        for (int i = buffer.arrayOffset(); i < limit; i++) {
            ch = input[i];
            switch (state) {
                // Outside negotiation every byte except IAC is user data. IAC is also saved in
                // negotiationBuffer in case the sequence is split across reads.
                case STATE_DATA:
                    if (ch == IAC) {
                        state = STATE_IAC;
                        negotiationBuffer.put(IAC);
                    } else {
                        output[outCount++] = ch;
                    }
                    break;
                case STATE_IAC:
                    // We have received an IAC event so the current byte contains either the
                    // send IAC or the command byte.
                    if (ch != IAC) {
                        // handleNegotiation returns how many bytes it consumed, counting from the
                        // command byte, and the decrement offsets the loop's own increment. For
                        // IAC DO 24 with i on DO, 2 bytes are consumed, so i ends on the option
                        // byte and the loop continues with the byte after it.
                        i += handleNegotiation(input, i);
                        i--;
                    } else {
                        // The second IAC is just an escaped IAC, so the data was an IAC.
                        output[outCount++] = IAC;
                        // IAC IAC stands for one data byte of value 255, so the IAC kept for a
                        // possible command is discarded.
                        negotiationBuffer.clear();
                    }
                    state = STATE_DATA;
                    break;
            }
        }

        return ByteBuffer.wrap(output, 0, outCount);
    }

    /**
     * Handles a valid telnet negotiation sequence, where the IAC command already been
     * read.
     *
     * @param buffer array of bytes to process
     * @param offset first element of the array to start reading at
     * @return the number of bytes read
     */
    private int handleNegotiation(byte[] buffer, int offset) throws IOTimeoutException, IOException {

        int position = offset;
        byte msg = buffer[position++];
        negotiationBuffer.put(msg);
        switch (msg) {
            case WILL:
                position += handleWillOption(buffer, position);
                break;
            case WONT:
                position += handleWontOption(buffer, position);
                break;
            case DO:
                position += handleDoOption(buffer, position);
                break;
            case DONT:
                position += handleDontOption(buffer, position);
                break;
            case SB:
                position += handleSubNegotiation(buffer, position);
                break;
            // Commands without an option byte, such as NOP or GA, consume only the command byte.
            default:
                // Some command sequence we can ignore.
                negotiationBuffer.clear();
                break;
        }

        return position - offset;
    }


    /**
     * Handle the WILL telnet command message.
     *
     * @param buffer array of bytes to process
     * @param offset first element of the array to start reading at
     * @return the number of bytes read
     */
    private int handleWillOption(byte[] buffer, int offset) throws IOTimeoutException, IOException {

        byte reply;
        int position = offset;

        // The option byte has not arrived in this data, so nothing more is consumed.
        if (offset >= incomingByteBuffer.limit()) {
            return 0;
        }

        byte option = buffer[position++];
        negotiationBuffer.put(option);

        // WILL indicates an option that the machine sending the message can handle.
        // The reply is DO for yes (can handle too) or DONT for no.
        switch (option) {
            case OPTION_EXTOPT:
                reply = DONT;
                break;
            case OPTION_BINARY:
                reply = DO;
                break;
            case OPTION_ECHO:
                reply = DO;
                break;
            case OPTION_SGA:
                reply = DO;
                break;
            case OPTION_STATUS:
                reply = DONT;
                break;
            case OPTION_TIMINGMARK:
                reply = DONT;
                break;
            case OPTION_TERMINAL:
                reply = DO;
                break;
            case OPTION_NAWS:
                reply = DO;
                break;
            // Options outside this list get no reply at all, and only the option byte is consumed.
            default:
                // Command not supported.
                negotiationBuffer.clear();
                return position - offset;
        }

        negotiationBuffer.clear();
        // A reply is sent only when this exact state is not already recorded, so a repeated WILL
        // that was already answered with DO gets no second answer and the two sides cannot loop on
        // acknowledgements.
        if (!receivedWillOption(option) || !sentDoOption(option)) {
            reply(reply, option);
            setReceivedWillOption(option, WILL);
            setSentDoOption(option, reply);
        }

        return position - offset;
    }

    /**
     * Handle the WONT telnet command message.
     *
     * @param buffer array of bytes to process
     * @param offset first element of the array to start reading at
     * @return the number of bytes read
     */
    private int handleWontOption(byte[] buffer, int offset) throws IOTimeoutException, IOException {

        byte reply;
        int position = offset;

        if (offset >= incomingByteBuffer.limit()) {
            return 0;
        }

        byte option = buffer[position++];
        negotiationBuffer.put(option);

        switch (option) {
            case OPTION_EXTOPT:
                reply = DONT;
                break;
            case OPTION_BINARY:
                reply = DONT;
                break;
            case OPTION_ECHO:
                reply = DONT;
                break;
            case OPTION_SGA:
                reply = DONT;
                break;
            case OPTION_STATUS:
                reply = DONT;
                break;
            case OPTION_TIMINGMARK:
                reply = DONT;
                break;
            case OPTION_TERMINAL:
                reply = DONT;
                break;
            case OPTION_NAWS:
                reply = DONT;
                break;
            default:
                // Command not supported.
                negotiationBuffer.clear();
                return position - offset;
        }

        negotiationBuffer.clear();
        // Same rule as for WILL: a WONT that is already recorded, with DONT already sent, is not
        // answered again.
        if (!receivedWontOption(option) || !sentDontOption(option)) {
            reply(reply, option);
            setReceivedWillOption(option, WONT);
            setSentDoOption(option, reply);
        }

        return position - offset;
    }


    /**
     * Handle the DO telnet command message.
     *
     * @param buffer array of bytes to process
     * @param offset first element of the array to start reading at
     * @return the number of bytes read
     */
    private int handleDoOption(byte[] buffer, int offset) throws IOTimeoutException, IOException {

        byte reply;
        int position = offset;

        if (offset >= incomingByteBuffer.limit()) {
            return 0;
        }

        byte option = buffer[position++];
        negotiationBuffer.put(option);

        switch (option) {
            case OPTION_BINARY:
                reply = WILL;
                break;
            case OPTION_ECHO:
                reply = WILL;
                break;
            case OPTION_SGA:
                reply = WILL;
                break;
            case OPTION_STATUS:
                reply = WONT;
                break;
            case OPTION_TIMINGMARK:
                reply = WONT;
                break;
            case OPTION_TERMINAL:
                reply = WILL;
                break;
            case OPTION_NAWS:
                // NAWS: negotiation about window size
                reply = WILL;
                // Now send the initial window size, no reply expected back.
                negotiationBuffer.clear();
                reply(reply, option);
                // The DO must be recorded before setWindowSize runs, because setWindowSize sends
                // nothing and returns false unless receivedDoOption(OPTION_NAWS) holds. Unlike the
                // other options, DO NAWS is answered and the size resent every time it arrives.
                setReceivedDoOption(option, DO);
                setSentWillOption(option, WILL);
                // setWindowSize takes rows first, so the height is passed before the width here.
                setWindowSize(windowSize.height, windowSize.width, 0, 0);
                return position - offset;
            // Any option not listed is refused with WONT.
            default:
                // Unhandled command, don't support
                reply = WONT;
                break;
        }

        negotiationBuffer.clear();
        // Repeated DO requests are not answered twice. An unknown option still gets one WONT,
        // which is recorded like any other reply.
        if (!receivedDoOption(option) || !sentWillOption(option)) {
            reply(reply, option);
            setReceivedDoOption(option, DO);
            setSentWillOption(option, reply);
        }

        return position - offset;
    }


    /**
     * Handle the DONT telnet command message.
     *
     * @param buffer array of bytes to process
     * @param offset first element of the array to start reading at
     * @return the number of bytes read
     */
    private int handleDontOption(byte[] buffer, int offset) throws IOTimeoutException, IOException {

        byte reply;
        int position = offset;

        if (offset >= incomingByteBuffer.limit()) {
            return 0;
        }

        byte option = buffer[position++];
        negotiationBuffer.put(option);

        switch (option) {
            case OPTION_EXTOPT:
                reply = WONT;
                break;
            case OPTION_BINARY:
                reply = WONT;
                break;
            case OPTION_ECHO:
                reply = WONT;
                break;
            case OPTION_SGA:
                reply = WONT;
                break;
            case OPTION_STATUS:
                reply = WONT;
                break;
            case OPTION_TIMINGMARK:
                reply = WONT;
                break;
            case OPTION_TERMINAL:
                reply = WONT;
                break;
            case OPTION_NAWS:
                reply = WONT;
                break;
            default:
                // Not supported command.
                negotiationBuffer.clear();
                return position - offset;
        }

        negotiationBuffer.clear();
        // A DONT already recorded with WONT sent is not answered again.
        if (!receivedDontOption(option) || !sentWontOption(option)) {
            reply(reply, option);
            setReceivedDoOption(option, DONT);
            setSentWillOption(option, reply);
        }

        return position - offset;
    }


    /**
     * Handle the SB (subnegotiation) telnet command message.
     *
     * @param buffer array of bytes to process
     * @param offset first element of the array to start reading at
     * @return the number of bytes read
     */
    private int handleSubNegotiation(byte[] buffer, int offset) throws IOTimeoutException, IOException {

        int bufferLength = incomingByteBuffer.limit();
        int position = offset;
        boolean negotiationComplete = false;

        if (offset >= bufferLength) {
            return 0;
        }

        byte option = buffer[position++];
        negotiationBuffer.put(option);

        // Only the option byte was available in this data.
        if (position >= bufferLength) {
            return position - offset;
        }

        switch (option) {
            // Only the terminal type option is parsed here. For any other option just the option
            // byte is consumed.
            case OPTION_TERMINAL:
                byte v = buffer[position++];
                negotiationBuffer.put(v);
                if (position >= bufferLength) {
                    return position - offset;
                }
                switch (v) {
                    case IS:
                        // We can ignore the value of terminal type
                        for (; position < bufferLength; position++) {
                            if (buffer[position] == IAC) {
                                if (++position >= bufferLength) {
                                    break;
                                }
                                byte b = buffer[position];
                                // Could be the end of negotiation, or simply a terminal type of 255
                                if (b == IAC) {
                                    // Add the IAC byte and continue skipping data
                                    if (negotiationBuffer.hasRemaining()) {
                                        negotiationBuffer.put(b);
                                    }
                                } else if (b == SE) {
                                    position++;
                                    negotiationComplete = true;
                                    break;
                                } else {
                                    // An error, so give up and ignore
                                    position--;
                                    negotiationComplete = true;
                                    break;
                                }
                            } else if (negotiationBuffer.hasRemaining()) {
                                negotiationBuffer.put(buffer[position]);
                            }
                        }
                        if (position >= bufferLength) {
                            negotiationComplete = true;
                        }
                        break;
                    // Value 1 is the SEND request of the terminal type option. It must be followed
                    // directly by IAC SE, otherwise the request is dropped without a reply.
                    case 1: // SEND
                        // First ensure we can deal with the request, it should be finished with
                        // a IAC SE combo.
                        if (buffer[position] != IAC) {
                            negotiationComplete = true;
                            break;
                        }
                        // If the data ends between IAC and SE, negotiationComplete stays false, so
                        // the bytes already gathered in negotiationBuffer are not cleared.
                        if (++position >= bufferLength) {
                            break;
                        }
                        if (buffer[position] != SE) {
                            negotiationComplete = true;
                            break;
                        }

                        // Now we need to send a terminal type subnegotation message.
                        position++;
                        // Answers SEND with the stored terminal type, which is the default from
                        // resetOptions unless setTerminalType has changed it.
                        setTerminalType(new String(terminalType));
                        negotiationComplete = true;
                        break;
                }
                break;
        }

        if (negotiationComplete) {
            negotiationBuffer.clear();
        }

        return position - offset;
    }

    /**
     * Writes bytes back to server.
     *
     * @param mesg   the message type (WILL, DO, WONT, DONT)
     * @param option the option number
     * @throws IOTimeoutException if transmission time exceeds max timeout.
     * @throws IOException        if an I/O error occurs writing the message to the socket.
     */
    private void reply(byte mesg, byte option) throws IOTimeoutException, IOException {
        // A three-byte IAC, command, option sequence, sent with the fixed negotiation timeout.
        byte[] buffer = new byte[3];
        buffer[0] = IAC;
        buffer[1] = mesg;
        buffer[2] = option;
        writeBytes(ByteBuffer.wrap(buffer), NEGOTIATION_TIMEOUT_MS);
    }

    // View functions to map between option and DO/WILL confirmations
    private void setReceivedDoOption(int option, byte reply) {
        // Options arrive as signed bytes, so adding 128 maps -128..127 onto 0..255. For example
        // OPTION_EXTOPT, (byte) 255 or -1, lands at index 127, and OPTION_NAWS, 31, lands at index
        // 159. Every option accessor uses the same shift.
        receivedDO[option + 128] = reply;
    }

    /**
     * Returns true if the remote side has sent DO for the option
     */
    private boolean receivedDoOption(int option) {
        return (receivedDO[option + 128] == DO);
    }

    /**
     * Returns true if the remote side has sent DONT for the option
     */
    private boolean receivedDontOption(int option) {
        return (receivedDO[option + 128] == DONT);
    }

    /**
     * Returns true if the remote side has sent WILL for the option
     */
    private boolean receivedWillOption(int option) {
        return (receivedWILL[option + 128] == WILL);
    }

    /**
     * Returns true if the remote side has sent WONT for the option
     */
    private boolean receivedWontOption(int option) {
        return (receivedWILL[option + 128] == WONT);
    }

    private void setReceivedWillOption(int option, byte reply) {
        receivedWILL[option + 128] = reply;
    }

    private void setSentDoOption(int option, byte reply) {
        sentDO[option + 128] = reply;
    }

    /**
     * Returns true if we have sent a DO request in the past
     */
    private boolean sentDoOption(int option) {
        return (sentDO[option + 128] == DO);
    }

    /**
     * Returns true if we have sent a DONT request in the past
     */
    private boolean sentDontOption(int option) {
        return (sentDO[option + 128] == DONT);
    }

    /**
     * Records the WILL/WONT reply we have sent for the option
     */
    private void setSentWillOption(int option, byte reply) {
        sentWILL[option + 128] = reply;
    }

    /**
     * Returns true if we have sent a WILL request in the past
     */
    private boolean sentWillOption(int option) {
        return (sentWILL[option + 128] == WILL);
    }

    /**
     * Returns true if we have sent a WONT request in the past
     */
    private boolean sentWontOption(int option) {
        return (sentWILL[option + 128] == WONT);
    }


    @Override
    public void cancelOperation() throws IOException {
        // Wakes any thread blocked in select without closing anything, so a pending read or write
        // returns early through its not-ready path.
        synchronized (this) {
            if (readSelector != null) {
                readSelector.wakeup();
            }
            if (writeSelector != null) {
                writeSelector.wakeup();
            }
        }
    }
}
