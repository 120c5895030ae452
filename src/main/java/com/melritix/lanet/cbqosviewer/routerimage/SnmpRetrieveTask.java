package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.lanet.server.core.snmp.SnmpTarget;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A task run against an SNMP target. Registered listeners are notified once, after the task
 * has succeeded or failed, and are then removed.
 */

public abstract class SnmpRetrieveTask<UserObjectType> {
   private static final Logger LOGGER = LogManager.getLogger();

   private List<SnmpRetrieveTaskListener<UserObjectType>> listeners;
   private UserObjectType userObject;

   /**
    * Receives the outcome of a task together with its user object.
    */
   public static interface SnmpRetrieveTaskListener<U> {
      /**
       * Called after the task has run successfully.
       */
      void taskCompleted(final U userObject);

      /**
       * Called after the task failed, with the exception it threw.
       */
      void taskFailed(final U userObject, final Exception ex);
   }

   public SnmpRetrieveTask(final UserObjectType userObject) {
      this.listeners = new ArrayList<>();
      this.userObject = userObject;
   }


   /**
    * Returns the value passed in as userObject
    */
   public UserObjectType getUserObject() {
      return userObject;
   }

   public void addListener(final SnmpRetrieveTaskListener<UserObjectType> listener) {

      if (listener == null) {
         throw new IllegalArgumentException("listener is null");
      }

      this.listeners.add(listener);
   }

   /**
    * Entry point used by the executor. It only delegates to run.
    */
   protected void start(SnmpTarget target) throws Exception {
      run(target);
   }

   protected void postSuccessRun() {

      // A listener exception is logged, and the remaining listeners are still called.
      for (final SnmpRetrieveTaskListener<UserObjectType> listener : listeners) {
         try {
            listener.taskCompleted(userObject);
         } catch (final Exception ex) {
            LOGGER.error("Exception caught in listener", ex);
         }
      }

      // Cleared so that a later success or failure notification reaches nobody.
      listeners.clear();

   }

   protected void postFailedRun(Exception ex) {
      for (final SnmpRetrieveTaskListener<UserObjectType> listener : listeners) {
         try {
            listener.taskFailed(userObject, ex);
         } catch (final Exception ex2) {
            LOGGER.error("Exception caught in listener", ex2);
         }
      }

      // Cleared for the same reason, so each listener hears at most one outcome.
      listeners.clear();
   }

   public abstract void run(SnmpTarget target) throws Exception;

}
