/*
 * Base for named values tied to a type through typeId, both of them required XML attributes.
 * copyToBaseValue rejects a null target with IllegalArgumentException and copies the two fields.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

public abstract class BaseValue extends BaseElement implements INamed {

    // attributes
    @Attribute
    private String name;
    @Attribute
    private String typeId;

    public BaseValue() { }

    protected void copyToBaseValue(BaseValue target) {
        if(target == null) {
            throw new IllegalArgumentException();
        }

        target.setName(name);
        target.setTypeId(typeId);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    /**
     * Takes the given type's id as typeId and leaves the name for the subclass to set, as
     * Characteristic does.
     */
    public BaseValue(BaseType type) {
        this();
        this.typeId = type.getId();
    }
}
