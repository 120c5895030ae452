/*
 * Stores one XML layout tree per user name as a file in a single directory, reads it back and
 * keeps timed backups of each saved file. persistLayout and getLayout first take a permit from the
 * shutdown synchronizer and then hold topologyLock, so saves and reads never overlap and each
 * permit is released in a finally block. A save writes to a temporary file, moves it over the real
 * file and then asks that file's backup manager for a copy. The backup managers are created
 * lazily, one per layout file. cleanOldLayoutFiles deletes files whose derived user name no longer
 * belongs to a known user.
 */
package com.melritix.lanet.server.core.topology;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.io.FileBackupManager;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.PropNodeSerializer;
import com.melritix.commons.propnode.XmlPropNodeSerializer;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.user.UserManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemTopologyLayoutWriterImpl implements SystemTopologyLayoutWriter {

	private static final Logger LOGGER = LogManager.getLogger();
	
	private static final String TOPOLOGY_FILE_TYPE = ".xml";
	
	/**
	 * Passed to every FileBackupManager as its span ratio.
	 */
	private static final double FILE_BACKUP_MANAGER_SPAN_RATIO = 0.8;
	/**
	 * Lower bound on the time between two backups of the same layout file.
	 */
	private static final long MIN_BACKUP_INTERVAL_MILLIS = 60000; // 1 minute
	
	private final UserManager userManager;
	private final File layoutFileLocation;
	private final File backupDir;
	private final Object topologyLock = new Object();
	private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
	/**
	 * The LazyMap builds a TopologyBackupManager on the first get for a file and reuses it
	 * afterwards, so each layout file keeps its own last-backup time; an IOException during
	 * creation surfaces as a RuntimeException from get.
	 */
	@GuardedBy("topologyLock") private final Map<File,TopologyBackupManager> backupManagerMap = LazyMap.decorate(
		new HashMap<File,TopologyBackupManager>(),
		new Transformer<File,TopologyBackupManager>() {
			public TopologyBackupManager transform(File key) {
				try {
					return new TopologyBackupManager(key);
				} catch (IOException ioe) {
					throw new RuntimeException("failed to create backup manager", ioe);
				}
			}
		});

	public SystemTopologyLayoutWriterImpl(final UserManager userManager, final File layoutFileLocation, final File backupDir) {
		ValidationUtils.checkNull(userManager);
		ValidationUtils.checkNull(layoutFileLocation);
		ValidationUtils.checkNull(backupDir);
		this.userManager = userManager;
		this.layoutFileLocation = layoutFileLocation;
		this.backupDir = backupDir;
	}

	@Override
	@GuardedBy("topologyLock")
	public void persistLayout(final String userName, final PropNode propNode) throws PropNodeStoreException, IOException {
		// Once the synchronizer refuses a permit, callers get IllegalStateException instead of
		// touching the files.
		if (!shutdown.acquire()) throw new IllegalStateException("layout writer is closed");
		try {
			synchronized (topologyLock) {
				File layoutFile = getLayoutFile(userName);

				// The directory is created on the first save only; a failed mkdir is reported as a
				// PropNodeStoreException.
				if (!layoutFileLocation.exists()) {
					if (!layoutFileLocation.mkdir()) throw new PropNodeStoreException(
						"Unable to create directory to store the topology layout: " + layoutFileLocation.getAbsolutePath());
				}

				String tempLayoutFileName = layoutFile.getAbsolutePath() + ".tmp";
				File tempLayoutFile = new File(tempLayoutFileName);
				int instance = 0;

				// If an old temp file can't be deleted, the loop moves on to a numbered name such
				// as "alice.xml_1.tmp", then "alice.xml_2.tmp", until it finds a name that doesn't
				// exist or deletes one that does.
				while (tempLayoutFile.exists()) {
					if (!tempLayoutFile.delete()) {
						LOGGER.warn("Unable to delete temporary file \"" + tempLayoutFile.getAbsolutePath() + "\".");
						instance++;
						tempLayoutFileName = layoutFile.getAbsolutePath() + "_" + String.valueOf(instance) + ".tmp";
						tempLayoutFile = new File(tempLayoutFileName);
					}
				}

				// Writing to a temp file first means a serializer failure leaves the previous
				// layout file untouched.
				try (final OutputStream out = new BufferedOutputStream(new FileOutputStream(tempLayoutFile))) {
					final PropNodeSerializer serializer = new XmlPropNodeSerializer(true);
					serializer.write(out, propNode);
				}
				// file must be closed past here
				
				try {
					FileUtils.moveFileWithReplace(tempLayoutFile, layoutFile);
				} catch (IOException ioe) {
					throw new PropNodeStoreException(
						String.format("failed to rename %s to %s", tempLayoutFile, layoutFile), ioe);
				}
				// Runs only after a successful move, so a backup always copies the newly saved
				// file.
				backupManagerMap.get(layoutFile).backup();
			}
		} finally {
			shutdown.release();
		}
	}

	@Override
	@GuardedBy("topologyLock")
	public PropNode getLayout(final String userName) throws PropNodeStoreException, IOException {
		if (!shutdown.acquire()) throw new IllegalStateException("layout writer is closed");
		try {
			synchronized (topologyLock) {
				File layoutFile = getLayoutFile(userName);
				// A missing or unreadable file gives an empty tree named "layout", so callers
				// can't tell a corrupt file from no file.
				return readPropNode(layoutFile, "layout"); // defaults to "layout"
			}
		} finally {
			shutdown.release();
		}
	}

	/**
	 * Any exception while reading is logged and replaced by a new empty node with the given root
	 * name rather than passed to the caller.
	 */
	private static PropNode readPropNode(final File file, String rootName) {
		if (file == null) throw new IllegalArgumentException("file is null");
		if (rootName == null) throw new IllegalArgumentException("rootName is null");
		PropNode propNode;
		if (file.exists()) {
			try {
				try (final InputStream in = new BufferedInputStream(new FileInputStream(file))) {
					final PropNodeSerializer serializer = new XmlPropNodeSerializer(true);
					propNode = serializer.read(in);
				}
			} catch (Exception e) {
				LOGGER.error("File cannot be read or is corrupted: " + file, e);
				propNode = new PropNodeImpl(rootName);
			}
		} else {
			propNode = new PropNodeImpl(rootName);
		}
		return propNode;
	}

	@Override
	public boolean hasLayout(final String userName) {
		// Takes no lock or permit and only checks that the file exists, whether or not it parses.
		return getLayoutFile(userName).exists();
	}

	private File getLayoutFile(final String userName) {
		return new File(layoutFileLocation, userName + TOPOLOGY_FILE_TYPE);
	}

	/**
	 * Runs without topologyLock or a shutdown permit, and any file in the directory, temp files
	 * included, is judged by the name getUserName derives from it.
	 */
	public void cleanOldLayoutFiles() {
		if (layoutFileLocation.exists()) {
			File[] layoutFiles = layoutFileLocation.listFiles();
			String userName;
			for (final File file : layoutFiles) {
				userName = getUserName(file);
				if (!userManager.hasUser(userName) &&
					!"".equals(userName) && // skip files that didn't really match the pattern
					!userName.equals("MasterUser-da551160-2d95-11e0-91fa-0800200c9a66")) // skip master user layout files
				{
					file.delete();
				}
			}
		}
	}

	private String getUserName(final File file) {
		// Takes the text before the last ".xml", e.g. "alice.xml" and "alice.xml_1.tmp" both give
		// "alice". Other names give the text before the first '.'.
		final String name = file.getName();
		final int end = name.lastIndexOf(TOPOLOGY_FILE_TYPE);
		if (end >= 0) {
			return name.substring(0, end);
		}
		// Names without ".xml" use their first '.'-separated token, so "notes.txt" gives "notes",
		// while a name made only of dots gives "", which the cleaner skips.
		final StringTokenizer tokenizer = new StringTokenizer(name, ".");
		if (tokenizer.countTokens() > 0) {
			return tokenizer.nextToken();
		}
		return "";
	}
	
	@Override
	public void shutDown() {
		shutdown.shutdownAndWait();
	}

	private class TopologyBackupManager {
		private final File topologyFile;
		private final FileBackupManager backupManager;
		/**
		 * Starting at Long.MIN_VALUE makes the first backup() always run; adding the interval to
		 * it can't overflow.
		 */
		private long lastBackupTimeMillis = Long.MIN_VALUE;
		
		public TopologyBackupManager(final File topologyFile) throws IOException {
			if (topologyFile == null) throw new IllegalArgumentException("topologyFile is null");
			this.topologyFile = topologyFile;
			this.backupManager = new FileBackupManager(backupDir, topologyFile.getName(),
				FILE_BACKUP_MANAGER_SPAN_RATIO);
		}
		
		public void backup() throws IOException {
			final long now = System.currentTimeMillis();
			// With the last backup at 100000 ms, a call at 160000 is skipped because the sum is
			// not strictly less than now, while a call at 160001 backs up.
			if (lastBackupTimeMillis + MIN_BACKUP_INTERVAL_MILLIS < now) {
				lastBackupTimeMillis = now;
				backupManager.backup(topologyFile, now);
			}
		}
	}
	
}
