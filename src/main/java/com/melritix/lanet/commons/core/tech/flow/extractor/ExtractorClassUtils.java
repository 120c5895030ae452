package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melritix.commons.lang.reflect.ReflectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Utils class used to manage classes and optimization of {@link Extractor} classes.
 */
public final class ExtractorClassUtils {
    /**
     * Logger for the one-time warning when the class copy limit is reached.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Whether inlining optimization is enabled.
     */
    private static final boolean ENABLE_INLINING_OPTIMIZATION = true;
    /**
     * Maximum number of optimized class copies held in {@link #CLASS_CACHE}.
     */
    private static final int MAX_OPTIMIZED_CLASS_COPIES = 2000;
    /**
     * Next id to identify the "Copy" classes. After being created, this value is increased.
     */
    private static final AtomicInteger NEXT_CLASS_ID = new AtomicInteger(1);
    /**
     * Whether the warning about exceeding the {@link #MAX_OPTIMIZED_CLASS_COPIES} limit has already been logged.
     * <p>
     * It will be set to true only once, and a message will be logged then.
     */
    private static final AtomicBoolean WARNED_EXCEEDED_MAX_OPTIMIZED_CLASS_COPIES = new AtomicBoolean();
    /**
     * Reference to the <code>ClassLoader.defineClass</code> method.
     */
    private static final Method CLASS_LOADER_DEFINE_CLASS_METHOD = ReflectionUtils.getAccessibleDeclaredMethod(
            ClassLoader.class,
            "defineClass",
            new Class<?>[]{String.class, byte[].class, int.class, int.class});

    /**
     * The classes loaded by the {@link #CLASS_CACHE} have this extension in their names.
     * It is used to find if a class is an optimized copy.
     */
    private static final String CLASS_COPY_SUFFIX = "$Copy";


    /**
     * Cache of unique classes.
     * <p>
     * These classes are used for inlining optimization. Each class copy has a unique "identity", consisting of any
     * object relevant to the problem at hand (informations about a predicate extractor, filtered values, etc.).
     * This identity is stored in cache object with a reference to the original class.
     * The returned class is a copy of the original class, bytecode-wise, with a new numbered name.
     * <p>
     * Values are weakly referenced: if a particular unique copy has no other references than in this cache,
     * it may be garbage collected.
     * <p>
     * The loader creates a new class copy when no associated value is found for the key.
     */
    private static final LoadingCache<ClassCacheKey, Class<?>> CLASS_CACHE = CacheBuilder.newBuilder()
            .weakValues()
            .build(
                    new CacheLoader<ClassCacheKey, Class<?>>() {
                        @Override
                        public Class<?> load(final ClassCacheKey key) throws Exception {
                            // Example: com.x.Foo with counter 7 becomes com.x.Foo$Copy7. The
                            // counter is never rewound, so a name is not reused even after a copy
                            // is collected.
                            final Class<?> clazz = key.clazz;
                            String newName = String.format("%s%s%s",
                                    clazz.getName(),
                                    CLASS_COPY_SUFFIX,
                                    NEXT_CLASS_ID.getAndIncrement());
                            // A failure here reaches callers of getUnchecked as an unchecked
                            // exception, which getOptimizedCopy wraps as "optimize failed".
                            final Class<?> copy = copyClass(clazz, newName);
                            return copy;
                        }
                    });

