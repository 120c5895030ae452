/*
 * Holds the six color-mapping sets (DSCP, port, IP address, byte count, rate and performance) that
 * turn a flow entry into a display color, and saves them to an XML document and reads them back. A
 * constructor either reads the XML file or builds hard-coded defaults. Any set missing from the
 * file gets its defaults, and all six fall back to defaults if reading fails. The public
 * operations other than syncListeners, shutdown and storeNetflowColorMappingToFile first acquire a
 * shutdown synchronizer and release it in finally; a refused acquire is reported as a closed
 * manager. Replacing the mappings fires a change event to registered listeners through an event
 * dispatcher, and shutdown closes that dispatcher and writes the current mappings back to the
 * file.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeEvent;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The purpose of this class is to allow clients to send NetFlow records to this utility and retrieve the color which
 * is mapped to that NetFlow record by setting and consulting the current mapping color settings.
 *
 */
public class FlowColorMappingManagerImpl implements FlowColorMappingManager {

    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * These stringers convert the enums to and from the names stored in the XML. Writing and
     * reading use the same instances, so the names saved for name, direction, performanceType and
     * protocol are the ones parsed on load.
     */
    private static final Stringer<ColorMappingType> COLOR_MAPPING_TYPE_STRINGER = new EnumStringer<>(ColorMappingType.class);
    private static final Stringer<PerformanceType> PERFORMANCE_TYPE_STRINGER = new EnumStringer<>(PerformanceType.class);
    private static final Stringer<AttributeDirection> ATTRIBUTE_DIRECTION_STRINGER = new EnumStringer<>(AttributeDirection.class);
    private static final Stringer<StandardIpProtocol> STANDARD_IP_PROTOCOL_STRINGER = new EnumStringer<>(StandardIpProtocol.class);
    public static final String FILE_NAME = "NetflowColorMapping.xml";

    /**
     * This is the path the file constructor reads once and every save overwrites. The no-argument
     * constructor sets it to an empty path.
     */
    private final File flowColorMappingFile;
    /**
     * The current mapping sets. The field is not final because setNetflowColorMappings assigns a
     * new NetflowColorMappings rather than changing this one, so a caller still holding an earlier
     * result of getNetflowColorMappings keeps the old sets.
     */
    private NetflowColorMappings netflowColorMappings;
    /**
     * Gates the public operations. Each one calls acquire, throws IllegalStateException when
     * acquire returns false, and calls release in a finally block, so every successful acquire is
     * matched by exactly one release.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Delivers NetflowColorMappingChangeEvent to registered listeners. Each constructor chooses
     * the executor it hands to makeDispatcher.
     */
    private final EventDispatcher<NetflowColorMappingChangeListener> eventDispatcher;

    /**
     * Builds a manager that never reads a file, so all six sets come from the static default
     * loaders. Its dispatcher is made with SerialExecutors.EDT_EXECUTOR, while the file
     * constructor uses SerialExecutors.EVENT_DISPATCH_EXECUTOR.
     */
    public FlowColorMappingManagerImpl() {

        this.flowColorMappingFile = new File("");

        DscpColorMappings dscpColorMappings = loadDefaultDscpColorMappings();
        PortColorMappings portColorMappings = loadDefaultPortColorMappings();
        RateColorMappings rateColorMappings = loadDefaultRateColorMappings();
        ByteCountColorMappings byteCountColorMappings = loadDefaultByteCountColorMappings();
        IpAddressColorMappings ipAddressColorMappings = loadDefaultIpAddressColorMappings();
        PerformanceColorMappings performanceColorMappings = loadDefaultPerformanceColorMappings();

        // The constructor takes its arguments in the order dscp, port, ip address, byte count,
        // rate, performance, which differs from the order the locals above are built in. The
        // loaders are static and independent of each other, so their call order has no effect.
        this.netflowColorMappings = new NetflowColorMappings(
                dscpColorMappings,
                portColorMappings,
                ipAddressColorMappings,
                byteCountColorMappings,
                rateColorMappings,
                performanceColorMappings);

        this.eventDispatcher = EventDispatcher.makeDispatcher(NetflowColorMappingChangeListener.class, SerialExecutors.EDT_EXECUTOR);
    }

