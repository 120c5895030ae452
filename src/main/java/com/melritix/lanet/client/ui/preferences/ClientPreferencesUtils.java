package com.melritix.lanet.client.ui.preferences;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.LiveActionDockingFrame;
import com.melritix.lanet.commons.core.service.ClientPreferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores serializable objects in a Preferences node split across keys "0" to "n-1", and saves and
 * restores window size, position and state.
 */
public class ClientPreferencesUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Largest number of bytes stored under a single preferences key
	 */
	private static final int MAX_PIECE_LENGTH = 6144;

	/**
	 * Store an object in preferences by breaking it into pieces
	 * @throws ClassNotFoundException
	 * @throws BackingStoreException
	 * @throws IOException
	 */
	public static void storePreference(Preferences prefs, Object obj) throws IOException, BackingStoreException, ClassNotFoundException {
		// The node is cleared before writing, so it should hold nothing but this one object; any
		// other keys in it are lost.
		byte[] raw = objectToBytes(obj);
		byte[][] pieces = breakIntoPieces (raw);
		writePieces(prefs, pieces);
	}

	/**
	 * Retrieve an object from preferences by reassembling the stored pieces
	 * @throws ClassNotFoundException
	 * @throws BackingStoreException
	 * @throws IOException
	 */
	public static Object getPreference(Preferences prefs) throws IOException, BackingStoreException, ClassNotFoundException {
		// Every key in the node is counted as a piece. An empty node yields zero bytes, and the
		// ObjectInputStream then fails with an EOFException.
		byte[][] pieces = readPieces(prefs);
		byte[] raw = assemblePieces(pieces);
		return bytesToObject (raw);
	}

	/**
	 * Convert an object to an array of bytes
	 * @throws IOException
	 */
	private static byte[] objectToBytes(Object obj) throws IOException{
		ByteArrayOutputStream baoStream = new ByteArrayOutputStream();

		ObjectOutputStream ooStream = new ObjectOutputStream(baoStream);
		ooStream.writeObject(obj);
		// Closing flushes the stream's internal buffer; taking the bytes before this could return
		// a truncated stream.
		ooStream.close();

		return baoStream.toByteArray();
	}

	/**
	 * Convert an array of bytes back to an object
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private static Object bytesToObject(byte[] raw)
		throws IOException, ClassNotFoundException{
		ByteArrayInputStream baiStream = new ByteArrayInputStream (raw);
		ObjectInputStream oiStream = new ObjectInputStream(baiStream);

		Object o = oiStream.readObject();

		oiStream.close();

		return o;
	}

	/**
	 * Divide an array of bytes into an array of byte arrays
	 */
	private static byte[][] breakIntoPieces(byte[] raw) {
		// Ceiling division, so a partial last piece still gets a slot. For example, 13000 bytes
		// gives (13000 + 6143) / 6144 = 3 pieces of 6144, 6144 and 712 bytes.
		int numPieces = (raw.length + MAX_PIECE_LENGTH - 1)/MAX_PIECE_LENGTH;
		byte[][] pieces = new byte[numPieces][];

		for (int i = 0; i < numPieces; ++i) {
			int startByte = i*MAX_PIECE_LENGTH;
			int endByte = startByte + MAX_PIECE_LENGTH;
			// Only the last piece can be shorter than MAX_PIECE_LENGTH.
			if (endByte > raw.length) {
				endByte = raw.length;
			}
			int length = endByte - startByte;
			pieces[i] = new byte[length];
			System.arraycopy(raw, startByte, pieces[i], 0, length);
		}

		return pieces;
	}

	/**
	 * Assemble an array of byte arrays into an array of bytes
	 */
	private static  byte[] assemblePieces(byte[][] pieces) {
		//Determine the total size
		int length = 0;
		// Pieces must be non-null and in index order, because they are concatenated exactly as
		// given.
		for (int i = 0; i < pieces.length; ++i) {
			length += pieces[i].length;
		}
		byte[] raw = new byte[length];

		int cursor = 0;
		for (int i = 0; i < pieces.length; ++i) {
			System.arraycopy(pieces[i], 0, raw, cursor,
				pieces[i].length);
			cursor += pieces[i].length;
		}

		return raw;
	}

	/**
	 * Write the pieces to the Preferences node
	 */
	private static void writePieces(Preferences prefs, byte[][] pieces) throws BackingStoreException {
		// Clearing removes higher-numbered pieces left by an earlier, longer value. Otherwise they
		// would be counted and appended on read.
		prefs.clear();

		for (int i = 0; i < pieces.length; ++i) {
			// The key is the piece index in decimal. Order comes from this index, not from the
			// order in which keys are listed.
			prefs.putByteArray("" + i, pieces[i]);
		}

	}

	/**
	 * Read the pieces from the Preferences node
	 */
	// should check to make sure we have a continuous piece of bytes array that starts from 0 to n-1
	private static byte[][] readPieces(Preferences prefs) throws BackingStoreException {
		// Only the number of keys is used. Pieces are then fetched by index, so the keys must run
		// from "0" to n-1 with no gaps.
		String[] keys = prefs.keys();
		int numPieces = keys.length;
		byte[][] pieces = new byte[numPieces][];

		for (int i = 0; i < numPieces; ++i) {
			// A missing key, or a value that is not valid Base64, gives null here.
			pieces[i] = prefs.getByteArray("" + i, null);
		}

		return pieces;
	}

	/**
	 * Writes the whole subtree under prefs to fileName as a preferences XML document, replacing
	 * any existing file. Failures are swallowed.
	 */
	public static void exportPreferences(Preferences prefs, String fileName) {
		// Export to file
		try (OutputStream osTree = new BufferedOutputStream(new FileOutputStream(fileName))) {
			prefs.exportSubtree(osTree);
		} catch (IOException e) {
		} catch (BackingStoreException e) {
		}
	}

	/**
	 * Imported nodes go to the paths and tree type recorded in the file, not to a node chosen by
	 * the caller.
	 */
	public static void importPreferences(String fileName) {
		// Import from file
		try (InputStream is = new BufferedInputStream(new FileInputStream(fileName))) {
			Preferences.importPreferences(is);
		} catch (FileNotFoundException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			LOGGER.error("", e);
		} catch (InvalidPreferencesFormatException e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Keys are the window's class name, so all windows of one class share one saved geometry. Size
	 * is set before position so the off-screen test and centering use the restored size.
	 */
	public static void loadWindowPreferences(ClientPreferences preferences, Window window) {
		String name = truncateString(window.getClass().getName());

		//Set Size
		int width, height;
		// The docking frame uses its own size keys
		if (window.getClass().equals(LiveActionDockingFrame.class)) {
			width = preferences.getWindowPreference(name, "appWidth");
			height = preferences.getWindowPreference(name, "appHeight");
			window.setSize(width, height);
		} else {
			width = preferences.getWindowPreference(name, "windowWidth");
			height = preferences.getWindowPreference(name, "windowHeight");
			window.setSize(width, height);
		}

		//Set position
		int x = preferences.getWindowPreference(name, "windowX");
		int y = preferences.getWindowPreference(name, "windowY");

		//If never been saved then center window
		if (x == -1 && y == -1) {
			UiUtils.centerWindow(window);
		} else {
			//Move window to correct position
			window.setLocation(x, y);

			//If window is off screen then center window
			if (offScreen(window)) {
				UiUtils.centerWindow(window);
			}
		}

		//Set state
		if (window instanceof Frame) {
			int state = preferences.getWindowPreference(name, "windowExtendedState");
			((Frame) window).setExtendedState(state);
		}
	}

	/**
	 * Check if the window is off screen
	 */
	private static boolean offScreen(Component c) {
		int x = c.getX();
		int y = c.getY();
		int w = c.getWidth();
		int h = c.getHeight();

		Toolkit toolkit = c.getToolkit();
		Dimension scrnsize = toolkit.getScreenSize();

		// The window counts as visible if at least one pixel overlaps the primary screen. For
		// example, with w = 800, x = -799 still passes.
		if (x < scrnsize.width && x > -w && y < scrnsize.height && y > -h) {
			return false;
		}

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();

		for (int j=0; j < gs.length; j++) {
			GraphicsDevice gd = gs[j];
			GraphicsConfiguration[] gc = gd.getConfigurations();
			for (int i=0; i < gc.length; i++) {
				Rectangle gcBounds = gc[i].getBounds();
				int xOffset = gcBounds.x;
				int yOffset = gcBounds.y;

				// The primary screen's size is shifted to each configuration's origin. For
				// example, with a device at x = 1920 and a primary width of 1920, x = 2500 passes
				// because 2500 < 3840.
				if (x < (scrnsize.width + xOffset) && x > -w + xOffset && y < (scrnsize.height + yOffset) && y > -h + yOffset) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Width is saved together with X, and height together with Y, only when that axis is not
	 * maximized. This keeps the normal-size geometry for the next restore.
	 */
	public static void saveWindowPreference(ClientPreferences preferences, Window window) {
		String name = truncateString(window.getClass().getName());

		if (window instanceof Frame) {
			Frame frame = (Frame) window;
			//Size and position are only saved for dimensions that are not maximized
			if (frame.getExtendedState() != Frame.MAXIMIZED_BOTH) {
				if (frame.getExtendedState() != Frame.MAXIMIZED_HORIZ) {
					String key = "windowWidth";
					// The docking frame uses its own width key
					if (frame.getClass().equals(LiveActionDockingFrame.class)) {
						key = "appWidth";
					}
					preferences.putWindowPreference(name, key, frame.getSize().width);
					preferences.putWindowPreference(name, "windowX", frame.getX());
				}
				if (frame.getExtendedState() != Frame.MAXIMIZED_VERT) {
					String key = "windowHeight";
					// The docking frame uses its own height key
					if (frame.getClass().equals(LiveActionDockingFrame.class)) {
						key = "appHeight";
					}
					preferences.putWindowPreference(name, key, frame.getSize().height);
					preferences.putWindowPreference(name, "windowY", frame.getY());
				}
			}

			//State; Minimized, Normal, Maximized
			preferences.putWindowPreference(name, "windowExtendedState", frame.getExtendedState());
		} else {
			//Size
			preferences.putWindowPreference(name, "windowWidth", window.getSize().width);
			preferences.putWindowPreference(name, "windowHeight", window.getSize().height);

			//Position
			preferences.putWindowPreference(name, "windowX", window.getX());
			preferences.putWindowPreference(name, "windowY", window.getY());
		}
	}

	/**
	 * The max length of a string key in preferences is 80 characters
	 * This method takes the last 80 characters of a string
	 */
	public static String truncateString(String name) {
		// The tail of the name is kept because class names differ most at the end. For example, a
		// 95-character name loses its first 15 characters.
		if (name.length() > 80) {
			name = name.substring(name.length() - 80);
		}

		return name;
	}

}
