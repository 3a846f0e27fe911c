package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Render option for indentation width. Declaration order does not match the default, which is
 * INDENT_2.
 */
public enum RenderConstants$IndentationRenderOptions implements INamed {
    INDENT_4("indent-4", "Indent by 4"),
    INDENT_2("indent-2", "Indent by 2"),
    NO_INDENT("no-indent", "No indentation");

    private final String id;
    private final String name;

    RenderConstants$IndentationRenderOptions(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null or empty id, or an unknown one, gives INDENT_2 rather than the first constant, so
     * this lookup never returns null.
     */
    public static RenderConstants$IndentationRenderOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return INDENT_2;
        }
        for (RenderConstants$IndentationRenderOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return INDENT_2;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