    public FlowColorMappingManagerImpl(File flowColorMappingFile) {

        // A null file is rejected before the field is set, so flowColorMappingFile is never null
        // for this constructor.
        ValidationUtils.checkNull(flowColorMappingFile);

        this.flowColorMappingFile = flowColorMappingFile;
        // A missing file is not an error: the read is skipped, the defaults are built below, and
        // nothing is written until storeNetflowColorMappingToFile or shutdown runs.
        if (flowColorMappingFile.exists()) {
            try {
                // The reader fills in defaults for each of the six sets the file lacks, so a
                // returned value is complete and needs no further patching here.
                netflowColorMappings = readNetflowColorMappingFromFile();
            } catch (NetflowColorMappingStoreException e) {
                // Any failure discards the whole file rather than one set: malformed XML, an
                // unparsable number or a color channel outside 0..255 all end here. The failure is
                // logged at info level and netflowColorMappings stays null, which selects the
                // defaults below.
                LOGGER.info("error loading netflow color mapping from file", e);
            }
        }
        // This branch runs both when the file did not exist and when reading it threw.
        if (netflowColorMappings == null) {
            DscpColorMappings dscpColorMappings = loadDefaultDscpColorMappings();
            PortColorMappings portColorMappings = loadDefaultPortColorMappings();
            RateColorMappings rateColorMappings = loadDefaultRateColorMappings();
            ByteCountColorMappings byteCountColorMappings = loadDefaultByteCountColorMappings();
            IpAddressColorMappings ipAddressColorMappings = loadDefaultIpAddressColorMappings();
            PerformanceColorMappings performanceColorMappings = loadDefaultPerformanceColorMappings();
            this.netflowColorMappings = new NetflowColorMappings(
                    dscpColorMappings,
                    portColorMappings,
                    ipAddressColorMappings,
                    byteCountColorMappings,
                    rateColorMappings,
                    performanceColorMappings);
        }
        this.eventDispatcher = EventDispatcher.makeDispatcher(NetflowColorMappingChangeListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    }

    /**
     * Delegates the lookup to the current NetflowColorMappings while holding the synchronizer.
     * Choosing which of the six sets applies for the given type happens inside that class.
     */
    @Override
    public Color getColorForEntry(ColorMappingType type, NFColorMappingMatchValues entry) {
        // When acquire returns false, the manager counts as shut down, and the call is refused
        // before the mappings are touched.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow color mapping manager is closed");
        }
        try {
            return netflowColorMappings.getColorForEntry(type, entry);
        } finally {
            // Release runs even if the lookup throws, so an exception from the mappings cannot
            // leave an acquire without its release.
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the object held in the field itself, not a copy. The synchronizer guards only the
     * read of the reference, not later use of the returned sets.
     */
    @Override
    public NetflowColorMappings getNetflowColorMappings() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow color mapping manager is closed");
        }
        try {
            return this.netflowColorMappings;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * All six sets are required. Each null is rejected with IllegalArgumentException before the
     * synchronizer is touched, so a bad argument is reported as such even on a closed manager.
     */
    @Override
    public void setNetflowColorMappings(
            DscpColorMappings dscpColorMappings,
            PortColorMappings portColorMappings,
            IpAddressColorMappings ipAddressColorMappings,
            ByteCountColorMappings byteCountColorMappings,
            RateColorMappings rateColorMappings,
            PerformanceColorMappings performanceColorMappings) {

        if (dscpColorMappings == null) {
            throw new IllegalArgumentException("dscpColorMappings is null");
        }
        if (portColorMappings == null) {
            throw new IllegalArgumentException("portColorMappings is null");
        }
        if (ipAddressColorMappings == null) {
            throw new IllegalArgumentException("ipAddressColorMappings is null");
        }
        if (byteCountColorMappings == null) {
            throw new IllegalArgumentException("byteCountColorMappings is null");
        }
        if (rateColorMappings == null) {
            throw new IllegalArgumentException("rateColorMappings is null");
        }
        if (performanceColorMappings == null) {
            throw new IllegalArgumentException("performanceColorMappings is null");
        }
        // Acquire happens only after validation. From here on, every exit, normal or by exception,
        // passes through the release in finally.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow color mapping manager is closed");
        }
        try {
            // A fresh NetflowColorMappings replaces the field before the event is built, so the
            // event carries exactly the sets just stored.
            this.netflowColorMappings = new NetflowColorMappings(
                    dscpColorMappings,
                    portColorMappings,
                    ipAddressColorMappings,
                    byteCountColorMappings,
                    rateColorMappings,
                    performanceColorMappings);
            // The event source is the Class object from getClass(), and its payload is the new
            // mappings. Nothing is written to disk here; the change reaches the file only through
            // storeNetflowColorMappingToFile or shutdown.
            fireNetflowColorMappingChangeEvent(new NetflowColorMappingChangeEvent(getClass(), this.netflowColorMappings));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Passes straight to the dispatcher without acquiring the synchronizer, so this class does not
     * refuse the call after shutdown the way it refuses the other public calls.
     */
    public void syncListeners() {
        eventDispatcher.syncListeners();
    }

    @Override
    public void shutdown() {

        // The body runs only when shutdownSynchronizer.shutdown() returns true, and does nothing
        // otherwise. The order is shutdown(), then waitForShutdown(), then closing the dispatcher
        // so no further events go out, and the save last, so it writes the mappings as they stand
        // after the wait.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            eventDispatcher.close();
            try {
                // This save does not call acquire on the synchronizer, so it can run here after
                // shutdown() has started. A failed save is only logged, so shutdown completes.
                storeNetflowColorMappingToFile();
            } catch (NetflowColorMappingStoreException e) {
                LOGGER.error("unable to save the mapping file to disk", e);
            }
        }
    }

    /**
     * A null listener is rejected before the closed check. Registration is delegated to the
     * dispatcher, which decides what adding the same listener twice does.
     */
    @Override
    public void addListener(NetflowColorMappingChangeListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow color mapping manager is closed");
        }
        try {
            this.eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Mirrors addListener: the null check comes first, then the closed check, then removal
     * delegated to the dispatcher under the synchronizer.
     */
    @Override
    public void removeListener(NetflowColorMappingChangeListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("flow color mapping manager is closed");
        }
        try {
            this.eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Called only from setNetflowColorMappings, while that method holds the synchronizer. Calling
     * netflowColorMappingChanged on the dispatcher's proxy hands the event to the dispatcher,
     * which was built with the executor chosen by the constructor.
     */
    private void fireNetflowColorMappingChangeEvent(NetflowColorMappingChangeEvent event) {

        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        this.eventDispatcher.getDispatchingProxy().netflowColorMappingChanged(event);
    }

    /**
     * Loads a default DSCP color mapping set which has one entry for each of the defined DSCP values with a default color for each.
     *
     * @return a default DSCP color mapping set
     */
    private static DscpColorMappings loadDefaultDscpColorMappings() {

        // load default DSCP mapping colors
        List<Color> defaultColors = DscpColorMappings.getDefaultColors();

        // initialize default color mappings keys and values
        List<DscpColorMapping> dscpColorMappings = new ArrayList<>();
        // Each entry gets its Dscp by using the standard code's numeric value as an index into
        // Dscp.values(), and pairs it with the default color at the same position, 0 through 8.
        // getDefaultColors must return at least nine colors, or get(8) throws
        // IndexOutOfBoundsException. With exactly nine colors, the remainder color would be the
        // same as the EF color.
        dscpColorMappings.add(new DscpColorMapping(Dscp.values().get(StandardDscp.BE.getValue()), defaultColors.get(0)));
        dscpColorMappings.add(new DscpColorMapping(Dscp.values().get(StandardDscp.AF21.getValue()), defaultColors.get(1)));
        dscpColorMappings.add(new DscpColorMapping(Dscp.values().get(StandardDscp.AF31.getValue()), defaultColors.get(2)));
        dscpColorMappings.add(new DscpColorMapping(Dscp.values().get(StandardDscp.AF41.getValue()), defaultColors.get(3)));
        dscpColorMappings.add(new DscpColorMapping(Dscp.values().get(StandardDscp.CS2.getValue()), defaultColors.get(4)));
        dscpColorMappings.add(new DscpColorMapping(Dscp.values().get(StandardDscp.CS3.getValue()), defaultColors.get(5)));
        dscpColorMappings.add(new DscpColorMapping(Dscp.values().get(StandardDscp.CS4.getValue()), defaultColors.get(6)));
        dscpColorMappings.add(new DscpColorMapping(Dscp.values().get(StandardDscp.CS6.getValue()), defaultColors.get(7)));
        dscpColorMappings.add(new DscpColorMapping(Dscp.values().get(StandardDscp.EF.getValue()), defaultColors.get(8)));

        // the last unused default color is the remainder color
        return new DscpColorMappings(dscpColorMappings, defaultColors.get(defaultColors.size() - 1));

    }

    /**
     * Loads a default Port color mapping set which has one entry for each of the commonly used ports with a default color for each.
     *
     * @return a default Port color mapping set
     */
    private static PortColorMappings loadDefaultPortColorMappings() {

        // load default Port mapping colors
        List<Color> defaultColors = PortColorMappings.getDefaultColors();

        // initialize default color mappings keys and values
        List<PortColorMapping> portColorMappings = new ArrayList<>();

        // HTTP on TCP port 80 and 8080
        List<PortColorValue> portValues1 = new ArrayList<>();
        // Each port entry wraps one IntRangeSet in a single PortColorValue. All nine entries use
        // direction BOTH, and the protocol selects TCP, UDP or ICMP. The colors run 0 through 8 in
        // list order.
        IntRangeSet range1 = new IntRangeSet();
        range1.add(80);
        range1.add(8080);
        portValues1.add(new PortColorValue(range1));
        portColorMappings.add(new PortColorMapping(portValues1, AttributeDirection.BOTH, StandardIpProtocol.TCP, defaultColors.get(0)));

        // HTTPS on TCP port 443
        List<PortColorValue> portValues2 = new ArrayList<>();
        IntRangeSet range2 = new IntRangeSet();
        range2.add(443);
        portValues2.add(new PortColorValue(range2));
        portColorMappings.add(new PortColorMapping(portValues2, AttributeDirection.BOTH, StandardIpProtocol.TCP, defaultColors.get(1)));

        // Common Email ports: 25 (SMTP), 109 (POP2), 110 (POP3), 220 (IMAPv3), 143 (IMAPv4), 993 (IMAP4 SSL)
        List<PortColorValue> portValues3 = new ArrayList<>();
        IntRangeSet range3 = new IntRangeSet();
        range3.add(25);
        range3.add(109);
        range3.add(110);
        range3.add(143);
        range3.add(220);
        range3.add(993);
        portValues3.add(new PortColorValue(range3));
        portColorMappings.add(new PortColorMapping(portValues3, AttributeDirection.BOTH, StandardIpProtocol.TCP, defaultColors.get(2)));

        // FTP on TCP ports 20 and 21
        List<PortColorValue> portValues4 = new ArrayList<>();
        IntRangeSet range4 = new IntRangeSet();
        range4.add(20);
        range4.add(21);
        portValues4.add(new PortColorValue(range4));
        portColorMappings.add(new PortColorMapping(portValues4, AttributeDirection.BOTH, StandardIpProtocol.TCP, defaultColors.get(3)));

        // All other TCP ports
        List<PortColorValue> portValues5 = new ArrayList<>();
        IntRangeSet range5 = new IntRangeSet();
        // The range 0..65535 also contains 80, 8080, 443, the email ports, 20 and 21 from the TCP
        // entries above, and the specific entries come before it in the list. How overlapping
        // entries are resolved is left to PortColorMappings.
        range5.addRange(0, 65535);
        portValues5.add(new PortColorValue(range5));
        portColorMappings.add(new PortColorMapping(portValues5, AttributeDirection.BOTH, StandardIpProtocol.TCP, defaultColors.get(4)));

        // Common management ports on UDP ports 161 (SNMP), 162 (SNMPTRAP), and 514 (Syslog)
        List<PortColorValue> portValues6 = new ArrayList<>();
        IntRangeSet range6 = new IntRangeSet();
        range6.add(161);
        range6.add(162);
        range6.add(514);
        portValues6.add(new PortColorValue(range6));
        portColorMappings.add(new PortColorMapping(portValues6, AttributeDirection.BOTH, StandardIpProtocol.UDP, defaultColors.get(5)));

        // Other common UDP ports: DNS (53), BOOTP/DHCP (67 and 68), NTP (123)
        List<PortColorValue> portValues7 = new ArrayList<>();
        IntRangeSet range7 = new IntRangeSet();
        range7.add(53);
        range7.addRange(67, 68);
        range7.add(123);
        portValues7.add(new PortColorValue(range7));
        portColorMappings.add(new PortColorMapping(portValues7, AttributeDirection.BOTH, StandardIpProtocol.UDP, defaultColors.get(6)));

        // All other UDP ports
        List<PortColorValue> portValues8 = new ArrayList<>();
        IntRangeSet range8 = new IntRangeSet();
        // This catch-all overlaps 161, 162, 514, 53, 67, 68 and 123 from the UDP entries above, in
        // the same way the TCP catch-all overlaps its ports.
        range8.addRange(0, 65535);
        portValues8.add(new PortColorValue(range8));
        portColorMappings.add(new PortColorMapping(portValues8, AttributeDirection.BOTH, StandardIpProtocol.UDP, defaultColors.get(7)));

        // All ICMP messages
        portColorMappings.add(new PortColorMapping(null, AttributeDirection.BOTH, StandardIpProtocol.ICMP, defaultColors.get(8)));

        // the last unused default color is the remainder color
        return new PortColorMappings(portColorMappings, defaultColors.get(defaultColors.size() - 1));
    }

    /**
     * The first six entries are subnets, each given as a network address plus prefix length with
     * direction BOTH, and they take colors 0 through 5. The three entries after them have no range
     * and direction SOURCE, and hold colors 6 through 8.
     */
    private static IpAddressColorMappings loadDefaultIpAddressColorMappings() {

        // load default IP address mapping colors
        List<Color> defaultColors = IpAddressColorMappings.getDefaultColors();

        // initialize default color mappings keys and values
        List<IpAddressColorMapping> ipAddressColorMappings = new ArrayList<>();

        // Loopback address 127.0.0.0/8
        IpAddressRange range0 = IpAddressRange.newIpSubnetInstance(new Ipv4Address("127.0.0.0"), (short) 8);
        ipAddressColorMappings.add(new IpAddressColorMapping(range0, AttributeDirection.BOTH, defaultColors.get(0)));

        // Multicast address 224.0.0.0/8
        IpAddressRange range1 = IpAddressRange.newIpSubnetInstance(new Ipv4Address("224.0.0.0"), (short) 8);
        ipAddressColorMappings.add(new IpAddressColorMapping(range1, AttributeDirection.BOTH, defaultColors.get(1)));

        // Multicast address 225.0.0.0/8
        IpAddressRange range2 = IpAddressRange.newIpSubnetInstance(new Ipv4Address("225.0.0.0"), (short) 8);
        ipAddressColorMappings.add(new IpAddressColorMapping(range2, AttributeDirection.BOTH, defaultColors.get(2)));

        // Private address 10.0.0.0/8
        IpAddressRange range3 = IpAddressRange.newIpSubnetInstance(new Ipv4Address("10.0.0.0"), (short) 8);
        ipAddressColorMappings.add(new IpAddressColorMapping(range3, AttributeDirection.BOTH, defaultColors.get(3)));

        // Private address 172.16.0.0/12
        IpAddressRange range4 = IpAddressRange.newIpSubnetInstance(new Ipv4Address("172.16.0.0"), (short) 12);
        ipAddressColorMappings.add(new IpAddressColorMapping(range4, AttributeDirection.BOTH, defaultColors.get(4)));

        // Private address 192.168.0.0/16
        IpAddressRange range5 = IpAddressRange.newIpSubnetInstance(new Ipv4Address("192.168.0.0"), (short) 16);
        ipAddressColorMappings.add(new IpAddressColorMapping(range5, AttributeDirection.BOTH, defaultColors.get(5)));

        // Unused ipAddressColorMappings
        ipAddressColorMappings.add(new IpAddressColorMapping(null, AttributeDirection.SOURCE, defaultColors.get(6)));
        ipAddressColorMappings.add(new IpAddressColorMapping(null, AttributeDirection.SOURCE, defaultColors.get(7)));
        ipAddressColorMappings.add(new IpAddressColorMapping(null, AttributeDirection.SOURCE, defaultColors.get(8)));

        // the last unused default color is the remainder color
        return new IpAddressColorMappings(ipAddressColorMappings, defaultColors.get(defaultColors.size() - 1));

    }

    /**
     * There are three entries, one for each PerformanceType used here. Each takes its threshold
     * from the type's getThesholdValue() and uses colors 0 through 2. The remainder is still the
     * last color in the list, not index 3.
     */
    private static PerformanceColorMappings loadDefaultPerformanceColorMappings() {

        // load default performance mapping colors
        List<Color> defaultColors = PerformanceColorMappings.getDefaultColors();

        // initialize default color mappings keys and values
        List<PerformanceColorMapping> performanceColorMappings = new ArrayList<>();

        PerformanceColorMapping packetLoss = new PerformanceColorMapping(PerformanceType.PACKET_LOSS, PerformanceType.PACKET_LOSS.getThesholdValue(), defaultColors.get(0));
        PerformanceColorMapping jitter = new PerformanceColorMapping(PerformanceType.JITTER, PerformanceType.JITTER.getThesholdValue(), defaultColors.get(1));
        PerformanceColorMapping networkDelay = new PerformanceColorMapping(PerformanceType.NETWORK_DELAY, PerformanceType.NETWORK_DELAY.getThesholdValue(), defaultColors.get(2));
        performanceColorMappings.add(packetLoss);
        performanceColorMappings.add(jitter);
        performanceColorMappings.add(networkDelay);
        // the last unused default color is the remainder color
        return new PerformanceColorMappings(performanceColorMappings, defaultColors.get(defaultColors.size() - 1));
    }

    /**
     * Nine adjacent ranges cover 0..99999 with no gap or overlap, each starting one above the
     * previous end: 9 is followed by 10, 49 by 50. A rate of 75 lies only in 50..99, the entry
     * with color 2. Values above 99999 lie in none of the nine ranges.
     */
    private static RateColorMappings loadDefaultRateColorMappings() {

        // load default rate mapping colors
        List<Color> defaultColors = RateColorMappings.getDefaultColors();

        // initialize default color mappings keys and values
        List<RateColorMapping> rateColorMappings = new ArrayList<>();

        IntRangeSet range0 = new IntRangeSet();
        range0.addRange(0, 9);
        IntRangeSet range1 = new IntRangeSet();
        range1.addRange(10, 49);
        IntRangeSet range2 = new IntRangeSet();
        range2.addRange(50, 99);
        IntRangeSet range3 = new IntRangeSet();
        range3.addRange(100, 499);
        IntRangeSet range4 = new IntRangeSet();
        range4.addRange(500, 999);
        IntRangeSet range5 = new IntRangeSet();
        range5.addRange(1000, 4999);
        IntRangeSet range6 = new IntRangeSet();
        range6.addRange(5000, 9999);
        IntRangeSet range7 = new IntRangeSet();
        range7.addRange(10000, 49999);
        IntRangeSet range8 = new IntRangeSet();
        range8.addRange(50000, 99999);

        rateColorMappings.add(new RateColorMapping(range0, defaultColors.get(0)));
        rateColorMappings.add(new RateColorMapping(range1, defaultColors.get(1)));
        rateColorMappings.add(new RateColorMapping(range2, defaultColors.get(2)));
        rateColorMappings.add(new RateColorMapping(range3, defaultColors.get(3)));
        rateColorMappings.add(new RateColorMapping(range4, defaultColors.get(4)));
        rateColorMappings.add(new RateColorMapping(range5, defaultColors.get(5)));
        rateColorMappings.add(new RateColorMapping(range6, defaultColors.get(6)));
        rateColorMappings.add(new RateColorMapping(range7, defaultColors.get(7)));
        rateColorMappings.add(new RateColorMapping(range8, defaultColors.get(8)));

        // the last unused default color is the remainder color
        return new RateColorMappings(rateColorMappings, defaultColors.get(defaultColors.size() - 1));
    }

    /**
     * Nine adjacent ranges cover 0..500000000, beginning with 0..1000, and each one starts one
     * past the previous end, for example 1000001..10000000. All bounds fit in an int, whose
     * maximum is 2147483647. This matters because the values are IntRangeSets, written with
     * Integer.toString and read back with Integer.parseInt.
     */
    private static ByteCountColorMappings loadDefaultByteCountColorMappings() {

        // load default byte count mapping colors
        List<Color> defaultColors = ByteCountColorMappings.getDefaultColors();

        // initialize default color mappings keys and values
        List<ByteCountColorMapping> byteCountColorMappings = new ArrayList<>();

        IntRangeSet range0 = new IntRangeSet();
        range0.addRange(0, 1000);
        IntRangeSet range1 = new IntRangeSet();
        range1.addRange(1001, 100000);
        IntRangeSet range2 = new IntRangeSet();
        range2.addRange(100001, 500000);
        IntRangeSet range3 = new IntRangeSet();
        range3.addRange(500001, 1000000);
        IntRangeSet range4 = new IntRangeSet();
        range4.addRange(1000001, 10000000);
        IntRangeSet range5 = new IntRangeSet();
        range5.addRange(10000001, 50000000);
        IntRangeSet range6 = new IntRangeSet();
        range6.addRange(50000001, 100000000);
        IntRangeSet range7 = new IntRangeSet();
        range7.addRange(100000001, 250000000);
        IntRangeSet range8 = new IntRangeSet();
        range8.addRange(250000001, 500000000);

        byteCountColorMappings.add(new ByteCountColorMapping(range0, defaultColors.get(0)));
        byteCountColorMappings.add(new ByteCountColorMapping(range1, defaultColors.get(1)));
        byteCountColorMappings.add(new ByteCountColorMapping(range2, defaultColors.get(2)));
        byteCountColorMappings.add(new ByteCountColorMapping(range3, defaultColors.get(3)));
        byteCountColorMappings.add(new ByteCountColorMapping(range4, defaultColors.get(4)));
        byteCountColorMappings.add(new ByteCountColorMapping(range5, defaultColors.get(5)));
        byteCountColorMappings.add(new ByteCountColorMapping(range6, defaultColors.get(6)));
        byteCountColorMappings.add(new ByteCountColorMapping(range7, defaultColors.get(7)));
        byteCountColorMappings.add(new ByteCountColorMapping(range8, defaultColors.get(8)));

        // the last unused default color is the remainder color
        return new ByteCountColorMappings(byteCountColorMappings, defaultColors.get(defaultColors.size() - 1));
    }

    /**
     * Builds the whole XML tree in memory and opens the file only afterward, so an exception in
     * any of the six helpers leaves the existing file untouched. Any exception, checked or
     * runtime, is wrapped in NetflowColorMappingStoreException. The field is read without
     * acquiring the synchronizer.
     */
    @Override
    public void storeNetflowColorMappingToFile() throws NetflowColorMappingStoreException {

        FlowColorMappingManagerImpl.LOGGER.debug("writing color mapping to file");

        try {

            Document routeFilterDocument = DocumentHelper.createDocument();
            // The root name netflowColorMapping and the child attributes are the paths that
            // readNetflowColorMappingFromFile selects, so renaming either here stops saved files
            // from being read back.
            Element root = routeFilterDocument.addElement("netflowColorMapping");
            Element attributesElement = root.addElement("attributes");

            // The sets are written in the order DSCP, port, IP address, byte count, rate,
            // performance, each as an attribute element named by COLOR_MAPPING_TYPE_STRINGER. The
            // reader dispatches on that name, so it does not depend on this order.
            storeDscpColorMappingToFile(this.netflowColorMappings.getDscpColorMappings(), attributesElement);
            storePortColorMappingToFile(this.netflowColorMappings.getPortColorMappings(), attributesElement);
            storeIpAddressColorMappingToFile(this.netflowColorMappings.getIpAddressColorMappings(), attributesElement);
            storeByteCountColorMappingToFile(this.netflowColorMappings.getByteCountColorMappings(), attributesElement);
            storeRateColorMappingToFile(this.netflowColorMappings.getRateColorMappings(), attributesElement);
            storePerformanceColorMappingToFile(this.netflowColorMappings.getPerformanceColorMappings(), attributesElement);

            OutputFormat format = OutputFormat.createPrettyPrint();
            // FileOutputStream creates the file or truncates an existing one. The indentation
            // added by pretty printing has no effect on reading, which takes every value from
            // attributes.
            XMLWriter writer = new XMLWriter(new FileOutputStream(flowColorMappingFile), format);
            try {
                writer.write(routeFilterDocument);
            } finally {
                // flush the buffered output and release the file
                writer.close();
            }

        } catch (Exception ex) {
            throw new NetflowColorMappingStoreException(ex);
        }
    }

    /**
     * Writes the performance set as one colorMapping per entry, each holding a values element and
     * a color element, followed by defaultColor. A mapping with a null type is written with
     * hasValues false and no value element, and the reader turns that back into a null type.
     */
    private static void storePerformanceColorMappingToFile(PerformanceColorMappings performanceColorMappings, Element parent) {

        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }

        Element attributeElement = parent.addElement("attribute");
        attributeElement.addAttribute("name", COLOR_MAPPING_TYPE_STRINGER.toString(ColorMappingType.PERFORMANCE));

        Element colorMappingsElement = attributeElement.addElement("colorMappings");
        for (PerformanceColorMapping performanceColorMapping : performanceColorMappings.getColorMappings()) {
            Element colorMappingElement = colorMappingsElement.addElement("colorMapping");

            Element valuesElement = colorMappingElement.addElement("values");
            PerformanceType performanceType = performanceColorMapping.getPerformanceType();
            if (performanceType != null) {
                valuesElement.addAttribute("hasValues", Boolean.toString(true));
                Element valueElement = valuesElement.addElement("value");
                valueElement.addAttribute("performanceType", PERFORMANCE_TYPE_STRINGER.toString(performanceType));
            } else {
                valuesElement.addAttribute("hasValues", Boolean.toString(false));
            }

            // Only red, green and blue are stored, not alpha. The reader rebuilds each color with
            // new Color(r, g, b), which is always opaque, and the other writers and readers in
            // this class store and rebuild colors in the same way.
            Color color = performanceColorMapping.getColor();
            Element colorElement = colorMappingElement.addElement("color");
            colorElement.addAttribute("red", Integer.toString(color.getRed()));
            colorElement.addAttribute("green", Integer.toString(color.getGreen()));
            colorElement.addAttribute("blue", Integer.toString(color.getBlue()));
        }
        // The remainder color from getRemainingColor is stored as defaultColor after all
        // colorMapping elements, directly under the attribute element. Every reader requires this
        // element.
        Element defaultColorElement = attributeElement.addElement("defaultColor");
        Color defaultColor = performanceColorMappings.getRemainingColor();
        defaultColorElement.addAttribute("red", Integer.toString(defaultColor.getRed()));
        defaultColorElement.addAttribute("green", Integer.toString(defaultColor.getGreen()));
        defaultColorElement.addAttribute("blue", Integer.toString(defaultColor.getBlue()));
    }

    /**
     * The DSCP is written as its numeric getValue(), and the reader turns it back with
     * Dscp.values().get(n). The round trip therefore returns the same Dscp only when each Dscp
     * sits at the list index equal to its value.
     */
    private static void storeDscpColorMappingToFile(DscpColorMappings dscpColorMappings, Element parent) {

        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }

        Element attributeElement = parent.addElement("attribute");
        attributeElement.addAttribute("name", COLOR_MAPPING_TYPE_STRINGER.toString(ColorMappingType.DSCP));

        Element colorMappingsElement = attributeElement.addElement("colorMappings");
        for (DscpColorMapping dscpColorMapping : dscpColorMappings.getColorMappings()) {
            Element colorMappingElement = colorMappingsElement.addElement("colorMapping");

            Element valuesElement = colorMappingElement.addElement("values");
            Dscp dscpValue = dscpColorMapping.getValue();
            if (dscpValue != null) {
                valuesElement.addAttribute("hasValues", Boolean.toString(true));
                Element valueElement = valuesElement.addElement("value");
                valueElement.addAttribute("dscp", Integer.toString(dscpValue.getValue()));
            } else {
                valuesElement.addAttribute("hasValues", Boolean.toString(false));
            }

            Color color = dscpColorMapping.getColor();
            Element colorElement = colorMappingElement.addElement("color");
            colorElement.addAttribute("red", Integer.toString(color.getRed()));
            colorElement.addAttribute("green", Integer.toString(color.getGreen()));
            colorElement.addAttribute("blue", Integer.toString(color.getBlue()));
        }
        Element defaultColorElement = attributeElement.addElement("defaultColor");
        Color defaultColor = dscpColorMappings.getRemainingColor();
        defaultColorElement.addAttribute("red", Integer.toString(defaultColor.getRed()));
        defaultColorElement.addAttribute("green", Integer.toString(defaultColor.getGreen()));
        defaultColorElement.addAttribute("blue", Integer.toString(defaultColor.getBlue()));
    }

    /**
     * Each mapping's list of PortColorValue entries is flattened: every pair from every value's
     * range iterator becomes its own value element. One mapping can therefore produce many value
     * elements, or none when its sets are empty.
     */
    private static void storePortColorMappingToFile(PortColorMappings portColorMappings, Element root) {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        Element attributeElement = root.addElement("attribute");
        attributeElement.addAttribute("name", COLOR_MAPPING_TYPE_STRINGER.toString(ColorMappingType.PORT));

        Element colorMappingsElement = attributeElement.addElement("colorMappings");
        for (PortColorMapping portColorMapping : portColorMappings.getColorMappings()) {
            Element colorMappingElement = colorMappingsElement.addElement("colorMapping");

            Element valuesElement = colorMappingElement.addElement("values");

            List<PortColorValue> portValues = portColorMapping.getValue();
            if (portValues != null) {
                valuesElement.addAttribute("hasValues", Boolean.toString(true));
                for (PortColorValue portColorValue : portValues) {
                    // rangeIterator yields ImmutablePair entries whose first and second are
                    // written as the from and to attributes.
                    Iterator<ImmutablePair<Integer, Integer>> rangeIterator = portColorValue.getPortValues().rangeIterator();
                    while (rangeIterator.hasNext()) {
                        ImmutablePair<Integer, Integer> range = rangeIterator.next();
                        Integer rangeFr = range.getFirst();
                        Integer rangeTo = range.getSecond();
                        Element valueElement = valuesElement.addElement("value");
                        // getProtocolName() is written as name beside the pair. On reading, a
                        // non-empty name switches to the PortColorValue(name, from) constructor,
                        // and the to attribute is then not used.
                        valueElement.addAttribute("name", portColorValue.getProtocolName());
                        valueElement.addAttribute("from", Integer.toString(rangeFr));
                        valueElement.addAttribute("to", Integer.toString(rangeTo));
                    }
                }
            } else {
                valuesElement.addAttribute("hasValues", Boolean.toString(false));
            }

            Color color = portColorMapping.getColor();
            Element colorElement = colorMappingElement.addElement("color");
            colorElement.addAttribute("red", Integer.toString(color.getRed()));
            colorElement.addAttribute("green", Integer.toString(color.getGreen()));
            colorElement.addAttribute("blue", Integer.toString(color.getBlue()));

            // direction and layer4Protocol are written as enum names through the stringers, and
            // both elements are written for every mapping, including the ICMP entry whose values
            // list is null.
            Element directionElement = colorMappingElement.addElement("direction");
            directionElement.addAttribute("direction", ATTRIBUTE_DIRECTION_STRINGER.toString(portColorMapping.getDirection()));

            Element protocolElement = colorMappingElement.addElement("layer4Protocol");
            protocolElement.addAttribute("protocol", STANDARD_IP_PROTOCOL_STRINGER.toString(portColorMapping.getProtocol()));
        }
        Element defaultColorElement = attributeElement.addElement("defaultColor");
        Color defaultColor = portColorMappings.getRemainingColor();
        defaultColorElement.addAttribute("red", Integer.toString(defaultColor.getRed()));
        defaultColorElement.addAttribute("green", Integer.toString(defaultColor.getGreen()));
        defaultColorElement.addAttribute("blue", Integer.toString(defaultColor.getBlue()));
    }

    /**
     * The range is written as the text from IpAddressRange.format(). Reading it back requires that
     * text to match the pattern in readIpAddressColorMappingFromFile and to parse as IPv4.
     * Otherwise the mapping comes back with no range, and the load does not fail.
     */
    private static void storeIpAddressColorMappingToFile(IpAddressColorMappings ipAddressColorMappings, Element parent) {

        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }

        Element attributeElement = parent.addElement("attribute");
        attributeElement.addAttribute("name", COLOR_MAPPING_TYPE_STRINGER.toString(ColorMappingType.IP_ADDRESS));

        Element colorMappingsElement = attributeElement.addElement("colorMappings");
        for (IpAddressColorMapping ipAddressColorMapping : ipAddressColorMappings.getColorMappings()) {
            Element colorMappingElement = colorMappingsElement.addElement("colorMapping");

            Element valuesElement = colorMappingElement.addElement("values");
            IpAddressRange rangeValue = ipAddressColorMapping.getValue();
            if (rangeValue != null) {
                valuesElement.addAttribute("hasValues", Boolean.toString(true));
                Element valueElement = valuesElement.addElement("value");
                valueElement.addAttribute("range", rangeValue.format());
            } else {
                valuesElement.addAttribute("hasValues", Boolean.toString(false));
            }

            Color color = ipAddressColorMapping.getColor();
            Element colorElement = colorMappingElement.addElement("color");
            colorElement.addAttribute("red", Integer.toString(color.getRed()));
            colorElement.addAttribute("green", Integer.toString(color.getGreen()));
            colorElement.addAttribute("blue", Integer.toString(color.getBlue()));

            Element directionElement = colorMappingElement.addElement("direction");
            directionElement.addAttribute("direction", ATTRIBUTE_DIRECTION_STRINGER.toString(ipAddressColorMapping.getDirection()));
        }
        Element defaultColorElement = attributeElement.addElement("defaultColor");
        Color defaultColor = ipAddressColorMappings.getRemainingColor();
        defaultColorElement.addAttribute("red", Integer.toString(defaultColor.getRed()));
        defaultColorElement.addAttribute("green", Integer.toString(defaultColor.getGreen()));
        defaultColorElement.addAttribute("blue", Integer.toString(defaultColor.getBlue()));
    }

    /**
     * Has the same layout as the rate writer: one from/to value element for each range pair in the
     * set, and no direction or protocol element.
     */
    private static void storeByteCountColorMappingToFile(ByteCountColorMappings byteCountColorMappings, Element root) {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        Element attributeElement = root.addElement("attribute");
        attributeElement.addAttribute("name", COLOR_MAPPING_TYPE_STRINGER.toString(ColorMappingType.BYTE_COUNT));

        Element colorMappingsElement = attributeElement.addElement("colorMappings");
        for (ByteCountColorMapping rateColorMapping : byteCountColorMappings.getColorMappings()) {
            Element colorMappingElement = colorMappingsElement.addElement("colorMapping");

            Element valuesElement = colorMappingElement.addElement("values");

            IntRangeSet portValues = rateColorMapping.getValue();
            if (portValues != null) {
                valuesElement.addAttribute("hasValues", Boolean.toString(true));
                Iterator<ImmutablePair<Integer, Integer>> rangeIterator = portValues.rangeIterator();
                while (rangeIterator.hasNext()) {
                    ImmutablePair<Integer, Integer> range = rangeIterator.next();
                    Integer rangeFr = range.getFirst();
                    Integer rangeTo = range.getSecond();
                    Element valueElement = valuesElement.addElement("value");
                    valueElement.addAttribute("from", Integer.toString(rangeFr));
                    valueElement.addAttribute("to", Integer.toString(rangeTo));
                }
            } else {
                valuesElement.addAttribute("hasValues", Boolean.toString(false));
            }

            Color color = rateColorMapping.getColor();
            Element colorElement = colorMappingElement.addElement("color");
            colorElement.addAttribute("red", Integer.toString(color.getRed()));
            colorElement.addAttribute("green", Integer.toString(color.getGreen()));
            colorElement.addAttribute("blue", Integer.toString(color.getBlue()));
        }
        Element defaultColorElement = attributeElement.addElement("defaultColor");
        Color defaultColor = byteCountColorMappings.getRemainingColor();
        defaultColorElement.addAttribute("red", Integer.toString(defaultColor.getRed()));
        defaultColorElement.addAttribute("green", Integer.toString(defaultColor.getGreen()));
        defaultColorElement.addAttribute("blue", Integer.toString(defaultColor.getBlue()));
    }

    /**
     * An empty but non-null set is written with hasValues true and no value elements. The reader
     * turns that into an empty IntRangeSet, not null, so the two cases stay distinct across a save
     * and load.
     */
    private static void storeRateColorMappingToFile(RateColorMappings rateColorMappings, Element root) {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        Element attributeElement = root.addElement("attribute");
        attributeElement.addAttribute("name", COLOR_MAPPING_TYPE_STRINGER.toString(ColorMappingType.RATE));

        Element colorMappingsElement = attributeElement.addElement("colorMappings");
        for (RateColorMapping rateColorMapping : rateColorMappings.getColorMappings()) {
            Element colorMappingElement = colorMappingsElement.addElement("colorMapping");

            Element valuesElement = colorMappingElement.addElement("values");

            IntRangeSet portValues = rateColorMapping.getValue();
            if (portValues != null) {
                valuesElement.addAttribute("hasValues", Boolean.toString(true));
                Iterator<ImmutablePair<Integer, Integer>> rangeIterator = portValues.rangeIterator();
                while (rangeIterator.hasNext()) {
                    ImmutablePair<Integer, Integer> range = rangeIterator.next();
                    Integer rangeFr = range.getFirst();
                    Integer rangeTo = range.getSecond();
                    Element valueElement = valuesElement.addElement("value");
                    valueElement.addAttribute("from", Integer.toString(rangeFr));
                    valueElement.addAttribute("to", Integer.toString(rangeTo));
                }
            } else {
                valuesElement.addAttribute("hasValues", Boolean.toString(false));
            }

            Color color = rateColorMapping.getColor();
            Element colorElement = colorMappingElement.addElement("color");
            colorElement.addAttribute("red", Integer.toString(color.getRed()));
            colorElement.addAttribute("green", Integer.toString(color.getGreen()));
            colorElement.addAttribute("blue", Integer.toString(color.getBlue()));
        }
        Element defaultColorElement = attributeElement.addElement("defaultColor");
        Color defaultColor = rateColorMappings.getRemainingColor();
        defaultColorElement.addAttribute("red", Integer.toString(defaultColor.getRed()));
        defaultColorElement.addAttribute("green", Integer.toString(defaultColor.getGreen()));
        defaultColorElement.addAttribute("blue", Integer.toString(defaultColor.getBlue()));
    }

    /**
     * Parses the file with dom4j and builds each set from its attribute element, choosing the
     * reader by the element's name attribute. Any exception from parsing or from a set reader is
     * wrapped in NetflowColorMappingStoreException, so the caller sees one failure type and loses
     * all six sets together.
     */
    @SuppressWarnings({"unchecked", "ThrowableResultIgnored"})
    private NetflowColorMappings readNetflowColorMappingFromFile()
            throws NetflowColorMappingStoreException {

        try {
            SAXReader reader = new SAXReader();
            // the mapping file never carries a DTD; refuse one so no external entities get resolved
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // A malformed document makes read throw, and that exception is wrapped by the catch
            // below like any other.
            Document document = reader.read(this.flowColorMappingFile);
            // selectSingleNode returns null when the root element has a different name. The next
            // line then throws NullPointerException, which is also wrapped below.
            Node rootNode = document.selectSingleNode("netflowColorMapping");

            // The attributes/attribute path is relative to the root node and matches the elements
            // that storeNetflowColorMappingToFile creates.
            List attributeNodes = rootNode.selectNodes("attributes/attribute");

            DscpColorMappings dscpColorMappings = null;
            PortColorMappings portColorMappings = null;
            IpAddressColorMappings ipAddressColorMappings = null;
            ByteCountColorMappings byteCountColorMappings = null;
            RateColorMappings rateColorMappings = null;
            PerformanceColorMappings performanceColorMappings = null;

            // If two attribute elements carry the same name, the later one replaces the earlier
            // set, because each case simply assigns its variable.
            for (Object protocolNodeObj : attributeNodes) {
                Node attributeNode = (Node) protocolNodeObj;
                // A name that does not convert to a ColorMappingType ends the whole read with an
                // exception, whether the conversion throws or the switch cannot handle the result.
                ColorMappingType mappingType = COLOR_MAPPING_TYPE_STRINGER.fromString(attributeNode.valueOf("@name"));
                switch (mappingType) {
                    case DSCP:
                        dscpColorMappings = readDscpColorMappingFromFile(attributeNode);
                        break;
                    case PORT:
                        portColorMappings = readPortColorMappingFromFile(attributeNode);
                        break;
                    case IP_ADDRESS:
                        ipAddressColorMappings = readIpAddressColorMappingFromFile(attributeNode);
                        break;
                    case BYTE_COUNT:
                        byteCountColorMappings = readByteCountColorMappingFromFile(attributeNode);
                        break;
                    case RATE:
                        rateColorMappings = readRateColorMappingFromFile(attributeNode);
                        break;
                    case PERFORMANCE:
                        performanceColorMappings = readPerformanceColorMappingsFromFile(attributeNode);
                        break;
                    default:
                        throw new IllegalArgumentException("cannot read settings for unsupported mapping type");
                }

            }

            // Sets absent from the file are filled with defaults one at a time. A file holding
            // only a DSCP attribute therefore still yields all six sets, with the other five being
            // the built-in defaults.
            if (dscpColorMappings == null) {
                dscpColorMappings = loadDefaultDscpColorMappings();
            }

            if (portColorMappings == null) {
                portColorMappings = loadDefaultPortColorMappings();
            }

            if (ipAddressColorMappings == null) {
                ipAddressColorMappings = loadDefaultIpAddressColorMappings();
            }

            if (byteCountColorMappings == null) {
                byteCountColorMappings = loadDefaultByteCountColorMappings();
            }

            if (rateColorMappings == null) {
                rateColorMappings = loadDefaultRateColorMappings();
            }

            if (performanceColorMappings == null) {
                performanceColorMappings = loadDefaultPerformanceColorMappings();
            }

            return new NetflowColorMappings(
                    dscpColorMappings,
                    portColorMappings,
                    ipAddressColorMappings,
                    byteCountColorMappings,
                    rateColorMappings,
                    performanceColorMappings);
        } catch (Exception e) {
            throw new NetflowColorMappingStoreException(e);
        }
    }

    @SuppressWarnings({"unchecked", "ThrowableResultIgnored"})
    private static PerformanceColorMappings readPerformanceColorMappingsFromFile(Node parent)
            throws ConversionException, NetflowColorMappingStoreException {

        // Each set reader checks the attribute name again, although the caller already dispatched
        // on it, so a reader given the wrong node fails with NetflowColorMappingStoreException.
        if (COLOR_MAPPING_TYPE_STRINGER.fromString(parent.valueOf("@name")) != ColorMappingType.PERFORMANCE) {
            throw new NetflowColorMappingStoreException("parent node is not Performance attribute");
        }

        List colorMappingNodes = parent.selectNodes("colorMappings/colorMapping");
        List<PerformanceColorMapping> performanceColorMappings = new ArrayList<>(colorMappingNodes.size());
        for (Object colorMappingNodeObj : colorMappingNodes) {
            Node colorMappingNode = (Node) colorMappingNodeObj;
            Node valuesNode = colorMappingNode.selectSingleNode("values");
            // A missing or blank hasValues counts as false. Only the exact strings 1 and true
            // count as true.
            boolean hasValues = interpretSchemaBooleanString(valuesNode.valueOf("@hasValues"), false);
            PerformanceType performanceType = null;
            if (hasValues) {
                // Only the first value element is read. If hasValues is true but there is no value
                // element, valueNode is null and the whole load fails. An empty performanceType
                // leaves the type null.
                Node valueNode = colorMappingNode.selectSingleNode("values/value");
                final String valueString = valueNode.valueOf("@performanceType");
                if (valueString != null && !valueString.isEmpty()) {
                    performanceType = PERFORMANCE_TYPE_STRINGER.fromString(valueString);
                }
            }
            Node colorNode = colorMappingNode.selectSingleNode("color");
            // Each channel must be a plain decimal integer from 0 to 255. A blank attribute throws
            // IllegalArgumentException in interpretSchemaIntegerString, and new Color rejects a
            // channel outside that range, such as red 256. Either error aborts the whole file
            // read; the other readers treat colors the same way.
            final int red = interpretSchemaIntegerString(colorNode.valueOf("@red"));
            final int green = interpretSchemaIntegerString(colorNode.valueOf("@green"));
            final int blue = interpretSchemaIntegerString(colorNode.valueOf("@blue"));
            final Color color = new Color(red, green, blue);
            // The threshold is never read from the file. It always comes from the type's
            // getThesholdValue(), because the writer stores only the type and the color. A
            // threshold set in memory therefore does not survive a save and reload.
            // A mapping saved without a type (hasValues false) comes back without type or threshold.
            performanceColorMappings.add(new PerformanceColorMapping(performanceType, (performanceType != null) ? performanceType.getThesholdValue() : null, color));
        }

        // defaultColor is required. When it is missing, selectSingleNode returns null and the read
        // fails with NullPointerException.
        Node defaultColorNode = parent.selectSingleNode("defaultColor");
        final int red = interpretSchemaIntegerString(defaultColorNode.valueOf("@red"));
        final int green = interpretSchemaIntegerString(defaultColorNode.valueOf("@green"));
        final int blue = interpretSchemaIntegerString(defaultColorNode.valueOf("@blue"));
        final Color defaultColor = new Color(red, green, blue);
        return new PerformanceColorMappings(performanceColorMappings, defaultColor);
    }

    @SuppressWarnings({"unchecked", "ThrowableResultIgnored"})
    private static DscpColorMappings readDscpColorMappingFromFile(Node parent)
            throws ConversionException, NetflowColorMappingStoreException {

        if (COLOR_MAPPING_TYPE_STRINGER.fromString(parent.valueOf("@name")) != ColorMappingType.DSCP) {
            throw new NetflowColorMappingStoreException("parent node is not DSCP attribute");
        }

        List colorMappingNodes = parent.selectNodes("colorMappings/colorMapping");
        List<DscpColorMapping> dscpColorMappings = new ArrayList<>(colorMappingNodes.size());
        for (Object colorMappingNodeObj : colorMappingNodes) {
            Node colorMappingNode = (Node) colorMappingNodeObj;

            Node valuesNode = colorMappingNode.selectSingleNode("values");
            boolean hasValues = interpretSchemaBooleanString(valuesNode.valueOf("@hasValues"), false);
            Dscp dscpValue = null;
            if (hasValues) {
                Node dscpValueNode = colorMappingNode.selectSingleNode("values/value");
                final String dscpValueString = dscpValueNode.valueOf("@dscp");
                if (dscpValueString != null && !dscpValueString.isEmpty()) {
                    // The parsed number is used directly as an index into Dscp.values(). A number
                    // outside the list's index range, such as -1, throws IndexOutOfBoundsException
                    // and fails the whole load.
                    dscpValue = Dscp.values().get(interpretSchemaIntegerString(dscpValueString));
                }
            }

            Node colorNode = colorMappingNode.selectSingleNode("color");
            final int red = interpretSchemaIntegerString(colorNode.valueOf("@red"));
            final int green = interpretSchemaIntegerString(colorNode.valueOf("@green"));
            final int blue = interpretSchemaIntegerString(colorNode.valueOf("@blue"));
            final Color color = new Color(red, green, blue);
            // A mapping with hasValues false, or with an empty dscp attribute, keeps a null Dscp
            // and is still added together with its color.
            dscpColorMappings.add(new DscpColorMapping(dscpValue, color));
        }

        Node defaultColorNode = parent.selectSingleNode("defaultColor");
        final int red = interpretSchemaIntegerString(defaultColorNode.valueOf("@red"));
        final int green = interpretSchemaIntegerString(defaultColorNode.valueOf("@green"));
        final int blue = interpretSchemaIntegerString(defaultColorNode.valueOf("@blue"));
        final Color defaultColor = new Color(red, green, blue);

        return new DscpColorMappings(dscpColorMappings, defaultColor);
    }

    @SuppressWarnings({"unchecked", "ThrowableResultIgnored"})
    private static PortColorMappings readPortColorMappingFromFile(Node parent)
            throws ConversionException, NetflowColorMappingStoreException {

        if (COLOR_MAPPING_TYPE_STRINGER.fromString(parent.valueOf("@name")) != ColorMappingType.PORT) {
            throw new NetflowColorMappingStoreException("parent node is not Port attribute");
        }

        List colorMappingNodes = parent.selectNodes("colorMappings/colorMapping");
        List<PortColorMapping> portColorMappings = new ArrayList<>(colorMappingNodes.size());
        for (Object colorMappingNodeObj : colorMappingNodes) {
            Node colorMappingNode = (Node) colorMappingNodeObj;

            Node valuesNode = colorMappingNode.selectSingleNode("values");
            boolean hasValues = interpretSchemaBooleanString(valuesNode.valueOf("@hasValues"), false);
            List<PortColorValue> portValues = null;
            if (hasValues) {
                // When hasValues is true, the mapping gets a list even if it has no value
                // elements, so after reading an empty list stays distinct from the null list that
                // hasValues false produces.
                portValues = new ArrayList<>();
                List portValueNodes = colorMappingNode.selectNodes("values/value");
                for (Object portValueNodeObj : portValueNodes) {
                    Node portValueNode = (Node) portValueNodeObj;

                    final String name = portValueNode.valueOf("@name");

                    // These values go straight to Integer.parseInt rather than through
                    // interpretSchemaIntegerString. A missing from or to attribute reads as an
                    // empty string and fails with NumberFormatException. Both values are parsed
                    // even when a name is present and to goes unused.
                    final Integer from = Integer.parseInt(portValueNode.valueOf("@from"));
                    final Integer to = Integer.parseInt(portValueNode.valueOf("@to"));

                    // An empty name gives a PortColorValue over the range from..to. A non-empty
                    // name gives PortColorValue(name, from) and drops to. For example, name empty,
                    // from 67, to 68 becomes a range value from 67 to 68.
                    if (name == null || name.isEmpty()) {
                        IntRangeSet range = new IntRangeSet();
                        range.addRange(from, to);
                        // Each value element becomes its own PortColorValue. A mapping that was
                        // saved from one PortColorValue whose set held several ranges therefore
                        // comes back as several PortColorValue entries, each holding one range.
                        portValues.add(new PortColorValue(range));
                    } else {
                        portValues.add(new PortColorValue(name, from));
                    }

                }
            }

            Node colorNode = colorMappingNode.selectSingleNode("color");
            final int red = interpretSchemaIntegerString(colorNode.valueOf("@red"));
            final int green = interpretSchemaIntegerString(colorNode.valueOf("@green"));
            final int blue = interpretSchemaIntegerString(colorNode.valueOf("@blue"));
            final Color color = new Color(red, green, blue);

            Node directionNode = colorMappingNode.selectSingleNode("direction");
            // direction and layer4Protocol are mandatory: if either element is missing, its node
            // is null and the read fails.
            AttributeDirection direction = ATTRIBUTE_DIRECTION_STRINGER.fromString(directionNode.valueOf("@direction"));

            Node protocolNode = colorMappingNode.selectSingleNode("layer4Protocol");
            StandardIpProtocol protocol = STANDARD_IP_PROTOCOL_STRINGER.fromString(protocolNode.valueOf("@protocol"));

            portColorMappings.add(new PortColorMapping(portValues, direction, protocol, color));
        }

        Node defaultColorNode = parent.selectSingleNode("defaultColor");
        final int red = interpretSchemaIntegerString(defaultColorNode.valueOf("@red"));
        final int green = interpretSchemaIntegerString(defaultColorNode.valueOf("@green"));
        final int blue = interpretSchemaIntegerString(defaultColorNode.valueOf("@blue"));
        final Color defaultColor = new Color(red, green, blue);

        return new PortColorMappings(portColorMappings, defaultColor);
    }

    @SuppressWarnings({"unchecked", "ThrowableResultIgnored"})
    private static IpAddressColorMappings readIpAddressColorMappingFromFile(Node parent)
            throws ConversionException, NetflowColorMappingStoreException {

        if (COLOR_MAPPING_TYPE_STRINGER.fromString(parent.valueOf("@name")) != ColorMappingType.IP_ADDRESS) {
            throw new NetflowColorMappingStoreException("parent node is not IP Address attribute");
        }

        List colorMappingNodes = parent.selectNodes("colorMappings/colorMapping");
        List<IpAddressColorMapping> ipAddressColorMappings = new ArrayList<>(colorMappingNodes.size());
        for (Object colorMappingNodeObj : colorMappingNodes) {
            Node colorMappingNode = (Node) colorMappingNodeObj;

            Node valuesNode = colorMappingNode.selectSingleNode("values");
            boolean hasValues = interpretSchemaBooleanString(valuesNode.valueOf("@hasValues"), false);
            IpAddressRange rangeValue = null;
            if (hasValues) {
                Node rangeValueNode = colorMappingNode.selectSingleNode("values/value");
                final String rangeValueString = rangeValueNode.valueOf("@range");
                if (rangeValueString != null && !rangeValueString.isEmpty()) {
                    Matcher addressMatcher = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(?:(?:\\-(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}))|(?:\\-(\\d{1,3}))|(?:\\/(\\d{1,2})))?").matcher("");
                    if (addressMatcher.reset(rangeValueString).matches()) {
                        try {
                            // Parse failures are caught here, and the mapping is kept with a null
                            // range. This differs from the other readers, where a bad value fails
                            // the whole load.
                            rangeValue = IpAddressRange.parse(IpAddressRange.ParseType.IPV4, rangeValueString);
                        } catch (Exception ex) {
                            rangeValue = null;
                        }
                    } else {
                        rangeValue = null;
                    }
                }
            }

            Node colorNode = colorMappingNode.selectSingleNode("color");
            final int red = interpretSchemaIntegerString(colorNode.valueOf("@red"));
            final int green = interpretSchemaIntegerString(colorNode.valueOf("@green"));
            final int blue = interpretSchemaIntegerString(colorNode.valueOf("@blue"));
            final Color color = new Color(red, green, blue);

            Node directionNode = colorMappingNode.selectSingleNode("direction");
            AttributeDirection direction = ATTRIBUTE_DIRECTION_STRINGER.fromString(directionNode.valueOf("@direction"));

            ipAddressColorMappings.add(new IpAddressColorMapping(rangeValue, direction, color));
        }

        Node defaultColorNode = parent.selectSingleNode("defaultColor");
        final int red = interpretSchemaIntegerString(defaultColorNode.valueOf("@red"));
        final int green = interpretSchemaIntegerString(defaultColorNode.valueOf("@green"));
        final int blue = interpretSchemaIntegerString(defaultColorNode.valueOf("@blue"));
        final Color defaultColor = new Color(red, green, blue);

        return new IpAddressColorMappings(ipAddressColorMappings, defaultColor);
    }

