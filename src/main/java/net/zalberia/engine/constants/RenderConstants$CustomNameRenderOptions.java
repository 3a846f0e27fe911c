package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Render option deciding whether custom names and notes appear. The id is the lookup key and the
 * name is the display label.
 */
public enum RenderConstants$CustomNameRenderOptions implements INamed {
    NAMES_AND_NOTES("custom-names-notes", "Custom names and notes"),
    NAMES("custom-names", "Custom names"),
    NO_CUSTOM_NAMES("no-custom", "No custom names");

    private final String id;
    private final String name;

    RenderConstants$CustomNameRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or an unknown one, yields NAMES_AND_NOTES, so this lookup never returns
     * null. Matching is exact and case-sensitive.
     */
    public static RenderConstants$CustomNameRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return NAMES_AND_NOTES;
        }
        for (RenderConstants$CustomNameRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return NAMES_AND_NOTES;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
