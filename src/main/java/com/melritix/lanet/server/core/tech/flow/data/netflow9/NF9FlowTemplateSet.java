/*
 * Wraps a NetFlow v9 flow template set (set id 0) held in a byte buffer and parses its template
 * records lazily. interpret checks the set id, and that the header length equals the buffer
 * length, before an instance is handed out. getTemplateRecords is the base walk: it steps through
 * variable-length records, sizing each one from its field count, and passes problems to the
 * caller's PacketErrorHandler instead of throwing. getTemplateSources and getTemplates wrap that
 * walk, tagging each record with a source id or turning it into a Template. Nothing is cached, so
 * every iteration re-reads the buffer and may report the same errors again.
 */
package com.melritix.lanet.server.core.tech.flow.data.netflow9;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConvertingIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecordTemplateSource;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9FlowTemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleTemplateSet;

import java.nio.BufferUnderflowException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

@Immutable
public final class NF9FlowTemplateSet implements FlexibleTemplateSet {

   /**
    * Header layout: a two-byte set id at offset 0, a two-byte length at offset 2, and records
    * starting after four bytes.
    */
   public static final int SET_ID_POSITION = 0;
   public static final int LENGTH_POSITION = 2;
   public static final int HEADER_SIZE = 4;

   private final ImmutableByteBuffer buffer;

   private NF9FlowTemplateSet(final ImmutableByteBuffer buffer) {
      if (buffer == null) throw new IllegalArgumentException("buffer is null");

      this.buffer = buffer;
   }

   /**
    * The constructor is private, so this factory is the only way to get an instance, and it
    * validates the header first.
    */
   public static NF9FlowTemplateSet interpret(final ImmutableByteBuffer buffer) throws InvalidDataException {
      if (buffer == null) throw new IllegalArgumentException("buffer is null");

      final NF9FlowTemplateSet set = new NF9FlowTemplateSet(buffer);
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

   @Override
   public boolean isFlowTemplateSet() {
      return true;
   }

   @Override
   public boolean isOptionsTemplateSet() {
      return false;
   }

   private void checkValid() throws InvalidDataException {
      // Set id 0 marks a flow template set; id 1 is handled by NF9OptionsTemplateSet.
      if (getSetId() != 0) {
         throw new InvalidDataException("not a flow template set");
      }
      if (getLength() != buffer.length()) {
         throw new InvalidDataException("malformed v9 flow template set");
      }
   }

   @Override
   public int getSetId() {
      return buffer.getUnsignedShort(SET_ID_POSITION);
   }

   @Override
   public int getLength() {
      return buffer.getUnsignedShort(LENGTH_POSITION);
   }

   @Override
   public Collection<TemplateRecord> getTemplateRecords(final PacketErrorHandler packetErrorHandler) {
      ValidationUtils.checkNull(packetErrorHandler);

      return new AbstractCollection<TemplateRecord>() {

         @Override
         public Iterator<TemplateRecord> iterator() {
            return new AbstractIterator<TemplateRecord>() {

               // Starts just past the set header and advances by each record's computed length.
               private int position = HEADER_SIZE;

               // Offset within a record of the two-byte field count, which follows the two-byte
               // template id.
               private static final int RECORD_LENGTH_OFFSET = 2;

               @Override
               protected ImmutableSingleton<TemplateRecord> fetchNext() {
                  // Loops so that a record failing to parse is skipped and the next one is tried
                  // within the same call.
                  while (position != buffer.length()) {
                     try {
                        final int fieldCount = buffer.getUnsignedShort(position + RECORD_LENGTH_OFFSET);
                        // each field specifier is 4 bytes
                        final int recordLength = HEADER_SIZE + (4 * fieldCount);
                        if (recordLength <= 0) {
                           packetErrorHandler.handleError("invalid flow template record length: " + recordLength);
                           position = buffer.length();
                           return null;
                        }
                        final ImmutableByteBuffer recordBuffer = buffer.view(position, recordLength);
                        // Advancing before interpreting means a record that fails to parse is
                        // still stepped over.
                        position += recordLength;
                        try {
                           return new ImmutableSingleton<TemplateRecord>(NF9FlowTemplateRecord.interpret(recordBuffer));
                        }
                        catch (final InvalidDataException ide) {
                           packetErrorHandler.handleError("ignoring invalid flow template record", ide);
                        }
                     }
                     catch (final BufferUnderflowException bue) {
                        // A truncated set ends the walk; records already returned stay usable.
                        packetErrorHandler.handleError("unexpected end of flow template set", bue);
                        position = buffer.length();
                        return null;
                     }
                  }
                  return null;
               }
            };
         }

         @Override
         public int size() {
            // No count is stored, so size runs a full iteration, which calls the error handler
            // again for any bad record.
            return CollectionUtils.count(iterator());
         }
      };
   }

   @Override
   public Collection<TemplateSource> getTemplateSources(final int sourceId, final PacketErrorHandler packetErrorHandler) {
      ValidationUtils.checkNull(packetErrorHandler);
      return new AbstractCollection<TemplateSource>() {
         // The record view is built once per collection, but each iterator still re-parses the
         // buffer.
         private final Collection<TemplateRecord> records = getTemplateRecords(packetErrorHandler);

         @Override
         public Iterator<TemplateSource> iterator() {
            // Conversion is lazy: one source is created per record as iteration reaches it, all
            // sharing the given source id.
            return new ConvertingIterator<>(records.iterator(), record -> new TemplateRecordTemplateSource(record, sourceId));
         }

         @Override
         public int size() {
            return records.size();
         }
      };
   }

   @Override
   public Collection<Template> getTemplates(final int sourceId, final PacketErrorHandler packetErrorHandler) {
      ValidationUtils.checkNull(packetErrorHandler);
      return new AbstractCollection<Template>() {
         private final Collection<TemplateRecord> records = getTemplateRecords(packetErrorHandler);

         @Override
         public Iterator<Template> iterator() {
            return new AbstractIterator<Template>() {
               private final Iterator<TemplateRecord> iter = records.iterator();

               @Override
               protected ImmutableSingleton<Template> fetchNext() {
                  while (iter.hasNext()) {
                     try {
                        // A record whose template cannot be built is reported and skipped, and the
                        // loop moves on to the next record.
                        return ImmutableSingleton.makeSingleton(iter.next().createTemplate(sourceId));
                     }
                     catch (final InvalidDataException ide) {
                        packetErrorHandler.handleError("invalid template record", ide);
                     }
                  }
                  return null;
               }
            };
         }

         @Override
         public int size() {
            // Delegates to the record collection's size, which iterates the whole set.
            return records.size();
         }
      };
   }

}
