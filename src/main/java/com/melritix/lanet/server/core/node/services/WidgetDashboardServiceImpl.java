package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.XmlPropNodeSerializer;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.propnode.store.SerializerPropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.widget.WidgetSettingsDto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the {@link WidgetDashboardService}.
 * <p/>
 * The settings of all users are stored in "widget.config.xml" in the application data directory.
 */
public class WidgetDashboardServiceImpl implements WidgetDashboardService {
  //shutdownSynchronizer is used to ensure that requests are being carried out only if the impl has not been closed.
  private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

  //Provides the application data directory which contains "widget.config.xml" where the widgets are backed up.
  private final FileLocations fileLocations;

  /**
   * fileLocations is checked once here, so later methods use it without null checks.
   */
  public WidgetDashboardServiceImpl(FileLocations fileLocations) {
    ValidationUtils.checkNull(fileLocations);
    this.fileLocations = fileLocations;
  }

  /**
   * Synchronized because the whole file is read, changed and rewritten. Two concurrent saves could
   * otherwise lose one user's update.
   */
  @Override
  public synchronized void saveDashboard(String username, WidgetSettingsDto widgetSettingsDto) throws PropNodeStoreException {
    WidgetSettingsDto usersWidgetSettings = null;
    ValidationUtils.checkEmptyString(username);
    ValidationUtils.checkNull(widgetSettingsDto);
    // Every successful acquire is paired with the release in finally. After close, callers get
    // IllegalStateException instead.
    if (shutdown.acquire()) {
      try {
        //try to grab the xml from existing config; if it cannot be read the save is abandoned.
        try {
          // If the file can't be read, nothing is written, so the other users' settings are kept.
          usersWidgetSettings = getUsersNode();
        } catch (IOException e) {
          //the file could not be read. Stop here rather than overwrite it.
          throw new PropNodeStoreException("There was a problem trying to read widget.config.xml.", e);
        }

        //at this point usersWidgetSettings are the contents of "widget.config.xml".

        //try to create that user node
        PropNode userWidgetSettings = usersWidgetSettings.getUserSettingsNode().addOrReplaceChild(username);
        // The user node was just replaced, so custom-dashboard is always new. A save rebuilds the
        // dashboard rather than merging with the old one.
        PropNode customDashboardNode = userWidgetSettings.addChild("custom-dashboard");


        //copy the xml for dashboards and widgets that were created in the widget dashboard form
        customDashboardNode.copyChildrenFrom(widgetSettingsDto.getUserSettingsNode());

        // Each size gets its own child holding an attribute of the same name. loadDashboard reads
        // exactly this layout back.
        customDashboardNode.addChild("height").putInt("height", widgetSettingsDto.getFrameHeight());
        customDashboardNode.addChild("width").putInt("width", widgetSettingsDto.getFrameWidth());


        // Write the settings to widget.config.xml
        File dir = fileLocations.getAppDataDir();
        File file = new File(dir, "widget.config.xml");
        // The whole users tree is written, so every user's dashboard passes through this write.
        SerializerPropNodeStore xmlSerializer = new SerializerPropNodeStore(file, "users", new XmlPropNodeSerializer(true), true);
        //push the xml from the webform up into the back end file.
        xmlSerializer.writeFile(usersWidgetSettings.getUserSettingsNode());
      } catch (PropNodeStoreException ex) {
        String msg = "There was a problem trying to save the dashboard and widget settings.";
        throw new PropNodeStoreException(msg, ex);
      } finally {
        shutdown.release();
      }
    } else {
      throw new IllegalStateException("WidgetDashboardService is shut down.");
    }
  }

