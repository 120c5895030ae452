/*
 * Swing panel drawing one KavaChart bar chart of percentages on a fixed 0–100 scale, with a title
 * on the left and the latest value as a subtitle on the right. initChart lays the chart out once
 * from the constructor; callers fill its datasets through getChart and then call loadCurrentValue
 * to refresh the subtitle. Mouse moves hit-test the pointer against the chart's display list and
 * set a tooltip from the element found. All painting is handed to the chart.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.charts.ErrorDatum;
import com.ve.kavachart.chart.BarChart;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.Datum;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Device Panel bar chart
 */
public class DeviceBarChart extends JPanel {

  /**
   * Main chart
   */
  private BarChart chart;

  /**
   * Title string
   */
  private String title;

  /**
   * Supplies the title and subtitle fonts by key; the constructor sets it before calling
   * initChart, which reads it.
   */
  private final ClientPreferences preferences;

  /**
   * Constructor
   *
   * @param title       - bar chart title
   * @param preferences - client preferences providing the chart fonts
   */
  public DeviceBarChart(String title, ClientPreferences preferences) {
    this.title = title;
    this.preferences = preferences;
    initChart();
  }

  /**
   * Initialize and setup chart
   */
  protected void initChart() {
    chart = new BarChart();

    this.chart.setIndividualColors(true);

    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        doTooltip(e.getPoint());
      }
    });

    chart.setHeight(40);

    chart.setXAxisVisible(false);
    chart.setYAxisVisible(false);
    // Pinning the Y axis to 0–100 makes bar lengths read as percentages whatever the data range.
    chart.getYAxis().setAxisStart(0d);
    chart.getYAxis().setAxisEnd(100);

    // The plot area spans 23% to 83% of the width, leaving room for the title at x 0.02 and the
    // subtitle at x 0.87.
    chart.getPlotarea().setLlX(0.23);
    chart.getPlotarea().setUrX(0.83);

    chart.getBackground().setTitleFont((Font) preferences.getGeneralPreference("chartFontLg"));
    chart.getBackground().setTitleX(0.02);
    chart.getBackground().setTitleY(chart.getPlotarea().getLlY() + 0.1);
    chart.getBackground().setTitleString(title);

    chart.getBackground().setSubTitleFont((Font) preferences.getGeneralPreference("chartFontSm"));
    chart.getBackground().setSubTitleX(0.87);
    chart.getBackground().setSubTitleY(chart.getPlotarea().getLlY() + 0.1);

    // The display list records drawn elements so doTooltip can find what lies under the pointer.
    this.chart.setUseDisplayList(true);
  }

  protected void doTooltip(Point p) {
    Vector list = new Vector();
    this.chart.getDisplayList().contains(p, list);
    getGraphics();
    // Walks the hits from the last entry back; the first ErrorDatum or Datum found sets the
    // tooltip and ends the search, an error message replacing the value. Other elements clear the
    // tooltip, and an empty hit list leaves the current tooltip as it was.
    for (int i = list.size(); i > 0; i--) {
      Object object = list.elementAt(i - 1);

      if (object instanceof ErrorDatum) {
        ErrorDatum datum = (ErrorDatum) object;
        String s = datum.getErrorMsg();
        setToolTipText(s);

        return;
      } else if (object instanceof Datum) {
        Datum datum = (Datum) object;
        // With at most two fraction digits, a Y of 45.678 shows as "45.68%" in the default locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        String s = nf.format(datum.getY()) + "%";
        setToolTipText(s);

        return;
      } else {
        setToolTipText(null);
      }
    }
  }

  /**
   * Get main chart instance
   *
   * @return chart reference
   */
  public Chart getChart() {
    return chart;
  }

  public void loadCurrentValue() {
    String title = "";
    // Reads only the first dataset, so at least one must exist. With no data, or a null Y on the
    // last point, the subtitle becomes empty; a last Y of 72.6 rounds to "73%".
    if (!this.chart.getDatasets()[0].getData().isEmpty()) {
      Datum last = ((Datum) this.chart.getDatasets()[0].getData().lastElement());
      Double currentValue = last.getY();

      if (currentValue != null) {
        title = Math.round(currentValue.doubleValue()) + "%";
      }
    }
    this.chart.getBackground().setSubTitleString(title);
  }

  public String getCurrentValue() {
    return this.chart.getBackground().getSubTitleString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void update(Graphics g) {
    // Painting straight away skips the default background clear, as the chart draws the whole area
    // itself.
    paint(g);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void paint(Graphics g) {
    this.chart.paint(this, g);
  }
}
