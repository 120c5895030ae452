/*
 * Provides one process-wide 256-byte machine key kept in the system preferences tree at three
 * locations: a primary and a backup value, each holding serialized MachineKeyInfo, and an older
 * location holding only the raw key bytes. getInstance runs getOrCreateMachineKeyInfo once. That
 * method reads all three values and picks primary, then backup, then old, then a freshly generated
 * key. It then writes the chosen key back to every location that is missing or differs. PrefPath
 * wraps java.util.prefs access and turns its failures into the nested Store exceptions, which the
 * loader maps to MachineKeyUnavailableException.
 */
package com.melritix.lanet.server.machinekey;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.serializer.SerializationException;
import com.melritix.commons.io.serializer.Serializer;

import java.security.SecureRandom;
import java.util.Random;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class MachineKey {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Holds the raw key bytes with no timestamp or checksum; it is read as a last stored fallback
	 * and rewritten once the primary is settled.
	 */
	private static final PrefPath OLD_MACHINE_KEY_PREFPATH = new PrefPath(
			Root.SYSTEM, "/com/lanvoto/sdf/client/config/file", "ls");

	private static final PrefPath MACHINE_KEY_PREFPATH = new PrefPath(
			Root.SYSTEM, "/com/melritix/livenx/server/config", "mk");

	/**
	 * Same node as the primary under a second key; both primary and backup hold
	 * MachineKeyInfoSerializer output.
	 */
	private static final PrefPath BACKUP_MACHINE_KEY_PREFPATH = new PrefPath(
			Root.SYSTEM, "/com/melritix/livenx/server/config", "mk2");

	private static final Serializer<MachineKeyInfo> MACHINE_KEY_INFO_SERIALIZER = new MachineKeyInfoSerializer();

	public static final int MACHINE_KEY_LENGTH_BYTES = 256;

	private static final int MAX_FLUSH_ATTEMPTS = 11;

	private static final long INITIAL_FLUSH_RETRY_DELAY_MILLIS = 20;

	private static final Object INSTANCE_LOCK = new Object();

	/**
	 * Holds either the key or the failure from the single creation attempt, never both; volatile
	 * lets the unlocked first check in getInstance see a fully built pair.
	 */
	@GuardedBy("INSTANCE_LOCK")
	private static volatile ImmutablePair<MachineKey, MachineKeyUnavailableException> INSTANCE = null;

	/**
	 * Double-checked locking means only the first caller runs createInstance. A failure is cached
	 * just like a success, so every later call rethrows the same exception object without touching
	 * the store again.
	 */
	public static MachineKey getInstance() throws MachineKeyUnavailableException {
		if (INSTANCE == null) {
			synchronized (INSTANCE_LOCK) {
				if (INSTANCE == null) {
					try {
						INSTANCE = new ImmutablePair<>(createInstance(), null);
					} catch (MachineKeyUnavailableException mkue) {
						INSTANCE = new ImmutablePair<>(null, mkue);
					}
				}
			}
		}
		// Reads the volatile field once into a local so the failure check and the return use the
		// same pair.
		ImmutablePair<MachineKey, MachineKeyUnavailableException> instance = INSTANCE;
		if (instance.getSecond() != null) {
			throw instance.getSecond();
		}
		return instance.getFirst();
	}

	private static MachineKey createInstance()
			throws MachineKeyUnavailableException {
		return new MachineKey(getOrCreateMachineKeyInfo());
	}

	private final MachineKeyInfo machineKeyInfo;

	public MachineKey(MachineKeyInfo machineKeyInfo) {
		this.machineKeyInfo = machineKeyInfo;
	}

	public ImmutableByteBuffer getMachineKeyBytes() {
		return machineKeyInfo.getMachineKeyBytes();
	}

	public long getMachineKeyChecksum() {
		return machineKeyInfo.getMachineKeyChecksum();
	}

	public long getTimestamp() {
		return machineKeyInfo.getTimestamp();
	}

	/**
	 * Reads all three stores before deciding anything, in the order primary, backup, old. A
	 * corrupt or missing value only logs and leaves its variable null. Any other store error
	 * aborts with MachineKeyUnavailableException. NoSuchStoreValueException is caught before its
	 * parent StoreException, while StoreUnavailableException has no branch of its own, lands in
	 * the StoreException branch and aborts.
	 */
	private static MachineKeyInfo getOrCreateMachineKeyInfo()
			throws MachineKeyUnavailableException {
		MachineKeyInfo machineKeyInfo = null;
		try {
			ImmutableByteBuffer serialized = MACHINE_KEY_PREFPATH.getBytes();
			machineKeyInfo = MACHINE_KEY_INFO_SERIALIZER.fromBytes(serialized);
			LOGGER.info(String
					.format("loaded primary machine key with checksum %016x created on %tF %<tT %<tz",
							machineKeyInfo.getMachineKeyChecksum(),
							machineKeyInfo.getTimestamp()));
		} catch (SerializationException se) {
			LOGGER.warn(
					"corrupted primary machine key; machine key will be restored or recreated!",
					se);
		} catch (NoSuchStoreValueException nsve) {
			LOGGER.warn("missing primary machine key; machine key will be restored or recreated! (this is normal immediately after a clean install, or immediately after upgrading to 5.3.1+ from pre-5.3.1)");
		} catch (StoreException se) {
			throw new MachineKeyUnavailableException("failed to access store",
					se);
		}

		MachineKeyInfo backupMachineKeyInfo = null;
		try {
			ImmutableByteBuffer serialized = BACKUP_MACHINE_KEY_PREFPATH
					.getBytes();
			backupMachineKeyInfo = MACHINE_KEY_INFO_SERIALIZER
					.fromBytes(serialized);
			LOGGER.info(String
					.format("loaded backup machine key with checksum %016x created on %tF %<tT %<tz",
							backupMachineKeyInfo.getMachineKeyChecksum(),
							backupMachineKeyInfo.getTimestamp()));
		} catch (SerializationException se) {
			LOGGER.warn(
					"corrupted backup machine key; machine key will be restored or recreated!",
					se);
		} catch (NoSuchStoreValueException nsve) {
			LOGGER.warn("missing backup machine key; machine key will be restored or recreated! (this is normal immediately after a clean install or immediately after upgrading to 5.3.1+ from pre-5.3.1)");
		} catch (StoreException se) {
			throw new MachineKeyUnavailableException("failed to access store",
					se);
		}

		MachineKeyInfo oldMachineKeyInfo = null;
		try {
			ImmutableByteBuffer oldMachineKey = OLD_MACHINE_KEY_PREFPATH
					.getBytes();
			// The old value has no framing, so its length is its only validity check; anything
			// other than 256 bytes is treated like a missing value rather than reaching the
			// MachineKeyInfo constructor, which would throw.
			if (oldMachineKey.length() != MACHINE_KEY_LENGTH_BYTES) {
				LOGGER.warn(String
						.format("invalid/corrupted machine key (invalid length %,d != %,d); machine key will be restored or recreated!",
								oldMachineKey.length(), MACHINE_KEY_LENGTH_BYTES));
			} else {
				// Raw bytes carry no creation time, so the timestamp is the time of this load.
				oldMachineKeyInfo = new MachineKeyInfo(
						System.currentTimeMillis(), oldMachineKey);
				LOGGER.info(String
						.format("loaded old machine key with checksum %016x",
								oldMachineKeyInfo.getMachineKeyChecksum()));
			}
		} catch (NoSuchStoreValueException nsve) {
			LOGGER.warn("missing old machine key; machine key will be restored or recreated! (this is normal immediately after a clean install)");
		} catch (StoreException se) {
			throw new MachineKeyUnavailableException("failed to access store",
					se);
		}

		// Runs only when the primary was unusable: the backup wins over the old key, which wins
		// over a new random key. The chosen key is written to the primary first, and a failed
		// write there aborts, unlike the later backup and old writes.
		if (machineKeyInfo == null) {
			if (backupMachineKeyInfo != null) {
				machineKeyInfo = backupMachineKeyInfo;
				ByteBuffer serialized = MACHINE_KEY_INFO_SERIALIZER
						.toBytes(machineKeyInfo);
				try {
					MACHINE_KEY_PREFPATH.putBytes(serialized);
				} catch (StoreException se) {
					throw new MachineKeyUnavailableException(
							"failed to restore primary machine key", se);
				}
				LOGGER.info(String
						.format("restored primary machine key from backup machine key with checksum %016x",
								machineKeyInfo.getMachineKeyChecksum()));
			} else if (oldMachineKeyInfo != null) {
				machineKeyInfo = oldMachineKeyInfo;
				ByteBuffer serialized = MACHINE_KEY_INFO_SERIALIZER
						.toBytes(machineKeyInfo);
				try {
					MACHINE_KEY_PREFPATH.putBytes(serialized);
				} catch (StoreException se) {
					throw new MachineKeyUnavailableException(
							"failed to restore primary machine key", se);
				}
				LOGGER.info(String
						.format("restored primary machine key from old machine key with checksum %016x",
								machineKeyInfo.getMachineKeyChecksum()));
			} else {
				machineKeyInfo = generateNewMachineKey();
				ByteBuffer serialized = MACHINE_KEY_INFO_SERIALIZER
						.toBytes(machineKeyInfo);
				try {
					MACHINE_KEY_PREFPATH.putBytes(serialized);
				} catch (StoreException se) {
					throw new MachineKeyUnavailableException(
							"failed to store new primary machine key", se);
				}
				LOGGER.info(String
						.format("recreated primary machine key with checksum %016x",
								machineKeyInfo.getMachineKeyChecksum()));
			}
		}

		// Compares key bytes only, not timestamps, so a backup with the same bytes but another
		// time is left alone; failures here are only logged and the key is still returned.
		// Example: primary loads, backup is corrupt, so backupMachineKeyInfo is null and the
		// backup is rewritten from the primary.
		if (backupMachineKeyInfo == null
				|| !backupMachineKeyInfo.getMachineKeyBytes().equals(
						machineKeyInfo.getMachineKeyBytes())) {
			try {
				ByteBuffer serialized = MACHINE_KEY_INFO_SERIALIZER
						.toBytes(machineKeyInfo);
				BACKUP_MACHINE_KEY_PREFPATH.putBytes(serialized);

				LOGGER.info(String
						.format("restored backup machine key from primary machine key with checksum %016x",
								machineKeyInfo.getMachineKeyChecksum()));
			} catch (Exception e) {
				LOGGER.error("failed to restore backup machine key", e);
			}
		}

		if (oldMachineKeyInfo == null
				|| !oldMachineKeyInfo.getMachineKeyBytes().equals(
						machineKeyInfo.getMachineKeyBytes())) {
			try {
				// Writes the bare key bytes, not the serialized form, matching how the old
				// location is read.
				OLD_MACHINE_KEY_PREFPATH.putBytes(machineKeyInfo
						.getMachineKeyBytes());

				LOGGER.info(String
						.format("restored old machine key from primary machine key with checksum %016x",
								machineKeyInfo.getMachineKeyChecksum()));
			} catch (Exception e) {
				LOGGER.error("failed to restore old machine key", e);
			}
		}

		return machineKeyInfo;
	}

	/**
	 * Draws 256 bytes from a new SecureRandom and stamps them with the current time.
	 */
	private static MachineKeyInfo generateNewMachineKey() {
		long now = System.currentTimeMillis();
		Random random = new SecureRandom();
		ImmutableByteBuffer machineKeyBytes = ByteBufferUtils
				.randomImmutableByteBuffer(random, MACHINE_KEY_LENGTH_BYTES);
		return new MachineKeyInfo(now, machineKeyBytes);
	}

	private static enum Root {

		SYSTEM {
			@Override
			public Preferences getPreferences() {
				return Preferences.systemRoot();
			}
		},
		USER {
			@Override
			public Preferences getPreferences() {
				return Preferences.userRoot();
			}
		};

		public abstract Preferences getPreferences();

	}

	/**
	 * Names one value in java.util.prefs: a root tree, a node path below it and a key within that
	 * node.
	 */
	@Immutable
	private static class PrefPath {

		private final Root root;

		private final String path;

		private final String key;

		public PrefPath(Root root, String path, String key) {
			if (root == null) {
				throw new IllegalArgumentException("root is null");
			}
			if (path == null) {
				throw new IllegalArgumentException("path is null");
			}
			if (key == null) {
				throw new IllegalArgumentException("key is null");
			}
			this.root = root;
			this.path = path;
			this.key = key;
		}

		/**
		 * keys() forces a read of the backing store, so an unreachable store surfaces as
		 * BackingStoreException, mapped to StoreUnavailableException, before any value is read or
		 * written.
		 */
		private void assertBackingStoreAvailable()
				throws StoreUnavailableException, StoreException {
			try {
				Preferences node = root.getPreferences().node(path);
				node.keys(); // no-op; just force connection to backing store
			} catch (BackingStoreException bse) {
				throw new StoreUnavailableException("", bse);
			} catch (Exception e) {
				throw new StoreException("", e);
			}
		}

		public ImmutableByteBuffer getBytes()
				throws NoSuchStoreValueException, StoreUnavailableException,
				StoreException {
			assertBackingStoreAvailable();
			try {
				Preferences node = root.getPreferences().node(path);
				// getByteArray returns the null default when the key is absent or its stored text
				// is not valid Base64, so both cases become NoSuchStoreValueException and the
				// loader treats them as missing.
				byte[] value = node.getByteArray(key, null);
				if (value == null) {
					throw new NoSuchStoreValueException("pref not found at "
							+ this);
				}
				return ByteBufferUtils.toImmutableByteBuffer(value);
			} catch (StoreException se) {
				throw se;
			} catch (IllegalStateException ise) { // "node has been removed"?
				throw new NoSuchStoreValueException("pref not found at "
						+ this);
			} catch (Exception e) {
				throw new StoreException("failed to retrieve pref at " + this,
						e);
			}
		}

		public void putBytes(ByteBuffer value)
				throws StoreUnavailableException, StoreException {
			if (value == null) {
				throw new IllegalArgumentException("value is null");
			}
			assertBackingStoreAvailable();
			try {
				Preferences node = root.getPreferences().node(path);
				node.putByteArray(key, value.toByteArray());
				// flush pushes the change to the backing store now, so a write failure is reported
				// here as StoreException.
				node.flush();
			} catch (Exception e) {
				throw new StoreException("failed to store pref at " + this, e);
			}
		}

		@Override
		public String toString() {
			return "PrefsKey[root=" + root + ",path=" + path + ",key=" + key
					+ "]";
		}

	}

	/**
	 * Root of the store failures; the loader turns any it does not handle into
	 * MachineKeyUnavailableException.
	 */
	private static class StoreException extends Exception {

		public StoreException(String message) {
			super(message);
		}

		public StoreException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private static class StoreUnavailableException extends StoreException {

		public StoreUnavailableException(String message) {
			super(message);
		}

		public StoreUnavailableException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Marks an absent value; the loader logs it and falls back instead of aborting.
	 */
	private static class NoSuchStoreValueException extends StoreException {

		public NoSuchStoreValueException(String message) {
			super(message);
		}

		public NoSuchStoreValueException(String message, Throwable cause) {
			super(message, cause);
		}
	}

}
