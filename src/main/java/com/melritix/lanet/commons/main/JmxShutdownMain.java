package com.melritix.lanet.commons.main;

import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;

import java.io.EOFException;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main class used to shutdown the LiveNX service using JMX.
 * Connects to the JMX remote port given as the only argument and calls the ShutdownMonitor MXBean.
 */
public class JmxShutdownMain
{
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String[] args)
    {
        // Configure the Log4j console appender manually
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);

        // Exactly one argument, the JMX remote port, is accepted; anything else prints usage and
        // exits with status 0.
        if(args.length != 1)
        {
            System.err.println("Usage:");
            System.err.println(String.format("  java %s <jmxremote.port>", JmxShutdownMain.class.getName()));
            System.exit(0);
        }

        try
        {
            LOGGER.info("Connecting to JMX service...");
            // The empty host makes this a local connection. The argument is spliced in unchecked,
            // so a bad port only shows up as an exception in the catch below.
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://:" + args[0] + "/jmxrmi");
            JMXConnector jmxc = JMXConnectorFactory.connect(url, null);
            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

            // Build a proxy to the ShutdownMonitor MXBean to call its shutdown method
            ObjectName mbeanName = new ObjectName(ShutdownMonitorMXBean.JMX_OBJECT_NAME);
            // The true flag builds an MXBean proxy, matching the interface's MXBean naming.
            ShutdownMonitorMXBean mbeanProxy = JMX.newMBeanProxy(mbsc, mbeanName,
                    ShutdownMonitorMXBean.class, true);
            LOGGER.info("Connected. Calling shutdown...");
            // The service may exit while handling this call, so the reply can be lost as a dropped
            // connection.
            mbeanProxy.shutdown();
            // Reached only when shutdown returned normally.
            jmxc.close();
            LOGGER.info("Done.");
        }
        catch(Exception e)
        {
            if(ExceptionUtils.containsNestedException(e, EOFException.class))
            {
                // The connection was dropped, which is taken as the service having exited
                LOGGER.info("Done. Service exited.");
            }
            else
            {
                LOGGER.error("Failed to shutdown LiveNX service with JMX.", e);
            }
        }
    }
}
