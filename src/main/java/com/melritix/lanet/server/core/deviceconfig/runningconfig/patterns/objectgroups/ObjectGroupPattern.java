/*
 * Recognizes unindented object-group lines declaring a service or network group, and makes sure
 * the config model holds a group of that name. When the group is not there yet, an
 * AddObjectGroupOp is sent through the changer. The method then returns an ObjectGroupContext
 * wrapping the group, so that following lines are read inside that group. A non-matching line
 * yields null and leaves the model unchanged.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.objectgroups;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddObjectGroupOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ObjectGroupContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectGroupPattern implements IRunningConfigPattern {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The pattern has no leading whitespace, so only top-level lines match. For example,
     * "object-group network WEB" leaves group 1 null and sets group 3 to "WEB".
     */
    private static final String REG_EX = "^object-group\\s+(?:(service)|(network))\\s+(\\S+)$";

    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);

        if (m.matches()) {
            ObjectGroup.Type type = ObjectGroup.Type.NETWORK;
            String name = null;
            ObjectGroup objectGroup = null;

            // A match sets exactly one of groups 1 and 2, so checking group 1 alone decides the
            // type.
            if (m.group(1) != null) {
                //service
                type = ObjectGroup.Type.SERVICE;
            } else {
                //network
                type = ObjectGroup.Type.NETWORK;
            }

            if (m.group(3) != null) {
                name = m.group(3);
                objectGroup = new ObjectGroup(name.trim(), type);
            }

            // The duplicate check compares names only, so an existing group of the other type also
            // suppresses the add.
            if (!changer.getConfigModel().hasObjectGroup(objectGroup.getName())) {
                changer.performChange(new AddObjectGroupOp(objectGroup));
            }

            return new ObjectGroupContext(objectGroup);
        } else {
            return null;
        }
    }

    public Pattern getPattern() {
        return p;
    }
}
