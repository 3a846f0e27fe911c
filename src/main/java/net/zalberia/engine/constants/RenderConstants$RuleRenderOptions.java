package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Render option for rules. SUMMARY means inline rules plus a summary, as its id
 * "inline-summary-rules" shows.
 */
public enum RenderConstants$RuleRenderOptions implements INamed {
    SUMMARY("inline-summary-rules", "Inline rules and summary"),
    INLINE("inline-rules", "Inline rules"),
    NO_RULES("no-rules", "No rules");

    private final String id;
    private final String name;

    RenderConstants$RuleRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or an unknown one, gives SUMMARY, so this lookup never returns null.
     * Matching is exact and case-sensitive.
     */
    public static RenderConstants$RuleRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return SUMMARY;
        }
        for (RenderConstants$RuleRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return SUMMARY;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
