/*
 * Runs a child JVM under a fixed GC setup and makes it allocate endlessly, to produce long
 * collection pauses. Without "-slave" the process acts as master: it launches a copy of itself on
 * the same classpath with the VM flags below, relays the child's stdout and stderr, and kills the
 * child if the master shuts down first. With "-slave" it can start another class's main in a
 * background thread from the remaining arguments, then keeps growing large byte arrays on the
 * calling thread.
 */
package com.melritix.commons.debug;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.Log4jUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Java application for generating long garbage collection pauses.
 */
public class GenerateLongGcPauses {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String PATH_SEPARATOR = System.getProperty("path.separator");
    private static final int HEAP_SIZE_GIG = 16;
    /**
     * A fixed 16 GB heap with pre-touched pages, a 1 MB young generation and one parallel GC
     * thread. The arrays allocated later are far larger than that young generation.
     */
    private static final List<String> VM_PARAMETERS = Arrays.asList( //
                    "-XX:+PrintGCDetails", //
                    String.format("-Xms%dg", HEAP_SIZE_GIG), //
                    String.format("-Xmx%dg", HEAP_SIZE_GIG), //
                    "-Xmn1m", //
                    "-XX:+AlwaysPreTouch", //
                    "-XX:+UseParallelGC", //
                    "-XX:ParallelGCThreads=1", //
                    "-XX:-ScavengeBeforeFullGC", //
                    "-XX:MaxTenuringThreshold=1", //
                    "-XX:TargetSurvivorRatio=1"//
                    );
    /**
     * Volatile because the shutdown hook reads it from another thread.
     */
    private static volatile Process process;

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();
        if (args.length >= 1 && args[0].equals("-slave")) {
            List<String> allArgs = Arrays.asList(args);
            // Strips "-slave", so the master call "-slave com.x.App a" leaves "com.x.App a" for
            // runSlave.
            args = allArgs.subList(1, allArgs.size()).toArray(new String[0]);
            runSlave(args);
        } else {
            runMaster(args);
        }
    }

    private static void runMaster(String... args) {
        // If the master is stopped, for example by Ctrl-C, while the child is still alive, this
        // hook destroys the child so it is not left running.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Process process = GenerateLongGcPauses.process;
                if (process != null && process.isAlive()) {
                    LOGGER.info("terminating slave");
                    process.destroy();
                }
            }
        });
        try {
            String classpath = System.getProperty("java.class.path");
            List<String> command = new ArrayList<>();
            command.add("java");
            command.addAll(VM_PARAMETERS);
            command.addAll(Arrays.asList( //
                            "-classpath", classpath, //
                            GenerateLongGcPauses.class.getName(), //
                            "-slave"));
            // User arguments follow "-slave", so the child sees them as an optional class name and
            // its arguments.
            command.addAll(Arrays.asList(args));

            LOGGER.info("exec: " + StringUtils.join(command, " "));
            ProcessBuilder builder = new ProcessBuilder(command);
            process = builder.start();
            LOGGER.info("slave started");

            // Both streams are drained on their own threads, so the child does not block on a full
            // output pipe. Each reader stops at end of stream when the child exits.
            pipeToConsole("[IN]  ", process.getInputStream());
            pipeToConsole("[ERR] ", process.getErrorStream());

            process.waitFor();
        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            // Exits with status 0 whether the child ended normally or launching it failed.
            System.exit(0);
        }
    }

    private static void runSlave(String... args) {
        try {

            // The first argument names a class whose main runs alongside the garbage generator;
            // with no arguments, only garbage is generated.
            if (args.length > 0) {
                String className = args[0];
                List<String> allArgs = Arrays.asList(args);
                args = allArgs.subList(1, allArgs.size()).toArray(new String[0]);
                runMain(className, args);
            }
            // This never returns normally, so the exit below is reached only after a Throwable,
            // such as OutOfMemoryError, has been logged.
            generateGarbage();
        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            System.exit(0);
        }
    }

    private static void runMain(String className, String... args) throws Exception {
        try {
            Method method = getMainMethod(Class.forName(className));
            // Main runs on its own thread so that garbage generation continues concurrently; its
            // exceptions are only logged there.
            ThreadManagement.performInThread(() -> {
                try {
                    LOGGER.info("running main: " + className + " "
                                    + String.join(" ", Arrays.asList(args)));
                    // The array is wrapped so that invoke passes it as the single String[]
                    // parameter instead of spreading it as varargs.
                    method.invoke(null, new Object[] { args });
                } catch (Exception e) {
                    LOGGER.error("exception in main", e);
                }
            });
        } catch (Exception e) {
            // This also wraps a failure to load the class, not only a missing main.
            throw new Exception("failed to find main method for " + className, e);
        }
    }

    private static Method getMainMethod(Class<?> clazz) throws Exception {
        // Only methods declared directly on the class are searched, not inherited ones. The first
        // public static void main(String[]) found is returned.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals("main")) {
                if (method.getReturnType().equals(void.class)) {
                    int modifiers = method.getModifiers();
                    if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                        Class<?>[] parameterTypes = method.getParameterTypes();
                        if (parameterTypes.length == 1 //
                                        && parameterTypes[0].isArray() //
                                        && parameterTypes[0].getComponentType().equals(String.class)) {
                            return method;
                        }
                    }
                }
            }
        }
        throw new RuntimeException("main method not found");
    }

    private static void generateGarbage() {
        int objectCount = 2000;
        int initialMinLength = 2 * 1024 * 1024; // bytes
        int averageMinLength = 4 * 1024 * 1024 * 2; // bytes
        // 2 * 8 MiB - 2 MiB = 14 MiB, so the initial lengths are uniform from 0 to just under 14
        // MiB. 2000 arrays then average about 7 MiB each, about 13.7 GiB in all.
        int initialMaxLength = averageMinLength * 2 - initialMinLength;
        int growth = 1000;

        Random random = new Random();
        byte[][] objects = new byte[objectCount][];
        for (int i = 0; i < objectCount; i++) {
            int length = random.nextInt(initialMaxLength);
            objects[i] = new byte[length];
        }
        // Each pass replaces a random array with one 1000 bytes longer. The old array becomes
        // garbage while the live set slowly grows.
        for (int i = 0;; i++) {
            int index = random.nextInt(objectCount);
            int length = objects[index].length + growth;
            objects[index] = new byte[length];
        }
    }

    private static void pipeToConsole(final String prefix, final InputStream in) {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix is null");
        }
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        System.out.println(prefix + line);
                    }
                } catch (Exception e) {
                    // A read failure only ends the relay for that stream.
                    LOGGER.info(String.format("error reading stream %s", prefix), e);
                }
            }
        });
    }
}
