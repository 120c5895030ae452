/*
 * Handles data-management requests sent to this node, routing each by its runtime type to backup,
 * purge, reset, mount, priority or properties work on the QoS, flow, alert, long-term and
 * bandwidth stores. Each operation turns success into an empty DataManagementResultImpl and a
 * caught failure into one carrying this node's id and the exception, so store errors come back as
 * results rather than being thrown out of process. Mount changes go to a store first and are then
 * recorded under a PropNode path in configStore. readConfig reads that record back, so that a push
 * of the server's mount list can unmount directories the server no longer lists. Purge and reset
 * cutoffs and backup folder names are taken from the current clock.
 */
package com.melritix.lanet.node.distribution.datamanagement;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.datamanagement.DataManagementAlertStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementAlertStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementAlertStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDashboardStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDashboardStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDashboardStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDataStorePropertiesRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreGetMountRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreMountRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreMountResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreMountableRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStorePushConfigRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreSetPriorityRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreUnmountRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResultImpl;
import com.melritix.lanet.commons.core.datamanagement.DataManagementSnmpStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementSnmpStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementSnmpStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataStoreProperties;
import com.melritix.lanet.commons.core.datamanagement.NodeDataStoresProperties;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.management.mounts.MountFileInfo;
import com.melritix.lanet.commons.management.mounts.MountInfo;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.node.services.DataStorePropertiesService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.NodeServiceDistributionService;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plugs into the node distribution framework through the process, cancelRequest and server-change
 * overrides; the store references are fixed at construction and shared by every request.
 */
public class NodeDataManagementDistributionService extends NodeServiceDistributionService
{
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Name of the top child under configStore's root; mounts are recorded as children of this node
    * and then "mounts", one child per mount path, and writeAddMount, writeRemoveMount and
    * readConfig must all use this same path.
    */
   private static final String PROP_NODE_NAME = "NodeDataManagementDitributionService";

   private final NodeId nodeId;
   private final FileLocations fileLocations;
   private final DataStorePropertiesService dataStoreProperties;
   /**
    * Store used for QoS: QOS mount types and the "QoS" properties key map here, and SNMP backup
    * writes folders prefixed "snmpstore".
    */
   private final FlowStore snmpStore;
   private final FlowStore flowStore;
   private final AlertStoreManager alertStore;
   private final FlowStore longTermStore;
   /**
    * Touched only by SNMP purge and reset requests, which apply the same age or reset to it right
    * after snmpStore.
    */
   private final FlowStore bandwidthStore;
   /**
    * Persistent record of mounted directory paths, which push config compares with the server's
    * list.
    */
   private final PropNodeStore configStore;

   public NodeDataManagementDistributionService(NodeId nodeId,
                                                FileLocations fileLocations,
                                                DataStorePropertiesService dataStoreProperties,
                                                FlowStore snmpStore,
                                                FlowStore flowStore,
                                                AlertStoreManager alertStore,
                                                FlowStore longTermStore,
                                                FlowStore bandwidthStore,
                                                PropNodeStore configStore)
   {
      // Every dependency goes through ValidationUtils.checkNull before any field is set.
      ValidationUtils.checkNull(nodeId);
      ValidationUtils.checkNull(fileLocations);
      ValidationUtils.checkNull(dataStoreProperties);
      ValidationUtils.checkNull(snmpStore);
      ValidationUtils.checkNull(flowStore);
      ValidationUtils.checkNull(alertStore);
      ValidationUtils.checkNull(longTermStore);
      ValidationUtils.checkNull(bandwidthStore);
      ValidationUtils.checkNull(configStore);

      this.nodeId = nodeId;
      this.fileLocations = fileLocations;
      this.dataStoreProperties = dataStoreProperties;
      this.snmpStore = snmpStore;
      this.flowStore = flowStore;
      this.alertStore = alertStore;
      this.longTermStore = longTermStore;
      this.bandwidthStore = bandwidthStore;
      this.configStore = configStore;
   }

