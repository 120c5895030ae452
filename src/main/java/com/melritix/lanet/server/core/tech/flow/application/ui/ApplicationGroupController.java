/*
 * Keeps three views of the application groups in step: the group map passed in, the
 * ApplicationGroupTree shown in the UI, and a per-type index of group names. The mutating methods
 * read a group's current definition, build a replacement ApplicationGroupDefinition rather than
 * changing one in place, then write it to the map and update the tree to match. The name index is
 * built from the map's keys in the constructor, kept current by add, remove and edit, and read by
 * isNameInUse so dialogs can reject duplicate names. Methods that take a group node do nothing
 * when its user object is not an ApplicationGroupDefinition.
 */
package com.melritix.lanet.server.core.tech.flow.application.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.application.ui.model.ApplicationGroupTree;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinitionIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public class ApplicationGroupController {
    private ApplicationGroupTree tree;

    /**
     * Stored as given, not copied, so every put and remove here also changes the caller's map.
     */
    private Map<ApplicationGroupKey, ApplicationGroupDefinition> def;
    /**
     * Maps a key type to the names of its groups; names are appended without a duplicate check, so
     * one name may appear more than once in a list.
     */
    private Map<String, List<String>> typeToGroupNameMap;

    public ApplicationGroupController(Map<ApplicationGroupKey, ApplicationGroupDefinition> def, ApplicationGroupTree tree) {
        ValidationUtils.checkNull(def);
        ValidationUtils.checkNull(tree);
        this.def = def;
        this.tree = tree;
        this.typeToGroupNameMap = new HashMap<String, List<String>>();

        // Fill out the map
        for (ApplicationGroupKey key : def.keySet()) {
            // computeIfAbsent creates the list the first time a type is seen, so each type present
            // in the map gets exactly one list.
            this.typeToGroupNameMap.computeIfAbsent(key.getType(), k -> new ArrayList<>()).add(key.getApplicationGroupName());
        }
    }

    public void addApplicationGroup(ApplicationGroupDefinition applicationGroupDefinition) {
        ValidationUtils.checkNull(applicationGroupDefinition);

        ApplicationGroupKey key = applicationGroupDefinition.getKey();
        // Map first, then tree, then name index; a key already in the map is replaced there, but
        // its name is still appended to the index again.
        this.def.put(key, applicationGroupDefinition);
        this.tree.addApplicationGroup(applicationGroupDefinition);

        this.typeToGroupNameMap.computeIfAbsent(key.getType(), k -> new ArrayList<>()).add(key.getApplicationGroupName());
    }

    public void removeApplicationGroup(DefaultMutableTreeNode applicationGroupDefinition) {
        ValidationUtils.checkNull(applicationGroupDefinition);

        Object userObject = applicationGroupDefinition.getUserObject();
        if (userObject instanceof ApplicationGroupDefinition) {
            ApplicationGroupKey key = ((ApplicationGroupDefinition) userObject).getKey();
            this.def.remove(key);
            this.tree.removeApplicationGroup(applicationGroupDefinition);

            if (this.typeToGroupNameMap.containsKey(key.getType())) {
                // List.remove(Object) drops only the first equal name, so if a name is listed
                // twice one entry stays and the name still counts as in use.
                this.typeToGroupNameMap.get(key.getType()).remove(key.getApplicationGroupName());
            }
        }
    }

    public void editApplicationGroup(DefaultMutableTreeNode oldGroupDefinition, ApplicationGroupDefinition newGroupDefinition) {
        ValidationUtils.checkNull(oldGroupDefinition);
        ValidationUtils.checkNull(newGroupDefinition);

        Object userObject = oldGroupDefinition.getUserObject();
        if (userObject instanceof ApplicationGroupDefinition) {
            ApplicationGroupKey oldKey = ((ApplicationGroupDefinition) userObject).getKey();
            // The old key is removed before the new one is put, so when the two keys are equal the
            // map still ends up holding the new definition.
            this.def.remove(oldKey);

            ApplicationGroupKey newKey = newGroupDefinition.getKey();
            this.def.put(newKey, newGroupDefinition);
            this.tree.replaceApplicationGroup(oldGroupDefinition, newGroupDefinition);

            // The old name leaves the index and the new one is added, e.g. renaming "Web" to
            // "Web2" under the same type leaves "Web2" in that type's list in place of "Web".
            if (this.typeToGroupNameMap.containsKey(oldKey.getType())) {
                this.typeToGroupNameMap.get(oldKey.getType()).remove(oldKey.getApplicationGroupName());
            }
            this.typeToGroupNameMap.computeIfAbsent(newKey.getType(), k -> new ArrayList<>()).add(newKey.getApplicationGroupName());
        }
    }

    public void addDefinition(DefaultMutableTreeNode applicationGroupDefinitionNode, ApplicationDefinition<?> definition) {
        ValidationUtils.checkNull(applicationGroupDefinitionNode);
        ValidationUtils.checkNull(definition);

        Object userObject = applicationGroupDefinitionNode.getUserObject();
        if (userObject instanceof ApplicationGroupDefinition) {
            // The definition is read from the map by key rather than taken from the node, and its
            // list is copied so the stored definition is never changed in place.
            ApplicationGroupDefinition applicationGroupDefinition = this.def.get(((ApplicationGroupDefinition) userObject).getKey());
            List<ApplicationDefinition<?>> currentDefinitions = new ArrayList<ApplicationDefinition<?>>(applicationGroupDefinition.getDefinitions());

            // If a definition with the same identifier exists, no need to add it again.
            boolean alreadyExists = false;
            // Identifier equality decides whether the model already holds this definition; a match
            // makes the whole call change nothing.
            for (ApplicationDefinition<?> existingDefinition : currentDefinitions) {
                if (existingDefinition.getIdentifier().equals(definition.getIdentifier())) {
                    alreadyExists = true;
                    break;
                }
            }

            // Don't add a tree node if a definition with the same value already exists
            boolean uiAdded = false;
            // Value equality only decides the tree: when a definition with a different identifier
            // but the same value is already present, the new one joins the model but no second
            // node is drawn.
            for (ApplicationDefinition<?> existingDefinition : currentDefinitions) {
                if (existingDefinition.getValue().equals(definition.getValue())) {
                    uiAdded = true;
                    break;
                }
            }

            if (!alreadyExists) {
                currentDefinitions.add(definition);
                ApplicationGroupDefinition newDef = new ApplicationGroupDefinition(
                                                                                           applicationGroupDefinition.getKey(),
                                                                                           currentDefinitions,
                                                                                           applicationGroupDefinition.getThresholds(),
                                                                                           applicationGroupDefinition.isBusinessCritical());
                this.def.put(applicationGroupDefinition.getKey(), newDef);

                // The node's user object is swapped as well, so later calls that read the key from
                // this node see the updated definition.
                applicationGroupDefinitionNode.setUserObject(newDef);
                if (!uiAdded) {
                    this.tree.addDefinition(applicationGroupDefinitionNode, definition);
                }
            }
        }
    }

    /**
     * Expand an ApplicationDefinition regardless of its type
     * We do this to match an application with its SNMP counterparts (ex: custom, nbar, iana)
     *
     * @param definition the definition to expand
     * @return A list of definitions containing Custom, NBAR and IANA variants of an application definition
     */
    private List<ApplicationDefinition<?>> expandDefinition(ApplicationDefinition<?> definition) {
        ValidationUtils.checkNull(definition);
        List<ApplicationDefinition<?>> expandedDefinitions = new ArrayList<ApplicationDefinition<?>>();

        // Each variant keeps the value, thresholds and threshold flag and differs only in element
        // type and identifier prefix, e.g. value X yields identifiers "(Custom) X", "(NBAR) X" and
        // "(IANA) X".
        expandedDefinitions.add(new ApplicationDefinition(
                                                                  SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM,
                                                                  definition.getValue(),
                                                                  definition.getThresholds(),
                                                                  definition.isUseDefinedThresholds(),
                                                                  new ApplicationDefinitionIdentifier("(Custom) " + definition.getValue().toString())));

        expandedDefinitions.add(new ApplicationDefinition(
                                                                  SnmpInfoElements.LIVEACTION_APPLICATION_NBAR,
                                                                  definition.getValue(),
                                                                  definition.getThresholds(),
                                                                  definition.isUseDefinedThresholds(),
                                                                  new ApplicationDefinitionIdentifier("(NBAR) " + definition.getValue().toString())));

        expandedDefinitions.add(new ApplicationDefinition(
                                                                  SnmpInfoElements.LIVEACTION_APPLICATION_IANA,
                                                                  definition.getValue(),
                                                                  definition.getThresholds(),
                                                                  definition.isUseDefinedThresholds(),
                                                                  new ApplicationDefinitionIdentifier("(IANA) " + definition.getValue().toString())));

        return expandedDefinitions;
    }

    public void removeDefinition(DefaultMutableTreeNode applicationGroupDefinitionNode, DefaultMutableTreeNode definition) {
        // The definition node must be non-null, while a null group node returns without change.
        ValidationUtils.checkNull(definition);

        if (applicationGroupDefinitionNode == null) {
            return;
        }

        Object userObject = applicationGroupDefinitionNode.getUserObject();
        if (userObject instanceof ApplicationGroupDefinition) {
            ApplicationGroupDefinition applicationGroupDefinition = this.def.get(((ApplicationGroupDefinition) userObject).getKey());
            List<ApplicationDefinition<?>> currentDefinitions = new ArrayList<ApplicationDefinition<?>>(applicationGroupDefinition.getDefinitions());

            Object applicationDefinition = definition.getUserObject();
            if (applicationDefinition instanceof ApplicationDefinition<?>) {
                // Removal works through all three variants, so selecting any one removes every
                // stored definition that equals one of them under ApplicationDefinition.equals.
                List<ApplicationDefinition<?>> expandedDefinitions = this.expandDefinition((ApplicationDefinition<?>) applicationDefinition);
                for (ApplicationDefinition<?> tempDef : expandedDefinitions) {
                    // List.remove drops at most one equal element per variant from the copied
                    // list.
                    currentDefinitions.remove(tempDef);
                }

                ApplicationGroupDefinition newDef = new ApplicationGroupDefinition(
                                                                                           applicationGroupDefinition.getKey(),
                                                                                           currentDefinitions,
                                                                                           applicationGroupDefinition.getThresholds(),
                                                                                           applicationGroupDefinition.isBusinessCritical());
                this.def.put(applicationGroupDefinition.getKey(), newDef);

                // The node is given the new definition so it matches the map before the tree is
                // updated.
                applicationGroupDefinitionNode.setUserObject(newDef);

                // After the model is updated, each child's definition is compared with each
                // variant and matching children are passed to the tree for removal.
                for (ApplicationDefinition<?> tempDef : expandedDefinitions) {
                    for (int i = 0; i < applicationGroupDefinitionNode.getChildCount(); i++) {
                        DefaultMutableTreeNode child = (DefaultMutableTreeNode) applicationGroupDefinitionNode.getChildAt(i);
                        // Children of a group node are expected to hold ApplicationDefinition user
                        // objects.
                        ApplicationDefinition childDef = (ApplicationDefinition) child.getUserObject();
                        if (childDef.equals(tempDef)) {
                            this.tree.removeDefinition(applicationGroupDefinitionNode, child);
                        }
                    }
                }
            }
        }
    }

    public void moveDefinitionUp(DefaultMutableTreeNode applicationGroupDefinitionNode) {
        // A null node returns without change.
        if (applicationGroupDefinitionNode == null) {
            return;
        }

        Object userObject = applicationGroupDefinitionNode.getUserObject();
        if (userObject instanceof ApplicationGroupDefinition) {
            ApplicationGroupDefinition applicationGroupDefinition = this.def.get(((ApplicationGroupDefinition) userObject).getKey());
            List<ApplicationDefinition<?>> currentDefinitions = new ArrayList<ApplicationDefinition<?>>(applicationGroupDefinition.getDefinitions());

            ApplicationGroupDefinition newDef = new ApplicationGroupDefinition(
                                                                                           applicationGroupDefinition.getKey(),
                                                                                           currentDefinitions,
                                                                                           applicationGroupDefinition.getThresholds(),
                                                                                           applicationGroupDefinition.isBusinessCritical());
            this.def.put(applicationGroupDefinition.getKey(), newDef);
        }
    }

    public Map<ApplicationGroupKey, ApplicationGroupDefinition> getDef() {
        // Returns a read-only view, not a copy, so it reflects later changes made through this
        // controller.
        return Collections.unmodifiableMap(this.def);
    }

    public boolean isNameInUse(String name, String type) {
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkEmptyString(type);

        // A type with no groups has no list and yields false; otherwise the match is exact and
        // case-sensitive, e.g. "web" does not clash with "Web".
        List<String> names = this.typeToGroupNameMap.get(type);
        return (names != null) && names.contains(name);
    }
}
