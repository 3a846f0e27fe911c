package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Verbosity option. The id of VERBOSE is "full", not "verbose", so stored values use "full".
 */
public enum RenderConstants$VerbosityRenderOptions implements INamed {
    VERBOSE("full", "Full"),
    MINIMAL("minimal", "Minimal");

    private final String id;
    private final String name;

    RenderConstants$VerbosityRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or an unknown one, yields VERBOSE, so this lookup never returns null.
     * Matching is exact and case-sensitive.
     */
    public static RenderConstants$VerbosityRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return VERBOSE;
        }
        for (RenderConstants$VerbosityRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return VERBOSE;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
