/*
 * Benchmarks three PropNodeStore variants by timing the same sequence of tree operations against
 * each. Each StoreFactory builds a fresh store over a new empty PropNodeImpl root. Each Op goes to
 * store.perform as a PropNodeOp: the first Op fills the tree and the later ones read or rewrite
 * it. main makes an unlogged warm-up pass per store, then a logged pass that reports each Op's
 * wall time in milliseconds. The three nested stores differ only in what their sessions do around
 * a transaction: nothing, delegate to a TransactionalPropNode, or replay a journal.
 */
package com.melritix.commons.propnode;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.propnode.store.AbstractPropNodeStore;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.propnode.store.Session;
import com.melritix.commons.propnode.store.SingleTxSession;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings( {"ForLoopReplaceableByForEach", "FieldCanBeLocal"} )
public class PropNodePerf {

    private static final Logger LOGGER = LogManager.getLogger();

    // Sessions of this store hand out the root itself, with no transaction work around the Ops.
    private static final StoreFactory BASIC_STORE_FACTORY = new StoreFactory("BasicStore") {
        @Override
        public PropNodeStore create() throws Exception {
            return new DirectPropNodeStore(new PropNodeImpl("root"));
        }
    };

    private static final StoreFactory JOURNAL_STORE_FACTORY = new StoreFactory("JournalStore") {
        @Override
        public PropNodeStore create() throws Exception {
            return new JournalBasedPropNodeStore(new PropNodeImpl("root"));
        }
    };

    private static final StoreFactory TRANSACTIONAL_STORE_FACTORY = new StoreFactory("TransactionalStore") {
        @Override
        public PropNodeStore create() throws Exception {
            return new TransactionalPropNodeStore(new PropNodeImpl("root"));
        }
    };

