/*
 * Holds one Acl together with its ordered list of AclCommand entries and offers edits that keep
 * that order: append, prepend, replace by index, remove by equality, and swap with a neighbour.
 * Every mutator works directly on the single list that getCommands returns, so a caller holding
 * that list sees each change. copyOf yields a second model that refers to the same Acl and command
 * objects but owns a new list, so reordering the copy leaves the source list untouched. Equality
 * and hash code depend on the Acl and on the whole command sequence, order included.
 */
package com.melritix.lanet.commons.core.acl.model;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AclModel {
    private Acl acl;

    private List<AclCommand> commands;

    /**
     * The acl field stays null until setAcl is called or copyOf assigns it, so getAcl can return
     * null on a model built here.
     */
    public AclModel() {
        this.commands = new ArrayList<>();
    }

    public AclModel(Acl acl, List<AclCommand> commands) {
        if (acl == null) {
            throw new IllegalArgumentException("acl is null");
        }
        if (commands == null) {
            throw new IllegalArgumentException("commands are null");
        }
        this.acl = acl;
        // The given list is stored by reference, not copied, so edits made through this model
        // change the caller's list and the reverse.
        this.commands = commands;
    }

    public AclModel copyOf() {
        AclModel m = new AclModel();

        m.acl = this.acl;
        // addAll copies references into the fresh list created by the no-argument constructor, so
        // the two models share AclCommand objects but not list structure.
        m.commands.addAll(this.commands);

        return m;
    }

    public Acl getAcl() {
        return acl;
    }

    public void setAcl(Acl acl) {
        if (acl == null) {
            throw new IllegalArgumentException("acl is null");
        }

        this.acl = acl;
    }

    public List<AclCommand> getCommands() {
        return commands;
    }

    public void addCommand(AclCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }
        commands.add(command);
    }

    /**
     * Only negative indexes are rejected here; an index at or past the size reaches List.set,
     * which throws IndexOutOfBoundsException instead.
     */
    public void replaceCommand(int index, AclCommand dest) {
        if (index < 0) {
            throw new IllegalArgumentException("cannot find source command at index: " + index + " to replace");
        }
        commands.set(index, dest);
    }

    public void prependCommand(AclCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }
        commands.add(0, command);
    }

    public void removeCommand(AclCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }

        // List.remove drops only the first element equal to command, so when duplicates exist the
        // later copies stay in place; an absent command raises IllegalArgumentException.
        if (!commands.remove(command)) {
            throw new IllegalArgumentException("command does not exist in ACL");
        }
    }

    public void moveCommandDown(int index) {
        if (index < 0 || index >= commands.size()) {
            throw new IllegalArgumentException("cannot find source command to move down: " + index);
        }
        // Moving the last command down does nothing instead of failing; with 3 commands, index 2
        // returns here, while index 3 was already rejected by the range check.
        if (index == (commands.size() - 1)) { // Fail-safe
            return;
        }
        Collections.swap(commands, index, index + 1);
    }

    public void moveCommandUp(int index) {
        if (index < 0 || index >= commands.size()) {
            throw new IllegalArgumentException("cannot find source command to move up: " + index);
        }
        // Moving the first command up does nothing; with 3 commands, index 0 returns here and
        // index 1 swaps with index 0.
        if (index == 0) { // Fail-safe
            return;
        }
        Collections.swap(commands, index, index - 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AclModel)) {
            return false;
        }
        AclModel m = (AclModel) obj;
        return Objects.equals(acl, m.acl) && Objects.equals(commands, m.commands);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with XOR; models that are equal get equal values because equals
        // compares exactly these two fields.
        return Objects.hashCode(acl) ^ Objects.hashCode(commands);
    }
}
