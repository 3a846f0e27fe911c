/*
 * A characteristic type that modifiers can address, always reporting a string data type; its copy
 * runs only the base type copy, with no cost merging.
 */
package net.zalberia.model.data;

public class CharacteristicType extends BaseType implements IModifierField {

    public CharacteristicType() {
        this(false);
    }

    @Override
    public Modifier.DataType getDataType() {
        return Modifier.DataType.STRING;
    }

    public CharacteristicType(boolean isNew) {
        super(isNew);
    }

    @Override
    public CharacteristicType copy(boolean fullCopy, boolean forExport) {
        CharacteristicType target = new CharacteristicType(false);
        super.copyToBaseType(target, fullCopy, forExport, null);
        return target;
    }
}