    /**
     * Create an optimized copy of the given extractor, using parameters to feed the new constructor.
     * <p>
     * If {@link #MAX_OPTIMIZED_CLASS_COPIES} class copies are already cached, the extractor
     * will not be optimized. The extractor itself will be returned in this case.
     *
     * @param extractor                    Extractor to optimize.
     * @param optimizedClass               New class used by the optimized copy. Must subclass the original class.
     * @param optimizedClassKeySupplier    Supplier of an object uniquely identifying this particular instance of the
     *                                     original class. It must be hashable and comparable. Use
     *                                     {@link Supplier#get()} instead of directly passing the key as a
     *                                     variable to enable lazy evaluation.
     * @param parametersSupplier           Paramaters that should be fed into the new object's constructor.
     * @param parameterValuesSupplier      Values to feed in the new object's constructor.
     * @param <E>                          Optimized extractor type.
     * @return Returns the optimized extractor.
     * @throws RuntimeException If an exceptions occurs while trying to create the new object.
     */
    public static <E extends Extractor<?, ?>> E getOptimizedCopy(
            final E extractor,
            final Class<? extends E> optimizedClass,
            final Supplier<Object> optimizedClassKeySupplier,
            final Supplier<List<Class<?>>> parametersSupplier,
            final Supplier<List<Object>> parameterValuesSupplier
    ) {
        ValidationUtils.checkNull(extractor);
        ValidationUtils.checkNull(optimizedClass);
        ValidationUtils.checkNull(optimizedClassKeySupplier);
        ValidationUtils.checkNull(parametersSupplier);
        ValidationUtils.checkNull(parameterValuesSupplier);

        // Only optimize if contract is ok
        try {
            // Check that the optimized class is a subtype of the extractor's class, to check safety
            if (!extractor.getClass().isAssignableFrom(optimizedClass)) {
                // Thrown inside the outer try, so it reaches the caller wrapped as "optimize
                // failed".
                throw new RuntimeException(String.format("optimized class %s is not a subtype of %s", optimizedClass.getName(), extractor.getClass().getName()));
            }

            // All three suppliers run before the cache limit is checked, so child optimize() calls
            // inside them run even when the original extractor is returned.
            final Object optimizedClassKey = optimizedClassKeySupplier.get();
            final List<Class<?>> parameters = parametersSupplier.get();
            final List<Object> parameterValues = parameterValuesSupplier.get();

            try {
                // The copy is a byte-for-byte rename of optimizedClass, so it declares the same
                // constructors, taking the same parameter types.
                final Class<?> uniqueClass = getUniqueClassCopy(optimizedClass, optimizedClassKey);
                final Constructor<?> constructor = uniqueClass.getDeclaredConstructor(parameters.toArray(new Class<?>[parameters.size()]));
                // The copied class and its constructors may be non-public, so access checks are
                // turned off before calling it.
                constructor.setAccessible(true);
                // The cast is erased and not checked here. Only the class's own name was remapped,
                // so the copy keeps the superclass and interfaces of optimizedClass.
                return (E) constructor.newInstance(parameterValues.toArray());
            } catch (TooManyOptimizedClassesException tmoce) {
                // We can't optimize because there are too many optimized classes, just warn the user
                // and return the same extractor, it will work just the same
                if (WARNED_EXCEEDED_MAX_OPTIMIZED_CLASS_COPIES.compareAndSet(false, true)) {
                    // compareAndSet lets only the first overflow log, even under concurrent calls;
                    // later overflows return silently.
                    LOGGER.warn("optimize failed due to too many optimized classes (max {}, future warnings will be suppressed); was trying to optimize {} with {}",
                            MAX_OPTIMIZED_CLASS_COPIES, optimizedClass, optimizedClassKey);
                }
                // The original extractor is returned unchanged; it gives the same results, only
                // without the per-copy class.
                return extractor;
            }
        } catch (Exception e) {
            // Reflection failures, including exceptions thrown by the copied constructor, surface
            // as this RuntimeException.
            throw new RuntimeException("optimize failed", e);
        }
    }

    /**
     * Get a loaded unique copy of a class that was modified to avoid any potential duplication issues.
     *
     * @param clazz    Class to obtain the unique copy of.
     * @param identity Identity of a unique copy of the class.
     * @return Returns the previously loaded class.
     * @throws TooManyOptimizedClassesException If the number of optimized class copies is over the limit.
     */
    public static Class<?> getUniqueClassCopy(final Class<?> clazz,
                                              final Object identity) throws TooManyOptimizedClassesException {
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(identity);

        // Reached limit of optimized class copies
        if (CLASS_CACHE.size() >= MAX_OPTIMIZED_CLASS_COPIES) {
            throw new TooManyOptimizedClassesException();
        }
        // For a single key, concurrent callers share one load, so each identity gets exactly one
        // copy at a time.
        return CLASS_CACHE.getUnchecked(new ClassCacheKey(clazz, identity));
    }

    /**
     * Check if a class is an optimized unique copy.
     *
     * @param clazz Class to check.
     * @return Returns <code>true</code> if this class is an optimized copy.
     */
    public static boolean isUniqueClassCopy(final Class<?> clazz) {
        ValidationUtils.checkNull(clazz);

        // Matches by name only: any binary name containing "$Copy", e.g. com.x.Foo$Copy12, counts
        // as a copy.
        return clazz.getName().contains(CLASS_COPY_SUFFIX);
    }

    /**
     * Get an {@link InputStream} containing the raw Java class file of the given class.
     * <p>
     * It is useful to read a specific class file and obtain its corresponding bytecode.
     * The stream must be closed after its usage, as a new stream is created each time
     * this method is called.
     *
     * @param clazz Class to obtain the Java bytecode of.
     * @return Returns the {@link InputStream} containing the bytecode of the given source.
     * @throws IOException If the IO stream could not be obtained or read.
     */
    private static InputStream getByteCode(final Class<?> clazz) throws IOException {
        ValidationUtils.checkNull(clazz);

        // Example: com.x.Foo$Bar becomes the resource com/x/Foo$Bar.class. The regex replaces
        // every dot with a slash.
        final String resourceName = clazz.getName().replaceAll("\\.", "\\/") + ".class";
        final InputStream in = clazz.getClassLoader().getResourceAsStream(resourceName);
        // Classes defined from bytes at runtime, such as the copies made here, have no class file
        // resource and fail at this point.
        if (in == null) {
            throw new IOException("bytecode for class not found: " + clazz.getName());
        }
        return in;
    }

