/*
 * Wraps a NetFlow v9 data set held in a byte buffer and exposes its fixed-length data records
 * lazily. The first four bytes are the header: the set id, then the set length. interpret builds
 * the wrapper and rejects a buffer whose length field differs from its real length, so every later
 * method may rely on the two agreeing. Record length comes from a template the caller supplies.
 * getRecordCount and getDataRecords both first check that the bytes left over after whole records
 * are fewer than a header's worth, and otherwise report no records. Records are parsed only as the
 * returned collection is iterated.
 */
package com.melritix.lanet.server.core.tech.flow.data.netflow9;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleDataSet;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

@Immutable
public final class NF9DataSet implements FlexibleDataSet {

   /**
    * Header layout: a two-byte unsigned set id at offset 0 and a two-byte unsigned length at
    * offset 2, with records starting after the four header bytes.
    */
   public static final int SET_ID_POSITION = 0;
   public static final int LENGTH_POSITION = 2;
   public static final int HEADER_SIZE = 4;

   private final ImmutableByteBuffer buffer;
   /**
    * Passed unchanged to every DataRecord built from this set.
    */
   private final long systemUptimeMillis;

   private NF9DataSet(final ImmutableByteBuffer buffer, final long systemUptimeMillis) {
      if (buffer == null) throw new IllegalArgumentException("buffer is null");

      this.buffer = buffer;
      this.systemUptimeMillis = systemUptimeMillis;
   }

   /**
    * The constructor is private, so this factory is the only way to get an instance, and it runs
    * checkValid before returning one.
    */
   public static NF9DataSet interpret(final ImmutableByteBuffer buffer, final long systemUptimeMillis) throws InvalidDataException {
      if (buffer == null) throw new IllegalArgumentException("buffer is null");

      final NF9DataSet set = new NF9DataSet(buffer, systemUptimeMillis);
      set.checkValid();
      return set;
   }

   @Override
   public FlowVersion getFlowVersion() {
      return FlowVersion.NETFLOW_V9;
   }

   @Override
   public ImmutableByteBuffer getBuffer() {
      return buffer;
   }

   private void checkValid() throws InvalidDataException {
      if (getLength() != buffer.length()) {
         throw new InvalidDataException("malformed v9 data set");
      }
   }

   @Override
   public int getSetId() {
      return buffer.getUnsignedShort(SET_ID_POSITION);
   }

   @Override
   public int getTemplateId() {
      // A data set's id names the template that describes its records, so both accessors read the
      // same header field.
      return getSetId();
   }

   @Override
   public int getLength() {
      return buffer.getUnsignedShort(LENGTH_POSITION);
   }

   /**
    * True when the leftover bytes after whole records are fewer than four and can be treated as
    * padding. For example, 42 bytes with 12-byte records leaves 38 % 12 = 2, which is compatible;
    * 21 bytes leaves 17 % 12 = 5, which is not.
    */
   private boolean isRecordLengthCompatible(final int recordLength) {
      final int bufferLength = buffer.length();
      final int allRecordsLength = bufferLength - HEADER_SIZE;
      final int padding = allRecordsLength % recordLength;
      if (padding >= HEADER_SIZE) return false;
      return true;
   }

   @Override
   public int getRecordCount(final Template template) {
      if (template == null) throw new IllegalArgumentException("template is null");

      final int recordLength = template.getRecordLength();
      if (!isRecordLengthCompatible(recordLength)) return 0;

      // Integer division drops the padding: (42 - 4) / 12 = 3 records.
      return (buffer.length() - HEADER_SIZE) / recordLength;
   }

   @Override
   public Collection<DataRecord> getDataRecords(
      final Template template,
      final BandPath<String, ExporterId> bandPath,
      final long timeMillis,
      final PacketErrorHandler packetErrorHandler)
   {
      if (template == null) throw new IllegalArgumentException("template is null");
      if (bandPath == null) throw new IllegalArgumentException("bandPath is null");
      if (packetErrorHandler == null) throw new IllegalArgumentException("packetErrorHandler is null");

      final int recordLength = template.getRecordLength();
      if (!isRecordLengthCompatible(recordLength)) return Collections.emptyList();

      final int bufferLength = buffer.length();

      // The collection is a view, and each call to iterator walks the buffer afresh from just past
      // the header.
      return new AbstractCollection<DataRecord>() {

         @Override
         public Iterator<DataRecord> iterator() {
            return new AbstractIterator<DataRecord>() {

               private int position = HEADER_SIZE;

               @Override
               protected ImmutableSingleton<DataRecord> fetchNext() {
                  // Stops once a full record no longer fits, which also skips any trailing
                  // padding.
                  if (position + recordLength > bufferLength) {
                     return null;
                  }

                  try {
                     final ImmutableByteBuffer flowData = buffer.view(position, recordLength);
                     position += recordLength;
                     return new ImmutableSingleton<>(DataRecord.interpret(template, flowData, bandPath, timeMillis, systemUptimeMillis));
                  }
                  catch (final InvalidDataException ide) {
                     packetErrorHandler.handleError("invalid data record", ide);
                     // A parse failure ends iteration for the whole set; later records are not
                     // tried.
                     position = bufferLength;
                     return null;
                  }
               }

            };
         }

         @Override
         public int size() {
            // After checkValid, getLength equals buffer.length, so this matches the iterator's
            // count when every record parses.
            final int dataLength = getLength() - HEADER_SIZE;
            return dataLength / recordLength;
         }

      };
   }

}
