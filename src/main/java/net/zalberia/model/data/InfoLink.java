/*
 * An info entry that refers to a rule, profile or info group by target id and type, copied through
 * BaseInfo. Every copy overload ends in the five-argument one, which copies the base info and then
 * sets the target id and type unchanged.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class InfoLink extends BaseInfo implements ILink {

    @Attribute
    private String targetId;
    @Attribute
    private String type;

    public InfoLink() {
        this(false);
    }

    /**
     * Only setDefaults true sets the type to RULE; otherwise type stays null.
     */
    public InfoLink(boolean setDefaults) {
        // Call through
        super(setDefaults);

        // Set default data
        if (setDefaults) {
            type = Type.RULE.getId();
        }
    }

    public InfoLink copy(CatalogueBuilder catalogueBuilder, ILink parentLink, boolean asInfoLink) {
        // Never retains identity and never omits children.
        return copy(catalogueBuilder, false, false, parentLink, asInfoLink);
    }

    public InfoLink copy(CatalogueBuilder catalogueBuilder, boolean retainIdentity, boolean omitChildren, ILink parentLink, boolean asInfoLink) {
        InfoLink output = new InfoLink();

        // omitChildren is only passed on to the base copy; nothing in this method depends on it.
        super.copyToBaseInfo(catalogueBuilder, output, retainIdentity, omitChildren, parentLink, asInfoLink);

        // Set scalar fields
        output.setTargetId(targetId);
        output.setType(type);

        return output;
    }

    @Override
    public InfoLink copy(boolean retainIdentity, boolean omitChildren) {
        // Passes no builder or parent link, with asInfoLink false.
        return copy(null, retainIdentity, omitChildren, null, false);
    }

    @Override
    public String getTargetId() {
        return targetId;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    // Static entities

    public enum Type implements ILinkType {
        RULE("rule", "Rule"),
        PROFILE("profile", "Profile"),
        INFO_GROUP("infoGroup", "Info Group");

        private String id, name;

        /**
         * Exact-match lookup: "infoGroup" gives INFO_GROUP, and an empty or unknown id gives null.
         */
        public static Type fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) return null;

            for (Type type : values()) {
                if (type.getId().equals(id)) return type;
            }
            return null;
        }

        Type(String id, String name) {
            this.id = id;
            this.name = name;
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
}
