package com.melritix.lanet.common.main;

import com.melritix.commons.util.Labeled;

/**
 * Class used to identify the type of ObserverView application through all classes.
 * If it is necessary to identify the LaNetInstance prefer to use {@link LaNetInstanceType}.
 */
public class LAInstanceType {

    /**
     * Default instance being a Test instance
     */
    private static Type INSTANCE = Type.TEST;

    public static Type getInstance() {
        return INSTANCE;
    }

    /**
     * This replaces the process-wide type. Until it is called, getInstance returns TEST.
     */
    public static void setInstance(Type instanceType) {
        INSTANCE = instanceType;
    }

    /**
     * Enum describing the type of ObserverView application
     */
    public enum Type implements Labeled {

        /**
         * Only this constant sets logNameSetInPropFile to true. All others use the one-argument
         * constructor, which passes false.
         */
        MANAGEMENT_CONSOLE("Management Console", true), //Used for main log name
        SERVER("Server"),
        SERVER_HEADLESS_SHUTDOWN("ServerHeadlessShutdown"),
        CLIENT("Client"),
        NODE("Node"),
        NODE_MASTER("NodeMaster"),
        NODE_HEADLESS_SHUTDOWN("NodeHeadlessShutdown"),
        NODE_CONSOLE("NodeConsole"),
        ANALYTICS_NODE("AnalyticsNode"),
        TEST("Test");

        private final String displayName;

        //Log name must be set in property file. This control is done to check if property is set for Management Console Logger.
        private final boolean logNameSetInPropFile;

        /**
         * logNameSetInPropFile defaults to false.
         */
        Type(String displayName) {
            this(displayName, false);
        }

        Type(String displayName, boolean logNameInPropFile) {
            this.displayName = displayName;
            this.logNameSetInPropFile = logNameInPropFile;
        }

        public boolean isLogNameSetInPropFile() {
            return logNameSetInPropFile;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
