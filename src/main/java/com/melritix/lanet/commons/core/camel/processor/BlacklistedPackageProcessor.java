package com.melritix.lanet.commons.core.camel.processor;

import com.melritix.commons.collection.ImmutableListBuilder;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A route {@link Processor} that examines the object in the exchange's message
 * body, to determine whether it contains references to blacklisted
 * packages. Such references can lead to trouble when the message is sent to
 * another server over the network.
 *
 */
public class BlacklistedPackageProcessor implements Processor {

    ///////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The {@link Logger}.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Whether to dump the object graph inside of the exchange's body.
     */
    private static final boolean DUMP_MESSAGE_BODY = false;

    /**
     * The maximum number of packages to search for in each exchange's message
     * body. Once this many blacklisted packages are found, stop looking.
     */
    private static final int MAX_MATCHES_PER_MESSAGE = 1;

    /**
     * Whether to ignore any classes that were seen in previous calls to
     * {@link #process(Exchange)}.
     */
    private static final boolean IGNORE_DUPLICATE_CLASSES = false;

    ///////////////////////////////////////////////////////////////////////////
    // FIELDS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The packages blacklisted for this route {@link Processor}.
     */
    private final List<String> packageNames;

    /**
     * The set of classes that have been seen during calls to
     * {@link #process(Exchange)}.
     * <p>
     * Disabled by default.
     */
    @SuppressWarnings("unused")
    private final Set<Class<?>> globalSeenClasses = IGNORE_DUPLICATE_CLASSES ? new HashSet<Class<?>>() : null;

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a new {@link BlacklistedPackageProcessor} object.
     *
     * @param packageNames The packages blacklisted for this route
     *        {@link Processor}.
     */
    public BlacklistedPackageProcessor(List<String> packageNames) {

        if (packageNames == null) {
            throw new IllegalArgumentException("packageNames is null");
        }

        /*
         * Replace the package names with normalized versions and make the list
         * immutable.
         */
        ImmutableListBuilder<String> builder = new ImmutableListBuilder<String>();
        // Each name is normalized before it is stored, because isInPackage appends a dot to it
        // when matching. For example ".com.foo." is stored as "com.foo". A null element throws
        // here, which rejects the whole list.
        for(String packageName : packageNames) builder.add(normalizePackageName(packageName));
        // The frozen list is shared by every call to process and is never changed after
        // construction.
        this.packageNames = builder.freeze();
    }

    ///////////////////////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Normalizes the given package name, by trimming away any leading or
     * trailing dots (.).
     *
     * @param packageName The package name to normalize.
     *
     * @return The normalized version of <code>packageName</code>.
     */
    private static String normalizePackageName(String packageName) {

        if (packageName == null) {
            throw new IllegalArgumentException("packageName is null");
        }

        /*
         * Trim any leading dots.
         */
        while(packageName.startsWith(".")) {
            // Strips leading dots one at a time, so "..a.b" becomes "a.b". A name made only of
            // dots ends up empty.
            packageName = packageName.substring(1);
        }

        /*
         * Trim any trailing dots.
         */
        while(packageName.endsWith(".")) {
            packageName = packageName.substring(0, packageName.length() - 1);
        }

        return packageName;
    }

