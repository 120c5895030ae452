/*
 * Connects NetFlow system events to the topology panel. On the model side, a finished refresh
 * command calls refreshCompleted. On the view side, a display refresh event either redraws the
 * refreshed display or shows the canceled display, depending on its refreshing flag. Every other
 * event on either side is ignored.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.event.NFSystemProcessDoneEvent;
import com.melritix.lanet.client.ui.netflow.event.NFSystemViewDisplayRefreshEvent;
import com.melritix.lanet.client.ui.netflow.system.NetflowSystemTopologyPanel;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

public class NFSystemTopologyRefreshListener implements ModelSubscriber, ViewSubscriber {
   private final NetflowSystemTopologyPanel topologyPanel;

   public NFSystemTopologyRefreshListener(NetflowSystemTopologyPanel topologyPanel) {
      ValidationUtils.checkNull(topologyPanel);
      this.topologyPanel = topologyPanel;
   }

   public void update(ModelEvent event) {
      // Model events must not be null, while a null view event simply fails the instanceof test
      // below.
      ValidationUtils.checkNull(event);

      if (event instanceof NFSystemProcessDoneEvent) {
         NFSystemProcessDoneEvent doneEvent = (NFSystemProcessDoneEvent)event;
         NFSystemCommands systemCommand = doneEvent.getCommandType();
         // Only the two refresh command types complete a refresh, and other finished commands
         // leave the panel untouched.
         if (NFSystemCommands.REFRESH_DATA == systemCommand || NFSystemCommands.REFRESH_CACHED_DATA == systemCommand) {
            topologyPanel.refreshCompleted();
         }
      }
   }

   public void update(ViewEvent event) {
      if (event instanceof NFSystemViewDisplayRefreshEvent) {
          NFSystemViewDisplayRefreshEvent refreshEvent = (NFSystemViewDisplayRefreshEvent) event;
          // A false refreshing flag means the refresh was canceled, so the panel shows its
          // canceled display instead.
          if (refreshEvent.isRefreshing()) {
              topologyPanel.doRefreshedDisplay();
          } else {
              topologyPanel.doCanceledDisplay();
          }
      }
   }

}
