/*
 * Builds a wizard page that lists policy templates and lets the user pick one to apply. Templates
 * come from readable files in the user's policy directory and from built-in classpath resources.
 * Each one is test-applied to the current configuration through a single shared TemplateApplier
 * while a progress window is shown, and the results are sorted by display name. The page listener
 * loads the list on first display and resets the wizard model when the user goes back. Selecting
 * an entry writes the template into the shared wizard model, fills the details tree, description
 * and error link, and refreshes the continue button.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.StepsPane;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.progress.TaskProgressCallable;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.ui.UiResources;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.ConfigModelPersistence;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.PersistedEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.PolicyConflictResolution;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Keeps its UI state in the fields below and its selection state in the inherited wizard model,
 * which later pages read.
 */
class ChooseAdvancedTemplatePage extends AbstractTemplateWizardPage
{
  private static final Logger LOGGER = LogManager.getLogger();
  private static final String DESCRIPTION =
      "Select the template to apply.  Templates shown in gray cannot be applied because they contain settings which are incompatible with the selected interface and direction, or other settings on the router.";
  /**
   * Visible row count of the description text area; the layout pins its height to the preferred
   * size this gives.
   */
  private static final int DESCRIPTION_ROWS = 5;
  private static final String BUILT_IN_TEMPLATE_RESOURCE_PATTERN = "com/melritix/lanet/client/ui/wizard/policy/template/templates/*."
      + PolicyFileFormat.POLICY_FILE_EXTENSION;
  /**
   * One applier is reused for every template. Each setPolicyModel call replaces its results, so
   * isApplied, getValidationErrors and getResultConfigModel must be read before the next template
   * is set.
   */
  private final TemplateApplier templateApplier;

  /**
   * The list, tree and list model are created in createWizardContent, so the page listener relies
   * on that having run before it touches templateListModel.
   */
  private JList templateList;
  private JTree detailsTree;
  private DefaultListModel templateListModel;
  /**
   * Written by the selection listener and read by the link's click handler; it stays null when the
   * selected template has no errors to show.
   */
  private String errorString;
  private final ClientPreferences preferences;

  public ChooseAdvancedTemplatePage(String title, TemplateWizardModel model,
    StepsPane stepsPane, ClientPreferences preferences)
  {
    super(title, DESCRIPTION, model, stepsPane);

    this.preferences = preferences;
    this.templateApplier = new TemplateApplier(model.getConfigModel(), true, false);

    addPageListener(new PageListener()
    {
      @Override
      public void pageEventFired(PageEvent pageEvent)
      {
        switch (pageEvent.getID())
        {
          // Event 3199 fills the list unless the model says it is already loaded.
          case 3199:
            // Captured before clear(), because clearing the list fires the selection listener with
            // no selection, and that writes null into the model.
            PolicyFile selectedTemplateFile = model.getSelectedTemplateFile();

            if (!model.isTemplateFilesLoaded())
            {
              templateListModel.clear();
              // The applier gets the model's current config and service port, since these may have
              // changed after the constructor ran.
              templateApplier.setConfigModel(model.getConfigModel());
              templateApplier.setServicePort(model.getServicePort());

              List<PolicyFile> templateFiles = getTemplateFiles();
              for (PolicyFile file : templateFiles)
              {
                templateListModel.addElement(file);
              }

              // Later visits skip the reload and keep the same list, for example when returning
              // from a later page with Next/Back.
              model.setTemplateFilesLoaded(true);
            }

            // JList.setSelectedValue clears the selection when the value is null or not in the
            // list, and the selection listener then updates the model to match.
            templateList.setSelectedValue(selectedTemplateFile, true);
            // Called here as well, because the selection listener does not fire when the selection
            // does not change.
            updateNextAndFinishButton();
            break;

          // Event 3200 resets state only when the source component is named "BACK". The next visit
          // then reloads the templates and starts with nothing selected.
          case 3200:
            Component source = (Component) pageEvent.getSource();
            // The source may be null or unnamed; both cases leave the model untouched.
            String sourceName = (source != null) ? source.getName() : null;
            if (sourceName != null && sourceName.equals("BACK"))
            {
              model.setTemplateFilesLoaded(false);
              model.setSelectedTemplateFile(null);
              model.setSelectedTemplate(null);
              model.setBasePolicyName(null);
            }
            break;
        }
      }
    });
  }

