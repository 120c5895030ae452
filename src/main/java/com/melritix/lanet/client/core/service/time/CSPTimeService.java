/*
 * Supplies the current time corrected by an offset taken from the server's clock. The constructor
 * registers a wrapped TimeServiceProcessor on a listener stream and passes the stream's token to
 * the async service; each timeUpdate callback then sets the shared offset, and every getter adds
 * that offset to the local clock.
 */
package com.melritix.lanet.client.core.service.time;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.remote.listener.TimeServiceListener;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.remote.service.TimeServiceAsync;

import java.util.Calendar;
import java.util.Date;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPTimeService implements TimeService {

   private final static Logger LOGGER = LogManager.getLogger();

   private final ClientStreamListenerList<TimeServiceListener> streamListeners;
   private final TimeServiceAsync service;
   private TimeServiceListener processor;
   private ClientStreamListenerList.ListenerStream<TimeServiceListener> stream;
   /**
    * Milliseconds added to the local clock; volatile because it is written in the listener
    * callback and read by any thread calling the getters.
    */
   private volatile long offset;
   /**
    * In milliseconds: a server-to-client difference of at most 2500 is treated as no difference.
    */
   private static final long MINIMUM_OFFSET_THRESHOLD = 2500L;

   public CSPTimeService(TimeServiceAsync service, ClientStreamReceiver receiver, CamelContext context) {
      streamListeners = new ClientStreamListenerList<>(receiver, context, TimeServiceListener.class);
      this.service = service;
      processor = new TimeServiceProcessor();
      // The raw processor is replaced by its ExecutorProxy wrapper, and the stream is created for
      // that wrapper.
      processor = ExecutorProxy.wrap(processor).async().onEdt();
      stream = streamListeners.createListenerStream(processor);
      // Registration with the server happens once here; until the first timeUpdate arrives the
      // offset is 0 and the local clock is returned unchanged.
      this.service.addListener(stream.getStreamToken(), null);
   }

   @Override
   public long getCurrentTimeMillis() {
      // Example: a local clock of 1,000,000 with an offset of 4,000 gives 1,004,000.
      return System.currentTimeMillis() + offset;
   }

   @Override
   public Date getCurrentDate() {
      return new Date(getCurrentTimeMillis());
   }

   @Override
   public Calendar getCurrentCalendar() {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(getCurrentTimeMillis());
      return calendar;
   }

   private class TimeServiceProcessor implements TimeServiceListener {
      @Override
      public void timeUpdate(long serverCurrentTime) {
         long clientCurrentTime = System.currentTimeMillis();
         // Example: server 10,000 against client 6,000 gives 4,000, above 2,500, so it is stored;
         // server 8,000 against client 6,000 gives 2,000 and the offset goes back to 0.
         long offset = serverCurrentTime - clientCurrentTime;
         // Small clock differences are ignored and reset the offset
         if (Math.abs(offset) > MINIMUM_OFFSET_THRESHOLD) {
            // The local variable shadows the field, so the field is written through the
            // outer-class name.
            CSPTimeService.this.offset = offset;
            LOGGER.debug(() -> "getCurrentTimeMillis: " + NFResources.getFormattedDateTime(getCurrentTimeMillis()) + ", offset: " + CSPTimeService.this.offset + ", serverCurrentTime: " + NFResources.getFormattedDateTime(serverCurrentTime) + ", clientCurrentTime: " + NFResources.getFormattedDateTime(clientCurrentTime));
         } else {
            CSPTimeService.this.offset = 0L;
         }
      }
   }
}
