/*
 * Writes flow records as Avro records into GZIP-compressed Parquet files, one file per five-minute
 * time partition, and hands each finished file to an UploadManager for upload and deletion. The
 * constructor builds the record extractor with combined interface and site lookups, creates the
 * output directory, enqueues any files already in it, and schedules a count log every ten seconds.
 * After that, export is called from one thread. It starts a new file whenever a record's partition
 * differs from the current one, enqueuing the closed file's checksum file and then the file
 * itself. Extract and write failures are logged and that record is dropped.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.flowcollector.partition.TimePartitionScheme;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.ChainedInterfaceInfoLookup;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheLookup;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoLookup;
import com.melritix.lanet.commons.core.interfaces.SpecialFlowInterfaceInfoLookup;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.site.resolver.ChainedSiteResolver;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.site.resolver.SpecialSiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolver;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.server.core.tech.flow.analytics.AnalyticsExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.Path;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

/*
 *
 Class writes the records into avro schema and writes to apache parquet backend files on disk.
 */
@NotThreadSafe
public final class FlowRecordExporter {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Each record's time in millis maps to a partition value, and format turns the same value into
   * the file name.
   */
  private static final TimePartitionScheme PARTITION_SCHEME = TimePartitionScheme.PARTITION_BY_5_MINUTES;
  /**
   * Matches hidden checksum names; for ".x.parquet.crc", group 1 is "x.parquet", which getDataFile
   * uses to find the data file.
   */
  private static final Pattern CHECKSUM_FILENAME_PATTERN = Pattern.compile("\\.(.*)\\.crc");

  /**
   * When true, the constructor schedules a task that logs newWriteCounter and resets it every
   * 10000 ms.
   */
  private static final boolean LOG_WRITES = true;
  private static final long LOG_WRITES_INTERVAL_MILLIS = 10000;

  private static final boolean DEBUG_RECORD = false;
  private static final boolean DEBUG_SPECIFIC_FIELDS_ONLY = false;

  private static final List<String> DEBUG_FIELDS = Arrays.asList(
      "exporter_id", "in_if_name", "out_if_name", "in_if_wan", "out_if_wan");

  // initialized in constructor
  private final Extractor<DataRecord, GenericRecord> avroRecordExtractor;
  private final UploadManager uploadManager;
  private final File outputDir;

  // used in exporter thread only
  private long currentPartition;
  private File currentFile;
  /**
   * Null when no file is open: before the first record, or after opening a partition's file failed
   * or found the file already there.
   */
  private ParquetWriter<GenericRecord> currentRecordWriter;

  // used by exporter and logging threads
  private final AtomicInteger newWriteCounter = new AtomicInteger();

