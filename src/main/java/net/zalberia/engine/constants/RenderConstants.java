/*
 * Lists the choices for each roster rendering option as enums. Each constant pairs a stable string
 * id, the value ViewRenderSettings stores and reads back, with a display name from INamed. Every
 * option enum has a fromId that scans values() for an exact, case-sensitive id match. On a null,
 * empty or unknown id it falls back to a fixed constant, so those lookups never return null.
 * RosterRenderPreset instead bundles one complete RenderSettings per constant, built from the
 * option enums, and its fromId returns null when nothing matches.
 */
package net.zalberia.engine.constants;

import app.roster.RosterTextUtils;
import net.zalberia.model.data.INamed;
import net.zalberia.model.render.RenderSettings;

/**
 * Taken together, the fromId fallbacks give DOCUMENT, HTML, TITLE, VERBOSE, MERGE_FORCES,
 * INDENT_2, ALL_COSTS, ALL_CATEGORIES, inline profiles, SUMMARY rules and NAMES_AND_NOTES, which
 * is exactly the option mix of the HTML_DOCUMENT preset.
 */
public final class RenderConstants {

    /**
     * With only two constants, any id other than exactly "no-categories" gives ALL_CATEGORIES.
     */
    public enum CategoryRenderOptions implements INamed {
        ALL_CATEGORIES("all-categories", "All categories"),
        NO_CATEGORIES("no-categories", "No categories");

        private final String id;
        private final String name;

        CategoryRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Matches ids, not constant names: fromId("no-categories") gives NO_CATEGORIES, while
         * fromId("NO_CATEGORIES") finds no match and falls back to ALL_CATEGORIES.
         */
        public static CategoryRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return ALL_CATEGORIES;
            }
            // Ids must stay unique within the enum; with a duplicate, only the constant declared
            // first could ever be returned.
            for (CategoryRenderOptions candidate : values()) {
                if (candidate.getId().equals(id)) {
                    return candidate;
                }
            }
            return ALL_CATEGORIES;
        }

        /**
         * The value written to storage; renaming it means an already stored value no longer
         * matches, and fromId then yields the fallback.
         */
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public enum CostRenderOptions implements INamed {
        ALL_COSTS("all-costs", "All costs"),
        ROOT_COSTS("root-costs", "Root costs"),
        NO_COSTS("no-costs", "No costs");

        private final String id;
        private final String name;

        CostRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * An empty id and an unknown one both give ALL_COSTS, the first constant, so ROOT_COSTS
         * and NO_COSTS are reached only by their exact ids "root-costs" and "no-costs".
         */
        public static CostRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return ALL_COSTS;
            }
            for (CostRenderOptions candidate : values()) {
                if (candidate.getId().equals(id)) {
                    return candidate;
                }
            }
            return ALL_COSTS;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public enum CustomNameRenderOptions implements INamed {
        NAMES_AND_NOTES("custom-names-notes", "Custom names and notes"),
        NAMES("custom-names", "Custom names"),
        NO_CUSTOM_NAMES("no-custom", "No custom names");

        private final String id;
        private final String name;

        CustomNameRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * NAMES_AND_NOTES is the fallback, so fromId("custom") finds no constant and returns it;
         * the exact id "custom-names" is needed to get NAMES.
         */
        public static CustomNameRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return NAMES_AND_NOTES;
            }
            for (CustomNameRenderOptions candidate : values()) {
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

    public enum ForceLayoutRenderOptions implements INamed {
        MERGE_FORCES("merge-forces", "Merge Forces"),
        NEST_FORCES("nest-forces", "Nest Forces"),
        FLATTEN_FORCES("flatten-forces", "Flatten Forces");

        private final String id;
        private final String name;

        ForceLayoutRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Falls back to MERGE_FORCES, which every preset below also uses.
         */
        public static ForceLayoutRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return MERGE_FORCES;
            }
            for (ForceLayoutRenderOptions candidate : values()) {
                if (candidate.getId().equals(id)) {
                    return candidate;
                }
            }
            return MERGE_FORCES;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Four constants cover the combinations of title and totals. The ids do not follow the
     * constant names: TOTALS is "total-footer" and TITLE_AND_TOTALS is "title-and-total".
     */
    public enum HeaderFooterRenderOptions implements INamed {
        TITLE("title-header", "Roster title header"),
        TOTALS("total-footer", "Cost totals footer"),
        TITLE_AND_TOTALS("title-and-total", "Title and totals"),
        NO_TITLE_OR_TOTALS("no-title-or-total", "No title or totals");

        private final String id;
        private final String name;

        HeaderFooterRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * An unmatched id gives TITLE alone, not TITLE_AND_TOTALS.
         */
        public static HeaderFooterRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return TITLE;
            }
            for (HeaderFooterRenderOptions candidate : values()) {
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

    /**
     * INDENT_4 is declared first, yet fromId falls back to INDENT_2, so here the default is not
     * the first constant of values().
     */
    public enum IndentationRenderOptions implements INamed {
        INDENT_4("indent-4", "Indent by 4"),
        INDENT_2("indent-2", "Indent by 2"),
        NO_INDENT("no-indent", "No indentation");

        private final String id;
        private final String name;

        IndentationRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Empty or unknown ids give INDENT_2; for example, fromId("indent-3") matches nothing and
         * returns it.
         */
        public static IndentationRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return INDENT_2;
            }
            for (IndentationRenderOptions candidate : values()) {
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

    /**
     * Each format also carries a file name, returned by getFileName. MARKDOWN and MARKDOWN_LIST
     * share the start of their display name but have separate ids and files.
     */
    public enum OutputFormatOptions implements INamed {
        HTML("html", "HTML", "html.stg"),
        TEXT("plain-text", "Plain Text", "text.stg"),
        BBCODE("bbcode", "BBCode", "bbcode.stg"),
        MARKDOWN("markdown", "Markdown", "markdown.stg"),
        MARKDOWN_LIST("markdown-list", "Markdown (List)", "markdown_list.stg");

        private final String id;
        private final String name;
        private final String fileName;

        OutputFormatOptions(String id, String name, String fileName) {
            this.id = id;
            this.name = name;
            this.fileName = fileName;
        }

        /**
         * Unknown or empty ids give HTML, the first constant.
         */
        public static OutputFormatOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return HTML;
            }
            for (OutputFormatOptions candidate : values()) {
                if (candidate.getId().equals(id)) {
                    return candidate;
                }
            }
            return HTML;
        }

        /**
         * Fixed per constant, e.g. "markdown_list.stg" for MARKDOWN_LIST; no lookup by file name
         * exists here, only by id.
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

    /**
     * ProfileRenderOptions and RuleRenderOptions both have INLINE and SUMMARY constants, which is
     * why the presets always write these names qualified by their enum.
     */
    public enum ProfileRenderOptions implements INamed {
        INLINE("inline-profiles", "Inline profiles"),
        SUMMARY("profile-summary", "Profile summary"),
        NO_PROFILES("no-profiles", "No profiles");

        private final String id;
        private final String name;

        ProfileRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Falls back to INLINE; only the exact id "profile-summary" selects SUMMARY.
         */
        public static ProfileRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return INLINE;
            }
            for (ProfileRenderOptions candidate : values()) {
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

    /**
     * Named bundles of every option at once. Each constant builds its RenderSettings when the enum
     * class is initialised. The arguments follow the order of the setSettings call in
     * ViewRenderSettings: target, format, header and footer, verbosity, force layout, indentation,
     * costs, categories, profiles, rules and custom names, then the two flags.
     */
    public enum RosterRenderPreset implements INamed {
        /**
         * Uses the fallback of every option enum and sets both flags true; MARKDOWN_DOCUMENT
         * differs from it only by using MARKDOWN_LIST.
         */
        HTML_DOCUMENT("html-document", "HTML Document", new RenderSettings(
                TargetRenderOptions.DOCUMENT,
                OutputFormatOptions.HTML,
                HeaderFooterRenderOptions.TITLE,
                VerbosityRenderOptions.VERBOSE,
                ForceLayoutRenderOptions.MERGE_FORCES,
                IndentationRenderOptions.INDENT_2,
                CostRenderOptions.ALL_COSTS,
                CategoryRenderOptions.ALL_CATEGORIES,
                ProfileRenderOptions.INLINE,
                RuleRenderOptions.SUMMARY,
                CustomNameRenderOptions.NAMES_AND_NOTES,
                true,
                true)),
        /**
         * Keeps HTML and the title header but limits costs to ROOT_COSTS, drops categories,
         * profiles, rules and custom names, and sets both flags false.
         */
        HTML_SNIPPET("html-snippet", "HTML Snippet", new RenderSettings(
                TargetRenderOptions.SNIPPET,
                OutputFormatOptions.HTML,
                HeaderFooterRenderOptions.TITLE,
                VerbosityRenderOptions.VERBOSE,
                ForceLayoutRenderOptions.MERGE_FORCES,
                IndentationRenderOptions.INDENT_2,
                CostRenderOptions.ROOT_COSTS,
                CategoryRenderOptions.NO_CATEGORIES,
                ProfileRenderOptions.NO_PROFILES,
                RuleRenderOptions.NO_RULES,
                CustomNameRenderOptions.NO_CUSTOM_NAMES,
                false,
                false)),
        /**
         * A document target with MARKDOWN_LIST, whereas REDDIT_POST uses plain MARKDOWN with a
         * snippet target.
         */
        MARKDOWN_DOCUMENT("markdown-document", "Markdown Document", new RenderSettings(
                TargetRenderOptions.DOCUMENT,
                OutputFormatOptions.MARKDOWN_LIST,
                HeaderFooterRenderOptions.TITLE,
                VerbosityRenderOptions.VERBOSE,
                ForceLayoutRenderOptions.MERGE_FORCES,
                IndentationRenderOptions.INDENT_2,
                CostRenderOptions.ALL_COSTS,
                CategoryRenderOptions.ALL_CATEGORIES,
                ProfileRenderOptions.INLINE,
                RuleRenderOptions.SUMMARY,
                CustomNameRenderOptions.NAMES_AND_NOTES,
                true,
                true)),
        /**
         * The four post presets REDDIT_POST, FACEBOOK_POST, FORUM_POST and CHAT_MESSAGE share the
         * TOTALS footer, MINIMAL verbosity and ROOT_COSTS. They differ only in format: MARKDOWN,
         * TEXT, BBCODE and TEXT.
         */
        REDDIT_POST("reddit-post", "Reddit Post", new RenderSettings(
                TargetRenderOptions.SNIPPET,
                OutputFormatOptions.MARKDOWN,
                HeaderFooterRenderOptions.TOTALS,
                VerbosityRenderOptions.MINIMAL,
                ForceLayoutRenderOptions.MERGE_FORCES,
                IndentationRenderOptions.INDENT_2,
                CostRenderOptions.ROOT_COSTS,
                CategoryRenderOptions.NO_CATEGORIES,
                ProfileRenderOptions.NO_PROFILES,
                RuleRenderOptions.NO_RULES,
                CustomNameRenderOptions.NO_CUSTOM_NAMES,
                false,
                false)),
        /**
         * Same settings as CHAT_MESSAGE; the two differ only in id and name, and fromId tells them
         * apart by id alone.
         */
        FACEBOOK_POST("facebook-post", "Facebook Post", new RenderSettings(
                TargetRenderOptions.SNIPPET,
                OutputFormatOptions.TEXT,
                HeaderFooterRenderOptions.TOTALS,
                VerbosityRenderOptions.MINIMAL,
                ForceLayoutRenderOptions.MERGE_FORCES,
                IndentationRenderOptions.INDENT_2,
                CostRenderOptions.ROOT_COSTS,
                CategoryRenderOptions.NO_CATEGORIES,
                ProfileRenderOptions.NO_PROFILES,
                RuleRenderOptions.NO_RULES,
                CustomNameRenderOptions.NO_CUSTOM_NAMES,
                false,
                false)),
        /**
         * BBCODE here is the only use of that format among the presets.
         */
        FORUM_POST("forum-post", "Forum Post", new RenderSettings(
                TargetRenderOptions.SNIPPET,
                OutputFormatOptions.BBCODE,
                HeaderFooterRenderOptions.TOTALS,
                VerbosityRenderOptions.MINIMAL,
                ForceLayoutRenderOptions.MERGE_FORCES,
                IndentationRenderOptions.INDENT_2,
                CostRenderOptions.ROOT_COSTS,
                CategoryRenderOptions.NO_CATEGORIES,
                ProfileRenderOptions.NO_PROFILES,
                RuleRenderOptions.NO_RULES,
                CustomNameRenderOptions.NO_CUSTOM_NAMES,
                false,
                false)),
        /**
         * The id is "chat-post" rather than anything derived from the constant name, so a stored
         * value must use that exact string.
         */
        CHAT_MESSAGE("chat-post", "Chat Message", new RenderSettings(
                TargetRenderOptions.SNIPPET,
                OutputFormatOptions.TEXT,
                HeaderFooterRenderOptions.TOTALS,
                VerbosityRenderOptions.MINIMAL,
                ForceLayoutRenderOptions.MERGE_FORCES,
                IndentationRenderOptions.INDENT_2,
                CostRenderOptions.ROOT_COSTS,
                CategoryRenderOptions.NO_CATEGORIES,
                ProfileRenderOptions.NO_PROFILES,
                RuleRenderOptions.NO_RULES,
                CustomNameRenderOptions.NO_CUSTOM_NAMES,
                false,
                false)),
        /**
         * Like CHAT_MESSAGE, but with VERBOSE output and ALL_COSTS.
         */
        EMAIL("email", "Email", new RenderSettings(
                TargetRenderOptions.SNIPPET,
                OutputFormatOptions.TEXT,
                HeaderFooterRenderOptions.TOTALS,
                VerbosityRenderOptions.VERBOSE,
                ForceLayoutRenderOptions.MERGE_FORCES,
                IndentationRenderOptions.INDENT_2,
                CostRenderOptions.ALL_COSTS,
                CategoryRenderOptions.NO_CATEGORIES,
                ProfileRenderOptions.NO_PROFILES,
                RuleRenderOptions.NO_RULES,
                CustomNameRenderOptions.NO_CUSTOM_NAMES,
                false,
                false)),
        /**
         * Differs from EMAIL only by using ROOT_COSTS instead of ALL_COSTS.
         */
        SHARE_DEFAULT("share-default", "Share Default", new RenderSettings(
                TargetRenderOptions.SNIPPET,
                OutputFormatOptions.TEXT,
                HeaderFooterRenderOptions.TOTALS,
                VerbosityRenderOptions.VERBOSE,
                ForceLayoutRenderOptions.MERGE_FORCES,
                IndentationRenderOptions.INDENT_2,
                CostRenderOptions.ROOT_COSTS,
                CategoryRenderOptions.NO_CATEGORIES,
                ProfileRenderOptions.NO_PROFILES,
                RuleRenderOptions.NO_RULES,
                CustomNameRenderOptions.NO_CUSTOM_NAMES,
                false,
                false));

        private final String id;
        private final String name;
        /**
         * One instance per preset, created with the constant and shared by every caller of
         * getRenderSettings.
         */
        private final RenderSettings renderSettings;

        RosterRenderPreset(String id, String name, RenderSettings renderSettings) {
            this.id = id;
            this.name = name;
            this.renderSettings = renderSettings;
        }

        /**
         * Unlike the option enums, there is no default preset: an empty or unknown id returns
         * null, so callers must check the result.
         */
        public static RosterRenderPreset fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return null;
            }
            for (RosterRenderPreset candidate : values()) {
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
         * Returns the stored instance itself, not a copy, so a change a caller makes to it is seen
         * by every later caller of this preset.
         */
        public RenderSettings getRenderSettings() {
            return renderSettings;
        }
    }

    /**
     * SUMMARY is both the first constant and the fallback; its id "inline-summary-rules" differs
     * from its constant name.
     */
    public enum RuleRenderOptions implements INamed {
        SUMMARY("inline-summary-rules", "Inline rules and summary"),
        INLINE("inline-rules", "Inline rules"),
        NO_RULES("no-rules", "No rules");

        private final String id;
        private final String name;

        RuleRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * fromId("no-rules") gives NO_RULES; anything unmatched, including null, gives SUMMARY.
         */
        public static RuleRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return SUMMARY;
            }
            for (RuleRenderOptions candidate : values()) {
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

    /**
     * Every preset uses SNIPPET except HTML_DOCUMENT and MARKDOWN_DOCUMENT.
     */
    public enum TargetRenderOptions implements INamed {
        DOCUMENT("document", "Document"),
        SNIPPET("snippet", "Snippet");

        private final String id;
        private final String name;

        TargetRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * DOCUMENT is the fallback; only the exact id "snippet" yields SNIPPET.
         */
        public static TargetRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return DOCUMENT;
            }
            for (TargetRenderOptions candidate : values()) {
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

    /**
     * The ids differ from the constant names: VERBOSE is stored as "full" and MINIMAL as
     * "minimal".
     */
    public enum VerbosityRenderOptions implements INamed {
        VERBOSE("full", "Full"),
        MINIMAL("minimal", "Minimal");

        private final String id;
        private final String name;

        VerbosityRenderOptions(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * fromId("MINIMAL") matches no id and falls back to VERBOSE; only the lowercase "minimal"
         * selects MINIMAL.
         */
        public static VerbosityRenderOptions fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return VERBOSE;
            }
            for (VerbosityRenderOptions candidate : values()) {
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
}
