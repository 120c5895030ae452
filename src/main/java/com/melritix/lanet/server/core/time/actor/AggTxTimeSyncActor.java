/*
 * Server-side half of the clock comparison: the actor keeps one repeating time request going to
 * each node reported as hosting the node time sync service, and checks every reply against the
 * server's clock. The helper actor reports the service being added or removed on a node, which
 * starts or cancels that node's schedule. Each scheduled run sends the server's current time, and
 * the node's AggRxTimeSyncActor answers with its own time. Out-of-sync replies are always logged,
 * while the shared lastAdvisorySentTime limits advisories to all users to one per day across all
 * nodes. postStop cancels every schedule and stops watching the service.
 */
package com.melritix.lanet.server.core.time.actor;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.advisory.actor.AggTxAdvisoryForwarderActor;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class AggTxTimeSyncActor extends AbstractActor {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String TIME_SYNC_ADVISORY_TITLE = "Server and node time out of sync";
    /**
     * Filled with the node name, the difference rounded down to whole seconds, and both times
     * rendered by dateFormatter.
     */
    private static final String TIME_DIFF_INFO = "System clock time is out-of-sync between the Server and Node %s.  "
            + "The system clocks differ by approximately %s (the Server's reported system time is %s, "
            + "while the Node's reported system time is %s).";
    /**
     * Appended to the difference text only for the advisory; the log line leaves it out.
     */
    private static final String PROBLEM_EXPLANATION = "  As a deployment requirement, it is important for "
            + "for the system clock to stay in sync between the server and the node, therefore the system times for the "
            + "server and all nodes should be synchronized to a reliable source on the network.  If this requirement is not "
            + "met, critical application features which depend on a stable clock (such as but not limited to data collection "
            + "and reporting) will behave unreliably or produce inaccurate output.";

    private final ActorRef aggTxAdvisoryForwarder;
    private final ActorRef aggTxHelperActor;
    /**
     * Identifies the node-side service this actor asks the helper to watch, and in postStop to
     * unwatch.
     */
    private final ActorId nodeTimeSyncActorId;
    private final TimeService timeService;
    private final NodeManager nodeManager;
    /**
     * Period between requests to each node; the first request goes out immediately.
     */
    private final FiniteDuration checkInterval;
    private final long timeDiffThresholdMillis;
    private final TimeIntervalFormat timeDiffFormatter = new TimeIntervalFormat();
    /**
     * Renders epoch milliseconds in the server's default time zone, with the zone shown at the
     * end.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss z")
            .withZone(ZoneId.systemDefault());

    /**
     * key == NodeId, value == TimeSyncRequest scheduler's canceller
     */
    private final Map<NodeId, Cancellable> nodeToscheduleCanceller = new HashMap<>();

    /**
     * This actor may receive frequent time sync replies from many Nodes, so just
     * send one advisory per day to signal the issue and
     * prevent the admin's inbox from being flooded
     */
    private Instant lastAdvisorySentTime;


    /**
     * Runs when Akka creates the actor, so the watch request goes out once per actor instance,
     * including a restarted one. lastAdvisorySentTime starts at the epoch, so the first
     * out-of-sync reply qualifies for an advisory.
     */
    private AggTxTimeSyncActor(
            ActorRef aggTxHelperActor,
            ActorRef aggAdvisoryForwarder,
            ActorId nodeTimeSyncActorId,
            TimeService timeService,
            NodeManager nodeManager,
            long checkIntervalMillis,
            long timeDiffThresholdMillis) {

        this.timeService = timeService;
        this.nodeManager = nodeManager;
        this.aggTxAdvisoryForwarder = aggAdvisoryForwarder;
        this.aggTxHelperActor = aggTxHelperActor;
        this.nodeTimeSyncActorId = nodeTimeSyncActorId;
        this.checkInterval = Duration.create(checkIntervalMillis, TimeUnit.MILLISECONDS);
        this.timeDiffThresholdMillis = timeDiffThresholdMillis;
        lastAdvisorySentTime = Instant.ofEpochMilli(0);

        // Ask the helper actor to notify this actor when the node time sync service is added or removed on a node
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), nodeTimeSyncActorId));
    }


    /**
     * Checks the arguments before building the Props; timeDiffthresholdMillis becomes the
     * constructor's timeDiffThresholdMillis.
     */
    public static Props props(
                            ActorRef aggTxHelperActor,
                            ActorRef aggAdvisoryForwarder,
                            ActorId nodeTimeSyncActorId,
                            TimeService timeService,
                            NodeManager nodeManager,
                            long checkIntervalMillis,
                            long timeDiffthresholdMillis) {

        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(aggAdvisoryForwarder);
        ValidationUtils.checkNull(nodeTimeSyncActorId);
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNegative(checkIntervalMillis);
        ValidationUtils.checkNegative(timeDiffthresholdMillis);

        return Props.create(
                AggTxTimeSyncActor.class,
                aggTxHelperActor,
                aggAdvisoryForwarder,
                nodeTimeSyncActorId,
                timeService,
                nodeManager,
                checkIntervalMillis,
                timeDiffthresholdMillis
                );
    }


    @Override
    protected boolean handleMsg(Object msg) {
        // Terminated is consumed with no effect.
        if (msg instanceof Terminated) {
            return true;

        } else if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg serviceAddedMsg = (AggTxHelperActor.ServiceAddedMsg)msg;
            // The service reference from the helper becomes the target of that node's scheduled
            // requests.
            scheduleTimeSyncRequestToNode(serviceAddedMsg.getService(), serviceAddedMsg.getNodeId());
            return true;

        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            // The node no longer hosts the service so no need to continue sending it requests
            AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg)msg;
            unscheduleTimeSyncRequest(serviceRemovedMsg.getNodeId());
            return true;

        } else if (msg instanceof AggRxTimeSyncActor.ServerNodeTimePairMsg) {
            // A node responding with its current time in response to a node time request sent by this actor
            AggRxTimeSyncActor.ServerNodeTimePairMsg serverNodeTimePair = (AggRxTimeSyncActor.ServerNodeTimePairMsg)msg;
            // Replies from every node go through this handler and so share the single daily
            // advisory limit.
            checkTimeSynchronization(serverNodeTimePair);
            return true;

        } else {
            // Other message types yield false.
            return false;
        }
    }


    @Override
    public void postStop() throws Exception {
        // Stops every node's schedule, so no Runnable keeps sending requests on behalf of a
        // stopped actor.
        for (Cancellable cancellable : nodeToscheduleCanceller.values()) {
            cancellable.cancel();
        }
        // Unwatching lets a restarted instance, which watches again, be told of the nodes again.
        tell(aggTxHelperActor, new AggTxHelperActor.UnwatchServiceMsg(nextMsgId(), nodeTimeSyncActorId));
        super.postStop();
    }


    /**
     * Schedules periodic time sync requests to the specified node's service.
     */
    private void scheduleTimeSyncRequestToNode(ActorRef service, NodeId nodeId) {
        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(nodeId);

        // Duration.Zero sends the first request immediately, then one every checkInterval. The
        // requests run on the dispatcher's threads rather than inside message handling, and the
        // Runnable reads only final fields and the captured arguments. Each run looks up the node
        // name again through nodeManager, for the log line.
        Cancellable cancellable = context().system().scheduler().schedule(Duration.Zero(), checkInterval, new Runnable() {
            @Override
            public void run() {
                String nodeName = nodeManager.getNodeInfo(nodeId).getName();
                LOGGER.info(String.format("Sending time sync request to the node [%s]", nodeName));
                // The node time, id and name are filled in by the node's reply
                AggRxTimeSyncActor.ServerNodeTimePairMsg serverNodeTimePair = new AggRxTimeSyncActor.ServerNodeTimePairMsg(timeService.getCurrentTimeMillis(), 0, null, null);
                // Only the server's send time matters in this request. The node's reply returns it
                // unchanged, so the round trip can be measured without this actor keeping any
                // per-request state.
                tell(service, serverNodeTimePair);
            }
        }, context().dispatcher());

        // Keyed by node, so a later ServiceRemovedMsg can find and cancel this schedule; put
        // replaces any existing entry for the same node.
        nodeToscheduleCanceller.put(nodeId, cancellable);
    }


    /**
     * An unknown node id finds no canceller, so nothing is cancelled and the remove has no effect.
     */
    private void unscheduleTimeSyncRequest(NodeId nodeId) {
        ValidationUtils.checkNull(nodeId);
        Cancellable scheduleCancellable = nodeToscheduleCanceller.get(nodeId);

        if (scheduleCancellable != null) {
            scheduleCancellable.cancel();
        }

        nodeToscheduleCanceller.remove(nodeId);
    }


    private void checkTimeSynchronization(AggRxTimeSyncActor.ServerNodeTimePairMsg serverNodeTimePair) {
        ValidationUtils.checkNull(serverNodeTimePair);

        long serverCurrentTime = timeService.getCurrentTimeMillis();
        long serverMessageSentTime = serverNodeTimePair.getServerMessageSentTime();
        // Travel time is the full round trip on the server clock, from send to receipt of the
        // reply. Example with a 5,000 ms threshold: a send at 1,000,000 and a reply at 1,000,200
        // give 200, so the node time passes only when strictly between 995,000 and 1,005,200. Both
        // 994,000 and exactly 995,000 count as out of sync.
        long totalTravelTime = serverCurrentTime - serverMessageSentTime;

        // The node's time when it received the server's request
        long receivedNodeCurrentTime = serverNodeTimePair.getNodeCurrentTime();

        // The node's clock is behind by more than the allowed difference, or it is ahead
        // by more than the allowed difference plus the round trip time of the request
        if (serverMessageSentTime - timeDiffThresholdMillis >= receivedNodeCurrentTime
                || receivedNodeCurrentTime >= serverMessageSentTime + timeDiffThresholdMillis + totalTravelTime) {
            // The reported difference ignores travel time: it is the node's time minus the
            // server's send time, made positive.
            long differenceInTime = Math.abs(receivedNodeCurrentTime - serverMessageSentTime);
            String nodeName = serverNodeTimePair.getNodeName();
            // Whole seconds only: the remainder modulo 1000 is removed, so 6,450 ms is formatted
            // as 6,000 ms.
            String timeDifferenceInfo = String.format(TIME_DIFF_INFO,
                    nodeName,
                    timeDiffFormatter.format(differenceInTime - (differenceInTime % 1000)),  // Chop off the milliseconds
                    dateFormatter.format(Instant.ofEpochMilli(serverMessageSentTime)),
                    dateFormatter.format(Instant.ofEpochMilli(receivedNodeCurrentTime)));

            // Every out-of-sync reply is logged, whether or not an advisory follows.
            LOGGER.error(timeDifferenceInfo);

            // Send advisories to all users only once a day,
            // tagged with the id of the node being reported
            if (Instant.now().isAfter(lastAdvisorySentTime.plus(1, ChronoUnit.DAYS))) {
                // The day is measured with Instant.now, the system clock, not with timeService. A
                // second node found out of sync within the same day is only logged.
                tell(aggTxAdvisoryForwarder, new AggTxAdvisoryForwarderActor.ForwardAdvisoryMsg(nextMsgId(),
                        AdvisoryParamsBuilder
                        .create(TIME_SYNC_ADVISORY_TITLE, timeDifferenceInfo + PROBLEM_EXPLANATION)
                        .asDurable()
                        .asError()
                        .finish(),
                        AdvisoryForwarder.Type.ALL_USERS,
                        serverNodeTimePair.getNodeId()
                        ));

                // Set after the tell, so the next advisory can go out only when more than one day
                // has passed from this point.
                lastAdvisorySentTime = Instant.now();
            }
        }
    }
}