   /**
    * The progress listener is not used; the work runs through the two-argument overload, so no
    * progress is reported.
    */
   @Override
   public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener)
   {
      return process(requestId, nodeRequest);
   }

   @Override
   public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest)
   {
      // Most branches add one result; SNMP purge and reset add two, and a request of any type not
      // listed below passes every branch and leaves the list empty.
      List<NodeResult> results = new ArrayList<>();

      // Filled only by the three backup branches that pass a raw path on to a backup helper.
      String backUpDirectoryPath;

      // Dispatch is an instanceof chain, so the first matching type wins.
      if (nodeRequest instanceof DataManagementDataStorePropertiesRequest)
      {
         results.add(processDataStoreProperties((DataManagementDataStorePropertiesRequest) nodeRequest));
      } else if (nodeRequest instanceof DataManagementSnmpStoreBackupRequest)
      {
         backUpDirectoryPath = ((DataManagementSnmpStoreBackupRequest) nodeRequest).getBackUpDirectoryPath();
         results.add(processDataStoreBackup(snmpStore, "snmpstore", backUpDirectoryPath));
      } else if (nodeRequest instanceof DataManagementSnmpStorePurgeRequest)
      {
         // The same purge age is applied to snmpStore and then bandwidthStore, giving two results
         // in that order; a failure in the first does not stop the second, since each call catches
         // its own FlowStoreException.
         results.add(processDataStorePurge(snmpStore, ((DataManagementSnmpStorePurgeRequest) nodeRequest).getPurgeAge()));
         results.add(processDataStorePurge(bandwidthStore, ((DataManagementSnmpStorePurgeRequest) nodeRequest).getPurgeAge()));
      } else if (nodeRequest instanceof DataManagementSnmpStoreResetRequest)
      {
         results.add(processDataStoreReset(snmpStore));
         results.add(processDataStoreReset(bandwidthStore));
      } else if (nodeRequest instanceof DataManagementFlowStoreBackupRequest)
      {
         backUpDirectoryPath = ((DataManagementFlowStoreBackupRequest) nodeRequest).getBackUpDirectoryPath();
         results.add(processDataStoreBackup(flowStore, "flowstore", backUpDirectoryPath));
      } else if (nodeRequest instanceof DataManagementFlowStorePurgeRequest)
      {
         results.add(processDataStorePurge(flowStore, ((DataManagementFlowStorePurgeRequest) nodeRequest).getPurgeAge()));

      } else if (nodeRequest instanceof DataManagementFlowStoreResetRequest)
      {
         results.add(processDataStoreReset(flowStore));
      } else if (nodeRequest instanceof DataManagementAlertStoreBackupRequest)
      {
         results.add(processAlertStoreBackup((DataManagementAlertStoreBackupRequest) nodeRequest));
      } else if (nodeRequest instanceof DataManagementAlertStorePurgeRequest)
      {
         results.add(processAlertStorePurge((DataManagementAlertStorePurgeRequest) nodeRequest));
      } else if (nodeRequest instanceof DataManagementAlertStoreResetRequest)
      {
         results.add(processAlertStoreReset((DataManagementAlertStoreResetRequest) nodeRequest));
      } else if (nodeRequest instanceof DataManagementDashboardStoreBackupRequest)
      {
         backUpDirectoryPath = ((DataManagementDashboardStoreBackupRequest) nodeRequest).getBackUpDirectoryPath();
         // Dashboard requests act on longTermStore, and their backup goes through
         // processLongTermDataStoreBackup, which writes straight into the given directory.
         results.add(processLongTermDataStoreBackup(longTermStore, backUpDirectoryPath));
      } else if (nodeRequest instanceof DataManagementDashboardStorePurgeRequest)
      {
         results.add(processDataStorePurge(longTermStore, ((DataManagementDashboardStorePurgeRequest) nodeRequest).getPurgeAge()));
      } else if (nodeRequest instanceof DataManagementDashboardStoreResetRequest)
      {
         results.add(processDataStoreReset(longTermStore));
      } else if (nodeRequest instanceof DataManagementFlowStoreMountRequest)
      {
         results.add(processDataStoreMount((DataManagementFlowStoreMountRequest) nodeRequest));
      } else if (nodeRequest instanceof DataManagementFlowStoreMountableRequest)
      {
         results.add(processDataStoreMountable((DataManagementFlowStoreMountableRequest) nodeRequest));
      } else if (nodeRequest instanceof DataManagementFlowStoreGetMountRequest)
      {
         results.add(processDataStoreGetMount((DataManagementFlowStoreGetMountRequest) nodeRequest));
      } else if (nodeRequest instanceof DataManagementFlowStoreUnmountRequest)
      {
         results.add(processDataStoreUnmount((DataManagementFlowStoreUnmountRequest) nodeRequest));
      } else if (nodeRequest instanceof DataManagementFlowStoreSetPriorityRequest)
      {
         results.add(processDataStoreSetPriority((DataManagementFlowStoreSetPriorityRequest) nodeRequest));
      } else if (nodeRequest instanceof DataManagementFlowStorePushConfigRequest)
      {
         results.add(processDataStorePushConfig((DataManagementFlowStorePushConfigRequest) nodeRequest));
      }
      return results;
   }

   /**
    * Makes this node's mounts match the server's list. Each directory goes to the first store that
    * accepts it: long-term only when the entry is flagged for it, then flow, then QoS, then alert.
    * A directory that no store accepts is neither mounted nor recorded. A FlowStoreException from
    * any mount ends the whole pass, so later directories and the removal step below are skipped;
    * the error is logged and returned as this node's result.
    */
   private NodeResult processDataStorePushConfig(DataManagementFlowStorePushConfigRequest nodeRequest) {
      // The server list is used twice: to mount, and again as the keep-list for the removal step,
      // so an entry that no store accepted still keeps a matching record from being removed.
      List<MountFileInfo> serverDirectories = nodeRequest.getMountDirectories();
      try
      {

         for (MountFileInfo mountFileInfo :  serverDirectories)
         {
            File file = mountFileInfo.getMountDirectory();
            // Long-term is tried only when the entry asks for it; the record is written only after
            // mount returns, so a mount that throws leaves no record for that directory.
            if (mountFileInfo.isLongTermStore() && longTermStore.isMountable(file))
            {
               longTermStore.mount(file);
               writeAddMount(file);
            } else if (flowStore.isMountable(file))
            {
               flowStore.mount(file);
               writeAddMount(file);
            } else if (snmpStore.isMountable(file))
            {
               snmpStore.mount(file);
               writeAddMount(file);
            } else if (alertStore.isMountable(file))
            {
               alertStore.mount(file);
               writeAddMount(file);
            }
         }

         // Files compare by pathname, and readConfig rebuilds Files from the recorded getPath
         // strings, so a record and a server entry match only when their path text is identical; a
         // relative and an absolute form of one folder do not match.
         List<File> mountedServerDirectories = serverDirectories.stream().map(x -> x.getMountDirectory()).collect(Collectors.toList());
         // Reading the record can throw PropNodeStoreException, which is caught below and returned
         // as this node's error even though the mounts above have already taken effect.
         List<File> nodeDirectories = readConfig();

         Collection<File> notOnServer = CollectionUtils.setDifference(nodeDirectories, mountedServerDirectories);
         // The record does not say which store owns a directory, so each one is unmounted from all
         // four stores; a FlowStoreException from a store that does not hold it is ignored, and
         // the record is removed afterwards in any case.
         for (File file : notOnServer)
         {
            try
            {
               flowStore.unmount(file);
            } catch (FlowStoreException ignored){}
            try
            {
               snmpStore.unmount(file);
            } catch (FlowStoreException ignored){}
            try
            {
               alertStore.unmount(file);
            } catch (FlowStoreException ignored){}
            try
            {
               longTermStore.unmount(file);
            } catch (FlowStoreException ignored){}
            writeRemoveMount(file);
         }
      } catch (PropNodeStoreException e)
      {
         // Both failure kinds are logged with their stack trace under an empty message before
         // being returned.
         LOGGER.error("", e);
         return new DataManagementResultImpl(nodeId, e);
      } catch (FlowStoreException e) {
         LOGGER.error("", e);
         return new DataManagementResultImpl(nodeId, e);
      }

      // A success result carries no node id and no error.
      return new DataManagementResultImpl();
   }

   /**
    * Sets the priority of one mounted directory on the store chosen by type; ALL or any other type
    * gives an error result rather than touching every store, and a FlowStoreException becomes the
    * error result without being logged.
    */
   private NodeResult processDataStoreSetPriority(DataManagementFlowStoreSetPriorityRequest nodeRequest)
   {
      try
      {
         switch (nodeRequest.getType())
         {
            case ALERT:
               alertStore.setMountPriority(nodeRequest.getDirectory(), nodeRequest.getPriority());
               break;
            case FLOW:
               flowStore.setMountPriority(nodeRequest.getDirectory(), nodeRequest.getPriority());
               break;

            case QOS:
               snmpStore.setMountPriority(nodeRequest.getDirectory(), nodeRequest.getPriority());
               break;
            case LONG_TERM:
               longTermStore.setMountPriority(nodeRequest.getDirectory(), nodeRequest.getPriority());
               break;
            default:
               IllegalArgumentException e = new IllegalArgumentException("Unsupported type for setting priority");
               return new DataManagementResultImpl(nodeId, e);
         }
      } catch (FlowStoreException e)
      {
         return new DataManagementResultImpl(nodeId, e);
      }
      return new DataManagementResultImpl();
   }

   /**
    * Unmounts from the single store named by type and removes the record only after unmount
    * succeeds; a thrown FlowStoreException skips writeRemoveMount, so the record stays. Types
    * other than the four listed give an error result.
    */
   private NodeResult processDataStoreUnmount(DataManagementFlowStoreUnmountRequest nodeRequest)
   {
      MountInfo.MountType type = nodeRequest.getType();
      File dir = nodeRequest.getDirectory();
      try
      {
         switch (type)
         {
            case ALERT:
               alertStore.unmount(dir);
               writeRemoveMount(dir);
               break;
            case FLOW:
               flowStore.unmount(dir);
               writeRemoveMount(dir);
               break;
            case QOS:
               snmpStore.unmount(dir);
               writeRemoveMount(dir);
               break;
            case LONG_TERM:
               longTermStore.unmount(dir);
               writeRemoveMount(dir);
               break;
            default:
               IllegalArgumentException e = new IllegalArgumentException("Trying to unmount unsupported type " + type.toString());
               return new DataManagementResultImpl(nodeId, e);
         }
      } catch (FlowStoreException e)
      {
         return new DataManagementResultImpl(nodeId, e);
      }
      return new DataManagementResultImpl();
   }

   /**
    * A single-type request returns that store's File list as is; ALL returns MountInfo entries in
    * the order long-term, flow, alert, QoS, each flagged by whether the path currently exists as a
    * directory, so a mounted folder later deleted on disk shows up with the flag false.
    */
   private NodeResult processDataStoreGetMount(DataManagementFlowStoreGetMountRequest nodeRequest)
   {
      switch (nodeRequest.getType())
      {
         case ALERT:
            return new DataManagementFlowStoreMountResult(alertStore.getMounts());
         case FLOW:
            return new DataManagementFlowStoreMountResult(flowStore.getMounts());
         case QOS:
            return new DataManagementFlowStoreMountResult(snmpStore.getMounts());
         case LONG_TERM:
            return new DataManagementFlowStoreMountResult(longTermStore.getMounts());
         case ALL:
            List<MountInfo> mounts = new ArrayList<>();

            List<File> longTermMounts = longTermStore.getMounts();
            for (File file : longTermMounts)
            {
               mounts.add(new MountInfo(file, file.exists() && file.isDirectory(), MountInfo.MountType.LONG_TERM));
            }

            List<File> flowStoreMounts = flowStore.getMounts();
            for (File file : flowStoreMounts)
            {
               mounts.add(new MountInfo(file, file.exists() && file.isDirectory(), MountInfo.MountType.FLOW));
            }

            List<File> alertStoreMounts = alertStore.getMounts();
            for (File file : alertStoreMounts)
            {
               mounts.add(new MountInfo(file, file.exists() && file.isDirectory(), MountInfo.MountType.ALERT));
            }

            List<File> snmpStoreMounts = snmpStore.getMounts();
            for (File file : snmpStoreMounts)
            {
               mounts.add(new MountInfo(file, file.exists() && file.isDirectory(), MountInfo.MountType.QOS));
            }

            return new DataManagementFlowStoreMountResult(mounts);
      }
      // Reached only for types that none of the cases above return for.
      IllegalArgumentException e = new IllegalArgumentException("Unsupported enum type");
      return new DataManagementResultImpl(nodeId, e);
   }

   /**
    * A short-circuit OR in long-term, flow, QoS, alert order answers whether any store would take
    * the directory; unlike mounting, long-term is asked without any long-term flag, so true can
    * mean that only long-term would accept it.
    */
   private NodeResult processDataStoreMountable(DataManagementFlowStoreMountableRequest nodeRequest)
   {
      File dir = nodeRequest.getDirectory();
      boolean result = longTermStore.isMountable(dir) || flowStore.isMountable(dir) ||
            snmpStore.isMountable(dir) ||
            alertStore.isMountable(dir);
      return new DataManagementFlowStoreMountResult(result);
   }

   /**
    * Long-term is tried only when the request asks for it, otherwise flow takes precedence; if no
    * store accepts the directory nothing is mounted or recorded, and the result still reports
    * success.
    */
   private NodeResult processDataStoreMount(DataManagementFlowStoreMountRequest request)
   {
      File dir = request.getDirectory();
      try
      {
         if (request.isLongTermStore() && longTermStore.isMountable(dir))
         {
            longTermStore.mount(dir);
            writeAddMount(dir);
         } else if (flowStore.isMountable(dir))
         {
            flowStore.mount(dir);
            writeAddMount(dir);
         } else if (snmpStore.isMountable(dir))
         {
            snmpStore.mount(dir);
            writeAddMount(dir);
         } else if (alertStore.isMountable(dir))
         {
            alertStore.mount(dir);
            writeAddMount(dir);
         }
      } catch (FlowStoreException e)
      {
         return new DataManagementResultImpl(nodeId, e);
      }
      return new DataManagementResultImpl();
   }

   /**
    * The figures come from dataStoreProperties rather than the store objects, and the request's
    * contents are not read.
    */
   private NodeResult processDataStoreProperties(DataManagementDataStorePropertiesRequest nodeRequest)
   {
      String snmpStoreLocationPath = dataStoreProperties.getSnmpStoreLocationPath();
      long snmpStoreTotalSpace = dataStoreProperties.getSnmpStoreTotalSpace();
      long snmpStoreTotalClosedSpace = dataStoreProperties.getSnmpStoreTotalClosedSpace();
      DataStoreProperties snmpStoreProperties = new DataStoreProperties(snmpStoreLocationPath, snmpStoreTotalSpace, snmpStoreTotalClosedSpace);

      String flowStoreLocationPath = dataStoreProperties.getFlowStoreLocationPath();
      long flowStoreTotalSpace = dataStoreProperties.getFlowStoreTotalSpace();
      long flowStoreTotalClosedSpace = dataStoreProperties.getFlowStoreTotalClosedSpace();
      DataStoreProperties flowStoreProperties = new DataStoreProperties(flowStoreLocationPath, flowStoreTotalSpace, flowStoreTotalClosedSpace);

      String alertStoreLocationPath = dataStoreProperties.getAlertStoreLocationPath();
      long alertStoreTotalSpace = dataStoreProperties.getAlertStoreTotalSpace();
      long alertStoreTotalClosedSpace = dataStoreProperties.getAlertStoreTotalClosedSpace();
      DataStoreProperties alertStoreProperties = new DataStoreProperties(alertStoreLocationPath, alertStoreTotalSpace, alertStoreTotalClosedSpace);

      String dashboardStoreLocationPath = dataStoreProperties.getDashboardStoreLocationPath();
      long dashboardStoreTotalSpace = dataStoreProperties.getDashboardStoreTotalSpace();
      long dashboardStoreTotalClosedSpace = dataStoreProperties.getDashboardStoreTotalClosedSpace();
      DataStoreProperties dashboardStoreProperties = new DataStoreProperties(dashboardStoreLocationPath, dashboardStoreTotalSpace, dashboardStoreTotalClosedSpace);

      long dataDirTotalSpace = dataStoreProperties.getDataDirTotalSpace();
      long dataDirFreeSpace = dataStoreProperties.getDataDirFreeSpace();

      // Keys are the display names; the dashboard figures are filed under "Long-Term".
      Map<String, DataStoreProperties> dataStoresProeprtiesMap = new HashMap<>();
      dataStoresProeprtiesMap.put("QoS", snmpStoreProperties);
      dataStoresProeprtiesMap.put("Flow", flowStoreProperties);
      dataStoresProeprtiesMap.put("Alert", alertStoreProperties);
      dataStoresProeprtiesMap.put("Long-Term", dashboardStoreProperties);

      return new NodeDataStoresProperties(nodeId, dataStoresProeprtiesMap, dataDirTotalSpace, dataDirFreeSpace);
   }

   /**
    * Backs up into a new subfolder named "alertstore2_" followed by the current local time as
    * yyyy.MM.dd.HH.mm.ss, so repeated backups to one path get separate folders unless they start
    * within the same second.
    */
   private NodeResult processAlertStoreBackup(DataManagementAlertStoreBackupRequest request)
   {
      String STORE_DIR_NAME = "alertstore2";
      String backUpDirectoryPath = request.getBackUpDirectoryPath();

      // An invalid path gives an error result before any folder is created.
      if (dataStoreProperties.validateBackupDirectory(backUpDirectoryPath))
      {
         File directory = new File(backUpDirectoryPath);
         try
         {
            Date now = new Date(System.currentTimeMillis());
            // A new SimpleDateFormat is built per call, so no formatter instance is shared between
            // concurrent requests.
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            File backupDirectory = new File(directory, STORE_DIR_NAME + "_" + format.format(now));
            // The mkdirs return value is ignored; if the folder cannot be made, the backup call is
            // left to fail, and any Exception it throws becomes the error result.
            backupDirectory.mkdirs();
            LOGGER.info("backing up alertstore database: " + backupDirectory.getAbsolutePath());
            alertStore.backup(backupDirectory);
            return new DataManagementResultImpl();
         } catch (Exception e)
         {
            return new DataManagementResultImpl(nodeId, e);
         }
      }

      return new DataManagementResultImpl(nodeId, new Exception("Not a valid backup directory"));
   }

   /**
    * Same timestamped-subfolder scheme as processAlertStoreBackup, with the prefix given by the
    * caller, "snmpstore" or "flowstore".
    */
   private NodeResult processDataStoreBackup(FlowStore dataStore, String STORE_DIR_NAME, String backUpDirectoryPath)
   {
      if (dataStoreProperties.validateBackupDirectory(backUpDirectoryPath))
      {
         File directory = new File(backUpDirectoryPath);
         try
         {
            Date now = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            File backupDirectory = new File(directory, STORE_DIR_NAME + "_" + format.format(now));
            backupDirectory.mkdirs();
            LOGGER.info("backing up alertstore database: " + backupDirectory.getAbsolutePath());
            dataStore.backup(backupDirectory);
            return new DataManagementResultImpl();
         } catch (Exception e)
         {
            return new DataManagementResultImpl(nodeId, e);
         }
      }

      return new DataManagementResultImpl(nodeId, new Exception("Not a valid backup directory"));
   }

   /**
    * Unlike the other backups, the store writes straight into the validated directory with no
    * timestamped subfolder.
    */
   private NodeResult processLongTermDataStoreBackup(FlowStore dataStore, String backUpDirectoryPath)
   {
      if (dataStoreProperties.validateBackupDirectory(backUpDirectoryPath))
      {
         File directory = new File(backUpDirectoryPath);
         try
         {
            dataStore.backup(directory);
            return new DataManagementResultImpl();
         } catch (Exception e)
         {
            return new DataManagementResultImpl(nodeId, e);
         }
      }

      return new DataManagementResultImpl(nodeId, new Exception("Not a valid backup directory"));
   }


   /**
    * purgeAge is taken as milliseconds, since it is subtracted from System.currentTimeMillis():
    * with the clock at T and an age of 86400000, data before T minus one day is purged.
    * TimeIntervalFormat only renders the span for the log line.
    */
   private NodeResult processAlertStorePurge(DataManagementAlertStorePurgeRequest request)
   {
      try
      {
         long purgeAge = request.getPurgeAge();
         Format timeFormat = new TimeIntervalFormat();
         LOGGER.info(String.format("processing AlertStore purge request for data older than %s", timeFormat.format(purgeAge)));
         // An age of zero gives a cutoff of now, which is what the reset methods use.
         alertStore.purgeBefore(System.currentTimeMillis() - purgeAge);
         return new DataManagementResultImpl();
      } catch (FlowStoreException e)
      {
         LOGGER.error("AlertStore purge failed", e);
         return new DataManagementResultImpl(nodeId, e);
      }
   }

   /**
    * Purge for any FlowStore; getInstanceName labels both the log line and the failure message, so
    * the two results of an SNMP purge can be told apart in the log.
    */
   private NodeResult processDataStorePurge(FlowStore dataStore, long purgeAge)
   {
      try
      {
         Format timeFormat = new TimeIntervalFormat();
         LOGGER.info(String.format("processing %s purge request for data older than %s", dataStore.getInstanceName(), timeFormat.format(purgeAge)));
         dataStore.purgeBefore(System.currentTimeMillis() - purgeAge);
         return new DataManagementResultImpl();
      } catch (FlowStoreException e)
      {
         LOGGER.error(String.format("%s purge failed", dataStore.getInstanceName()), e);
         return new DataManagementResultImpl(nodeId, e);
      }
   }

   /**
    * Reset is a purge with the cutoff at the current time, removing everything older than this
    * instant; the request's contents are not read, and a failure is returned without being logged.
    */
   private NodeResult processAlertStoreReset(DataManagementAlertStoreResetRequest request)
   {
      try {
         alertStore.purgeBefore(System.currentTimeMillis());
         return new DataManagementResultImpl();
      } catch (FlowStoreException e)
      {
         return new DataManagementResultImpl(nodeId, e);
      }
   }

   private NodeResult processDataStoreReset(FlowStore dataStore)
   {
      try {
         dataStore.purgeBefore(System.currentTimeMillis());
         return new DataManagementResultImpl();
      } catch (FlowStoreException e)
      {
         return new DataManagementResultImpl(nodeId, e);
      }
   }

   /**
    * There is no cancellation hook, so a request already inside process runs to its end.
    */
   @Override
   public void cancelRequest(UUID requestId, NodeRequest nodeRequest)
   {
      // empty
   }

   /**
    * Changes in the set of servers need no action here.
    */
   @Override
   public void handleServerAdded()
   {
      //empty
   }

   @Override
   public void handleServerRemoved()
   {
      //empty
   }

   /**
    * getOrAddChild at each level means that recording the same path twice leaves one child. Any
    * failure, including the root check, is logged as a warning and swallowed, so the store's mount
    * stands even when the record is not written.
    */
   private void writeAddMount(File mount)
   {
      if (mount == null)
      {
         throw new IllegalArgumentException("mount is null");
      }

      try
      {
         configStore.perform(new PropNodeOp<Void>()
         {
            @Override
            public Void perform(PropNode root) throws Exception
            {
               if (root == null)
               {
                  throw new IllegalArgumentException("root is null");
               }
               // The mount's path string itself is the child name, so the whole path, separators
               // included, is the key that readConfig and writeRemoveMount see.
               root
                     .getOrAddChild(PROP_NODE_NAME)
                     .getOrAddChild("mounts")
                     .getOrAddChild(mount.getPath());
               return null;
            }
         });
      } catch (Exception e)
      {
         LOGGER.warn("failed to persist mount: " + mount);
      }
   }

   /**
    * Builds one File per child name under PROP_NODE_NAME and "mounts"; when either node is missing
    * the list is empty, and the push-config removal step then unmounts nothing. Unlike the
    * writers, failures reach the caller as PropNodeStoreException.
    */
   private List<File> readConfig() throws PropNodeStoreException
   {
      return configStore.perform(new PropNodeOp<List<File>>()
      {
         @Override
         public List<File> perform(PropNode root) throws Exception
         {
            if (root == null)
            {
               throw new IllegalArgumentException("root is null");
            }

            List<File> mounts = new ArrayList<>();
            if (root.hasChild(PROP_NODE_NAME))
            {
               PropNode flowstoreNode = root.getChild(PROP_NODE_NAME);
               if (flowstoreNode.hasChild("mounts"))
               {
                  PropNode mountsNode = flowstoreNode.getChild("mounts");
                  for (PropNode mountNode : mountsNode.getChildren())
                  {
                     mounts.add(new File(mountNode.getName()));
                  }
               }
            }

            return mounts;
         }
      });
   }

   /**
    * Removing a path that was never recorded, or when the parent nodes are absent, changes nothing
    * and is not an error; failures are logged with the same warning text as writeAddMount and
    * swallowed.
    */
   private void writeRemoveMount(File mount)
   {
      if (mount == null)
      {
         throw new IllegalArgumentException("mount is null");
      }

      try
      {
         configStore.perform(new PropNodeOp<Void>()
         {
            @Override
            public Void perform(PropNode root) throws Exception
            {
               if (root == null)
               {
                  throw new IllegalArgumentException("root is null");
               }
               if (root.hasChild(PROP_NODE_NAME))
               {
                  PropNode flowstoreNode = root.getChild(PROP_NODE_NAME);
                  if (flowstoreNode.hasChild("mounts"))
                  {
                     PropNode mountsNode = flowstoreNode.getChild("mounts");
                     String path = mount.getPath();
                     // The hasChild check means removeChild only runs for a path that is actually
                     // recorded.
                     if (mountsNode.hasChild(path))
                     {
                        mountsNode.removeChild(path);
                     }
                  }
               }

               return null;
            }
         });
      } catch (Exception e)
      {
         LOGGER.warn("failed to persist mount: " + mount);
      }
   }
}
