/*
 * Keeps the server's list of local and remote nodes, saves it in a property-node store and reports
 * every change to listeners. The constructor reads the stored config and repairs it, fills nodeMap
 * with every node in STOPPED state, starts an actor that watches the node registries, and then
 * starts the local nodes marked to start. Each public mutator takes shutdownSynchronizer, then
 * stateLock, then configWriteLock. It replaces the immutable Config and queues a write of the
 * whole config on configWriteExecutor. State changes arrive from LocalNodeManager callbacks and
 * from the remote monitor actor, and both paths fire events under stateLock with a sequence number
 * shared with state snapshots.
 */
package com.melritix.lanet.server.node;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.util.RegistryActor;
import com.melritix.lanet.server.akka.util.bridge.UnexpectedResponseException;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;
import com.melritix.lanet.server.node.container.LocalNodeEvent;
import com.melritix.lanet.server.node.container.LocalNodeListener;
import com.melritix.lanet.server.node.container.LocalNodeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Also receives license change callbacks, which trim extra local nodes from the saved config when
 * the license no longer allows them.
 */
public final class NodeManagerImpl implements OobReplicableNodeManager, LicensePropertiesChangeListener {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Guards nodeMap and nextSequenceNumber. Every event is fired while this lock is held, so
	 * listeners see events in the same order as the state changes they describe.
	 */
	private final Object stateLock = new Object();

	/**
	 * Runs and stops the local nodes and reports their state changes back through
	 * LocalNodeListenerImpl.
	 */
	private final LocalNodeManager localNodeManager;
	/**
	 * Asked for the current license features whenever the number of local nodes has to be checked.
	 */
	private final ServerLicensePropertiesService serverLicensePropertiesService;

	/**
	 * Insertion order is kept, so getLocalNodeId, getNodeIds and snapshots list nodes in config
	 * order followed by nodes added later.
	 */
	@GuardedBy("stateLock")
	private final Map<NodeId, Node> nodeMap = new LinkedHashMap<NodeId, Node>();

	/**
	 * One counter serves both fired events and state snapshots. For example, a snapshot that gets
	 * 5 is followed by an event numbered 6.
	 */
	@GuardedBy("stateLock")
	private int nextSequenceNumber;

	// runs the callbacks of the remote node monitor actor
	private final SerialExecutor actorCallbackExecutor = new SerializingExecutor("NodeManager.actorCallbackExecutor");

	/**
	 * Delivers NodeManagerListener callbacks on the serial executor given to the constructor.
	 */
	private final EventDispatcher<NodeManagerListener> eventDispatcher;

	/**
	 * Created without an explicit executor, unlike eventDispatcher. It receives the same events,
	 * but wrapped in a ReplicableEvent with a sequence number.
	 */
	private final EventDispatcher<ReplicableListener> replicableEventDispatcher =
			EventDispatcher.makeDispatcher(ReplicableListener.class);

	/**
	 * acquire() fails once close() has begun. close() waits until every acquire has been matched
	 * by a release.
	 */
	private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

	/**
	 * The store behind readConfig and writeConfig. Every access goes through perform with a
	 * PropNodeOp.
	 */
	private final PropNodeStore configStore;

	/**
	 * Written only under configWriteLock, but read without any lock in licensePropertiesChanged
	 * and in the constructor loops, so it has to be volatile.
	 */
	private volatile Config config;

	// the lock is held while this.config is modified and the write of it is queued on the executor
	private final Object configWriteLock = new Object();
	/**
	 * Each task writes the complete config captured when the task was made, so a task that is
	 * later in the queue already contains every earlier change.
	 */
	private final SerialExecutor configWriteExecutor =
			new SkipToLastSerialExecutor("NodeManagerImpl.ConfigWriterTask");

