/*
 * A non-modal help dialog that walks the user through defining sites in three illustrated steps,
 * with a bold summary banner on top and a single Close button. showDialog builds one shared
 * instance on its first call, and later calls only show that same instance again. makeDialog picks
 * a Frame or Dialog owner for it. The JIDE StandardDialog base gets the banner, content and button
 * areas from the three overridden create methods and lays them out. createFixedHeightBannerPanel
 * and createBoldLabel only restyle components for those builders.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DefineSiteDialog extends StandardDialog {
    /**
     * The one shared instance, created on the first showDialog call and kept in this static field
     * from then on, so the parent only matters on that first call.
     */
    private static DefineSiteDialog dialog;
    private static String title = "Define Sites";

    /**
     * Icon, sizing and centering happen only when the instance is first built. Every later call
     * just makes the existing dialog visible, so a different parent passed later is ignored.
     */
    public static void showDialog(Window parent) {
        if (dialog == null) {
            dialog = makeDialog(parent);
            dialog.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
            // pack runs before centering so that centerWindow works from the final packed size
            // rather than an empty one.
            dialog.pack();
            UiUtils.centerWindow(dialog);
        }

        dialog.setVisible(true);
    }

    /**
     * StandardDialog has separate Frame and Dialog owner constructors, so the owner's runtime type
     * decides which private constructor is used.
     */
    private static DefineSiteDialog makeDialog(Window parent) {
        if (parent instanceof Frame) {
            return new DefineSiteDialog((Frame) parent);
        }

        Dialog dialog = null;
        if (parent instanceof Dialog) {
            dialog = (Dialog) parent;
        }
        // Here dialog is still null when the parent is neither a Frame nor a Dialog (or is itself
        // null), so the result has no owner.
        return new DefineSiteDialog(dialog);
    }

    private DefineSiteDialog(Frame parent) {
        // The false flag makes the dialog non-modal, so showDialog returns at once and the rest of
        // the UI stays usable while the guide is open.
        super(parent, title, false);
    }

    private DefineSiteDialog(Dialog parent) {
        super(parent, title, false);
    }

    @Override
    public JComponent createBannerPanel() {
        final JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        // A vertical box with a 5-pixel gap. The FIX constraint below keeps the summary line and
        // the list at their preferred heights instead of stretching them.
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));

        final JLabel label = createBoldLabel("Sites, tags, and labels personalize reports and alerts for easier understanding.");
        final MultilineLabel label2 = new MultilineLabel(
                "  Start by defining key site devices and WAN interfaces\n" +
                        "  Not all devices and interfaces need to be defined\n" +
                        "  Set capacity and labels for WAN interfaces for better reports\n" +
                        "  Set tags on interfaces for quick searches");

        panel.add(label, JideBoxLayout.FIX);
        panel.add(label2, JideBoxLayout.FIX);

        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        final ActionBean closeAction = new ActionBean()
                .setName("Close")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setVisible(false);
                        dispose();
                    }
                });
        JButton okButton = new JButton(closeAction);
        buttonPanel.addButton(okButton);

        return buttonPanel;
    }

    @Override
    public JComponent createContentPanel() {

        // create main content panel
        final JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        // Three step columns side by side with a 10-pixel gap. Each column is added with FLEXIBLE,
        // so extra horizontal space is shared among them.
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS, 10));

        // configure step 1
        String step1 = "Step 1 - Expand main device list to access device details";
        // The last argument fixes the caption width: 220 pixels for the short first caption and
        // 500 for the longer step 2 and step 3 captions.
        BannerPanel step1BannerPanel = createFixedHeightBannerPanel("", step1, 220);
        Image image1 = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/site_step_1.png").getImage();
        // A width of -1 tells getScaledInstance to keep the aspect ratio while the height is fixed
        // at 350 pixels, so all three screenshots line up at the same height.
        JLabel picLabel1 = new JLabel(new ImageIcon(image1.getScaledInstance(-1, 350, Image.SCALE_SMOOTH)));

        JPanel step1Panel = new JPanel();
        step1Panel.setLayout(new JideBoxLayout(step1Panel, JideBoxLayout.Y_AXIS, 5));
        step1Panel.add(step1BannerPanel, JideBoxLayout.FIX);
        step1Panel.add(picLabel1, JideBoxLayout.FIX);

        // configure step 2
        String step2 = "Step 2 - Select a device or a device group to define Site, Site IP, and optional user tags";
        BannerPanel step2BannerPanel = createFixedHeightBannerPanel("", step2, 500);
        Image image2 = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/site_step_2.png").getImage();
        JLabel picLabel2 = new JLabel(new ImageIcon(image2.getScaledInstance(-1, 350, Image.SCALE_SMOOTH)));

        JPanel step2Panel = new JPanel();
        step2Panel.setLayout(new JideBoxLayout(step2Panel, JideBoxLayout.Y_AXIS, 5));
        step2Panel.add(step2BannerPanel, JideBoxLayout.FIX);
        step2Panel.add(picLabel2, JideBoxLayout.FIX);

        // configure step 3
        String step3 = "Step 3 - Select key interfaces to define Label, Capacity, WAN tag and optional user Tags";
        BannerPanel step3BannerPanel = createFixedHeightBannerPanel("", step3, 500);
        Image image3 = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/site_step_3.png").getImage();
        JLabel picLabel3 = new JLabel(new ImageIcon(image3.getScaledInstance(-1, 350, Image.SCALE_SMOOTH)));

        JPanel step3Panel = new JPanel();
        step3Panel.setLayout(new JideBoxLayout(step3Panel, JideBoxLayout.Y_AXIS, 5));
        step3Panel.add(step3BannerPanel, JideBoxLayout.FIX);
        step3Panel.add(picLabel3, JideBoxLayout.FIX);

        // add steps to main panel
        panel.add(step1Panel, JideBoxLayout.FLEXIBLE);
        panel.add(step2Panel, JideBoxLayout.FLEXIBLE);
        panel.add(step3Panel, JideBoxLayout.FLEXIBLE);

        return panel;
    }

    /**
     * The title parameter shadows the static dialog title. Setting the minimum and maximum to the
     * same width × 40 size keeps the box layout from resizing the banner in either direction.
     */
    private BannerPanel createFixedHeightBannerPanel(String title, String subTitle, int width) {
        final BannerPanel banner = new BannerPanel(title, subTitle);
        JComponent label = banner.getSubtitleLabel();
        // Rebuilds the subtitle font with the same family and size but bold style, so the caption
        // keeps the look-and-feel size.
        Font font = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize());
        label.setFont(font);
        banner.setMaximumSize(new Dimension(width, 40));
        banner.setMinimumSize(new Dimension(width, 40));
        return banner;
    }
    private JLabel createBoldLabel(String text) {
        final JLabel label = new JLabel(text);
        // Keeps the label's default font family and size and changes only the style to bold.
        Font font = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize());
        label.setFont(font);
        return label;
    }
}
