/*
 * Checks the package allow-list that the client main class sets for ActiveMQ object messages. It
 * runs the private setSystemProperties by reflection, reads the serializable-packages property and
 * then restores all system properties. Each body is serialized and read back through ActiveMQ's
 * class-loading-aware stream with that list. A Camel bean invocation and a reply holding a Guava
 * set, a time value and SNMP4J time ticks must come back, while a commons-lang MutableInt must be
 * refused.
 */
package com.melritix.lanet.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableSet;
import com.melritix.lanet.commons.remote.listener.TimeServiceListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.activemq.util.ClassLoadingAwareObjectInputStream;
import org.apache.camel.component.bean.BeanInvocation;
import org.apache.commons.lang3.mutable.MutableInt;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.TimeTicks;

class LiveActionClientMainTest {

    /**
     * The client reads the server's object messages (listener calls, replies) and no others.
     */
    @Test
    void objectMessagesReadAreTheServersOnly() throws Exception {
        // A clone is kept because setSystemProperties changes JVM-wide state, which the rest of
        // the test run would otherwise see.
        final Properties saved = (Properties) System.getProperties().clone();
        final List<String> trusted;
        try {
            final Method setSystemProperties = LiveActionClientMain.class.getDeclaredMethod("setSystemProperties");
            setSystemProperties.setAccessible(true);
            setSystemProperties.invoke(null);
            // The property is a comma-separated list, and each entry becomes one trusted package
            // name.
            trusted = Arrays.asList(System.getProperty("org.apache.activemq.SERIALIZABLE_PACKAGES").split(","));
        } finally {
            System.setProperties(saved);
        }

        final BeanInvocation timeUpdate = new BeanInvocation(TimeServiceListener.class.getMethod("timeUpdate", long.class), new Object[] { 5L });
        final List<Object> reply = Arrays.asList(ImmutableSet.of(LocalTime.NOON), new TimeTicks(5));
        assertEquals(5L, ((BeanInvocation) read(timeUpdate, trusted)).getArgs()[0]);
        assertEquals(reply, read(reply, trusted));
        // The stream throws ClassNotFoundException for a class outside the trusted packages, so
        // commons-lang types must stay off the list.
        assertThrows(ClassNotFoundException.class, () -> read(new MutableInt(1), trusted));
    }

    /**
     * Writes the body with plain Java serialization and reads it back with only the given packages
     * trusted, as an incoming object message is read.
     */
    private static Object read(Object body, List<String> trusted) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(body);
        }
        try (ClassLoadingAwareObjectInputStream in = new ClassLoadingAwareObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            in.setTrustedPackages(trusted);
            return in.readObject();
        }
    }
}