	/**
	 * Uses the shared event dispatch executor for NodeManagerListener callbacks.
	 */
	public NodeManagerImpl(PropNodeStore configStore, LocalNodeManager localNodeManager, ServerLicensePropertiesService serverLicensePropertiesService, RemotingCertServerManager certManager, ServerActorSystem serverActorSystem) throws PropNodeStoreException, UnexpectedResponseException {
		this(configStore, localNodeManager, serverLicensePropertiesService, certManager, serverActorSystem, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
	}

	/**
	 * Order matters here. The listener is registered first, then the config is repaired and
	 * assigned, then nodeMap is filled, then the monitor actor starts, and only then are local
	 * nodes started. A failure to read or write the store ends construction with
	 * PropNodeStoreException.
	 */
	public NodeManagerImpl(PropNodeStore configStore, LocalNodeManager localNodeManager, ServerLicensePropertiesService serverLicensePropertiesService, RemotingCertServerManager certManager, ServerActorSystem serverActorSystem, SerialExecutor serialExecutor) throws PropNodeStoreException, UnexpectedResponseException {
		if (configStore == null) {
			throw new IllegalArgumentException("configStore is null");
		}
		if (localNodeManager == null) {
			throw new IllegalArgumentException("localNodeManager is null");
		}
		if (serverLicensePropertiesService == null) {
			throw new IllegalArgumentException("license properties service is null");
		}
		if( serverActorSystem == null ) {
			throw new IllegalArgumentException("serverActorSystem is null");
		}
		if (serialExecutor == null) {
			throw new IllegalArgumentException("serialExecutor is null");
		}
		if (certManager == null) {
			throw new IllegalArgumentException("certManager is null");
		}

		this.configStore = configStore;
		this.localNodeManager = localNodeManager;
		this.serverLicensePropertiesService = serverLicensePropertiesService;
		this.eventDispatcher = EventDispatcher.makeDispatcher(NodeManagerListener.class, serialExecutor);

		// Registered before nodeMap is filled. Events for node ids not yet in the map are dropped
		// by the null check in localNodeEvent.
		localNodeManager.addLocalNodeListener(new LocalNodeListenerImpl());

		// The repaired config is written at once, and only when cleanup changed something.
		// Otherwise the store is left untouched.
		Config cfg = readConfig();
		Config goodCfg = cleanup(cfg);
		if (!cfg.equals(goodCfg)) {
			writeConfig(goodCfg);
		}
		this.config = goodCfg;

		// Only remote nodes are checked. A missing certificate is logged and does not stop
		// construction.
		for (NodeConfig nodeConfig : this.config.getNodeConfigs()) {
			if (!nodeConfig.isLocal()) {
				try {
					certManager.checkSslCertificatesExistOrThrow(nodeConfig.getNodeId());
				} catch (MissingRequiredSettingsException e) {
					LOGGER.error("Certificate missing: " + e.getMessage(), e);
				}
			}
		}

		synchronized (this.stateLock) {
			for (NodeConfig nodeConfig : this.config.getNodeConfigs()) {
				// Every node starts as STOPPED. Real states come later from local node events and
				// registry messages.
				NodeState state = NodeState.STOPPED;
				this.nodeMap.put(nodeConfig.getNodeId(), new Node(nodeConfig, state));
			}
		}

		// start an actor to monitor remote nodes
		final ActorRef nodeRegistries = serverActorSystem.getService(ServerActorIds.SERVER_NODE_REGISTRIES_AID);
		// Started only after nodeMap holds every node, so the initial registry snapshot finds
		// its entries.
		serverActorSystem.startActor( RemoteNodeMonitorActor.props(this, nodeRegistries), "RemoteNodeMonitor" );

		// Runs after the monitor actor exists. Each local node whose shouldStart flag is set is
		// started again.
		for (NodeConfig nodeConfig : this.config.getNodeConfigs()) {
			if (nodeConfig.isLocal() && nodeConfig.isShouldStart()) {
				localNodeManager.startNode(nodeConfig.getNodeId(), nodeConfig.getName());
			}
		}
	}

	/**
	 * Applies three repairs in order: add a local node if none exists, drop extra local nodes
	 * unless the license is a developer edition, and clear addresses on local nodes. localNodeIds
	 * is computed before any node is added, so a config that was empty never reaches the trimming
	 * step.
	 */
	private Config cleanup(Config cfg) {
		if (cfg == null) {
			throw new IllegalArgumentException("config is null");
		}

		List<NodeId> localNodeIds = getLocalNodeIds(cfg);
		if (localNodeIds.isEmpty()) {
			// we should always have at least one local node
			NodeId nodeId = new NodeId(UUID.randomUUID());
			// Names already in use, so that the new local node gets a name that no stored node
			// has.
			Set<String> existingNames = new HashSet<String>();
			for (NodeConfig nodeConfig : cfg.getNodeConfigs()) {
				existingNames.add(nodeConfig.getName());
			}
			String name = "Local";
			// Tries "Local", then "Local-1", "Local-2" and so on. If "Local" and "Local-1" are
			// both taken, the loop ends with "Local-2".
			for (int i = 1; existingNames.contains(name); i++) {
				name = "Local-" + i;
			}
	    	Ipv4Address address = null;
	    	boolean local = true;
	    	boolean shouldStart = true;
			NodeConfig node =
	    			new NodeConfig(nodeId, name, address, local, shouldStart);
			cfg = cfg.addNodeConfig(node);
		}
		// only the developer edition may have more than one local node
		// local nodes never have a configured node address
		if (localNodeIds.size() > 1
				&& !this.serverLicensePropertiesService.getLicenseFeatures().isDeveloperEdition()) {
			cfg = removeExcessLocalNode(cfg, localNodeIds);
		}
		// Applied to every config, including one where a local node was just added with a null
		// address.
		cfg = removeLocalNodeIpAddress(cfg);

		return cfg;
	}

	/**
	 * Runs the static reader inside the store's perform, so the store supplies the root node.
	 */
	private Config readConfig() throws PropNodeStoreException {
		return this.configStore.perform(new PropNodeOp<Config>() {
			public Config perform(PropNode root) throws Exception {
				return readConfig(root);
			}
		});
	}

	/**
	 * Synchronous write. It is used directly only by the constructor and, through
	 * makeWriteConfigTask, by configWriteExecutor.
	 */
	private void writeConfig(final Config config) throws PropNodeStoreException {
		this.configStore.perform(new PropNodeOp<Object>() {
			public Object perform(PropNode root) throws Exception {
				writeConfig(root, config);
				return null;
			}
		});
	}

	/**
	 * Captures the config passed in, not the field, so the task writes that exact snapshot even if
	 * this.config changes before the task runs. A store failure is logged and not rethrown, so the
	 * executor keeps running.
	 */
	private Runnable makeWriteConfigTask(final Config config) {
		if (config == null) {
			throw new IllegalArgumentException("config is null");
		}
		return new Runnable() {
			public void run() {
				try {
					writeConfig(config);
				} catch (PropNodeStoreException e) {
					LOGGER.error("failed to save node manager data", e);
				}
			}
		};
	}
	//-----------------------------------------------------------------------------------------------
	/*
	 * Writes a config structure under the given property node.
	 */
	public static void writeConfig(PropNode root, Config config) throws PropNodeStoreException {
		if (root == null) {
			throw new IllegalArgumentException("root is null");
		}
		if (config == null) {
			throw new IllegalArgumentException("config is null");
		}
		try {
			// Replaces the whole "nodes" subtree, so nodes removed from the config also disappear
			// from the store.
			PropNode nodesNode = root.addOrReplaceChild("nodes");
			for (NodeConfig nodeConfig : config.getNodeConfigs()) {
				// Each node is stored under a child named by its UUID string. readConfig parses
				// this name back with UUID.fromString.
				String uuid = nodeConfig.getNodeId().getUuid().toString();
				PropNode nodeNode = nodesNode.addChild(uuid);
				nodeNode.putString("name", nodeConfig.getName());
				// A null address is stored as an empty string. On reading, any string that fails
				// checkIsFormatted turns back into a null address.
				String address = nodeConfig .getAddress() != null ? nodeConfig.getAddress().format() : "";
				nodeNode.putString("address", address);
				nodeNode.putBoolean("local", nodeConfig.isLocal());
				nodeNode.putBoolean("shouldStart", nodeConfig.isShouldStart());
			}
		} catch (Exception e) {
			// Any failure, including a failure inside the store, is wrapped in one
			// PropNodeStoreException.
			throw new PropNodeStoreException(e);
		}
	}

	/*
	 * Reads the stored list of nodes under the given property node into a config structure.
	 */
	public static Config readConfig(PropNode root) throws PropNodeStoreException {
		if (root == null) {
			throw new IllegalArgumentException("root is null");
		}
		try {
			ImmutableListBuilder<NodeConfig> nodeConfigs =
					new ImmutableListBuilder<NodeConfig>();
			// Without a "nodes" child the result is an empty config, and cleanup then adds a local
			// node to it.
			if (root.hasChild("nodes")) {
				for (PropNode nodeNode : root.getChild("nodes")) {
					String uuid = nodeNode.getName();
					String name = nodeNode.getString("name");
					String nodeAddressString = nodeNode.getString("address", null);
					// An address that is missing or malformed becomes null instead of failing the
					// read.
					Ipv4Address nodeAddress = Ipv4Address.checkIsFormatted(nodeAddressString) ? new Ipv4Address(nodeAddressString) : null;
					// If "local" is missing, the node counts as local. If "shouldStart" is
					// missing, it takes the value of "local", so a remote node without the key is
					// not started.
					boolean local = nodeNode.getBoolean("local", true);
					boolean shouldStart = nodeNode.getBoolean("shouldStart", local);
					// A child whose name is not a UUID makes UUID.fromString throw. The whole read
					// then fails with PropNodeStoreException.
					nodeConfigs.add(new NodeConfig(new NodeId(UUID.fromString(uuid)), name, nodeAddress, local, shouldStart));
				}
			}
		    return new Config(nodeConfigs.freeze());
		} catch (Exception e) {
			throw new PropNodeStoreException(e);
		}
	}

	//-----------------------------------------------------------------------------------------------

	public void close() {
		// Only the call for which shutdown() returns true does the work; any other call returns at
		// once. Callers still between acquire and release are waited for before queued config
		// writes are drained.
		if (this.shutdownSynchronizer.shutdown()) {
			// Listener dispatch is closed first. Then in-flight calls are awaited, and only after
			// that is the write queue drained, so writes queued by those last calls are still
			// saved.
			this.eventDispatcher.close();
			this.shutdownSynchronizer.waitForShutdown();
			this.configWriteExecutor.shutdownAndWait();
		}
	}

	/**
	 * Checks the features currently reported by the service, not the newLicenseFeatures argument.
	 * Only config and the store change here: nodeMap is not touched, no node is stopped and no
	 * event is fired.
	 */
	public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures,
			LicenseFeatures newLicenseFeatures, LicenseMiscProperties oldLicenseMiscProperties,
			LicenseMiscProperties newLicenseMiscProperties) {
		List<NodeId> localNodeIds = getLocalNodeIds(this.config);
		if (localNodeIds.size() > 1
				&& !this.serverLicensePropertiesService.getLicenseFeatures().isDeveloperEdition()) {
			// The trimmed config is assigned and its write is queued under the same lock, so the
			// queued writes follow the same order as the assignments.
			synchronized (this.configWriteLock) {
				this.config = removeExcessLocalNode(this.config, localNodeIds);
				this.configWriteExecutor.execute(makeWriteConfigTask(this.config));
			}
		}
	}

