/*
 * Shows a group's name and description in read-only fields, plus site and string tag panels for
 * that group. setGroup looks the group up through the group service, rewrites only the text that
 * differs, and points both tag panels at the group's entity id. The panel registers no listeners,
 * so it keeps what was last loaded until setGroup is called again.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.ui.tagging.SiteTagPanel;
import com.melritix.lanet.client.ui.tagging.StringTagPanel;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel for displaying group details in the sidebar
 */
public class LiveActionGroupDetailsPanel extends JPanel {
  private static final Logger LOGGER = LogManager.getLogger();

  private final ClientGroupService groupService;

  private CollapsiblePane detailsPane;
  private SiteTagPanel siteTagPanel;
  private StringTagPanel stringTagPanel;

  private JTextArea descriptionArea;
  private JTextField groupNameField;

  /**
   * The group service is taken once here; the layout stacks details, site tags and string tags,
   * with only the string tag panel FLEXIBLE.
   */
  public LiveActionGroupDetailsPanel(final ClientServices services) {
    ValidationUtils.checkNull(services, "services is null");
    this.groupService = services.getGroupService();
    setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

    detailsPane = createPropertiesPanel();
    siteTagPanel = new SiteTagPanel(services);
    stringTagPanel = new StringTagPanel(services);

    add(detailsPane, JideBoxLayout.FIX);
    add(siteTagPanel, JideBoxLayout.FIX);
    add(stringTagPanel, JideBoxLayout.FLEXIBLE);
  }

  private CollapsiblePane createPropertiesPanel() {
    CollapsiblePane cp = new CollapsiblePane("Group Details");

    cp.setForeground(java.awt.Color.black);

    JLabel groupNameLabel = createJLabel("Group name");
    JLabel descriptionLabel = createJLabel("Description");

    groupNameField = createTextField("groupNameField");
    descriptionArea = createTextArea("descriptionArea", 5);
    JScrollPane descriptionScroll = new JScrollPane(descriptionArea);

    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // The third argument sets a 5-pixel gap between stacked rows.
    p.setLayout(new JideBoxLayout(p, JideBoxLayout.Y_AXIS, 5));

    p.add(groupNameLabel, JideBoxLayout.FIX);
    p.add(groupNameField, JideBoxLayout.FIX);
    p.add(descriptionLabel, JideBoxLayout.FIX);
    p.add(descriptionScroll, JideBoxLayout.FIX);

    cp.setContentPane(p);

    return cp;
  }

  public void setGroup(final GroupIdentifier groupIdentifier) {
    loadGroupDetails(groupIdentifier);
  }

  /**
   * Text is compared before it is set, so reloading the same group keeps the caret and scroll
   * position; when text does change, the caret goes to 0 to show its start.
   */
  private void loadGroupDetails(final GroupIdentifier groupIdentifier) {
    final Group2 group = groupService.getGroup(groupIdentifier);
    final String groupName = group.getName();

    if (!groupNameField.getText().equals(groupName)) {
      groupNameField.setText(groupName);
      groupNameField.setCaretPosition(0);
    }

    if (!descriptionArea.getText().equals(group.getDescription())) {
      descriptionArea.setText(group.getDescription());
      descriptionArea.setCaretPosition(0);
    }

    final GroupEntityId groupEntityId = new GroupEntityId(group.getId());
    siteTagPanel.setEntityId(groupEntityId);
    stringTagPanel.setEntityId(groupEntityId);
  }

  private JLabel createJLabel(String text) {
    JLabel l = new JLabel(text);
    // Every label gets a 180x24 preferred size, with its text aligned to the bottom next to the
    // field below.
    l.setPreferredSize(new Dimension(180, 24));
    l.setVerticalAlignment(SwingConstants.BOTTOM);
    return l;
  }

  /**
   * The argument text is cleared at once, so the area starts empty; the empty border adds 4 pixels
   * of padding on the left and right.
   */
  private JTextArea createTextArea(String str, int nb) {
    JTextArea ta = new JTextArea(str);
    ta.setText("");
    ta.setRows(nb);
    ta.setBackground(getBackground());
    ta.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    ta.setEditable(false);
    ta.setLineWrap(true);
    ta.setWrapStyleWord(true);
    return ta;
  }

  private JTextField createTextField(String str) {
    JTextField tf = new JTextField(str);
    // The constructor argument is set and then cleared, so the field starts empty, like the
    // description area, until a group is loaded.
    tf.setText("");
    tf.setBackground(getBackground());
    tf.setEditable(false);
    return tf;
  }
}