  @Override
  public synchronized WidgetSettingsDto loadDashboard(String username) throws IOException, PropNodeStoreException {
    WidgetSettingsDto tabs = null;
    ValidationUtils.checkEmptyString(username);
    if (shutdown.acquire()) {
      try {
        // getUsersNode creates the file with an empty users root if it is missing.
        tabs = getUsersNode();
        PropNode usersNode = tabs.getUserSettingsNode();
        WidgetSettingsDto userNode = null;
        if (usersNode.hasChild(username)) {
          PropNode dashboardNode = usersNode.getChild(username);
          PropNode customDashboardNode = dashboardNode.getChild("custom-dashboard");
          // This expects the layout saveDashboard writes. xml-document and its contents attribute
          // must be among the children copied from the saved settings.
          userNode = new WidgetSettingsDto(dashboardNode,
              customDashboardNode.getChild("height").getInt("height"),
              customDashboardNode.getChild("width").getInt("width"));
          // contents is scanned as raw text for Dashboard tags, in document order.
          String value = usersNode.getChild(username).getChild("custom-dashboard").getChild("xml-document").getString("contents");
          userNode.addTabKeys(getKeys(value));
          userNode.addTabTitles(getTitles(value));
        } else {
          //Create a user if not found
          userNode = new WidgetSettingsDto(usersNode.addChild(username));
        }
        return userNode;
      } catch (PropNodeStoreException ex) {
        String msg = "There was a problem trying to load the dashboard and widget settings.";
        throw new PropNodeStoreException(msg, ex);
      } catch (IOException ex) {
        String msg = "There was a problem trying to read ";
        msg += "widget.config.xml.";
        throw new IOException(msg, ex);
      } finally {
        shutdown.release();
      }
    } else {
      throw new IllegalStateException("WidgetDashboardService is shut down.");
    }
  }

  /**
   * Collects the key attribute of each Dashboard tag in order. Tags without a key are skipped, and
   * an empty string is rejected. Example: <Dashboard key="a" title="T"> yields "a".
   */
  private List<String> getKeys(String xml) {
    ValidationUtils.checkEmptyString(xml);
    List<String> tabKeys = new ArrayList<String>();
    int index;
    while (xml.indexOf("<Dashboard ") != -1) {
      index = xml.indexOf("<Dashboard ");
      if (index >= 0) {
        int tagStart = index;
        String value = xml.substring(index);
        // The search for the attribute is limited to the text up to the tag's first '>'.
        value = value.substring(0, value.indexOf('>') + 1);
        index = value.indexOf("key=");
        if (index >= 0) {
          // Adding 5 skips over key=", so the value must be double-quoted directly after the '='.
          value = value.substring(index + 5);
          value = value.substring(0, value.indexOf('"'));
          tabKeys.add(value);
        }
        // continue the search after the current Dashboard tag
        xml = xml.substring(tagStart + 1);
      }
    }
    return tabKeys;
  }

  /**
   * Same scan as getKeys but for title, so for the same xml both lists line up tag for tag.
   */
  private List<String> getTitles(String xml) {
    ValidationUtils.checkEmptyString(xml);
    List<String> tabKeys = new ArrayList<String>();
    int index;
    while (xml.indexOf("<Dashboard ") != -1) {
      index = xml.indexOf("<Dashboard ");
      if (index >= 0) {
        int tagStart = index;
        String value = xml.substring(index);
        value = value.substring(0, value.indexOf('>') + 1);
        index = value.indexOf("title=");
        if (index >= 0) {
          // Adding 7 skips over title=".
          value = value.substring(index + 7);
          value = value.substring(0, value.indexOf('"'));
          tabKeys.add(value);
        }
        // continue the search after the current Dashboard tag
        xml = xml.substring(tagStart + 1);
      }
    }
    return tabKeys;
  }


  //Method to retrieve the contents of "widget.config.xml"
  private synchronized WidgetSettingsDto getUsersNode() throws IOException, PropNodeStoreException {
    InputStream in = null;
    try {
      File file = new File(fileLocations.getAppDataDir(), "widget.config.xml");

      // The empty file is written first so the read below always has a file to open.
      if (!file.exists()) {
        //When the file does not exist, create one with an empty users element.
        File dir = fileLocations.getAppDataDir();
        File file1 = new File(dir, "widget.config.xml");
        SerializerPropNodeStore xmlSerializer = new SerializerPropNodeStore(file1, "users", new XmlPropNodeSerializer(true), true);
        WidgetSettingsDto result = new WidgetSettingsDto(new PropNodeImpl("users"));
        xmlSerializer.writeFile(result.getUserSettingsNode());
      }

      in = new BufferedInputStream(new FileInputStream(file));
      PropNode parse = new XmlPropNodeSerializer(true).read(in);
      return new WidgetSettingsDto(parse);
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }


  /**
   * After this, save and load throw IllegalStateException.
   */
  public void close() {
    if (shutdown.shutdown()) {
      shutdown.waitForShutdown();
    }
  }
}