    /**
     * Create a new class but based on the given class (copying bytecode, changing name).
     *
     * @param clazz   Class to query bytecode from.
     * @param newName New name of the copy.
     * @return Returns the defined class for this copy.
     * @throws Exception If the copy cannot be prepared.
     */
    private static Class<?> copyClass(final Class<?> clazz, final String newName) throws Exception {
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(newName);

        // Internal names use slashes, e.g. com/x/Foo, and the new name becomes com/x/Foo$Copy3.
        final String oldInternalName = Type.getType(clazz).getInternalName();
        final String newInternalName = newName.replaceAll("\\.", "\\/");

        try (InputStream byteCode = getByteCode(clazz)) {
            // Update class names
            final Remapper renamer = new Remapper() {
                // Only the class's own name is rewritten. The superclass, inner classes and every
                // other referenced type keep their names, so the copy shares them with the
                // original.
                public String map(final String internalName) {
                    return (oldInternalName.equals(internalName)) ? newInternalName : internalName;
                }
            };
            // Flag 0 means stack sizes and frames are copied from the input, not recomputed;
            // renaming does not change the code's shape.
            final ClassWriter writer = new ClassWriter(0);
            final ClassVisitor visitor = new ClassRemapper(writer, renamer);
            final ClassReader reader = new ClassReader(byteCode);
            reader.accept(visitor, ClassReader.EXPAND_FRAMES);
            final byte[] newByteCode = writer.toByteArray();
            // Defined in the original's loader and package, so the copy can reach the same
            // package-private members and types.
            return defineClass(clazz.getClassLoader(), newByteCode);
        }
    }

    /**
     * Defines a new class according to the bytecode using the given class loader.
     * <p>
     * The bytecode should correspond to a valid Java class.
     *
     * @param classLoader Class loader to use.
     * @param byteCode    Bytecode of the new class.
     * @return Returns the defined class for this bytecode.
     * @throws Exception If the copy cannot be prepared.
     */
    private static Class<?> defineClass(final ClassLoader classLoader,
                                        final byte[] byteCode) throws Exception {
        ValidationUtils.checkNull(classLoader);
        ValidationUtils.checkNull(byteCode);

        // A null name lets the JVM take the name from the bytecode. Each name may be defined only
        // once per loader, which the counter guarantees.
        return (Class<?>) CLASS_LOADER_DEFINE_CLASS_METHOD.invoke(classLoader, null, byteCode, 0, byteCode.length);
    }

    /**
     * The base class is used to get the bytecode of the original class.
     * The identity is a unique identifier used to create the class.
     * <p>
     * Two keys are equal if they were based on a source of the same class
     * and have an equal unique identifier.
     */
    private static class ClassCacheKey {
        /**
         * Reference to the original loadable class.
         */
        private final Class<?> clazz;
        /**
         * Identity of the loaded class : this allows us to load multiple copies of the same class,
         * each of them having a unique identity.
         * <p>
         * This parameter is used for equality comparison.
         */
        private final Object identity;

        /**
         * Default constructor.
         *
         * @param clazz    Class creating the identity.
         * @param identity Identity of the specific copy.
         */
        public ClassCacheKey(final Class<?> clazz, final Object identity) {
            // identity needs value-based equals and hashCode: equal identities share one class
            // copy.
            ValidationUtils.checkNull(clazz);
            ValidationUtils.checkNull(identity);

            this.clazz = clazz;
            this.identity = identity;
        }

        /**
         * Check if two cache keys are equals, meaning that they would return the same class.
         *
         * @param o Object to check for equality.
         * @return Returns <code>true</code> if both objects are equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof ClassCacheKey)) {
                return false;
            }

            final ClassCacheKey cck = (ClassCacheKey) o;
            // Classes compare by identity, so the same name from two loaders gives different keys.
            return Objects.equals(clazz, cck.clazz)
                    && Objects.equals(identity, cck.identity);
        }

        /**
         * Get the hash code of this key, made from the hash of the class and the identity of the specific copy.
         *
         * @return Returns the hashcode.
         */
        @Override
        public int hashCode() {
            return Objects.hash(clazz, identity);
        }
    }

    /**
     * Exception thrown by {@link #getUniqueClassCopy(Class, Object)}
     * when the number of cached optimized class copies has reached the limit.
     */
    private static class TooManyOptimizedClassesException extends Exception {
    }

    /**
     * Default constructor.
     */
    private ExtractorClassUtils() {
    }
}
