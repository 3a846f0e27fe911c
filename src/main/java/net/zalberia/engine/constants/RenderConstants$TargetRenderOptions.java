package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Render target: a full document or a snippet meant for embedding or posting.
 */
public enum RenderConstants$TargetRenderOptions implements INamed {
    DOCUMENT("document", "Document"),
    SNIPPET("snippet", "Snippet");

    private final String id;
    private final String name;

    RenderConstants$TargetRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or an unknown one, falls back to DOCUMENT, so this lookup never returns
     * null. Matching is exact and case-sensitive.
     */
    public static RenderConstants$TargetRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return DOCUMENT;
        }
        for (RenderConstants$TargetRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return DOCUMENT;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
