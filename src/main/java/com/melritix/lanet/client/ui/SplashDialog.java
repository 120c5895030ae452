/*
 * Shows a borderless splash window with a background image, the version text, a status message and
 * a progress bar, and updates them as service-loading events arrive. The constructor builds the
 * content and centers the window; onEvent shows "Loading" when a service starts, and "Loaded" plus
 * one progress step when it finishes. The bar runs from 0 to 65, so 65 finish events fill it.
 */
package com.melritix.lanet.client.ui;

import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.client.util.ServiceLoadingEvent;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

import org.bushe.swing.event.EventSubscriber;

/**
 * Implementation of splash screen.
 */
public class SplashDialog extends JWindow implements EventSubscriber<ServiceLoadingEvent>
{
	JProgressBar progressBar;
	JLabel messageLabel;
	private final String version;
	
	public SplashDialog(final String version)
	{
		if (version == null)
			throw new IllegalArgumentException("version is null");
		this.version = version;
		
		createContentPanel();
		SDFGUIHelper.centerWindow(this);
	}
	
	private void createContentPanel() 
	{
		JPanel splashPanel = new JPanel(new BorderLayout());
		splashPanel.setOpaque(true);
		
		splashPanel.add(new JLabel(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/splash.png")), BorderLayout.CENTER);
		
		setContentPane(splashPanel);
		pack();

		JLabel versionLabel = new JLabel(version, JLabel.RIGHT);
		messageLabel = new JLabel("Service Loading...");
		progressBar = new JProgressBar(0, 65);
		progressBar.setValue(0);
		progressBar.setString("Service Loading...");
		
		// The image panel is packed first so that its bounds can place the overlays. For example,
		// a 300-pixel-high image puts the bar at y=110 and the message 20 pixels lower, at y=130.
		final Rectangle bounds = getContentPane().getBounds();
		final int xMargin = 20;
		
		messageLabel.setBounds(15, bounds.height / 2 - 40 + xMargin, 200, messageLabel.getPreferredSize().height);
		progressBar.setBounds(15, (bounds.height / 2) - 40, 400, progressBar.getPreferredSize().height);
	    versionLabel.setBounds(xMargin, (bounds.height / 2) - 20, bounds.width - (2 * xMargin), versionLabel.getPreferredSize().height);

		// The overlays go on the layered pane with absolute bounds, so they sit over the image
		// instead of taking part in the BorderLayout.
		getLayeredPane().add(messageLabel, 100);
		getLayeredPane().add(progressBar, 100);
	    getLayeredPane().add(versionLabel, 100);
	}

	@Override
	public void onEvent(ServiceLoadingEvent event)
	{
		final ServiceLoadingEvent myEvent = event;
		
		if (event.isLoading())
		{
			messageLabel.setText("Loading " + myEvent.getServiceName());
		} 
		else 
		{
			messageLabel.setText("Loaded " + myEvent.getServiceName());
			int val = progressBar.getValue();
			progressBar.setValue(val + 1);
		}
	}
}
