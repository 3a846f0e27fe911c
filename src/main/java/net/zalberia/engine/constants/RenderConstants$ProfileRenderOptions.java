package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Render option deciding how profiles are shown. The id is the lookup key and the name is the
 * display label.
 */
public enum RenderConstants$ProfileRenderOptions implements INamed {
    INLINE("inline-profiles", "Inline profiles"),
    SUMMARY("profile-summary", "Profile summary"),
    NO_PROFILES("no-profiles", "No profiles");

    private final String id;
    private final String name;

    RenderConstants$ProfileRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or an unknown one, gives INLINE, so this lookup never returns null.
     * Matching is exact and case-sensitive.
     */
    public static RenderConstants$ProfileRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return INLINE;
        }
        for (RenderConstants$ProfileRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return INLINE;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
