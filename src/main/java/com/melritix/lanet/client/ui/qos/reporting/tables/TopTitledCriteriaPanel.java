package com.melritix.lanet.client.ui.qos.reporting.tables;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * {@link JPanel} with a Title. <br>
 * <br>
 * The general layout of this panel is : <br>
 * <br>
 * <table cellpadding="0" cellspacing="0" border="0" width="75">
 * <tr><td width="25%">Title Label</td></tr>
 * <tr><td>Content Panel</td></tr>
 * </table> <br>
 * You can access to the content panel by using {@link #getContentPanel()}.<br>
 * You can set the title with {@link #setTitle(String)}<br>
 *
 */
public class TopTitledCriteriaPanel extends JPanel {

  /** The content panel */
  private final JPanel contentPanel = new JPanel();

  /** The title JLabel */
  private final JLabel title = new JLabel();

  /**
   * Constructor.
   *
   * @param title  the title !
   */
  public TopTitledCriteriaPanel(String title) {
    // GridBagLayout stacks the rows vertically. The content panel is placed in row 1.
    super(new GridBagLayout());
    // The title must not be empty.
    ValidationUtils.checkEmptyString(title);
    initPanel(title);
  }

  private void initPanel(String title) {
    ValidationUtils.checkNull(title);

    // Transparent so that this panel's white background shows behind the content.
    this.contentPanel.setOpaque(false);

    setBackground(Color.WHITE);

    // Title panel (built, but not added to this panel)
    final JPanel titlePanel = getTitlePanel(title);

    // A 1 px light grey line with 8 px of padding inside it on every side.
    final Border outsideBorder = BorderFactory.createLineBorder(new Color(200, 200, 200));
    final Border insideBorder = BorderFactory.createEmptyBorder(8, 8, 8, 8);
    setBorder(new CompoundBorder(outsideBorder, insideBorder));
    final GridBagConstraints titleHeaderPanelConstraints = new GridBagConstraints(0, 0, 1, 1, // gridx, gridy,
        // gridwidth,gridheight
        1.0, 0.0, // weightx, weighty
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), // top, left,
        // bottom, right
        0, // ipadx
        0); // ipady

    // The content fills all spare space in both directions, with an 8 px gap above it.
    final GridBagConstraints contentPanelConstraints = new GridBagConstraints(0, 1, // gridx, gridy
        1, 1, // gridwidth,gridheight
        1.0, 1.0, // weightx, weighty
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 0, 0, 0), // top, left, bottom, right
        0, // ipadx
        0); // ipady

    add(this.contentPanel, contentPanelConstraints);
  }

  /**
   * Return a titled panel without border.
   *
   * @param firstTitle
   *           the first title
   *
   * @return a titled panel without border.
   */
  private JPanel getTitlePanel(String firstTitle) {
    // Transparent so that the parent's background shows through.
    final JPanel titlePanelWithoutBorder = new JPanel(new GridBagLayout());
    titlePanelWithoutBorder.setOpaque(false);
    this.title.setText(firstTitle);
    this.title.setFont(ReportViewConstants.CHART_LABEL_FONT);
    this.title.setOpaque(false);
    // Anchored west with zero weight, so the label keeps its natural width at the left.
    final GridBagConstraints firstTitleLabelConstraints = new GridBagConstraints(0, 0, // gridx, gridy
        1, 1, // gridwidth,gridheight
        0.0, 0.0, // weightx, weighty
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), // top, left,
        // bottom, right
        0, // ipadx
        0); // ipady
    titlePanelWithoutBorder.add(this.title, firstTitleLabelConstraints);

    return titlePanelWithoutBorder;
  }

  /**
   * Set the text of the title label.
   *
   * @param text
   *           the text
   */
  public void setTitle(String text) {
    // Changes only the label text. Layout and font stay as set in getTitlePanel.
    this.title.setText(text);
  }

  /**
   * Return the content pane.
   *
   * @return the content pane
   */
  public JPanel getContentPanel() {
    // Callers set its layout and add their component here. It fills the area inside the border.
    return this.contentPanel;
  }
}
