/*
 * Builds a form for five IP SLA warning thresholds: latency, loss and jitter under Video, MOS
 * under Voice, and latency under Data Applications. Each threshold is a numeric
 * JFormattedTextField placed between a comparison sign and a unit. setSettings copies an
 * IpslaThresholdSettings into the fields, and getSettings commits pending edits and reads them
 * back into a new settings object, so between those calls the fields are the only store of the
 * values. Every label is also kept in a list so setLabelTextColor can recolour them together,
 * while setComponentsEnabled toggles only the five fields.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportUtils;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaThresholdPanel extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The five editable thresholds, created in the constructor and mapped one-to-one onto
     * IpslaThresholdSettings by setSettings and getSettings; latency, loss and jitter map to the
     * video properties.
     */
    private JFormattedTextField fieldLatency, fieldLoss, fieldJitter;
    private JFormattedTextField fieldVoiceMos;
    private JFormattedTextField fieldDataAppRtt;

    /**
     * Static, so all five fields of every panel instance take their formatter from this one
     * factory, which turns typed text into a Number on commit and a Number back into text on
     * setValue.
     */
    private static final DefaultFormatterFactory FORMATTER_FACTORY = new DefaultFormatterFactory(new NumberFormatter());

    private static final Color PANEL_BACKGROUND = Color.WHITE;
    /**
     * Holds each label built in the constructor, the styled title included, so setLabelTextColor
     * can recolour them; a label added later follows that colour only if it is also added here.
     */
    private ArrayList<JLabel> labels = new ArrayList<JLabel>();

    /**
     * Create the panel.
     */
    public IpslaThresholdPanel() {
        // One column and two rows: the warning title in cell 0 0 and the growing threshold grid in
        // cell 0 1.
        setLayout(new MigLayout("", "[38px,grow]", "[][20px,grow]"));

        final StyledLabel lblWarning = new StyledLabel("Report a Warning When:");
        // StyleRange(start 8, length 8, style 1 which is Font.BOLD, colour): in "Report a Warning
        // When:" characters 8 to 15 are " Warning", so that word is drawn bold in the warning
        // colour while the rest stays white.
        lblWarning.addStyleRange(new StyleRange(8, 8, 1, IpslaReportUtils.WARNING_COLOR));
        lblWarning.setFont(ReportViewConstants.THRESHOLD_TITLE_FONT);
        lblWarning.setForeground(Color.WHITE);
        // The swatch image is tinted with the same warning colour, so the icon matches the
        // highlighted word.
        final ImageIcon warningIcon = new ImageIcon(IconUtils.colorize(
                SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png")
                        .getImage(), IpslaReportUtils.WARNING_COLOR));
        lblWarning.setIcon(warningIcon);

        this.add(lblWarning, "cell 0 0");
        labels.add(lblWarning);

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setBackground(PANEL_BACKGROUND);

        add(panel, "cell 0 1,grow");
        // Three fixed-width columns for Video, Voice and Data Applications; headings go in row 0
        // and the bordered sub-panels in row 1.
        panel.setLayout(new MigLayout("", "[225.00][150][205]", "[][]"));

        JLabel lblVideo = new JLabel("Video");
        lblVideo.setForeground(Color.WHITE);
        lblVideo.setFont(ReportViewConstants.THRESHOLD_TITLE_FONT);
        panel.add(lblVideo, "cell 0 0,gapx 5");
        labels.add(lblVideo);

        JLabel lblVoice = new JLabel("Voice");
        lblVoice.setForeground(Color.WHITE);
        lblVoice.setFont(ReportViewConstants.THRESHOLD_TITLE_FONT);
        panel.add(lblVoice, "cell 1 0,gapx 5");
        labels.add(lblVoice);

        JLabel lblDataApplications = new JLabel("Data Applications");
        lblDataApplications.setForeground(Color.WHITE);
        lblDataApplications.setFont(ReportViewConstants.THRESHOLD_TITLE_FONT);
        panel.add(lblDataApplications, "cell 2 0,gapx 5");
        labels.add(lblDataApplications);

        JPanel panelTele = new JPanel();
        // Built once and set on all three sub-panels, so they share the same light grey outline
        // and a change here affects all of them.
        final CompoundBorder thresholdBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        new PartialLineBorder(Color.LIGHT_GRAY, 1, true), "", 5, 1),
                BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panelTele.setBorder(thresholdBorder);
        panelTele.setOpaque(false);
        panelTele.setBackground(PANEL_BACKGROUND);
        panel.add(panelTele, "cell 0 1,grow");
        // Columns are name, comparison sign, field and unit; rows 0 to 2 hold latency, loss and
        // jitter.
        panelTele.setLayout(new MigLayout("", "[65][25,center][74.00,fill][]", "[][][]"));

        JLabel lblTeleLatency = new JLabel("Latency");
        lblTeleLatency.setForeground(Color.WHITE);
        lblTeleLatency.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelTele.add(lblTeleLatency, "cell 0 0");
        labels.add(lblTeleLatency);

        // The signs are static text telling the user which way each threshold applies; no
        // comparison is done in this panel.
        JLabel lblLatencyOp = new JLabel(">");
        lblLatencyOp.setForeground(Color.WHITE);
        lblLatencyOp.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelTele.add(lblLatencyOp, "cell 1 0");
        labels.add(lblLatencyOp);

        JLabel lblLatencyUnit = new JLabel("ms");
        lblLatencyUnit.setForeground(Color.WHITE);
        lblLatencyUnit.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelTele.add(lblLatencyUnit, "cell 3 0");
        labels.add(lblLatencyUnit);

        JLabel lblLoss = new JLabel("Loss");
        lblLoss.setForeground(Color.WHITE);
        lblLoss.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelTele.add(lblLoss, "cell 0 1");
        labels.add(lblLoss);

        JLabel lblLossOp = new JLabel(">");
        lblLossOp.setForeground(Color.WHITE);
        lblLossOp.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelTele.add(lblLossOp, "cell 1 1");
        labels.add(lblLossOp);

        fieldLoss = new JFormattedTextField();
        fieldLoss.setFormatterFactory(FORMATTER_FACTORY);
        panelTele.add(fieldLoss, "cell 2 1");
        fieldLoss.setColumns(6);

        JLabel lblPackets = new JLabel("packets");
        lblPackets.setForeground(Color.WHITE);
        panelTele.add(lblPackets, "cell 3 1");
        labels.add(lblPackets);

        JLabel lblJitter = new JLabel("Jitter");
        lblJitter.setForeground(Color.WHITE);
        lblJitter.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelTele.add(lblJitter, "cell 0 2");
        labels.add(lblJitter);

        JLabel lblJitterOp = new JLabel(">");
        lblJitterOp.setForeground(Color.WHITE);
        lblJitterOp.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelTele.add(lblJitterOp, "cell 1 2");
        labels.add(lblJitterOp);

        fieldJitter = new JFormattedTextField();
        fieldJitter.setFormatterFactory(FORMATTER_FACTORY);
        panelTele.add(fieldJitter, "cell 2 2");
        fieldJitter.setColumns(6);

        // Created after the jitter field but placed in cell 2 0, so it still sits on the latency
        // row; MigLayout positions by the cell constraint, not by add order.
        fieldLatency = new JFormattedTextField();
        fieldLatency.setFormatterFactory(FORMATTER_FACTORY);
        panelTele.add(fieldLatency, "cell 2 0");
        fieldLatency.setColumns(6);

        JLabel lblJitterUnit = new JLabel("ms");
        lblJitterUnit.setForeground(Color.WHITE);
        lblJitterUnit.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelTele.add(lblJitterUnit, "cell 3 2");
        labels.add(lblJitterUnit);

        JPanel panelVoice = new JPanel();
        panelVoice.setBorder(thresholdBorder);
        panelVoice.setOpaque(false);
        panelVoice.setBackground(PANEL_BACKGROUND);
        panel.add(panelVoice, "cell 1 1,grow");
        panelVoice.setLayout(new MigLayout("", "[50][25.00,center][75]", "[]"));

        JLabel lblMos = new JLabel("MOS");
        lblMos.setForeground(Color.WHITE);
        lblMos.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelVoice.add(lblMos, "cell 0 0");
        labels.add(lblMos);

        // MOS is the one threshold shown with "<", so its warning is for scores below the entered
        // value.
        JLabel lblVoiceOp = new JLabel("<");
        lblVoiceOp.setForeground(Color.WHITE);
        lblVoiceOp.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelVoice.add(lblVoiceOp, "cell 1 0");
        labels.add(lblVoiceOp);

        fieldVoiceMos = new JFormattedTextField();
        fieldVoiceMos.setFormatterFactory(FORMATTER_FACTORY);
        panelVoice.add(fieldVoiceMos, "cell 2 0,growx");
        fieldVoiceMos.setColumns(6);

        JPanel panelDataApp = new JPanel();
        panelDataApp.setBorder(thresholdBorder);
        panelDataApp.setOpaque(false);
        panelDataApp.setBackground(PANEL_BACKGROUND);
        panel.add(panelDataApp, "cell 2 1,grow");
        panelDataApp.setLayout(new MigLayout("", "[80][25.00,center][75][]", "[]"));

        JLabel lblDataAppLatency = new JLabel("Latency");
        lblDataAppLatency.setForeground(Color.WHITE);
        lblDataAppLatency.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelDataApp.add(lblDataAppLatency, "cell 0 0");
        labels.add(lblDataAppLatency);

        JLabel lblDataAppOp = new JLabel(">");
        lblDataAppOp.setForeground(Color.WHITE);
        lblDataAppOp.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelDataApp.add(lblDataAppOp, "cell 1 0");
        labels.add(lblDataAppOp);

        fieldDataAppRtt = new JFormattedTextField();
        fieldDataAppRtt.setFormatterFactory(FORMATTER_FACTORY);
        panelDataApp.add(fieldDataAppRtt, "cell 2 0,growx");
        fieldDataAppRtt.setColumns(6);

        JLabel lblDataAppUnit = new JLabel("ms");
        lblDataAppUnit.setForeground(Color.WHITE);
        lblDataAppUnit.setFont(ReportViewConstants.THRESHOLD_ITEM_FONT);
        panelDataApp.add(lblDataAppUnit, "cell 3 0");
        labels.add(lblDataAppUnit);

    }

    /**
     * Only the five input fields change state; labels are left as they are.
     */
    public void setComponentsEnabled(boolean isEnabled) {
        fieldLatency.setEnabled(isEnabled);
        fieldLoss.setEnabled(isEnabled);
        fieldJitter.setEnabled(isEnabled);
        fieldVoiceMos.setEnabled(isEnabled);
        fieldDataAppRtt.setEnabled(isEnabled);
    }

    /**
     * setValue replaces both the value and the shown text of each field, dropping any uncommitted
     * typing; the argument goes through checkNull before any field is touched.
     */
    public void setSettings(IpslaThresholdSettings thresholdSettings) {
        ValidationUtils.checkNull(thresholdSettings);
        fieldLatency.setValue(thresholdSettings.getVideoLatency());
        fieldLoss.setValue(thresholdSettings.getVideoLoss());
        fieldJitter.setValue(thresholdSettings.getVideoJitter());
        fieldDataAppRtt.setValue(thresholdSettings.getDataAppRtt());
        fieldVoiceMos.setValue(thresholdSettings.getVoiceMos());
    }

    /**
     * Builds a new settings object from the fields rather than editing the one passed to
     * setSettings.
     */
    public IpslaThresholdSettings getSettings() {
        IpslaThresholdSettings settings = new IpslaThresholdSettings();
        // commit edit in fields
        try {
            // commitEdit parses each field's text into its value. All five calls share one try, so
            // if one throws (for example jitter text "abc"), the fields after it (loss, data-app
            // latency, MOS) are not committed and keep their previous value.
            fieldLatency.commitEdit();
            fieldJitter.commitEdit();
            fieldLoss.commitEdit();
            fieldDataAppRtt.commitEdit();
            fieldVoiceMos.commitEdit();
        } catch (Exception e) {
            // The failure is only logged; the method goes on and reads the last committed values,
            // so rejected text is replaced by the old number.
            LOGGER.warn("Failed to commit changes.", e);
        }

        // getValue must be non-null here, so every field needs a value from setSettings or a
        // successful commit first. The Number's string form is reparsed so any Number type works;
        // for example, a value of 150 gives "150" and then 150.0f.
        settings.setVideoLatency(Float.valueOf(fieldLatency.getValue().toString()));
        settings.setVideoJitter(Float.valueOf(fieldJitter.getValue().toString()));
        settings.setVideoLoss(Float.valueOf(fieldLoss.getValue().toString()));
        settings.setDataAppRtt(Float.valueOf(fieldDataAppRtt.getValue().toString()));
        settings.setVoiceMos(Float.valueOf(fieldVoiceMos.getValue().toString()));
        return settings;
    }

    /**
     * changes the color of the labels to the one specified in parameter
     *
     * @param color the new foreground color of the labels
     */
    public void setLabelTextColor(Color color) {
        // Recolours every label in the list, the title and units included; the input fields are
        // not changed.
        for (JLabel label : labels) {
            label.setForeground(color);
        }
    }

}
