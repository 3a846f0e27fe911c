/*
 * A typed, named value whose text content holds the value, which the XML may omit. copy duplicates
 * the name, type id and value, and the type constructor takes both the id and the name from a
 * CharacteristicType.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Text;

public class Characteristic extends BaseValue {

    // text
    @Text(required = false)
    private String value;

    public Characteristic() {
    }

    public Characteristic copy() {
        Characteristic target = new Characteristic();

        // base value
        super.copyToBaseValue(target);

        // text
        target.setValue(value);

        return target;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Characteristic(CharacteristicType characteristicType) {
        super(characteristicType);
        setName(characteristicType.getName());
    }
}
