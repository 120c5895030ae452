/*
 * Lets the user choose which flow attribute sets flow colors for one NetFlow view, and edit the
 * color for each value. A combo of every ColorMappingType swaps one of seven ColorMappingPanel
 * subclasses into a GroupLayout, and each panel is seeded from the NetflowColorMappings passed in.
 * The StandardDialog base builds the banner, button and content panels, so init must create the
 * mapping panels before pack() triggers that build. On OK the chosen type is saved into the view's
 * NFViewSettings, all six editable mapping sets go to the FlowColorMappingManager, and the
 * display-filter type also fires a filter change.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMappings;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMappings;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMappings;
import com.melritix.lanet.commons.topology.colormapping.NetflowColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PortColorMappings;
import com.melritix.lanet.commons.topology.colormapping.RateColorMappings;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.EnumSet;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColorMappingDialog extends StandardDialog {
  private static final Logger LOGGER = LogManager.getLogger();
  private Action okAction;
  /**
   * A single renderer instance, shared by every dialog, draws the combo's enum items.
   */
  private static final ListCellRenderer ENUM_LIST_CELL_RENDERER = Renderers.getLabeledListCellRenderer();
  /**
   * Holds ColorMappingType items and is assigned only in createContentPanel, so it stays null
   * until the base dialog has built its content.
   */
  private JComboBox mappingTypesCombo;
  private GroupLayout layout;
  /**
   * The editor whose JPanel is currently shown; colorMappingDisplayPanel keeps that JPanel so the
   * GroupLayout can replace it on the next switch.
   */
  private ColorMappingPanel colorMappingPanel;
  private JPanel colorMappingDisplayPanel;
  private JPanel contentPanel;
  private DscpMappingPanel dscpMappingPanel;
  private PortMappingPanel portMappingPanel;
  private IpAddressMappingPanel ipAddressMappingPanel;
  private ByteCountMappingPanel byteCountMappingPanel;
  private RateMappingPanel rateMappingPanel;
  private PerformanceMappingPanel performanceMappingPanel;
  private DisplayFilterMappingPanel displayFilterMappingPanel;

  /**
   * Read only in init, to seed each panel; the OK action builds new mapping objects from the panel
   * inputs.
   */
  private NetflowColorMappings colorMappings;
  private final NFViewId viewId;
  private final DeviceSerial deviceSerial;
  private final ClientServices services;
  private final FlowColorMappingManager flowColorMappingManager;
  private final NFViewSettingsManager viewSettingsManager;
  private final NFDisplayFilterClientManager displayFilterManager;

  /**
   * Picks the constructor by owner type; a null parent goes to the Frame branch, and any other
   * Window that is not a Frame fails the cast with ClassCastException.
   */
  public static ColorMappingDialog createDialog(Window parent, boolean modal, NFViewId viewId, DeviceSerial deviceSerial,
                                                NetflowColorMappings colorMappings, ClientServices services) {
    return (parent instanceof Dialog) ?
      new ColorMappingDialog((Dialog) parent, modal, viewId, deviceSerial, colorMappings, services) :
      new ColorMappingDialog((Frame) parent, modal, viewId, deviceSerial, colorMappings, services);
  }

  public ColorMappingDialog(Frame parent, boolean modal, NFViewId viewId, DeviceSerial deviceSerial,
                            NetflowColorMappings colorMappings, ClientServices services) {
    super(parent, "Color Mapping", modal);
    // deviceSerial is not checked here; DisplayFilterMappingPanel requires it for any view other
    // than the system view.
    ValidationUtils.checkNull(viewId);
    ValidationUtils.checkNull(colorMappings);
    ValidationUtils.checkNull(services);

    this.viewId = viewId;
    this.deviceSerial = deviceSerial;
    this.colorMappings = colorMappings;
    this.services = services;
    // The three managers are fetched from services once and kept for the dialog's lifetime.
    this.viewSettingsManager = this.services.getNFViewSettingsManager();
    this.displayFilterManager = this.services.getNFDisplayFilterManager();
    this.flowColorMappingManager = this.services.getFlowColorMappingManager();
    init();
  }

  /**
   * Same as the Frame constructor apart from the owner type.
   */
  public ColorMappingDialog(Dialog parent, boolean modal, NFViewId viewId, DeviceSerial deviceSerial,
                            NetflowColorMappings colorMappings, ClientServices services) {
    super(parent, "Color Mapping", modal);
    ValidationUtils.checkNull(viewId);
    ValidationUtils.checkNull(colorMappings);
    ValidationUtils.checkNull(services);

    this.viewId = viewId;
    this.colorMappings = colorMappings;
    this.deviceSerial = deviceSerial;
    this.services = services;
    this.viewSettingsManager = this.services.getNFViewSettingsManager();
    this.displayFilterManager = this.services.getNFDisplayFilterManager();
    this.flowColorMappingManager = this.services.getFlowColorMappingManager();
    init();
  }

  private void init() {
    // The panels must exist before pack(), because building the content panel installs the DSCP
    // panel immediately.
    dscpMappingPanel = new DscpMappingPanel(colorMappings.getDscpColorMappings());
    portMappingPanel = new PortMappingPanel(this, colorMappings.getPortColorMappings(),
      services.getPortAssignmentsManager());
    ipAddressMappingPanel = new IpAddressMappingPanel(colorMappings.getIpAddressColorMappings());
    byteCountMappingPanel = new ByteCountMappingPanel(colorMappings.getByteCountColorMappings());
    rateMappingPanel = new RateMappingPanel(colorMappings.getRateColorMappings());
    performanceMappingPanel = new PerformanceMappingPanel(colorMappings.getPerformanceColorMappings());
    displayFilterMappingPanel = new DisplayFilterMappingPanel(viewId, this, deviceSerial, services);
    // The display filter panel stays registered for view-settings changes while the dialog is
    // open; windowClosed removes it again.
    viewSettingsManager.addListener(viewId, displayFilterMappingPanel);

    // The dialog is not resizable, so its size changes only through the pack() calls here and in
    // the combo listener.
    setResizable(false);
    // In StandardDialog, pack() builds the banner, content and button panels, which is what
    // assigns mappingTypesCombo used just below.
    pack();
    // Selecting the saved type fires the combo's action listener, which swaps in the matching
    // panel and packs again.
    NFViewSettings nfViewSettings = viewSettingsManager.getViewSettings(viewId);
    if (nfViewSettings != null) {
      // initialize from view settings
      mappingTypesCombo.setSelectedItem(nfViewSettings.getColorMappingType());
    } else {
      // If the view has no settings, construction fails here and no dialog is returned.
      throw new IllegalArgumentException("viewSource is not assigned a known value");
    }
    setVisible(false);
    // Closing from the title bar disposes the dialog just as OK and Cancel do, so windowClosed
    // runs on each of these paths.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        // Unregisters the panel once the window has been disposed, however it was closed.
        viewSettingsManager.removeListener(viewId, displayFilterMappingPanel);
      }
    });
  }

  /* banner panel */
  public JComponent createBannerPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    MultilineLabel label = new MultilineLabel("Select an attribute to remap the flow colors. Click the color swatch to modify the color for each value.");
    // Two rows of 40 columns fix the label's preferred size, and the text wraps within it.
    label.setRows(2);
    label.setColumns(40);
    panel.add(label);
    return panel;
  }

  /* button panel */
  public ButtonPanel createButtonPanel() {
    ButtonPanel panel = new ButtonPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The settings are fetched again at click time, so any other settings changed while the
        // dialog was open are kept and only the mapping type is replaced.
        NFViewSettings nfViewSettings = viewSettingsManager.getViewSettings(viewId);
        ColorMappingType selectedMappingType = (ColorMappingType) mappingTypesCombo.getSelectedItem();
        if (nfViewSettings != null) {
          nfViewSettings.setColorMappingType(selectedMappingType);
          viewSettingsManager.setViewSettings(viewId, nfViewSettings);
          // All six editable panels are read on every OK, not only the selected one, so edits made
          // under several attributes are all saved.
          DscpColorMappings newDscpColorMappings = dscpMappingPanel.getInputsAsDscpColorMappings();
          PortColorMappings newPortColorMappings = portMappingPanel.getInputsAsPortColorMappings();
          IpAddressColorMappings newIpAddressColorMappings = ipAddressMappingPanel.getInputsAsIpAddressColorMappings();
          ByteCountColorMappings newByteCountColorMappings = byteCountMappingPanel.getInputsAsByteCountColorMappings();
          RateColorMappings newRateColorMappings = rateMappingPanel.getInputsAsRateColorMappings();
          PerformanceColorMappings newPerformanceColorMappings = performanceMappingPanel.getInputsAsPerformanceColorMappings();

          flowColorMappingManager.setNetflowColorMappings(newDscpColorMappings, newPortColorMappings,
            newIpAddressColorMappings, newByteCountColorMappings, newRateColorMappings, newPerformanceColorMappings);
          // Only the display-filter type publishes the filter UUID last chosen in that panel,
          // keyed by this view, through the filter change manager.
          if (selectedMappingType.equals(ColorMappingType.DISPLAY_FILTER)) {
            displayFilterManager.getFilterChangeManager().fireFilterSettingsChanged(viewId,
                displayFilterMappingPanel.getSelectedFilterUuid(), null, null, null);
          }
          setVisible(false);
          dispose();
        } else {
          // If the view has no settings at click time, nothing is saved and the dialog stays open,
          // because the exception is thrown before setVisible and dispose.
          throw new IllegalArgumentException("viewSource is not assigned a known value");
        }
      }
    });

    panel.add(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);

    // Cancel writes nothing; dispose still triggers windowClosed, which unregisters the panel
    // listener.
    Action cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
        dispose();
      }
    });

    panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);
    // With these set, Enter runs OK and Escape runs Cancel through StandardDialog's default
    // actions.
    setDefaultAction(okAction);
    setDefaultCancelAction(cancelAction);
    return panel;
  }

  /* content panel */
  public JComponent createContentPanel() {
    // The combo lists every ColorMappingType in declaration order, so each constant needs a case
    // in showPanel(ColorMappingType) or selecting it throws.
    EnumSet<ColorMappingType> mappingTypes = EnumSet.allOf(ColorMappingType.class);
    mappingTypesCombo = new JComboBox<>(mappingTypes.toArray());
    mappingTypesCombo.setRenderer(ENUM_LIST_CELL_RENDERER);
    // Switching the type swaps the panel, then invalidates both panels so that pack() resizes the
    // dialog to the new panel's preferred size.
    mappingTypesCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showPanel((ColorMappingType) mappingTypesCombo.getSelectedItem());
        colorMappingDisplayPanel.invalidate();
        contentPanel.invalidate();
        pack();
      }
    });

    contentPanel = new JPanel();
    contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    JLabel attributeLabel = new JLabel("Attribute");
    layout = new GroupLayout(contentPanel);
    contentPanel.setLayout(layout);

    // The DSCP panel is installed first so that colorMappingDisplayPanel is non-null when the
    // layout groups below refer to it; init later selects the saved type.
    showPanel(dscpMappingPanel);

    // The label and combo share one row, and the mapping panel spans the full width below them.
    layout.setHorizontalGroup(layout.createParallelGroup()
        .addGroup(layout.createSequentialGroup()
            .addComponent(attributeLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(mappingTypesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
              GroupLayout.PREFERRED_SIZE)
        )
        .addComponent(colorMappingDisplayPanel)
    );

    layout.setVerticalGroup(layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
          .addComponent(attributeLabel)
          .addComponent(mappingTypesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
            GroupLayout.PREFERRED_SIZE)
        )
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(colorMappingDisplayPanel)
    );
    return contentPanel;
  }

  /**
   * Maps each mapping type to its editor; the combo holds these enum values, so this is the path
   * taken on every user switch.
   */
  private void showPanel(ColorMappingType mappingType) {
    switch (mappingType) {
      case DSCP:
        showPanel(dscpMappingPanel);
        break;
      case PORT:
        showPanel(portMappingPanel);
        break;
      case IP_ADDRESS:
        showPanel(ipAddressMappingPanel);
        break;
      case BYTE_COUNT:
        showPanel(byteCountMappingPanel);
        break;
      case RATE:
        showPanel(rateMappingPanel);
        break;
      case PERFORMANCE:
        showPanel(performanceMappingPanel);
        break;
      case DISPLAY_FILTER:
        showPanel(displayFilterMappingPanel);
        break;
      default:
        // Reached only by a ColorMappingType constant that has no case above.
        throw new IllegalArgumentException("unhandled type: " + mappingType);
    }
  }

  /**
   * The first call, made while the content panel is built, finds no previous JPanel and only
   * records the new one; later calls replace the old JPanel in place, so it keeps its group
   * constraints.
   */
  private void showPanel(ColorMappingPanel newPanel) {
    colorMappingPanel = newPanel;
    JPanel panel = colorMappingPanel.getPanel();
    if (colorMappingDisplayPanel != null) {
      layout.replace(colorMappingDisplayPanel, panel);
    }
    colorMappingDisplayPanel = panel;
  }


  /**
   * Shows the dialog standalone with empty mapping lists, each with a black color, for the system
   * view.
   */
  public static void main(String... args) throws Exception {
    Log4jUtils.configureConsoleAppender();
    ClientServices services = null;
    // initialize the flowColorMappings (in this case, assign some stuff)
    DscpColorMappings dscpColorMappings = new DscpColorMappings(
        new ArrayList<>(), new Color(0, 0, 0));
    PortColorMappings portColorMappings = new PortColorMappings(
        new ArrayList<>(), new Color(0, 0, 0));
    IpAddressColorMappings ipAddressColorMappings = new IpAddressColorMappings(
        new ArrayList<>(), new Color(0, 0, 0));
    ByteCountColorMappings byteCountColorMappings = new ByteCountColorMappings(
        new ArrayList<>(), new Color(0, 0, 0));
    RateColorMappings rateColorMappings = new RateColorMappings(new ArrayList<>(), new Color(0, 0, 0));
    PerformanceColorMappings performanceColorMappings = new PerformanceColorMappings(
      new ArrayList<>(), new Color(0, 0, 0));
    // The dialog is modal, so setVisible blocks until it is closed; the JVM then exits.
    ColorMappingDialog dialog = new ColorMappingDialog((Frame)null, true, NFViewId.getInstance(NFViewId.Type.SYSTEM),
      null,
      new NetflowColorMappings(dscpColorMappings, portColorMappings, ipAddressColorMappings, byteCountColorMappings,
        rateColorMappings, performanceColorMappings),
      services);
    dialog.setVisible(true);
    System.exit(0);
  }

}
