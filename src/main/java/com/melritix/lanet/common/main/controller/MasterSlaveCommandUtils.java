/*
 * Builds the command line that starts a slave JVM, and splits argument arrays into recognised
 * options and the rest, for both the master and the slave. createSlaveProcessCommand uses
 * extractJavaPassThroughOptions to take JVM options out of the caller's args. It puts those
 * options, the current JVM's input arguments and the classpath before the main class, and the
 * control port flag and remaining args after it. The slave recovers the port with
 * extractSlaveOptions, so the flag written here and the flag parsed there must match.
 */
package com.melritix.lanet.common.main.controller;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public final class MasterSlaveCommandUtils {
    private MasterSlaveCommandUtils() {}

    /**
     * Example: args {"-J-Xmx1g", "foo"} with port 9000 give java, the current VM's input
     * arguments, -Xmx1g, -classpath, the current classpath, mainClass, -ProcessControlPort, 9000,
     * foo. JVM options have to precede mainClass, or the launcher would hand them to the program.
     */
    public static List<String> createSlaveProcessCommand(String mainClass, int controlPort, String... args) {
        ImmutablePair<List<String>, List<String>> passThroughOtherArgs = MasterSlaveCommandUtils.extractJavaPassThroughOptions(args);
        List<String> passThroughArgs = passThroughOtherArgs.getFirst();
        List<String> otherArgs = passThroughOtherArgs.getSecond();
        List<String> cmd = new ArrayList<>();
        cmd.add(getJavaCommand());
        cmd.addAll(getVmParameters());
        cmd.addAll(passThroughArgs);
        cmd.add("-classpath");
        cmd.add(ManagementFactory.getRuntimeMXBean().getClassPath());
        cmd.add(mainClass);
        cmd.add("-ProcessControlPort");
        cmd.add(String.valueOf(controlPort));
        cmd.addAll(otherArgs);
        return cmd;
    }

    private static List<String> getVmParameters() {
        // The running JVM's input arguments are reused so the slave starts with the same VM
        // settings; only the exact string "abort" is dropped.
        List<String> parameters = ManagementFactory.getRuntimeMXBean().getInputArguments();
        List<String> filtered = new ArrayList<>(parameters.size());
        for (String parameter : parameters) {
            if (acceptVmParameter(parameter)) {
                filtered.add(parameter);
            }
        }
        return filtered;
    }

    private static boolean acceptVmParameter(String parameter) {
        return !parameter.equals("abort");
    }

    /**
     * The launcher path is built from the java.home property plus the bin and java segments, so
     * the slave runs on the same Java installation.
     */
    private static String getJavaCommand() {
        return FileUtils.getFileForPath(
                System.getProperty("java.home"),
                new String[]{"bin", "java"}
        ).getAbsolutePath().toString();
    }

    /**
     * Both the -J and -P prefixes are cut by two characters, so "-J-Xmx1g" and "-P-Xmx1g" both
     * become "-Xmx1g". Args shorter than four characters or not followed by a dash, such as "-J"
     * or "-JXmx", throw. All other args keep their order.
     */
    public static ImmutablePair<List<String>, List<String>> extractJavaPassThroughOptions(String... args) {
        List<String> passthrough = new ArrayList<>();
        List<String> other = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-J")) {
                if (arg.length() < 4 || !arg.startsWith("-J-")) {
                    throw new RuntimeException("malformed jvm pass-through arg: " + arg);
                }
                passthrough.add(arg.substring(2));
            } else if (arg.startsWith("-P")) {
                if (arg.length() < 4 || !arg.startsWith("-P-")) {
                    throw new RuntimeException("malformed jvm pass-through arg: " + arg);
                }
                passthrough.add(arg.substring(2));
            } else {
                other.add(arg);
            }
        }
        return new ImmutablePair<>(passthrough, other);
    }

    /**
     * Every "-PipeStreams" occurrence is removed and sets the flag, so duplicates do no harm.
     */
    public static ImmutablePair<MasterOptions, String[]> extractMasterOptions(String... args) {
        List<String> other = new ArrayList<>();
        boolean pipeStreams = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-PipeStreams")) {
                pipeStreams = true;
            } else {
                other.add(args[i]);
            }
        }
        return new ImmutablePair<>(new MasterOptions(pipeStreams), other.toArray(new String[other.size()]));
    }

    public static ImmutablePair<SlaveOptions, String[]> extractSlaveOptions(String... args) {
        List<String> other = new ArrayList<>();
        Integer controlPort = null;
        for (int i = 0; i < args.length; i++) {
            // The flag takes the next arg as its value; if the flag appears more than once the
            // last value wins, and the port range is not checked.
            if (args[i].equals("-ProcessControlPort")) {
                if (i+1 >= args.length) {
                    throw new RuntimeException("missing argument for -ProcessControlPort");
                }
                String portString = args[++i];
                try {
                    controlPort = Integer.parseInt(portString);
                } catch (NumberFormatException nfe) {
                    throw new RuntimeException("-ProcessControlPort must be an integer; was: " + portString);
                }
            } else {
                other.add(args[i]);
            }
        }
        if (controlPort == null) {
            throw new RuntimeException("required param missing: -ProcessControlPort");
        }
        return new ImmutablePair<>(new SlaveOptions(controlPort), other.toArray(new String[other.size()]));
    }
}
