/*
 * Immutable ACL remark holding free text, rendered as a CLI remark line whose form depends on
 * whether the owning Acl is numbered or named. Equality and hashing follow the text alone; the
 * port-naming flag plays no part in rendering.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AclRemark implements AclCommand {

    private final String text;

    /**
     * Null text is refused so rendering never produces the word null.
     */
    public AclRemark(String text) {
        if (text == null)
            throw new IllegalArgumentException("text is null");

        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "AclRemark[text=" + text + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AclRemark)) {
            return false;
        }
        AclRemark ar = (AclRemark)o;
        return Objects.equals(text, ar.text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String getCliCommandString(Acl acl, boolean usePortNames) {
        // Numbered ACLs need the ACL id in the line, while named ACLs get a bare remark line.
        switch (acl.getType()) {
            case NUMBERED_STANDARD:
            case NUMBERED_EXTENDED:
                return makeNumberedAclCommand(acl.getId());
            case NAMED_STANDARD:
            case NAMED_EXTENDED:
                return makeNamedAclCommand();
            default:
                // Any other ACL type has no remark form here and fails with a RuntimeException
                // naming that type.
                throw new RuntimeException("unhandled acl type: " + acl.getType());
        }
    }

    /**
     * For id 10 and text "uplink", this builds "access-list 10 remark uplink".
     */
    private String makeNumberedAclCommand(String id) {
        return "access-list " + id + " remark " + getText();
    }

    private String makeNamedAclCommand() {
        return "remark " + getText();
    }

}
