/*
 * Recognises the files of a v3 store and opens a reader or writer over them. accept is called once
 * per file. It classifies the name, moves nextFileId past every numbered name it sees, and checks
 * a 12-byte header: an 8-byte type signature followed by the 4-byte data magic number. Ids of
 * files that pass go into fileIds and ids of files that fail go into ignoreFileIds; a valid
 * recovery log sets a flag. createReader and createWriter use this gathered state, so every accept
 * call must come first: they drop ignored ids, let CheckStore check or repair the rest, and replay
 * the recovery log through a writer when one was found.
 */
package com.melritix.epic.impl.v3;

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

public final class EpicV3Handler implements EpicVersionHandler
{

    private static final Logger LOGGER = LogManager.getLogger();

    private static final EpicVersion EPIC_VERSION = EpicVersion.V3;

    /**
     * Each type's 64-bit signature is compared with the first eight header bytes of a file whose
     * name maps to that type.
     */
    private enum FileType
    {
        DATA_FILE(0x43B837C7),
        INDEX_FILE(0x47730CA0),
        SEGMENT_RECOVERY_LOG_FILE(0x7AE84A01);

        private final long signature;

        /**
         * Magic 0x43B837C7 with version 3 gives signature 0x43B837C700000003.
         */
        FileType(int fileMagicNumber)
        {
            // magic number in the high word, file format version in the low word
            this.signature = ((long) fileMagicNumber << 32) | 3L;
        }

        public long getSignature()
        {
            return signature;
        }
    }

    /**
     * fileId is null for the segment recovery log, whose fixed name has no id.
     */
    private static class FileInfo
    {
        private final FileType fileType;
        private final Integer fileId;

        public FileInfo(FileType fileType, Integer fileId)
        {
            this.fileType = fileType;
            this.fileId = fileId;
        }

        public FileType getFileType()
        {
            return fileType;
        }

        public Integer getFileId()
        {
            return fileId;
        }
    }

    /**
     * This is one past the highest id seen in any matching name, whether or not its header was
     * valid, so ids of rejected files are still skipped when new files are numbered.
     */
    private int nextFileId;
    private final Set<Integer> fileIds = new HashSet<>();
    /**
     * Data and index files share an id, so a failure of either one puts the id here, and removeAll
     * later drops it even if its partner passed.
     */
    private final Set<Integer> ignoreFileIds = new HashSet<>();
    private boolean hasSegmentRecoveryLogFile;
    /**
     * The matchers are reused through reset(), which makes getFileInfo depend on this instance's
     * own state.
     */
    private final Matcher indexFileMatcher = EpicStoreUtils.INDEX_FILE_PATTERN.matcher("");
    private final Matcher dataFileMatcher = EpicStoreUtils.DATA_FILE_PATTERN.matcher("");
    /**
     * This value must equal the int at header offset 8 for a file to be accepted.
     */
    private final int dataMagicNumber;

    public EpicV3Handler(int dataMagicNumber)
    {
        this.dataMagicNumber = dataMagicNumber;
    }

    @Override
    public EpicVersion getEpicVersion()
    {
        return EPIC_VERSION;
    }

    @Override
    public boolean accept(File file)
    {
        FileInfo fileInfo = this.getFileInfo(file);
        if (fileInfo == null)
            return false;
        Integer fileId = fileInfo.getFileId();

        // With names 00000003.dat and 00000007.idx, nextFileId ends at 8; it is updated before the
        // header is read, so unreadable files still reserve their id.
        if (fileId != null && nextFileId <= fileId)
            nextFileId = fileId + 1;

        try
        {
            // The long at offset 0 is checked against the type signature and the int at offset 8
            // against dataMagicNumber.
            ImmutableByteBuffer fileSignature = EpicCommonUtils.readFileHeader(file, 12);
            if (fileSignature.getLong(0) == fileInfo.getFileType().getSignature() && fileSignature.getInt(8) == dataMagicNumber)
            {
                if (fileId != null)
                {
                    fileIds.add(fileId);
                    return true;
                }

                // The recovery log has no id; it is accepted and only raises the flag.
                if (fileInfo.getFileType() == FileType.SEGMENT_RECOVERY_LOG_FILE)
                    hasSegmentRecoveryLogFile = true;

                return true;
            }

            if (fileId != null)
                ignoreFileIds.add(fileId);
            return false;
        }
        catch (EOFException eofe)
        {
            if (fileId != null)
                ignoreFileIds.add(fileId);
            return false;
        }
        catch (IOException ioe)
        {
            LOGGER.warn("error reading file: " + file, ioe);

            if (fileId != null)
                ignoreFileIds.add(fileId);
            return false;
        }
    }

    @Override
    public boolean hasRecoveryFile()
    {
        return hasSegmentRecoveryLogFile;
    }

