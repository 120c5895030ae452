/*
 * Styles network devices for Visio export: the outline colour, fill colour and stroke come from
 * the device's QoS status and the technology view, the label is three runs (name, address, last
 * running-config change), and each device becomes a Circle master sized from its interface ring
 * count. Every method reads the optional DeviceData from the context and falls back to defaults
 * when it is absent. Fill colours are remembered per device in an instance map, so the result of
 * getFillColor depends on earlier calls for the same device.
 */
package com.melritix.lanet.client.ui.topology.style.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.Cp;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Prop;
import com.aspose.diagram.Shape;
import com.aspose.diagram.Txt;
import com.melritix.lanet.client.core.topology.visio.CascadingVisioVertexStyle;
import com.melritix.lanet.client.core.topology.visio.DelegatingVisioVertexStyle;
import com.melritix.lanet.client.core.topology.visio.VisioCharBuilder;
import com.melritix.lanet.client.core.topology.visio.VisioStyleContext;
import com.melritix.lanet.client.core.topology.visio.VisioUtils;
import com.melritix.lanet.client.core.topology.visio.VisioVertexStyle;
import com.melritix.lanet.client.ui.topology.data.DeviceData;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayoutUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link VisioDeviceVertexStyle} implements a {@link VisioVertexStyle} for
 * {@link DeviceSerial} objects.
 */
public class VisioDeviceVertexStyle extends DelegatingVisioVertexStyle<DeviceSerial> {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final Color SELECTED_DRAW_COLOR = new Color(75, 75, 75);
	/**
	 * Each status has a strong outline colour here and a matching pale fill colour below; DOWN,
	 * LOADING and any unlisted status share the grey pair.
	 */
	private static final Color NORMAL_DRAW_COLOR = new Color(138, 196, 63);
	private static final Color CONGESTED_DRAW_COLOR = new Color(247, 173, 64);
	private static final Color CRITICAL_DRAW_COLOR = new Color(233, 33, 39);
	private static final Color POLLING_DISABLED_DRAW_COLOR = new Color(83, 129, 189);
	private static final Color DOWN_DRAW_COLOR = new Color(204, 204, 204);
	private static final Color NORMAL_FILL_COLOR = new Color(237, 246, 226);
	private static final Color CONGESTED_FILL_COLOR = new Color(254, 243, 226);
	private static final Color CRITICAL_FILL_COLOR = new Color(253, 232, 233);
	private static final Color POLLING_DISABLED_FILL_COLOR = new Color(229, 236, 245);
	private static final Color DOWN_FILL_COLOR = new Color(242, 242, 242);
	private static final Color DEFAULT_FILL_COLOR = new Color(242, 242, 242);
	/**
	 * Width 14 with round caps and joins, returned only for the STP root bridge in the LAYER2
	 * view.
	 */
	private static final BasicStroke THICK_STROKE = new BasicStroke(14, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10);

	private final TechnologyType technologyType;
	/**
	 * Last fill colour chosen per device, so a device that goes to LOADING keeps its previous
	 * colour. It lives as long as this style instance and gains one entry for each device styled.
	 */
	private final Map<DeviceSerial, Color> lastDeviceFillPaint = new HashMap<>();
	
	private final String strDateFormat = "MMM dd, yyyy h:mm a";
    /**
     * Renders the running-config change time on the third label line as abbreviated month, day,
     * year and 12-hour time with an AM/PM marker.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
	
	/**
	 * Creates an instance.
	 */
	public VisioDeviceVertexStyle(VisioVertexStyle<? super DeviceSerial> parent, TechnologyType technologyType) {
		// The parent style is wrapped in a cascading style whose default label format is a single
		// run with style 1 and size 0.125.
		super(new CascadingVisioVertexStyle<DeviceSerial>(parent).setLabelFormat(new VisioCharBuilder(1).setStyle(0, 1).setSize(0, 0.125).getElements()));
		if (technologyType == null) {
			throw new IllegalArgumentException("technologyType is null");
		}
		this.technologyType = technologyType;
	}