    @SuppressWarnings( "PointlessArithmeticExpression" )
    private static final int ITERS = 5;
    // populate must stay first, because every later Op works on the tree it builds and each run
    // starts from an empty root. With depth 9, 4 children and 10 properties it makes (4^10 - 1) /
    // 3 = 349,525 nodes. Of these, 262,144 are leaves, and the tree holds 3,495,250 properties.
    private static final List<Op> OPS = Arrays.<Op>asList(
            populate(9, 4, 10),
            iter(ITERS, readAllProperties()),
            iter(ITERS, updateFirstLeafPropertyForFirstLeafNode()),
            iter(ITERS, updateFirstLeafProperty()),
            iter(ITERS, updateAllLeafProperties()),
            iter(ITERS, updateAllProperties())
    );

    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);

        // One warm-up pass per store; a value of zero skips warm-up entirely.
        @SuppressWarnings( { "ConstantComparison", "PointlessArithmeticExpression" } )
        int warmupIters = 1;

        List<StoreFactory> stores = Arrays.asList(
                BASIC_STORE_FACTORY,
                JOURNAL_STORE_FACTORY,
                TRANSACTIONAL_STORE_FACTORY
        );

        if (warmupIters > 0) {
            LOGGER.info("warming up...");

            // Warm-up passes log nothing, but each one still builds and fills its own store.
            for (StoreFactory storeFactory : stores) {
                run(storeFactory, OPS, warmupIters, false);
            }
        }

        LOGGER.info("running...");

        for (StoreFactory storeFactory : stores) {
            run(storeFactory, OPS, 1, true);
        }
    }

    // A new store is created for every iteration, so state from one pass never carries into the
    // next.
    private static void run(StoreFactory storeFactory, List<Op> ops, int iters, boolean showResults) throws Exception {
        for (int iter = 0; iter < iters; iter++) {
            if (showResults) {
                LOGGER.info(storeFactory.getName());
            }
            PropNodeStore store = storeFactory.create();
            run(store, ops, showResults);
        }
    }

    private static void run(PropNodeStore store, List<Op> ops, boolean showResults) throws Exception {
        for (Op op : ops) {
            // Only perform is timed. The collection requests and the sleep that follow fall
            // outside the measurement.
            long start = System.nanoTime();
            store.perform(op);
            long nanos = System.nanoTime() - start;

            if (showResults) {
                // For example, 1,234,567,890 ns is logged as 1,234.6 ms.
                LOGGER.info(String.format("%s completed in %,.1f ms", op.getName(), nanos / 1000000.0));
            }

            // Repeated collection requests and a one-second pause give the JVM a chance to clear
            // this Op's garbage before the next Op is timed.
            System.gc();
            System.gc();
            System.gc();

            //noinspection BusyWait
            Thread.sleep(1000);
        }

        if (showResults) {
            LOGGER.info("");
        }
    }

    // Names a store variant for the log and builds a new store on each create call.
    private static abstract class StoreFactory {

        private final String name;

        public StoreFactory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public abstract PropNodeStore create() throws Exception;
    }

    private static PropNode getRoot(PropNodeStore store) throws Exception {
        return store.perform(new PropNodeOp<PropNode>() {
            @Override
            public PropNode perform(PropNode root) throws Exception {
                return new PropNodeImpl(root);
            }
        });
    }

    // Adapts a void run(root) method to PropNodeOp<Void>, so Ops can be nested by iter and passed
    // to PropNodeStore.perform.
    private static abstract class Op implements PropNodeOp<Void> {

        private final String name;

        public Op(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public Void perform(PropNode root) throws Exception {
            run(root);
            return null;
        }

        public abstract void run(PropNode root) throws Exception;
    }

    // Each node gets its properties before its children, and depth counts the levels still to
    // build. A node reached at depth 0 gets properties but no children.
    private static Op populate(final int depth, final int children, final int properties) {
        return new Op("populate") {
            @Override
            public void run(PropNode root) throws Exception {
                populate(root, depth);
            }

            private void populate(PropNode node, int depth) {
                for (int i = 0; i < properties; i++) {
                    // Every node uses the same keys prop0 to prop(properties - 1), so the update
                    // Ops below rewrite keys that already exist.
                    node.putString("prop" + i, "value" + i);
                }

                if (depth > 0) {
                    for (int i = 0; i < children; i++) {
                        PropNode child = node.addChild("child" + i);
                        populate(child, depth - 1);
                    }
                }
            }
        };
    }

    // Repeats the inner op's run iters times inside one perform call, under a name such as
    // readAllProperties (5x). The inner op's own perform is never called.
    private static Op iter(final int iters, final Op op) {
        return new Op(String.format("%s (%sx)", op.getName(), iters)) {
            @Override
            public void run(PropNode root) throws Exception {
                for (int i = 0; i < iters; i++) {
                    op.run(root);
                }
            }
        };
    }

    // Walks the whole tree depth-first and reads every property by key through getString,
    // discarding the values.
    private static Op readAllProperties() {
        return new Op("readAllProperties") {
            @Override
            public void run(PropNode root) throws Exception {
                readAll(root);
            }

            private void readAll(PropNode node) {
                for (String key : node.getPropertyMap().keySet()) {
                    node.getString(key);
                }

                for (PropNode child : node.getChildren()) {
                    readAll(child);
                }
            }
        };
    }

    // Visits every leaf and rewrites one property on each, which is 262,144 writes per pass on the
    // populated tree.
    private static Op updateFirstLeafProperty() {
        return new Op("updateFirstLeafProperty") {
            @Override
            public void run(PropNode root) throws Exception {
                updateLeaves(root);
            }

            private void updateLeaves(PropNode node) {
                if (node.hasChildren()) {
                    for (PropNode child : node.getChildren()) {
                        updateLeaves(child);
                    }
                } else if (node.hasProperty()) {
                    // The key chosen is whichever one the property map iterates first, so it
                    // depends on that map's ordering.
                    String key = node.getPropertyMap().keySet().iterator().next();
                    node.putString(key, key + "value");
                }
            }
        };
    }

    // Follows only the first child at each level. One pass therefore writes a single property on
    // one leaf, nine levels below the root for the populated tree.
    private static Op updateFirstLeafPropertyForFirstLeafNode() {
        return new Op("updateFirstLeafPropertyForFirstLeafNode") {
            @Override
            public void run(PropNode root) throws Exception {
                updateLeaves(root);
            }

            private void updateLeaves(PropNode node) {
                if (node.hasChildren()) {
                    PropNode child = node.getChildren().iterator().next();
                    updateLeaves(child);
                } else if (node.hasProperty()) {
                    String key = node.getPropertyMap().keySet().iterator().next();
                    node.putString(key, key + "value");
                }
            }
        };
    }

    // Rewrites all properties on every leaf and leaves inner nodes alone: 262,144 leaves times 10
    // gives 2,621,440 writes per pass.
    private static Op updateAllLeafProperties() {
        return new Op("updateAllLeafProperties") {
            @Override
            public void run(PropNode root) throws Exception {
                updateLeaves(root);
            }

            private void updateLeaves(PropNode node) {
                if (node.hasChildren()) {
                    for (PropNode child : node.getChildren()) {
                        updateLeaves(child);
                    }
                } else {
                    // The keys are copied into a list first, so putString never runs while the
                    // property map's key set is being iterated. A leaf with no properties gives an
                    // empty list and no writes.
                    List<String> keys = new ArrayList<>(node.getPropertyMap().keySet());
                    for (String key : keys) {
                        node.putString(key, key + "value");
                    }
                }
            }
        };
    }

    // Rewrites every property of every node in pre-order, which is 3,495,250 writes per pass and
    // the widest update in the sequence.
    private static Op updateAllProperties() {
        return new Op("updateAllProperties") {
            @Override
            public void run(PropNode root) throws Exception {
                update(root);
            }

            private void update(PropNode node) {
                List<String> keys = new ArrayList<>(node.getPropertyMap().keySet());
                for (String key : keys) {
                    node.putString(key, key + "value");
                }

                for (PropNode child : node.getChildren()) {
                    update(child);
                }
            }
        };
    }

    // Starting, committing and rolling back do nothing here. Writes land on the root as they are
    // made, and a rollback leaves them in place.
    private static class DirectPropNodeStore extends AbstractPropNodeStore {

        /**
         * Every session of this store passes this same lock and shutdown flag to SingleTxSession.
         */
        private final Lock transactionMutex = new ReentrantLock();
        private final PropNode propNode;
        private MutableBoolean shutdown = new MutableBoolean();

        public DirectPropNodeStore(PropNode propNode) throws PropNodeStoreException {
            if (propNode == null) throw new IllegalArgumentException("propNode is null");

            this.propNode = propNode;
        }

        @Override
        public Session createSession() {
            return new SessionImpl();
        }

        @Override
        public void close() {}

        private class SessionImpl extends SingleTxSession {

            public SessionImpl() {
                super(transactionMutex, shutdown, Long.MAX_VALUE);
            }

            @Override
            protected PropNode doGetRoot() throws PropNodeStoreException {
                return propNode;
            }

            @Override
            protected void doStart() throws PropNodeStoreException {}

            @Override
            protected void doCommit() throws PropNodeStoreException {}

            @Override
            protected void doRollback() throws PropNodeStoreException {}
        }
    }

    // Routes every session through one TransactionalPropNode wrapping the given root, and hands
    // commit and rollback to it.
    private static class TransactionalPropNodeStore extends AbstractPropNodeStore {

        private final Lock transactionMutex = new ReentrantLock();
        private final TransactionalPropNode propNode;
        private MutableBoolean shutdown = new MutableBoolean();

        public TransactionalPropNodeStore(PropNode propNode) throws PropNodeStoreException {
            if (propNode == null) throw new IllegalArgumentException("propNode is null");

            this.propNode = new TransactionalPropNode(propNode);
        }

        @Override
        public Session createSession() {
            return new SessionImpl();
        }

        @Override
        public void close() {}

        private class SessionImpl extends SingleTxSession {

            public SessionImpl() {
                super(transactionMutex, shutdown, Long.MAX_VALUE);
            }

            @Override
            protected PropNode doGetRoot() throws PropNodeStoreException {
                return propNode;
            }

            @Override
            protected void doStart() throws PropNodeStoreException {}

            @Override
            protected void doCommit() throws PropNodeStoreException {
                propNode.commit();
                // getCommittedModel is called right after commit, and its result is discarded.
                propNode.getCommittedModel();
            }

            @Override
            protected void doRollback() throws PropNodeStoreException {
                propNode.rollback();
            }
        }
    }

    // Sessions work on wrapper layers stacked over the live root. Commit replays the journaling
    // layer's entries onto the live root, and rollback just drops the layers.
    private static class JournalBasedPropNodeStore extends AbstractPropNodeStore {

        private final Lock transactionMutex = new ReentrantLock();

        @GuardedBy( "transactionLock" )
        private final PropNode liveRoot;

        private final PropNode persistedRoot;
        private MutableBoolean shutdown = new MutableBoolean();

        protected JournalBasedPropNodeStore(PropNode propNode) throws PropNodeStoreException {
            if (propNode == null) throw new IllegalArgumentException("propNode is null");

            liveRoot = propNode;
            // persistedRoot is a deep copy of the root as it stood at construction, made by the
            // PropNodeImpl copy constructor.
            persistedRoot = new PropNodeImpl(propNode);
        }

        @Override
        public Session createSession() {
            return new SessionImpl();
        }

        @Override
        public void close() {}

        /**
         * Entries are applied in list order, so later entries act on the results of earlier ones.
         */
        private static void performChanges(PropNode root, List<JournalingPropNode.JournalEntry> changes) {
            if (root == null) throw new IllegalArgumentException("root is null");
            if (changes == null) throw new IllegalArgumentException("changes is null");

            for (JournalingPropNode.JournalEntry change : changes) {
                change.perform(root);
            }
        }

        private class SessionImpl extends SingleTxSession {

            /**
             * Per-transaction state: doStart sets these fields and doCommit and doRollback clear
             * them, so doGetRoot returns null outside a transaction.
             */
            private PropNode transactionalPropNode;
            private JournalingPropNode journalingPropNode;

            public SessionImpl() {
                super(transactionMutex, shutdown, Long.MAX_VALUE);
            }

            @Override
            protected PropNode doGetRoot() throws PropNodeStoreException {
                return transactionalPropNode;
            }

            @Override
            protected void doStart() throws PropNodeStoreException {
                // The layers are rebuilt for every transaction. An overlay sits on liveRoot, a
                // journaling node wraps the overlay, and the GuardedPropNode on top is given the
                // inherited checkInTransaction.
                OverlayPropNode overlay = new OverlayPropNode(liveRoot);
                JournalingPropNode journalingPropNode = new JournalingPropNode(overlay);
                PropNode transactionalPropNode = new GuardedPropNode(journalingPropNode, checkInTransaction);

                this.journalingPropNode = journalingPropNode;
                this.transactionalPropNode = transactionalPropNode;
            }

            @Override
            protected void doCommit() throws PropNodeStoreException {
                try {
                    List<JournalingPropNode.JournalEntry> changes = journalingPropNode.getJournalEntries();
                    // An empty journal skips the replay entirely.
                    if (!changes.isEmpty()) {
                        performChanges(liveRoot, changes);
                    }
                } finally {
                    transactionalPropNode = null;
                    journalingPropNode = null;
                }
            }

            @Override
            protected void doRollback() throws PropNodeStoreException {
                // Nothing is replayed, so liveRoot receives no journal entries from this
                // transaction.
                transactionalPropNode = null;
                journalingPropNode = null;
            }
        }
    }
}