    /**
     * Logs the serialized size of the given object, if it is
     * {@link Serializable}.
     *
     * @param o The object to measure.
     */
    private static void printObjectSize(Object o) {
        // Null and non-Serializable bodies are skipped. For the rest, serialization runs on every
        // call at any log level; only building the message is deferred by the lambda.
        if(o == null || !(o instanceof Serializable)) return;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            // Closing flushes the stream's buffered block data into baos, so baos.size() counts
            // every byte written.
            oos.close();

            // Formatted in the default locale, so 12345 may print as "12,345".
            final String size = NumberFormat.getInstance().format(baos.size());
            LOGGER.debug(() -> String.format("Object class: %s - Size of object: %s bytes", o.getClass().getName(), size));
        }
        catch (Exception e) {
            // A body that fails to serialize, for example because a nested field is not
            // Serializable, is only logged, and the scan still runs.
            LOGGER.error("Unable to calculate size of object", e);
        }

    }

    /* (non-Javadoc)
     * @see org.apache.camel.Processor#process(org.apache.camel.Exchange)
     */
    @Override
    public void process(Exchange exchange) throws Exception {

        /*
         * Get the object that is in the message body.
         */
        Message message = exchange.hasOut() ? exchange.getOut() : exchange.getIn();
        // The out message is used when present, so the scan sees what the exchange will send on.
        Object body = message.getBody();

        printObjectSize(body);

        /*
         * Search the message body for matches.
         */
        Set<Class<?>> seenClasses;
        if(IGNORE_DUPLICATE_CLASSES) {
            seenClasses = this.globalSeenClasses;
        }
        else {
            // A fresh set per call means each class is examined at most once within one message,
            // but again for the next message.
            seenClasses = new HashSet<>();
        }
        // Null comes back only when no packages are configured; the check below handles that case.
        List<Match> matches = scan(body, this.packageNames, seenClasses);

        /*
         * Log any matches.
         */
        if (matches != null && matches.size() > 0) {

            /*
             * Issue a general warning.
             */
            if(matches.size() > 1) {
                if(matches.size() < BlacklistedPackageProcessor.MAX_MATCHES_PER_MESSAGE) {
                    LOGGER.warn(String.format("message contains objects/classes for %,d blacklisted classes", matches.size()));
                }
                else {
                    LOGGER.warn(String.format("message contains objects/classes for AT LEAST %,d blacklisted classes", matches.size()));
                }
            }

            /*
             * Issue a warning for each matched blacklisted package.
             */
            for (Match match : matches) {
                // isInstance separates an object found in the graph from a Class object referenced
                // in the graph.
                final String matchName = String.format(match.isInstance ? "instance(s) of %s" : "the class %s", match.subtype.getName());
                // When the found class is itself in the package, type and subtype are the same.
                // Otherwise the match came from a superclass or interface, and both classes are
                // named.
                if (isInPackage(match.subtype, match.packageName)) {
                    LOGGER.warn(String.format("message contains %s, belonging to blacklisted package \"%s\"", matchName, match.packageName));
                }
                else {
                    LOGGER.warn(String.format("message contains %s (a subtype of %s, belonging to blacklisted package \"%s\")", matchName, match.type, match.packageName));
                }
            }
        }
    }

    /**
     * Returns a value indicating whether the given {@link Class} belongs to
     * the given package name.
     *
     * @param cl The {@link Class} to check.
     * @param packageName The package name to check.
     *
     * @return <code>true</code> if <code>cl</code> belongs to
     *         <code>packageName</code>, or <code>false</code> if not.
     */
    private static boolean isInPackage(Class<?> cl, String packageName) {

        /*
         * Check whether the given Class belongs to the given package name.
         */
        String className = cl.getName();
        // The character after the prefix must be a dot. So "com.foo" matches "com.foo.Bar" and
        // "com.foo.sub.Baz", but not "com.foobar.X". It also does not match a class named exactly
        // "com.foo".
        boolean result = className.length() > packageName.length() && className.startsWith(packageName) && className.charAt(packageName.length()) == '.';

        return result;
    }

    /**
     * Scans an object and its other objects that are referenced, to determine
     * whether they belong to any of the given blacklisted packages.
     *
     * @param o The {@link Object} to scan.
     * @param packageNames The names of the blacklisted packages.
     * @param seenClasses The classes already scanned.
     *
     * @return A {@link List} of {@link Match} objects for each match found,
     *         or <code>null</code> if <code>packageNames</code> is empty.
     */
    private static List<Match> scan(Object o, final List<String> packageNames, final Set<Class<?>> seenClasses) {

        if (packageNames == null) {
            throw new IllegalArgumentException("packageNames is null");
        }

        // An empty blacklist skips the graph walk entirely.
        if(packageNames.isEmpty()) return null;

        List<Match> matches = new ArrayList<>();

        /*
         * Create an object graph scanner.
         */
        new Object() {

            ///////////////////////////////////////////////////////////////////
            // FIELDS
            ///////////////////////////////////////////////////////////////////

            /**
             * An {@link IdentityHashMap} used to keep track of objects we
             * have already seen, in order to avoid cyclical graphs.
             */
            private final Map<Object, Object> seenObjects;

            ///////////////////////////////////////////////////////////////////
            // CONSTRUCTORS
            ///////////////////////////////////////////////////////////////////

            /**
             * Constructs a new anonymous {@link Object}.
             */
            {
                // Objects are tracked by identity. Equal but distinct objects are each scanned,
                // and equals/hashCode on body objects is never called.
                this.seenObjects = new IdentityHashMap<>();
            }

            ///////////////////////////////////////////////////////////////////
            // METHODS
            ///////////////////////////////////////////////////////////////////

            /**
             * Scans the given object and other objects that it references
             * (directly/indirectly) for references to objects belonging to
             * a blacklisted package.
             *
             * @param o The {@link Object} to scan.
             * @param matches A {@link List} of {@link Match} objects,
             *        describing any blacklisted packages that were found.
             */
            private void scanObjectGraph(Object o, List<Match> matches) {

                /*
                 * Ignore null objects.
                 */
                if (o == null) return;

                /*
                 * Check whether we have already "seen" this object. This is
                 * to avoid problems caused by cyclical object graphs.
                 */
                if(this.seenObjects.put(o, o) != null) return;

                /*
                 * Check whether the given object is actually a Class
                 * object. Unfortunately, these lie outside of the normal
                 * object graph, so we have to detect them in advance.
                 */
                if(o instanceof Class) {
                    // A Class object is checked as a type with isInstance false. If it does not
                    // match, it falls through and its own fields are scanned like any other
                    // object.
                    Match match = scanType((Class<?>)o, false);
                    if(match != null) {
                        matches.add(match);
                        // No size check is needed here because this object's scan ends anyway; the
                        // caller checks the count after this call returns.
                        return;
                    }
                }

                /*
                 * Check whether the class of the given object belongs to a
                 * blacklisted package.
                 */
                Class<?> cl = o.getClass();
                // seenClasses makes a second instance of an already seen class return no match.
                // Its fields are still walked.
                Match match = scanType(cl, true);
                if(match != null) {
                    matches.add(match);
                    // Once the cap is reached, each level of the recursion returns as soon as its
                    // child returns. With a cap of 1, the first match ends the whole scan.
                    if(matches.size() >= BlacklistedPackageProcessor.MAX_MATCHES_PER_MESSAGE) return;
                }

                /*
                 * Scan the object's fields. (note: 'o' could be an array,
                 * which requires fancy processing)
                 */
                if(cl.isArray()) {
                    final int len = Array.getLength(o);
                    for(int i = 0;i < len;i++) {
                        // Array.get boxes primitive elements, so an int[] is walked element by
                        // element as Integer objects.
                        final Object value = Array.get(o, i);
                        // Recursion depth follows reference depth: a linked chain recurses once
                        // per node.
                        scanObjectGraph(value, matches);
                        if(matches.size() >= BlacklistedPackageProcessor.MAX_MATCHES_PER_MESSAGE) return;
                    }
                }
                else {
                    /*
                     * Scan the object's fields.
                     */
                    for(Class<?> supercl = cl;supercl != null;supercl = supercl.getSuperclass()) {
                        // getDeclaredFields is taken for each class in the hierarchy, so inherited
                        // private fields are read too.
                        Field[] fields = supercl.getDeclaredFields();
                        for(int i = 0;i < fields.length;i++) {

                            /*
                             * Don't process static or primitive fields.
                             */
                            if (((fields[i].getModifiers() & Modifier.STATIC) != 0) || fields[i].getType().isPrimitive()) {
                                // Static fields belong to the class, not to this object, and
                                // primitive fields cannot reference other objects. Transient
                                // fields are still read.
                                continue;
                            }

                            /*
                             * Read the value of this field in it's object graph.
                             */
                            fields[i].setAccessible(true);
                            // A field that cannot be read is skipped silently.
                            try {
                                Object value = fields[i].get(o);
                                scanObjectGraph(value, matches);
                                if(matches.size() >= BlacklistedPackageProcessor.MAX_MATCHES_PER_MESSAGE) return;
                            }
                            catch(IllegalAccessException e) {
                            }
                        }
                    }
                }
            }

            /**
             * Scans the given {@link Class} to determine whether it belongs
             * to any of the blacklisted packages.
             *
             * @param clazz The {@link Class} to scan.
             * @param isInstance A value indicating whether
             *        <code>clazz</code> represents an instance of a class
             *        (e.g., rather than the {@link Class} itself).
             *
             * @return A {@link Match} object containing information about
             *         the blacklisted package found, or <code>null</code>
             *         if no blacklisted packages were found.
             */
            private Match scanType(Class<?> clazz, boolean isInstance) {

                if (clazz == null) {
                    throw new IllegalArgumentException("clazz is null");
                }

                /*
                 * Avoid re-scanning classes we have already seen.
                 */
                if(!seenClasses.add(clazz)) return null;

                /*
                 * Check the class itself.
                 */
                for(String packageName : packageNames) {
                    // The class itself is checked first, so a direct match reports type and
                    // subtype as the same class.
                    if(BlacklistedPackageProcessor.isInPackage(clazz, packageName)) {
                        return new Match(packageName, clazz, clazz, isInstance);
                    }
                }

                /*
                 * Check the superclasses.
                 */
                for(Class<?> cl = clazz;cl != null;cl = cl.getSuperclass()) {
                    // Walks the superclasses nearest first. Within one class, the first package in
                    // list order wins.
                    for(String packageName : packageNames) {
                        if(BlacklistedPackageProcessor.isInPackage(cl, packageName)) {
                            return new Match(packageName, cl, clazz, isInstance);
                        }
                    }
                }

                /*
                 * Check the interfaces.
                 */
                for(Class<?> cl : clazz.getInterfaces()) {
                    // getInterfaces returns only the interfaces declared directly on clazz, not
                    // those of its superclasses or superinterfaces.
                    for(String packageName : packageNames) {
                        if(BlacklistedPackageProcessor.isInPackage(cl, packageName)) {
                            return new Match(packageName, cl, clazz, isInstance);
                        }
                    }
                }

                /*
                 * No matches found.
                 */
                return null;
            }

        }.scanObjectGraph(o, matches);

        /*
         * Return the matches (if any).
         */
        return matches;
    }

    ///////////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Describes a match on a blacklisted package.
     */
    private static class Match {

        ///////////////////////////////////////////////////////////////////////
        // FIELDS
        ///////////////////////////////////////////////////////////////////////

        /**
         * The name of the blacklisted package that was detected.
         */
        private final String packageName;

        /**
         * The {@link Class} that belongs to a blacklisted package.
         */
        private final Class<?> type;

        /**
         * The actual class/subtype (of <code>type</code>) that was found in
         * the message body.
         */
        private final Class<?> subtype;

        /**
         * A value indicating whether <code>type</code> represents an instance
         * of a class (e.g., rather than the {@link Class} itself).
         */
        private final boolean isInstance;

        ///////////////////////////////////////////////////////////////////////
        // CONSTRUCTORS
        ///////////////////////////////////////////////////////////////////////

        /**
         * Constructs a new {@link Match} object.
         *
         * @param packageName The name of the blacklisted package that was
         *        detected.
         * @param type The blacklisted {@link Class} that was detected.
         * @param subtype The actual class/subtype that belongs to a
         *        blacklisted package.
         * @param isInstance A value indicating whether <code>type</code>
         *        represents an instance of a class (e.g., rather than the
         *        {@link Class} itself).
         */
        public Match(String packageName, Class<?> type, Class<?> subtype, boolean isInstance) {

            if (packageName == null) {
                throw new IllegalArgumentException("packageName is null");
            }

            if (type == null) {
                throw new IllegalArgumentException("type is null");
            }

            if (subtype == null) {
                throw new IllegalArgumentException("subtype is null");
            }

            this.packageName = packageName;
            this.type = type;
            this.subtype = subtype;
            this.isInstance = isInstance;
        }
    }
}
