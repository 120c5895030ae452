/*
 * Shows a two-thumb slider over sample indices and passes each change of its low and high values
 * to the model as the selected sample range. The slider is built from the model's state at
 * construction and rebuilt whenever the profiler data changes, replacing the previous one in the
 * center of the layout.
 */
package com.melritix.commons.debug.tools.profiler.viewer;

import com.jidesoft.swing.RangeSlider;
import com.melritix.commons.debug.tools.profiler.Sample;
import com.melritix.commons.util.ValidationUtils;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A JPanel containing controls for selecting the range of times to be viewed
 * in the profiler viewer.
 * 
 */
class TimeSelectionPanel extends JPanel
{
	private static final Logger LOGGER = LogManager.getLogger();

	private static final boolean UPDATE_WHILE_ADJUSTING = true;

	/**
	 * Constructs a {@code TimeSelectionPanel}.
	 */
	public TimeSelectionPanel(final ViewerModel model)
	{
		super(new BorderLayout());
		ValidationUtils.checkNull(model);

		this.model = model;

		add(BorderLayout.WEST, new JLabel("Select time:  "));

		initSlider(model.getState());

		model.addViewerModelListener(event -> {
			if (event.getType() == ViewerModelEvent.Type.PROFILER_DATA_CHANGED) {
				initSlider(event.getState());
			}
		});
	}

	/**
	 * The profiler data model.
	 */
	private final ViewerModel model;

	/**
	 * The time slider.
	 */
	private RangeSlider slider;

	/**
	 * (Re-)initializes the time slider.
	 *
	 * @param state The current profiler state.
	 */
	private void initSlider(final ViewerModelState state)
	{
		ValidationUtils.checkNull(state);
		// Removing the old slider first keeps a single slider in the center region after data
		// reloads.
		if (slider != null) {
			remove(slider);
		}
		final List<Sample> samples = state.getSamples();
		if (!samples.isEmpty()) {
			// Indices run from zero to size minus one and both thumbs start at the ends, so five
			// samples give 0..4, all selected.
			final int maxValue = samples.size()-1;
			RangeSlider slider = new RangeSlider(0, maxValue, 0, maxValue);
			slider.addChangeListener(event -> {
				// Since the flag is true, events during a drag are forwarded too, so the model
				// follows the thumbs live.
				if (!UPDATE_WHILE_ADJUSTING && slider.getValueIsAdjusting())
					return;
				final int startIndex = slider.getLowValue();
				final int endIndex = slider.getHighValue();
				model.selectSampleRange(startIndex, endIndex);
			});
			this.slider = slider;
		} else {
			// With no samples, this slider has no change listener, so it never updates the model.
			slider = new RangeSlider(0, 0);
		}
		add(BorderLayout.CENTER, this.slider);
		// The component tree changed after the panel may already be showing, so layout and
		// painting must be redone.
		revalidate();
		repaint();
	}
}
