/*
 * Holds a boolean grouping of Condition objects and nested ConditionGroup objects, combined by an
 * and/or type id and mapped to XML through Simple XML annotations. Copying walks the tree
 * recursively: base logic data first, then the type, then each condition and each child group. All
 * of them share the same builder, identity flag and parent link.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class ConditionGroup extends BaseLogic {

    /**
     * Stores the id string of a Type value, such as "and", not the enum itself. It stays null
     * unless it is set or defaulted.
     */
    @Attribute
    private String type;
    @ElementList(required = false)
    private ArrayList<Condition> conditions;
    @ElementList(required = false)
    private ArrayList<ConditionGroup> conditionGroups;

    public ConditionGroup() {
        this(false);
    }

    /**
     * Only setDefaults true fills in the AND type, but both lists are created either way, so copy
     * and the getters start with non-null lists.
     */
    public ConditionGroup(boolean setDefaults) {
        // Set default data
        if (setDefaults) {
            type = Type.AND.getId();
        }

        // Initialize array lists
        conditions = new ArrayList<>(0);
        conditionGroups = new ArrayList<>(0);
    }

    public ConditionGroup copy() {
        // Plain copy with no builder, identity not retained and no parent link.
        return copy(null, false, null);
    }

    public ConditionGroup copy(CatalogueBuilder catalogueBuilder, boolean retainIdentity, ILink parentLink) {
        ConditionGroup result = new ConditionGroup();

        super.copyToBaseLogic(result);

        // Set scalar fields
        result.setType(type);

        // Populate collection fields
        for (Condition condition : conditions) {
            result.getConditions().add(condition.copy(catalogueBuilder, retainIdentity, parentLink));
        }

        for (ConditionGroup childConditionGroup : conditionGroups) {
            // Recursion: each nested group copies its own conditions and groups, so the whole
            // subtree is duplicated.
            result.getConditionGroups().add(childConditionGroup.copy(catalogueBuilder, retainIdentity, parentLink));
        }

        return result;
    }

    /**
     * Returns the live list, so adding to it changes this group.
     */
    public List<ConditionGroup> getConditionGroups() {
        return conditionGroups;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Static entities

    public enum Type implements INamed {
        AND("and", "And"),
        OR("or", "Or");

        private String id, name;

        Type(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Linear, case-sensitive match on the id. "and" gives AND, while "AND", an empty id or any
         * unmatched id gives null.
         */
        public static Type fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) return null;

            for (Type type : values()) {
                if (type.getId().equals(id)) return type;
            }
            return null;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
