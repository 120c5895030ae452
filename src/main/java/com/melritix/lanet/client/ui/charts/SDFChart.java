/*
 * Provides a Swing panel that hosts one KavaChart chart for a device, with the tooltip, context
 * menu and time-window logic its subclasses share. The constructor stores the services and
 * preferences, then calls the overridable initChart, so a subclass's initChart runs before that
 * subclass's field initializers. A right-click builds the popup once, with the subclass's items
 * first and Save Image and Help after them, and reuses it afterwards. The time window lives in
 * startTime and endTime, while setTimeRange moves only the x axis.
 */
package com.melritix.lanet.client.ui.charts;

import com.melritix.commons.io.FileManagement;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.Dataset;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public abstract class SDFChart extends JPanel implements PropertyChangeListener {
	/**
	 * holds the Chart component
	 */
	protected Chart chart;
	/**
	 * Returned as the preferred size; setSize and setPreferredSize overwrite these.
	 */
	private int width = 300, height = 100; // defaults
	private int minWidth = 200, minHeight = 100; // min allowed
	protected JPopupMenu popup;
	/**
	 * Window in epoch milliseconds from updateChartTimeRange; the axis can drift from it after
	 * updateChartEndTimeTo or a subclass's own range setters.
	 */
	protected double startTime;
	protected double endTime;

	protected DeviceSerial deviceSerial;

	protected final ClientServices services;
	protected final ClientPreferences preferences;

	public SDFChart(final ClientServices services, final DeviceSerial deviceSerial) {
		this.deviceSerial = deviceSerial;
		this.services = services;
		preferences = services.getClientPreferences();
		// Called last, so deviceSerial, services and preferences are set by the time a subclass's
		// initChart reads them.
		initChart();
	}

	protected void initChart() {
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Every mouse move asks the subclass for fresh tooltip text.
				doTooltip(e.getPoint());
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent me) {
				if (SwingUtilities.isRightMouseButton(me)) {
					showContextMenu(me.getX(), me.getY());
				}
			}

			@Override
			public void mouseClicked(MouseEvent me) {
				if (SwingUtilities.isRightMouseButton(me)) {
					showContextMenu(me.getX(), me.getY());
				}
			}
		});
	}

	private void showContextMenu(final int x, final int y) {
		// Does nothing while the panel is disabled.
		if (isEnabled()) {
			if (popup == null) {
				createPopup();
			}
			showPopup(x, y);
		}
	}

	/**
	 * The subclass for the specific chart tooltip message
	 */
	protected abstract void doTooltip(Point p);

	/**
	 * The subclass handles property changes
	 */
	@Override
	public abstract void propertyChange(PropertyChangeEvent evt);

	/**
	 * The subclass adds needed items to this popup
	 */
	protected abstract void addChartContextMenus();

	/**
	 * Build the basic popup for all charts
	 */
	private void createPopup() {
		popup = new JPopupMenu();
		// Subclass entries come first, so Save Image and Help always end the menu.
		addChartContextMenus();
		popup.add(new AbstractAction("Save Image") {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				Image image = chart.getImage();
				int w = image.getWidth(null);
				int h = image.getHeight(null);
				// The chart image is copied into an RGB buffer, which drops any alpha channel,
				// before the dialog opens.
				BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = bi.createGraphics();
				g2.drawImage(image, 0, 0, null);
				g2.dispose();

				JFileChooser chooser = new JFileChooser();
				// With the all-files filter turned off, the selected filter is always a
				// GenericFileFilter, which the casts in saveImage rely on.
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setCurrentDirectory(FileManagement.getAppDataDir());
				// format to save as
				GenericFileFilter filter = new GenericFileFilter();
				filter.setExtension("jpg");
				filter.setDescription("*.jpg");
				chooser.addChoosableFileFilter(filter);
				GenericFileFilter filter2 = new GenericFileFilter();
				filter2.setExtension("png");
				filter2.setDescription("*.png");
				chooser.addChoosableFileFilter(filter2);
				chooser.setFileFilter(filter);
				saveImage(chooser, bi);
			}
		});
		popup.add(new AbstractAction("Help") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				SdfHelpUtil.getInstance().showHelp("");
			}
		});
	}

	/** Asks again when the overwrite dialog answers NO_OPTION */
	private void saveImage(final JFileChooser chooser, final BufferedImage bi) {
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File file = chooser.getSelectedFile();
				// if extension was not attached to the file, attach it
				String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
				String fileName = file.getAbsolutePath();
				// With the jpg filter, report becomes report.jpg, report. becomes report.jpg, and
				// report.png becomes report.png.jpg.
				if (!fileName.endsWith("." + ext)) {
					if (fileName.endsWith(".")) {
						file = new File(fileName + ext);
					} else {
						file = new File(fileName + "." + ext);
					}
				}
				if (file.exists()) {
					int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
					// Answering no reopens the chooser by recursion; any other answer overwrites
					// the file.
					if (response == JOptionPane.NO_OPTION) {
						saveImage(chooser, bi);
						return;
					}
				}
				// The selected filter's extension also serves as the ImageIO format name.
				ImageIO.write(bi, ((GenericFileFilter) chooser.getFileFilter()).getExtension(), file);
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, "Error saving file!\n" + ioe.getMessage(), "Save Image", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	/**
	 * Show the popup
	 */
	private void showPopup(final int x, final int y) {
		popup.show(this, x, y);
	}

	public void updateChartTimeRange() {
		Dataset dataset = chart.getDatasets()[0];
		// Finds the first non-null dataset; for [null, null, D], the loop loads index 1, then
		// index 2, and stops at D.
		for (int i = 0; dataset == null && i < chart.getDatasets().length - 1; i++, dataset = chart.getDatasets()[i]) {};
		final long pollInterval = getPollingInterval(deviceSerial);
		// With no dataset, only the fields get a window ending now; the axis does not move.
		if (dataset == null) {
			startTime = services.getTimeService().getCurrentTimeMillis() - NFUtils.getExpirationTime(pollInterval);
			endTime = services.getTimeService().getCurrentTimeMillis();
		} else {
			double[] xValues = dataset.getXValues();
			// The last x value becomes the end; with no values, nothing changes.
			if (xValues.length > 0) {
				endTime = xValues[xValues.length - 1];				
				// Example: if the expiration time were 1,800,000 and the interval 60,000, an end
				// of 10,000,000 would give a start of 8,260,000.
				startTime = endTime - NFUtils.getExpirationTime(pollInterval) + pollInterval;
				setTimeRange(startTime, endTime);
			}
		}
	}
	
	public void updateChartEndTimeTo(long time){
		// An end equal to the start is allowed; only the axis moves, and endTime keeps its value.
		if (time < startTime) {
			throw new IllegalArgumentException("End time, " + new Date(time) + " cannot be before start time, " + new Date((long)startTime));
		}
		// keep the start time and move the end time to the new value
		setTimeRange(startTime, time);
	}

	/**
	 * The per-device setting wins; without one, the general pollingInterval preference is used.
	 * Callers combine the result with millisecond timestamps.
	 */
	protected long getPollingInterval(final DeviceSerial deviceSerial) {
		SdfConfigManager configManager = services.getSdfConfigManager();
		DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
		if (deviceSettings != null) {
			return deviceSettings.getPollInterval();
		} else {
			return preferences.getGeneralLongPreference("pollingInterval");
		}
	}

	protected void setTimeRange(double startTime, double endTime) {
		chart.getXAxis().setAxisStart(startTime);
		chart.getXAxis().setAxisEnd(endTime);
	}

	public Chart getChart() {
		return chart;
	}

	public void setChart(final Chart chart) {
		this.chart = chart;
	}

	public String getTitle() {
		return chart.getBackground().getTitleString();
	}

	public void setTitle(final String s) {
		chart.getBackground().setTitleString(s);
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(minWidth, minHeight);
	}

	@Override
	public void setSize(final int w, final int h) {
		// Only records the size and never calls the superclass, so it changes the preferred size
		// returned below, not the component's bounds.
		width = w;
		height = h;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}

	public void setPreferredSize(final int w, final int h) {
		width = w;
		height = h;
	}

	@Override
	public void setPreferredSize(final Dimension d) {
		width = d.width;
		height = d.height;
	}

	@Override
	public void setBounds(final int x, final int y, final int w, final int h) {
		super.setBounds(x, y, w, h);
	}

	@Override
	public void update(java.awt.Graphics g) {
		paint(g);
	}

	@Override
	public void paint(java.awt.Graphics g) {
		// With no dataset slots, nothing is painted at all, since super.paint is never called.
		if (chart.getDatasets() != null && chart.getDatasets().length > 0) {
			chart.drawGraph(g);
			if (g != null) {
				chart.paint(this, g);
			}
		}
	}
}