	@Override
	public BasicStroke getStroke(VisioStyleContext<? extends DeviceSerial> context) {
		// Very thick stroke for the root bridge
		if (technologyType == TechnologyType.LAYER2) {
			DeviceData data = context.getData(DeviceData.class);
			if (data != null && data.isStpRootBridge()) {
				return THICK_STROKE;
			}
		}

		return super.getStroke(context);
	}

	@Override
	public Color getDrawColor(VisioStyleContext<? extends DeviceSerial> context) {
		DeviceData data = context.getData(DeviceData.class);
		QosNodeStatus status = (data != null ? data.getDeviceStatus() : null);
		if (status == null) {
			status = QosNodeStatus.NORMAL;
		}

		// Blue for the STP root bridge in the layer 2 view
		if (technologyType == TechnologyType.LAYER2 && data != null && data.isStpRootBridge()) {
			return Color.BLUE;
		}

		return getDrawColorFromTrueStatus(status);
	}

	@Override
	public Color getFillColor(VisioStyleContext<? extends DeviceSerial> context) {
		DeviceSerial serial = context.getElement();
		DeviceData data = context.getData(DeviceData.class);

		// Use the next hop route tools designated color if in that mode
		if (technologyType == TechnologyType.NEXT_HOP_ROUTING) {
			Color color = (data != null ? data.getNextHopDeviceColor() : null);
			if (color != null) {
				return color;
			}
		}

		// With no DeviceData the status counts as NORMAL, so the null-status fallback at the end
		// is reached only when DeviceData exists but reports no status.
		QosNodeStatus status = (data != null ? data.getDeviceStatus() : QosNodeStatus.NORMAL);
		if (status != null) {
			// LOADING returns the cached colour. A device first seen while LOADING is seeded with
			// the down grey, so it stays grey until a real status arrives.
			if (status == QosNodeStatus.LOADING) {
				if (!lastDeviceFillPaint.containsKey(serial)) {
					lastDeviceFillPaint.put(serial, DOWN_FILL_COLOR);
				}

				return lastDeviceFillPaint.get(serial);
			}
			else {
				// Any other status overwrites the cache, so a later LOADING phase reuses it. For
				// example, CRITICAL then LOADING shows the critical pink both times.
				Color fillPaint = getFillColorFromTrueStatus(status);
				lastDeviceFillPaint.put(serial, fillPaint);
				return fillPaint;
			}
		}

		// Fall back to the last known fill color, or the default if there is none
		if (lastDeviceFillPaint.containsKey(serial)) {
			return lastDeviceFillPaint.get(serial);
		}
		else {			
			return DEFAULT_FILL_COLOR;
		}
	}

	@Override
	public Collection<FormatTxt> getLabelText(VisioStyleContext<? extends DeviceSerial> context) {
		List<FormatTxt> text = new ArrayList<>();

		DeviceData data = context.getData(DeviceData.class);
		// Without DeviceData the label shows the serial string and an empty address line.
		String deviceName = (data != null ? data.getDeviceName() : context.getElement().getSerialString());
		String addressString = (data != null ? data.getDeviceAddress().format() : "");
		String lastChangedString = "";
		try {
			if (data != null) {
				long lastRunningConfigChanged = data.getLastRunningConfigChanged();
				// Zero or a negative value means no recorded change and leaves the date line
				// empty. Any exception while reading or formatting is logged and also leaves it
				// empty.
				if (lastRunningConfigChanged > 0) {
					Date lastChangedDate = new Date(lastRunningConfigChanged);
					lastChangedString = sdf.format(lastChangedDate);
				}
			}
		}
		catch (Exception ex) {
			LOGGER.error("", ex);
		}

		// Each Cp(n) marker selects character format n for the text after it. Indices 0, 1 and 2
		// match the three formats built in getLabelFormat, so name, address and date each get
		// their own colour and size.
		text.add(new Cp(0));
		text.add(new Txt(deviceName + "\n"));
		text.add(new Cp(1));
		text.add(new Txt(addressString + "\n"));
		text.add(new Cp(2));
		text.add(new Txt(lastChangedString));
		
		return text;
	}

