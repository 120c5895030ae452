/*
 * Builds a NetflowTopology in which every interface of every device carries a set of flow
 * segments, and shows it in a 1000x800 window for render benchmarking. The constructor adds each
 * device, then its interfaces, then one segment per endpoint. Each segment links an interface
 * endpoint to a flow endpoint keyed on a random UUID. main shows the frame and then calls
 * postDisplay to fit the view.
 */
package com.melritix.lanet.client.ui.topology.test.renderbench;

import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Bench2 extends JPanel {
	
	private final NetflowTopology topology;
	
	public static void main(String... args) {
		JFrame frame;
		Bench2 panel;
		
		frame = new JFrame("Bench2");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		panel = new Bench2();
		frame.setContentPane(panel);
		frame.setSize(1000, 800);
		frame.setVisible(true);
		
		panel.postDisplay();
	}
	
	
	public Bench2() {
		// The defaults give 1 device with 10 interfaces and 20 endpoints per interface, so 1 * 10
		// * 20 = 200 flow segments.
		this(1, 10, 20);
	}
	
	public Bench2(int deviceCount, int interfaceCount, int endpointCount) {
		super(new BorderLayout());
		topology = new NetflowTopology(false);
		add(topology, BorderLayout.CENTER);
		
		for (int i = 0; i < deviceCount; i++) {
			DeviceSerial ds = new DeviceSerial("Device" + i);
			topology.addDevice(ds);
			
			for (int j = 0; j < interfaceCount; j++) {
				InterfaceId ii = new InterfaceId(ds, "Interface" + j);
				topology.addInterface(ii);
				
				for (int k = 0; k < endpointCount; k++) {
					// A fresh random UUID per segment gives every segment its own label and
					// mapping address, so no two flow endpoints share an address.
					UUID flowId = UUID.randomUUID();
					
					// The interface loop index j is passed as the second argument, so the first
					// interface gets 0, the second 1, and so on.
					FlowSegmentInterfaceEndPoint interfaceEndpoint = new FlowSegmentInterfaceEndPoint(ii, j);
					String label = String.valueOf(flowId);
					IpFlowSegmentFlowEndPoint.MappingAddressSegmentEndPoint mappingAddressEndPoint = new IpFlowSegmentFlowEndPoint.MappingAddressSegmentEndPoint(new MappingAddress(label));
					
					// The flow endpoint is built on the same interface endpoint as the segment,
					// with no extra entries, and the one flow id in both id lists.
					IpFlowSegmentFlowEndPoint flowEndpoint = new IpFlowSegmentFlowEndPoint(
							mappingAddressEndPoint,
							Collections.emptyList(),
							interfaceEndpoint,
							Collections.emptyMap(),
							Arrays.asList(flowId),
							Arrays.asList(flowId),
							false);
					
					// The segment runs from the interface endpoint to the flow endpoint, is black
					// and uses the UUID string as its label; its numeric fields are zero and its
					// last argument is null.
					FlowSegment segment = FlowSegmentImpl.newInstance(
							interfaceEndpoint,
							flowEndpoint,
							Color.BLACK,
							1f,
							label,
							Arrays.asList(flowId),
							Arrays.asList(flowId),
							0,
							0L,
							0,
							0f,
							null);
					// The segment is added only after its interface, which it refers to through
					// the interface endpoint.
					topology.addFlowSegment(segment);
				}
			}
		}
	}
	
	public void postDisplay() {
		topology.fitToView();
	}
	
	
	public void prePaint() {
		topology.resetLayout();
	}
}
