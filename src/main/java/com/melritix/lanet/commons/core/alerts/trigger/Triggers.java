/*
 * Defines a fixed catalogue of alert triggers as enum constants. Each constant wraps a
 * TriggerDescriptorImpl built from a TriggerGroup, a TriggerType, two strings, an AlertTemplate of
 * fields, a description text and a run of flags, and threshold entries add a value class, three
 * values of that class and a ComparisonFunction. Every TriggerDescriptor method on the enum
 * forwards to that wrapped descriptor, so each constant is a singleton that works anywhere a
 * TriggerDescriptor is expected. The descriptors are all built once, in declaration order, when
 * the enum class initializes. getTrigger maps a TriggerId back to its constant by scanning
 * values(), and it throws NoSuchObjectException when no constant matches.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import static com.melritix.lanet.commons.core.alerts.alert.AlertFieldFactory.makeDecimalFloatField;
import static com.melritix.lanet.commons.core.alerts.alert.AlertFieldFactory.makeField;
import static com.melritix.lanet.commons.core.alerts.alert.AlertFieldFactory.makeFloatField;
import static com.melritix.lanet.commons.core.alerts.alert.AlertFieldFactory.makeIntegerField;
import static com.melritix.lanet.commons.core.alerts.alert.AlertFieldFactory.makeLongField;
import static com.melritix.lanet.commons.core.alerts.alert.AlertFieldFactory.makeNetflowKbpsDecimalField;
import static com.melritix.lanet.commons.core.alerts.alert.formatter.AlertFormatters.DSCP_FORMATTER;
import static com.melritix.lanet.commons.core.alerts.alert.formatter.AlertFormatters.TIME_FORMATTER;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.lanet.commons.core.alerts.alert.AlertFieldFactory;
import com.melritix.lanet.commons.core.alerts.alert.AlertTemplate;
import com.melritix.lanet.commons.core.alerts.alert.formatter.AlertFormatters;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

/**
 * Implements TriggerDescriptor purely by delegation, so constants can also be compared with ==,
 * used in switch statements and used as EnumMap keys. Declaration order fixes each ordinal and the
 * order values() returns, which is also the order getTrigger scans. Inserting a constant in the
 * middle therefore shifts the ordinals of every constant after it.
 */
public enum Triggers implements TriggerDescriptor {

