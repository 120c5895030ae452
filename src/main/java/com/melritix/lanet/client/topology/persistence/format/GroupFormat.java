/*
 * Reads and writes the stored name of a group under the key GroupName. write always stamps version
 * 2, and read accepts versions 1 and 2 because both share the same layout. read returns null even
 * for valid data, so a caller gets no GroupStateBean back. Its only effect is to fail with a
 * PropNodePersistenceException when the version is unknown or the name cannot be read. A missing
 * key arrives as NoSuchObjectException and is wrapped into that same exception.
 */
package com.melritix.lanet.client.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.client.core.topology.groups.model.GroupStateBean;
import com.melritix.lanet.commons.core.topology.groups.Group;

import java.util.List;

/**
 * A PropNodeFormat for GroupStateBean; reading only validates the stored data and yields null.
 *
 */
@Deprecated
@SuppressWarnings("deprecation")
public class GroupFormat implements PropNodeFormat<GroupStateBean> {

    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList(
            "com.melritix.lanet.client.core.topology.groups.model.GroupStateBean",
            "com.lanvoto.client.core.topology.groups.model.GroupStateBean"
    );

    //Version of the PropNode format
    private static final int VERSION_INITIAL = 1;
    /**
     * This is the version write stores. Version 1 data is still accepted because it has the same
     * single GroupName entry.
     */
    private static final int VERSION_REPLACE_GROUP_STATE_BEAN_WITH_GROUP = 2;

    public GroupFormat() {
    }

    @Override
    public GroupStateBean read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            int version = node.getInt("FormatVersion");
            // Both known versions fall into one branch, since only the version number differs
            // between them and not the stored fields.
            switch (version) {
                case GroupFormat.VERSION_INITIAL:
                case GroupFormat.VERSION_REPLACE_GROUP_STATE_BEAN_WITH_GROUP:
                    // The group is not used; building it only checks that the stored name can be read
                    new Group(node.getString("GroupName"));
                    break;

                default:
                    // Any version other than 1 or 2, including a zero or negative number, ends
                    // reading here.
                    throw new PropNodePersistenceException("unsupported format version: " + version);
            }

            // Every successful read returns null, so callers must not expect an object from this
            // format.
            return null;
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, GroupStateBean groupBean) throws PropNodePersistenceException {
        // New data is always stamped with version 2. It is read back through the same branch as
        // version 1 data.
        node.putInt("FormatVersion", GroupFormat.VERSION_REPLACE_GROUP_STATE_BEAN_WITH_GROUP);
        node.putString("GroupName", groupBean.getName());
    }

    @Override
    public String getName() {
        return "GROUP_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return GroupFormat.LEGACY_NAMES;
    }

    @Override
    public Class<GroupStateBean> getFormatClass() {
        return GroupStateBean.class;
    }
}
