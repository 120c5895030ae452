/*
 * Keeps a Swing label showing the NetFlow polling mode of one device and, when known, its polling
 * interval. The interval is held in whole seconds, seeded from the constructor's millisecond
 * value, then replaced from the start/end span of task returns in netflow model events and from
 * settings-change events for the controller's device. The label text is rebuilt by
 * updatePollingType, which only the constructors and the settings-change handler call, so update()
 * stores a new interval without redrawing. Text is always handed to the label on the Swing event
 * thread.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceEvent;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class NFPollingLabelAction extends NFAction<JLabel> implements ModelSubscriber, SdfConfigListener {
	private final NFController controller;
	/**
	 * Polling interval in whole seconds; zero or below means the label gets no interval suffix.
	 */
	private long interval = 0;
	private final boolean isNetflowSupported;
	/**
	 * Not final because setMonitorOnly can change it, but the label only reflects a change at the
	 * next updatePollingType call.
	 */
	private boolean monitorOnly;

	public NFPollingLabelAction(NFController controller, JLabel label, DeviceSerial serial, NetflowPollingType pollingType, boolean monitorOnly, long pollingInterval, boolean isNetflowSupported) {
		super(label, serial);
		this.controller = controller;
		// Integer division from milliseconds to seconds, e.g. 30000 becomes 30, while 1500 becomes
		// 1, which intervalString maps to no text.
		this.interval = pollingInterval / 1000;

		this.isNetflowSupported = isNetflowSupported;
		this.monitorOnly = monitorOnly;

		// Must run after monitorOnly and isNetflowSupported are assigned, because the label text
		// is chosen from them.
		updatePollingType(pollingType);
	}

	public NFPollingLabelAction(NFController controller, JLabel label, DeviceSerial serial, NetflowPollingType pollingType, long pollingInterval, boolean isNetflowSupported) {
		// Delegates with monitorOnly true, so a collector label reads "Collector Polling" without
		// a "NetFlow" prefix; the delegated constructor has already set the label, so the next
		// call queues the same text again.
		this(controller, label, serial, pollingType, true, pollingInterval, isNetflowSupported);

		updatePollingType(pollingType);
	}

	private void updatePollingType(NetflowPollingType pollingType) {
		// Only COLLECTOR and NONE change the text; any other type leaves the label as it was, and
		// a null type throws NullPointerException from the switch.
		switch (pollingType) {
			case COLLECTOR:
				if (monitorOnly) {
					setCollectorLabel("");
				} else {
					setCollectorLabel("NetFlow");
				}
				break;
			case NONE:
				setDefaultLabel();
				break;
		}
	}

	private void setCollectorLabel(final String pollingTechnology) {
		final StringBuilder sb = new StringBuilder();
		// With "NetFlow" and an interval of 300 this builds "NetFlow Collector Polling : 5
		// minutes"; an empty technology gives "Collector Polling : 5 minutes".
		if (pollingTechnology.length() > 0) {
			sb.append(pollingTechnology);
			sb.append(" ");
		}
		sb.append("Collector Polling");
		sb.append(intervalString());

		setComponentText(sb.toString());
	}

	private void setDefaultLabel() {
		String text = "NetFlow Polling Not Supported";

		if (isNetflowSupported) {
			text = "NetFlow Polling Not Set";
		}

		setComponentText(text);
	}

	private void setComponentText(String text) {
		// Swing components should only be changed on the event dispatch thread, so the change is
		// queued there; the component is checked for null when the task runs, not when it is
		// queued.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (getComponent() != null) {
					getComponent().setText(text);
				}
			}
		});
	}

	@Override
	public void update(ModelEvent event) {
		if (event instanceof NFEvent) {
			NFEvent netflowEvent = ((NFEvent) event);

			if (netflowEvent.getTaskReturn() != null) {
				NFDeviceTaskReturn taskReturn = netflowEvent.getTaskReturn();

				// Task span in milliseconds turned into seconds, e.g. start 1000 and end 61000
				// give 60, shown as " : 1 minute" the next time the label is rebuilt.
				interval = (taskReturn.getEndTime() - taskReturn.getStartTime()) / 1000;
			}

		} else if (event instanceof NFInterfaceEvent) {
			NFInterfaceEvent netflowEvent = ((NFInterfaceEvent) event);

			if (netflowEvent.getTaskReturn() != null) {
				NFInterfaceTaskReturn taskReturn = netflowEvent.getTaskReturn();
				interval = (taskReturn.getEndTime() - taskReturn.getStartTime()) / 1000;
			}
		}
	}

	public boolean isMonitorOnly() {
		return monitorOnly;
	}

	public void setMonitorOnly(boolean isMonitorOnly) {
		this.monitorOnly = isMonitorOnly;
	}

	private String intervalString() {
		// Only exactly 10, 30, 60 and 300 seconds produce text; any other positive value, like 45,
		// falls through every branch and also yields an empty string.
		if (interval < 1) {
			return "";
		}

		final StringBuilder sb = new StringBuilder();

		if (interval == 10) {
			sb.append(" : 10 seconds");
		} else if (interval == 30) {
			sb.append(" : 30 seconds");
		} else if (interval == 60) {
			sb.append(" : 1 minute");
		} else if (interval == 300) {
			sb.append(" : 5 minutes");
		}

		return sb.toString();
	}

	@Override
	public void deviceConfigEvent(DeviceConfigEvent event) {
		// Reacts only to settings changes of the device this controller shows; events for other
		// devices and other event types are ignored.
		if (event.getType() == DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED && event.getDeviceInfo().getSerial().equals(controller.getDeviceSerial())) {
			// Interval is stored before updatePollingType so the rebuilt label already carries the
			// new value.
			interval = event.getDeviceSettings().getPollInterval() / 1000;
			updatePollingType(event.getDeviceSettings().getNetflowPollingType());
		}
	}
}