    @Override
    public <N, B, V, M> EpicVersionReader<N, B, V, M> createReader(String instanceName, DataManager<N, B, V, M> dataManager,
            EpicStoreConfig epicStoreConfig, MetaIndexCacheGroup metaIndexCacheGroup, IndexCacheGroup indexCacheGroup,
            UnitBandCacheGroup unitBandCacheGroup, EpicCustomizer<N, B, V, M> customizer, boolean readOnly)
            throws EpicStoreException
    {
        try
        {
            // Ids are removed only here, after every accept call, so the order in which data and
            // index files arrived does not matter.
            fileIds.removeAll(ignoreFileIds);
            // With no usable ids, null is returned unless the store is writable and has a recovery
            // log, which can still be replayed into new files.
            if (fileIds.isEmpty())
                if (readOnly || !hasSegmentRecoveryLogFile)
                    return null;

            boolean repair = !readOnly;

            File storeDir = epicStoreConfig.getStoreDir();
            CheckStore<N, B, M> checkStore = CheckStore.checkStore(storeDir, dataManager, fileIds, repair);
            List<File> indexFiles = checkStore.getIndexFiles();
            BandMap<B> bandMap = checkStore.getBandMap();

            // The log is replayed only when writes are allowed. The writer is closed even if
            // recovery fails, and afterwards its index files and band map replace CheckStore's,
            // since recovery may have added to them.
            if (!readOnly && hasSegmentRecoveryLogFile)
            {
                EpicVersionWriterImpl<N, B, V, M> writer = new EpicVersionWriterImpl<>(instanceName, dataManager, epicStoreConfig, indexFiles,
                        metaIndexCacheGroup, indexCacheGroup, bandMap, nextFileId, customizer);
                try
                {
                    File srlFile = new File(storeDir, EpicStoreUtils.SEGMENT_RECOVERY_LOG_FILENAME);
                    SegmentRecoverer.recoverSegment(writer, dataManager, srlFile, bandMap, epicStoreConfig.getCompressor());
                }
                finally
                {
                    writer.close();
                }
                indexFiles = writer.getIndexFiles();
                bandMap = writer.getBandMap();
            }

            // An empty store, even after recovery, gives a null reader rather than an empty one.
            if (indexFiles.isEmpty())
                return null;

            return new EpicVersionReaderImpl<>(instanceName, dataManager, epicStoreConfig, indexFiles, metaIndexCacheGroup, indexCacheGroup, bandMap);
        }
        catch (IOException ioe)
        {
            throw new EpicStoreException("failed to initialize reader", ioe);
        }
    }

    @Override
    public <N, B, V, M> EpicVersionWriter<N, B, V, M> createWriter(String instanceName, DataManager<N, B, V, M> dataManager,
            EpicStoreConfig epicStoreConfig, MetaIndexCacheGroup metaIndexCacheGroup, IndexCacheGroup indexCacheGroup,
            UnitBandCacheGroup unitBandCacheGroup, EpicCustomizer<N, B, V, M> customizer)
            throws EpicStoreException
    {
        try
        {
            fileIds.removeAll(ignoreFileIds);

            File storeDir = epicStoreConfig.getStoreDir();
            // A writer always lets CheckStore repair, unlike a read-only reader.
            boolean repair = true;

            CheckStore<N, B, M> checkStore = CheckStore.checkStore(storeDir, dataManager, fileIds, repair);

            BandMap<B> bandMap = checkStore.getBandMap();

            EpicVersionWriterImpl<N, B, V, M> writer = new EpicVersionWriterImpl<>(instanceName, dataManager, epicStoreConfig, checkStore.getIndexFiles(),
                    metaIndexCacheGroup, indexCacheGroup, bandMap, nextFileId, customizer);

            // If recovery throws EpicStoreException, the writer is closed before the rethrow; on
            // success it is returned open and the caller must close it.
            if (hasSegmentRecoveryLogFile)
            {
                File srlFile = new File(storeDir, EpicStoreUtils.SEGMENT_RECOVERY_LOG_FILENAME);
                try
                {
                    SegmentRecoverer.recoverSegment(writer, dataManager, srlFile, bandMap, epicStoreConfig.getCompressor());
                }
                catch (EpicStoreException e)
                {
                    writer.close();
                    throw e;
                }
            }

            return writer;
        }
        catch (IOException ioe)
        {
            throw new EpicStoreException("failed to initialize writer", ioe);
        }
    }

    /**
     * The exact recovery-log name is checked first, then the data and index patterns; any other
     * name gives null, which accept treats as not a v3 file.
     */
    private FileInfo getFileInfo(File file)
    {
        if (file == null)
            throw new IllegalArgumentException("file is null");

        String filename = file.getName();
        if (filename.equals(EpicStoreUtils.SEGMENT_RECOVERY_LOG_FILENAME))
            return new FileInfo(FileType.SEGMENT_RECOVERY_LOG_FILE, null);

        if (dataFileMatcher.reset(filename).matches())
        {
            int filesetId = Integer.parseInt(dataFileMatcher.group(1), 16);
            return new FileInfo(FileType.DATA_FILE, filesetId);
        }

        if (indexFileMatcher.reset(filename).matches())
        {
            int filesetId = Integer.parseInt(indexFileMatcher.group(1), 16);
            return new FileInfo(FileType.INDEX_FILE, filesetId);
        }

        return null;
    }

}
