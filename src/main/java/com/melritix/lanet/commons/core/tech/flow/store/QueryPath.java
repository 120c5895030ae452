package com.melritix.lanet.commons.core.tech.flow.store;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a place in the node/band hierarchy that should be considered during a query.
 * <p>
 * Instances of this class are immutable and thus Thread-Safe.
 */
@Immutable
public final class QueryPath implements Serializable {

    /**
     * An nothing-selected path.
     */
    public static final QueryPath EMPTY = new QueryPath(CollectionUtils.emptyImmutableList(),
            CollectionUtils.emptyImmutableList());

    /**
     * Each pair is a node path and whether its subnodes are selected too.
     */
    private final ImmutableList<ImmutablePair<Path<String>, Boolean>> nodePaths;
    private final ImmutableList<BandPath<String, ExporterId>> bandPaths;

    public QueryPath(List<ImmutablePair<Path<String>, Boolean>> nodePaths,
                     List<BandPath<String, ExporterId>> bandPaths) {

        ValidationUtils.checkNull(nodePaths);
        ValidationUtils.checkNull(bandPaths);
        this.nodePaths = CollectionUtils.toImmutableList(nodePaths);
        this.bandPaths = CollectionUtils.toImmutableList(bandPaths);
    }

    /**
     * The action of a query built with this path will interpret "root" node
     * as well as all nodes in the tree.
     */
    public static QueryPath forAllNodes() {
        // The root with recursion set selects the whole tree.
        return forNodePaths(true, Path.root());
    }

    /**
     * The action of a query built with this path will interpret "root" node,
     * without interpreting nodes in the tree.
     */
    public static QueryPath forRootNode() {
        // Recursion is off, so only the root itself is selected.
        return forNodePaths(false, Path.root());
    }

    /**
     * The action of a query built with this path will interpret exactly the nodes
     * specified. In particular, a node and any of its subnodes are considered two
     * separate nodes (Use {@link #forNodePaths(boolean, Path[])} to also select
     * subnodes)
     */
    @SafeVarargs
    public static QueryPath forNodePaths(Path<String>... nodePaths) {
        // Arrays.asList throws NullPointerException if the varargs array itself is null.
        return forNodePaths(Arrays.asList(nodePaths));
    }

    /**
     * The action of a query built with this path will interpret exactly the nodes
     * specified. In particular, a node and any of its subnodes are considered two
     * separate nodes (Use {@link #forNodePaths(boolean, List)} to also select
     * subnodes)
     */
    public static QueryPath forNodePaths(List<Path<String>> nodePaths) {
        ValidationUtils.checkNull(nodePaths);
        // Recursion is off, so each path selects only that one node.
        return forNodePaths(false, nodePaths);
    }

    /**
     * The action of a query built with this path will interpret exactly the nodes specified.
     * In particular, a node and any of its subnodes are considered two separate nodes.
     *
     * @param recurseNodes whether or not to consider subnodes of nodes selected by {@code nodePaths}.
     */
    @SafeVarargs
    public static QueryPath forNodePaths(boolean recurseNodes, Path<String>... nodePaths) {
        return forNodePaths(recurseNodes, Arrays.asList(nodePaths));
    }

    /**
     * The action of a query built with this path will interpret exactly the nodes specified.
     * In particular, a node and any of its subnodes are considered two separate nodes.
     *
     * @param recurseNodes whether or not to consider subnodes of nodes selected by {@code nodePaths}.
     */
    public static QueryPath forNodePaths(boolean recurseNodes, List<Path<String>> nodePaths) {
        ValidationUtils.checkNull(nodePaths);
        // The same recurse flag is applied to every path, and a factory never sets both lists at
        // once.
        return new QueryPath(nodePaths.stream()
                .map(nodePath -> new ImmutablePair<>(nodePath, recurseNodes))
                .collect(ImmutableCollectors.toImmutableList()), CollectionUtils.emptyImmutableList());
    }

    /**
     * The action of a query built with this path will interpret exactly the band paths specified.
     *
     * @see BandPath
     */
    @SafeVarargs
    public static QueryPath forBandPaths(BandPath<String, ExporterId>... bandPaths) {
        return forBandPaths(Arrays.asList(bandPaths));
    }

    /**
     * The action of a query built with this path will interpret exactly the band paths specified.
     *
     * @see BandPath
     */
    public static QueryPath forBandPaths(Collection<BandPath<String, ExporterId>> bandPaths) {
        ValidationUtils.checkNull(bandPaths);
        // Band paths are kept in the order of the collection, and duplicates stay until simplify()
        // runs.
        return new QueryPath(CollectionUtils.emptyImmutableList(), CollectionUtils.toImmutableList(bandPaths));
    }

    /**
     * Returns node paths selected by this {@code QueryPath} object.
     */
    public ImmutableList<ImmutablePair<Path<String>, Boolean>> getNodePaths() {
        return nodePaths;
    }