	@Override
	public Collection<Char> getLabelFormat(VisioStyleContext<? extends DeviceSerial> context) {
		VisioCharBuilder format = new VisioCharBuilder(3);
		DeviceData data = context.getData(DeviceData.class);
		
		String dateColor = "#000000";
		try {
			if (data != null) {
				long lastRunningConfigChanged = data.getLastRunningConfigChanged();
				if (lastRunningConfigChanged > 0) {
					Date lastChangedDate = new Date(lastRunningConfigChanged);

					long lastStartConfigChanged = data.getLastStartConfigChanged();
					// The date turns orange when the startup config was last changed before the
					// running config. For example, running 2000 and startup 1000 gives orange;
					// equal times, or a startup time of 0, stay black.
					if (lastStartConfigChanged > 0) {
						Date lastStartupChangedDate = new Date(data.getLastStartConfigChanged());
						if (lastStartupChangedDate.before(lastChangedDate)) {
							dateColor = "#FF9900";
						}
					}
				}
			}
		}
		catch (Exception ex) {
			LOGGER.error("", ex);
		}
		
		// Name in black, address in grey, date in the colour chosen above; the date run is set
		// smaller than the other two.
		format.setColor(0, "#000000").setColor(1, "#999999").setColor(2, dateColor);
		format.setSize(0, .0972222238779068).setSize(1, .0972222238779068).setSize(2, .0694444477558136);
		return format.getElements();
	}

	@Override
	public Shape getVisioShape(VisioStyleContext<? extends DeviceSerial> context)
	{
		Shape shape = new Shape();
		DeviceData deviceData = context.getData(DeviceData.class);
		// A device with no data is sized as if it had zero interfaces. Height and width are both
		// the diameter divided by 144, so the circle stays round; a radius of 72 gives 1.0.
		int interfaceCount = (deviceData != null ? deviceData.getOutermostInterfaceRingCount() : 0);
		double radius = TopologyLayoutUtils.calculateDeviceRadius(interfaceCount);
		shape.getXForm().getHeight().setValue((radius * 2) / 144);
		shape.getXForm().getWidth().setValue((radius * 2) / 144);
		return shape;
	}
	
	@Override
	public String getVisioMaster(VisioStyleContext<? extends DeviceSerial> context)
	{
		return "Circle";
	}
	
	@Override
	public Collection<Prop> getProperties(VisioStyleContext<? extends DeviceSerial> context)
	{
		List<Prop> properties = new ArrayList<Prop>();
		DeviceData deviceData = context.getData(DeviceData.class);
		// Without DeviceData the result is an empty list; otherwise it holds one Hostname
		// property.
		if (deviceData == null) {
			return properties;
		}
		properties.add(VisioUtils.newStringProp("Hostname", deviceData.getDeviceName()));
		return properties;
	}
	
	/**
	 * Outline colour for a status; any status not listed falls to the default branch and gets the
	 * down grey.
	 */
	private static Color getDrawColorFromTrueStatus(QosNodeStatus status) {
		switch (status) {
		case NORMAL:
			return NORMAL_DRAW_COLOR;
		case CONGESTED:
			return CONGESTED_DRAW_COLOR;
		case CRITICAL:
			return CRITICAL_DRAW_COLOR;
		case INACTIVE:
			return POLLING_DISABLED_DRAW_COLOR;
		case DOWN: // fall-through
		case LOADING:
			return DOWN_DRAW_COLOR;
		default:
			return DOWN_DRAW_COLOR;
		}
	}

	private Color getFillColorFromTrueStatus(QosNodeStatus status) {
		switch (status) {
		case NORMAL:
			return NORMAL_FILL_COLOR;
		case CONGESTED:
			return CONGESTED_FILL_COLOR;
		case CRITICAL:
			return CRITICAL_FILL_COLOR;
		case INACTIVE:
			return POLLING_DISABLED_FILL_COLOR;
		case DOWN: // fall-through
		case LOADING:
			return DOWN_FILL_COLOR;
		default:
			return DOWN_FILL_COLOR;
		}
	}
}
