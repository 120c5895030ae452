/*
 * Wraps a NetFlow v9 options template set (set id 1) held in a byte buffer and parses its options
 * template records lazily. interpret checks the set id, and that the header length equals the
 * buffer length, before an instance is handed out. getTemplateRecords is the base walk: it sizes
 * each record from the scope and option lengths in its header and passes problems to the caller's
 * PacketErrorHandler instead of throwing. getTemplateSources and getTemplates wrap that walk,
 * tagging each record with a source id or turning it into a Template. Nothing is cached, so each
 * iteration re-reads the buffer and may report the same errors again.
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
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9OptionsTemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleTemplateSet;

import java.nio.BufferUnderflowException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

@Immutable
public final class NF9OptionsTemplateSet implements FlexibleTemplateSet {

   /**
    * Header layout: a two-byte set id at offset 0, a two-byte length at offset 2, and records
    * starting after four bytes.
    */
   public static final int SET_ID_POSITION = 0;
   public static final int LENGTH_POSITION = 2;
   public static final int HEADER_SIZE = 4;

   private final ImmutableByteBuffer buffer;

   private NF9OptionsTemplateSet(final ImmutableByteBuffer buffer) {
      if (buffer == null) throw new IllegalArgumentException("buffer is null");

      this.buffer = buffer;
   }

   /**
    * The constructor is private, so this factory is the only way to get an instance, and it
    * validates the header first.
    */
   public static NF9OptionsTemplateSet interpret(final ImmutableByteBuffer buffer) throws InvalidDataException {
      if (buffer == null) throw new IllegalArgumentException("buffer is null");

      final NF9OptionsTemplateSet set = new NF9OptionsTemplateSet(buffer);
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
      return false;
   }

   @Override
   public boolean isOptionsTemplateSet() {
      return true;
   }

   private void checkValid() throws InvalidDataException {
      // Set id 1 marks an options template set; id 0 is handled by NF9FlowTemplateSet.
      if (getSetId() != 1) {
         throw new InvalidDataException("not an options template set");
      }
      if (getLength() != buffer.length()) {
         throw new InvalidDataException("malformed v9 options template set");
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

               @Override
               protected ImmutableSingleton<TemplateRecord> fetchNext() {
                  // Continues while at least four bytes remain from position; fewer remaining
                  // bytes are left unread.
                  while (position + 3 < buffer.length()) {
                     try {
                        // Within a record, offset 0 holds the template id, offset 2 the scope
                        // field length and offset 4 the option field length, both lengths in
                        // bytes.
                        final int optionScopeLength = buffer.getUnsignedShort(position + 2);
                        final int optionLength = buffer.getUnsignedShort(position + 4);
                        // Six bytes of record header plus both field areas: a scope length of 4
                        // and an option length of 8 give 4 + 2 + 4 + 8 = 18 bytes.
                        final int recordLength = 4 + 2 + optionScopeLength + optionLength;
                        if (recordLength <= 0) {
                           packetErrorHandler.handleError("invalid options template record length: " + recordLength);
                           position = buffer.length();
                           return null;
                        }
                        final ImmutableByteBuffer recordBuffer = buffer.view(position, recordLength);
                        // Advancing before interpreting means a record that fails to parse is
                        // stepped over, and the loop tries the next one.
                        position += recordLength;
                        try {
                           return new ImmutableSingleton<TemplateRecord>(NF9OptionsTemplateRecord.interpret(recordBuffer));
                        }
                        catch (final InvalidDataException ide) {
                           packetErrorHandler.handleError("ignoring invalid options template record", ide);
                        }
                     }
                     catch (final BufferUnderflowException bue) {
                        // A truncated set ends the walk; records already returned stay usable.
                        packetErrorHandler.handleError("unexpected end of options template set", bue);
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
