package com.melritix.lanet.client.main.tutorial;

import com.jidesoft.swing.JideButton;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.system.NoLicenseForTechnologyUtils;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Welcome screen with a scaled image above a bottom row. The row holds next steps, the discover
 * button, and technology and resource links.
 */
@SuppressWarnings("serial")
public class WelcomePanel extends JPanel
{
   private static final Logger LOGGER = LogManager.getLogger();

   private Color imageBackgroundColor = new Color(246, 246, 246);
   private final WelcomeDialog parent;
   /**
    * This flag is shared with WelcomeDialog, which reads it after the dialog closes to decide
    * whether to start discovery.
    */
   private final MutableBoolean shouldDiscoverDevices;

   WelcomePanel(WelcomeDialog parent, MutableBoolean shouldDiscoverDevices)
   {
      super(true);
      ValidationUtils.checkNull(parent);
      ValidationUtils.checkNull(shouldDiscoverDevices);
      this.parent = parent;
      this.shouldDiscoverDevices = shouldDiscoverDevices;
      initComponents();
   }

   /**
    * This method initializes this
    */
   private void initComponents()
   {
      // One growing column and two growing rows: the image first, then the bottom panel.
      setLayout(new MigLayout("", "[grow]", "[grow][grow]"));
      setBackground(imageBackgroundColor);
      // params: "layout constraints", "column constraints", "row constraints"

      try
      {
         Image image = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/feature_LA.png").getImage();
         // Assumes the icon's image is a BufferedImage. Any other Image type throws
         // ClassCastException, which is logged and rethrown below.
         BufferedImage bufferedImage = (BufferedImage) image;
         final BufferedImage scaledImage = NoLicenseForTechnologyUtils.resize(bufferedImage, 850, 850, true);

         scaledImage.getScaledInstance(scaledImage.getWidth(), scaledImage.getHeight(), Image.SCALE_DEFAULT);
         JLabel picLabel = new JLabel(new ImageIcon(scaledImage));
         picLabel.setSize(scaledImage.getWidth(), scaledImage.getHeight());
         add(picLabel, "grow, wrap");
         JPanel southPanel = getBottomPanel();
         add(southPanel, "grow");
      }
      catch (Exception e)
      {
         LOGGER.error(e.getMessage(), e);
         // Rethrown after logging, so the panel is never built without its image.
         throw e;
      }
   }

   // panel containing "Next Steps" and buttons
   private JPanel getBottomPanel()
   {
      JPanel bottomPanel = new JPanel();
      // Three columns hold the left, middle and right panels. Push gaps center the middle column
      // and move the right column to the far edge.
      bottomPanel.setLayout(new MigLayout("", "[]push[center]push[right]", ""));
      bottomPanel.setBackground(this.imageBackgroundColor);

      // Next Steps
      JPanel leftPanel = getBottomLeftPanel();
      bottomPanel.add(leftPanel, "cell 0 0");
      // middle panel contains the "Start: Discover Devices" button
      JPanel middlePanel = getBottomMiddlePanel();
      bottomPanel.add(middlePanel, "cell 1 0");
      // right panel contains the Technology Links Panel and Resources Panel
      JPanel rightPanel = getBottomRightPanel();
      bottomPanel.add(rightPanel, "cell 2 0");
      return bottomPanel;
   }

