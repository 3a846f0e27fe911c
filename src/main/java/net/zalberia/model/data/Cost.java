/*
 * Numeric cost on BaseValue with a value and a hidden flag. Built from a CostType, it takes that
 * type's name and hidden flag and leaves value at 0.0.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

public class Cost extends BaseValue {

    public Cost() {
        // Call through
        super();
    }

    public Cost(CostType costType) {
        // Call through
        super(costType);

        setName(costType.getName());
        setHidden(costType.isHidden());
    }

    @Attribute(required = false)
    private double value;
    private boolean hidden;

    public Cost copy() {
        Cost output = new Cost();

        // Base fields are copied first, then value and hidden.
        super.copyToBaseValue(output);

        // Set scalar fields
        output.setValue(value);
        output.setHidden(hidden);

        return output;
    }

    public double getValue() {
        return value;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
