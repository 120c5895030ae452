package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;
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
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Holds one set of view components per manager, each pairing a display formatter with a table cell
 * renderer, plus a map of template configurations keyed by string. The constructors differ only in
 * how the ip address and device views are built; all of them build the alerts view the same way
 * and end with configureAll().
 */
public class FlexFlowTemplateConfigurationManager {

    /**
     * Static, so this formatter and renderer pair is shared by every manager. The renderer wraps
     * its own formatter instance, not the one passed beside it.
     */
    private static final FlexFlowTemplateFieldViewComponents UNDEFINED_FIELD_VIEW_COMPONENTS = new FlexFlowTemplateFieldViewComponents(
            new FFByteArrayToHexDisplayFormatter(),
            new DisplayFormatterCellRenderer(new FFByteArrayToHexDisplayFormatter())
    );

    private static final String UNDEFINED_ID_MATCH_STRING = "Undefined ID (";

    /**
     * Static, so entries are shared by every manager instance. ConcurrentHashMap lets several
     * threads read and add entries without external locking, unlike the per-instance HashMap
     * below.
     */
    private static final ConcurrentHashMap<InfoElementId, FlexFlowTemplateField> UNDEFINED_TEMPLATE_FIELD_CACHE = new ConcurrentHashMap<>();

    public static final String ALL = "ALL";

    /**
     * Per instance and unsynchronized, so concurrent access that includes a writer needs outside
     * locking.
     */
    private final Map<String, FlexFlowTemplateConfiguration> templateConfigurationMap = new HashMap<>();

    private final FlexFlowTemplateFieldViewComponents defaultNumberView = new FlexFlowTemplateFieldViewComponents(
            new FFNumberDisplayFormatter(true, ""),
            new FFNumberCellRenderer(true, false)
    );

    /**
     * Same formatter settings as defaultNumberView; only the renderer differs, with its two
     * boolean flags swapped.
     */
    private final FlexFlowTemplateFieldViewComponents defaultUnformattedNumberView = new FlexFlowTemplateFieldViewComponents(
            new FFNumberDisplayFormatter(true, ""),
            new FFNumberCellRenderer(false, true)
    );

