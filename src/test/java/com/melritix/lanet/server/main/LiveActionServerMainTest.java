/*
 * Checks which classes the server will deserialize from object messages. The server's private
 * setSystemProperties is run by reflection to produce the package list property. That list then
 * drives a ClassLoadingAwareObjectInputStream round trip: a service-call BeanInvocation carrying a
 * Quartz JobDetail must come back, and a commons-lang3 MutableInt must be refused.
 */
package com.melritix.lanet.server.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.commons.core.datamanagement.DataManagementJobService;
import com.melritix.lanet.server.core.datamanagement.DataStorePropertiesJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.activemq.util.ClassLoadingAwareObjectInputStream;
import org.apache.camel.component.bean.BeanInvocation;
import org.apache.commons.lang3.mutable.MutableInt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;

class LiveActionServerMainTest {

    /**
     * The server reads the object messages its clients send (service calls) and no others.
     */
    @Test
    void objectMessagesReadAreTheClientsOnly(@TempDir File dataDir) throws Exception {
        // setSystemProperties changes JVM-wide properties, so a copy is kept and restored in
        // finally before anything else runs.
        final Properties saved = (Properties) System.getProperties().clone();
        final List<String> trusted;
        try {
            // The method is private and static, so it is made accessible and invoked with a null
            // target.
            final Method setSystemProperties = LiveActionServerMain.class.getDeclaredMethod("setSystemProperties", File.class);
            setSystemProperties.setAccessible(true);
            setSystemProperties.invoke(null, dataDir);
            // The property holds a comma-separated package list, which is split into the list
            // handed to the stream.
            trusted = Arrays.asList(System.getProperty("org.apache.activemq.SERIALIZABLE_PACKAGES").split(","));
        } finally {
            System.setProperties(saved);
        }

        final JobDetail job = JobBuilder.newJob(DataStorePropertiesJob.class).withIdentity("job").usingJobData("key", 1).build();
        // A BeanInvocation holds the called service method and its arguments, which is the shape
        // of a client's service call.
        final BeanInvocation startCancellable = new BeanInvocation(DataManagementJobService.class.getMethod("startCancellable", JobDetail.class), new Object[] { job });
        // The job key surviving the round trip shows that the invocation, the JobDetail and its
        // job data all deserialize with that package list.
        assertEquals(job.getKey(), ((JobDetail) ((BeanInvocation) read(startCancellable, trusted)).getArgs()[0]).getKey());
        // MutableInt's package is not in the list, so the stream refuses to load it and throws
        // ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> read(new MutableInt(1), trusted));
    }

    /**
     * Serializes the body with standard Java serialization, then reads it back through a stream
     * limited to the given packages.
     */
    private static Object read(Object body, List<String> trusted) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(body);
        }
        try (ClassLoadingAwareObjectInputStream in = new ClassLoadingAwareObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // The package list has to be set before readObject, because the stream checks each
            // class as it loads it.
            in.setTrustedPackages(trusted);
            return in.readObject();
        }
    }
}
