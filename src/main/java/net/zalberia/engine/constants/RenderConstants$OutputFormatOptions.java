package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * Output format, each value paired with a template file name (.stg). Renaming a file name breaks
 * template lookup for that format.
 */
public enum RenderConstants$OutputFormatOptions implements INamed {
    HTML("html", "HTML", "html.stg"),
    TEXT("plain-text", "Plain Text", "text.stg"),
    BBCODE("bbcode", "BBCode", "bbcode.stg"),
    MARKDOWN("markdown", "Markdown", "markdown.stg"),
    MARKDOWN_LIST("markdown-list", "Markdown (List)", "markdown_list.stg");

    private final String id;
    private final String name;
    private final String fileName;

    RenderConstants$OutputFormatOptions(String id, String name, String fileName) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
    }

    /**
     * A null or empty id, or an unknown one, falls back to HTML, so this lookup never returns
     * null. Matching is exact and case-sensitive.
     */
    public static RenderConstants$OutputFormatOptions fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return HTML;
        }
        for (RenderConstants$OutputFormatOptions candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return HTML;
    }

    /**
     * Returns the template file name for this format, for example "markdown_list.stg" for
     * MARKDOWN_LIST.
     */
    public String getFileName() {
        return fileName;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
