package net.zalberia.engine.constants;

import net.zalberia.model.data.INamed;
import net.zalberia.model.render.RenderSettings;

import app.roster.RosterTextUtils;

/**
 * Named bundles of complete RenderSettings. Each preset builds one RenderSettings instance when
 * the enum is initialised, and every caller of getRenderSettings shares that instance. The
 * constructor arguments are positional: target, format, header and footer, verbosity, force
 * layout, indentation, costs, categories, profiles, rules, custom names, then two booleans.
 */
public enum RenderConstants$RosterRenderPreset implements INamed {
    HTML_DOCUMENT("html-document", "HTML Document", new RenderSettings(
            RenderConstants$TargetRenderOptions.DOCUMENT,
            RenderConstants$OutputFormatOptions.HTML,
            RenderConstants$HeaderFooterRenderOptions.TITLE,
            RenderConstants$VerbosityRenderOptions.VERBOSE,
            RenderConstants$ForceLayoutRenderOptions.MERGE_FORCES,
            RenderConstants$IndentationRenderOptions.INDENT_2,
            RenderConstants$CostRenderOptions.ALL_COSTS,
            RenderConstants$CategoryRenderOptions.ALL_CATEGORIES,
            RenderConstants$ProfileRenderOptions.INLINE,
            RenderConstants$RuleRenderOptions.SUMMARY,
            RenderConstants$CustomNameRenderOptions.NAMES_AND_NOTES,
            true,
            true)),
    HTML_SNIPPET("html-snippet", "HTML Snippet", new RenderSettings(
            RenderConstants$TargetRenderOptions.SNIPPET,
            RenderConstants$OutputFormatOptions.HTML,
            RenderConstants$HeaderFooterRenderOptions.TITLE,
            RenderConstants$VerbosityRenderOptions.VERBOSE,
            RenderConstants$ForceLayoutRenderOptions.MERGE_FORCES,
            RenderConstants$IndentationRenderOptions.INDENT_2,
            RenderConstants$CostRenderOptions.ROOT_COSTS,
            RenderConstants$CategoryRenderOptions.NO_CATEGORIES,
            RenderConstants$ProfileRenderOptions.NO_PROFILES,
            RenderConstants$RuleRenderOptions.NO_RULES,
            RenderConstants$CustomNameRenderOptions.NO_CUSTOM_NAMES,
            false,
            false)),
    /**
     * The Markdown document preset uses MARKDOWN_LIST output, not plain MARKDOWN.
     */
    MARKDOWN_DOCUMENT("markdown-document", "Markdown Document", new RenderSettings(
            RenderConstants$TargetRenderOptions.DOCUMENT,
            RenderConstants$OutputFormatOptions.MARKDOWN_LIST,
            RenderConstants$HeaderFooterRenderOptions.TITLE,
            RenderConstants$VerbosityRenderOptions.VERBOSE,
            RenderConstants$ForceLayoutRenderOptions.MERGE_FORCES,
            RenderConstants$IndentationRenderOptions.INDENT_2,
            RenderConstants$CostRenderOptions.ALL_COSTS,
            RenderConstants$CategoryRenderOptions.ALL_CATEGORIES,
            RenderConstants$ProfileRenderOptions.INLINE,
            RenderConstants$RuleRenderOptions.SUMMARY,
            RenderConstants$CustomNameRenderOptions.NAMES_AND_NOTES,
            true,
            true)),
    /**
     * This preset and the other social or chat presets share the snippet, minimal and totals-only
     * settings. They differ mainly in output format.
     */
    REDDIT_POST("reddit-post", "Reddit Post", new RenderSettings(
            RenderConstants$TargetRenderOptions.SNIPPET,
            RenderConstants$OutputFormatOptions.MARKDOWN,
            RenderConstants$HeaderFooterRenderOptions.TOTALS,
            RenderConstants$VerbosityRenderOptions.MINIMAL,
            RenderConstants$ForceLayoutRenderOptions.MERGE_FORCES,
            RenderConstants$IndentationRenderOptions.INDENT_2,
            RenderConstants$CostRenderOptions.ROOT_COSTS,
            RenderConstants$CategoryRenderOptions.NO_CATEGORIES,
            RenderConstants$ProfileRenderOptions.NO_PROFILES,
            RenderConstants$RuleRenderOptions.NO_RULES,
            RenderConstants$CustomNameRenderOptions.NO_CUSTOM_NAMES,
            false,
            false)),
    FACEBOOK_POST("facebook-post", "Facebook Post", new RenderSettings(
            RenderConstants$TargetRenderOptions.SNIPPET,
            RenderConstants$OutputFormatOptions.TEXT,
            RenderConstants$HeaderFooterRenderOptions.TOTALS,
            RenderConstants$VerbosityRenderOptions.MINIMAL,
            RenderConstants$ForceLayoutRenderOptions.MERGE_FORCES,
            RenderConstants$IndentationRenderOptions.INDENT_2,
            RenderConstants$CostRenderOptions.ROOT_COSTS,
            RenderConstants$CategoryRenderOptions.NO_CATEGORIES,
            RenderConstants$ProfileRenderOptions.NO_PROFILES,
            RenderConstants$RuleRenderOptions.NO_RULES,
            RenderConstants$CustomNameRenderOptions.NO_CUSTOM_NAMES,
            false,
            false)),
    FORUM_POST("forum-post", "Forum Post", new RenderSettings(
            RenderConstants$TargetRenderOptions.SNIPPET,
            RenderConstants$OutputFormatOptions.BBCODE,
            RenderConstants$HeaderFooterRenderOptions.TOTALS,
            RenderConstants$VerbosityRenderOptions.MINIMAL,
            RenderConstants$ForceLayoutRenderOptions.MERGE_FORCES,
            RenderConstants$IndentationRenderOptions.INDENT_2,
            RenderConstants$CostRenderOptions.ROOT_COSTS,
            RenderConstants$CategoryRenderOptions.NO_CATEGORIES,
            RenderConstants$ProfileRenderOptions.NO_PROFILES,
            RenderConstants$RuleRenderOptions.NO_RULES,
            RenderConstants$CustomNameRenderOptions.NO_CUSTOM_NAMES,
            false,
            false)),
    /**
     * The id "chat-post" does not follow the constant name CHAT_MESSAGE. Stored ids must keep this
     * exact value.
     */
    CHAT_MESSAGE("chat-post", "Chat Message", new RenderSettings(
            RenderConstants$TargetRenderOptions.SNIPPET,
            RenderConstants$OutputFormatOptions.TEXT,
            RenderConstants$HeaderFooterRenderOptions.TOTALS,
            RenderConstants$VerbosityRenderOptions.MINIMAL,
            RenderConstants$ForceLayoutRenderOptions.MERGE_FORCES,
            RenderConstants$IndentationRenderOptions.INDENT_2,
            RenderConstants$CostRenderOptions.ROOT_COSTS,
            RenderConstants$CategoryRenderOptions.NO_CATEGORIES,
            RenderConstants$ProfileRenderOptions.NO_PROFILES,
            RenderConstants$RuleRenderOptions.NO_RULES,
            RenderConstants$CustomNameRenderOptions.NO_CUSTOM_NAMES,
            false,
            false)),
    /**
     * Unlike the other post presets, email uses VERBOSE output and ALL_COSTS.
     */
    EMAIL("email", "Email", new RenderSettings(
            RenderConstants$TargetRenderOptions.SNIPPET,
            RenderConstants$OutputFormatOptions.TEXT,
            RenderConstants$HeaderFooterRenderOptions.TOTALS,
            RenderConstants$VerbosityRenderOptions.VERBOSE,
            RenderConstants$ForceLayoutRenderOptions.MERGE_FORCES,
            RenderConstants$IndentationRenderOptions.INDENT_2,
            RenderConstants$CostRenderOptions.ALL_COSTS,
            RenderConstants$CategoryRenderOptions.NO_CATEGORIES,
            RenderConstants$ProfileRenderOptions.NO_PROFILES,
            RenderConstants$RuleRenderOptions.NO_RULES,
            RenderConstants$CustomNameRenderOptions.NO_CUSTOM_NAMES,
            false,
            false)),
    /**
     * Same as EMAIL except for ROOT_COSTS.
     */
    SHARE_DEFAULT("share-default", "Share Default", new RenderSettings(
            RenderConstants$TargetRenderOptions.SNIPPET,
            RenderConstants$OutputFormatOptions.TEXT,
            RenderConstants$HeaderFooterRenderOptions.TOTALS,
            RenderConstants$VerbosityRenderOptions.VERBOSE,
            RenderConstants$ForceLayoutRenderOptions.MERGE_FORCES,
            RenderConstants$IndentationRenderOptions.INDENT_2,
            RenderConstants$CostRenderOptions.ROOT_COSTS,
            RenderConstants$CategoryRenderOptions.NO_CATEGORIES,
            RenderConstants$ProfileRenderOptions.NO_PROFILES,
            RenderConstants$RuleRenderOptions.NO_RULES,
            RenderConstants$CustomNameRenderOptions.NO_CUSTOM_NAMES,
            false,
            false));

    private final String id;
    private final String name;
    private final RenderSettings renderSettings;

    RenderConstants$RosterRenderPreset(String id, String name, RenderSettings renderSettings) {
        this.id = id;
        this.name = name;
        this.renderSettings = renderSettings;
    }

    /**
     * Unlike the option enums, this lookup has no default. A null or empty id, or an unknown one,
     * returns null, so callers must handle null.
     */
    public static RenderConstants$RosterRenderPreset fromId(String id) {
        if (RosterTextUtils.isEmpty(id)) {
            return null;
        }
        for (RenderConstants$RosterRenderPreset candidate : values()) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the shared instance built when the preset was initialised, not a fresh object per
     * call.
     */
    public RenderSettings getRenderSettings() {
        return renderSettings;
    }
}
