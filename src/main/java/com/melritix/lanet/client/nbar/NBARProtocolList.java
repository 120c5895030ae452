/*
 * Keeps NBAR protocols in insertion order and saves or loads them as an XML prop node tree.
 * storeConfig writes each protocol as a numbered child of the root and each of its port ranges as
 * a numbered child of that protocol. loadConfig reads the same numbering back until the first
 * missing index. Read failures, write failures and bad entries all surface as
 * PropNodeStoreException.
 */
package com.melritix.lanet.client.nbar;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.XmlPropNodeSerializer;
import com.melritix.commons.propnode.store.PropNodeStoreException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of NBAR protocols, stored as an XML prop node file: one child per protocol, each
 * with one child per port range.
 */
public class NBARProtocolList {

	private static final String ROOT = "nbar";
	private static final String PROTOCOL = "protocol";
	private static final String PORT = "port";

	private final List<NBARProtocol> protocols = new ArrayList<NBARProtocol>();

	public List<NBARProtocol> getProtocols() {
		// Returns the live list, so callers can change the stored protocols directly.
		return protocols;
	}

	public void addProtocol(NBARProtocol protocol) {
		protocols.add(protocol);
	}

	public void removeProtocol(NBARProtocol protocol) {
		protocols.remove(protocol);
	}

	public static void storeConfig(NBARProtocolList list, String filename) throws PropNodeStoreException {
		final PropNode root = new PropNodeImpl(ROOT);
		for (NBARProtocol protocol : list.getProtocols()) {
			// The root holds only protocol children, so the child count numbers them in order as
			// protocol0, protocol1 and so on; loadConfig relies on that gap-free numbering.
			final PropNode node = root.addChild(PROTOCOL + root.getChildCount());
			node.putString("displayName", protocol.getDisplayName());
			node.putString("nbarName", protocol.getNBARName());
			node.putString("description", protocol.getDescription());
			if (protocol.getAppClass() != null) {
				// A null application class writes no key, and loadConfig reads the missing key
				// back as null.
				node.putString("appClass", protocol.getAppClass().name());
			}
			node.putBoolean("stateful", protocol.isStateful());
			for (L4Port port : protocol.getPortList()) {
				// The same numbering applies within each protocol: port0, port1 and so on under
				// that protocol's node.
				final PropNode portNode = node.addChild(PORT + node.getChildCount());
				if (port.getProtocol() != null) {
					portNode.putString("protocol", port.getProtocol().name());
				}
				portNode.putInt("from", port.getPortFrom());
				portNode.putInt("to", port.getPortTo());
			}
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(filename))) {
			// The whole tree is built before the file is opened, so a failure while building it
			// leaves any existing file untouched.
			new XmlPropNodeSerializer(true).write(out, root);
		} catch (IOException ioe) {
			throw new PropNodeStoreException("failed to write " + filename, ioe);
		}
	}

	public static NBARProtocolList loadConfig(String filename) throws PropNodeStoreException {
		final PropNode root;
		try (InputStream in = new BufferedInputStream(new FileInputStream(filename))) {
			root = new XmlPropNodeSerializer(true).read(in);
		} catch (IOException ioe) {
			throw new PropNodeStoreException("failed to read " + filename, ioe);
		}
		final NBARProtocolList list = new NBARProtocolList();
		// Reading stops at the first index with no child, so entries after a gap are never read.
		for (int i = 0; root.hasChild(PROTOCOL + i); i++) {
			try {
				final PropNode node = root.getChild(PROTOCOL + i);
				final List<L4Port> ports = new ArrayList<L4Port>();
				for (int j = 0; node.hasChild(PORT + j); j++) {
					final PropNode portNode = node.getChild(PORT + j);
					final String protocol = portNode.getString("protocol", null);
					// An unknown protocol name makes valueOf throw; the catch below turns that
					// into an error naming the entry index.
					ports.add(new L4Port(protocol == null ? null : L4Protocol.valueOf(protocol), portNode.getInt("from"), portNode.getInt("to")));
				}
				final String appClass = node.getString("appClass", null);
				list.addProtocol(new NBARProtocol(node.getString("displayName", ""), node.getString("nbarName", ""),
						appClass == null ? null : AppClass.valueOf(appClass), node.getBoolean("stateful", false), ports,
						node.getString("description", "")));
			} catch (Exception e) {
				throw new PropNodeStoreException("invalid protocol entry " + i + " in " + filename, e);
			}
		}
		return list;
	}
}
