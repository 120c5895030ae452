/*
 * Keeps a MongoDB history of the periods in which each node was running. A NODE_STATE_CHANGED
 * event to STARTED inserts a document with an open end time, STOPPED fills in that end time, and
 * NODE_REMOVED deletes all of the node's documents. The in-memory map ties each node to the id of
 * its open document and a last-seen time. A background task refreshes lastUpdatedTime once a
 * minute, so on startup the constructor can close documents left open by an earlier run at their
 * last refreshed time. The event handler holds the object's lock, and the timer task copies the
 * map under that same lock before it works on it.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.concurrent.FixedNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.server.audit.MongoDuplicateKeyException;
import com.melritix.lanet.server.node.status.HistoricalNodeStatusDocument;
import com.melritix.lanet.server.node.status.HistoricalNodeStatusDto;
import com.melritix.lanet.server.rest.responses.ResponseUtils;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import java.time.Instant;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HistoricalNodeStatusTrackingManager implements NodeManagerListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ID = "_id";
    private static final String NODE_ID_FIELD = "nodeId";
    private static final String START_TIME_FIELD = "startTime";
    private static final String END_TIME_FIELD = "endTime";
    private static final String LAST_UPDATED_TIME_FIELD = "lastUpdatedTime";
    /**
     * With random UUID ids a duplicate is unlikely, so three attempts bound the loop without
     * looping forever.
     */
    private static final int MAX_INSERT_ATTEMPTS = 3;//Max number of insert should be attempted incase of duplicate key
    // exceptions
    public static final int ONE_MINUTE_IN_MILLIS = 60 * 1000;
    private final NodeManager nodeManager;
    private final MongoCollection<HistoricalNodeStatusDocument> nodeHistoricalStatusCollection;
    /**
     * A key mapped to null marks a known node with no open document, and the timer task skips such
     * nodes. A pair holds the open document's id and the time the node was last seen started.
     */
    private final Map<NodeId, MutablePair<String, Instant>> nodeIdStringMap;

    public HistoricalNodeStatusTrackingManager(NodeManager nodeManager,
                                               MongoCollection<HistoricalNodeStatusDocument> nodeHistoricalStatusCollection) {
        this.nodeIdStringMap = new HashMap<>();

        ValidationUtils.checkAllNull(nodeManager, nodeHistoricalStatusCollection);
        this.nodeManager = nodeManager;
        this.nodeHistoricalStatusCollection = nodeHistoricalStatusCollection;

        // Every node the manager knows of starts with no open entry, so a node that is already
        // running gets a new document only on its next STARTED event.
        this.nodeManager.getNodeIds().forEach((nodeId) -> this.nodeIdStringMap.put(nodeId, null));
        FindIterable<HistoricalNodeStatusDocument> nodeHistoricalStatusDocuments =
                this.nodeHistoricalStatusCollection.find(Filters.eq(END_TIME_FIELD, null));
        // Documents still open from an earlier run are closed at their last refreshed time. For
        // example, a record last touched at 10:14 gets endTime 10:14, however long the server was
        // down.
        for (HistoricalNodeStatusDocument historicalNodeStatusDocument : nodeHistoricalStatusDocuments) {
            Instant lastUpdatedTime = historicalNodeStatusDocument.getLastUpdatedTime();
            updateNodeDownEntry(historicalNodeStatusDocument.getId(), lastUpdatedTime);
        }

        LocalTime now = LocalTime.now();
        ScheduledExecutorService executorService =
                Executors.newSingleThreadScheduledExecutor(new FixedNameThreadFactory(this.getClass().getSimpleName()));
        // The first run is aligned to the next whole minute. At 10:15:42.300 the delay is 17,700
        // ms, and each later run follows 60,000 ms after it. The executor is kept only by this
        // schedule.
        executorService.scheduleAtFixedRate(this::updateLastUpdatedTimeForAllActiveNode,
                now.until(now.plusMinutes(1).truncatedTo(ChronoUnit.MINUTES), ChronoUnit.MILLIS),
                ONE_MINUTE_IN_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    public Map<String, List<HistoricalNodeStatusDto>> getNodesHistoricalStatusData() {
        // Sorting by start time, newest first, before grouping leaves each node's list in
        // newest-first order, because entries are appended in the order they are read.
        FindIterable<HistoricalNodeStatusDocument> nodeHistoricalStatusDocuments =
                nodeHistoricalStatusCollection.find().sort(Sorts.descending(START_TIME_FIELD));
        Map<String, List<HistoricalNodeStatusDto>> nodeIdToHistoricalStatusMap = new HashMap<>();

        for (HistoricalNodeStatusDocument historicalNodeStatusDocument : nodeHistoricalStatusDocuments) {
            HistoricalNodeStatusDto historicalNodeStatusDto = toNodeHistoricalStatusDto(historicalNodeStatusDocument);

            // Keys are the node ids' UUID strings, as produced by toNodeHistoricalStatusDto.
            if (!nodeIdToHistoricalStatusMap.containsKey(historicalNodeStatusDto.getNodeId())) {
                nodeIdToHistoricalStatusMap.put(historicalNodeStatusDto.getNodeId(), new ArrayList<>());
            }

            nodeIdToHistoricalStatusMap.get(historicalNodeStatusDto.getNodeId()).add(historicalNodeStatusDto);
        }

        return nodeIdToHistoricalStatusMap;
    }

    private HistoricalNodeStatusDto toNodeHistoricalStatusDto(
            HistoricalNodeStatusDocument historicalNodeStatusDocument) {
        ValidationUtils.checkNull(historicalNodeStatusDocument);
        // An open document has no end time, so endTime stays null in the DTO rather than being
        // formatted.
        String endTime = historicalNodeStatusDocument.getEndTime() != null ?
                ResponseUtils.convertToStandardTime(historicalNodeStatusDocument.getEndTime()) : null;
        return new HistoricalNodeStatusDto(historicalNodeStatusDocument.getNodeId().getUuid().toString(),
                ResponseUtils.convertToStandardTime(historicalNodeStatusDocument.getStartTime()),
                endTime, ResponseUtils.convertToStandardTime(historicalNodeStatusDocument.getLastUpdatedTime()));
    }

    private void updateNodeDownEntry(String id, Instant endTime) {
        ValidationUtils.checkAllNull(id, endTime);
        // Only the end time is changed; the returned document is not used.
        this.nodeHistoricalStatusCollection.findOneAndUpdate(Filters.eq(ID, id), Updates.set(END_TIME_FIELD,
                endTime), new FindOneAndUpdateOptions().returnDocument(ReturnDocument.BEFORE));
    }

    private void insertNodeStatusDocument(HistoricalNodeStatusDocument historicalNodeStatusDocument)
            throws MongoDuplicateKeyException {
        ValidationUtils.checkNull(historicalNodeStatusDocument);
        try {
            this.nodeHistoricalStatusCollection.insertOne(historicalNodeStatusDocument);
            LOGGER.debug(String.format(
                    "New node status entry successfully inserted into MongoDB: %s", historicalNodeStatusDocument));
        } catch (MongoWriteException e) {
            final String exceptionDetails = "Exception inserting Activity. Activity being inserted: " +
                    historicalNodeStatusDocument;
            // Only duplicate-key errors reach the caller, which can then retry with a new id.
            // Other write errors are logged and swallowed, so the caller goes on as if the insert
            // had succeeded.
            if (e.getError().getCategory() == ErrorCategory.DUPLICATE_KEY) {
                throw new MongoDuplicateKeyException(historicalNodeStatusDocument.getId(), exceptionDetails);
            } else {
                LOGGER.error(exceptionDetails, e);
            }
        }
    }

    private void updateLastUpdatedTimeForAllActiveNode() {
        final Instant currentTime = Instant.now();
        final Map<NodeId, MutablePair<String, Instant>> nodeIdStringMapSnapshot;
        synchronized (this) {
            // nodeManagerEvent holds this same lock while it changes the map, so iterating over
            // the copy avoids concurrent modification of the HashMap. The pairs are shared with
            // the live map, not copied.
            nodeIdStringMapSnapshot = new HashMap<>(this.nodeIdStringMap);
        }
        nodeIdStringMapSnapshot.forEach((nodeId, idToLastUpdatedTimePair) -> {
            if (idToLastUpdatedTimePair != null) {
                NodeInfo nodeInfo = this.nodeManager.getNodeInfo(nodeId);
                // The in-memory last-seen time moves only while the node reports STARTED, and a
                // node the manager no longer returns is skipped here.
                if (nodeInfo != null && nodeInfo.getState() == NodeState.STARTED) {
                    idToLastUpdatedTimePair.setSecond(currentTime);
                }

                // The document's lastUpdatedTime is written for each node with an open entry,
                // whatever state was reported above.
                nodeHistoricalStatusCollection.findOneAndUpdate(Filters.eq("_id", idToLastUpdatedTimePair.getFirst())
                        , Updates.set(LAST_UPDATED_TIME_FIELD, currentTime),
                        new FindOneAndUpdateOptions().returnDocument(ReturnDocument.BEFORE));
            }
        });

    }

    @Override
    public synchronized void nodeManagerEvent(NodeManagerEvent event) {
        final Instant currentTime = Instant.now();
        //For each node, an entry is inserted in MongoDB when the node is started,
        //its end time is set when the node is stopped, and its entries are deleted when the node is removed.
        if (event.getType() == NodeManagerEvent.Type.NODE_STATE_CHANGED) {
            if (event.getNodeInfo().getState() == NodeState.STARTED) {
                //Ignore nodes that already have an active status entry
                if (nodeIdStringMap.get(event.getNodeInfo().getNodeId()) != null) {
                    // A repeated STARTED event for a node that is already running would otherwise
                    // open a second, overlapping period.
                    return;
                }

                String id = UUID.randomUUID().toString();
                // Start and last-updated times are both the event time, and the null end time
                // marks the period as open.
                HistoricalNodeStatusDocument historicalNodeStatusDocument = new HistoricalNodeStatusDocument(id,
                        event.getNodeInfo().getNodeId(), currentTime, null, currentTime);
                int insertAttempt = 0;
                //Retry the insertion of historical status for a max of three times incase of a key duplication.
                for (; insertAttempt < MAX_INSERT_ATTEMPTS; ++insertAttempt) {
                    try {
                        //insert element in mongoDB
                        this.insertNodeStatusDocument(historicalNodeStatusDocument);
                        break;
                    } catch (MongoDuplicateKeyException e) {
                        //set a new id for the status document
                        id = UUID.randomUUID().toString();
                        historicalNodeStatusDocument.setId(id);
                        LOGGER.warn(String.format("Node status Insert command failed in %s attempts. %s",
                                insertAttempt + 1, e.getMessage()));
                    }
                }

                // After the loop, insertAttempt is the number of duplicate-key failures. A value
                // of 0 means the first insert worked, 1 or 2 means it worked on the second or
                // third try, and 3 means every try failed.
                if (insertAttempt == MAX_INSERT_ATTEMPTS) {
                    LOGGER.warn(String.format("Node status Insert command failed in %s attempts " +
                                    "due to duplicate id: %s. %s", MAX_INSERT_ATTEMPTS,
                            historicalNodeStatusDocument.getId(), historicalNodeStatusDocument));
                } else if (insertAttempt != 0) {
                    LOGGER.info(String.format("Node status inserted in MongoDB in %s attempts. %s",
                            insertAttempt, historicalNodeStatusDocument));
                }

                MutablePair<String, Instant> nodeLastUpdatedTimePair = new MutablePair<>();
                nodeLastUpdatedTimePair.setFirst(id);
                nodeLastUpdatedTimePair.setSecond(currentTime);
                // The id kept here is the document's final id, since each retry replaced both the
                // local variable and the document's id.
                nodeIdStringMap.put(event.getNodeId(), nodeLastUpdatedTimePair);
            } else if (event.getNodeInfo().getState() == NodeState.STOPPED) {
                MutablePair<String, Instant> nodeLastUpdatedTimePair = this.nodeIdStringMap.get(event.getNodeInfo().getNodeId());
                if (nodeLastUpdatedTimePair != null) {
                    updateNodeDownEntry(nodeLastUpdatedTimePair.getFirst(), currentTime);
                }

                // The key is kept with a null value rather than removed, so a later STARTED event
                // opens a new document.
                this.nodeIdStringMap.put(event.getNodeInfo().getNodeId(), null);
            }
        } else if (event.getType() == NodeManagerEvent.Type.NODE_REMOVED) {
            // All history for the node is deleted, open and closed documents alike.
            this.nodeHistoricalStatusCollection.deleteMany(Filters.eq(NODE_ID_FIELD, event.getNodeId()));
        }
    }
}
