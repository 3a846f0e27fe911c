/*
 * Holds the output options for a roster render: the target, the format, the header and footer, the
 * verbosity, the force layout, the indentation, the cost, category, profile, rule and custom name
 * choices, and two switches for references and statistics. The no-argument constructor fills in a
 * fixed set of defaults. The full constructor, setSettings, which maps string ids through each
 * option type's fromId, and the single setters all store values as given, without checks. Readers
 * use the getters to decide what to render.
 */
package net.zalberia.model.render;

import net.zalberia.engine.constants.RenderConstants;
import net.zalberia.engine.constants.RenderConstants.CategoryRenderOptions;
import net.zalberia.engine.constants.RenderConstants.CostRenderOptions;
import net.zalberia.engine.constants.RenderConstants.CustomNameRenderOptions;
import net.zalberia.engine.constants.RenderConstants.ForceLayoutRenderOptions;
import net.zalberia.engine.constants.RenderConstants.HeaderFooterRenderOptions;
import net.zalberia.engine.constants.RenderConstants.IndentationRenderOptions;
import net.zalberia.engine.constants.RenderConstants.OutputFormatOptions;
import net.zalberia.engine.constants.RenderConstants.ProfileRenderOptions;
import net.zalberia.engine.constants.RenderConstants.RuleRenderOptions;
import net.zalberia.engine.constants.RenderConstants.TargetRenderOptions;
import net.zalberia.engine.constants.RenderConstants.VerbosityRenderOptions;

public class RenderSettings
{
	/**
	 * Each option field holds one value of its option type from RenderConstants; the only booleans
	 * are renderReferences and renderStatistics.
	 */
	private RenderConstants.CategoryRenderOptions categoryRenderOptions;
	private RenderConstants.CostRenderOptions costRenderOptions;
	private RenderConstants.CustomNameRenderOptions customNameRenderOptions;
	private RenderConstants.ForceLayoutRenderOptions forceLayoutRenderOptions;
	private RenderConstants.HeaderFooterRenderOptions headerFooterRenderOptions;
	private RenderConstants.IndentationRenderOptions indentationRenderOptions;
	private RenderConstants.OutputFormatOptions outputFormatOptions;
	private RenderConstants.ProfileRenderOptions profileRenderOptions;
	/**
	 * Whether publication references are rendered.
	 */
	private boolean renderReferences;
	/**
	 * Whether statistics are rendered.
	 */
	private boolean renderStatistics;
	private RenderConstants.RuleRenderOptions ruleRenderOptions;
	private RenderConstants.TargetRenderOptions targetRenderOptions;
	private RenderConstants.VerbosityRenderOptions verbosityRenderOptions;
	
	/**
	 * These defaults produce an HTML document with a title, verbose output, merged forces,
	 * two-step indentation, every cost and category, inline profiles, a rule summary, custom names
	 * with notes, and both references and statistics.
	 */
	public RenderSettings()
	{
		this.targetRenderOptions = TargetRenderOptions.DOCUMENT;
		this.outputFormatOptions = OutputFormatOptions.HTML;
		this.headerFooterRenderOptions = HeaderFooterRenderOptions.TITLE;
		this.verbosityRenderOptions = VerbosityRenderOptions.VERBOSE;
		this.forceLayoutRenderOptions = ForceLayoutRenderOptions.MERGE_FORCES;
		this.indentationRenderOptions = IndentationRenderOptions.INDENT_2;
		this.costRenderOptions = CostRenderOptions.ALL_COSTS;
		this.categoryRenderOptions = CategoryRenderOptions.ALL_CATEGORIES;
		this.profileRenderOptions = ProfileRenderOptions.INLINE;
		this.ruleRenderOptions = RuleRenderOptions.SUMMARY;
		this.customNameRenderOptions = CustomNameRenderOptions.NAMES_AND_NOTES;
		this.renderReferences = true;
		this.renderStatistics = true;
	}
	
	public CategoryRenderOptions getCategoryRenderOptions()
	{
		return categoryRenderOptions;
	}
	
	public CostRenderOptions getCostRenderOptions()
	{
		return costRenderOptions;
	}
	
	public CustomNameRenderOptions getCustomNameRenderOptions()
	{
		return customNameRenderOptions;
	}
	
	public ForceLayoutRenderOptions getForceLayoutRenderOptions()
	{
		return forceLayoutRenderOptions;
	}
	
	public HeaderFooterRenderOptions getHeaderFooterRenderOptions()
	{
		return headerFooterRenderOptions;
	}
	
	public IndentationRenderOptions getIndentationRenderOptions()
	{
		return indentationRenderOptions;
	}
	
	public OutputFormatOptions getOutputFormatOptions()
	{
		return outputFormatOptions;
	}
	
	public ProfileRenderOptions getProfileRenderOptions()
	{
		return profileRenderOptions;
	}
	
	public RuleRenderOptions getRuleRenderOptions()
	{
		return ruleRenderOptions;
	}
	
	public TargetRenderOptions getTargetRenderOptions()
	{
		return targetRenderOptions;
	}
	
	public VerbosityRenderOptions getVerbosityRenderOptions()
	{
		return verbosityRenderOptions;
	}
	
	public boolean isRenderReferences()
	{
		return renderReferences;
	}
	
	public boolean isRenderStatistics()
	{
		return renderStatistics;
	}
	
