/*
 * Registers objects with the platform MBeanServer under names built from a domain and a path of
 * segments, and unregisters them on dispose. subContext returns nested SubContext objects. Each
 * holds a further path and forwards register to its parent with that path put in front, so every
 * registration ends in the domain's register. There the base path is joined in, the segments
 * become keys node0, node1 and so on, and the resulting name is recorded in a list kept under its
 * own lock until dispose walks it.
 */
package com.melritix.commons.management;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.text.StringUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JmxDomain implements JmxContext {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String domainName;
    private final ImmutableList<String> path;

    /**
     * Names registered successfully through this domain, in registration order; register and
     * dispose both hold this list's monitor while they touch it.
     */
    @GuardedBy("self")
    private final List<ObjectName> registeredNames = new ArrayList<>();

    public JmxDomain(String domainName, String... path) {
        this(domainName, Arrays.asList(path));
    }

    public JmxDomain(String domainName, List<String> path) {
        if (domainName == null) {
            throw new IllegalArgumentException("domainName is null");
        }
        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }

        this.domainName = domainName;
        this.path = CollectionUtils.toImmutableList(path);
    }

    @Override
    public JmxContext subContext(String... path) {
        return subContext(Arrays.asList(path));
    }

    @Override
    public JmxContext subContext(List<String> path) {
        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }

        // An empty path adds no segments, so this same context already produces the names that a
        // new one would.
        if (path.isEmpty()) {
            return this;
        }

        return new SubContext(this, path);
    }

    @Override
    public void register(Object object, String... path) {
        register(object, Arrays.asList(path));
    }

    @Override
    public void register(Object object, List<String> path) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }

        // For example, base path [svc] and path [pool] give [svc, pool]; if both are empty,
        // createName rejects the empty list and that failure is logged like any other.
        List<String> fullPath = join(this.path, path);
        try {
            // Registering and recording happen under one lock, so dispose never runs between them;
            // if registerMBean throws, the name is not added.
            synchronized (this.registeredNames) {
                ObjectName name = registerImpl(object, this.domainName, fullPath);
                this.registeredNames.add(name);
            }
        } catch (Exception e) {
            LOGGER.error("failed to register jmx mbean: /" + this.domainName + "/" + StringUtils.join(fullPath, "/"), e);
        }
    }

    private static ObjectName registerImpl(Object object, String domainName, List<String> nodes)
            throws MalformedObjectNameException, NotCompliantMBeanException, MBeanRegistrationException, InstanceAlreadyExistsException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = createName(domainName, nodes);
        server.registerMBean(object, objectName);
        return objectName;
    }

    /**
     * For example, domain "d" and nodes [x, y] give "d:node0=x,node1=y". Nodes are inserted
     * unquoted, so each must be a valid ObjectName key value.
     */
    private static ObjectName createName(String domainName, List<String> nodes) throws MalformedObjectNameException {
        if (nodes.isEmpty()) {
            throw new IllegalArgumentException("require at least one node");
        }

        StringBuilder buf = new StringBuilder();
        buf.append(domainName).append(":node0=").append(nodes.get(0));
        for (int i = 1; i < nodes.size(); i++) {
            buf.append(",node").append(i).append('=').append(nodes.get(i));
        }
        return new ObjectName(buf.toString());
    }

    /**
     * When one side is empty, the other list itself is returned and not copied, so the result may
     * be one of the inputs.
     */
    private static List<String> join(List<String> list1, List<String> list2) {
        if (list1.isEmpty()) {
            return list2;
        }
        if (list2.isEmpty()) {
            return list1;
        }
        List<String> joined = new ArrayList<>(list1.size() + list2.size());
        joined.addAll(list1);
        joined.addAll(list2);
        return joined;
    }

    /**
     * Unregisters each recorded name, logging any failure and going on with the rest so one bad
     * entry does not stop the others.
     */
    public void dispose() {
        synchronized (this.registeredNames) {
            if (!this.registeredNames.isEmpty()) {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                for (ObjectName name : this.registeredNames) {
                    try {
                        server.unregisterMBean(name);
                    } catch (Exception e) {
                        LOGGER.warn("failed to unregister mbean: " + name);
                    }
                }
            }
        }
    }

    /**
     * Holds a relative path under a parent context and never touches the MBeanServer; all
     * registration flows up to the owning JmxDomain.
     */
    private static class SubContext implements JmxContext {

        private final JmxContext parent;
        private final ImmutableList<String> path;

        public SubContext(JmxContext parent, List<String> path) {
            if (parent == null) {
                throw new IllegalArgumentException("parent is null");
            }
            if (path == null) {
                throw new IllegalArgumentException("path is null");
            }

            this.parent = parent;
            this.path = CollectionUtils.toImmutableList(path);
        }

        @Override
        public JmxContext subContext(String... path) {
            return subContext(Arrays.asList(path));
        }

        @Override
        public JmxContext subContext(List<String> path) {
            if (path == null) {
                throw new IllegalArgumentException("path is null");
            }

            if (path.isEmpty()) {
                return this;
            }

            // Chains a new level under this one, so a register call passes through each level, and
            // each level puts its own segments in front.
            return new SubContext(this, path);
        }

        @Override
        public void register(Object object, String... path) {
            register(object, Arrays.asList(path));
        }

        @Override
        public void register(Object object, List<String> path) {
            if (object == null) {
                throw new IllegalArgumentException("object is null");
            }
            if (path == null) {
                throw new IllegalArgumentException("path is null");
            }

            // For example, path [db] under a domain with base path [svc], registering with [pool],
            // passes [db, pool] up and ends as node0=svc,node1=db,node2=pool.
            this.parent.register(object, join(this.path, path));
        }

    }

}
