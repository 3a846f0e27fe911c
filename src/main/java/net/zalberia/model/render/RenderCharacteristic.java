/*
 * Turns a profile characteristic into a display name and value, reformatting values that are
 * numeric strings.
 */
package net.zalberia.model.render;

import java.io.Serializable;

import net.zalberia.model.data.Characteristic;
import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

public class RenderCharacteristic implements Serializable, INamed {
    private String name;
    private String value;

    private Characteristic characteristic;
    private RenderRoster renderRoster;

    public RenderCharacteristic(RenderRoster renderRoster, Characteristic characteristic) {
        this.characteristic = characteristic;
        this.renderRoster = renderRoster;
        this.name = RosterTextUtils.emptyToNull(characteristic.getName());

        // Format the 'value' if we can
        value = characteristic.getValue();
        // Numeric strings are parsed and re-emitted through formatNumber so numbers share one
        // display format; any other value keeps its text, with empty turned into null.
        if (RosterTextUtils.isDecimalString(value)) {
            value = RosterTextUtils.formatNumber(Double.parseDouble(value));
        }
        else {
            value = RosterTextUtils.emptyToNull(characteristic.getValue());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
