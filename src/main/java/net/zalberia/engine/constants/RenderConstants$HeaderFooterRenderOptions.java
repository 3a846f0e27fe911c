package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Render option choosing a title header, a totals footer, both or neither. The ids do not follow
 * the constant names, for example TOTALS uses "total-footer".
 */
public enum RenderConstants$HeaderFooterRenderOptions implements INamed {
    TITLE("title-header", "Roster title header"),
    TOTALS("total-footer", "Cost totals footer"),
    TITLE_AND_TOTALS("title-and-total", "Title and totals"),
    NO_TITLE_OR_TOTALS("no-title-or-total", "No title or totals");

    private final String id;
    private final String name;

    RenderConstants$HeaderFooterRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or an unknown one, gives TITLE, so this lookup never returns null.
     * Matching is exact and case-sensitive.
     */
    public static RenderConstants$HeaderFooterRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return TITLE;
        }
        for (RenderConstants$HeaderFooterRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return TITLE;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
