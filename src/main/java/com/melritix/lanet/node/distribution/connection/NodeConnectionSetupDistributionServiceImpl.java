/*
 * Runs CLI connection tests on a thread pool and reports each outcome to registered listeners
 * rather than through the return value. process accepts only NodeCliConnectionTestRequest. When
 * every device serial in the request is known to the config manager, process builds a
 * TestCliConnectionTask, wraps it, records the wrapper in processCancelMap and submits it. process
 * then returns an empty list at once. The wrapper converts task exceptions into a failure result,
 * removes its own map entry and fires resultsFired. cancelRequest and handleServerRemoved cancel
 * wrappers through the map, and a wrapper cancelled before it starts fires an empty result instead
 * of running.
 */
package com.melritix.lanet.node.distribution.connection;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.tech.nodedistro.ExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.NodeServiceDistributionService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the node distrubtion service for the Node Connection Setup
 *
 */
public class NodeConnectionSetupDistributionServiceImpl extends NodeServiceDistributionService implements NodeConnectionSetupDistributionService
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Request ID to wrapped task, so cancelRequest and handleServerRemoved can reach it. Entries
	 * leave through those two methods or when the task finishes.
	 */
	private final Map<UUID, Cancellable<?>> processCancelMap = new ConcurrentHashMap<>();

	/**
	 * Listeners added with addListener receive resultsFired calls made on getDispatchingProxy().
	 */
	private final EventDispatcher<NodeConnectionSetupDistributionService.AsyncConnectionSetupResultsListener> listeners
		= EventDispatcher.makeDispatcher(NodeConnectionSetupDistributionService.AsyncConnectionSetupResultsListener.class);
	
	private final ServerSettings serverSettings;
	private final SdfConfigManager configManager;
	private final AlertsManager alertsManager;
	
	/**
	 * A cached pool creates threads as needed and reuses idle ones, so concurrent tests each get a
	 * thread without a fixed limit.
	 */
	private final ExecutorService taskExecutor;
	
	/**
	 * Constructs a new NodeConnectionSetupDistributionServiceImpl
	 * @param serverSettings Server settings to be used for the connection
	 * @param configManager Config manager used to look up the requested devices
	 * @param alertsManager Used to submit alerts for the responses
	 */
	public NodeConnectionSetupDistributionServiceImpl(ServerSettings serverSettings, SdfConfigManager configManager, AlertsManager alertsManager)
	{
		ValidationUtils.checkNull(serverSettings);
		ValidationUtils.checkNull(configManager);
		ValidationUtils.checkNull(alertsManager);
		ThreadFactory threadFactory = new SequentialNameThreadFactory(getClass().getSimpleName() + " Task Executor");
		taskExecutor = Executors.newCachedThreadPool(threadFactory);
		this.serverSettings = serverSettings;
		this.configManager = configManager;
		this.alertsManager = alertsManager;
	}

	@Override
	public void handleServerAdded()
	{
		// Nothing to do
	}

	/**
	 * Cancels each wrapper. A wrapper that finishes meanwhile removes itself with remove(key,
	 * value), which does not disturb this loop on a ConcurrentHashMap.
	 */
	@Override
	public void handleServerRemoved()
	{
		// Cancel all outstanding tasks
		for (Cancellable<?> cancellable : processCancelMap.values())
		{
			cancellable.cancel();
		}
		processCancelMap.clear();
	}

	@Override
	public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest)
	{
		return process(requestId, nodeRequest, (NodeProcessingProgressListener)null);
	}

	@Override
	public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener)
	{
		try
		{
			// A null request also lands here, and the getClass() call then throws a
			// NullPointerException. The catch below turns either exception into an
			// ExceptionNodeResult.
			if (!(nodeRequest instanceof NodeCliConnectionTestRequest))
			{
				throw new IllegalArgumentException("NodeRequest type of " + nodeRequest.getClass() + " not currently supported.");
			}
			logDebugMessage(() -> "Processing NodeCliConnectionTestRequest with requestId=" + requestId.toString());
			
			NodeCliConnectionTestRequest request = (NodeCliConnectionTestRequest)nodeRequest;
			
			return processRequest(requestId, request);
		}
		catch (Exception e)
		{
			LOGGER.error("", e);
			logDebugMessage(() -> "An exception occurred while processing request " + nodeRequest + " with requestId=" + requestId.toString() + ": " + e);
			// Failures come back as a single ExceptionNodeResult instead of being thrown to the
			// caller.
			return Collections.<NodeResult>singleton(new ExceptionNodeResult(e));
		}
	}
	
	private Collection<NodeResult> processRequest(UUID requestId, NodeCliConnectionTestRequest request) throws Exception
	{
		
		// If any serial is unknown, nothing is submitted, the empty list is returned and no
		// resultsFired ever follows for this requestId.
		if (configManager.getDeviceSerials().containsAll(request.getDeviceSerials()))
		{
			// Only the first serial is used; NodeCliConnectionTestRequest always holds exactly
			// one.
			DeviceId deviceId = CliLoggerUtils.getDeviceId(request.getDeviceSerials().get(0), configManager, request.getCliConnectionInfo());

			Cancellable<Collection<NodeResult>> cancelable = new TestCliConnectionTask(deviceId, request.getCliConnectionInfo(), serverSettings, alertsManager);
			cancelable = getAsyncCancelableWrapper(requestId, cancelable);
			// The wrapper is stored before it is submitted, so a task that finishes at once still
			// finds its own entry to remove. Storing it after submission could leave a stale entry
			// behind.
			processCancelMap.put(requestId, cancelable);
			taskExecutor.submit(cancelable);
		}
		// Always empty; the real results arrive through resultsFired.
		return Collections.emptyList();
		
	}
	
	private Cancellable<Collection<NodeResult>> getAsyncCancelableWrapper(final UUID requestId, final Cancellable<Collection<NodeResult>> cancelable)
	{
		return new Cancellable<Collection<NodeResult>>()
		{
			// volatile because cancel runs on a caller's thread while call runs on a pool thread.
			private volatile boolean canceled = false;
			
			@Override
			public void cancel()
			{
				canceled = true;
				cancelable.cancel();
			}

			@Override
			public Collection<NodeResult> call() throws Exception
			{
				if (!canceled)
				{
					Collection<NodeResult> nodeResults = null;
					try
					{
						nodeResults = cancelable.call();
					}
					catch (Exception e)
					{
						LOGGER.error("An error occurred while setting up a device connection", e);
						// For example, an IOException("timeout") from the task becomes a single
						// failure result whose reason is "timeout".
						nodeResults = Collections.singletonList(NodeConnectionTestResult.createFailureResult(e.getMessage()));
					}
					// The two-argument remove deletes the entry only while it still maps to this
					// wrapper, so a later request reusing the same UUID keeps its entry.
					processCancelMap.remove(requestId, this);
					logDebugMessage(() -> "Sending process() response for request with ID " + requestId);
					listeners.getDispatchingProxy().resultsFired(requestId, nodeResults);
					return nodeResults;
				}
				else
				{
					// Listeners still get a (empty) result for a cancelled request, so anything
					// waiting on that UUID is released.
					Collection<NodeResult> nodeResults = Collections.emptyList();
					listeners.getDispatchingProxy().resultsFired(requestId, nodeResults);
					return nodeResults;
				}
			}
		};
	}
	
	private void logDebugMessage(Supplier<String> message)
	{
		// Debug logging is disabled
	}

	@Override
	public void cancelRequest(UUID requestId, NodeRequest nodeRequest)
	{
		logDebugMessage(() -> "Canceling request " + nodeRequest + " with requestId=" + requestId.toString());
		// Removal comes first, so the wrapper is cancelled once even if cancelRequest is called
		// twice.
		Cancellable<?> cancelable = processCancelMap.remove(requestId);
		
		if (cancelable != null)
		{
			cancelable.cancel();
		}
		else
		{
			logDebugMessage(() -> "Cannot cancel request " + nodeRequest + " with requestId=" + requestId.toString() + " because it is missing from the map");
		}
	}

	@Override
	public void addListener(AsyncConnectionSetupResultsListener listener)
	{
		listeners.addListener(listener);
		logDebugMessage(() -> "addListener() invoked");
	}

	@Override
	public void removeListener(AsyncConnectionSetupResultsListener listener)
	{
		listeners.removeListener(listener);
		logDebugMessage(() -> "removeListener() invoked");
	}
	
	public void shutDown()
	{
		// Interrupts running tests and stops the pool; the map and the listeners are left as they
		// are.
		taskExecutor.shutdownNow();
	}
}
