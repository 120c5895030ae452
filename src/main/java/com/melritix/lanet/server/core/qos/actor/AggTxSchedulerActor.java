/*
 * Runs repeating tasks by id on behalf of a requester actor. A ScheduleTaskMsg registers its id
 * and at once sends the requester a RunScheduledTaskMsg. When the requester answers, and the id is
 * still registered with a positive interval and a unit, the actor sends the same ScheduleTaskMsg
 * back to itself after the interval, which starts the next cycle. A CancelScheduledTaskMsg removes
 * the id and cancels its waiting timer, so the loop stops at the next answer or timer. Both maps
 * are private and are touched only in handleMsg and in the response callback.
 */
package com.melritix.lanet.server.core.qos.actor;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class AggTxSchedulerActor extends AbstractActor {

    private final ActorRef requester;

    /**
     * Maps each active id to the first ScheduleTaskMsg seen for it. A later message with the same
     * id leaves the stored entry as it is, but that later message is still run and rescheduled
     * with its own settings.
     */
    private final Map<String, ScheduleTaskMsg> scheduleTaskMsgMap = new HashMap<>();
    /**
     * Holds the waiting one-shot timer for each id, with at most one entry per id.
     */
    private final Map<String, Cancellable> cancelSet = new HashMap<>();

    private AggTxSchedulerActor(String name, ActorRef requester) {
        this.requester = requester;
    }

    public static Props props(String name, ActorRef requester) {
        return Props.create(AggTxSchedulerActor.class, name, requester);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof ScheduleTaskMsg) {
            ScheduleTaskMsg scheduleTaskMsg = (ScheduleTaskMsg) msg;

            String taskId = scheduleTaskMsg.getTaskId();
            // Stores only the first message for an id. The map acts as the "still active" flag
            // that the callback checks before it reschedules.
            if (scheduleTaskMsgMap.get(taskId) == null) {
                scheduleTaskMsgMap.put(taskId, scheduleTaskMsg);
            }

            // Runs at once on every ScheduleTaskMsg, including the ones the timer sends back to
            // this actor, so each timer firing is one run.
            scheduleTask(scheduleTaskMsg);
            return true;
        }

        if (msg instanceof CancelScheduledTaskMsg) {
            CancelScheduledTaskMsg cancelTaskMsg = (CancelScheduledTaskMsg) msg;

            String taskId = cancelTaskMsg.getTaskId();
            // Removing the id makes a response callback that is still pending skip rescheduling,
            // which ends a cycle already in flight.
            scheduleTaskMsgMap.remove(taskId);

            // Stops the timer if one is waiting. If there is none, for example while the first run
            // still awaits its answer, removing the id from the map is all that applies.
            Cancellable task = cancelSet.remove(taskId);
            if (task != null) {
                task.cancel();
            }

            return true;
        }

        // A ResultMsg is only logged and then treated as handled.
        if (msg instanceof ResultMsg) {
            ResultMsg<?> resultMsg = (ResultMsg<?>) msg;
            Result<?> result = resultMsg.getResult();

            logger.info("unexpected result: " + result.toString());
            return true;
        }

        return false;
    }

    private void scheduleTask(ScheduleTaskMsg scheduleTaskMsg) {
        String taskId = scheduleTaskMsg.getTaskId();
        // The outgoing message answers the schedule request's id and carries a fresh id, and the
        // callback below waits for the reply to that fresh id.
        int requestId = scheduleTaskMsg.getMsgId();
        int responseId = nextMsgId();

        tell(requester, new RunScheduledTaskMsg(responseId, requestId, taskId));

        // The callback fires on the requester's reply or on an Unreachable notice. The content of
        // the reply itself is not used.
        onResponseOrUnreachable(responseId, requester, new MsgProcessor() {
            @Override
            public void process(Object msg) throws Exception {

                // On Unreachable the cycle ends with no timer set, but the id stays registered in
                // the map.
                if (msg instanceof Unreachable) {
                    logger.error(String.format("Unable to run scheduled task! Requester is unreachable: UnreachableActor: " + requester));
                    return;
                }

                if (scheduleTaskMsgMap.get(taskId) == null) {
                    return;
                }

                long interval = scheduleTaskMsg.getInterval();
                TimeUnit intervalUnit = scheduleTaskMsg.getIntervalUnit();
                // A zero or negative interval, or a null unit as set by the four-argument
                // constructor, makes this a single run.
                if (interval > 0 && intervalUnit != null) {

                    FiniteDuration duration = Duration.create(interval, intervalUnit);
                    // Aligns the next run to a wall-clock boundary. The modulo uses milliseconds:
                    // with normalizeInterval 60000 and 15000 ms past a boundary, delay is 45000,
                    // created in milliseconds.
                    if (scheduleTaskMsg.isNormalize() && scheduleTaskMsg.getNormalizeInterval() > 0) {
                        long normalizeInterval = scheduleTaskMsg.getNormalizeInterval();

                        // wait until the next boundary of the normalize interval
                        long delay = normalizeInterval - (System.currentTimeMillis() % normalizeInterval);
                        duration = Duration.create(delay, TimeUnit.MILLISECONDS);
                    }

                    // Delivers the same ScheduleTaskMsg to this actor, with this actor as sender,
                    // so it goes back through handleMsg after the duration.
                    Cancellable cancellable = getContext().system().scheduler().scheduleOnce(
                            duration,
                            getSelf(),
                            scheduleTaskMsg,
                            getContext().dispatcher(),
                            getSelf());
                    // Replaces the timer stored for this id and cancels the one it replaces, so
                    // only one cycle remains per id.
                    Cancellable previous = cancelSet.put(taskId, cancellable);
                    if (previous != null) {
                        previous.cancel();
                    }
                }
            }
        });
    }

    /**
     * Asks for a task to be run by id. The interval, unit and normalize settings control the
     * repeat. The shorter constructors set the omitted repeat fields to zero, null and false.
     */
    public static final class ScheduleTaskMsg extends BasicRequestMsg {

        private final String taskId;

        private final long delay;
        private final TimeUnit delayUnit;

        private final long interval;
        private final TimeUnit intervalUnit;
        private final boolean normalize;
        private final long normalizeInterval;

        public ScheduleTaskMsg(int msgId, String taskId, long delay, TimeUnit delayUnit) {
            super(msgId);
            this.taskId = taskId;
            this.delay = delay;
            this.delayUnit = delayUnit;
            this.interval = 0L;
            this.intervalUnit = null;
            this.normalize = false;
            this.normalizeInterval = 0L;
        }

        public ScheduleTaskMsg(int msgId, String taskId, long delay, TimeUnit delayUnit, long interval, TimeUnit intervalUnit) {
            super(msgId);
            this.taskId = taskId;
            this.delay = delay;
            this.delayUnit = delayUnit;
            this.interval = interval;
            this.intervalUnit = intervalUnit;
            this.normalize = false;
            this.normalizeInterval = 0;
        }

        public ScheduleTaskMsg(int msgId, String taskId, long delay, TimeUnit delayUnit, long interval, TimeUnit intervalUnit, boolean normalize, long normalizeInterval) {
            super(msgId);
            this.taskId = taskId;
            this.delay = delay;
            this.delayUnit = delayUnit;
            this.interval = interval;
            this.intervalUnit = intervalUnit;
            this.normalize = normalize;
            this.normalizeInterval = normalizeInterval;
        }

        public String getTaskId() {
            return taskId;
        }

        public long getDelay() {
            return delay;
        }

        public TimeUnit getDelayUnit() {
            return delayUnit;
        }

        public long getInterval() {
            return interval;
        }

        public TimeUnit getIntervalUnit() {
            return intervalUnit;
        }

        public boolean isNormalize() {
            return normalize;
        }

        public long getNormalizeInterval() {
            return normalizeInterval;
        }
    }

    /**
     * Sent to the requester on each run. It carries the task id and answers the schedule request's
     * id.
     */
    public static final class RunScheduledTaskMsg extends BasicResponseMsg {

        private final String taskId;

        public RunScheduledTaskMsg(int msgId, int requestId, String taskId) {
            super(msgId, requestId);
            this.taskId = taskId;
        }

        public String getTaskId() {
            return taskId;
        }
    }

    /**
     * Stops the task with the given id. An unknown id changes nothing.
     */
    public static final class CancelScheduledTaskMsg extends BasicRequestMsg {

        private final String taskId;

        public CancelScheduledTaskMsg(int msgId, String taskId) {
            super(msgId);
            this.taskId = taskId;
        }

        public String getTaskId() {
            return taskId;
        }

    }
}