	// @formatter:off
    EXTERNAL(
            new TriggerDescriptorImpl(
                    TriggerGroup.EXTERNAL,
                    TriggerType.UP_DOWN,
                    "EXTERNAL",
                    "External syslog alert",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Syslog Message", String.class, true, false),
                            makeField("Syslog Severity", SyslogSeverity.class, true, false)
                    ),
                    "An external alert was received",
                    true,
                    true)
    ),

	/**
	 * Takes an AlertTemplate with no fields, so an alert from this trigger carries no field
	 * values. It uses the same eight-argument constructor shape as EXTERNAL, ending in two
	 * booleans, and has no value class, bounds or comparison. Unlike EXTERNAL its type is
	 * TriggerType.UP rather than UP_DOWN.
	 */
	INTERNAL_TEST(
            new TriggerDescriptorImpl(
                    TriggerGroup.INTERNAL,
                    TriggerType.UP,
                    "INTERNAL_TEST",
                    "Test alert",
                    new AlertTemplate(),
                    "An event was generated for testing application alerts",
                    true,
                    true)
    ),

	/**
	 * The template has two fields, the hostname typed String and the address typed IpAddress. The
	 * first boolean after each label is true for the hostname and false for the address. Most
	 * later templates repeat that pairing for these same two labels, but the NSEL, PfR, routing
	 * and spanning-tree entries pass true for the address.
	 */
	DEVICE_DOWN(
		    new TriggerDescriptorImpl(
		            TriggerGroup.DEVICE_UP_DOWN,
		            TriggerType.UP_DOWN,
		            "DEVICE_DOWN",
		            "Device unavailable",
		            new AlertTemplate(
		                    makeField("Device hostname", String.class, true, false),
		                    makeField("Device address", IpAddress.class, false, false)
		            ),
		            "A device becomes unavailable",
		            true,
		            true
		    )
	),

	/**
	 * Uses the fifteen-argument form: four booleans, then Integer.class followed by the int
	 * literals 1, 100 and 80, then ComparisonFunction.GT_EQ. GT_EQ matches the "(>=)" written in
	 * the description text, so keep the two in step when either changes. The field's "%d%%"
	 * pattern renders 85 as "85%". The field allows 0 to 100, while the pair passed to the
	 * descriptor starts at 1.
	 */
	QOS_HIGH_CPU(
            new TriggerDescriptorImpl(
                    TriggerGroup.DEVICE_CPU_MEM,
                    TriggerType.THRESHOLD,
                    "QOS_HIGH_CPU",
                    "High CPU use",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            AlertFieldFactory.makeIntegerField("Percent CPU utilization", false, true, 0, 100, "%d%%")
                    ),
                    "A device's CPU usage reaches or exceeds (>=) %3s %%",
                    true,
                    true,
                    true,
                    true,
                    Integer.class,
                    1, 100,
                    80,
                    ComparisonFunction.GT_EQ)
	),

    /**
     * Same shape as QOS_HIGH_CPU; only the labels, the text and the value 90 in place of 80
     * differ. Under Java format rules "%3s %%" left-pads its argument to three characters and then
     * adds a space and a literal percent sign, so 90 becomes " 90 %".
     */
    QOS_HIGH_MEMORY(
            new TriggerDescriptorImpl(
                    TriggerGroup.DEVICE_CPU_MEM,
                    TriggerType.THRESHOLD,
                    "QOS_HIGH_MEMORY",
                    "High memory use",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            AlertFieldFactory.makeIntegerField("Percent memory utilization", false, true, 0, 100, "%d%%")
                    ),
                    "A device's memory usage reaches or exceeds (>=) %3s %%",
                    true,
                    true,
                    true,
                    true,
                    Integer.class,
                    1, 100,
                    90,
                    ComparisonFunction.GT_EQ)
    ),

	/**
	 * Adds an interface name to the two device fields. It uses the eight-argument form with no
	 * threshold values. The first trailing boolean is false here, whereas DEVICE_DOWN passes true.
	 */
	INTERFACE_DOWN(
            new TriggerDescriptorImpl(
                    TriggerGroup.INTERFACE_ERROR,
                    TriggerType.UP_DOWN,
                    "INTERFACE_DOWN",
                    "Interface down",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false)
                    ),
                    "An interface becomes unavailable",
                    false,
                    true
            )
    ),

	/**
	 * Seven fields, and the last three take formatter objects from AlertFormatters instead of a
	 * format string, for a Float rate, an Integer count and a Long duration. The type is
	 * TriggerType.UP and no value class or comparison is passed, so this entry carries no
	 * threshold of its own. The interface direction is typed String here, whereas the QoS class
	 * entries type it as InterfaceDirection.
	 */
	INTERFACE_ERROR(
            new TriggerDescriptorImpl(
                    TriggerGroup.INTERFACE_ERROR,
                    TriggerType.UP,
                    "INTERFACE_ERROR",
                    "Interface error",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false),
                            makeField("Interface direction", String.class, true, false),
                            makeField("Error rate", Float.class, false, false, AlertFormatters.INTERFACE_ERROR_RATE_FORMATTER),
                            makeField("Errors", Integer.class, false, false, AlertFormatters.INTERFACE_ERROR_COUNT_FORMATTER),
                            makeField("Duration", Long.class, false, false, AlertFormatters.DURATION_FORMATTER)
                    ),
                    "An interface has errors (CRC, Frame, Overrun, Ignore, Abort)",
                    true,
                    true
            )
    ),

	/**
	 * The only entry here that uses the sixteen-argument form, which ends in a
	 * TriggerOptionsConfig. That config holds one option, SELECTED_INTERFACES_ONLY, typed Boolean
	 * with the value false. The comparison is the strict GT, matching "(>)" in the text, so a rate
	 * of exactly 2500 does not satisfy it while 2500.5 does. The field's "%.3f pps" renders
	 * 12.3456 as "12.346 pps". The "Threshold" field is a String even though the measured rate is
	 * a Float.
	 */
	QOS_INTERFACE_DROPS_RATE(
            new TriggerDescriptorImpl(
                    TriggerGroup.QOS_DROPS,
                    TriggerType.THRESHOLD,
                    "QOS_INTERFACE_DROPS_RATE",
                    "Interface dropped packets",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false),
                            makeField("Interface direction", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            AlertFieldFactory.makeFloatField("Interface drop rate", false, true, 0.0f, null, "%.3f pps")
                    ),
                    "Interface drop rate exceeds (>) %9.3s pps",
                    false,
                    true,
                    true,
                    true,
                    Float.class,
                    0.0f, Float.MAX_VALUE,
                    2500f,
                    ComparisonFunction.GT,
                    new TriggerOptionsConfig(
                            TriggerOption.newOption(TriggerOptions.SELECTED_INTERFACES_ONLY, Boolean.class, false)
                    )
            )
    ),

	/**
	 * Pairs 0f with the strict GT, so any positive rate satisfies the comparison: 0.001 > 0 passes
	 * and 0.0 does not. The interface direction is typed InterfaceDirection here, not String as in
	 * QOS_INTERFACE_DROPS_RATE. Rates on this entry are labelled Kbps, while the interface entry
	 * uses pps.
	 */
	QOS_CLASS_DROPS_RATE(
            new TriggerDescriptorImpl(
                    TriggerGroup.QOS_DROPS,
                    TriggerType.THRESHOLD,
                    "QOS_CLASS_DROPS_RATE",
                    "Class dropped rate",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false),
                            makeField("Interface direction", InterfaceDirection.class, true, false),
                            makeField("Policy name", String.class, true, false),
                            makeField("Class name", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            AlertFieldFactory.makeFloatField("Class drop rate", false, true, 0.0f, null, "%.3f Kbps")
                    ),
                    "Class drop rate exceeds (>) %9.3s Kbps",
                    true,
                    true,
                    true,
                    true,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    0f,
                    ComparisonFunction.GT
            )
    ),

    /**
     * The template matches QOS_CLASS_DROPS_RATE field for field, including the "Class drop rate"
     * label. Only the strings and the value 1500f differ. Each entry builds its own new
     * AlertTemplate, so editing this field list does not change the other entry.
     */
    QOS_CLASS_DEFAULT_DROPS_RATE(
            new TriggerDescriptorImpl(
                    TriggerGroup.QOS_DROPS,
                    TriggerType.THRESHOLD,
                    "QOS_CLASS_DEFAULT_DROPS_RATE",
                    "Class-default dropped rate",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false),
                            makeField("Interface direction", InterfaceDirection.class, true, false),
                            makeField("Policy name", String.class, true, false),
                            makeField("Class name", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            AlertFieldFactory.makeFloatField("Class drop rate", false, true, 0.0f, null, "%.3f Kbps")
                    ),
                    "Class-default drop rate exceeds (>) %9.3s Kbps",
                    true,
                    true,
                    true,
                    true,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    1500f,
                    ComparisonFunction.GT
            )
    ),

    /**
     * A plain UP trigger with the two device fields and no threshold values. Its third argument
     * matches the constant name, while the display name is a full sentence rather than a short
     * title.
     */
    RUNNING_CONFIG_AND_STARTUP_CONFIG_OOS(
            new TriggerDescriptorImpl(
                    TriggerGroup.DEVICE_CONFIG_CHANGE_AND_ACCESS,
                    TriggerType.UP,
                    "RUNNING_CONFIG_AND_STARTUP_CONFIG_OOS",
                    "Running config may have changed since startup config was last saved",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false)
                    ),
                    "The running config changed time is later than the startup config changed time",
                    false,
                    true
            )
    ),

    /**
     * The third argument here is the same text as a TriggerGroup constant name, not this
     * constant's own name. getTrigger matches on getId() and never on name(), so any stored id for
     * this trigger follows what the descriptor reports, not "MONITOR_ONLY_COMMANDS_SENT". All four
     * fields pass false as their first boolean, including the hostname, which most templates mark
     * true.
     */
    MONITOR_ONLY_COMMANDS_SENT(
            new TriggerDescriptorImpl(
                    TriggerGroup.DEVICE_CONFIG_CHANGE_AND_ACCESS,
                    TriggerType.UP,
                    "DEVICE_CONFIG_CHANGE_AND_ACCESS",
                    "Monitor-only Commands Sent",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, false, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Device username", String.class, false, false),
                            makeField("Commands", String.class, false, false)
                    ),
                    "Commands are sent to a device using the monitor-only CLI credentials",
                    false,
                    true)
    ),

    /**
     * Same four-field shape as MONITOR_ONLY_COMMANDS_SENT, with the label "Username" where that
     * entry uses "Device username". Unlike that entry, its first trailing boolean is true.
     */
    DEVICE_CONFIG_CHANGE(
            new TriggerDescriptorImpl(
                    TriggerGroup.DEVICE_CONFIG_CHANGE_AND_ACCESS,
                    TriggerType.UP,
                    "DEVICE_CONFIG_CHANGE",
                    "Device configuration changed",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, false, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Username", String.class, false, false),
                            makeField("Commands", String.class, false, false)
                    ),
                    "The device configuration has been changed by LiveNX",
                    true,
                    true
            )
    ),

    /**
     * Uses the fourteen-argument form, which has three booleans where the CPU and drop entries
     * have four, before Float.class, 0f, Float.MAX_VALUE, 1000000f and GT_EQ. Count the booleans
     * carefully when copying an entry, because the two forms differ only in that run. The text's
     * "%8s" has no comparison marker, unlike most threshold texts. The field's "%.2f Kbps" renders
     * 1234.567 as "1234.57 Kbps".
     */
    QOS_CLASS_PRE(
            new TriggerDescriptorImpl(
                    TriggerGroup.QOS_CUSTOM,
                    TriggerType.THRESHOLD,
                    "QOS_CLASS_PRE",
                    "Class pre-policy data rate",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false),
                            makeField("Interface direction", InterfaceDirection.class, true, false),
                            makeField("Policy name", String.class, true, false),
                            makeField("Class name", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            AlertFieldFactory.makeFloatField("Data rate", false, true, 0.0f, null, "%.2f Kbps")
                    ),
                    "A class pre-policy data rate limit has been exceeded %8s",
                    false,
                    false,
                    false,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    1000000f,
                    ComparisonFunction.GT_EQ
            )
    ),

    /**
     * Mirrors QOS_CLASS_PRE except for the display name and text. The value 1000000f and GT_EQ are
     * shared with QOS_CLASS_PRE, NBAR and INTERFACE.
     */
    QOS_CLASS_POST(
            new TriggerDescriptorImpl(
                    TriggerGroup.QOS_CUSTOM,
                    TriggerType.THRESHOLD,
                    "QOS_CLASS_POST",
                    "Class post-policy data rate",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false),
                            makeField("Interface direction", InterfaceDirection.class, true, false),
                            makeField("Policy name", String.class, true, false),
                            makeField("Class name", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            AlertFieldFactory.makeFloatField("Data rate", false, true, 0.0f, null, "%.2f Kbps")
                    ),
                    "A class post-policy data rate limit has been exceeded %8s",
                    false,
                    false,
                    false,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    1000000f,
                    ComparisonFunction.GT_EQ
            )
    ),

    /**
     * Pairs 1f with GT_EQ, so a drop rate of exactly 1.0 satisfies the comparison and 0.99 does
     * not. This differs from QOS_CLASS_DROPS_RATE, which uses 0f with the strict GT.
     */
    QOS_CLASS_DROPS_CONTEXT(
            new TriggerDescriptorImpl(
                    TriggerGroup.QOS_CUSTOM,
                    TriggerType.THRESHOLD,
                    "QOS_CLASS_DROPS_CONTEXT",
                    "Class dropped packets",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false),
                            makeField("Interface direction", InterfaceDirection.class, true, false),
                            makeField("Policy name", String.class, true, false),
                            makeField("Class name", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            AlertFieldFactory.makeFloatField("Drop rate", false, true, 0.0f, null, "%.2f Kbps")
                    ),
                    "A class drops packets %8s",
                    false,
                    false,
                    false,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    1f,
                    ComparisonFunction.GT_EQ
            )
    ),

    /**
     * Seven fields, with a protocol name where the class entries carry policy and class names.
     * Otherwise it has the same three-boolean threshold shape and the same 1000000f value as
     * QOS_CLASS_PRE.
     */
    NBAR(
            new TriggerDescriptorImpl(
                    TriggerGroup.NBAR,
                    TriggerType.THRESHOLD,
                    "NBAR",
                    "NBAR protocol data rate",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false),
                            makeField("Interface direction", InterfaceDirection.class, true, false),
                            makeField("Protocol name", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            AlertFieldFactory.makeFloatField("Data rate", false, true, 0.0f, null, "%.2f Kbps")
                    ),
                    "An NBAR protocol data rate limit has been exceeded %8s",
                    false,
                    false,
                    false,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    1000000f,
                    ComparisonFunction.GT_EQ
            )
    ),

	/**
	 * The smallest of the data-rate templates: six fields with no policy, class or protocol name.
	 * It belongs to TriggerGroup.INTERFACE_BANDWIDTH and uses the same threshold arguments as
	 * QOS_CLASS_PRE.
	 */
	INTERFACE(
	        new TriggerDescriptorImpl(
	                TriggerGroup.INTERFACE_BANDWIDTH,
	                TriggerType.THRESHOLD,
	                "INTERFACE",
	                "Interface data rate",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Interface name", String.class, true, false),
                            makeField("Interface direction", InterfaceDirection.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            AlertFieldFactory.makeFloatField("Data rate", false, true, 0.0f, null, "%.2f Kbps")
	                ),
	                "An interface data rate limit has been exceeded %8s",
                    false,
                    false,
                    false,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    1000000f,
                    ComparisonFunction.GT_EQ
	        )
	),

	/**
	 * The only entry here that uses ComparisonFunction.LT_EQ, matching "(<=)" in the text. A score
	 * of 3.0 satisfies the comparison and 3.01 does not. The field and the descriptor both use 1.0
	 * to 5.0 as their range. Its flags are false, true, false, the pattern shared by the IP SLA
	 * and most NetFlow threshold entries.
	 */
	IPSLA_VOICE_LOW_MOS(
            new TriggerDescriptorImpl(
                    TriggerGroup.IPSLA_VOICE,
                    TriggerType.THRESHOLD,
                    "IPSLA_VOICE_LOW_MOS",
                    "Low MOS score",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Test ID", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            AlertFieldFactory.makeFloatField("MOS score", false, true, 1.0f, 5.0f, "%.2f"),
                            makeField("Tag", String.class, false, false)
                    ),
                    "MOS score for a jitter test reaches or falls below (<=) %5.2s",
                    false,
                    true,
                    false,
                    Float.class,
                    1.0f, 5.0f,
                    3.0f,
                    ComparisonFunction.LT_EQ
            )
    ),

    /**
     * A Long threshold, so the values use L literals (0L, Long.MAX_VALUE, 200L) to match
     * Long.class. The field's "%,d ms" renders 1234 as "1,234 ms". Unlike the other IP SLA
     * threshold templates, this one has no "Threshold" field.
     */
    IPSLA_HIGH_RTT(
            new TriggerDescriptorImpl(
                    TriggerGroup.IPSLA,
                    TriggerType.THRESHOLD,
                    "IPSLA_HIGH_RTT",
                    "High IP SLA latency",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Test ID", String.class, true, false),
                            makeLongField("Latency (round-trip time in milliseconds)", false, true,
                                    0L, Long.MAX_VALUE, "%,d ms"),
                            makeField("Tag", String.class, false, false)
                    ),
                    "Latency (round-trip time) for a test reaches or exceeds (>=) %8s ms",
                    false,
                    true,
                    false,
                    Long.class,
                    0L, Long.MAX_VALUE,
                    200L,
                    ComparisonFunction.GT_EQ
            )
    ),

    /**
     * Value 3f with GT_EQ, so a loss of 3.0 pps satisfies the comparison. The interface direction
     * is typed String here. The field has a null upper limit, where other fields pass 100 or a
     * MAX_VALUE.
     */
    IPSLA_VOICE_JITTER_PACKET_LOSS_RATE(
            new TriggerDescriptorImpl(
                    TriggerGroup.IPSLA_VOICE,
                    TriggerType.THRESHOLD,
                    "IPSLA_VOICE_JITTER_PACKET_LOSS_RATE",
                    "Jitter test (voice) packet loss",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Test ID", String.class, true, false),
                            makeField("Interface direction", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            makeFloatField("Voice jitter packet loss rate", false, true, 0f, null, "%.2f pps"),
                            makeField("Tag", String.class, false, false)
                    ),
                    "Jitter test packet loss reaches or exceeds (>=) %9.3s pps",
                    false,
                    true,
                    false,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    3f,
                    ComparisonFunction.GT_EQ
            )
    ),

    /**
     * Integer bounds from 0 to Integer.MAX_VALUE, with the value 3 and the strict GT. A total of 4
     * satisfies the comparison and 3 does not. The field's "%d errors" renders 5 as "5 errors".
     */
    IPSLA_ERROR_RATE(
            new TriggerDescriptorImpl(
                    TriggerGroup.IPSLA,
                    TriggerType.THRESHOLD,
                    "IPSLA_ERROR_RATE",
                    "IP SLA error",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Test ID", String.class, true, false),
                            makeField("Error type", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            makeIntegerField("Test error total", false, true, 0, null, "%d errors"),
                            makeField("Tag", String.class, false, false)
                    ),
                    "A test exceeds (>) %5s errors",
                    false,
                    true,
                    false,
                    Integer.class,
                    0, Integer.MAX_VALUE,
                    3,
                    ComparisonFunction.GT
            )
    ),

    /**
     * Matches IPSLA_ERROR_RATE in template, text, bounds, value and comparison. It differs only in
     * the group (IPSLA_VOICE rather than IPSLA), the third argument and the display name.
     */
    IPSLA_VOICE_ERROR_RATE(
            new TriggerDescriptorImpl(
                    TriggerGroup.IPSLA_VOICE,
                    TriggerType.THRESHOLD,
                    "IPSLA_VOICE_ERROR_RATE",
                    "IP SLA jitter (voice) error",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Test ID", String.class, true, false),
                            makeField("Error type", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            makeIntegerField("Test error total", false, true, 0, null, "%d errors"),
                            makeField("Tag", String.class, false, false)
                    ),
                    "A test exceeds (>) %5s errors",
                    false,
                    true,
                    false,
                    Integer.class,
                    0, Integer.MAX_VALUE,
                    3,
                    ComparisonFunction.GT
            )
    ),

    /**
     * Same Long form and the same 200L value as IPSLA_HIGH_RTT, but this template does include a
     * "Threshold" field, placed before the latency field.
     */
    IPSLA_VO_HIGH_ONE_WAY_AVG_LATENCY(
            new TriggerDescriptorImpl(
                    TriggerGroup.IPSLA_VIDEO,
                    TriggerType.THRESHOLD,
                    "IPSLA_VO_HIGH_ONE_WAY_AVG_LATENCY",
                    "High IP SLA video latency",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Test ID", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            makeLongField("High IP SLA video latency", false, true,
                                    0L, Long.MAX_VALUE, "%,d ms"),
                            makeField("Tag", String.class, false, false)
                    ),
                    "Video latency reaches or exceeds (>=) %8s ms",
                    false,
                    true,
                    false,
                    Long.class,
                    0L, Long.MAX_VALUE,
                    200L,
                    ComparisonFunction.GT_EQ
            )
    ),

    /**
     * The field passes Float.MAX_VALUE as its upper limit rather than null. The field's "%.2f ms"
     * renders 3.456 as "3.46 ms". The value is 3f with GT_EQ.
     */
    IPSLA_VO_IA_JITTER(
            new TriggerDescriptorImpl(
                    TriggerGroup.IPSLA_VIDEO,
                    TriggerType.THRESHOLD,
                    "IPSLA_VO_IA_JITTER",
                    "High IP SLA video jitter",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Test ID", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            makeFloatField("High IP SLA video jitter", false, true,
                                    0f, Float.MAX_VALUE, "%.2f ms"),
                            makeField("Tag", String.class, false, false)
                    ),
                    "Video jitter reaches or exceeds (>=) %5.2s ms",
                    false,
                    true,
                    false,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    3f,
                    ComparisonFunction.GT_EQ
            )
    ),

    /**
     * Same shape and the same 3f with GT_EQ as IPSLA_VOICE_JITTER_PACKET_LOSS_RATE, with the
     * interface direction typed String. It is grouped under IPSLA_VIDEO.
     */
    IPSLA_VO_PACKET_LOSS_SD_RATE(
            new TriggerDescriptorImpl(
                    TriggerGroup.IPSLA_VIDEO,
                    TriggerType.THRESHOLD,
                    "IPSLA_VO_PACKET_LOSS_SD_RATE",
                    "IP SLA video packet loss occurred",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Test ID", String.class, true, false),
                            makeField("Interface direction", String.class, true, false),
                            makeField("Threshold", String.class, false, false),
                            makeFloatField("Video packet loss rate", false, true, 0f, null, "%.2f pps"),
                            makeField("Tag", String.class, false, false)
                    ),
                    "Video packet loss reaches or exceeds (>=) %9.3s pps",
                    false,
                    true,
                    false,
                    Float.class,
                    0f, Float.MAX_VALUE,
                    3f,
                    ComparisonFunction.GT_EQ
            )
    ),

    /**
     * The blacklisted endpoint is typed String, not IpAddress like the device address, so that
     * field takes the address as text. It is a plain UP trigger with no threshold values.
     */
    NETFLOW_BLACKLISTED_ADDRESS(
            new TriggerDescriptorImpl(TriggerGroup.NETFLOW, TriggerType.UP, "NETFLOW_BLACKLISTED_ADDRESS",
                    "Blacklisted NetFlow address", new AlertTemplate(
                    makeField("Device hostname", String.class, true, false),
                    makeField("Device address", IpAddress.class, false, false),
                    makeField("Blacklisted address", String.class, true, false)),
                    "The endpoint of an observed flow is a blacklisted address",
                    false,
                    true
            )
    ),
    
    /**
     * The same string serves as the display name, the last field's label and the description text.
     * Changing one of these does not change the others, because they are separate literals.
     */
    NETFLOW_PERFMON_EVENT_LOSS_COUNT(
            new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PERFMON, TriggerType.UP,
                    "NETFLOW_PERFMON_EVENT_LOSS_COUNT", "Media loss event occurred",
                    new AlertTemplate(
                            makeField("Device hostname", String.class, true, false),
                            makeField("Device address", IpAddress.class, false, false),
                            makeField("Media loss event occurred", String.class, true, false)),
                    "Media loss event occurred",
                    false,
                    true)
    ),
    
    /**
     * Follows the same pattern as NETFLOW_PERFMON_EVENT_LOSS_COUNT, with one repeated string for
     * the name, the label and the description.
     */
    NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED(
        new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PERFMON, TriggerType.UP,
                "NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED", "Media packet dropped by router",
                new AlertTemplate(
                        makeField("Device hostname", String.class, true, false),
                        makeField("Device address", IpAddress.class, false, false),
                        makeField("Media packet dropped by router", String.class, true, false)),
                "Media packet dropped by router",
                false,
                true)
    ),
    
    /**
     * makeDecimalFloatField takes two patterns: "%s ms" in Java format syntax, and
     * "###,###,###.####", which reads as a DecimalFormat pattern. Under DecimalFormat rules that
     * pattern turns 1234.5 into "1,234.5", since # drops trailing zeros, and "%s ms" then yields
     * "1,234.5 ms". The value is 30f with GT_EQ.
     */
    NETFLOW_PERFMON_JITTER_MIN(
        new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PERFMON, TriggerType.THRESHOLD,
                "NETFLOW_PERFMON_JITTER_MIN", "High media min jitter",
                new AlertTemplate(
                        makeField("Device hostname", String.class, true, false),
                        makeField("Device address", IpAddress.class, false, false),
                        makeField("Threshold", String.class, false, false),
                        makeDecimalFloatField("High media min jitter", false, true, 0f, Float.MAX_VALUE, "%s ms", "###,###,###.####")),
                "Media min jitter reaches or exceeds (>=) %9s ms",
                false,
                true,
                false,
                Float.class,
                0f, Float.MAX_VALUE,
                30f,
                ComparisonFunction.GT_EQ)
    ),
    
    /**
     * Identical to NETFLOW_PERFMON_JITTER_MIN except for the label and the text.
     */
    NETFLOW_PERFMON_JITTER_MAX(
        new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PERFMON, TriggerType.THRESHOLD,
                "NETFLOW_PERFMON_JITTER_MAX", "High media max jitter",
                new AlertTemplate(
                        makeField("Device hostname", String.class, true, false),
                        makeField("Device address", IpAddress.class, false, false),
                        makeField("Threshold", String.class, false, false),
                        makeDecimalFloatField("High media max jitter", false, true, 0f, Float.MAX_VALUE, "%s ms", "###,###,###.####")),
                "Media max jitter reaches or exceeds (>=) %9s ms",
                false,
                true,
                false,
                Float.class,
                0f, Float.MAX_VALUE,
                30f,
                ComparisonFunction.GT_EQ)
    ),
    
    /**
     * Same bounds and patterns as the min and max jitter entries, but the value is 500f instead of
     * 30f.
     */
    NETFLOW_PERFMON_JITTER_MEAN(
        new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PERFMON, TriggerType.THRESHOLD,
                "NETFLOW_PERFMON_JITTER_MEAN", "High media mean jitter",
                new AlertTemplate(
                        makeField("Device hostname", String.class, true, false),
                        makeField("Device address", IpAddress.class, false, false),
                        makeField("Threshold", String.class, false, false),
                        makeDecimalFloatField("High media mean jitter", false, true, 0f, Float.MAX_VALUE, "%s ms", "###,###,###.####")),
                "Media mean jitter reaches or exceeds (>=) %9s ms",
                false,
                true,
                false,
                Float.class,
                0f, Float.MAX_VALUE,
                500f,
                ComparisonFunction.GT_EQ)
    ),
    
    /**
     * The only Double entry. 5000d * 3d is a compile-time constant equal to 15000.0. It uses
     * makeNetflowKbpsDecimalField with a "%s kbps" pattern in lower case, where other entries
     * write Kbps.
     */
    NETFLOW_PERFMON_MEDIA_BIT_RATE(
        new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PERFMON, TriggerType.THRESHOLD,
                "NETFLOW_PERFMON_MEDIA_BIT_RATE", "High media bit rate",
                new AlertTemplate(
                        makeField("Device hostname", String.class, true, false),
                        makeField("Device address", IpAddress.class, false, false),
                        makeField("Threshold", String.class, false, false),
                        makeNetflowKbpsDecimalField("High media bit rate", false, true, 0d, Double.MAX_VALUE, "%s kbps")),
                "Media bit rate reaches or exceeds (>=) %9s kbps",
                false,
                true,
                false,
                Double.class,
                0d, Double.MAX_VALUE,
                5000d * 3d,
                ComparisonFunction.GT_EQ)
    ),
    
    /**
     * Long values with 3L and GT_EQ. The field's "%,d pps" renders 12000 as "12,000 pps".
     */
    NETFLOW_PERFMON_MEDIA_PACKET_RATE(
        new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PERFMON, TriggerType.THRESHOLD,
                "NETFLOW_PERFMON_MEDIA_PACKET_RATE", "High media packet rate",
                new AlertTemplate(
                        makeField("Device hostname", String.class, true, false),
                        makeField("Device address", IpAddress.class, false, false),
                        makeField("Threshold", String.class, false, false),
                        makeLongField("High media packet rate", false, true, 0L, Long.MAX_VALUE, "%,d pps")),
                "Media packet rate reaches or exceeds (>=) %8s pps",
                false,
                true,
                false,
                Long.class,
                0L, Long.MAX_VALUE,
                3L,
                ComparisonFunction.GT_EQ)
    ),
    
    /**
     * The value 1f + (1f / 1000f) is float arithmetic that comes to about 1.001. With GT_EQ, a
     * loss of exactly 1 percent does not reach it. The field's "######.###" keeps at most three
     * decimals and "%s %%" adds a literal percent sign, so 12.5 shows as "12.5 %". Its flags are
     * true, true, false, and the template has no "Threshold" field.
     */
    NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE(
        new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PERFMON, TriggerType.THRESHOLD,
                "NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE", "High media packet loss percentage",
                new AlertTemplate(
                        makeField("Device hostname", String.class, true, false),
                        makeField("Device address", IpAddress.class, false, false),
                        makeDecimalFloatField("High media packet loss percentage", false, true,
                                0f, 100f, "%s %%", "######.###")),
                "Media packet loss percentage reaches or exceeds (>=) %8.3s %%",
                true,
                true,
                false,
                Float.class,
                0f, 100f,
                1f + (1f / 1000f),
                ComparisonFunction.GT_EQ)
    ),
        
    /**
     * Eight fields describing a connection by application, endpoints and destination port. The
     * DecimalFormat-style "###,###,###.#" keeps one decimal, so 1234.56 shows as "1,234.6". The
     * value is 150f with GT_EQ.
     */
    NETFLOW_AVC_NETWORK_DELAY(
    	new TriggerDescriptorImpl(TriggerGroup.NETFLOW_AVC, TriggerType.THRESHOLD,
    			"NETFLOW_AVC_NETWORK_DELAY", "High network delay",
    			new AlertTemplate(
    					makeField("Device hostname", String.class, true, false),
    					makeField("Device address", IpAddress.class, false, false),
    					makeField("Application name", String.class, true, false),
    					makeField("Source IP address", IpAddress.class, false, false),
    					makeField("Destination IP address", IpAddress.class, false, false),
    					makeField("Destination port", Integer.class, false, false),
    					makeField("Threshold", String.class, false, false),
    					makeDecimalFloatField("High network delay", false, true, 0f, Float.MAX_VALUE, "%s ms", "###,###,###.#")),
    			"Network delay time per connection reaches or exceeds (>=) %8s ms",
    			false,
    			true,
    			false,
    			Float.class,
    			0f, Float.MAX_VALUE,
    			150f,
    			ComparisonFunction.GT_EQ)
    ),
   
    /**
     * Pairs 1L with GT_EQ, so any count of one or more satisfies the comparison. The field's "%,d"
     * renders 1500 as "1,500", with no unit.
     */
    NETFLOW_AVC_RETRANS_COUNT(
    	new TriggerDescriptorImpl(TriggerGroup.NETFLOW_AVC, TriggerType.THRESHOLD,
    			"NETFLOW_AVC_RETRANS_COUNT", "High retransmission count",
    			new AlertTemplate(
    					makeField("Device hostname", String.class, true, false),
    					makeField("Device address", IpAddress.class, false, false),
    					makeField("Application name", String.class, true, false),
    					makeField("Source IP address", IpAddress.class, false, false),
    					makeField("Destination IP address", IpAddress.class, false, false),
    					makeField("Destination port", Integer.class, false, false),
    					makeField("Threshold", String.class, false, false),
    					makeLongField("High retransmission count", false, true, 0L, Long.MAX_VALUE, "%,d")),
    			"Retransmission count reaches or exceeds (>=) %8s",
    			false,
    			true,
    			false,
    			Long.class,
    			0L, Long.MAX_VALUE,
    			1L,
    			ComparisonFunction.GT_EQ)
    ),

    /**
     * Nine fields, and every address and port field passes true as its first boolean, including
     * the device address, which most templates mark false. It is a plain UP trigger with no
     * threshold.
     */
    NETFLOW_NSEL_DENIED_EVENT(
        new TriggerDescriptorImpl(TriggerGroup.NETFLOW_NSEL, TriggerType.UP,
                "NETFLOW_NSEL_DENIED_EVENT", "NSEL flow denied event occurred",
                new AlertTemplate(
                	makeField("Device hostname", String.class, true, false),
                	makeField("Device address",  IpAddress.class, true, false),
                	makeField("Fw Event Ext", String.class, false, false),
                	makeField("Source IP address",  IpAddress.class, true, false),
                	makeField("Source port", Integer.class, true, false),
                	makeField("Destination IP address", IpAddress.class, true, false),
                	makeField("Destination port", Integer.class, true, false),
                	makeField("Ingress ACL ID", String.class, true, false),
                	makeField("Egress ACL ID", String.class, true, false)
                ),
                "Network Security Event Logging (NSEL) flow denied event occurred",
                false,
                true)
    ),

    /**
     * Six fields covering a border router address, reason, status and traffic class. It uses the
     * eight-argument form with both trailing booleans true.
     */
    NETFLOW_PFR_OUT_OF_POLICY_EVENT(
    		new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PFR, TriggerType.UP,
    				"NETFLOW_PFR_OUT_OF_POLICY_EVENT", "PfR Out of Policy event occurred",
    				new AlertTemplate(makeField("Device hostname", String.class, true, false),
    						makeField("Device address", IpAddress.class, true, false),
    						makeField("BR IP address", IpAddress.class, true, false),
    						makeField("PfR Reason", String.class, true, false),
    						makeField("PfR Status", String.class, false, false),
    						makeField("Traffic Class", String.class, true, false)),
    				"Performance Based Routing (PfRv2) Out of Policy event occurred",
    				true,
    				true)
    ),

    /**
     * The third argument, "NETFLOW_PFR_TCA_DROP", does not match the constant name, and getTrigger
     * matches on getId(), not name(). The DSCP field is typed Byte and uses DSCP_FORMATTER, and
     * the trigger time is a Long rendered by TIME_FORMATTER. The two rate fields pass false as
     * their second boolean, unlike most makeFloatField calls here. "%.2f%% bytes dropped" renders
     * 12.5 as "12.50% bytes dropped".
     */
    NETFLOW_PFR_TCA_DROP_RATE(
    		new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PFR, TriggerType.UP,
    				"NETFLOW_PFR_TCA_DROP", "PfR TCA - packet/byte drops",
    				new AlertTemplate(makeField("Device hostname", String.class, true, false),
    						makeField("Device address", IpAddress.class, true, false),
    						makeField("DSCP", Byte.class, true, false, DSCP_FORMATTER),
    						makeField("SP", String.class, true, false),
    						makeField("Destination Site ID", IpAddress.class, true, false),
    						makeField("Source Site ID", IpAddress.class, true, false),
    						makeField("BR IP address", IpAddress.class, true, false),
    						makeField("VRF ID", Integer.class, true, false),
    						makeField("Time Triggered", Long.class, false, false, TIME_FORMATTER),
    						makeFloatField("Bytes Dropped Rate", false, false, 0.0f, null, "%.2f%% bytes dropped"),
    						makeFloatField("Packets Dropped Rate", false, false, 0.0f, null, "%.2f%% packets dropped")),
    				"Performance Based Routing (PfRv3) threshold crossing alert has occured",
    				true,
    				true)

    ),

    /**
     * Shares its first nine fields and its description text with the other TCA entries, so only
     * the display name and the last field tell them apart. The third argument,
     * "NETFLOW_PFR_TCA_DELAY", again differs from the constant name.
     */
    NETFLOW_PFR_TCA_ONE_WAY_DELAY(
    		new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PFR, TriggerType.UP,
    				"NETFLOW_PFR_TCA_DELAY", "PfR TCA - one way delay",
    				new AlertTemplate(makeField("Device hostname", String.class, true, false),
    						makeField("Device address", IpAddress.class, true, false),
    						makeField("DSCP", Byte.class, true, false, DSCP_FORMATTER),
    						makeField("SP", String.class, true, false),
    						makeField("Destination Site ID", IpAddress.class, true, false),
    						makeField("Source Site ID", IpAddress.class, true, false),
    						makeField("BR IP address", IpAddress.class, true, false),
    						makeField("VRF ID", Integer.class, true, false),
    						makeField("Time Triggered", Long.class, false, false, TIME_FORMATTER),
    						makeIntegerField("One Way Delay", false, false, 0, Integer.MAX_VALUE, "%d ms")),
    				"Performance Based Routing (PfRv3) threshold crossing alert has occured",
    				true,
    				true)

    ),


    /**
     * Same nine leading fields and text as the other TCA entries. The last field is an Integer
     * ranging from 0 to Integer.MAX_VALUE, rendered as "%d ms".
     */
    NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN(
    		new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PFR, TriggerType.UP,
    				"NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN", "PfR TCA - jitter inter arrival mean",
    				new AlertTemplate(makeField("Device hostname", String.class, true, false),
    						makeField("Device address", IpAddress.class, true, false),
    						makeField("DSCP", Byte.class, true, false, DSCP_FORMATTER),
    						makeField("SP", String.class, true, false),
    						makeField("Destination Site ID", IpAddress.class, true, false),
    						makeField("Source Site ID", IpAddress.class, true, false),
    						makeField("BR IP address", IpAddress.class, true, false),
    						makeField("VRF ID", Integer.class, true, false),
    						makeField("Time Triggered", Long.class, false, false, TIME_FORMATTER),
    						makeIntegerField("Jitter Inter Arrival Mean", false, false, 0, Integer.MAX_VALUE, "%d ms")),
    				"Performance Based Routing (PfRv3) threshold crossing alert has occured",
    				true,
    				true)

    ),



    /**
     * The last field here is a plain Integer made with makeField and no format string or
     * formatter. The metric fields of the other TCA entries have one or the other.
     */
    NETFLOW_PFR_TCA_TRANS_UNREACHABILITY(
    		new TriggerDescriptorImpl(TriggerGroup.NETFLOW_PFR, TriggerType.UP,
    				"NETFLOW_PFR_TCA_TRANS_UNREACHABILITY", "PfR TCA - unreachable",
    				new AlertTemplate(makeField("Device hostname", String.class, true, false),
    						makeField("Device address", IpAddress.class, true, false),
    						makeField("DSCP", Byte.class, true, false, DSCP_FORMATTER),
    						makeField("SP", String.class, true, false),
    						makeField("Destination Site ID", IpAddress.class, true, false),
    						makeField("Source Site ID", IpAddress.class, true, false),
    						makeField("BR IP address", IpAddress.class, true, false),
    						makeField("VRF ID", Integer.class, true, false),
    						makeField("Time Triggered", Long.class, false, false, TIME_FORMATTER),
    						makeField("Unreachable", Integer.class, false, false)),
    				"Performance Based Routing (PfRv3) threshold crossing alert has occured",
    				true,
    				true)

    ),    

    /**
     * The third argument, "EIGRP_OSPF_STATE_CHANGE", is shorter than the constant name. Lookups
     * through getTrigger depend on getId(), not on name(). It is an UP_DOWN trigger whose neighbor
     * fields are all Strings.
     */
    EIGRP_OSPF_ISIS_STATE_CHANGE(
    		new TriggerDescriptorImpl(TriggerGroup.ROUTING, TriggerType.UP_DOWN, 
    				"EIGRP_OSPF_STATE_CHANGE", "Routing Adjacency State Change",
    				new AlertTemplate(
    						makeField("Device hostname", String.class, true, false),
    						makeField("Device address", IpAddress.class, true, false),
    						makeField("Protocol type", String.class, true, false),
    						makeField("Neighbor address", String.class, true, false),
    						makeField("Neighbor router ID", String.class, true, false),
    						makeField("Neighbor state", String.class, true, false)),
    				"An EIGRP/OSPF/ISIS adjacency state change occurred.",
    				false,
    				true)
    ),    


    /**
     * Shares TriggerGroup.ROUTING and UP_DOWN with the adjacency state entry. The error message
     * field passes false as its first boolean, unlike the other three fields.
     */
    ADJACENCY_POLLING_ERROR(
    		new TriggerDescriptorImpl(TriggerGroup.ROUTING, TriggerType.UP_DOWN, 
    				"ADJACENCY_POLLING_ERROR", "Adjacency Polling Error",
    				new AlertTemplate(
    						makeField("Device hostname", String.class, true, false),
    						makeField("Device address", IpAddress.class, true, false),
    						makeField("Protocol type", String.class, true, false),
    						makeField("Error message", String.class, false, false)),
    				"A polling error occurred.",
    				false,
    				true)
    ),

    
    /**
     * Lists the device address before the hostname, the reverse of the other templates that carry
     * both. Anything that reads the template's fields by position would see a different order for
     * this entry.
     */
    STP_TOPOLOGY_CHANGE(
    		new TriggerDescriptorImpl(TriggerGroup.SPANNING_TREE, TriggerType.UP,
    				"STP_TOPOLOGY_CHANGE", "Spanning Tree Topology Change",
    				new AlertTemplate(makeField("Device address", IpAddress.class, true, false),
    							makeField("Device hostname", String.class, true, false),
        						makeField("Change description", String.class, true, false)),

    		"Spanning Tree Topology change occurred.",
    				false,
    				true)
    ),
            
    /**
     * The last constant; the semicolon that closes the list sits on the line below, so a new
     * constant added after this one needs a comma after its closing parenthesis. The template has
     * no hostname field and opens with a threshold ID. The "Value" field is a String rather than a
     * number.
     */
    MSI_THRESHOLD_ALERT(
    		new TriggerDescriptorImpl(TriggerGroup.MSI, TriggerType.UP_DOWN, 
    				"MSI_THRESHOLD_ALERT", "MSI Threshold Reached",
    				new AlertTemplate(
    						makeField("Threshold ID", String.class, true, false),
    						makeField("Device address", IpAddress.class, false, false),
    						makeField("Threshold Type", String.class, true, false),
    						makeField("Variable", String.class, true, false),
    						makeField("Parameters", String.class, true, false),
    						makeField("Value", String.class, false, false)
    						),
    				"An MSI Performance Monitor hits a threshold.",
    				false,
    				true)
    )
    ;
	// @formatter:on

    private static final boolean DEFAULT_ENABLED = true;
    private static final boolean DEFAULT_DISABLED = false;

    /**
     * Set once in the constructor and never reassigned. Every getter below reads it, so it is the
     * enum's only per-constant state.
     */
    private final TriggerDescriptor delegate;

    /**
     * An enum constructor is implicitly private and runs exactly once per constant while the enum
     * class initializes, in declaration order.
     */
    Triggers(TriggerDescriptor delegate) {
        // An exception thrown here during class initialization surfaces as
        // ExceptionInInitializerError and leaves the whole enum unusable. This catches a null
        // descriptor at startup instead of at the first getter call.
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        this.delegate = delegate;
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor#getGroup()
     */
    @Override
    public TriggerGroup getGroup() {
        // Group membership comes straight from the descriptor; for example, QOS_HIGH_CPU and
        // QOS_HIGH_MEMORY both report DEVICE_CPU_MEM.
        return delegate.getGroup();
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor#getTriggerType()
     */
    @Override
    public TriggerType getTriggerType() {
        // Reports exactly the TriggerType passed above; for example, DEVICE_DOWN gives UP_DOWN and
        // NBAR gives THRESHOLD.
        return delegate.getTriggerType();
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor#getId()
     */
    @Override
    public TriggerId getId() {
        // getTrigger compares this value, so whatever the descriptor derives for an entry is what
        // a caller must hold in order to find that constant again.
        return delegate.getId();
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor#getName()
     */
    @Override
    public String getName() {
        // Forwarded unchanged. The enum's own name() is a separate method, and its result need not
        // equal this value.
        return delegate.getName();
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor#getAlertTemplate()
     */
    @Override
    public AlertTemplate getAlertTemplate() {
        // Each constant passed its own newly built AlertTemplate to its descriptor, so templates
        // with the same fields are still separate instances.
        return delegate.getAlertTemplate();
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor#getDescription()
     */
    @Override
    public TriggerDescription getDescription() {
        // Returns a TriggerDescription, while the constructors above received a String. The object
        // returned is whatever the descriptor builds from that String.
        return delegate.getDescription();
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor#isSampleBased()
     */
    @Override
    public boolean isSampleBased() {
        // Answered by the descriptor for both kinds of entry, those built with a value class such
        // as QOS_HIGH_CPU and those built without one such as DEVICE_DOWN.
        return delegate.isSampleBased();
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor#isFireNegativeEvents()
     */
    @Override
    public boolean isFireNegativeEvents() {
        // Like every getter here, this holds no logic or state of its own; the flag comes from the
        // descriptor's constructor arguments.
        return delegate.isFireNegativeEvents();
    }

    /**
     * Forwarded like the getters above. It is defined by TriggerDescriptor and has no reference
     * comment of its own.
     */
    @Override
    public boolean isForceFireNegativeEvents() {
        // The value comes from whichever flags the chosen TriggerDescriptorImpl constructor
        // received.
        return delegate.isForceFireNegativeEvents();
    }

    /**
     * Pairs with isForceFireNegativeEvents and forwards to the descriptor in the same way.
     */
    @Override
    public boolean isForceFirePositiveEvents() {
        // Forwarded unchanged, with no caching.
        return delegate.isForceFirePositiveEvents();
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor#getTriggerSampleDescriptor()
     */
    @Override
    public TriggerSampleDescriptor<?> getTriggerSampleDescriptor() {
        // The wildcard means a caller cannot tell the sample value type at compile time. The
        // entries above use Integer, Long, Float and Double classes, so callers must handle each
        // generically or check it.
        return delegate.getTriggerSampleDescriptor();
    }

    /**
     * Forwarded like the other getters, with no default of its own in this enum.
     */
    @Override
    public boolean isEnabledByDefault() {
        // Each call goes to the descriptor; nothing is stored on the constant.
        return delegate.isEnabledByDefault();
    }

    /**
     * Defined by TriggerDescriptor and answered entirely by the descriptor.
     */
    @Override
    public boolean hasStaticContext() {
        // Forwarded unchanged.
        return delegate.hasStaticContext();
    }

    /**
     * Only QOS_INTERFACE_DROPS_RATE passes a TriggerOptionsConfig above. For every other constant,
     * the result is whatever its descriptor supplies when none was given.
     */
    @Override
    public TriggerOptionsConfig getOptionsConfig() {
        // Forwarded unchanged, so any options returned are the descriptor's.
        return delegate.getOptionsConfig();
    }

    /**
     * Runs a linear scan, so the cost grows with the number of constants. If two constants ever
     * reported equal ids, the first in declaration order would win.
     */
    public static Triggers getTrigger(TriggerId triggerId) {
        // values() returns a fresh copy of the constant array on every call, in declaration order.
        for (Triggers t : Triggers.values()) {
            // The comparison runs on each constant's id with the argument as the parameter of
            // equals. Under the equals contract a null triggerId matches nothing, so a null
            // argument falls through to the exception.
            if (t.getId().equals(triggerId)) {
                return t;
            }
        }

        // Reached only after every constant fails to match. String concatenation prints a null id
        // as "null" in the message.
        throw new NoSuchObjectException("cannot find trigger for id: " + triggerId);
    }
}