  public FlowRecordExporter(UploadManager uploadManager,
                            File outputDir,
                            CountryLookup countryLookup,
                            InterfaceInfoCache interfaceInfoCache,
                            CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            DynamicCustomApplicationManager dynamicCustomApplicationManager,
                            PortAssignmentsManager portAssignmentsManager,
                            NbarApplicationNameCache nbarAppNameCache,
                            SiteResolver siteResolver,
                            WanInterfaceResolver wanInterfaceResolver) throws IOException {
    ValidationUtils.checkNull(uploadManager);
    ValidationUtils.checkNull(outputDir);
    ValidationUtils.checkNull(countryLookup);
    ValidationUtils.checkNull(interfaceInfoCache);
    ValidationUtils.checkNull(customApplicationResolver);
    ValidationUtils.checkNull(viptelaDpiApplicationResolver);
    ValidationUtils.checkNull(dynamicCustomApplicationManager);
    ValidationUtils.checkNull(portAssignmentsManager);
    ValidationUtils.checkNull(nbarAppNameCache);
    ValidationUtils.checkNull(siteResolver);

    this.uploadManager = uploadManager;
    this.outputDir = outputDir;

    // Special flow interfaces and the interface cache are combined into one lookup, in that order.
    final InterfaceInfoLookup interfaceInfoLookup = new ChainedInterfaceInfoLookup(
        SpecialFlowInterfaceInfoLookup.getInstance(),
        new InterfaceInfoCacheLookup(interfaceInfoCache));
    // The given site resolver is replaced by a chain of it and a SpecialSiteResolver before it is
    // passed to the extractor.
    siteResolver = new ChainedSiteResolver(siteResolver, new SpecialSiteResolver());

    // Maps a pair of exporter id and application id to an NBAR application name through the cache,
    // with extractOrNull wrapping the lookup.
    final Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor =
        Extractor.extractOrNull(exporterIdAppId -> nbarAppNameCache.getApplicationName(exporterIdAppId.getFirst(), exporterIdAppId.getSecond()));

    this.avroRecordExtractor = AnalyticsExtractors.extractAvroRecordWithLookups(countryLookup,
        interfaceInfoLookup,
        customApplicationResolver,
        viptelaDpiApplicationResolver,
        dynamicCustomApplicationManager,
        portAssignmentsManager,
        nbarNameExtractor,
        siteResolver,
        wanInterfaceResolver);

    // Files already in the directory are enqueued, or deleted if empty, before this instance
    // writes anything.
    FileUtils.ensureDir(outputDir, true);
    requestUploadAndDeleteExistingFiles();

    if (LOG_WRITES) {
      final Runnable task = () -> {
        final int newWrites = newWriteCounter.getAndSet(0);
        if (newWrites > 0) {
          LOGGER.info(String.format("wrote %,d flow records", newWrites));
        }
      };
      // The logging task runs on a shared executor, first after 10 s and then every 10 s.
      ThreadManagement.getSharedScheduledExecutorService()
          .scheduleAtFixedRate(task, LOG_WRITES_INTERVAL_MILLIS, LOG_WRITES_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }
  }

  public void export(DataRecord record) {
    if (record == null) {
      throw new IllegalArgumentException("record is null");
    }

    final long partition = PARTITION_SCHEME.getPartition(record.getTimeMillis());
    // The test is inequality, not ordering, so a record from an earlier partition also closes the
    // current file and starts a file for that partition.
    if (currentPartition != partition) {
      currentPartition = partition;

      // close current file
      if (currentRecordWriter != null) {
        LOGGER.info("closing file: " + currentFile);
        try {
          currentRecordWriter.close();
          // The checksum file is enqueued before its data file, the same order used at startup. If
          // close throws, neither file is enqueued and both stay on disk.
          requestUploadAndDelete(getChecksumFile(currentFile));
          requestUploadAndDelete(currentFile);
        } catch (Exception e) {
          LOGGER.error("failed to close file: " + currentFile, e);
        } finally {
          // These are cleared even when close fails, so a broken writer is never used again.
          currentFile = null;
          currentRecordWriter = null;
        }
      }

      // start new file
      String dataFileName = String.format("%s.parquet", PARTITION_SCHEME.format(partition));
      LOGGER.info("starting new parquet file: " + dataFileName);
      File file = new File(outputDir, dataFileName);
      // An existing file with this name is left untouched. currentRecordWriter stays null, so
      // every record of this partition is skipped until the partition changes.
      if (file.exists()) {
        LOGGER.error("parquet file already exists! records for this partition will be lost");
      } else {
        try {
          currentRecordWriter = getParquetWriter(file, AnalyticsExtractors.AVRO_SCHEMA);
          currentFile = file;
        } catch (Exception e) {
          LOGGER.error(String.format("failed to initialize new parquet file: %s; records for this partition will be lost", file), e);
        }
      }
    }

    if (currentRecordWriter != null) {
      try {
        // An extraction or write error drops only this record, and the file stays open for later
        // records.
        final GenericRecord avroRecord = avroRecordExtractor.extract(record);
        currentRecordWriter.write(avroRecord);
        newWriteCounter.incrementAndGet();
      } catch (Exception e) {
        LOGGER.error("failed to extract/write avro record", e);
      }
    }
  }

  /**
   * Enqueues every file left in the output directory in order of logical time, checksum files and
   * data files alike.
   */
  private void requestUploadAndDeleteExistingFiles() {
    final File[] filesArray = outputDir.listFiles();
    if (filesArray != null) {
      final List<File> files = Arrays.asList(filesArray);
      Collections.sort(files, new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
          int compare = Long.compare(getLogicalTime(f1), getLogicalTime(f2));
          // For example, a data file and its checksum file both sort at the data file's time t;
          // Boolean.compare(true, false) is 1, negated to -1, so the checksum file goes first.
          if (compare == 0) {
            // checksum files come before their corresponding data files
            compare = -Boolean.compare(isChecksumFile(f1), isChecksumFile(f2));
          }
          return compare;
        }

        // A checksum file takes the modification time of its data file, so the pair sorts together
        // even if they were written at different moments.
        private long getLogicalTime(File f) {
          if (!isChecksumFile(f)) {
            return f.lastModified();
          }
          final File dataFile = getDataFile(f);
          if (dataFile.exists()) {
            return dataFile.lastModified();
          }
          // data file is missing, so fall back to the time of the checksum file
          return f.lastModified();
        }
      });

      for (File file : files) {
        requestUploadAndDelete(file);
      }
    }
  }

  private void requestUploadAndDelete(File file) {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    // Exceptions from the upload manager or from deletion are logged and swallowed, so one bad
    // file stops neither the startup loop nor the switch to a new partition.
    try {
      // don't bother enqueueing/uploading zero-length files
      if (file.length() > 0) {
        uploadManager.requestUploadAndDelete(file);
        LOGGER.info(String.format("enqueued %s for upload/delete", file));
      } else {
        LOGGER.info("skipping/deleting zero-length file: " + file);
        // a transfer request will normally initiate a file delete when the upload has completed
        // but skipped files must be deleted explicitly
        if (!file.delete()) {
          file.deleteOnExit();
        }
      }
    } catch (Exception e) {
      LOGGER.error("failed to enqueue file for upload/delete", e);
    }
  }

  /**
   * Reverses getChecksumFile; a name not of the form .name.crc throws IllegalArgumentException.
   */
  private static File getDataFile(File checksumFile) {
    if (checksumFile == null) {
      throw new IllegalArgumentException("checksumFile is null");
    }
    final Matcher matcher = CHECKSUM_FILENAME_PATTERN.matcher(checksumFile.getName());
    if (!matcher.matches()) {
      throw new IllegalArgumentException("not a checksum file: " + checksumFile);
    }
    final String dataFileName = matcher.group(1);
    return new File(checksumFile.getParentFile(), dataFileName);
  }

  private static File getChecksumFile(File dataFile) {
    if (dataFile == null) {
      throw new IllegalArgumentException("dataFile is null");
    }
    // For example, x.parquet in directory d gives d/.x.parquet.crc.
    return new File(dataFile.getParentFile(), String.format(".%s.crc", dataFile.getName()));
  }

  private static boolean isChecksumFile(File file) {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    return CHECKSUM_FILENAME_PATTERN.matcher(file.getName()).matches();
  }

  /**
   * Errors from build reach export, which logs them and leaves that partition without a writer.
   */
  private static ParquetWriter<GenericRecord> getParquetWriter(File outputFile, Schema avroSchema) throws IOException {
    if (outputFile == null) {
      throw new IllegalArgumentException("outputFile is null");
    }
    if (avroSchema == null) {
      throw new IllegalArgumentException("avroSchema is null");
    }
    return AvroParquetWriter.<GenericRecord>builder(new Path(outputFile.toString()))
        .withSchema(avroSchema)
        .withCompressionCodec(CompressionCodecName.GZIP)
        .build();
  }
}