   /**
    * Creates the label, and the Next Steps, such as Add Devices, etc. of the bottom panel
    */
   private JPanel getBottomLeftPanel()
   {
      JPanel leftPanel = new JPanel();
      leftPanel.setLayout(new MigLayout(""));
      leftPanel.setBackground(this.imageBackgroundColor);
      // Next Steps
      final JLabel nextStepsLbl = new JLabel("Next Steps:");
      nextStepsLbl.setFont(scaleFontUpBold(nextStepsLbl.getFont(), 12));
      leftPanel.add(nextStepsLbl, "gapleft 18, wrap");
      // Next Steps bullet 1
      JLabel label = new JLabel("1. Discover devices  >>");
      // Derived from the label's default font before that font is replaced. Bullets 2 and 3 are
      // therefore plain at default+2, while bullet 1 is bold at default+3.
      Font newFont = scaleFontUp(label.getFont(), 2);
      label.setFont(scaleFontUpBold(label.getFont(), 3));
      leftPanel.add(label, "gapleft 27, wrap");
      // Next Steps bullet 2
      label = new JLabel("2. Add devices");
      label.setFont(newFont);
      leftPanel.add(label, "gapleft 27, wrap");
      // Next Steps bullet 3
      label = new JLabel("3. Start monitoring");
      label.setFont(newFont);
      leftPanel.add(label, "gapleft 27, wrap");
      return leftPanel;
   }

