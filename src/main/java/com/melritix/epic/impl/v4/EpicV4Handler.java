/*
 * Recognises store files of this format while the store directory is scanned, then opens a reader
 * or a writer over what was found. accept() is called per file. It sorts the file by name, checks
 * its header signature and magic number, and records its id as valid or ignored. It also notes
 * whether a segment recovery log is present. Every file must pass through accept() before
 * createReader or createWriter is called. Those methods subtract the ignored ids, check or repair
 * the store, and replay the recovery log when writing is allowed.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.common.EpicCustomizer;
import com.melritix.epic.impl.common.EpicStoreConfig;
import com.melritix.epic.impl.common.EpicVersion;
import com.melritix.epic.impl.common.EpicVersionHandler;
import com.melritix.epic.impl.common.EpicVersionReader;
import com.melritix.epic.impl.common.EpicVersionWriter;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;
import com.melritix.epic.impl.util.UnitBandCacheGroup;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EpicV4Handler implements EpicVersionHandler {

	private static final Logger LOGGER = LogManager.getLogger();
	
	private static final EpicVersion EPIC_VERSION = EpicVersion.V4;
	
	private final int dataMagicNumber;
	/**
	 * One past the largest id seen by name among data and index files, including ones later
	 * rejected, so new files never reuse an id already on disk.
	 */
	private int nextFileId;
	/**
	 * Data and index files share ids, so a pair like 00000001.dat and 00000001.idx adds id 1 once.
	 */
	private final Set<Integer> fileIds = new HashSet<>();
	private final Set<Integer> ignoreFileIds = new HashSet<>();
	private boolean hasSegmentRecoveryLogFile;
	/**
	 * Reused matchers, reset per filename in getFileInfo, so no new Matcher is created for each
	 * file scanned.
	 */
	private final Matcher indexFileMatcher = EpicStoreUtils.INDEX_FILE_PATTERN.matcher("");
	private final Matcher dataFileMatcher = EpicStoreUtils.DATA_FILE_PATTERN.matcher("");
	
	public EpicV4Handler(int dataMagicNumber) {
		this.dataMagicNumber = dataMagicNumber;
	}
	
	@Override
	public EpicVersion getEpicVersion() {
		return EPIC_VERSION;
	}
	
	@Override
	public boolean accept(File file) {
		final FileInfo fi = getFileInfo(file);
		if(fi == null) {
			return false;
		}
		final Integer fileId = fi.getFileId();
		// The counter is raised before the header check, so even a file that fails the check still
		// reserves its id.
		if(fileId != null) {
			if(nextFileId <= fileId) {
				nextFileId = fileId+1;
			}
		}
		try {
			// header: file signature (long) followed by data magic number (int)
			final ImmutableByteBuffer buf = EpicCommonUtils.readFileHeader(file, Long.BYTES + Integer.BYTES);
			long signature = buf.getLong(0);
			int magicNumber = buf.getInt(Long.BYTES);
			// A header that fails to match marks the id ignored; createReader and createWriter
			// later remove that id from fileIds, dropping both files of the pair even if the other
			// one was valid.
			if(signature != fi.getFileType().getSignature() || magicNumber != dataMagicNumber) {
				if(fileId != null) {
					ignoreFileIds.add(fileId);
				}
				return false;
			} else {
				if(fileId != null) {
					fileIds.add(fileId);
					return true;
				} else {
					// The recovery log has no id; a valid header on it is the only thing that sets
					// hasSegmentRecoveryLogFile.
					if(fi.getFileType() == FileType.SEGMENT_RECOVERY_LOG_FILE) {
						hasSegmentRecoveryLogFile = true;
					}
					return true;
				}
			}
		} catch(final EOFException eofe) {
			if(fileId != null) {
				ignoreFileIds.add(fileId);
			}
			return false;
		} catch(final IOException ioe) {
			LOGGER.warn("error reading file: " + file, ioe);
			if(fileId != null) {
				ignoreFileIds.add(fileId);
			}
			return false;
		}
	}

	@Override
	public boolean hasRecoveryFile() {
		return hasSegmentRecoveryLogFile;
	}
	
	@Override
	public <N, B, V, M> EpicVersionReader<N, B, V, M> createReader(
			String instanceName,
			DataManager<N, B, V, M> dataManager,
			EpicStoreConfig epicStoreConfig,
			MetaIndexCacheGroup metaIndexCacheGroup,
			IndexCacheGroup indexCacheGroup,
			UnitBandCacheGroup unitBandCacheGroup,
			EpicCustomizer<N, B, V, M> customizer,
			boolean readOnly) throws EpicStoreException {
		try {
			fileIds.removeAll(ignoreFileIds);
			// With no valid ids, only a writable store with a recovery log goes on, because
			// replaying the log can create index files.
			if(fileIds.isEmpty()) {
				// no index files; if read-write, the log file still has to be recovered
				if(readOnly || !hasSegmentRecoveryLogFile) {
					// no recovery and no index files, return null
					return null;
				}
			}
			// A read-only open only checks the store; repair happens only when writing is allowed.
			final boolean repair = !readOnly;
			final File dataDir = epicStoreConfig.getStoreDir();
			CheckStore<N, B, M> checkStore = CheckStore.checkStore(
					instanceName, dataDir, dataManager, fileIds, repair);
			List<File> indexFiles = checkStore.getIndexFiles();
			DirectoryMap<N, B> directoryMap = checkStore.getDirectoryMap();
			// Recovery goes through a temporary writer that is always closed. Its index files and
			// directory map then replace the ones from the check, since replay may have added
			// both.
			if(!readOnly && hasSegmentRecoveryLogFile) {
				final EpicVersionWriterImpl<N, B, V, M> writer = new EpicVersionWriterImpl<>(instanceName,
						dataManager,
						epicStoreConfig,
						indexFiles,
						metaIndexCacheGroup,
						indexCacheGroup,
						directoryMap,
						nextFileId,
						customizer);
				try {
					final File recoveryLogFile = new File(dataDir, EpicStoreUtils.SEGMENT_RECOVERY_LOG_FILENAME);
					SegmentRecoverer.recoverSegment(writer, dataManager, recoveryLogFile, directoryMap, epicStoreConfig.getCompressor());
				} finally {
					writer.close();
				}
				indexFiles = writer.getIndexFiles();
				directoryMap = writer.getDirectoryMap();
			}
			// Also covers a read-only store whose checked index list came back empty, and a
			// recovery that produced no index files.
			if(indexFiles.isEmpty()) {
				return null;
			}
			return new EpicVersionReaderImpl<>(instanceName,
					dataManager,
					epicStoreConfig,
					indexFiles,
					metaIndexCacheGroup,
					indexCacheGroup,
					directoryMap);
		} catch(final IOException ioe) {
			throw new EpicStoreException("failed to initialize reader", ioe);
		}
	}
	
	@Override
	public <N, B, V, M> EpicVersionWriter<N, B, V, M> createWriter(
			String instanceName,
			DataManager<N, B, V, M> dataManager,
			EpicStoreConfig epicStoreConfig,
			MetaIndexCacheGroup metaIndexCacheGroup,
			IndexCacheGroup indexCacheGroup,
			UnitBandCacheGroup unitBandCacheGroup,
			EpicCustomizer<N, B, V, M> customizer) throws EpicStoreException {
		try {
			fileIds.removeAll(ignoreFileIds);
			final File dataDir = epicStoreConfig.getStoreDir();
			// Repair is always on here, since a writer is about to modify the store.
			final CheckStore<N, B, M> checkStore = CheckStore.checkStore(
					instanceName, dataDir, dataManager, fileIds, true);
			final DirectoryMap<N, B> directoryMap = checkStore.getDirectoryMap();
			final EpicVersionWriterImpl<N, B, V, M> writer = new EpicVersionWriterImpl<>(instanceName,
					dataManager,
					epicStoreConfig,
					checkStore.getIndexFiles(),
					metaIndexCacheGroup,
					indexCacheGroup,
					directoryMap,
					nextFileId,
					customizer);
			if(hasSegmentRecoveryLogFile) {
				final File recoveryLogFile = new File(dataDir, EpicStoreUtils.SEGMENT_RECOVERY_LOG_FILENAME);
				try {
					SegmentRecoverer.recoverSegment(writer, dataManager, recoveryLogFile, directoryMap, epicStoreConfig.getCompressor());
				} catch(final EpicStoreException recoverException) {
					writer.close();
					throw recoverException;
				}
			}
			return writer;
		} catch(final IOException ioe) {
			throw new EpicStoreException("failed to initialize writer", ioe);
		}
	}
	
	private FileInfo getFileInfo(File file) {
		if(file == null) {
			throw new IllegalArgumentException("file is null");
		}
		final String filename = file.getName();
		// The exact log name is tested first, then the data pattern and the index pattern; any
		// other name returns null and accept() rejects it.
		if(filename.equals(EpicStoreUtils.SEGMENT_RECOVERY_LOG_FILENAME)) {
			return new FileInfo(FileType.SEGMENT_RECOVERY_LOG_FILE, null);
		} else if(dataFileMatcher.reset(filename).matches()) {
			final int fileId = Integer.parseInt(dataFileMatcher.group(1), 16);
			return new FileInfo(FileType.DATA_FILE, fileId);
		} else if(indexFileMatcher.reset(filename).matches()) {
			final int fileId = Integer.parseInt(indexFileMatcher.group(1), 16);
			return new FileInfo(FileType.INDEX_FILE, fileId);
		} else {
			return null;
		}
	}
	
	private enum FileType {
		DATA_FILE(1136146375),
		INDEX_FILE(1198722208),
		SEGMENT_RECOVERY_LOG_FILE(2062043649);
		
		private final long signature;
		
		FileType(int fileMagicNumber) {
			// The per-type magic number fills the high 32 bits of the expected signature and the
			// low 32 bits hold 4; this value is compared with the first long of the header.
			this.signature = (((long)fileMagicNumber << 32) | 4L);
		}
		
		public long getSignature() {
			
			return signature;
		}
	}
	
	private static class FileInfo {
		
		private final FileType fileType;
		/**
		 * Null for the recovery log, which is how accept() tells it apart from data and index
		 * files.
		 */
		private final Integer fileId;
		
		public FileInfo(FileType fileType, Integer fileId) {
			this.fileType = fileType;
			this.fileId = fileId;
		}
		
		public FileType getFileType() {
			return fileType;
		}
		
		public Integer getFileId() {
			return fileId;
		}
		
	}
}