	/**
	 * Ids come back in config order, which removeExcessLocalNode relies on to decide which local
	 * node to keep.
	 */
	private List<NodeId> getLocalNodeIds(Config cfg) {
		ValidationUtils.checkNull(cfg);

		List<NodeId> localNodeIds = new ArrayList<NodeId>();
		for (NodeConfig nodeConfig : cfg.getNodeConfigs()) {
			if (nodeConfig.isLocal()) {
				localNodeIds.add(nodeConfig.getNodeId());
			}
		}

		return localNodeIds;
	}

	/**
	 * Keeps the first id and removes all the others. For example, with local ids [A, B, C], B and
	 * C are removed. Callers pass more than one id; with an empty list, subList(1, 0) would throw.
	 */
	private Config removeExcessLocalNode(Config cfg, List<NodeId> localNodeIds) {
		ValidationUtils.checkNull(localNodeIds);

		for (NodeId nodeId : localNodeIds.subList(1, localNodeIds.size())) {
			cfg = cfg.removeNodeConfig(nodeId);
		}
		return cfg;
	}

	/**
	 * Local nodes are collected first and rewritten afterwards. Each setNodeConfig returns a new
	 * Config and keeps the node in its original position.
	 */
	private Config removeLocalNodeIpAddress(Config cfg) {
		List<NodeConfig> localNodeConfigs = new ArrayList<NodeConfig>();
		for (NodeConfig nodeConfig : cfg.getNodeConfigs()) {
			if (nodeConfig.isLocal() && nodeConfig.getAddress() != null) {
				localNodeConfigs.add(nodeConfig); // local nodes cannot have a configured address, toss it.
			}
		}

		for (NodeConfig nodeConfig : localNodeConfigs) {
			// setNodeAddress clears the address whatever argument it gets, because these configs
			// are all local.
			nodeConfig = nodeConfig.setNodeAddress(null);
			cfg = cfg.setNodeConfig(nodeConfig.getNodeId(), nodeConfig);
		}

		return cfg;
	}

