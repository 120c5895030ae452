/*
 * Supplies the screens shown when the license does not cover a tab, plus the license check for
 * historical flow. Each supported tab type maps to a technology and label. The shared builder then
 * stacks a message, a hyperlink-style button that opens the more-information page in the desktop
 * browser, and a placeholder image scaled to fit 1200 by 1200 pixels. The result is wrapped in a
 * scroll pane. The image, URL and panel lookups each accept a fixed set of technologies.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.jidesoft.swing.JideButton;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.commons.core.ex.UnsupportedTechnologyTypeException;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoLicenseForTechnologyUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String moreInfoUrl = "http://www.vendor.example/contact-us";

    /**
     * Holds only static helpers and is not meant to be instantiated.
     */
    private NoLicenseForTechnologyUtils() {}

    /**
     * Checks whether the user's license supports historical flow.
     *
     * @return  True if a valid license supports historical flow.
     */
    public static boolean isHistoricalFlowSupported(ClientServices services) {
        // A null services object counts as unsupported rather than failing.
        if (services == null) {
            return false;
        }

        LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        return isHistoricalFlowSupported(licenseFeatures);
    }

    public static boolean isHistoricalFlowSupported(LicenseFeatures licenseFeatures) {
        // A null feature set also counts as unsupported, so both overloads return false when
        // license data is missing.
        if ((licenseFeatures != null) && licenseFeatures.isHistoricalFlowSupported()) {
            return true;
        }

        return false;
    }



    /**
     * <p>Creates and returns a panel for when a user clicks on a tab but does
     * not have a license for the provided technology.</p>
     *
     * <p>This panel includes a helpful message saying that the user does
     * not have a valid license for the selected technology, along with
     * a button that can be clicked to go to the product page
     * which will give the user more info on upgrading their license.</p>
     *
     * @param tabType  The tab the user clicked on that does not have
     *                 a license to support.
     * @return  The panel to display.
     *
     * @throws UnsupportedTechnologyTypeException
     *                  If the techType is not supported by this method.
     */
    public static JPanel getPanelFor(TabType tabType, Component parent) throws UnsupportedTechnologyTypeException {

        // Each tab picks a technology for the URL and image lookups; the System tab reuses the QoS
        // technology but is labelled "System" in the message.
        switch (tabType) {
            case SYSTEM:
                return createSystemPanel(parent);
            case QOS:
                return createQosPanel(parent);
            case FLOW:
                return createNetflowPanel(parent);
            case ROUTING:
                return createRoutingPanel(parent);
            case IP_SLA:
                return createIpslaPanel(parent);
            case LAN:
                return createLayer2Panel(parent);
            // Tab types outside these six throw, and NoLicenseSystemTopologyPanel catches this and
            // logs it.
            default:
                String msg = String.format("Unsupported technology type: %s", tabType.getDisplayName());
                throw new UnsupportedTechnologyTypeException(msg);
        }
    }

    public static String getMoreInfoUrlFor(TechnologyType technologyType) throws UnsupportedTechnologyTypeException {
        String moreInfoUrlForTechnology = null;

        // Each accepted technology maps to the same moreInfoUrl; any other type throws, which the
        // button's listener catches and logs.
        if (TechnologyType.IPSLA.equals(technologyType)) {
            moreInfoUrlForTechnology = moreInfoUrl;
        } else if (TechnologyType.LAYER2.equals(technologyType)) {
            moreInfoUrlForTechnology = moreInfoUrl;
        } else if (TechnologyType.NETFLOW.equals(technologyType)) {
            moreInfoUrlForTechnology = moreInfoUrl;
        } else if (TechnologyType.NEXT_HOP_ROUTING.equals(technologyType)) {
            moreInfoUrlForTechnology = moreInfoUrl;
        } else if (TechnologyType.ROUTING.equals(technologyType)) {
            moreInfoUrlForTechnology = moreInfoUrl;
        } else if (TechnologyType.QOS.equals(technologyType)) {
            moreInfoUrlForTechnology = moreInfoUrl;
        } else {
            String msg = String.format("Unsupported technology type: %s", technologyType.getDisplayName());
            throw new UnsupportedTechnologyTypeException(msg);
        }

        return moreInfoUrlForTechnology;
    }

    private static JPanel createIpslaPanel(Component parent) {
        return createGlobalPanel(TechnologyType.IPSLA, TechnologyType.IPSLA.getDisplayName(), parent);
    }

    private static JPanel createLayer2Panel(Component parent) {
        return createGlobalPanel(TechnologyType.LAYER2, TechnologyType.LAYER2.getDisplayName(), parent);
    }

    private static JPanel createNetflowPanel(Component parent) {
        return createGlobalPanel(TechnologyType.NETFLOW, TechnologyType.NETFLOW.getDisplayName(), parent);
    }

    private static JPanel createQosPanel(Component parent) {
        return createGlobalPanel(TechnologyType.QOS, TechnologyType.QOS.getDisplayName(), parent);
    }

    private static JPanel createSystemPanel(Component parent) {
        return createGlobalPanel(TechnologyType.QOS, "System", parent);
    }


    private static JPanel createRoutingPanel(Component parent) {
        return createGlobalPanel(TechnologyType.ROUTING, TechnologyType.ROUTING.getDisplayName(), parent);
    }

    private static JPanel createGlobalPanel(TechnologyType technologyType, String tabName, Component parent) {
        // The row constraint puts a 15-pixel gap above three rows, which hold the message, the
        // button and the image in that order.
        MigLayout migLayout = new MigLayout("", "", "15[][][]");
        JPanel panel = new JPanel(migLayout);
        // The fixed 900 by 600 size is what the image step reads, giving a picture label of 450 by
        // 300.
        panel.setSize(900, 600);
        panel.setBackground(Color.WHITE);

        // The caller's component is also set to white so it matches this panel's background.
        parent.setBackground(Color.WHITE);
        JLabel msgLabel = new JLabel(String.format("Your license does not allow you to view the \"%s\" tab.", tabName));
        // Fonts come from the parent's font: the message is 5 points larger and the button 1 point
        // larger.
        msgLabel.setFont(new Font(parent.getFont().getName(),
                parent.getFont().getStyle(),
                parent.getFont().getSize() + 5));

        panel.add(msgLabel, "center, wrap 12px");

        JideButton getMoreInfoButton = new JideButton("Get more information on upgrading your license...");
        getMoreInfoButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        getMoreInfoButton.setFont(new Font(parent.getFont().getName(),
                parent.getFont().getStyle(),
                parent.getFont().getSize() + 1));
        getMoreInfoButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                Desktop desktop = Desktop.getDesktop();
                // Platforms without browse support only get an error log, and the click does
                // nothing.
                if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                    LOGGER.error("Desktop doesn't support the browse action.");
                    return;
                }
                try {
                    // The URL is looked up again from the technology at click time, and any
                    // failure in the lookup, URI parsing or browsing is logged instead of thrown.
                    URI uri = new java.net.URI(getMoreInfoUrlFor(technologyType));
                    desktop.browse(uri);
                } catch (Exception e) {
                    LOGGER.error("Could not go to page: " + moreInfoUrl, e);
                }
            }
        });

        panel.add(getMoreInfoButton, "center, wrap");

        // A failure while loading or scaling the image is logged, and the panel is still returned
        // with only the message and button.
        try {
            // Grab the image to use for this tab.
            final Image image = getNoLicensePlaceholderImageForTab(technologyType);

            JLabel picLabel = new JLabel(new ImageIcon(image));
            int height = panel.getSize().height / 2;
            int width = panel.getSize().width / 2;

            picLabel.setSize(width, height);
            panel.add(picLabel, "grow");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        // The grid-layout holder makes the scroll pane fill whatever space the caller gives it.
        JPanel scrollPanel = new JPanel(new GridLayout());
        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPanel.add(scrollPane);

        return scrollPanel;
    }

    public static Image getNoLicensePlaceholderImageForTab(TechnologyType technologyType) {
        Image image = null;
        // NEXT_HOP_ROUTING and ROUTING share the routing image; unknown types are logged and fall
        // back to a small icon instead of throwing.
        if (TechnologyType.IPSLA.equals(technologyType)) {
            image = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/noLicenseIpsla.jpg").getImage();
        } else if (TechnologyType.LAYER2.equals(technologyType)) {
            image = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/noLicenseLan.jpg").getImage();
        } else if (TechnologyType.NETFLOW.equals(technologyType)) {
            image = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/noLicenseFlow.jpg").getImage();
        } else if (TechnologyType.NEXT_HOP_ROUTING.equals(technologyType)) {
            image = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/noLicenseRouting.jpg").getImage();
        } else if (TechnologyType.ROUTING.equals(technologyType)) {
            image = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/noLicenseRouting.jpg").getImage();
        } else if (TechnologyType.QOS.equals(technologyType)) {
            image = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/noLicenseQos.jpg").getImage();
        } else {
            String msg = String.format("Unknown technology type of %s", technologyType.getDisplayName());
            LOGGER.error(msg);

            image = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_60x60.gif").getImage();
        }


        // The icon's image is cast to BufferedImage, so the icon factory must supply one. It is
        // then scaled to fit within 1200 by 1200 while keeping its aspect ratio.
        BufferedImage bufferedImage = resize((BufferedImage)image, 1200, 1200, true);
        return bufferedImage.getScaledInstance(bufferedImage.getWidth(), bufferedImage.getHeight(), Image.SCALE_DEFAULT );
    }

    public static BufferedImage resize(BufferedImage image, int newWidth, int newHeight, boolean maintainAspectRatio) {
        // A null image is rejected with IllegalArgumentException before any size is read.
        if (image == null) {
            throw new IllegalArgumentException("\"image\" param cannot be null.");
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // With the aspect ratio kept, only one side shrinks. An 800 by 400 image into 1200 by 1200
        // has image ratio 2.0 above 1.0, so the height becomes 600. A 400 by 800 image has ratio
        // 0.5, so the width becomes 600.
        if (maintainAspectRatio) {
            final double newRatio = (double) newWidth / newHeight;
            final double imageRatio = (double) imageWidth / imageHeight;

            if (newRatio < imageRatio) {
                //Change the new height.
                newHeight = (int)(newWidth / imageRatio);
            }
            else {
                //Change the new width.
                newWidth = (int)(newHeight * imageRatio);
            }
        }

        // The new image keeps the source's image type, and drawing uses bilinear interpolation
        // over the full source rectangle.
        BufferedImage dimg = new BufferedImage(newWidth, newHeight, image.getType());
        Graphics2D g = dimg.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, newWidth, newHeight, 0, 0, imageWidth, imageHeight, null);

        // The graphics context is disposed once the single draw is done.
        g.dispose();

        return dimg;
    }
}