    @SuppressWarnings({"unchecked", "ThrowableResultIgnored"})
    private static ByteCountColorMappings readByteCountColorMappingFromFile(Node parent)
            throws ConversionException, NetflowColorMappingStoreException {

        if (COLOR_MAPPING_TYPE_STRINGER.fromString(parent.valueOf("@name")) != ColorMappingType.BYTE_COUNT) {
            throw new NetflowColorMappingStoreException("parent node is not Byte count attribute");
        }

        List colorMappingNodes = parent.selectNodes("colorMappings/colorMapping");
        List<ByteCountColorMapping> byteCountColorMappings = new ArrayList<>(colorMappingNodes.size());
        for (Object colorMappingNodeObj : colorMappingNodes) {
            Node colorMappingNode = (Node) colorMappingNodeObj;

            Node valuesNode = colorMappingNode.selectSingleNode("values");
            boolean hasValues = interpretSchemaBooleanString(valuesNode.valueOf("@hasValues"), false);
            IntRangeSet rateValues = null;
            if (hasValues) {
                // An entry with hasValues true always gets a set, which is empty when there are no
                // value elements. Each value element adds one from..to range to that single
                // IntRangeSet.
                rateValues = new IntRangeSet();
                List portValueNodes = colorMappingNode.selectNodes("values/value");
                for (Object portValueNodeObj : portValueNodes) {
                    Node portValueNode = (Node) portValueNodeObj;
                    // from and to come straight from Integer.parseInt, so each must fit in an int.
                    // For example, 500000000 reads fine, while 3000000000 throws
                    // NumberFormatException and aborts the load.
                    final Integer from = Integer.parseInt(portValueNode.valueOf("@from"));
                    final Integer to = Integer.parseInt(portValueNode.valueOf("@to"));
                    rateValues.addRange(from, to);
                }
            }

            Node colorNode = colorMappingNode.selectSingleNode("color");
            final int red = interpretSchemaIntegerString(colorNode.valueOf("@red"));
            final int green = interpretSchemaIntegerString(colorNode.valueOf("@green"));
            final int blue = interpretSchemaIntegerString(colorNode.valueOf("@blue"));
            final Color color = new Color(red, green, blue);
            // As with the other sets, a mapping with hasValues false keeps a null range set and is
            // still added with its color.
            byteCountColorMappings.add(new ByteCountColorMapping(rateValues, color));
        }

        Node defaultColorNode = parent.selectSingleNode("defaultColor");
        final int red = interpretSchemaIntegerString(defaultColorNode.valueOf("@red"));
        final int green = interpretSchemaIntegerString(defaultColorNode.valueOf("@green"));
        final int blue = interpretSchemaIntegerString(defaultColorNode.valueOf("@blue"));
        final Color defaultColor = new Color(red, green, blue);

        return new ByteCountColorMappings(byteCountColorMappings, defaultColor);
    }

