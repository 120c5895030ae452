/*
 * Gives the SNMP engine a 12-byte local engine ID that stays the same across restarts by keeping
 * it in a property store. The constructor reads three ints under one child node and rebuilds the
 * bytes from them. When the node is absent, it generates a new ID and writes its three ints there.
 * Either way, the bytes are kept in an immutable buffer that serves every later call.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;

import java.nio.ByteBuffer;
import java.util.Random;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides and stores the local snmp engine id
 */
@ThreadSafe
public class LocalEngineIdProviderImpl implements LocalEngineIdProvider {
   private static final Logger LOGGER = LogManager.getLogger();

   private static final String LOCAL_ENGINE_ID_CONFIG_ROOT = "snmpLocalEngineId";

   /**
    * The ID is stored as three ints, each covering four consecutive bytes at offsets 0, 4 and 8.
    */
   private static final String LOCAL_ENGINE_ID_BYTE_0_3 = "localEngineIdBytes0-3";
   private static final String LOCAL_ENGINE_ID_BYTE_4_7 = "localEngineIdBytes4-7";
   private static final String LOCAL_ENGINE_ID_BYTE_8_11 = "localEngineIdBytes8-11";

   private final PropNodeStore propNodeStore;
   private final ImmutableByteBuffer localEngineIdBytes;

   public LocalEngineIdProviderImpl(final PropNodeStore propNodeStore) {
      ValidationUtils.checkAllNull(propNodeStore);
      this.propNodeStore = propNodeStore;

      try {
         // Reading, and on first start writing, both happen inside a single perform call on the
         // store root.
         localEngineIdBytes = this.propNodeStore.perform(root -> {
            if (root.hasChild(LOCAL_ENGINE_ID_CONFIG_ROOT)) {
               PropNode propNode = root.getChild(LOCAL_ENGINE_ID_CONFIG_ROOT);
               int bytes03 = propNode.getInt(LOCAL_ENGINE_ID_BYTE_0_3);
               int bytes47 = propNode.getInt(LOCAL_ENGINE_ID_BYTE_4_7);
               int bytes811 = propNode.getInt(LOCAL_ENGINE_ID_BYTE_8_11);

               return createEngineIdFromInts(bytes03, bytes47, bytes811);
            } else {
               // A newly generated ID has its three ints saved, so later starts take the read
               // branch and get the same bytes.
               final ImmutableByteBuffer newLocalEngineId = createNewLocalEngineId();
               PropNode propNode = root.addOrReplaceChild(LOCAL_ENGINE_ID_CONFIG_ROOT);
               propNode.putInt(LOCAL_ENGINE_ID_BYTE_0_3, newLocalEngineId.getInt(0));
               propNode.putInt(LOCAL_ENGINE_ID_BYTE_4_7, newLocalEngineId.getInt(4));
               propNode.putInt(LOCAL_ENGINE_ID_BYTE_8_11, newLocalEngineId.getInt(8));

               return newLocalEngineId;
            }
         });
      } catch (PropNodeStoreException e) {
         // A store failure ends construction with a RuntimeException, so no provider exists
         // without an engine ID.
         LOGGER.error("Failed to read from prop node store", e);
         throw new RuntimeException("Failed to start LocalEngineId Provider", e);
      }
   }

   @Override
   public byte[] getLocalEngineIdBytes() {
      // Returns the ID as a 12-byte array.
      return localEngineIdBytes.toByteArray();
   }

   /*
    * Static Methods
    */

   private static ImmutableByteBuffer createEngineIdFromInts(int bytes03, int bytes47, int bytes811) {
      // ByteBuffer is big-endian by default, so an int such as 0x01020304 placed at offset 0
      // becomes the bytes 01 02 03 04.
      return ByteBufferUtils.toImmutableByteBuffer(ByteBuffer.allocate(12).putInt(0, bytes03).putInt(4, bytes47).putInt(8, bytes811).array());
   }

   /**
    * Creates a new local snmp engine id in a similar manner to the engine ID format given in RFC 3411.
    *
    * @return A new local snmp engine id.
    */
   private static ImmutableByteBuffer createNewLocalEngineId() {
      // Uses java.util.Random. The first six bytes are fixed, and only bytes 6 to 11 vary between
      // generated IDs; the byte casts keep the low 8 bits of each random int.
      Random random = new Random();

      /*
       * Bytes: 1-4
       * --------------------------
       * - First bit is 1 to indicate that the enterprise numbers are used
       * - Enterprise number: 35874
       *
       * 5th Byte
       * -----------------------------
       * Byte is set to 0
       *
       * 6th Byte
       * -----------------------------
       * Byte is set to 0x80
       *
       * Bytes: 7-12
       * ---------------------------
       * Random bytes
       */
      return ByteBufferUtils.toImmutableByteBuffer(ByteBuffer.allocate(12).putInt(0, 0x80008c22).put(4, (byte) 0).put(5, (byte) 0x80)
                                           .put(6, (byte) random.nextInt()).put(7, (byte) random.nextInt()).putInt(8, random.nextInt())
                                           .array());
   }
}
