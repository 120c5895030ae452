/*
 * Builds and holds the catalog of flow fields that the table views use. Each entry ties an
 * information element ID to a display name, a value class, an accessor name and a shared
 * formatter-plus-cell-renderer pair. Construction runs in a fixed order: field initializers build
 * most of the view pairs, each constructor then assigns the address, device and alert views, and
 * configureAll runs last. configureAll turns every FLOW-tagged element into a field through
 * createFlexFlowTemplateField, appends a hand-written list of extra vendor fields, and stores the
 * result under the name "ALL". IDs with no configured field get a placeholder from the static
 * getUndefinedTemplateField, whose name text comes from getInfoElementIdValueString and is later
 * filtered out by removeUndefinedFieldNamesFromList.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.formatter.BarracudaLogOpDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BarracudaTrafficTypeDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BasicListDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BitRateExportDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BooleanType;
import com.melritix.lanet.commons.core.formatter.BytesExportDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BytesYesNoDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.CountryDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DeviceDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DirectionDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DscpDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.EpochSecondsDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.EpochSecondsTableCellRenderer;
import com.melritix.lanet.commons.core.formatter.FFBandwidthDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.FFByteArrayToHexDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.FFDropNumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.FFNumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.FFQoSHierarchyDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.FlexFlowFieldMappedDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.HexadecimalDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.IndexedStringDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.InterarrivalJitterSecondsDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.IpAddressDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.MacAddressDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.MedianetFractionLostDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketRateExportDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PercentageDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PortDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.StringDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.StringNullDelimDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.TcpFlagsDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.TimeDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAlertTypeValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFBooleanValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFByteArray;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDateTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultByteValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultDoubleValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultFloatValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDestinationCountry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFFloatBasicList;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMacAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFProtocol;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFSourceCountry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTcpFlags;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTos;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.BasicList;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InternalInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.ui.netflow.renderer.BarracudaLogOpTableCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.BarracudaTrafficTypeTableCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.CountryCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.DeviceCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.DisplayFormatterCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFAlertsTypeCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFBandwidthCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFBarCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFBasicListCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFBitRateCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFByteCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFDropNumberCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFDscpCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFIndexedDisplayStringCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFInsertTimeCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFIpAddressCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFMacAddressCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFMediaEventCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFMedianetFractionLostCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFMedianetJitterCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFMedianetNumberCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFMedianetPacketRateCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFNumberCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFPacketRateCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFPortCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFQoSClassHierarchyCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFSecondsCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFTcpFlagsCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFTimeCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFToStringCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFToStringNullDelimCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FlexFlowMappedCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.HexadecimalCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.PercentageCellRenderer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Each instance owns its own set of view pairs and its own configuration map, and configureAll
 * fills that map once per construction. The placeholder cache and its view pair are static, so
 * every instance shares them, and they can be used without an instance.
 */
public class FlexFlowTemplateConfigurationManager {

    /**
     * Fallback view that shows raw bytes as hex. The renderer wraps a second hex formatter
     * instance of its own instead of sharing the first one. It is static so that the static
     * getUndefinedTemplateField can attach it to placeholder fields. createFlexFlowTemplateField
     * also uses it for any data type its branches do not handle, and the vendor list uses it for
     * the raw certificate field.
     */
    private static final FlexFlowTemplateFieldViewComponents UNDEFINED_FIELD_VIEW_COMPONENTS = new FlexFlowTemplateFieldViewComponents(
            new FFByteArrayToHexDisplayFormatter(),
            new DisplayFormatterCellRenderer(new FFByteArrayToHexDisplayFormatter())
    );

    /**
     * Holds the same prefix that getUndefinedTemplateField and removeUndefinedFieldNamesFromList
     * write out inline. All three must spell it the same way, or the filter stops recognising the
     * placeholder names.
     */
    private static final String UNDEFINED_ID_MATCH_STRING = "Undefined ID (";

    /**
     * Maps each requested ID to its one placeholder field. computeIfAbsent on a ConcurrentHashMap
     * runs the builder at most once per key, even when threads race. Nothing in this class removes
     * entries, so the cache grows with every distinct unknown ID it is asked about, for the life
     * of the JVM.
     */
    private static final ConcurrentHashMap<InfoElementId, FlexFlowTemplateField> UNDEFINED_TEMPLATE_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Both the key in templateConfigurationMap and the name given to the single configuration that
     * configureAll builds; callers pass it to getFlexFlowTemplateConfiguration.
     */
    public static final String ALL = "ALL";

    /**
     * Plain HashMap that is written only during construction (through configureAll) and only read
     * after that. The only key put here is ALL, so a lookup with any other name returns null.
     */
    private final Map<String, FlexFlowTemplateConfiguration> templateConfigurationMap = new HashMap<>();

    /**
     * The general numeric view. It covers byte, short, int, float and double elements, long
     * elements whose names match neither the byte nor the packet test, and most numeric vendor
     * fields. Changing it therefore changes many columns at once.
     */
    private final FlexFlowTemplateFieldViewComponents defaultNumberView = new FlexFlowTemplateFieldViewComponents(
            new FFNumberDisplayFormatter(true, ""),
            new FFNumberCellRenderer(true, false)
    );

