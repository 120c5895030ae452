/*
 * Builds a Swing editor for a set of performance color mappings plus one fallback "remaining"
 * color. The constructor turns each mapping into a color button with name and threshold labels.
 * getPanel lays these out as rows, and getInputsAsPerformanceColorMappings reads the current
 * colors back into a new mappings object. Each button's ColorIcon is the only place an edited
 * color is kept: clicks replace the icon, and readback casts the icon back to ColorIcon to get its
 * color.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import com.jidesoft.swing.JideButton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMapping;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PerformanceType;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class PerformanceMappingPanel extends ColorMappingPanel {
	private PerformanceColorMappings colorMappings;
	/**
	 * One entry per mapping, in the order getColorMappings returns them; readback walks this same
	 * list, so output order matches input order.
	 */
	private List<PerformanceDisplayComponent> components;
	/**
	 * The fallback-color button is kept apart from components, so it is laid out and read back
	 * separately.
	 */
	private JideButton remainingComponent;

	public PerformanceMappingPanel(PerformanceColorMappings colorMappings) {
		ValidationUtils.checkNull(colorMappings);
		this.colorMappings = colorMappings;
		initComponents();
	}

	@SuppressWarnings("serial")
	private void initComponents() {
		this.components = new ArrayList<PerformanceDisplayComponent>();
		for (PerformanceColorMapping colorMapping : colorMappings.getColorMappings()) {
			// init button
			final JideButton button = new JideButton();
			button.setButtonStyle(2);
			// The icon is the stored state for this row; getInputsAsPerformanceColorMappings later
			// reads the color from it.
			button.setIcon(new ColorIcon(colorMapping.getColor()));

			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The chooser starts from the icon's current color, so reopening it shows the
					// last color picked rather than the original mapping color.
					Color iconColor = ((ColorIcon) button.getIcon()).getColor();
					ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
					colorDialog.showMe();

					Color returnColor = colorDialog.getColor();
					// When the chooser returns null, the icon and therefore the stored color stay
					// unchanged.
					if (returnColor != null) {
						button.setIcon(new ColorIcon(returnColor));
					}
				}
			});

			JLabel valueLabel = new JLabel();
			JLabel nameLabel = new JLabel();
			// A mapping without a value keeps empty labels and a null type; readback then builds a
			// mapping with a null type and a null threshold for that row.
			PerformanceType performanceType = null;
			if (colorMapping.hasValue()) {
				valueLabel = new JLabel(colorMapping.getThreholdValueString());
				nameLabel = new JLabel(colorMapping.getPerformanceType().getDisplayName());
				performanceType = colorMapping.getPerformanceType();
			}
			components.add(new PerformanceDisplayComponent(performanceType, button, nameLabel, valueLabel));
		}

		// Init remaining button
		remainingComponent = new JideButton();
		remainingComponent.setButtonStyle(2);
		remainingComponent.setIcon(new ColorIcon(colorMappings.getRemainingColor()));
		remainingComponent.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same edit flow as the per-mapping buttons, but it changes only the remaining
				// color.
				Color iconColor = ((ColorIcon) remainingComponent.getIcon()).getColor();
				ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
				colorDialog.showMe();

				Color returnColor = colorDialog.getColor();
				if (returnColor != null) {
					remainingComponent.setIcon(new ColorIcon(returnColor));
				}
			}
		});
	}

	JPanel getPanel() {
		// perform layout using GroupLayout

		JPanel panel = new JPanel();
		// Adds 6 pixels of empty space on every side of the value panel.
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);

		JComponent valuePanel = buildValuePanel();

		layout.setHorizontalGroup(
			layout.createParallelGroup()
				.addComponent(valuePanel));
		// Places a small related gap above the value panel.
		layout.setVerticalGroup(
			layout.createSequentialGroup()
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(valuePanel));

		return panel;
	}

	/**
	 * Panel to configure the colors of the performance mappings
	 * 
	 * @return panel
	 */
	private JComponent buildValuePanel() {

		JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);

		// The remaining row gets a fixed name and no value label.
		JLabel remainingLabel = new JLabel("(Remaining)");

		// Three columns: buttons, names, and threshold values. Only indexes 0 to 2 are used, so
		// this needs at least three mappings (fewer throws). Mappings past the third are not
		// shown, but they are still read back.
		layout.setHorizontalGroup(
			layout.createSequentialGroup()
				.addGroup(
					layout.createParallelGroup()
						.addComponent(components.get(0).button)
						.addComponent(components.get(1).button)
						.addComponent(components.get(2).button)
						.addComponent(remainingComponent))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup()
						.addComponent(components.get(0).nameLabel)
						.addComponent(components.get(1).nameLabel)
						.addComponent(components.get(2).nameLabel)
						.addComponent(remainingLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup()
						.addComponent(components.get(0).valueLabel)
						.addComponent(components.get(1).valueLabel)
						.addComponent(components.get(2).valueLabel)));

		// Each row is center aligned. Value labels are held at their preferred size, so an empty
		// label does not stretch its row.
		layout.setVerticalGroup(
			layout.createSequentialGroup()
				.addGroup(
					layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(components.get(0).button)
						.addComponent(components.get(0).nameLabel)
						.addComponent(components.get(0).valueLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(components.get(1).button)
						.addComponent(components.get(1).nameLabel)
						.addComponent(components.get(1).valueLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(components.get(2).button)
						.addComponent(components.get(2).nameLabel)
						.addComponent(components.get(2).valueLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(remainingComponent)
						.addComponent(remainingLabel)));

		return panel;
	}

	/**
	 * @return a {@link PerformanceColorMappings} instance generated from
	 *         elements in the panel
	 */
	public PerformanceColorMappings getInputsAsPerformanceColorMappings() {
		// This local list shadows the field of the same name; the field is not changed here.
		List<PerformanceColorMapping> colorMappings = new ArrayList<PerformanceColorMapping>();

		for (PerformanceDisplayComponent component : components) {
			Color color = ((ColorIcon) component.button.getIcon()).getColor();

			PerformanceType performanceType = component.performanceType;
			// The threshold comes from the PerformanceType, not from the label text shown. For a
			// row with a null type, both the type and the threshold are null, and only the color
			// is carried over.
			colorMappings.add(new PerformanceColorMapping(performanceType, (performanceType != null) ? performanceType.getThesholdValue() : null, color));
		}

		// The remaining color is read the same way as the row colors, from the icon's current
		// ColorIcon.
		Color remainingColor = ((ColorIcon) remainingComponent.getIcon()).getColor();

		return new PerformanceColorMappings(colorMappings, remainingColor);
	}

	/**
	 * Groups one row's widgets with the type needed to rebuild its mapping.
	 */
	private static class PerformanceDisplayComponent {
		private PerformanceType performanceType;
		private JideButton button;
		private JLabel nameLabel;
		private JLabel valueLabel;

		/**
		 * The type may be null for rows without a value, but the button and both labels must not
		 * be null.
		 */
		private PerformanceDisplayComponent(PerformanceType performanceType, JideButton button, JLabel nameLabel, JLabel valueLabel) {
			ValidationUtils.checkNull(button);
			ValidationUtils.checkNull(nameLabel);
			ValidationUtils.checkNull(valueLabel);

			this.performanceType = performanceType;
			this.button = button;
			this.nameLabel = nameLabel;
			this.valueLabel = valueLabel;
		}
	}
}
