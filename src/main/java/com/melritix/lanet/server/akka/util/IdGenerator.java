package com.melritix.lanet.server.akka.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

/**
 * Id generator.
 *
 * <p><strong>Warning:</strong> As soon as the last id is reached, id generation
 * wraps around to {@link Integer#MIN_VALUE}. No check is done for registered IDs. Collision may happen.</p>
 */
@ThreadSafe
public final class IdGenerator implements Supplier<Integer>
{
   public IdGenerator()
   {
      nextId = new AtomicInteger();
   }

   public IdGenerator(int nextId)
   {
      this.nextId = new AtomicInteger(nextId);
   }

   /**
    * Returns the current value and advances it; after Integer.MAX_VALUE comes Integer.MIN_VALUE.
    */
   public int next()
   {
      return nextId.getAndIncrement();
   }

   /**
    * Does not advance. With IdGenerator(5), peekNext() is 5, next() returns 5, then peekNext() is
    * 6.
    */
   public int peekNext()
   {
      return nextId.get();
   }

   @Override
   public Integer get()
   {
      return next();
   }

   private final AtomicInteger nextId;
}
