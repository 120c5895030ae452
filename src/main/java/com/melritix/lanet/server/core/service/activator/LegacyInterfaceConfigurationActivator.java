/*
 * Runs a one-time import of legacy interface configurations into the entity properties XML file in
 * the application data directory. If the file already exists, nothing is imported. Otherwise the
 * file is created first, the legacy tag-to-entities map is extracted from the app prop node store
 * inside a store operation, and the map is written to the file when it is non-empty. The activator
 * registers no services and its doStop is empty.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesUtils;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;
import com.melritix.lanet.server.core.service.ServerServicesSids;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LegacyInterfaceConfigurationActivator extends AutoBundleActivator {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final String XML_FILENAME = "EntityProperties.xml";

  public LegacyInterfaceConfigurationActivator() {
    super(sids(ServerServicesSids.FILE_LOCATIONS_SID,
            ServerServicesSids.APP_PROP_NODE_STORE_SID),
            sids());
  }

  @Override
  public boolean isRequestExclusiveStartLevel() {
    // Answers true to the base class's exclusive start level query for this activator.
    return true;
  }

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    final File dataDir = fileLocations.getAppDataDir();
    File file = new File(dataDir, XML_FILENAME);

    if (!file.exists()) {
      LOGGER.info("Importing legacy interface configurations to the new entity properties...");
      // The file is created before extraction, so it acts as a marker. Even if the store holds no
      // legacy tags, or the extraction throws, the next start finds the file and skips the import.
      file.createNewFile();

      PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
      final Map<EntityTag, Set<EntityId>> map = extractLegacyInterfaceConfigurations(configStore);
      // When the map is empty nothing is written, and the newly created file stays empty.
      if (map.size() > 0) {
        UserDefinedEntityPropertiesUtils.saveXMLFile(file, map);
        LOGGER.info(map.size() + " tags imported to the new entity properties.");
      }
    } else {
      LOGGER.info("The entity properties file already exists. Legacy interface configurations are not imported to the new entity properties.");
    }
  }

  private static Map<EntityTag, Set<EntityId>> extractLegacyInterfaceConfigurations(PropNodeStore configStore) throws PropNodeStoreException {
    // The extraction runs as a PropNodeOp, so ConfigPropNodeUtils reads from the store's root node
    // and its map comes back through perform.
    return configStore.perform(new PropNodeOp<Map<EntityTag, Set<EntityId>>> () {

      @Override
      public Map<EntityTag, Set<EntityId>> perform(PropNode root) throws Exception {
        return ConfigPropNodeUtils.extractLegacyInterfaceConfigurations(root);
      }});
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
  }
}
