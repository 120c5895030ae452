package com.melritix.lanet.server.core.tech.mediatrace;

public class MediatraceTaskUtils {

    static final int NUMBER_OF_TRIES = 60;
    static final int WAIT_TIME = 3000;
    static final String LA_PROFILE = "LA_PROFILE";
    static final String LA_PATH = "LA_PATH";
    static final String LA_FLOW = "LA_FLOW";
    static final String LA_SESSION_PARAMS = "LA_SESSION_PARAMS";
    static final String LA_MEDIATRACE = "LA_MEDIATRACE";
    /**
     * Scheduling and SHOW_DATA use only this id; LA_SESSION_ID_OLD appears in this file only in
     * CONFIG_SESSION_OLD.
     */
    static final int LA_SESSION_ID = 8092;
    static final int LA_SESSION_ID_OLD = 2;

    /**
     * Keeps its trailing space so that it can be put straight in front of a config line, as in "no
     * mediatrace 8092".
     */
    static final String NO = "no ";
    static final String CONFIG_EXIT = "exit";
    static final String CONFIG_PROFILE = "mediatrace profile perf-monitor " + LA_PROFILE;
    static final String CONFIG_PROFILE_ADMIN_PARAMS = "admin-params";
    static final String CONFIG_PROFILE_SAMPLING_INTERVAL = "sampling-interval 10";
    static final String CONFIG_PATH = "mediatrace path-specifier " + LA_PATH + " destination ip ";
    static final String CONFIG_PATH_SRC = "source ip ";
    static final String CONFIG_FLOW = "mediatrace flow-specifier " + LA_FLOW;
    static final String CONFIG_FLOW_SRC_IP = "source-ip ";
    static final String CONFIG_FLOW_SRC_PORT = " source-port ";
    static final String CONFIG_FLOW_DEST_IP = "dest-ip ";
    static final String CONFIG_FLOW_DEST_PORT = " dest-port ";
    static final String CONFIG_SESSION_PARAMS = "mediatrace session-params " + LA_SESSION_PARAMS;
    static final String CONFIG_SESSION_PARAMS_TIMEOUT = "response-timeout 5";
    static final String CONFIG_SESSION_PARAMS_HISTORY = "history data-sets-kept 10";
    static final String CONFIG_SESSION_PARAMS_FREQUENCY = "frequency 10 inactivity-timeout 30";
    static final String CONFIG_SESSION = "mediatrace " + LA_SESSION_ID;
    static final String CONFIG_SESSION_OLD = "mediatrace " + LA_SESSION_ID_OLD;
    static final String CONFIG_SESSION_DESCRIPTION = "description " + LA_MEDIATRACE;
    static final String CONFIG_SESSION_PATH = "path-specifier " + LA_PATH;
    static final String CONFIG_SESSION_SESSION = "session-params " + LA_SESSION_PARAMS;
    static final String CONFIG_SESSION_PROFILE = "profile perf-monitor " + LA_PROFILE + " flow-specifier " +LA_FLOW;

    static final int DEFAULT_SESSION_TIME = 1800;
    /**
     * Same text as getScheduleSessionCommand(DEFAULT_SESSION_TIME): "mediatrace schedule 8092 life
     * 1800 start-time now".
     */
    static final String SCHEDULE_SESSION = "mediatrace schedule " + LA_SESSION_ID + " life " + DEFAULT_SESSION_TIME + " start-time now";
    /**
     * The " | format" suffix asks for the formatted output that MediatraceRefreshTask parses as an
     * XML document.
     */
    static final String SHOW_DATA = "show mediatrace session data " + LA_SESSION_ID + " | format";

    /**
     * life is inserted as given, without any range check; life 600 yields "mediatrace schedule
     * 8092 life 600 start-time now".
     */
    static String getScheduleSessionCommand(int life) {
        return "mediatrace schedule " + LA_SESSION_ID + " life " + life + " start-time now";
    }
}
