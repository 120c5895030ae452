/*
 * Keeps the server's list of MSI endpoints, stores it in a property-node config store, and passes
 * endpoint queries and commands to a distributed service that reaches the node each endpoint
 * belongs to. The constructor loads the endpoint list from the store and shares it by reference
 * with the distributed service. The list then changes through addEndpoint, removeEndpoint and
 * endpoint events coming back from that service. Each add or remove rewrites the whole stored
 * endpoint section and then publishes the current list through the endpoint sender. Events from
 * the distributed service come back through the three listener callbacks and are sent again, with
 * a fresh timestamp, to the senders set by the setter methods, so those setters must run before
 * any change or event arrives.
 */
package com.melritix.lanet.server.core.msi;

import com.google.common.io.Files;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpointEvent;
import com.melritix.lanet.commons.core.msi.MsiEndpointImplService;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiPerfmonEvent;
import com.melritix.lanet.commons.core.msi.MsiPerfmonListener;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorSettings;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.MsiThresholdEvent;
import com.melritix.lanet.commons.core.msi.MsiThresholdListener;
import com.melritix.lanet.commons.core.msi.MsiXmlParser;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.ReportElement;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;
import com.melritix.lanet.server.core.msi.distributed.MsiEndpointDistributedService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiEndpointServiceImplementation implements MsiEndpointImplService, MsiEndpointListener, MsiPerfmonListener, MsiThresholdListener {
   private static final Logger LOGGER = LogManager.getLogger();
   public static final String MSI_FOLDER = "MSI";

   /**
    * Guards getEndpoints, addEndpoint and removeEndpoint: each acquires before working and
    * releases in finally, and once acquire fails after close they throw IllegalStateException
    * instead of running.
    */
   private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
   /**
    * readConfig builds this as a CopyOnWriteArrayList, so endpointsChanged can iterate it while
    * another thread adds or removes entries; the same reference is given to the distributed
    * service and returned by getEndpoints.
    */
   private final List<MsiEndpoint> msiEndpoints;

   private File dataDir;

   private final PropNodeStore configStore;
   /**
    * These receive the forwarded events; they stay null until the matching setter runs, and every
    * method that publishes uses them without a null check.
    */
   private MsiEndpointListener endpointSender;
   private MsiPerfmonListener perfmonSender;
   private MsiThresholdListener thresholdSender;
   private final MsiEndpointDistributedService distributedService;
   private final NodeManager nodeManager;

   public static void main(String[] args) throws PropNodeStoreException {}


   public MsiEndpointServiceImplementation(PropNodeStore configStore, File dataDir, AlertsManager alertsManager, NodeManager nodeManager, MsiEndpointDistributedService distributedService) throws PropNodeStoreException {
      this.dataDir = dataDir;
      this.configStore = configStore;
      this.nodeManager = nodeManager;

      this.distributedService = distributedService;
      // Registers this object for all three event kinds, so reports from other nodes come back
      // through thresholdsChanged, perfmonChanged and endpointsChanged.
      this.distributedService.setMsiEndpointListener(this);
      this.distributedService.setMsiPerfmonListener(this);
      this.distributedService.setMsiThresholdListener(this);

      // nodeManager must already be assigned here, because readConfig asks it for the local node
      // id before reading the stored endpoints.
      final Config readConfig = readConfig();
      msiEndpoints = readConfig.getEndpoints();
      // Hands over the list itself, with no copy made here, so this class and the distributed
      // service are given one list.
      this.distributedService.setEndpoints(msiEndpoints);

   }

   public void addMsiEndpointListener(MsiEndpointListener listener) {
   }

   public void removeMsiEndpointListener(MsiEndpointListener listener) {
   }

   public void addMsiPerfmonListener(MsiPerfmonListener listener) {
   }

   public void removeMsiPerfmonListener(MsiPerfmonListener listener) {
   }

   public void addMsiThresholdListener(MsiThresholdListener listener) {
   }

   public void removeMsiThresholdListener(MsiThresholdListener listener) {
   }

   /**
    * Returns the live shared list rather than a copy; the guard only refuses calls after shutdown
    * and does not stop the caller from seeing later changes.
    */
   public List<MsiEndpoint> getEndpoints() {
      if (!shutdown.acquire()) {
         throw new IllegalStateException("MsiEndpointService is shut down.");
      }
      try {
         return msiEndpoints;
      }
      finally {
         shutdown.release();
      }
   }

   public void addEndpoint(String ip, int port, String alias, MsiAuthenticationProperties authenticationProperties, byte[] certFile, NodeId nodeId, String nodeName) {
      if (!shutdown.acquire()) {
         throw new IllegalStateException("MsiEndpointService is shut down.");
      }
      try {
         // A remote failure is only logged; the endpoint is still recorded, saved and published
         // locally.
         distributedService.addEndpoint(ip, port, alias, authenticationProperties, certFile, nodeId, nodeName);

      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
      try {
         // Remove an existing endpoint with the same ip and node, keeping its state
         MsiEndpoint removedEndpoint = checkAndRemoveEndpoint(msiEndpoints, ip, nodeId);

         if(removedEndpoint == null)
         {
	         // A new endpoint starts with an unknown version, while the replacing branch carries
	         // over the monitored flag and version of the removed entry; either way the entry
	         // moves to the end of the list.
	         msiEndpoints.add(new MsiEndpoint(ip, port, alias, authenticationProperties, MsiEndpoint.Version.UNKNOWN, nodeId, nodeName));
         }
         else
         {
        	 msiEndpoints.add(new MsiEndpoint(ip, port, alias, removedEndpoint.isMonitored(), authenticationProperties, removedEndpoint.getVersion(), nodeId, nodeName));
         }

         // Save the certificate if used
         if (authenticationProperties.getAuthenticationType() == MsiAuthenticationProperties.AuthenticationType.CERTIFICATE && certFile != null) {

            // The stored certificate path is appended straight onto the absolute data directory,
            // e.g. /srv/data plus /certs/a.p12 gives /srv/data/certs/a.p12.
            File file = new File(this.dataDir.getAbsolutePath() + authenticationProperties.getCertificatePath());
            // If this check or the write below throws IOException, control jumps past writeConfig,
            // so the endpoint is in the in-memory list and is published but is not written to the
            // config store.
            if (!isInsideFolder(this.dataDir, file)) {
               throw new IOException("Certificate path is outside of the data directory: " + authenticationProperties.getCertificatePath());
            }
            // Creates any missing folders under the data directory before the certificate bytes
            // are written.
            file.getParentFile().mkdirs();
            Files.write(certFile, file);
         }

         // Update the config store
         try {
            // Builds a Config from the whole list; writeConfig replaces every stored endpoint, so
            // a replaced entry is not stored twice.
            this.writeConfig(new Config(msiEndpoints));
         } catch (PropNodeStoreException e) {
         	LOGGER.error("Unable to store the MSI configuration file while adding an endpoint", e);
         }

      }
      catch (IOException e) {
         LOGGER.error("Unable to write certificate to disk", e);
      }
      finally {
         // This runs on every path, failures included, so listeners always receive the current
         // list. The list is read directly, as this call already holds the shutdown guard.
         endpointSender.endpointsChanged(new MsiEndpointEvent(msiEndpoints, System.currentTimeMillis()));
         shutdown.release();


      }
   }

   public void removeEndpoint(String ip, NodeId nodeId) {
      if (!shutdown.acquire()) {
         throw new IllegalStateException("MsiEndpointService is shut down.");
      }
      try {
         // As in addEndpoint, an unreachable node is only logged and the local removal still
         // happens.
         distributedService.removeEndpoint(ip, nodeId);
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
      try {

         // Removes at most one entry, matched on both ip and node; if none matches, the list is
         // unchanged, but the config is still rewritten and listeners are still notified.
         checkAndRemoveEndpoint(msiEndpoints, ip, nodeId);
         // Update the config store
         try {
            this.writeConfig(new Config(msiEndpoints));
         } catch (PropNodeStoreException e) {
         	LOGGER.error("Unable to store the MSI configuration file while removing an endpoint");
         }
       // The certificate is left on disk when the endpoint is removed
      }
      finally {
         endpointSender.endpointsChanged(new MsiEndpointEvent(msiEndpoints, System.currentTimeMillis()));
         shutdown.release();
      }
   }

   /**
    * Scans for the first entry whose ip and node id both equal the arguments, removes it by index
    * and returns it, or returns null when none matches; a later entry with the same pair would
    * stay in the list. It is static and works on whatever list is passed in.
    */
   public static MsiEndpoint checkAndRemoveEndpoint(List<MsiEndpoint> msiEndpoints,
		String ip, NodeId nodeId) {
	   int markedIndex = -1;

	   for(int i = 0; i < msiEndpoints.size(); i++)
	   {
		   if(msiEndpoints.get(i).getIp().equals(ip) && msiEndpoints.get(i).getNodeId().equals(nodeId))
		   {
			   markedIndex = i;
			   break;
		   }
	   }

	   if(markedIndex >= 0)
	   {
		   return msiEndpoints.remove(markedIndex);

	   }

	   return null;
   }

   private void generateTestList() {
   }

   /**
    * Compares canonical paths, which resolve .. segments and symbolic links, so data dir /srv/data
    * with certificate path /../etc/x resolves to /etc/x and fails. Adding a trailing separator to
    * the prefix keeps /srv/data2/x from passing as inside /srv/data.
    */
   private static boolean isInsideFolder(File base, File file) throws IOException {
      String basePath = base.getAbsoluteFile().getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return file.getCanonicalPath().startsWith(prefix);
   }



   public void close() {
      // Only the call for which shutdown() returns true waits; after that the guarded methods
      // throw instead of running.
      if (shutdown.shutdown()) {
         shutdown.waitForShutdown();
      }
   }


   public boolean ping(String ip) {
      try {
         // Like most methods below, this routes by the node id of the first stored endpoint with
         // this ip, and turns NodeUnavailableException into a logged warning plus a fallback
         // value, here false.
         return distributedService.ping(ip, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);

      }
      return false;
   }


   public List<MsiFlow> getFlows(String ip) {
      try {
         return distributedService.getFlows(ip, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }

      return new ArrayList<>();
   }

   public MediatraceManagerResult executeMediaTrace(String ip, MsiFlow flow, int duration, boolean isReverse) {
      try {
         return distributedService.executeMediaTrace(ip, flow, duration, isReverse, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);

      }
      // An unreachable node gives the caller an error result carrying this message instead of an
      // exception.
      return MediatraceManagerResult.newErrorResult("The node the endpoint is attached to is unreachable");
   }

   public void cancelMediaTrace(MsiFlow flow) {
      try {
         // The node id is looked up from the flow's source ip; if no stored endpoint has that ip,
         // null is passed on.
         distributedService.cancelMediaTrace(flow, findNodeId(flow.getSourceIp()));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);

      }
   }

   public MediatraceManagerResult refreshMediaTrace(String ip, long sessionIndex, MsiFlow flow) {
      try {
         return distributedService.refreshMediaTrace(ip, sessionIndex, flow, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);

      }
      return MediatraceManagerResult.newErrorResult("The node the endpoint is attached to is unreachable");
   }

   public List<MsiPerformanceMonitor> getPerformanceMonitors(String ip) {
      try {
         return distributedService.getPerformanceMonitors(ip, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         // Unlike the other methods, an unreachable node here returns an empty list without
         // logging.
         return new ArrayList<>();
      }
   }

   public BigInteger createPerformanceMonitor(String ip, MsiFlow flow, FlowStatsType type, int interval) {
      try {
         return distributedService.createPerformanceMonitor(ip, flow, type, interval, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
      // -1 is what the caller receives when the node cannot be reached.
      return new BigInteger("-1");
   }

   public BigInteger createHostPerformanceMonitor(String ip, int interval) {
      try {
         return distributedService.createHostPerformanceMonitor(ip, interval, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
      return new BigInteger("-1");

   }

   public String createThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, final MsiThreshold threshold) {
      try {
         // The endpoint object is passed as is, with no node lookup here; when the node is
         // unreachable the caller gets the fixed message below as the returned string.
         return distributedService.createThresholdCondition(endpoint, perfMon, threshold);
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
      return "Node related to endpoint is unreachable";
   }

   public void deleteThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, BigInteger id) {
      try {
         distributedService.deleteThresholdCondition(endpoint, perfMon, id);
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
   }

   public void deletePerformanceMonitor(String ip, BigInteger perfmonId) {
      try {
         distributedService.deletePerformanceMonitor(ip, perfmonId, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }

   }

   public List<Long> getReportIds(String ip, BigInteger perfmonId) {
      try {
         return distributedService.getReportIds(ip, perfmonId, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
      return new ArrayList<>();
   }

   public MsiPerformanceMonitorReportResult getReport(String ip, BigInteger perfmonId, long reportId) {
      try {
         return distributedService.getReport(ip, perfmonId, reportId, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
      // Returns null when the node is unreachable, while getReports below returns an empty result
      // object in that case.
      return null;
   }

   public void editPerfMonSettings(MsiPerformanceMonitor monitor, MsiPerformanceMonitorSettings settings) {
      try {
         // Routes by the endpoint ip stored on the monitor rather than by a separate argument.
         distributedService.editPerfMonSettings(monitor, settings, findNodeId(monitor.getEndpointIp()));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
   }

   public MsiPerformanceMonitorReportResult getReports(String ip, BigInteger perfmonId, int numResults) {
      try {
         return distributedService.getReports(ip, perfmonId, numResults, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);

      }
      return new MsiPerformanceMonitorReportResult();
   }

   public List<String> getSupportedModules(String ip) {
      try {
         return distributedService.getSupportedModules(ip, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);

      }
      return new ArrayList<>();
   }

   private void testReportGenerator(List<ReportElement> reports) {
      try {
         FileInputStream io = new FileInputStream("C://projects//LA//sdf//modules//SDFClient//java//test//com//melritix//lanet//common//core//msi//RTPReport");
         BufferedReader br = new BufferedReader(new InputStreamReader(io));
         String input;
         String decodedString = "";
         while ((input = br.readLine()) != null) {
            decodedString += URLDecoder.decode(input, "UTF-8");
         }
         reports.add(MsiXmlParser.parsePerformanceMonitorReportElement(decodedString));

      }
      catch (Exception e) {
         LOGGER.error("ERROR: during test" + e.getMessage());
      }
   }

   public List<MsiPerformanceMonitor> getMonitors(String ip) {
      try {
         return distributedService.getMonitors(ip, findNodeId(ip));
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
      return new ArrayList<>();
   }


   // ****** CONFIG FUNCTIONS ******

   private void writeConfig(final Config config) throws PropNodeStoreException {
      // In one perform call, clears all stored MSI endpoint settings and writes each endpoint in
      // the config again, so entries removed from the list also disappear from the store.
      configStore.perform(new PropNodeOp<Object>() {
         @Override
         public Object perform(PropNode root) throws Exception {
            ConfigPropNodeUtils.clearMsiEndpointSettings(root);

            for (MsiEndpoint endpoint: config.getEndpoints()) {
               ConfigPropNodeUtils.setMsiEndpointSettings(root, endpoint, endpoint.getAuthenticationProperties());
            }

            return null;
         }
      });
   }

   private Config readConfig() throws PropNodeStoreException {
		// Read before perform so the anonymous op can use it; it is passed to
		// getMsiEndpointSettings as the default node id for each stored endpoint.
		NodeId defaultNodeId = nodeManager.getLocalNodeId();
      return configStore.perform(new PropNodeOp<Config>() {
         @Override
         public Config perform(PropNode root) throws Exception {
            // No msiendpoints node means nothing has been stored yet; an empty
            // CopyOnWriteArrayList is returned so the shared list is still a concurrent list that
            // later adds can use.
            if (!root.hasChild("msiendpoints")) {
               return new Config(new CopyOnWriteArrayList<MsiEndpoint>());
            }

            final PropNode endpoints = root.getChild("msiendpoints");

            final List<MsiEndpoint> foundEndpoints = new CopyOnWriteArrayList<MsiEndpoint>();
            for (PropNode endpoint : endpoints.getChildren()) {
            	// Each child's name is used as the key to read that endpoint's settings from the
            	// root.
            	foundEndpoints.add(ConfigPropNodeUtils.getMsiEndpointSettings(root, endpoint.getName(), defaultNodeId));
            }

            return new Config(foundEndpoints);
         }
      });
   }

   /**
    * Holds the endpoint list passed between the service and the store operations; it keeps the
    * given list rather than a copy.
    */
   private static class Config {

      private List<MsiEndpoint> endpoints;

      public Config(List<MsiEndpoint> endpoints) {
         this.endpoints = endpoints;
      }

      public List<MsiEndpoint> getEndpoints() {
         return endpoints;
      }
   }

   /**
    * Must be set before addEndpoint, removeEndpoint or endpointsChanged runs, since each of them
    * publishes through this sender.
    */
   public void setEndpointSender(MsiEndpointListener sender) {
      endpointSender = sender;
   }

   public void setThresholdSender(MsiThresholdListener sender) {
      thresholdSender = sender;

   }

   public void setPerfMonSender(MsiPerfmonListener sender) {
      perfmonSender = sender;

   }

   public List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon) {
      try {
         // Passes the endpoint object directly, so routing does not go through the ip lookup used
         // elsewhere.
         return distributedService.getThresholds(endpoint, perfMon);
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);
      }
      return new ArrayList<>();
   }

   public void subscribe(MsiEndpoint endpoint) {
      try {
         distributedService.subscribe(endpoint);
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);

      }
   }

   public void unSubscribe(MsiEndpoint endpoint) {
      try {
         distributedService.unSubscribe(endpoint);
      }
      catch (NodeUnavailableException e) {
         LOGGER.warn("Node is unreachable", e);

      }
   }

   /**
    * Matches on ip only and returns the first hit in list order, so when the same ip is stored for
    * two nodes, the earlier entry decides the node used for routing.
    */
   private MsiEndpoint findEndpoint(String ipAddress) {
      for (MsiEndpoint endpoint: msiEndpoints) {
         if (endpoint.getIp().equals(ipAddress)) {
            return endpoint;
         }
      }
      return null;
   }

   private NodeId findNodeId(String ip) {
      MsiEndpoint endpoint = findEndpoint(ip);

      // No stored endpoint with this ip gives a null node id, which callers pass on to the
      // distributed service as is.
      if (endpoint == null) {
         return null;
      }
      return endpoint.getNodeId();
   }

   @Override
   public void thresholdsChanged(MsiThresholdEvent event) {
      // Copies the thresholds and monitor id into a new event stamped with this node's current
      // time before forwarding it.
      thresholdSender.thresholdsChanged(new MsiThresholdEvent(event.getCurrentThresholds(), event.getPerfMonId(), System.currentTimeMillis()));
   }

   @Override
   public void perfmonChanged(MsiPerfmonEvent event) {
      // Same pattern as thresholdsChanged: the endpoint and monitors are rewrapped with a fresh
      // timestamp.
      perfmonSender.perfmonChanged(new MsiPerfmonEvent(event.getEndpoint(), event.getCurrentMonitors(), System.currentTimeMillis()));
   }

   @Override
   public void endpointsChanged(MsiEndpointEvent event) {
      // Merges endpoints reported by another node into the shared list. Each reported endpoint not
      // equal to a stored one is appended, so repeated reports add no duplicates. Nothing is
      // removed here, and the merged entries are not written to the config store.
      List<MsiEndpoint> slaveEndpoints = event.getCurrentEndpoints();
      // Add the reported endpoints that are not known yet
      for (MsiEndpoint slaveEndpoint: slaveEndpoints) {
         boolean found = false;
         for (MsiEndpoint masterEndpoint: msiEndpoints) {
            if (masterEndpoint.equals(slaveEndpoint)) {
               found = true;
               break;
            }
         }
         if (!found) {
            msiEndpoints.add(slaveEndpoint);
         }
      }

      // Goes through getEndpoints, so after close this throws IllegalStateException instead of
      // publishing.
      endpointSender.endpointsChanged(new MsiEndpointEvent(getEndpoints(), System.currentTimeMillis()));
   }
}
