package com.melritix.commons.debug.tools.profiler.viewer;

/** Listener to model events */
interface ViewerModelListener {

   /**
    * Method called on a viewer event.
    * @param event the event to handle
    */
   void viewerModelEvent(ViewerModelEvent event);

}