    /**
     * Same shape as the byte count reader, differing only in the type it checks for and in
     * building RateColorMapping entries into a RateColorMappings.
     */
    @SuppressWarnings({"unchecked", "ThrowableResultIgnored"})
    private static RateColorMappings readRateColorMappingFromFile(Node parent)
            throws ConversionException, NetflowColorMappingStoreException {

        if (COLOR_MAPPING_TYPE_STRINGER.fromString(parent.valueOf("@name")) != ColorMappingType.RATE) {
            throw new NetflowColorMappingStoreException("parent node is not Rate attribute");
        }

        List colorMappingNodes = parent.selectNodes("colorMappings/colorMapping");
        List<RateColorMapping> rateColorMappings = new ArrayList<>(colorMappingNodes.size());
        for (Object colorMappingNodeObj : colorMappingNodes) {
            Node colorMappingNode = (Node) colorMappingNodeObj;

            Node valuesNode = colorMappingNode.selectSingleNode("values");
            boolean hasValues = interpretSchemaBooleanString(valuesNode.valueOf("@hasValues"), false);
            IntRangeSet rateValues = null;
            if (hasValues) {
                rateValues = new IntRangeSet();
                List portValueNodes = colorMappingNode.selectNodes("values/value");
                for (Object portValueNodeObj : portValueNodes) {
                    Node portValueNode = (Node) portValueNodeObj;
                    final Integer from = Integer.parseInt(portValueNode.valueOf("@from"));
                    final Integer to = Integer.parseInt(portValueNode.valueOf("@to"));
                    rateValues.addRange(from, to);
                }
            }

            Node colorNode = colorMappingNode.selectSingleNode("color");
            final int red = interpretSchemaIntegerString(colorNode.valueOf("@red"));
            final int green = interpretSchemaIntegerString(colorNode.valueOf("@green"));
            final int blue = interpretSchemaIntegerString(colorNode.valueOf("@blue"));
            final Color color = new Color(red, green, blue);
            rateColorMappings.add(new RateColorMapping(rateValues, color));
        }

        Node defaultColorNode = parent.selectSingleNode("defaultColor");
        final int red = interpretSchemaIntegerString(defaultColorNode.valueOf("@red"));
        final int green = interpretSchemaIntegerString(defaultColorNode.valueOf("@green"));
        final int blue = interpretSchemaIntegerString(defaultColorNode.valueOf("@blue"));
        final Color defaultColor = new Color(red, green, blue);

        return new RateColorMappings(rateColorMappings, defaultColor);
    }