    /**
     * Returns band paths selected by this {@code QueryPath} object.
     */
    public ImmutableList<BandPath<String, ExporterId>> getBandPaths() {
        return bandPaths;
    }

    /**
     * Reduce this {@code QueryPath} to its simplest form, eliminating redundant paths.
     */
    public QueryPath simplify() {
        // Node paths are reduced first, and band paths are then filtered against the reduced node
        // list.
        ImmutableList<ImmutablePair<Path<String>, Boolean>> reducedNodePaths = removeRedundantNodePaths(nodePaths);
        ImmutableList<BandPath<String, ExporterId>> reducedBandPaths = removeRedundantBandPaths(reducedNodePaths, bandPaths);
        return new QueryPath(reducedNodePaths, reducedBandPaths);
    }

    /**
     * Removes paths that are implied from others in the provided input list.
     *
     * @param nodePaths A list of node paths.
     * @return The provided list with the redundant paths removed.
     */
    static ImmutableList<ImmutablePair<Path<String>, Boolean>> removeRedundantNodePaths(List<ImmutablePair<Path<String>, Boolean>> nodePaths) {
        ValidationUtils.checkNull(nodePaths);
        // Output order is first-seen order: survivors keep their place and each new candidate goes
        // at the end.
        ImmutableListBuilder<ImmutablePair<Path<String>, Boolean>> reducedNodePaths = new ImmutableListBuilder<>(nodePaths.size());
        for (ImmutablePair<Path<String>, Boolean> candidate : nodePaths) {
            // A candidate implied by a kept pair is dropped. Otherwise it removes every kept pair
            // that it implies before it is added. For example, [(a/b,false), (a,true)] reduces to
            // [(a,true)], and a repeated (a,false) is kept once.
            if (reducedNodePaths.stream().noneMatch(reducedNodePath -> implies(reducedNodePath, candidate))) {
                reducedNodePaths.removeIf(reducedNodePath -> implies(candidate, reducedNodePath));
                reducedNodePaths.add(candidate);
            }
        }
        return reducedNodePaths.freeze();
    }

    /**
     * Removes paths that are redundant, either because they belong to the provided node paths or have
     * a repeated representation.
     *
     * @param nodePaths A list of node paths.
     * @param bandPaths A list of band paths.
     * @return The provided band paths list with the redundant paths removed.
     */
    static ImmutableList<BandPath<String, ExporterId>> removeRedundantBandPaths(List<ImmutablePair<Path<String>, Boolean>> nodePaths,
                                                                                List<BandPath<String, ExporterId>> bandPaths) {
        ValidationUtils.checkNull(nodePaths);
        ValidationUtils.checkNull(bandPaths);
        // Duplicates go first. A band path is then dropped if its node equals any node path or
        // lies under a recursing one.
        return bandPaths.stream()
                .distinct()
                .filter(bandPath -> nodePaths.stream().noneMatch(nodePath -> implies(nodePath, bandPath)))
                .collect(ImmutableCollectors.toImmutableList());
    }

    private static boolean implies(ImmutablePair<Path<String>, Boolean> path1,
                                   ImmutablePair<Path<String>, Boolean> path2) {
        ValidationUtils.checkNull(path1);
        ValidationUtils.checkNull(path2);

        Path<String> nodePath1 = path1.getFirst();
        Path<String> nodePath2 = path2.getFirst();
        boolean path1Recurses = path1.getSecond();
        boolean path2Recurses = path2.getSecond();

        // A recursing path implies everything whose node starts with its node, whatever that
        // path's own flag is. A non-recursing path implies only an identical non-recursing pair.
        // So (a,true) implies (a/b,false) and (a/b,true), and (a,false) implies (a,false) and
        // nothing else.
        return path1Recurses ? nodePath2.startsWith(nodePath1) : !path2Recurses && path1.equals(path2);
    }

    private static boolean implies(ImmutablePair<Path<String>, Boolean> path1,
                                   BandPath<String, ExporterId> path2) {
        ValidationUtils.checkNull(path1);
        ValidationUtils.checkNull(path2);

        Path<String> nodePath1 = path1.getFirst();
        Path<String> nodePath2 = path2.getNodePath();
        boolean path1Recurses = path1.getSecond();

        // Node equality is enough even without recursion; a strict descendant needs path1 to
        // recurse.
        return nodePath2.equals(nodePath1) || path1Recurses && nodePath2.startsWith(nodePath1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QueryPath)) {
            return false;
        }
        QueryPath qp = (QueryPath) o;
        return Objects.equals(nodePaths, qp.nodePaths) && Objects.equals(bandPaths, qp.bandPaths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodePaths, bandPaths);
    }

    @Override
    public String toString() {
        return "QueryPath[nodePaths=" + nodePaths + ",bandPaths=" + bandPaths + ']';
    }
}