	/**
	 * Setters store the given value directly, null included; nothing resets or derives other
	 * options.
	 */
	public void setCategoryRenderOptions(CategoryRenderOptions category_render_options)
	{
		this.categoryRenderOptions = category_render_options;
	}
	
	public void setCostRenderOptions(CostRenderOptions cost_render_options)
	{
		this.costRenderOptions = cost_render_options;
	}
	
	public void setCustomNameRenderOptions(CustomNameRenderOptions custom_name_render_options)
	{
		this.customNameRenderOptions = custom_name_render_options;
	}
	
	public void setForceLayoutRenderOptions(ForceLayoutRenderOptions force_layout_render_options)
	{
		this.forceLayoutRenderOptions = force_layout_render_options;
	}
	
	public void setHeaderFooterRenderOptions(HeaderFooterRenderOptions header_footer_render_options)
	{
		this.headerFooterRenderOptions = header_footer_render_options;
	}
	
	public void setIndentationRenderOptions(IndentationRenderOptions indentation_render_options)
	{
		this.indentationRenderOptions = indentation_render_options;
	}
	
	public void setOutputFormatOptions(OutputFormatOptions output_format_options)
	{
		this.outputFormatOptions = output_format_options;
	}
	
	public void setProfileRenderOptions(ProfileRenderOptions profile_render_options)
	{
		this.profileRenderOptions = profile_render_options;
	}
	
	public void setRenderReferences(boolean renderReferences)
	{
		this.renderReferences = renderReferences;
	}
	
	public void setRenderStatistics(boolean renderStatistics)
	{
		this.renderStatistics = renderStatistics;
	}
	
	public void setRuleRenderOptions(RuleRenderOptions rule_render_options)
	{
		this.ruleRenderOptions = rule_render_options;
	}
	
	/**
	 * Replaces every option at once from string ids, each mapped by its option type's fromId; the
	 * argument order matches the field order of the full constructor. Being final, it cannot be
	 * overridden by subclasses.
	 */
	public final void setSettings(
			String target_render_options,
			String output_format_options,
			String header_footer_render_options,
			String verbosity_render_options,
			String force_layout_render_options,
			String indentation_render_options,
			String cost_render_options,
			String category_render_options,
			String profile_render_options,
			String rule_render_options,
			String custom_name_render_options,
			boolean render_references,
			boolean render_statistics)
	{
		// Every field is reassigned here, so no setting from the defaults or earlier setters
		// survives the call.
		this.targetRenderOptions = TargetRenderOptions.fromId(target_render_options);
		this.outputFormatOptions = OutputFormatOptions.fromId(output_format_options);
		this.headerFooterRenderOptions = HeaderFooterRenderOptions.fromId(header_footer_render_options);
		this.verbosityRenderOptions = VerbosityRenderOptions.fromId(verbosity_render_options);
		this.forceLayoutRenderOptions = ForceLayoutRenderOptions.fromId(force_layout_render_options);
		this.indentationRenderOptions = IndentationRenderOptions.fromId(indentation_render_options);
		this.costRenderOptions = CostRenderOptions.fromId(cost_render_options);
		this.categoryRenderOptions = CategoryRenderOptions.fromId(category_render_options);
		this.profileRenderOptions = ProfileRenderOptions.fromId(profile_render_options);
		this.ruleRenderOptions = RuleRenderOptions.fromId(rule_render_options);
		this.customNameRenderOptions = CustomNameRenderOptions.fromId(custom_name_render_options);
		// The two booleans are taken as given, since they have no id form.
		this.renderReferences = render_references;
		this.renderStatistics = render_statistics;
	}

	public void saveSettings()
	{
	}

	public void setTargetRenderOptions(TargetRenderOptions target_render_options)
	{
		this.targetRenderOptions = target_render_options;
	}
	
	public void setVerbosityRenderOptions(VerbosityRenderOptions verbosity_render_options)
	{
		this.verbosityRenderOptions = verbosity_render_options;
	}
	
	/**
	 * Sets every option directly from typed values and does not start from the defaults of the
	 * no-argument constructor, so each argument, including a null one, becomes the stored value.
	 */
	public RenderSettings(
				TargetRenderOptions target_render_options,
				OutputFormatOptions output_format_options,
				HeaderFooterRenderOptions header_footer_render_options,
				VerbosityRenderOptions verbosity_render_options,
				ForceLayoutRenderOptions force_layout_render_options,
				IndentationRenderOptions indentation_render_options,
				CostRenderOptions cost_render_options,
				CategoryRenderOptions category_render_options,
				ProfileRenderOptions profile_render_options,
				RuleRenderOptions rule_render_options,
				CustomNameRenderOptions custom_name_render_options,
				boolean render_references,
				boolean render_statistics)
	{
		super();
		this.targetRenderOptions = target_render_options;
		this.outputFormatOptions = output_format_options;
		this.headerFooterRenderOptions = header_footer_render_options;
		this.verbosityRenderOptions = verbosity_render_options;
		this.forceLayoutRenderOptions = force_layout_render_options;
		this.indentationRenderOptions = indentation_render_options;
		this.costRenderOptions = cost_render_options;
		this.categoryRenderOptions = category_render_options;
		this.profileRenderOptions = profile_render_options;
		this.ruleRenderOptions = rule_render_options;
		this.customNameRenderOptions = custom_name_render_options;
		this.renderReferences = render_references;
		this.renderStatistics = render_statistics;
	}
}
