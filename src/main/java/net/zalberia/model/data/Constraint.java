/*
 * Models a min or max numeric limit with its own id, built on BaseQuery's query data and exposed
 * as a numeric modifier field. A copy either keeps the id or receives one from
 * RosterTextUtils.generateUuid, depending on the link and identity flags.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.roster.RosterTextUtils;

public class Constraint extends BaseQuery implements IModifierField {

    @Attribute
    private String id;
    @Attribute
    private String type;


    public Constraint() {
        this(false);
    }

    /**
     * With setDefaults true the constraint gets a generated id, type MAX and value -1. Otherwise
     * id and type stay null.
     */
    public Constraint(boolean setDefaults) {
        // Call through
        super(setDefaults);

        // Set default data
        if (setDefaults) {
            id = RosterTextUtils.generateUuid();
            type = Type.MAX.getId();
            setValue(-1d);
        }
    }

    public Constraint copy() {
        // Neither flag is set here, so this copy always gets a newly generated id.
        return copy(false, null);
    }

    public Constraint copy(boolean retainIdentity, ILink parentLink) {
        Constraint result = new Constraint();

        super.copyToBaseQuery(result, retainIdentity, parentLink);

        // Set identity
        if (parentLink != null || retainIdentity) {
            result.setId(id);
        } else {
            result.setId(RosterTextUtils.generateUuid());
        }

        // Set scalar fields
        result.setType(type);

        return result;
    }

    @Override
    public Modifier.DataType getDataType() {
        // Always NUMBER, so modifiers aimed at a constraint treat it as a number.
        return Modifier.DataType.NUMBER;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getName() {
        // Fixed display name, the same for every constraint.
        return "Constraint";
    }

    // Static entities

    public enum Type implements INamed {
        MIN("min", "Minimum"),
        MAX("max", "Maximum");

        private String id, name;

        Type(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Exact-match scan over MIN and MAX; an empty or unknown id returns null.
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
