/*
 * Fills a NetflowTopology with a grid of devices, each holding the same number of interfaces, and
 * shows it in a 1000x800 window for render benchmarking. main builds the panel, makes the frame
 * visible, then calls postDisplay to fit the view to the content.
 */
package com.melritix.lanet.client.ui.topology.test.renderbench;

import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Bench1 extends JPanel {
	
	private final NetflowTopology topology;
	
	public static void main(String... args) {
		JFrame frame;
		Bench1 panel;
		
		frame = new JFrame("Bench1");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		panel = new Bench1();
		frame.setContentPane(panel);
		frame.setSize(1000, 800);
		frame.setVisible(true);
		
		// Called only after setVisible, so fitting works on a frame that already has its 1000x800
		// size.
		panel.postDisplay();
	}
	
	
	public Bench1() {
		// The defaults build 20 devices with 20 interfaces each, 400 interfaces in all.
		this(20, 20);
	}
	
	public Bench1(int deviceCount, int interfaceCount) {
		super(new BorderLayout());
		topology = new NetflowTopology(false);
		add(topology, BorderLayout.CENTER);
		
		for (int i = 0; i < deviceCount; i++) {
			DeviceSerial ds = new DeviceSerial("Device" + i);
			// Each device is added before its interfaces, which name it through their
			// DeviceSerial.
			topology.addDevice(ds);
			
			for (int j = 0; j < interfaceCount; j++) {
				InterfaceId ii = new InterfaceId(ds, "Interface" + j);
				topology.addInterface(ii);
			}
		}
	}
	
	public void postDisplay() {
		topology.fitToView();
	}
	
	
	/**
	 * Resets the topology layout; main never calls this.
	 */
	public void prePaint() {
		topology.resetLayout();
	}
}
