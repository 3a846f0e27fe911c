package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Render option deciding which costs appear. The id is the lookup key and the name is the display
 * label.
 */
public enum RenderConstants$CostRenderOptions implements INamed {
    ALL_COSTS("all-costs", "All costs"),
    ROOT_COSTS("root-costs", "Root costs"),
    NO_COSTS("no-costs", "No costs");

    private final String id;
    private final String name;

    RenderConstants$CostRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or an unrecognised one, yields ALL_COSTS, so this lookup never returns
     * null. Ids must match exactly, including case.
     */
    public static RenderConstants$CostRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return ALL_COSTS;
        }
        for (RenderConstants$CostRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return ALL_COSTS;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
