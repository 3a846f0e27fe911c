/*
 * A filtered query plus a comparison type, stored as the id of a Type constant in a required XML
 * attribute. A new condition starts as equal-to with a value of 0.0, while a loaded one takes both
 * from the file. copy delegates to copyToBaseFilteredQuery and then sets the type.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class Condition extends BaseFilteredQuery {

    // attributes
    @Attribute
    private String type;

    public Condition() {
        this(false);
    }

    /**
     * Plain copy: no data index, not full, no link.
     */
    public Condition copy() {
        return copy(null, false, null);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Condition(boolean isNew) {
        super(isNew);
        if (isNew) {
            this.type = Type.EQUAL_TO.getId();
            setValue(0.0);
        }
    }

    /**
     * Copying for a link needs a data index, and without one this throws IllegalArgumentException;
     * with no link, dataIndex may be null, as copy() passes it.
     */
    public Condition copy(CatalogueBuilder dataIndex, boolean fullCopy, ILink forLink) {
        if (forLink != null && dataIndex == null) {
            throw new IllegalArgumentException();
        }

        Condition target = new Condition();
        super.copyToBaseFilteredQuery(dataIndex, target, fullCopy, forLink);
        target.setType(type);

        return target;
    }

    /**
     * The ids are the strings stored in the type attribute; fromId maps them back and gives null
     * for empty or unknown ids.
     */
    public enum Type implements INamed {
        LESS_THAN("lessThan", "Less Than"),
        GREATER_THAN("greaterThan", "Greater Than"),
        EQUAL_TO("equalTo", "Equal To"),
        NOT_EQUAL_TO("notEqualTo", "Not Equal To"),
        AT_LEAST("atLeast", "At Least"),
        AT_MOST("atMost", "At Most"),
        INSTANCE_OF("instanceOf", "Instance Of"),
        NOT_INSTANCE_OF("notInstanceOf", "Not Instance Of");

        private String id;
        private String displayName;

        Type(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public static Condition.Type fromId(String typeId) {
            if (RosterTextUtils.isEmpty(typeId)) {
                return null;
            }

            for (Condition.Type type : values()) {
                if (type.getId().equals(typeId)) {
                    return type;
                }
            }

            return null;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return displayName;
        }
    }
}