    private final FlexFlowTemplateFieldViewComponents defaultStringView = new FlexFlowTemplateFieldViewComponents(
            new StringDisplayFormatter(),
            new FFToStringCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents indexedDisplayStringView = new FlexFlowTemplateFieldViewComponents(
            new IndexedStringDisplayFormatter(),
            new FFIndexedDisplayStringCellRenderer()
    );

    /**
     * Differs from defaultStringView only in the "Unknown" argument passed to the formatter.
     */
    private final FlexFlowTemplateFieldViewComponents defaultUserNameStringView = new FlexFlowTemplateFieldViewComponents(
            new StringDisplayFormatter("Unknown"),
            new FFToStringCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents nullDelimStringView = new FlexFlowTemplateFieldViewComponents(
            new StringNullDelimDisplayFormatter(),
            new FFToStringNullDelimCellRenderer(true)
    );

    private final FlexFlowTemplateFieldViewComponents countryView = new FlexFlowTemplateFieldViewComponents(
            new CountryDisplayFormatter(),
            new CountryCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents macAddressView = new FlexFlowTemplateFieldViewComponents(
            new MacAddressDisplayFormatter(),
            new FFMacAddressCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents portView = new FlexFlowTemplateFieldViewComponents(
            new PortDisplayFormatter(),
            new FFPortCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents basicListView = new FlexFlowTemplateFieldViewComponents(
            new BasicListDisplayFormatter(),
            new FFBasicListCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents bytesView = new FlexFlowTemplateFieldViewComponents(
            new BytesExportDisplayFormatter(),
            new FFByteCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents bitRateView = new FlexFlowTemplateFieldViewComponents(
            new BitRateExportDisplayFormatter(),
            new FFBitRateCellRenderer()
    );

    /**
     * Same arguments as defaultNumberView, but with separate formatter and renderer instances, so
     * neither view shares objects with the other.
     */
    private final FlexFlowTemplateFieldViewComponents packetsView = new FlexFlowTemplateFieldViewComponents(
            new FFNumberDisplayFormatter(true, ""),
            new FFNumberCellRenderer(true, false)
    );

    private final FlexFlowTemplateFieldViewComponents packetsRateView = new FlexFlowTemplateFieldViewComponents(
            new PacketRateExportDisplayFormatter(),
            new FFPacketRateCellRenderer()
    );

    /**
     * Uses the same formatter type as percentView; the renderer here wraps a string renderer that
     * is given "%".
     */
    private final FlexFlowTemplateFieldViewComponents percentBarView = new FlexFlowTemplateFieldViewComponents(
            new PercentageDisplayFormatter(),
            new FFBarCellRenderer<>(new FFToStringCellRenderer("%"))
    );

    private final FlexFlowTemplateFieldViewComponents percentView = new FlexFlowTemplateFieldViewComponents(
            new PercentageDisplayFormatter(),
            new PercentageCellRenderer()
    );

    /**
     * timeView, insertTimeView and secondsView all use TimeDisplayFormatter and differ only in
     * their cell renderer.
     */
    private final FlexFlowTemplateFieldViewComponents timeView = new FlexFlowTemplateFieldViewComponents(
            new TimeDisplayFormatter(),
            new FFTimeCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents insertTimeView = new FlexFlowTemplateFieldViewComponents(
            new TimeDisplayFormatter(),
            new FFInsertTimeCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents secondsView = new FlexFlowTemplateFieldViewComponents(
            new TimeDisplayFormatter(),
            new FFSecondsCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents dscpView = new FlexFlowTemplateFieldViewComponents(
            new DscpDisplayFormatter(),
            new FFDscpCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents tcpFlagsView = new FlexFlowTemplateFieldViewComponents(
            new TcpFlagsDisplayFormatter(),
            new FFTcpFlagsCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents directionView = new FlexFlowTemplateFieldViewComponents(
            new DirectionDisplayFormatter(),
            new FFToStringCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents jitterView = new FlexFlowTemplateFieldViewComponents(
            new InterarrivalJitterSecondsDisplayFormatter(),
            new FFMedianetJitterCellRenderer()
    );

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

    /**
     * DefaultTableCellRenderer is the plain Swing renderer, which shows the cell value's
     * toString() as label text.
     */
    private final FlexFlowTemplateFieldViewComponents descriptionView = new FlexFlowTemplateFieldViewComponents(
            new StringDisplayFormatter(),
            new DefaultTableCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents bandwidthView = new FlexFlowTemplateFieldViewComponents(
            new FFBandwidthDisplayFormatter(true, ""),
            new FFBandwidthCellRenderer(true, false)
    );

    private final FlexFlowTemplateFieldViewComponents dropsView = new FlexFlowTemplateFieldViewComponents(
            new FFDropNumberDisplayFormatter(true, "pps"),
            new FFDropNumberCellRenderer(true, false)
    );

    /**
     * Uses the same "pps" formatter as dropsView; the difference is that this renderer is also
     * passed "pps".
     */
    private final FlexFlowTemplateFieldViewComponents packetsLostRateView = new FlexFlowTemplateFieldViewComponents(
            new FFDropNumberDisplayFormatter(true, "pps"),
            new FFDropNumberCellRenderer(true, "pps", false)
    );

    private final FlexFlowTemplateFieldViewComponents hexadecimalView = new FlexFlowTemplateFieldViewComponents(
            new HexadecimalDisplayFormatter(),
            new HexadecimalCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents logOpView = new FlexFlowTemplateFieldViewComponents(
            new BarracudaLogOpDisplayFormatter(),
            new BarracudaLogOpTableCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents trafficTypeView = new FlexFlowTemplateFieldViewComponents(
            new BarracudaTrafficTypeDisplayFormatter(),
            new BarracudaTrafficTypeTableCellRenderer()
    );

    private final FlexFlowTemplateFieldViewComponents epochSecondsView = new FlexFlowTemplateFieldViewComponents(
            new EpochSecondsDisplayFormatter(),
            new EpochSecondsTableCellRenderer()
    );

    /**
     * The formatter and the renderer each get their own BytesYesNoDisplayFormatter with the same
     * YES_NO setting, so a change to one must be made in both.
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
     * These three fields are final and assigned in each constructor rather than at declaration, so
     * any new constructor must set all three before calling configureAll().
     */
    private final FlexFlowTemplateFieldViewComponents alertsTypeView;

    private final FlexFlowTemplateFieldViewComponents ipAddressView;

    private final FlexFlowTemplateFieldViewComponents deviceSerialView;

    /**
     * Builds the ip address, device and alerts views in place before configuring.
     */
    public FlexFlowTemplateConfigurationManager() {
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

        // The renderer is handed this manager before configureAll() has run, so
        // templateConfigurationMap is still empty at the moment the renderer is constructed.
        alertsTypeView = new FlexFlowTemplateFieldViewComponents(
                new StringDisplayFormatter(),
                new FFAlertsTypeCellRenderer(this)
        );
        // configureAll() is the last step of every constructor. Field initializers run before the
        // constructor body, and the three views set in the body are assigned above, so every view
        // field is already set when it runs.
        configureAll();
    }

    /**
     * Stores the caller's ip address and device views as given; only the alerts view is built
     * here.
     */
    public FlexFlowTemplateConfigurationManager(FlexFlowTemplateFieldViewComponents ipAddressView,
                                                FlexFlowTemplateFieldViewComponents deviceSerialView) {
        this.ipAddressView = ipAddressView;
        this.deviceSerialView = deviceSerialView;

        this.alertsTypeView = new FlexFlowTemplateFieldViewComponents(
                new StringDisplayFormatter(),
                new FFAlertsTypeCellRenderer(this)
        );
        configureAll();
    }

    /**
     * Builds the device views from historicalDeviceInfoService alone, using the formatter and
     * renderer constructors that take no client preferences.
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
        configureAll();
    }

}