  @Override
  public JComponent createWizardContent()
  {
    JLabel templatesLabel = new JLabel("Policy Templates");
    JLabel detailsLabel = new JLabel("Policy Details");
    JLabel descriptionLabel = new JLabel("Description");
    // Stays hidden until the selected template has a non-empty error string.
    final JLabel validationErrorLink = new JLabel("View Incompatible Settings");

    validationErrorLink.setForeground(Color.BLUE);
    validationErrorLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    // The underlined blue text and hand cursor make the label look like a hyperlink.
    Map<AttributedCharacterIterator.Attribute, Object> linkAttributes = new HashMap<>();
    linkAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    validationErrorLink.setFont(validationErrorLink.getFont().deriveFont(linkAttributes));

    validationErrorLink.setVisible(false);

    templateListModel = new DefaultListModel<>();
    templateList = new JList<PolicyFile>(templateListModel);
    templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    templateList.setCellRenderer(new PolicyFileListCellRenderer());
    JScrollPane templatePane = new JScrollPane(templateList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    // The tree starts with no model and gets one only when a template with a policy is selected.
    detailsTree = new JTree((TreeModel) null);
    detailsTree.setCellRenderer(PolicyTreeModel.getRenderer());
    detailsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    JScrollPane detailsPane = new JScrollPane(detailsTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    final JTextArea textArea = new JTextArea(DESCRIPTION_ROWS, 0);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setEditable(false);
    JScrollPane descriptionPane = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    validationErrorLink.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        Window window = SwingUtilities.getWindowAncestor(ChooseAdvancedTemplatePage.this);
        String title = "View Incompatible Settings";
        // Picks the dialog owner by window type. A window that is neither a Frame nor a Dialog
        // results in a null Dialog owner.
        if (window instanceof Frame)
        {
          SdfUiUtils.showModalTextDialog((Frame) window, title, errorString);
        }
        else
        {
          Dialog dialog = null;
          if (window instanceof Dialog)
          {
            dialog = (Dialog) window;
          }

          SdfUiUtils.showModalTextDialog(dialog, title, errorString);
        }
      }
    });

