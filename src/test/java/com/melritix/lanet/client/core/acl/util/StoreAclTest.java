/*
 * Stores one numbered standard ACL, whose only command is a remark with empty text, to an XML
 * file, loads the file back and checks that the loaded command list equals the stored one.
 */
package com.melritix.lanet.client.core.acl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saving ACLs to an XML file and loading them back.
 */
class StoreAclTest {

    @Test
    void anEmptyRemarkLoadsBackAsARemark(@TempDir Path dir) throws Exception {
        Acl acl = new Acl("10", Acl.Type.NUMBERED_STANDARD);
        // Empty remark text is the edge case under test.
        List<AclCommand> commands = List.of(new AclRemark(""));
        File file = dir.resolve("acls.xml").toFile();

        StoreAcl.storeAclProperties(List.of(new AclModel(acl, commands)), file);
        Map<Acl, AclModel> loaded = StoreAcl.loadDBProperties(file);

        // The loaded map is looked up by an equal Acl, and the commands must match in order,
        // remark included.
        assertEquals(commands, loaded.get(acl).getCommands());
    }
}
