/*
 * Persists a whole ACL as one element: the id and type attributes identify the Acl, and an ordered
 * sequence of child elements holds its commands, each either a rule or a remark. Reading walks the
 * children one by one and dispatches on element name. Writing dispatches on the runtime class of
 * each command, so both directions keep the commands in list order.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class AclModelFormat extends XmlFormat<AclModel> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("id", "type");

    public AclModelFormat() {
        super(AclModel.class);
    }

    @Override
    public AclModel newInstance(XmlFormat.InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        final String id = in.getAttribute(String.class, "id");
        final Acl.Type type = in.getAttribute(Acl.Type.class, "type");

        final Acl acl = new Acl(id, type);
        final List<AclCommand> commands = new ArrayList<>();
        // Children are consumed in document order and appended, so the command list keeps the
        // order they were written in, with rules and remarks interleaved.
        while (in.hasNextElement()) {
            final String elementName = in.getNextElementName();
            if (elementName.equals("rule")) {
                commands.add(in.getNextElement(AclRule.class, "rule", null, null));
            } else if (elementName.equals("remark")) {
                commands.add(in.getNextElement(AclRemark.class, "remark", null, null));
            } else {
                // Any child name other than rule or remark ends the read with an exception instead
                // of being skipped.
                throw new XMLStreamException("unhandled element: " + in.getNextElementName());
            }
        }
        return new AclModel(acl, commands);
    }

    @Override
    public void write(XmlFormat.OutputElement out, AclModel model) throws XMLStreamException {
        out.setAttribute(String.class, "id", model.getAcl().getId());
        out.setAttribute(Acl.Type.class, "type", model.getAcl().getType());

        for (AclCommand command : model.getAclCommands()) {
            // Commands that are neither AclRule nor AclRemark match no branch and are left out of
            // the output, so they do not come back on a later read.
            if (command instanceof AclRule) {
                out.addElement(AclRule.class, "rule", command);
            } else if (command instanceof AclRemark) {
                out.addElement(AclRemark.class, "remark", command);
            }
        }
    }

}
