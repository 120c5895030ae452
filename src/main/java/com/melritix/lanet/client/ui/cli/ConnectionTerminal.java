/*
 * Implements a text-area terminal for a device connection: key presses become raw strings written
 * to the device, while a background poller reads device output and hands it to the Swing event
 * thread. registerSession must run first; it connects on a worker thread, prints the login banner
 * and starts the poller. handleInput interprets the received text, honouring cursor-left and
 * erase-display escape sequences, and prints it in overwrite mode at a tracked cursor. Connection,
 * read and write failures all go through setConnectionClosed, which closes the connection once and
 * updates the frame.
 */
package com.melritix.lanet.client.ui.cli;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.core.cli.deviceconn.DeviceConnectionInterface;

import java.awt.AWTEvent;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionTerminal extends JTextArea
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final long serialVersionUID = -6568938275999424827L;
    private ConnectionTerminalDockableFrame frame;
    /**
     * Volatile because the worker, the poller and the event thread all read it; it is set to null
     * on close, which ends the poller loop and turns key presses into no-ops.
     */
    private volatile DeviceConnectionInterface deviceconn;
    /**
     * Device output appended by the poller and consumed by handleInput on the event thread; an
     * incomplete escape sequence stays here between calls.
     */
    private StringBuffer inputBuffer = new StringBuffer(1024);
    private boolean connectionClosed = false;
    /**
     * The terminal's own cursor offset in defaultDocument, where output overwrites; it is kept
     * separately from the Swing caret.
     */
    private int caretPosition = 0;
    private AbstractDocument defaultDocument;
    /**
     * Shown in place of defaultDocument while a large print edits it.
     */
    private Document blankDocument = new PlainDocument();
    /**
     * Monitor the poller waits on after an empty read; writeToSession notifies it.
     */
    private Object sleeper = new Object();
    private volatile boolean runPoller = true;
    protected Thread pollerThread;

    /**
     * Constructor
     *
     * @param frame
     *            The dockable frame containing this object.
     */
    ConnectionTerminal(final ConnectionTerminalDockableFrame frame)
    {
        super(new PlainDocument(new GapContent(128 * 1024)), null, 26, 80);

        this.frame = frame;
        this.defaultDocument = (PlainDocument) getDocument();
        super.setLineWrap(true);
        // Courier gives fixed-width cells; the NEVER_UPDATE policy set next stops edits from
        // moving the visible caret, so it moves only through explicit setCaretPosition calls.
        super.setFont(new Font("Courier", Font.PLAIN, 12));
        ((DefaultCaret)getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    }

    /**
     * Paging keys, Alt combinations and Ctrl/Shift+Insert keep normal text-area handling. Every
     * other key event is consumed so typed text never enters the document directly, and only its
     * KEY_PRESSED form is forwarded to processKeyPress.
     */
    @Override
    protected void processEvent(AWTEvent e)
    {
        // swallow certain keyevents so focus doesn't change
        if (e instanceof KeyEvent)
        {
            KeyEvent ke = (KeyEvent) e;
            int keyCode = ke.getKeyCode();

            if ((keyCode == KeyEvent.VK_PAGE_DOWN)
                    || (keyCode == KeyEvent.VK_PAGE_UP)
                    || ke.isAltDown()
                    || ((keyCode == KeyEvent.VK_INSERT) && ke.isControlDown())
                    || ((keyCode == KeyEvent.VK_INSERT) && ke.isShiftDown()))

            {
                super.processEvent(e);
            }
            else
            {
                if (e.getID() == KeyEvent.KEY_PRESSED)
                {
                    processKeyPress(ke);
                }
                ke.consume();
            }
        }
        else
        {
            super.processEvent(e);
        }
    }

    /**
     * Registers a session for polling.
     *
     * @param deviceConnection
     */
    public void registerSession(final DeviceConnectionInterface deviceConnection)
    {
        if (deviceConnection == null)
        {
            throw new IllegalArgumentException("session is null");
        }

        this.deviceconn  = deviceConnection;
        this.connectionClosed = false;

        // create connection thread
        ThreadManagement.performInThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Connect, enable and the first newline run on this worker thread; the banner
                    // and the frame state are then updated on the event thread.
                    deviceconn.connectRaw();
                    deviceconn.enable();
                    deviceconn.writeRaw(deviceconn.getNewlineSuffix());

                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                print(deviceconn.getLoginBanner().trim());
                            }
                            catch (NotConnectedException e)
                            {
                                setConnectionClosed();
                                JOptionPane.showMessageDialog(UiUtils.getParentWindow(ConnectionTerminal.this), "Connection could not be established with device.");
                            }
                            frame.setConnected(true);
                        }
                    });
                    frame.changeWindowSize();

                    // Create the poller thread
                    pollerThread = ThreadManagement.createThread(new PollerTask(), "Terminal Rx Poller Thread");
                    // The poller starts only after a successful connect. If terminatePoller ran
                    // earlier, runPoller is already false, so the loop exits at once.
                    pollerThread.start();
                }
                catch (final Exception ex)
                {
                    // A failure anywhere above closes the connection and informs the user on the
                    // event thread.
                    setConnectionClosed();
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(UiUtils.getParentWindow(ConnectionTerminal.this), "Connection could not be established with device.");
                        }
                    });
                }
            }
        });
    }

    /**
     * Inner class to implement a Runnable target for polling the current Device Connection
     */
    private class PollerTask implements Runnable
    {
        @Override
        public void run()
        {
            StringBuffer input = new StringBuffer();

            DeviceConnectionInterface conn;
            // The volatile field is read once per pass into conn, so the read below uses a
            // non-null reference even if the connection is closed meanwhile.
            while (runPoller && (conn = deviceconn) != null)
            {
                try
                {
                    input.setLength(0);
                    conn.readRaw(input);
                    if (input.length() > 0)
                    {
                        // Each non-empty chunk is appended to the shared buffer and schedules a
                        // handleInput call on the event thread.
                        inputBuffer.append(input);
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handleInput();
                            }
                        });
                    }
                    else
                    {
                       // After an empty read the poller waits up to 50 ms, or less if a written
                       // keystroke notifies sleeper.
                       synchronized (sleeper)
                       {
                           sleeper.wait(50);
                       }
                    }
                }
                catch (IOException ioe)
                {
                    setConnectionClosed();
                    break;
                }
                catch (InterruptedException e)
                {
                    // keep trying
                }
            }
        }
    }

    /**
     * Parses inputBuffer up to the length seen on entry, batching printable text and flushing it
     * before each escape or control character so text and cursor moves stay in order. Characters
     * appended by the poller during the call wait for the next call.
     */
    private synchronized void handleInput()
    {
        StringBuffer outputBuffer = new StringBuffer();
        int inputBufferLength = inputBuffer.length();

        for (int index = 0; index < inputBufferLength; index++)
        {
            char c = inputBuffer.charAt(index);
            if (c == '\033')
            {
                print(outputBuffer);
                int startingIndex = index;

                // Escape command interpreter, next char should be
                // either character from @ to _, so an Fe sequence,
                // or [ (CSI) so some form of control sequence
                if (++index >= inputBufferLength)
                {
                    // A lone ESC at the end: shortening the length keeps it in inputBuffer so it
                    // is parsed together with the bytes that follow.
                    inputBufferLength--; // breaking out of loop without index++
                    break;
                }

                char code = 0x00;
                char escChar = this.inputBuffer.charAt(index);
                String argument = "";

                // ESC followed by a byte from @ to _ uses that byte as the code, so ESC D moves
                // left just like CSI D.
                if ((escChar >= '@') && (escChar <= '_'))
                {
                    code = escChar;
                }
                else if (escChar == '[')
                {
                    index++;
                    // Parameter bytes collect into argument until a final byte from @ to ~ becomes
                    // the code; ESC [ 3 D gives argument "3" and code D.
                    while (index < inputBufferLength)
                    {
                        escChar = inputBuffer.charAt(index);
                        if ((escChar < '@') || (escChar > '~'))
                        {
                            argument += escChar;
                            index++;
                        }
                        else
                        {
                            code = escChar;
                            break;
                        }
                    }
                }

                if (code == 0)
                {
                    // For a CSI whose final byte has not arrived, index equals the length here.
                    // The length therefore drops to startingIndex, the loop ends and the partial
                    // sequence stays buffered.
                    inputBufferLength -= (index - startingIndex);
                }
                else
                {
                    switch (code)
                    {
                        case 'D':
                            // left arrow character - move cursor left
                            int amount = 1;
                            if (!argument.isEmpty())
                            {
                                try
                                {
                                    amount = Integer.parseInt(argument);
                                }
                                catch (NumberFormatException nfe)
                                {
                                    LOGGER.error("Error parsing D argument: " + argument);
                                }
                            }
                            // Clamped at 0; with caretPosition 10, ESC [ 3 D moves it to 7, and
                            // later output overwrites from there. An unparsable argument keeps the
                            // default of 1.
                            caretPosition = Math.max(0, caretPosition - amount);
                            setCaretPosition(caretPosition);

                            break;

                        case 'J':
                            // Erase display
                            int pos = 0;

                            if (!argument.isEmpty())
                            {
                                try
                                {
                                    pos = Integer.parseInt(argument);
                                }
                                catch (NumberFormatException nfe)
                                {
                                    LOGGER.error("Error parsing J pos: " + argument);
                                }
                            }
                            switch (pos)
                            {
                            case 0:  // Clear from cursor to end of screen
                                try
                                {
                                    // Mode 0, the default, deletes from the cursor to the end; it
                                    // does nothing when the cursor is already at the end.
                                    if (caretPosition < defaultDocument.getLength())
                                    {
                                        defaultDocument.replace(caretPosition, defaultDocument.getLength() - caretPosition, null, null);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    LOGGER.error("error clearing screen", ex);
                                }
                                break;
                            case 2: // Clear entire document and start fresh
                                // Mode 2 installs a fresh document instead of deleting text, and
                                // resets the cursor.
                                defaultDocument = new PlainDocument();
                                setDocument(defaultDocument);
                                caretPosition = 0;
                                break;
                            default: // other erase modes are ignored
                                break;
                            }
                            break;

                        default: // other codes are ignored
                            break;
                    }
                }
            }
            else if (c >= ' ') // printable, non escape char
            {
                outputBuffer.append(c);
            }
            else
            {   // non printable char, send what we have for output and then handle
                // the character
                if (c == '\n')
                {
                    // LF becomes CR LF and a bare CR is dropped, so CR LF from the device yields
                    // one line break.
                    outputBuffer.append("\r\n");
                }
                else if (c != '\r') // ignore \r
                {
                    if (outputBuffer.length() > 0)
                    {
                        print(outputBuffer);
                    }
                    if (c == '\b') // backspace
                    {
                        // Backspace only moves the cursor back one position; the character remains
                        // until later output overwrites it.
                        caretPosition = Math.max(0, caretPosition - 1);
                        setCaretPosition(caretPosition);
                    }
                }
            }
        }
        if (outputBuffer.length() > 0)
        {
            print(outputBuffer);
        }
        inputBuffer.delete(0, inputBufferLength);
    }

    /**
     * Characters after the cursor are replaced first, then the remainder is inserted. With 20
     * characters of text, the cursor at 15 and an 8-character buf, 5 characters are replaced, 3
     * are inserted and the cursor ends at 23. buf is emptied, which lets handleInput reuse its
     * outputBuffer.
     */
    private void print(StringBuffer buf)
    {
        try
        {
            boolean batchUpdate = false;

            if (buf.length() == 0)
            {
                return;
            }
            // Above 1024 characters the text area shows blankDocument during the edits and is
            // switched back afterwards.
            if (buf.length() > 1024)
            {
                batchUpdate = true;
                setDocument(blankDocument);
            }

            int distFromEnd = (defaultDocument.getLength() - caretPosition);

            if (distFromEnd > 0)
            {
                int charsToReplace = buf.length() > distFromEnd ? distFromEnd : buf.length();
                defaultDocument.replace(caretPosition, charsToReplace, buf.substring(0, charsToReplace), null);
                buf.delete(0, charsToReplace);
                caretPosition += charsToReplace;
            }

            if (buf.length() != 0)
            {
                defaultDocument.insertString(caretPosition, buf.toString(), null);
                caretPosition += buf.length();
                buf.delete(0, buf.length());
            }
            if (batchUpdate)
            {
                setDocument(defaultDocument);
            }
            setCaretPosition(caretPosition);
        }
        catch (Exception ex)
        {
            LOGGER.error("", ex);
        }
    }

    private void print(String string)
    {
        print(new StringBuffer(string));
    }

    /**
     * Enter is sent as CR and other characters as typed; arrow and keypad arrow keys become ANSI
     * cursor sequences. Any other key leaves sendString null, which writeToSession ignores.
     */
    private void processKeyPress(KeyEvent e)
    {
        if (deviceconn == null)
        {
            return;
        }

        int keyCode = e.getKeyCode();
        String sendString = null;

        if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
        {
            // in java, the return key is a '\n'
            // but the CLI only handles '\r'
            if (e.getKeyChar() == '\n')
            {
                sendString = "\r";
            }
            else
            {
                sendString = Character.toString(e.getKeyChar());
            }
        }
        else
        {
            switch (keyCode)
            {
                case KeyEvent.VK_DOWN:
                case 0xE1: // keypad down
                    sendString = "\u001B[B";
                    break;
                case KeyEvent.VK_UP:
                case 0xE0: // keypad up
                    sendString = "\u001B[A";
                    break;
                case KeyEvent.VK_LEFT:
                case 0xE2: // keypad left
                    sendString = "\u001B[D";
                    break;
                case KeyEvent.VK_RIGHT:
                case 0xE3: // keypad right
                    sendString = "\u001B[C";
                    break;
            }
        }
        writeToSession(sendString);
    }

    /**
     * Synchronized, and guarded by connectionClosed, so the body runs once per registered
     * connection whichever thread fails first. Close errors are ignored, and clearing deviceconn
     * stops the poller. On the event thread the frame either handles the close itself or a notice
     * is printed.
     */
    private synchronized void setConnectionClosed()
    {
        if (!connectionClosed)
        {
            try
            {
                deviceconn.close();
            }
            catch (IOException e1)
            {
                // caught. Nothing useful to be done.
            }
            deviceconn = null;
            connectionClosed = true;

            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if (frame.isCloseOnDisconnect())
                    {
                        frame.connectionClosed();
                    }
                    else
                    {
                        print ("\n<Connection closed>" + "\r\n");
                    }
                    frame.setConnected(false);
                }
            });
        }
    }

    /**
     * Writes the data to the session if sendString is non-null.
     *
     * @param sendString
     *            the characters to write
     */
    void writeToSession(String sendString)
    {
        // One read of the volatile field keeps the null check and the write on the same
        // connection. After a write the poller is woken so the echo is read without the 50 ms
        // delay.
        DeviceConnectionInterface conn = deviceconn;
        if (sendString != null && conn != null)
        {
            try
            {
                conn.writeRaw(sendString);
                synchronized (sleeper)
                {
                    sleeper.notifyAll();
                }
            }
            catch (IOException ioe)
            {
                setConnectionClosed();
            }
        }
    }

    /**
     * runPoller is cleared before the interrupt because the poller's catch block just loops back
     * to its condition. The connection itself is not closed here.
     */
    public void terminatePoller()
    {
        runPoller = false;

        if (pollerThread != null)
        {
            pollerThread.interrupt();
        }
    }

    /**
     * Both overrides widen JTextArea's protected cell width and row height to public.
     */
    @Override
    public int getColumnWidth()
    {
        return super.getColumnWidth();
    }

    @Override
    public int getRowHeight()
    {
        return super.getRowHeight();
    }
}
