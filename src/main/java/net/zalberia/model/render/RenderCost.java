/*
 * Holds a cost's name and formatted value for output, built either from a Cost or from a plain
 * name and number.
 */
package net.zalberia.model.render;

import java.io.Serializable;

import net.zalberia.model.data.Cost;
import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

public class RenderCost implements Serializable, INamed {
    private String name;
    private String value;

    private RenderRoster renderRoster;

    public RenderCost(RenderRoster renderRoster, Cost cost) {
        this.renderRoster = renderRoster;
        this.name = RosterTextUtils.emptyToNull(cost.getName());

        // A zero cost leaves value null, so it shows as absent rather than as a formatted zero.
        if (cost.getValue() != 0d) {
            value = RosterTextUtils.formatNumber(cost.getValue());
        }
    }

    /**
     * Unlike the Cost constructor, this one formats any value, zero included.
     */
    public RenderCost(RenderRoster renderRoster, String name, double value) {
        this.renderRoster = renderRoster;
        this.name = RosterTextUtils.emptyToNull(name);
        this.value = RosterTextUtils.formatNumber(value);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