    /**
     *
     * @param s attempts to return a {@code boolean} represented by the specified {@code String}
     * @param ifNull returned {@code boolean} in case the specified {@code String} is {@code null} or empty
     * @return {@code ifNull} if the specified {@code String} is {@code null} or empty; {@code true} if the specified
     * {@code String} is equal to "1" or "true", {@code false} otherwise
     */
    private static boolean interpretSchemaBooleanString(String s, boolean ifNull) {
        // Only the blank check trims. Non-blank input is compared untrimmed and case-sensitively
        // against exactly 1 or true, so "1" and "true" give true, while "TRUE", " true" and "yes"
        // give false. Blank input such as "  " returns ifNull.
        return s != null && s.trim().length() != 0 ? s.matches("1|true") : ifNull;
    }

    /**
     *
     * @param s attempts to return a integer represented by the specified {@code String}
     * @return a integer represented by the specified {@code String}. If the the specified {@code String} is null or
     * empty, {@code IllegalArgumentException} is thrown
     */
    private static int interpretSchemaIntegerString(String s) {
        if (s == null || s.trim().length() == 0) {
            throw new IllegalArgumentException("cannot interpret null or empty string");
        }

        // The blank check trims but parseInt does not, so " 12" throws NumberFormatException, as
        // do "12.0" and any value beyond the int range.
        return Integer.parseInt(s);
    }

}
