/*
 * Describes a kind of cost that can be hidden and has a default limit, and can derive a companion
 * limit cost type from itself. The derived type points back through costTypeId and has limit set
 * to true.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.roster.RosterTextUtils;

public class CostType extends BaseType implements IQueryField, IModifierField {

    @Attribute(required = false)
    private boolean hidden;
    @Attribute(required = false)
    private double defaultCostLimit;

    /**
     * Set only on limit types built by getCostLimit, and null on ordinary cost types.
     */
    private String costTypeId;
    private boolean limit;

    public CostType() {
        this(false);
    }

    /**
     * Only setDefaults true sets defaultCostLimit to -1. Otherwise it keeps the double default of
     * 0.0.
     */
    public CostType(boolean setDefaults) {
        // Call through
        super(setDefaults);

        // Set default data
        if (setDefaults) {
            defaultCostLimit = -1d;
        }
    }

    /**
     * The copy carries over hidden and defaultCostLimit but not costTypeId or limit.
     */
    @Override
    public CostType copy(boolean retainIdentity, boolean omitChildren) {
        CostType output = new CostType();

        super.copyToBaseType(output, retainIdentity, omitChildren, null);

        // Set scalar fields
        output.setHidden(hidden);
        output.setDefaultCostLimit(defaultCostLimit);

        return output;
    }

    /**
     * Builds a new limit type on every call; the result is not cached. The id comes from
     * RosterTextUtils.qualifyName with "limit" and this id, and a type named "Points" yields
     * "Points limit". hidden is inherited, and defaultCostLimit stays 0.0 because setDefaults is
     * false.
     */
    public CostType getCostLimit() {
        CostType limit = new CostType(false);
        limit.setId(RosterTextUtils.qualifyName("limit", getId()));
        limit.setName(getName() + " limit");
        limit.setCostTypeId(getId());
        limit.setLimit(true);
        limit.setHidden(hidden);

        return limit;
    }

    public String getCostTypeId() {
        return costTypeId;
    }

    @Override
    public Modifier.DataType getDataType() {
        // Always NUMBER, so cost types are modified as numbers.
        return Modifier.DataType.NUMBER;
    }

    public double getDefaultCostLimit() {
        return defaultCostLimit;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLimit() {
        return limit;
    }

    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId;
    }

    public void setDefaultCostLimit(double defaultCostLimit) {
        this.defaultCostLimit = defaultCostLimit;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setLimit(boolean limit) {
        this.limit = limit;
    }
}
