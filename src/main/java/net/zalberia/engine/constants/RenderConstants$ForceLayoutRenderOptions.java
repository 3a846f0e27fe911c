package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Render option deciding how forces are laid out. The id is the lookup key and the name is the
 * display label.
 */
public enum RenderConstants$ForceLayoutRenderOptions implements INamed {
    MERGE_FORCES("merge-forces", "Merge Forces"),
    NEST_FORCES("nest-forces", "Nest Forces"),
    FLATTEN_FORCES("flatten-forces", "Flatten Forces");

    private final String id;
    private final String name;

    RenderConstants$ForceLayoutRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or an unknown one, falls back to MERGE_FORCES, so this lookup never
     * returns null. Matching is exact and case-sensitive.
     */
    public static RenderConstants$ForceLayoutRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return MERGE_FORCES;
        }
        for (RenderConstants$ForceLayoutRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return MERGE_FORCES;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