    /**
     * Uses the same formatter arguments as defaultNumberView; only the two renderer flags are
     * swapped, (false, true) instead of (true, false).
     */
    private final FlexFlowTemplateFieldViewComponents defaultUnformattedNumberView = new FlexFlowTemplateFieldViewComponents(
            new FFNumberDisplayFormatter(true, ""),
            new FFNumberCellRenderer(false, true)
    );

    /**
     * Used for String-typed elements, for the protocol element, for Boolean-typed elements and for
     * the vendor text fields. Booleans are therefore shown through their string form, not through
     * a yes/no formatter.
     */
    private final FlexFlowTemplateFieldViewComponents defaultStringView = new FlexFlowTemplateFieldViewComponents(
            new StringDisplayFormatter(),
            new FFToStringCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents indexedDisplayStringView = new FlexFlowTemplateFieldViewComponents(
            new IndexedStringDisplayFormatter(),
            new FFIndexedDisplayStringCellRenderer()
    );

    /**
     * Same renderer class as defaultStringView, but its formatter is built with the fallback text
     * "Unknown" instead of the no-argument form.
     */
    private final FlexFlowTemplateFieldViewComponents defaultUserNameStringView = new FlexFlowTemplateFieldViewComponents(
            new StringDisplayFormatter("Unknown"),
            new FFToStringCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents nullDelimStringView = new FlexFlowTemplateFieldViewComponents(
            new StringNullDelimDisplayFormatter(),
            new FFToStringNullDelimCellRenderer(true)
    );

    /**
     * One view serves both the source and the destination country elements.
     * createFlexFlowTemplateField tells them apart only by value class (FFSourceCountry versus
     * FFDestinationCountry).
     */
    private final FlexFlowTemplateFieldViewComponents countryView = new FlexFlowTemplateFieldViewComponents(
            new CountryDisplayFormatter(),
            new CountryCellRenderer()
    );

    /**
     * Picked by createFlexFlowTemplateField for any element whose data type is MacAddress, paired
     * with the FFMacAddress value class.
     */
    private final FlexFlowTemplateFieldViewComponents macAddressView = new FlexFlowTemplateFieldViewComponents(
            new MacAddressDisplayFormatter(),
            new FFMacAddressCellRenderer()
    );

    /**
     * Picked for unsigned-short elements whose lower-cased name ends in "port", and for the one
     * vendor RTP client-port entry. The other vendor port fields use defaultNumberView instead.
     */
    private final FlexFlowTemplateFieldViewComponents portView = new FlexFlowTemplateFieldViewComponents(
            new PortDisplayFormatter(),
            new FFPortCellRenderer()
    );

    /**
     * Paired with FFFloatBasicList for every element whose data type is BasicList.
     */
    private final FlexFlowTemplateFieldViewComponents basicListView = new FlexFlowTemplateFieldViewComponents(
            new BasicListDisplayFormatter(),
            new FFBasicListCellRenderer()
    );

    /**
     * Picked for 64-bit counters whose lower-cased name contains "octet" or "bytes", such as
     * octetDeltaCount.
     */
    private final FlexFlowTemplateFieldViewComponents bytesView = new FlexFlowTemplateFieldViewComponents(
            new BytesExportDisplayFormatter(),
            new FFByteCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents bitRateView = new FlexFlowTemplateFieldViewComponents(
            new BitRateExportDisplayFormatter(),
            new FFBitRateCellRenderer()
    );

    /**
     * A separate instance from defaultNumberView, built with the same arguments. 64-bit counters
     * whose name contains "packet" or "pkts" point at this one, so their view can be changed
     * without touching the other numbers.
     */
    private final FlexFlowTemplateFieldViewComponents packetsView = new FlexFlowTemplateFieldViewComponents(
            new FFNumberDisplayFormatter(true, ""),
            new FFNumberCellRenderer(true, false)
    );

    private final FlexFlowTemplateFieldViewComponents packetsRateView = new FlexFlowTemplateFieldViewComponents(
            new PacketRateExportDisplayFormatter(),
            new FFPacketRateCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents percentBarView = new FlexFlowTemplateFieldViewComponents(
            new PercentageDisplayFormatter(),
            new FFBarCellRenderer<>(new FFToStringCellRenderer("%"))
    );

    private final FlexFlowTemplateFieldViewComponents percentView = new FlexFlowTemplateFieldViewComponents(
            new PercentageDisplayFormatter(),
            new PercentageCellRenderer()
    );

    /**
     * Shared by two value classes: FFDateTime for elements typed DateTime, and FFTime for the
     * vendor duration and timestamp entries.
     */
    private final FlexFlowTemplateFieldViewComponents timeView = new FlexFlowTemplateFieldViewComponents(
            new TimeDisplayFormatter(),
            new FFTimeCellRenderer()
    );

    /**
     * Same formatter class as timeView; only the renderer differs.
     */
    private final FlexFlowTemplateFieldViewComponents insertTimeView = new FlexFlowTemplateFieldViewComponents(
            new TimeDisplayFormatter(),
            new FFInsertTimeCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents secondsView = new FlexFlowTemplateFieldViewComponents(
            new TimeDisplayFormatter(),
            new FFSecondsCellRenderer()
    );

    /**
     * Used for the three type-of-service elements: the IPv6 traffic class and the source and
     * destination TOS. All three read through FFTos.
     */
    private final FlexFlowTemplateFieldViewComponents dscpView = new FlexFlowTemplateFieldViewComponents(
            new DscpDisplayFormatter(),
            new FFDscpCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents tcpFlagsView = new FlexFlowTemplateFieldViewComponents(
            new TcpFlagsDisplayFormatter(),
            new FFTcpFlagsCellRenderer()
    );

    /**
     * The formatter is direction-specific, but the cell renderer is the plain to-string one.
     */
    private final FlexFlowTemplateFieldViewComponents directionView = new FlexFlowTemplateFieldViewComponents(
            new DirectionDisplayFormatter(),
            new FFToStringCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents jitterView = new FlexFlowTemplateFieldViewComponents(
            new InterarrivalJitterSecondsDisplayFormatter(),
            new FFMedianetJitterCellRenderer()
    );

    /**
     * Pairs the general number formatter with a medianet-specific renderer. This differs from
     * defaultNumberView only on the renderer side.
     */
    private final FlexFlowTemplateFieldViewComponents defaultMedianetNumberView = new FlexFlowTemplateFieldViewComponents(
            new FFNumberDisplayFormatter(true, ""),
            new FFMedianetNumberCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents medianetFractionLostView = new FlexFlowTemplateFieldViewComponents(
            new MedianetFractionLostDisplayFormatter(),
            new FFMedianetFractionLostCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents medianetPacketRateView = new FlexFlowTemplateFieldViewComponents(
            new FFNumberDisplayFormatter(true, ""),
            new FFMedianetPacketRateCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents mediaEventView = new FlexFlowTemplateFieldViewComponents(
            new StringDisplayFormatter(),
            new FFMediaEventCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents qosClassHierarchyView = new FlexFlowTemplateFieldViewComponents(
            new FFQoSHierarchyDisplayFormatter(),
            new FFQoSClassHierarchyCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents descriptionView = new FlexFlowTemplateFieldViewComponents(
            new StringDisplayFormatter(),
            new DefaultTableCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents bandwidthView = new FlexFlowTemplateFieldViewComponents(
            new FFBandwidthDisplayFormatter(true, ""),
            new FFBandwidthCellRenderer(true, false)
    );

    /**
     * Unlike packetsLostRateView below, the renderer here gets no unit string; only the formatter
     * carries "pps".
     */
    private final FlexFlowTemplateFieldViewComponents dropsView = new FlexFlowTemplateFieldViewComponents(
            new FFDropNumberDisplayFormatter(true, "pps"),
            new FFDropNumberCellRenderer(true, false)
    );

    /**
     * Same formatter as dropsView, but the renderer also receives the "pps" unit.
     */
    private final FlexFlowTemplateFieldViewComponents packetsLostRateView = new FlexFlowTemplateFieldViewComponents(
            new FFDropNumberDisplayFormatter(true, "pps"),
            new FFDropNumberCellRenderer(true, "pps", false)
    );

    private final FlexFlowTemplateFieldViewComponents hexadecimalView = new FlexFlowTemplateFieldViewComponents(
            new HexadecimalDisplayFormatter(),
            new HexadecimalCellRenderer()
    );

    /**
     * Attached to the log-op element, which createFlexFlowTemplateField reads as a plain integer.
     * The formatter and renderer turn that integer into display text.
     */
    private final FlexFlowTemplateFieldViewComponents logOpView = new FlexFlowTemplateFieldViewComponents(
            new BarracudaLogOpDisplayFormatter(),
            new BarracudaLogOpTableCellRenderer()
    );

    /**
     * Attached to the traffic-type element, which is also read as a plain integer value.
     */
    private final FlexFlowTemplateFieldViewComponents trafficTypeView = new FlexFlowTemplateFieldViewComponents(
            new BarracudaTrafficTypeDisplayFormatter(),
            new BarracudaTrafficTypeTableCellRenderer()
    );

    /**
     * Attached to the vendor timestamp element, read through FFDefaultIntegerValue and shown by an
     * epoch-seconds formatter instead of timeView.
     */
    private final FlexFlowTemplateFieldViewComponents epochSecondsView = new FlexFlowTemplateFieldViewComponents(
            new EpochSecondsDisplayFormatter(),
            new EpochSecondsTableCellRenderer()
    );

    /**
     * The formatter and the renderer each get their own BytesYesNoDisplayFormatter, built with the
     * same YES_NO setting. The renderer's is wrapped in DisplayFormatterCellRenderer with the
     * extra argument 0.
     */
    private final FlexFlowTemplateFieldViewComponents bytesYesNoView = new FlexFlowTemplateFieldViewComponents(
            new BytesYesNoDisplayFormatter(BooleanType.YES_NO),
            new DisplayFormatterCellRenderer(new BytesYesNoDisplayFormatter(BooleanType.YES_NO), 0)
    );

    private final FlexFlowTemplateFieldViewComponents flexFlowMappedView = new FlexFlowTemplateFieldViewComponents(
            new FlexFlowFieldMappedDisplayFormatter(),
            new FlexFlowMappedCellRenderer()
    );

    /**
     * Not initialized at its declaration, because the renderer needs this manager as an argument.
     * Every constructor builds it before calling configureAll.
     */
    private final FlexFlowTemplateFieldViewComponents alertsTypeView;

    /**
     * Left to the constructors so that the second constructor can inject its own view. Every
     * address field, generated or hand-written, uses whatever ends up here.
     */
    private final FlexFlowTemplateFieldViewComponents ipAddressView;

    /**
     * Left to the constructors because it depends on a device-info service or an injected value.
     * Device-serial and exporter-ID fields both point at it.
     */
    private final FlexFlowTemplateFieldViewComponents deviceSerialView;

    /**
     * No-argument form: it builds every view itself and wires the device view with no device-info
     * service and no client preferences.
     */
    public FlexFlowTemplateConfigurationManager() {
        // These two locals are never assigned anything else, so the device formatter and renderer
        // below receive null for both.
        ClientPreferences clientPreferences = null;
        HistoricalDeviceInfoService historicalDeviceInfoService = null;
        ipAddressView = new FlexFlowTemplateFieldViewComponents(
                new IpAddressDisplayFormatter(),
                new FFIpAddressCellRenderer()
        );

        deviceSerialView = new FlexFlowTemplateFieldViewComponents(
                new DeviceDisplayFormatter(historicalDeviceInfoService, clientPreferences),
                new DeviceCellRenderer(historicalDeviceInfoService, clientPreferences)
        );

        // this escapes to the renderer before configureAll has run. Until the constructor
        // finishes, templateConfigurationMap is empty, and any lookup made through this reference
        // returns null.
        alertsTypeView = new FlexFlowTemplateFieldViewComponents(
                new StringDisplayFormatter(),
                new FFAlertsTypeCellRenderer(this)
        );
        // Must stay the last statement. createFlexFlowTemplateField reads ipAddressView,
        // deviceSerialView and alertsTypeView, and calling it earlier would store null views in
        // those fields.
        configureAll();
    }

    /**
     * Both views are stored as given, with no null check. Every address field and every
     * device-serial or exporter-ID field will then carry exactly these objects.
     */
    public FlexFlowTemplateConfigurationManager(FlexFlowTemplateFieldViewComponents ipAddressView,
                                                FlexFlowTemplateFieldViewComponents deviceSerialView) {
        this.ipAddressView = ipAddressView;
        this.deviceSerialView = deviceSerialView;

        // The alerts view is still built here rather than injected, because its renderer needs
        // this manager.
        this.alertsTypeView = new FlexFlowTemplateFieldViewComponents(
                new StringDisplayFormatter(),
                new FFAlertsTypeCellRenderer(this)
        );
        // Runs only after all three constructor-assigned views are set, for the same reason as in
        // the no-argument constructor.
        configureAll();
    }

    /**
     * Builds the device view from the given service alone, using the one-argument formatter and
     * renderer constructors; the address and alert views are built the same way as in the
     * no-argument constructor.
     */
    public FlexFlowTemplateConfigurationManager(HistoricalDeviceInfoService historicalDeviceInfoService, boolean isServerOnly) {
        deviceSerialView = new FlexFlowTemplateFieldViewComponents(
                new DeviceDisplayFormatter(historicalDeviceInfoService),
                new DeviceCellRenderer(historicalDeviceInfoService));

        ipAddressView = new FlexFlowTemplateFieldViewComponents(
                new IpAddressDisplayFormatter(),
                new FFIpAddressCellRenderer()
        );

        alertsTypeView = new FlexFlowTemplateFieldViewComponents(
                new StringDisplayFormatter(),
                new FFAlertsTypeCellRenderer(this)
        );
        // Kept last so that the views assigned just above are present in the generated fields.
        configureAll();
    }


    /**
     * Builds the "ALL" template configuration: one field per flow info element, with the value class
     * and view chosen from the element's value type (addresses, ports, counters, strings, ...) or,
     * for the few elements with a dedicated view, from the element itself. The Gigamon entries are
     * added last and replace the generic ones for those elements.
     */
    private void configureAll() {
        // The configuration's name and its map key are the same ALL constant, so
        // getFlexFlowTemplateConfiguration(ALL) returns this object.
        FlexFlowTemplateConfiguration all = new FlexFlowTemplateConfiguration(ALL);
        // Only elements tagged FLOW are turned into fields, and they are added in the order the
        // values() collection of the tagged map yields them.
        for (InfoElement<?> infoElement : SnmpInfoElements.getInfoElementsTaggedMap(SnmpInfoElements.InfoElementTag.FLOW).values()) {
            all.addFlexFlowTemplateField(createFlexFlowTemplateField(infoElement));
        }
        // The vendor list is appended after the generated fields, so its entries come after them
        // in the configuration.
        addGigamonFlexFlowTemplateField(all);
        // Stored only once the configuration is complete. configureAll is called only from the
        // constructors, so each instance writes this key exactly once.
        templateConfigurationMap.put(ALL, all);
    }

    /**
     * Chooses the value class and view in two stages. First it checks a fixed set of element IDs
     * that need dedicated views, whatever their data type. Then it falls back to the element's
     * data type, using name tests where that type alone is ambiguous. Every field gets the
     * accessor name "get". Any type not handled ends up as a hex-shown byte array. For example, an
     * unsigned-long element named octetDeltaCount passes none of the ID checks, reaches the long
     * branch, contains "octet", and becomes FFDefaultLongValue with bytesView.
     */
    private FlexFlowTemplateField createFlexFlowTemplateField(InfoElement<?> infoElement) {
        // The display name splits the camel-case element name at each lower-case letter or digit
        // that is followed by a capital, then capitalises the first character. For example,
        // destinationIPv6Address becomes "Destination IPv6 Address": the capitals "IP" stay
        // together because no lower-case letter or digit comes between them. charAt(0) throws on
        // an empty name, so every element name must have at least one character.
        InfoElementId id = infoElement.getId();
        // "sourceTransportPort" is shown as "Source Transport Port".
        String viewName = Character.toUpperCase(infoElement.getName().charAt(0))
                + infoElement.getName().substring(1).replaceAll("([a-z0-9])([A-Z])", "$1 $2");
        // The ID checks come before the type checks so that these elements keep their special
        // views even when their data type would match a generic branch, such as a byte-typed TOS
        // value that would otherwise get defaultNumberView.
        if (id.equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()) || id.equals(SnmpInfoElements.SRC_TOS.getId()) || id.equals(SnmpInfoElements.DST_TOS.getId())) {
            return new FlexFlowTemplateField(id, viewName, "get", FFTos.class, dscpView);
        } else if (id.equals(SnmpInfoElements.TCP_FLAGS.getId())) {
            return new FlexFlowTemplateField(id, viewName, "get", FFTcpFlags.class, tcpFlagsView);
        } else if (id.equals(SnmpInfoElements.DIRECTION.getId())) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDirection.class, directionView);
        } else if (id.equals(SnmpInfoElements.PROTOCOL.getId())) {
            // The protocol element has its own value class but reuses the plain string view.
            return new FlexFlowTemplateField(id, viewName, "get", FFProtocol.class, defaultStringView);
        } else if (id.equals(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId())) {
            return new FlexFlowTemplateField(id, viewName, "get", FFSourceCountry.class, countryView);
        } else if (id.equals(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId())) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDestinationCountry.class, countryView);
        } else if (id.equals(SnmpInfoElements.DEVICE_SERIAL.getId()) || id.equals(SnmpInfoElements.EXPORTER_ID.getId())) {
            // Both the device serial and the exporter ID are read as raw bytes and shown through
            // deviceSerialView. Both therefore follow whichever device view the constructor set
            // up.
            return new FlexFlowTemplateField(id, viewName, "get", FFByteArray.class, deviceSerialView);
        } else if (id.equals(SnmpInfoElements.LIVEACTION_ALERTS_TYPE.getId())) {
            return new FlexFlowTemplateField(id, viewName, "get", FFAlertTypeValue.class, alertsTypeView);
        } else if (id.equals(SnmpInfoElements.BARRACUDA_LOG_OP.getId())) {
            // The log-op, traffic-type and timestamp elements all read an integer value through
            // FFDefaultIntegerValue and differ only in view.
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultIntegerValue.class, logOpView);
        } else if (id.equals(SnmpInfoElements.BARRACUDA_TRAFFIC_TYPE.getId())) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultIntegerValue.class, trafficTypeView);
        } else if (id.equals(SnmpInfoElements.BARRACUDA_TIMESTAMP.getId())) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultIntegerValue.class, epochSecondsView);
        }
        // From here on, the choice depends only on the element's declared data type, with one
        // lower-cased copy of the name used for the port and counter tests.
        Class<?> type = infoElement.getFieldDataType().getDataType();
        String name = infoElement.getName().toLowerCase();
        // IPv4 and IPv6 addresses share one value class and one view; FFIpAddress handles both
        // address types.
        if (type == Ipv4Address.class || type == Ipv6Address.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFIpAddress.class, ipAddressView);
        } else if (type == MacAddress.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFMacAddress.class, macAddressView);
        } else if (type == String.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultStringValue.class, defaultStringView);
        } else if (type == UnsignedShort.class && name.endsWith("port")) {
            return new FlexFlowTemplateField(id, viewName, "get", FFPort.class, portView);
        } else if (type == UnsignedByte.class || type == Byte.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultByteValue.class, defaultNumberView);
        } else if (type == UnsignedShort.class || type == Short.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultShortValue.class, defaultNumberView);
        } else if (type == UnsignedInteger.class || type == Integer.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultIntegerValue.class, defaultNumberView);
        } else if (type == UnsignedLong.class || type == Long.class) {
            // The byte test runs before the packet test, so a name containing both "octet" and
            // "packet" gets bytesView. For example, packetDeltaCount becomes "packetdeltacount",
            // fails the octet and bytes tests, contains "packet", and gets packetsView; flowId
            // matches neither test and gets defaultNumberView.
            FlexFlowTemplateFieldViewComponents view = (name.contains("octet") || name.contains("bytes")) ? bytesView
                    : (name.contains("packet") || name.contains("pkts")) ? packetsView : defaultNumberView;
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultLongValue.class, view);
        } else if (type == Float.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultFloatValue.class, defaultNumberView);
        } else if (type == Double.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDefaultDoubleValue.class, defaultNumberView);
        } else if (type == Boolean.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFBooleanValue.class, defaultStringView);
        } else if (type == DateTime.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFDateTime.class, timeView);
        } else if (type == BasicList.class) {
            return new FlexFlowTemplateField(id, viewName, "get", FFFloatBasicList.class, basicListView);
        }
        // Reached for any data type not listed above. The value is read as bytes and shown as hex
        // through the shared static fallback view, so the column still renders something for
        // unfamiliar types.
        return new FlexFlowTemplateField(id, viewName, "get", FFByteArray.class, UNDEFINED_FIELD_VIEW_COMPONENTS);
    }

    /**
     * Adds fields that are not built from element metadata. Each gets a fixed display name, the
     * accessor "get", a value class chosen by hand and one of the shared views. Their names are
     * therefore not produced by the camel-case splitting in createFlexFlowTemplateField, and
     * renaming an element does not change them.
     */
    private void addGigamonFlexFlowTemplateField(FlexFlowTemplateConfiguration template) {
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_RAW_PATH.getId(), "HTTP Raw URI Path",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_CODE.getId(), "HTTP Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_USER_AGENT.getId(), "HTTP User Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_COMMON_NAME.getId(), "Common Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TRANSACTION_ID.getId(), "Transaction ID",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_OPCODE.getId(), "Opcode",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_REPLY_CODE.getId(), "Reply Code",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TTL.getId(), "TTL",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        // Address entries use ipAddressView, so they follow whatever address view the constructor
        // set up or was given.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HOST_ADDR_IPV4.getId(), "Host Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_QUERY.getId(), "Query",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CODE.getId(), "MGCP Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_JITTER.getId(), "MGCP Jitter",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_EVENT.getId(), "MGCP Event",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_LATENCY.getId(), "MGCP Latency",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_MEDIA_ATTR_ADDR_IPV4.getId(), "MGCP Media Attr Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_PHONE_NUMBER.getId(), "MGCP Phone Number",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_PACKETS_LOST.getId(), "MGCP Packets Lost",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALLEE.getId(), "MGCP Callee",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALLER.getId(), "MGCP Caller",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_MEDIA_ATTR_TYPE.getId(), "MGCP Media Attr Type",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_PACKETS_SENT.getId(), "MGCP Packets Sent",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_MEDIA_PROTO.getId(), "MGCP Media Protocol",
                "get", FFDefaultStringValue.class, defaultStringView));
        // Durations and times in this list read through FFTime and share timeView with the
        // generated DateTime fields.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALL_DURATION.getId(), "MGCP Call Duration",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALL_ID.getId(), "MGCP Call ID",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_MEDIA_FORMAT.getId(), "MGCP Media Format",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALL_WAY.getId(), "MGCP Call Way",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_OCTETS_SENT.getId(), "MGCP Octets Sent",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_CODE.getId(), "HTTP2 Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_SERVER_AGENT.getId(), "HTTP2 Server Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_MIME_TYPE.getId(), "HTTP2 Mime Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_HOST.getId(), "HTTP2 Host",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_REFERER.getId(), "HTTP2 Referer",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_URI_RAW.getId(), "HTTP2 Raw URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_USER_AGENT.getId(), "HTTP2 User Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_COOKIE.getId(), "HTTP2 Cookie",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_CODE.getId(), "RTSP Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_URI.getId(), "RTSP URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_MEDIA_ATTR_ENCODING.getId(), "RTSP Media Attr Encoding",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_URI_FULL.getId(), "RTSP Full URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_MEDIA_TYPE.getId(), "RTSP Media Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_SESSION_DURATION.getId(), "RTSP Session Duration",
                "get", FFTime.class, timeView));
        // The only port in this list that uses FFPort with portView; the TCP, UDP and SIP port
        // entries below are plain shorts shown with defaultNumberView.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_RTP_CLIENT_PORT.getId(), "RTSP RTP Client port",
                "get", FFPort.class, portView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_SERVER.getId(), "RTSP Server",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_USER_AGENT.getId(), "RTSP User Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_COMMON_NAME_RAW.getId(), "Raw Common Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_ISSUER.getId(), "Issuer",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_PARENT_COMMON_NAME.getId(), "Parent Common Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        // The raw certificate is read as bytes and shown with the static hex fallback view, the
        // same view that placeholder fields get.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_CERTIFICATE_RAW.getId(), "Raw Certificate",
                "get", FFByteArray.class, UNDEFINED_FIELD_VIEW_COMPONENTS));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_JITTER.getId(), "Base Jitter",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_FAMILY.getId(), "Base Family",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_CREATE_TIME.getId(), "Base Create Time",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_APPLICATION_ID.getId(), "Base Application ID",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        // Flag-like and end-of-session markers in this list are read as single bytes and shown as
        // numbers, not as yes/no text.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_SESSION_END.getId(), "Base Session End",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_APPLICATION.getId(), "Base Application",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_FLOW_ID.getId(), "Base Flow ID",
                "get", FFDefaultLongValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_APPLICATION_END.getId(), "Base Application End",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_UTIME.getId(), "Base Utime",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_APPLICATION_ID_END.getId(), "Base Application ID END",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_DEV.getId(), "Base Dev",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_FAMILY_ID.getId(), "Base Family ID",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_TIME.getId(), "Base Time",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_SSRC.getId(), "RTP Ssrc",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_LOST.getId(), "RTP Lost",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_MOS.getId(), "RTP MOS",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_MOS_SATELLITE.getId(), "RTP MOS Satellite",
                "get", FFDefaultLongValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_MOS_SESSION.getId(), "RTP MOS Session",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_CODEC_INDEX.getId(), "RTP Codec Index",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_CODEC_NAME.getId(), "RTP Codec Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_END_SESSION.getId(), "RTP End Session",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_CODE.getId(), "HTTP Proxy Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_HEADER_NAME.getId(), "HTTP Proxy Header Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_URI_FULL.getId(), "HTTP Proxy Full URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_SERVER.getId(), "HTTP Proxy Server",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_HOST.getId(), "HTTP Proxy Host",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_USER_AGENT.getId(), "HTTP Proxy User Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_RTT.getId(), "TCP RTT",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_FLAG_RESET.getId(), "TCP Flag Reset",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_FLAG_SYN.getId(), "TCP Flag SYN",
                "get", FFDefaultByteValue.class, defaultNumberView));
        // Port numbers here are read as short values with the general number view, so they do not
        // get the port formatting of portView.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_SRC_PORT.getId(), "TCP Src Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_MSS.getId(), "TCP Mss",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_WINDOW.getId(), "TCP Window",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_SERVER_PORT.getId(), "TCP Server Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_RETRANSMISSION_BYTES.getId(), "TCP Retransmission Bytes",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_DUP_ACK.getId(), "TCP Duplicate ACK",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_FLAG_FIN.getId(), "TCP Flag FIN",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_RTT_APP.getId(), "TCP App RTT",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_CLIENT_PORT.getId(), "TCP Client Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_FLAG_SYNACK.getId(), "TCP Flag SYN ACK",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_DST_PORT.getId(), "TCP Dst Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_LOSS_COUNT.getId(), "TCP Loss Count",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_MEDIA_ATTR_TYPE.getId(), "SIP Media Attr Type",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CONFCALL_CALLER.getId(), "SIP Confcall Caller",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_MEDIA_ATTR_PORT.getId(), "SIP Media Attr Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_FROM.getId(), "SIP From",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER_ADDR_IPV4.getId(), "SIP Caller Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALL_ID.getId(), "SIP Call ID",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_TO.getId(), "SIP To",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLEE_ADDR_IPV6.getId(), "SIP Callee Addr IPv6",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_REASON.getId(), "SIP Reason",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_MEDIA_TYPE.getId(), "SIP Media Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_END_STATUS.getId(), "SIP End Status",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER_NICKNAME.getId(), "SIP Caller Nickname",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CONNECTION_INFO_ADDR_IPV4.getId(), "SIP Connection Info Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_REPLY_CODE.getId(), "SIP Reply Code",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_USER_ID.getId(), "SIP User ID",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CONFCALL_CALLEE.getId(), "SIP Confcall Callee",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER_ADDR_IPV6.getId(), "SIP Caller Addr IPv6",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALL_INFO.getId(), "SIP Call Info",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_SETUP_DELAY.getId(), "SIP Setup Delay",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALL_DURATION.getId(), "SIP Call Duration",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER.getId(), "SIP Caller",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_URI.getId(), "SIP URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLEE_NICKNAME.getId(), "SIP Callee Nickname",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLEE_ADDR_IPV4.getId(), "SIP Callee Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER_DOMAIN.getId(), "SIP Caller Domain",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_MEDIA_FORMAT.getId(), "SIP Media Format",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLEE.getId(), "SIP Callee",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_CLIENT_PORT.getId(), "UDP Client Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_DST_PORT.getId(), "UDP Dst Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_SERVER_PORT.getId(), "UDP Server Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_SRC_PORT.getId(), "UDP Src Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_WRONG_CRC.getId(), "UDP Wrong CRC",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_RTT.getId(), "HTTP RTT",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_MIME_TYPE.getId(), "HTTP Mime Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_PATH_DECODED.getId(), "HTTP Decoded URI Path",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_REFERER_PATH.getId(), "HTTP Referer Path",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_SERVER.getId(), "HTTP Server",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_FILENAME.getId(), "HTTP Filename",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_HOST.getId(), "HTTP Host",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_MIME_TYPE_MAIN.getId(), "HTTP Main Mime Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_COOKIE.getId(), "HTTP Cookie",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_RAW.getId(), "HTTP Raw URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_VIDEO_CODEC.getId(), "HTTP Video Codec",
                "get", FFDefaultStringValue.class, defaultStringView));
        // The response timestamp is read as a long and shown as a plain number, not through
        // timeView.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_RESPONESE_TS.getId(), "HTTP Response Ts",
                "get", FFDefaultLongValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_PATH.getId(), "HTTP URI Path",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_AUDIO_CODEC.getId(), "HTTP Audio Codec",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_POST_DECODED.getId(), "HTTP Decoded URI Post",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_UNICODE_NORMALIZED.getId(), "HTTP Normalized URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_SERVER_AGENT.getId(), "HTTP Server Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_AUDIO_DATARATE.getId(), "HTTP Audio Datarate",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_REFERER.getId(), "HTTP Referer",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_DECODED.getId(), "HTTP Decoded URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_VIDEO_URL.getId(), "HTTP Video URL",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_MIME_TYPE_SUB.getId(), "HTTP Sub Mime Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_FULL.getId(), "HTTP Full URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_GET_DECODED.getId(), "HTTP Decoded URI Get",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_VIDEO_DATARATE.getId(), "HTTP Video Datarate",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_AUTH_USERNAME.getId(), "HTTP Auth Username",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_VIDEO_FRAMERATE.getId(), "HTTP Video Framerate",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_REFERER_SERVER.getId(), "HTTP Referer Server",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI.getId(), "HTTP URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RETURN_MSG.getId(), "Return Message",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SSL_VERSION.getId(), "SSL Version",
                "get", FFDefaultStringValue.class, defaultStringView));
    }

    /**
     * Returns the configuration stored under the given name, or null for any name other than ALL,
     * including null itself, which HashMap accepts as a key.
     */
    public FlexFlowTemplateConfiguration getFlexFlowTemplateConfiguration(String templateName) {
        return templateConfigurationMap.get(templateName);
    }

    /**
     * The cache is keyed by the ID the caller passes in, not by the converted one. A NetFlow ID
     * and its IPFIX counterpart therefore get separate cached fields that carry the same IPFIX ID
     * and the same name. Repeated calls with an equal ID return the same object.
     */
    public static FlexFlowTemplateField getUndefinedTemplateField(InfoElementId infoElementId) {
        // If the field is undefined, construct a default FlexFlowTemplateField object.
        // Resulting objects will be cached per Info Element ID

        return UNDEFINED_TEMPLATE_FIELD_CACHE.computeIfAbsent(infoElementId, key -> {
            // Only the NETFLOW type is rewritten; IPFIX and all other types keep the requested ID
            // as the field's ID.
            InfoElementType infoElementType = key.getInfoElementType();
            InfoElementId modifiedInfoElementId;
            // After this conversion, getInfoElementIdValueString below receives an IPFIX ID and
            // skips its own NetFlow step.
            if (infoElementType == InfoElementType.NETFLOW) {
                // An undefined NetFlow IE ID is replaced with its IP FIX counterpart
                modifiedInfoElementId = SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, key);
            } else {
                modifiedInfoElementId = key;
            }
            // The name wraps the ID text in the "Undefined ID (" prefix and a closing parenthesis.
            // For example, a plain IPFIX field 300 gives "Undefined ID (300)", and enterprise 9
            // field 12 gives "Undefined ID (9:12)". removeUndefinedFieldNamesFromList depends on
            // this prefix. Unlike configured fields, the accessor name is "dummyMethod", not
            // "get".
            FlexFlowTemplateField field =
                    new FlexFlowTemplateField(modifiedInfoElementId, "Undefined ID (" + getInfoElementIdValueString(modifiedInfoElementId) + ")", "dummyMethod", FFByteArray.class,
                            UNDEFINED_FIELD_VIEW_COMPONENTS);
            return field;
        });
    }

    /**
     * Returns a new list and leaves the input untouched. For null or empty input it returns the
     * shared immutable empty list, so callers must not add to the result in that case; otherwise
     * they get a fresh ArrayList that they may change.
     */
    public static List<String> removeUndefinedFieldNamesFromList(List<String> fieldNames) {
        if (fieldNames == null || fieldNames.isEmpty())
            return Collections.EMPTY_LIST;

        List<String> updatedFieldNames = new ArrayList<>();
        for (String fieldName : fieldNames) {
            // A case-sensitive prefix test on the text that getUndefinedTemplateField puts in its
            // names. For example, ["Bytes", "Undefined ID (300)", "Packets"] becomes ["Bytes",
            // "Packets"]. A configured field whose display name happened to start with the same
            // text would also be dropped.
            if (!fieldName.startsWith("Undefined ID (")) {
                updatedFieldNames.add(fieldName);
            }
        }
        // Keeps the surviving names in their original order.
        return updatedFieldNames;
    }

    /**
     * Returns a String representing the given Info Element ID.
     * NetFlow info elements are first converted to their IPFIX counterpart.
     * For enterprise-specific IPFIX info elements, it will return a string in the following format: enterprise_id:field_id (ex: 15943:3)
     * For other types of info elements, it will return the field ID.
     * @param infoElementId the Info Element ID to translate in a string.
     * @return a String representing the given Info Element ID.
     */
    public static String getInfoElementIdValueString(InfoElementId infoElementId) {
        // The argument is checked before any use, so a null ID stops here instead of failing
        // further down.
        ValidationUtils.checkNull(infoElementId);
        // Reassigning the parameter means every check below sees the converted ID. A NetFlow ID is
        // therefore described in IPFIX terms.
        if (infoElementId.getInfoElementType() == InfoElementType.NETFLOW) {
            // Convert NetFlow to IP FIX
            infoElementId = SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, infoElementId);
        }
        // The cast relies on every ID of type IPFIX being an IpfixInfoElementId.
        if (infoElementId.getInfoElementType() == InfoElementType.IPFIX) {
            IpfixInfoElementId ipfixInfoElementId = (IpfixInfoElementId) infoElementId;
            // Enterprise-specific IDs need the enterprise number as well, because the same field
            // number can appear under different enterprises. For example, enterprise 9 with field
            // 12 gives "9:12".
            if (ipfixInfoElementId.isEnterpriseSpecific()) {
                int enterpriseNumber = ipfixInfoElementId.getEnterpriseNumber();
                int fieldId = ipfixInfoElementId.getFieldId();
                return enterpriseNumber + ":" + fieldId;
            } else {
                int fieldId = ipfixInfoElementId.getFieldId();
                // Standard IPFIX IDs give only the field number, such as "300".
                return String.valueOf(fieldId);
            }
        } else {
            // Every type other than IPFIX, after the NetFlow conversion, is cast to
            // InternalInfoElementId. Any other ID class would throw ClassCastException here. An
            // internal ID with field 7 gives "7", which has the same form as a standard IPFIX ID.
            InternalInfoElementId interfaceInfoElementId = (InternalInfoElementId) infoElementId;
            return String.valueOf(interfaceInfoElementId.getFieldId());
        }
    }

}
