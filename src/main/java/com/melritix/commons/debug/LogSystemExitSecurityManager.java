/*
 * When installed as the JVM's security manager, logs the call stack of each System.exit call. Both
 * checkPermission overrides do nothing, so no operation is ever denied.
 */
package com.melritix.commons.debug;

import com.melritix.commons.text.StringUtils;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogSystemExitSecurityManager
                extends SecurityManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Permission SET_SECURITY_MANAGER_PERMISSION = //
                    new RuntimePermission("setSecurityManager");

    @Override
    public void checkExit(int status) {
        // The inherited check delegates to checkPermission, which is empty here, so the exit
        // always proceeds after logging.
        super.checkExit(status);
        logSystemExit(status);
    }

    private static void logSystemExit(int status) {
        // The first frames belong to this manager and the exit machinery. The search finds the
        // System.exit frame so that only its callers are logged.
        List<StackTraceElement> trace = Arrays.asList(Thread.currentThread().getStackTrace());
        int callSiteIndex = -1;
        for (int i = 0; i < trace.size(); i++) {
            StackTraceElement element = trace.get(i);
            String methodName = String.format("%s.%s",
                            element.getClassName(),
                            element.getMethodName());
            if (methodName.equals("java.lang.System.exit")) {
                callSiteIndex = i;
                break;
            }
        }
        // If no System.exit frame is found, for example when Runtime.exit was called directly,
        // nothing is logged.
        if (callSiteIndex >= 0) {
            LOGGER.info("java.lang.System.exit(" + status + ") was invoked at: \n  "
                            + StringUtils.join(trace.subList(callSiteIndex + 1, trace.size()), //
                                            "\n  "));
        }
    }

    @Override
    public void checkPermission(Permission perm) {}

    @Override
    public void checkPermission(Permission perm, Object context) {}
}
