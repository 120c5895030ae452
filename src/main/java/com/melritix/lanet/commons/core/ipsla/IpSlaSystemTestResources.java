/*
 * Shared static limits for names, descriptions and test port ranges, an HTML line-break string,
 * and the set of device test types treated as having ports.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla.Type;

import java.util.EnumSet;
import java.util.Set;

public class IpSlaSystemTestResources {

    public static int MAX_NAME_LENGTH = 30;
    public static int MAX_DESCRIPTION_LENGTH = 100;
    public static int MIN_TEST_PORT_RANGE = 5000;
    public static int MAX_TEST_PORT_RANGE = 50000;
    public static String HTML_LINE_BREAK = "&#13;&#10;<BR/>";
    /**
     * Only video, jitter and UDP echo are in this set; every other test type is absent from it.
     */
    public static Set<Type> TESTS_WITH_PORTS = EnumSet.of(Type.VIDEO, Type.JITTER, Type.UDP_ECHO);

}