	//-----------------------------------------------------------------------------------------------

	// NodeManager:

	public void addNodeManagerListener(NodeManagerListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		// Every public entry point follows this pattern. If acquire fails, the manager is closed.
		// The release in finally is what lets close() finish waiting.
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}
		try {
			this.eventDispatcher.addListener(listener);
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	public void removeNodeManagerListener(NodeManagerListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}
		try {
			this.eventDispatcher.removeListener(listener);
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	/**
	 * Rejects a name that is already used and an address that is already used. Then it queues the
	 * config write, adds the node to nodeMap, fires NODE_ADDED and, for a local node, starts it,
	 * all while stateLock is held.
	 */
	public NodeInfo addNode(final String name,
							Ipv4Address address, final boolean local)
			throws ObjectExistsException, LicenseConstraintException {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}

		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}
		try {
			synchronized (this.stateLock) {
				// The address is compared only against nodes that have one. For example, two
				// remote nodes both added with a null address are both accepted.
				for(Node node : this.nodeMap.values()) {
					if(node.getName().equals(name)) {
						throw new ObjectExistsException("Node already exists with name: " + name);
					}
					if(node.getNodeInfo().getNodeAddress() != null) {
						if(node.getNodeInfo().getNodeAddress().equals(address)) {
							throw new ObjectExistsException("Node already exists with ipAddress: " + address.getDisplayName());
						}
					}
				}

				NodeId nodeId = new NodeId(UUID.randomUUID());
				// Local nodes are marked to start and have their address dropped. Remote nodes are
				// never marked to start here.
				boolean shouldStart = local;
				if (local) address = null;

				NodeConfig nodeConfig =
						new NodeConfig(nodeId, name, address, local, shouldStart);

				// The write is queued before nodeMap changes, and the event follows. The saved
				// config, the map and the listeners all see the new node while stateLock is still
				// held.
				synchronized (this.configWriteLock) {
					this.config = this.config.addNodeConfig(nodeConfig);
					this.configWriteExecutor.execute(makeWriteConfigTask(this.config));
				}

				Node node;
				node = new Node(nodeConfig, NodeState.STOPPED);

				this.nodeMap.put(nodeId, node);
				NodeInfo nodeInfo = node.getNodeInfo();
				fireNodeAdded(nodeInfo);
				// Always true for a local node because of the earlier assignment, so each new
				// local node is started right away.
				if (nodeConfig.isLocal() && nodeConfig.isShouldStart()) {
					this.localNodeManager.startNode(nodeConfig.getNodeId(), nodeConfig.getName());
				}
				return nodeInfo;
			}
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	/**
	 * Changes the address in both the Node and the config and fires NODE_ADDRESS_CHANGED. For a
	 * local node, NodeConfig.setNodeAddress stores null, and the event is still fired.
	 */
	public void setNodeAddress(NodeId nodeId, Ipv4Address nodeAddress) throws NoSuchObjectException {
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId is null");
		}
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		try {
			synchronized (this.stateLock) {
				Node node = this.nodeMap.get(nodeId);
				if (node == null) {
					throw new NoSuchObjectException("no such node: " + nodeId);
				}

				NodeConfig nodeConfig = node.getNodeConfig().setNodeAddress(nodeAddress);
				node.setNodeConfig(nodeConfig);
				synchronized (this.configWriteLock) {
					this.config = this.config.setNodeConfig(nodeId, nodeConfig);
					this.configWriteExecutor.execute(makeWriteConfigTask(this.config));
				}
				fireNodeAddressChanged(node.getNodeInfo());
			}
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	/**
	 * A local node may be removed only if another local node remains, and it is stopped before it
	 * leaves the config. A remote node may be removed only while it is STOPPED.
	 */
	public void removeNode(NodeId nodeId) throws NoSuchObjectException {
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId is null");
		}

		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}
		try {
			synchronized (this.stateLock) {
				Node node = this.nodeMap.get(nodeId);
				if (node == null) {
					throw new NoSuchObjectException("no such node: " + nodeId);
				}
				if (node.isLocal()) {
					boolean hasLocal = false;
					// Searches for any other local node. For example, with local nodes A and B,
					// removing A finds B and goes ahead, but removing B later would fail.
					for (Node n : this.nodeMap.values()) {
						if (n.isLocal() && !n.getNodeId().equals(nodeId)) {
							hasLocal = true;
							break;
						}
					}
					if (!hasLocal) {
						throw new IllegalStateException("can't delete last local node");
					}
					this.localNodeManager.stopNode(nodeId);
				} else {
					if (!node.getState().equals(NodeState.STOPPED)) {
						throw new IllegalStateException("can't delete connected remote node");
					}
				}
				// The config write is queued before the node leaves nodeMap. The event carries the
				// node's last info.
				synchronized (this.configWriteLock) {
					this.config = this.config.removeNodeConfig(nodeId);
					this.configWriteExecutor.execute(makeWriteConfigTask(this.config));
				}
				this.nodeMap.remove(nodeId);
				fireNodeRemoved(node.getNodeInfo());
			}
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns the first local node in nodeMap order. The exception after the finally block is
	 * reached only when no node is local.
	 */
	public NodeId getLocalNodeId() {
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		try {
			synchronized (this.stateLock) {
				for (Node node : this.nodeMap.values()) {
					if (node.isLocal()) {
						return node.getNodeId();
					}
				}
			}
		} finally {
			this.shutdownSynchronizer.release();
		}

		throw new IllegalStateException("missing local node");
	}

	public List<NodeId> getNodeIds() {
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		try {
			synchronized (this.stateLock) {
				// Returns a copy, so callers can hold it without stateLock.
				return new ArrayList<NodeId>(this.nodeMap.keySet());
			}
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	public List<NodeInfo> getNodeInfos() {
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		try {
			synchronized (this.stateLock) {
				List<NodeInfo> nodeInfos = new ArrayList<NodeInfo>();
				for (Node node : this.nodeMap.values()) {
					nodeInfos.add(node.getNodeInfo());
				}
				return nodeInfos;
			}
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns null both for an unknown id and for a null id, because the map lookup simply finds
	 * nothing.
	 */
	public NodeInfo getNodeInfo(NodeId nodeId) {
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		try {
			synchronized (this.stateLock) {
				Node node = this.nodeMap.get(nodeId);
				if (node == null) {
					return null;
				}
				return node.getNodeInfo();
			}
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	/**
	 * The shouldStart flag is saved as true under the locks. The actual start call runs after
	 * stateLock is released but before release(), so close() still waits for it. A null or unknown
	 * id gives NoSuchObjectException, and a remote node gives RuntimeException.
	 */
	public void startNode(NodeId nodeId) throws NoSuchObjectException {
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		String nodeName;
		try {
			synchronized (this.stateLock) {
				Node node = this.nodeMap.get(nodeId);
				if (node == null) {
					throw new NoSuchObjectException("no such node: " + nodeId);
				}
				if (!node.isLocal()) {
					throw new RuntimeException("can't start non-local node: " + nodeId);
				}

				// The name is copied while stateLock is held, because startNode runs after the
				// lock is released.
				nodeName = node.getName();
				NodeConfig newNodeConfig = node.getNodeConfig().setShouldStart(true);
				node.setNodeConfig(newNodeConfig);
				synchronized (this.configWriteLock) {
					this.config = this.config.setNodeConfig(nodeId, newNodeConfig);
					this.configWriteExecutor.execute(makeWriteConfigTask(this.config));
				}
			}
			this.localNodeManager.startNode(nodeId, nodeName);
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	/**
	 * Mirrors startNode. shouldStart is saved as false so the node stays stopped on the next
	 * construction, and then LocalNodeManager is asked to stop it outside stateLock.
	 */
	public void stopNode(NodeId nodeId) throws NoSuchObjectException {
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}
		try {
			synchronized (this.stateLock) {
				Node node = this.nodeMap.get(nodeId);
				if (node == null) {
					throw new NoSuchObjectException("no such node: " + nodeId);
				}
				if (!node.isLocal()) {
					throw new RuntimeException("can't stop non-local node: " + nodeId);
				}
				NodeConfig newNodeConfig = node.getNodeConfig().setShouldStart(false);
				node.setNodeConfig(newNodeConfig);
				synchronized (this.configWriteLock) {
					this.config = this.config.setNodeConfig(nodeId, newNodeConfig);
					this.configWriteExecutor.execute(makeWriteConfigTask(this.config));
				}
			}
			this.localNodeManager.stopNode(nodeId);
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	//-----------------------------------------------------------------------------------------------

	private void fireNodeManagerEvent(NodeManagerEvent event) {
		// Callers hold stateLock, so the increment of nextSequenceNumber cannot race with other
		// events or with snapshots.
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		// Both dispatchers get the same event object, and the replicable copy also carries the
		// next sequence number.
		this.eventDispatcher.getDispatchingProxy().nodeManagerEvent(event);
		this.replicableEventDispatcher.getDispatchingProxy().replicableEvent(
				new ReplicableEvent(this.nextSequenceNumber++, null, event, false));
	}

	private void fireNodeAdded(NodeInfo nodeInfo) {
		if (nodeInfo == null) {
			throw new IllegalArgumentException("nodeInfo is null");
		}
		// Every kind of change is logged with the node name and UUID before it is dispatched.
		LOGGER.info(String.format("Node \"%s\" (%s) added",
				nodeInfo.getName(), nodeInfo.getNodeId().getUuid()));
		fireNodeManagerEvent(
				new NodeManagerEvent(NodeManagerEvent.Type.NODE_ADDED, nodeInfo));
	}

	private void fireNodeRemoved(NodeInfo nodeInfo) {
		if (nodeInfo == null) {
			throw new IllegalArgumentException("nodeInfo is null");
		}
		LOGGER.info(String.format("Node \"%s\" (%s) removed",
				nodeInfo.getName(), nodeInfo.getNodeId().getUuid()));
		fireNodeManagerEvent(
				new NodeManagerEvent(NodeManagerEvent.Type.NODE_REMOVED, nodeInfo));
	}

	private void fireNodeStateChanged(NodeInfo nodeInfo) {
		if (nodeInfo == null) {
			throw new IllegalArgumentException("nodeInfo is null");
		}
		// The state in the message is the one held in nodeInfo, which was built after
		// Node.setState.
		LOGGER.info(String.format("Node \"%s\" (%s) state changed to %s",
				nodeInfo.getName(), nodeInfo.getNodeId().getUuid(), nodeInfo.getState()));
		fireNodeManagerEvent(
				new NodeManagerEvent(NodeManagerEvent.Type.NODE_STATE_CHANGED, nodeInfo));
	}

	private void fireNodeAddressChanged(NodeInfo nodeInfo) {
		if (nodeInfo == null) {
			throw new IllegalArgumentException("nodeInfo is null");
		}
		LOGGER.info(String.format("Node \"%s\" (%s) address changed to %s",
				nodeInfo.getName(), nodeInfo.getNodeId().getUuid(),
				nodeInfo.getNodeAddress()));
		fireNodeManagerEvent(
				new NodeManagerEvent(NodeManagerEvent.Type.NODE_ADDRESS_CHANGED, nodeInfo));
	}

	//-----------------------------------------------------------------------------------------------

	// OobReplicableNodeManager:

	public void addOobReplicableListener(
			ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
		// Listeners added here receive events only. A caller that also needs the current state
		// uses the overload of getOobReplicableState that takes a listener.
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		try {
			this.replicableEventDispatcher.addListener(listener);
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	public void removeOobReplicableListener(
			ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		try {
			this.replicableEventDispatcher.removeListener(listener);
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	/**
	 * Taking a snapshot uses up one sequence number. Events fired later get higher numbers, so a
	 * receiver can order snapshots and events against each other.
	 */
	public ReplicableState<NodeManagerState> getOobReplicableState() {
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		try {
			synchronized (this.stateLock) {
				List<NodeInfo> nodeInfos = new ArrayList<NodeInfo>();
				for (Node node : this.nodeMap.values()) {
					nodeInfos.add(node.getNodeInfo());
				}
				NodeManagerState state = new NodeManagerState(nodeInfos);
				return new ReplicableState<NodeManagerState>(this.nextSequenceNumber++, state);
			}
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	/**
	 * Registers the listener and returns the current state under the same lock, so that no
	 * event is missed between the two.
	 */
	public ReplicableState<NodeManagerState> getOobReplicableState(
			ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!this.shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("node manager is closed");
		}

		try {
			synchronized (this.stateLock) {
				// Because fireNodeManagerEvent also runs under stateLock, the first event this
				// listener gets has a sequence number one higher than the returned state.
				this.replicableEventDispatcher.addListener(listener);
				List<NodeInfo> nodeInfos = new ArrayList<NodeInfo>();
				for (Node node : this.nodeMap.values()) {
					nodeInfos.add(node.getNodeInfo());
				}
				NodeManagerState state = new NodeManagerState(nodeInfos);
				return new ReplicableState<NodeManagerState>(this.nextSequenceNumber++, state);
			}
		} finally {
			this.shutdownSynchronizer.release();
		}
	}

	//-----------------------------------------------------------------------------------------------

	private static class Node {

		/**
		 * A reference that is replaced on each config change while the NodeConfig itself stays
		 * immutable. The Node's fields are changed only while stateLock is held.
		 */
		private NodeConfig nodeConfig;
		private NodeState state;

		public Node(NodeConfig nodeConfig, NodeState state) {
			if (nodeConfig == null) {
				throw new IllegalArgumentException("nodeConfig is null");
			}
			if (state == null) {
				throw new IllegalArgumentException("state is null");
			}
			this.nodeConfig = nodeConfig;
			this.state = state;
		}

		public NodeConfig getNodeConfig() {
			return this.nodeConfig;
		}

		public void setNodeConfig(NodeConfig nodeConfig) {
			if (nodeConfig == null) {
				throw new IllegalArgumentException("nodeConfig is null");
			}
			this.nodeConfig = nodeConfig;
		}

		public NodeId getNodeId() {
			return this.nodeConfig.getNodeId();
		}

		public String getName() {
			return this.nodeConfig.getName();
		}

		public boolean isLocal() {
			return this.nodeConfig.isLocal();
		}

		public boolean isShouldStart() {
			return this.nodeConfig.isShouldStart();
		}

		/**
		 * Builds a fresh NodeInfo each time from the current config and state, so the result does
		 * not follow later changes.
		 */
		public NodeInfo getNodeInfo() {
			return new NodeInfo(this.nodeConfig.getNodeId(), this.nodeConfig.getName(),
					this.nodeConfig.getAddress(), this.nodeConfig.isLocal(), this.state);
		}

		public NodeState getState() {
			return this.state;
		}

		public void setState(NodeState state) {
			this.state = state;
		}
	}

	private class LocalNodeListenerImpl implements LocalNodeListener {

		/**
		 * Ids missing from nodeMap are ignored, for example events that arrive for a node that has
		 * just been removed.
		 */
		public void localNodeEvent(LocalNodeEvent event) {
			synchronized (NodeManagerImpl.this.stateLock) {
				Node node = NodeManagerImpl.this.nodeMap.get(event.getNodeId());
				if (node != null) {
					node.setState(event.getNodeState());
					fireNodeStateChanged(node.getNodeInfo());
				}
			}
		}
	}

	/**
	 * Immutable list of node configs. Each change returns a new Config, and equality compares the
	 * lists in order, which the constructor uses to decide whether to write.
	 */
	public static class Config {

		private final ImmutableList<NodeConfig> nodeConfigs;

		public Config(List<NodeConfig> nodeConfigs) {
			if (nodeConfigs == null) {
				throw new IllegalArgumentException("nodeConfigs is null");
			}
			// The list is converted to an ImmutableList, so later changes go through the immutable
			// helpers.
			this.nodeConfigs = CollectionUtils.toImmutableList(nodeConfigs);
		}

		public List<NodeConfig> getNodeConfigs() {
			return this.nodeConfigs;
		}

		public Config addNodeConfig(NodeConfig nodeConfig) {
			if (nodeConfig == null) {
				throw new IllegalArgumentException("nodeConfig is null");
			}

			return new Config(CollectionUtils.immutableAdd(this.nodeConfigs,
					nodeConfig));
		}

		/**
		 * Removes only the first entry with this id. An unknown id returns the same instance
		 * unchanged.
		 */
		public Config removeNodeConfig(NodeId nodeId) {
			if (nodeId == null) {
				throw new IllegalArgumentException("nodeId is null");
			}

			for (int i = 0; i < this.nodeConfigs.size(); i++) {
				if (this.nodeConfigs.get(i).getNodeId().equals(nodeId)) {
					return new Config(CollectionUtils.immutableRemove(this.nodeConfigs, i));
				}
			}

			return this;
		}

		/**
		 * Replaces the entry in place. For example, replacing B in [A, B, C] removes index 1 and
		 * inserts the new entry at index 1, which gives [A, B', C]. An unknown id returns this.
		 */
		public Config setNodeConfig(NodeId nodeId, NodeConfig nodeConfig) {
			if (nodeId == null) {
				throw new IllegalArgumentException("nodeId is null");
			}
			if (nodeConfig == null) {
				throw new IllegalArgumentException("nodeConfig is null");
			}

			ImmutableList<NodeConfig> tempList = null;
			int replacePosition = -1;
			for (int i = 0; i < this.nodeConfigs.size(); i++) {
				if (this.nodeConfigs.get(i).getNodeId().equals(nodeId)) {
					replacePosition = i;
					tempList = CollectionUtils.immutableRemove(this.nodeConfigs, i);
					break;
				}
			}
			
			if (tempList != null) {
				return new Config(CollectionUtils.immutableAdd(tempList,
						replacePosition, nodeConfig));
			} else {
				return this;
			}
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof Config)) {
				return false;
			}
			Config c = (Config) obj;
			return Objects.equals(this.nodeConfigs, c.nodeConfigs);
		}

		public int hashCode() {
			return this.nodeConfigs.hashCode();
		}
	}

	/**
	 * Immutable settings of one node. The two set methods return copies with one field changed.
	 */
	public static class NodeConfig {

		private final NodeId nodeId;
		private final String name;
		private final Ipv4Address nodeAddress;
		private final boolean local;
		private final boolean shouldStart;

		public NodeConfig(NodeId nodeId, String name, Ipv4Address nodeAddress,
				boolean local, boolean shouldStart) {
			if (nodeId == null) {
				throw new IllegalArgumentException("nodeId is null");
			}
			if (name == null) {
				throw new IllegalArgumentException("name is null");
			}
			this.nodeId = nodeId;
			this.name = name;
			this.nodeAddress = nodeAddress;
			this.local = local;
			this.shouldStart = shouldStart;
		}

		public NodeId getNodeId() {
			return this.nodeId;
		}

		public String getName() {
			return this.name;
		}

		public boolean isLocal() {
			return this.local;
		}

		public boolean isShouldStart() {
			return this.shouldStart;
		}

		public Ipv4Address getAddress() {
			return nodeAddress;
		}

		/**
		 * For a local node the argument is ignored and the copy has a null address.
		 * removeLocalNodeIpAddress and setNodeAddress both rely on this.
		 */
		public NodeConfig setNodeAddress(Ipv4Address nodeAddress) {
			if (this.local) {
				nodeAddress = null; // nodeAddress is irrelevant for local nodes
			}
			return new NodeConfig(this.nodeId, this.name, nodeAddress,
					this.local, this.shouldStart);
		}

		public NodeConfig setShouldStart(boolean shouldStart) {
			return new NodeConfig(this.nodeId, this.name, this.nodeAddress,
					this.local, shouldStart);
		}

		/**
		 * All five fields are compared, so a change only to shouldStart or to the address still
		 * makes Config.equals false.
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof NodeConfig)) {
				return false;
			}
			NodeConfig nc = (NodeConfig) obj;
			return Objects.equals(this.nodeId, nc.nodeId)
					&& Objects.equals(this.name, nc.name)
					&& Objects.equals(this.nodeAddress, nc.nodeAddress)
					&& this.local == nc.local
					&& this.shouldStart == nc.shouldStart;
		}

		public int hashCode() {
			return Objects.hash(this.nodeId, this.name, this.nodeAddress,
					this.local, this.shouldStart);
		}
	}

	// Watches the node registries and reports remote node state changes to the parent.
	private static class RemoteNodeMonitorActor extends AbstractActor {

		/**
		 * Gives the actor access to actorCallbackExecutor and notifyRemoteStateChanged.
		 */
		private final NodeManagerImpl parent;

		private RemoteNodeMonitorActor( NodeManagerImpl parent, ActorRef nodeRegistries ) {
			if( parent == null ) {
				throw new IllegalArgumentException("parent is null");
			}
			if( nodeRegistries == null ) {
				throw new IllegalArgumentException("nodeRegistries is null");
			}
			this.parent = parent;

			// The watch request is sent from the constructor, so the registry begins reporting as
			// soon as the actor exists. The first reply is expected to be a RegistryStateMsg.
			tell(nodeRegistries, new RegistryActor.WatchRegistryMsg(nextMsgId()));
		}

		public static Props props( NodeManagerImpl parent, ActorRef nodeRegistries ) {
			return Props.create( RemoteNodeMonitorActor.class, parent, nodeRegistries );
		}

		@Override
		protected boolean handleMsg( Object msg ) {

			// The first full snapshot marks every registered key STARTED. Registry keys are cast
			// to NodeId, and keys unknown to nodeMap are ignored later.
			if( msg instanceof RegistryActor.RegistryStateMsg ) {
				RegistryActor.RegistryStateMsg rsm = (RegistryActor.RegistryStateMsg) msg;
				for (Object key : rsm.getActorMap().keySet()) {
					final NodeId nodeId = (NodeId) key;
					// The update is handed to the serial executor, so the actor thread never waits
					// on stateLock, and the updates keep the order in which the messages arrived.
					parent.actorCallbackExecutor.execute( new Runnable() {
						public void run() {
							parent.notifyRemoteStateChanged(nodeId, NodeState.STARTED);
						}
					} );
				}
				return true;
			}

			if( msg instanceof RegistryActor.RegistrationAddedMsg ) {
				RegistryActor.RegistrationAddedMsg rm = (RegistryActor.RegistrationAddedMsg) msg;

				final NodeId nodeId = (NodeId) rm.getKey();
				parent.actorCallbackExecutor.execute( new Runnable() {
					public void run() {
						parent.notifyRemoteStateChanged(nodeId, NodeState.STARTED);
					}
				} );
				return true;
			}

			// A removed registration marks the node STOPPED. removeNode requires this state before
			// a remote node can be deleted.
			if( msg instanceof RegistryActor.RegistrationRemovedMsg ) {
				RegistryActor.RegistrationRemovedMsg rm = (RegistryActor.RegistrationRemovedMsg) msg;

				final NodeId nodeId = (NodeId)rm.getKey();
				parent.actorCallbackExecutor.execute( new Runnable() {
					public void run() {
						parent.notifyRemoteStateChanged(nodeId, NodeState.STOPPED);
					}
				} );
				return true;
			}

			// Any other message is reported as unhandled to AbstractActor.
			return false;
		}
	}

	/**
	 * Runs on actorCallbackExecutor. It updates the state of any known node, local or remote, and
	 * fires NODE_STATE_CHANGED, while unknown ids are ignored.
	 */
	private void notifyRemoteStateChanged(NodeId nodeId, NodeState state) {
		synchronized( stateLock ) {
			Node node = nodeMap.get(nodeId);
			if( node != null ) {
				node.setState(state);
				fireNodeStateChanged(node.getNodeInfo());
			}
		}
	}

}
