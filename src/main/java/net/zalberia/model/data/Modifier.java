/*
 * Describes a single change to an entry as a field id, an operation type id and a value, all kept
 * as strings for Simple XML attributes. Nested enums list the allowed operation ids for each data
 * type (category, boolean, number, string) and the data types themselves, and each lookup by id
 * scans the constants. Copying hands the base modifier data to BaseModifier and then copies the
 * three strings unchanged.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class Modifier extends BaseModifier {

    @Attribute
    private String type;
    @Attribute
    private String field;
    /**
     * Held as text whatever the target's data type, so numbers appear as strings such as "0.0".
     */
    @Attribute
    private String value;

    public Modifier() {
        this(false);
    }

    /**
     * Without setDefaults, field, type and value all stay null.
     */
    public Modifier(boolean setDefaults) {
        // Set default data
        if (setDefaults) setup();
    }

    /**
     * The defaults pair the NAME field with the string SET operation and the value "0.0".
     */
    private void setup() {
        // Set default data
        field = BaseData.ModifierField.NAME.getId();
        type = StringModifierType.SET.getId();
        value = "0.0";
    }

    public Modifier copy() {
        // No builder, identity not retained and no parent link.
        return copy(null, false, null);
    }

    public Modifier copy(CatalogueBuilder catalogueBuilder, boolean retainIdentity, ILink parentLink) {
        Modifier output = new Modifier();

        // Base data is copied first, then field, type and value, which the copy keeps as they are.
        super.copyToBaseModifier(catalogueBuilder, output, retainIdentity, parentLink);

        // Set scalar fields
        output.setType(type);
        output.setField(field);
        output.setValue(value);

        return output;
    }

    public String getField() {
        return field;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // Static entities

    public enum CategoryModifierType implements IModifierType {
        /**
         * Operations for category targets, with hyphenated ids such as "set-primary".
         */
        ADD("add", "Add"),
        REMOVE("remove", "Remove"),
        SET_PRIMARY("set-primary", "Set Primary"),
        UNSET_PRIMARY("unset-primary", "Unset Primary");

        private String id, name;

        CategoryModifierType(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Linear, case-sensitive scan; an empty or unknown id returns null.
         */
        public static CategoryModifierType fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) return null;

            for (CategoryModifierType type : values()) {
                if (type.getId().equals(id)) return type;
            }
            return null;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public enum BooleanModifierType implements IModifierType {
        /**
         * Booleans support only the set operation.
         */
        SET("set", "Set");

        private String id, name;

        BooleanModifierType(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public static BooleanModifierType fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) return null;

            for (BooleanModifierType type : values()) {
                if (type.getId().equals(id)) return type;
            }
            return null;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Number operations share the ids increment, decrement and set with StringModifierType, so an
     * id alone does not tell which enum it came from.
     */
    public enum NumberModifierType implements IModifierType {
        INCREMENT("increment", "Increment"),
        DECREMENT("decrement", "Decrement"),
        SET("set", "Set");

        private String id, name;

        NumberModifierType(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public static NumberModifierType fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) return null;

            for (NumberModifierType type : values()) {
                if (type.getId().equals(id)) return type;
            }
            return null;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Strings also allow append, which the number enum lacks.
     */
    public enum StringModifierType implements IModifierType {
        INCREMENT("increment", "Increment"),
        DECREMENT("decrement", "Decrement"),
        SET("set", "Set"),
        APPEND("append", "Append");

        private String id, name;

        StringModifierType(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public static StringModifierType fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) return null;

            for (StringModifierType type : values()) {
                if (type.getId().equals(id)) return type;
            }
            return null;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Data types a modifier field can report. Unlike the operation enums, each has an id but no
     * display name.
     */
    public enum DataType {
        STRING("string"),
        NUMBER("number"),
        BOOLEAN("boolean"),
        CATEGORY("category");

        private String id;

        DataType(String id) {
            this.id = id;
        }

        /**
         * Same lookup rule as the other enums: "number" gives NUMBER, and an empty or unknown id
         * gives null.
         */
        public static DataType fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) return null;

            for (DataType type : values()) {
                if (type.getId().equals(id)) return type;
            }
            return null;
        }

        public String getId() {
            return id;
        }
    }
}