   private JPanel getBottomMiddlePanel()
   {
      JPanel middlePanel = new JPanel(new MigLayout(""));
      middlePanel.setBackground(imageBackgroundColor);
      final JideButton discoverButton = new JideButton("Start: Discover Devices");
      discoverButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
      discoverButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            LOGGER.info("Start discovering");
            // The flag must be set before the dialog is hidden. Hiding lets
            // WelcomeDialog.showDialog return from setVisible and read the flag.
            shouldDiscoverDevices.set(true);
            parent.setModal(false);
            parent.setVisible(false);
         }
      });
      discoverButton.setFont(scaleFontUpBold(discoverButton.getFont(), 8));
      discoverButton.setAlwaysShowHyperlink(false);
      middlePanel.add(discoverButton, "center, gapbottom 10, wrap");
      return middlePanel;
   }

   /**
    * Right panel on bottom, contains Technology Links panel and Resources panel
    */
   private JPanel getBottomRightPanel()
   {
      // right panel contains technology links panel and resources panel
      JPanel rightPanel = new JPanel(new BorderLayout());
      // left panel of the right panel contains the specific technology links
      JPanel techLinksPanel = new JPanel(new MigLayout("", "[70:150:300][70:110:200]", "[][][][][][]"));
      techLinksPanel.setBackground(this.imageBackgroundColor);
      // TECHNOLOGY LINKS...
      // 8 links (button/labels)
      JideButton qosButton = makeHyperlinkButton("Quality of Service", "http://www.vendor.example/cisco-quality-service-qos/");
      JideButton ipslaButton = makeHyperlinkButton("IP SLA", "http://www.vendor.example/ip-sla/");
      JideButton flowButton = makeHyperlinkButton("Flow", "http://www.vendor.example/network-visualization/");
      JideButton lanButton = makeHyperlinkButton("LAN", "http://www.vendor.example/lan/");
      JideButton routingButton = makeHyperlinkButton("Routing", "http://www.vendor.example/routing/");
      JideButton medianetButton = makeHyperlinkButton("Medianet", "http://www.vendor.example/medianet/");
      JideButton iwanButton = makeHyperlinkButton("IWAN", "http://www.vendor.example/cisco-iwan/");
      JideButton avcButton = makeHyperlinkButton("AVC", "http://www.vendor.example/cisco-application-visibility-control/");
      // add the 8 buttons to the tech links panel
      String widthConstr = "";
      String widthConstrWrap = "wrap";
      techLinksPanel.add(qosButton, widthConstr);
      techLinksPanel.add(ipslaButton, widthConstrWrap);
      techLinksPanel.add(flowButton, widthConstr);
      techLinksPanel.add(lanButton, widthConstrWrap);
      techLinksPanel.add(routingButton, widthConstr);
      techLinksPanel.add(medianetButton, widthConstrWrap);
      techLinksPanel.add(iwanButton, widthConstr);
      techLinksPanel.add(avcButton, widthConstrWrap);
      // add techlinksPanel to left side of right panel
      rightPanel.add(techLinksPanel, BorderLayout.WEST);
      //
      // RESOURCES...
      // divider
      JSeparator west = new JSeparator(JSeparator.VERTICAL);
      rightPanel.add(west, BorderLayout.CENTER);
      // 4 links (button/labels)
      JPanel resourcesPanel = new JPanel(new MigLayout("", "[70:150:200]", ""));
      resourcesPanel.setBackground(this.imageBackgroundColor);
      final JLabel resourcesLabel = new JLabel("Resources: ");
      resourcesLabel.setFont(scaleFontUp(resourcesLabel.getFont()));
      resourcesLabel.setFont(scaleFontUp(resourcesLabel.getFont()));
      resourcesPanel.add(resourcesLabel, "wrap");
      JideButton quickstartButton = makeHyperlinkQuickstartGuideButton("Quick Start Guide");
      resourcesPanel.add(quickstartButton, "wrap");
      JideButton youtubeButton = makeHyperlinkButton("YouTube Videos", "http://www.youtube.com/user/examplevendor");
      resourcesPanel.add(youtubeButton, "wrap");
      JideButton whitePapersButton = makeHyperlinkButton("White Papers", "http://www.vendor.example/resources/");
      resourcesPanel.add(whitePapersButton, "wrap");
      JideButton appNotesButton = makeHyperlinkButton("Application Notes", "http://www.vendor.example/resources/");
      resourcesPanel.add(appNotesButton);

      // add the resources panel to the right part of the right panel
      rightPanel.add(resourcesPanel, BorderLayout.EAST);
      return rightPanel;
   }

   /**
    * Creates the hyperlink button that opens a browser to the given link
    * 
    * @param name of button
    * @param link what link should be opened in the browser when button is pressed
    * @return the created hyperlink
    */
   private static JideButton makeHyperlinkButton(String name, final String link)
   {
      // Only IOException from browse is caught and logged; other exceptions propagate out of the
      // listener.
      return makeHyperlinkButton(name, new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               Desktop.getDesktop().browse(URI.create(link));
            }
            catch (IOException ioe)
            {
               LOGGER.error("", ioe);
            }
         }
      });
   }

   /**
    * Creates the hyperlink button that opens the Quick Start Guide in the built in help system
    * 
    * @param name of button
    * @return the created hyperlink
    */
   private static JideButton makeHyperlinkQuickstartGuideButton(String name)
   {
      return makeHyperlinkButton(name, new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // open quickstart guide anchor on the shared SDF help user guide
            SdfHelpUtil.getInstance().showHelp("Quick_Start_Guide");
         }
      });
   }

   /**
    * General method for creating hyper-links
    * 
    * @param name of button
    * @param actionListener invoked when the button is pressed
    * @return the created hyperlink
    */
   private static JideButton makeHyperlinkButton(String name, ActionListener actionListener)
   {
      ImageIcon imageIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/circle_arrow_right_16.png");
      // The leading spaces separate the text from the arrow icon.
      JideButton linkButton = new JideButton("  " + name, imageIcon);
      linkButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
      linkButton.addActionListener(actionListener);

      linkButton.setFont(scaleFontUp(linkButton.getFont()));
      return linkButton;
   }

   // make the font bigger
   private static Font scaleFontUp(Font oldFont)
   {
      // Always returns a plain style, dropping bold, at 2 points larger; for example, 12 becomes
      // 14.
      return new Font(oldFont.getName(), Font.PLAIN, oldFont.getSize() + 2);
   }

   // make the font bigger
   private static Font scaleFontUp(Font oldFont, int offset)
   {
      return new Font(oldFont.getName(), Font.PLAIN, oldFont.getSize() + offset);
   }

   // make the font bigger and bold
   private static Font scaleFontUpBold(Font oldFont, int offset)
   {
      // Bold at offset points larger; for example, offset 8 on a 12-point font gives 20.
      return new Font(oldFont.getName(), Font.BOLD, oldFont.getSize() + offset);
   }
}
