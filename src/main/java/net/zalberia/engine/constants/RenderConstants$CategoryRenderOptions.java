package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Render option deciding whether categories appear. The id is the stable key used for lookup and
 * the name is the display label.
 */
public enum RenderConstants$CategoryRenderOptions implements INamed {
    ALL_CATEGORIES("all-categories", "All categories"),
    NO_CATEGORIES("no-categories", "No categories");

    private final String id;
    private final String name;

    RenderConstants$CategoryRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or any unknown id, falls back to ALL_CATEGORIES, so this lookup never
     * returns null. Matching is exact and case-sensitive.
     */
    public static RenderConstants$CategoryRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return ALL_CATEGORIES;
        }
        for (RenderConstants$CategoryRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return ALL_CATEGORIES;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