    templateList.addListSelectionListener(new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent event)
      {
        PolicyFile policyFile = (PolicyFile) templateList.getSelectedValue();
        // With no selection, the model, tree, description and link are all cleared.
        if (policyFile == null)
        {
          model.setSelectedTemplateFile(null);
          model.setSelectedTemplate(null);
          detailsTree.setModel(null);
          textArea.setText(null);

          validationErrorLink.setVisible(false);
        }
        else
        {
          model.setSelectedTemplateFile(policyFile);

          PolicyModel policyModel = policyFile.getPolicyModel();
          model.setSelectedTemplate(policyModel);

          // The tree stays empty when the file has no policy model.
          TreeModel policyTreeModel = null;
          if (policyModel != null)
          {
            List<PolicyConflictResolution> resolutions = CollectionUtils.emptyImmutableList();
            // When the model reports the selected template as successful, the tree shows the
            // model's policy with its conflict resolutions instead of the raw file policy with
            // none.
            if (model.isSelectedTemplateSuccessful())
            {
              policyModel = model.getPolicy();
              resolutions = model.getConflictResolutions();
            }

            policyTreeModel = new PolicyTreeModel(policyModel, resolutions);
          }

          detailsTree.setModel(policyTreeModel);

          if (policyTreeModel != null)
          {
            SdfUiUtils.expandAll(detailsTree);
          }

          textArea.setText(policyFile.getDescription());

          Set<ValidationError> validationErrors = policyFile.getValidationErrors();
          ConfigModel resultConfigModel = policyFile.getResultConfigModel();

          // An error string is built only when there are errors and a result config to describe
          // them against; otherwise the link is hidden.
          if (validationErrors == null || validationErrors.isEmpty() ||
              resultConfigModel == null)
          {
            errorString = null;
          }
          else
          {
            errorString = ConfigModelUtils.getValidationErrorsDisplayString(
                resultConfigModel, validationErrors);
          }

          validationErrorLink.setVisible(errorString != null && !errorString.isEmpty());
        }
        updateNextAndFinishButton();
      }
    });

    // flowy adds components down each column and wrap starts the next column. The template list
    // spans three rows in column one at a fixed 200-pixel width and grows only vertically.
    JPanel panel = new JPanel(new MigLayout("insets 0 n n n, flowy, fill",
        "[]unrelated[]unrelated[]",
        "[][]unrelated[][]"));
    panel.add(templatesLabel, "");
    panel.add(templatePane, "spany 3, grow 0 1, width 200!, wrap");
    panel.add(descriptionLabel, "spanx 2");
    panel.add(descriptionPane, "spanx 2, grow 1 1, height pref!");
    panel.add(detailsLabel, "");
    panel.add(detailsPane, "spanx 2, grow 1 1, wrap");
    panel.add(validationErrorLink, "alignx trailing");

    return panel;
  }

  private List<PolicyFile> getTemplateFiles()
  {
    // File.listFiles returns null when the path is not a readable directory, so user templates are
    // then skipped silently.
    final File userPolicyDir =
        preferences.getDirectoryPreference(DefaultDirectory.DIR_NAME_POL.name());

    final List<Resource> resources = new ArrayList<>();
    File[] userFiles = userPolicyDir.listFiles(new PolicyFileFilter());
    if (userFiles != null)
    {
      for (File file : userFiles)
      {
        resources.add(new FileSystemResource(file));
      }
    }

    // If the classpath lookup fails, the user is told and the user-defined templates found above
    // are still loaded.
    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
    try
    {
      Resource[] builtInTemplates =
          resolver.getResources(BUILT_IN_TEMPLATE_RESOURCE_PATTERN);
      resources.addAll(Arrays.asList(builtInTemplates));
    }
    catch (IOException ioe)
    {
      LOGGER.error("failed to get list of built-in templates", ioe);
      String title = "Load Failed";
      String message = "The list of built-in templates could not be loaded.\nOnly user-defined templates will be shown.";

      JOptionPane.showMessageDialog(UiUtils.getParentWindow(this), message, title,
          JOptionPane.ERROR_MESSAGE);
    }

    // With no resources at all, no progress window opens and an empty immutable list is returned.
    if (!resources.isEmpty())
    {
      try
      {
        final List<PolicyFile> fileList = new ArrayList<>(resources.size());

        final Window parentWindow = SwingUtilities.getWindowAncestor(this);
        // The progress window is owned by the enclosing Dialog if there is one, otherwise by null.
        final Dialog parent = parentWindow instanceof Dialog ? (Dialog) parentWindow : null;
        UiUtils.runWithProgressWindow(new TaskProgressCallable<Object>()
        {
          @Override
          public Object call()
          {
            initTasking();
            // One task per resource. Each iteration ends its task whether or not the template
            // loaded.
            startTasks(resources.size());
            for (Resource resource : resources)
            {
              try
              {
                String name = resource.getFilename();
                PersistedEntity<PolicyModel> persistedPolicy = ConfigModelPersistence.readPolicyModel(resource.getInputStream());

                // Applying the template here fills the applier's results, which are copied into
                // the PolicyFile before the next resource overwrites them.
                templateApplier.setPolicyModel(persistedPolicy.getEntity());

                String description = persistedPolicy.getDescription();
                boolean canApply = templateApplier.isApplied();
                Set<ValidationError> validationErrors = templateApplier.getValidationErrors();
                ConfigModel configModel = templateApplier.getResultConfigModel();

                fileList.add(new PolicyFile(name, description, persistedPolicy.getEntity(),
                    canApply, validationErrors, configModel));
              }
              catch (Exception e)
              {
                // templates that cannot be read are skipped
              }

              endTask();
            }

            endTask();
            return null;
          }
        }, parent, "Loading templates...");

        // Sorted after runWithProgressWindow returns, by the name minus its suffix.
        Collections.sort(fileList, new PolicyFileComparator());

        return fileList;
      }
      catch (Exception e)
      {
        // Any failure of the progress run is logged, and control falls through to the empty list
        // below.
        LOGGER.error("unexpected error", e);
      }
    }

    return CollectionUtils.emptyImmutableList();
  }

  @Override
  protected void updateModel()
  {
  }

  @Override
  public void showHelp()
  {
    SdfHelpUtil.getInstance().showHelp("TemplateWizard.ChooseAdvancedTemplatePage");
  }

  @Override
  protected void updateNextAndFinishButton()
  {
    // Example: on a non-last page, "FINISH" gets 3302 and "NEXT" gets 3307, then "NEXT" gets 3301
    // if the selected template is successful or 3302 otherwise. On the last page the two names
    // swap.
    boolean last = isLastPage();

    /* Set the next button to either NEXT or FINISH depending on whether this is
     * the last page or not.
     */
    String continueButton = last ? "FINISH" : "NEXT";
    String unusedButton = last ? "NEXT" : "FINISH";

    fireButtonEvent(3302, unusedButton);
    fireButtonEvent(3307, continueButton);

    if (model.isSelectedTemplateSuccessful())
    {
      fireButtonEvent(3301, continueButton);
    }
    else
    {
      fireButtonEvent(3302, continueButton);
    }
  }

  /**
   * Accepts files that can be read and whose names end in ".qos-policy". The match here is
   * case-sensitive, unlike the suffix stripping in the comparator and format.
   */
  private static class PolicyFileFilter implements FileFilter
  {
    @Override
    public boolean accept(File file)
    {
      if (file.getName().endsWith(PolicyFileFormat.POLICY_FILE_SUFFIX) &&
          file.canRead())
      {
        return true;
      }

      return false;
    }
  }

  /**
   * Orders by name with the suffix removed case-insensitively, using the collator from Utils. For
   * example, "Voice.qos-policy" and "video.QOS-POLICY" compare as "Voice" and "video".
   */
  private static class PolicyFileComparator implements Comparator<PolicyFile>
  {
    @Override
    public int compare(PolicyFile o1, PolicyFile o2)
    {
      String name1 = o1.getName();
      if (StringUtils.endsWithIgnoreCase(name1, PolicyFileFormat.POLICY_FILE_SUFFIX))
      {
        name1 = name1.substring(0, name1.length() -
            PolicyFileFormat.POLICY_FILE_SUFFIX.length());
      }

      String name2 = o2.getName();
      if (StringUtils.endsWithIgnoreCase(name2, PolicyFileFormat.POLICY_FILE_SUFFIX))
      {
        name2 = name2.substring(0, name2.length() -
            PolicyFileFormat.POLICY_FILE_SUFFIX.length());
      }

      return Utils.getPrimaryCollator().compare(name1, name2);
    }
  }

  /**
   * Converts a PolicyFile into its list label. For example, "Voice.qos-policy" becomes "Voice",
   * while any other value, null included, becomes "?".
   */
  private static class PolicyFileFormat extends Format
  {
    /**
     * Shared by the file filter, the comparator, the renderer and the built-in resource pattern.
     */
    private static final String POLICY_FILE_EXTENSION = "qos-policy";
    private static final String POLICY_FILE_SUFFIX =
        "." + POLICY_FILE_EXTENSION;

    @Override
    public StringBuffer format(Object obj, StringBuffer buf, FieldPosition pos)
    {
      if (buf == null)
      {
        throw new IllegalArgumentException("buf is null");
      }

      if (pos == null)
      {
        throw new IllegalArgumentException("pos is null");
      }

      if (obj instanceof PolicyFile)
      {
        PolicyFile policyFile = (PolicyFile) obj;
        String name = policyFile.getName();
        if (StringUtils.endsWithIgnoreCase(name, POLICY_FILE_SUFFIX))
        {
          name = name.substring(0, name.length() - POLICY_FILE_SUFFIX.length());
        }

        buf.append(name);
      }
      else
      {
        buf.append("?");
      }

      return buf;
    }

    /**
     * Only formatting is used, so parsing is rejected.
     */
    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
      throw new UnsupportedOperationException();
    }
  }

  @SuppressWarnings("serial")
  private static class PolicyFileListCellRenderer extends DefaultListCellRenderer
  {
    private static final PolicyFileFormat POLICY_FILE_FORMAT = new PolicyFileFormat();
    /**
     * Falls back to the given color when the look and feel defines no value for the key.
     */
    private static final Color FOREGROUND = UiResources.getColor("List.foreground", Color.WHITE);
    private static final Color DISABLED_FOREGROUND = Color.GRAY;
    private static final Color SELECTED_FOREGROUND = UiResources.getColor("List.selectionForeground", Color.BLACK);
    private static final Color SELECTED_DISABLED_FOREGROUND = Color.GRAY;

    @Override
    public Component getListCellRendererComponent(JList list,
      Object value, int index, boolean selected, boolean cellHasFocus)
    {
      // DefaultListCellRenderer returns itself, so the setForeground call below applies to the
      // returned component and replaces the color set by super.
      Component c = super.getListCellRendererComponent(list, value, index, selected, cellHasFocus);
      
      // Templates that cannot be applied are drawn gray whether or not they are selected.
      boolean disabled = ((value instanceof PolicyFile) && 
        (! ((PolicyFile) value).isCanApply()));
      Color foreground = (selected) ?
        ((disabled) ? SELECTED_DISABLED_FOREGROUND : SELECTED_FOREGROUND) :
        ((disabled) ? DISABLED_FOREGROUND : FOREGROUND);
      setForeground(foreground);
      
      // Replaces the toString text set by super with the name without its suffix.
      if (c instanceof JLabel)
      {
        ((JLabel) c).setText(POLICY_FILE_FORMAT.format(value));
      }
      
      return c;
    }
  }
}
