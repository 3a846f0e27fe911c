/*
 * Adapts a roster engine and a set of render settings into a read-only view that output code walks
 * to produce a roster document. Header text is copied from the roster at construction. Forces,
 * costs, rules, profiles, statistics and root selections are built lazily on the first getter call
 * and cached in fields that nothing in this class resets, so later changes to settings or roster
 * are not seen. Child render objects receive this instance and call back into its predicates and
 * merge helpers, which turn the settings enums into booleans and deduplicate and sort rules and
 * profiles by name.
 */
package net.zalberia.model.render;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.zalberia.engine.constants.RenderConstants.CategoryRenderOptions;
import net.zalberia.engine.constants.RenderConstants.CostRenderOptions;
import net.zalberia.engine.constants.RenderConstants.CustomNameRenderOptions;
import net.zalberia.engine.constants.RenderConstants.ForceLayoutRenderOptions;
import net.zalberia.engine.constants.RenderConstants.HeaderFooterRenderOptions;
import net.zalberia.engine.constants.RenderConstants.OutputFormatOptions;
import net.zalberia.engine.constants.RenderConstants.ProfileRenderOptions;
import net.zalberia.engine.constants.RenderConstants.RuleRenderOptions;
import net.zalberia.engine.constants.RenderConstants.TargetRenderOptions;
import net.zalberia.engine.constants.RenderConstants.VerbosityRenderOptions;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.INamed;
import net.zalberia.model.data.Profile;
import net.zalberia.model.data.Rule;
import net.zalberia.model.roster.BaseSelectable;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;

import app.catalogue.RosterEngine;

import app.roster.RosterTextUtils;

import app.comparator.NameComparator;

public class RenderRoster implements Serializable, INamed
{
  private final RosterEngine rosterManager;
  private final RenderSettings renderSettings;

  private String indentBlock;
  private String summaryIndent;
  private String zalbeRiaVersion;
  private String customNotes;
  private String gameSystemName;
  private String gameSystemRevision;
  private String name;
  private final String indentChar;

  private List<RenderForce> renderForces;
  private List<RenderCost> renderCosts;
  private List<RenderCost> renderCostLimits;
  private List<RenderRule> forceRenderRules;
  private List<RenderRule> selectionRenderRules;
  private List<List<RenderProfile>> allRenderProfiles;
  private List<RenderStatistics> allRenderStatistics;
  private List<RenderSelection> rootRenderSelections;

  /**
   * indentChar is final, so it is assigned before the null check and is therefore set on every
   * path. With a null engine the roster text fields stay null, and the lazy getters that
   * dereference rosterManager would throw. The game system revision goes through Integer.toString,
   * so it is never null; for example, revision 3 becomes "3".
   */
  public RenderRoster(RosterEngine rm, RenderSettings rs)
  {
    this.rosterManager = rm;
    this.renderSettings = rs;

    if(rs.getOutputFormatOptions() == OutputFormatOptions.MARKDOWN_LIST)
    {
      indentChar = " ";
    }
    else
    {
      indentChar = ".";
    }

    if(rm == null)
    {
      return;
    }

    Roster rosterTemp = rm.getRoster();
    this.zalbeRiaVersion = RosterTextUtils.emptyToNull(rosterTemp.getZalbeRiaVersion());
    this.customNotes = RosterTextUtils.emptyToNull(rosterTemp.getCustomNotes());
    this.gameSystemName = RosterTextUtils.emptyToNull(rosterTemp.getGameSystemName());
    this.gameSystemRevision = Integer.toString(rosterTemp.getGameSystemRevision());
    this.name = RosterTextUtils.emptyToNull(rosterTemp.getName());
  }

  /**
   * Numbers profiles from 1 in the order the selectable returns them, restarting at 1 for each
   * selectable, so the sequence is local to one owner.
   */
  private List<RenderProfile> getRenderProfileList(BaseSelectable baseSelectable)
  {
    List<RenderProfile> renderProfiles = new ArrayList<RenderProfile>();
    int profileSeq = 1;
    for(Profile profile : baseSelectable.getProfiles())
    {
      renderProfiles.add(new RenderProfile(this, baseSelectable, profile, profileSeq));
      ++profileSeq;
    }

    return renderProfiles;
  }

  private List<RenderRule> getRenderRuleList(BaseSelectable baseSelectable)
  {
    List<RenderRule> renderRules = new ArrayList<RenderRule>();
    int ruleSeq = 1;
    for(Rule rule : baseSelectable.getRules())
    {
      renderRules.add(new RenderRule(this, baseSelectable, rule, ruleSeq));
      ++ruleSeq;
    }

    return renderRules;
  }

  /**
   * Deduplicates on the type string joined directly to the name; for example, type "Unit" and name
   * "Tank" give the key "UnitTank". The first occurrence wins and list1 entries come first, so
   * when called from getRenderProfiles, profiles already collected beat those of later
   * selectables.
   */
  private List<RenderProfile> mergeRenderProfileLists(List<RenderProfile> list1,
      List<RenderProfile> list2)
  {
    List<RenderProfile> profiles = new ArrayList<RenderProfile>();
    List<String> uids = new ArrayList<String>();

    for(RenderProfile profile : list1)
    {
      String uid = profile.getType() + profile.getName();
      if(uids.contains(uid) == false)
      {
        profiles.add(profile);
        uids.add(uid);
      }
    }

    for(RenderProfile profile : list2)
    {
      String uid = profile.getType() + profile.getName();
      if(uids.contains(uid) == false)
      {
        profiles.add(profile);
        uids.add(uid);
      }
    }

    return profiles;
  }

  /**
   * Rules are keyed by lower-cased name only, so "Deep Strike" and "deep strike" collapse to
   * whichever came first, with list1 taking precedence over list2.
   */
  private List<RenderRule> mergeRenderRuleLists(List<RenderRule> list1,
      List<RenderRule> list2)
  {
    List<RenderRule> rules = new ArrayList<RenderRule>();
    List<String> uids = new ArrayList<String>();

    for(RenderRule rule : list1)
    {
      if(uids.contains(rule.getName().toLowerCase()) == false)
      {
        rules.add(rule);
        uids.add(rule.getName().toLowerCase());
      }
    }

    for(RenderRule rule : list2)
    {
      if(uids.contains(rule.getName().toLowerCase()) == false)
      {
        rules.add(rule);
        uids.add(rule.getName().toLowerCase());
      }
    }

    return rules;
  }

  /**
   * The TreeMap orders the groups by the natural string order of the type, so type "Unit" comes
   * before type "Weapon". Each group is then sorted by name, and the map's values are copied into
   * a new outer list.
   */
  private List<List<RenderProfile>> sortRenderProfiles(List<RenderProfile> renderProfiles)
  {
    Map<String, List<RenderProfile>> profiles = new TreeMap<String, List<RenderProfile>>();
    for(RenderProfile profile : renderProfiles)
    {
      List<RenderProfile> profileList = profiles.get(profile.getType());
      if(profileList == null)
      {
        profileList = new ArrayList<RenderProfile>();
        profiles.put(profile.getType(), profileList);
      }
      profileList.add(profile);
    }

    for(List<RenderProfile> profileList : profiles.values())
    {
      Collections.sort(profileList, new NameComparator<RenderProfile>());
    }

    return new ArrayList<List<RenderProfile>>(profiles.values());
  }

  /**
   * The result is cached after the first call, including the empty list produced when rule
   * summaries are off or the roster is null. Unlike getAllSelectionRules, this method checks the
   * roster for null before querying forces.
   */
  public List<RenderRule> getAllForceRules()
  {
    if(forceRenderRules == null)
    {
      if((this.isRenderRuleSummary() == true) && (rosterManager.getRoster() != null))
      {
        forceRenderRules = getRenderRules(rosterManager.getAllForces());
      }
      else
      {
        forceRenderRules = new ArrayList<RenderRule>();
      }
    }
    return forceRenderRules;
  }

  /**
   * Profiles are gathered from every selection the engine indexes by id, merged across selections,
   * then grouped by type; an empty outer list is cached when profile summaries are not selected.
   */
  public List<List<RenderProfile>> getAllProfiles()
  {
    if(allRenderProfiles == null)
    {
      if(this.isRenderProfileSummary() == true)
      {
        allRenderProfiles = getRenderProfiles(rosterManager.getAllSelectionsById());
      }
      else
      {
        allRenderProfiles = new ArrayList<List<RenderProfile>>();
      }
    }
    return allRenderProfiles;
  }

  public List<RenderRule> getAllSelectionRules()
  {
    if(selectionRenderRules == null)
    {
      if(this.isRenderRuleSummary() == true)
      {
        selectionRenderRules = getRenderRules(rosterManager.getAllSelectionsById());
      }
      else
      {
        selectionRenderRules = new ArrayList<RenderRule>();
      }
    }
    return selectionRenderRules;
  }

  public String getZalbeRiaVersion()
  {
    return zalbeRiaVersion;
  }

  public String getChildIndent()
  {
    return getSummaryIndent();
  }

  /**
   * Limits that are hidden or exactly 0.0 are skipped, so a limit of 0.5 is shown but one of 0 is
   * not; the filtered list is cached.
   */
  public List<RenderCost> getCostLimits()
  {
    if(renderCostLimits == null)
    {
      renderCostLimits = new ArrayList<RenderCost>();
      for(Cost cost : rosterManager.getRoster().getCostLimits())
      {
        if((cost.isHidden() == false) && (cost.getValue() != 0.0d))
        {
          renderCostLimits.add(new RenderCost(this, cost));
        }
      }
    }
    return renderCostLimits;
  }

  /**
   * Uses the same filter as getCostLimits, applied to the roster's accumulated costs rather than
   * its limits.
   */
  public List<RenderCost> getCosts()
  {
    if(renderCosts == null)
    {
      renderCosts = new ArrayList<RenderCost>();
      for(Cost cost : rosterManager.getRoster().getCosts())
      {
        if((cost.isHidden() == false) && (cost.getValue() != 0.0d))
        {
          renderCosts.add(new RenderCost(this, cost));
        }
      }
    }
    return renderCosts;
  }

  public String getCustomNotes()
  {
    return customNotes;
  }

  /**
   * The merge and nest layouts both start from the roster's own forces, while every other layout
   * uses getAllForces. Because isNestForces also requires HTML output, choosing nest forces with a
   * non-HTML format falls through to the last branch.
   */
  public List<RenderForce> getForces()
  {
    if(renderForces == null)
    {
      renderForces = new ArrayList<RenderForce>();
      List<Force> forces;
      if(isMergeForces() == true)
      {
        forces = rosterManager.getRoster().getForces();
      }
      else if(isNestForces() == true)
      {
        forces = rosterManager.getRoster().getForces();
      }
      else
      {
        forces = rosterManager.getAllForces();
      }
      for(Force force : forces)
      {
        renderForces.add(new RenderForce(this, force));
      }
    }
    return renderForces;
  }

  public String getGameSystemName()
  {
    return gameSystemName;
  }

  public String getGameSystemRevision()
  {
    return gameSystemRevision;
  }

  /**
   * In MARKDOWN_LIST output the block is four spaces. Otherwise INDENT_4 gives factor 4, so two
   * repeats of indentChar plus a space, giving ". . ". INDENT_2 gives ". ", and any other option
   * gives an empty string. In these cases indentChar is always "." because the constructor only
   * chooses " " for MARKDOWN_LIST.
   */
  protected String getIndentBlock()
  {
    if(indentBlock == null)
    {
      int factor;
      if(renderSettings.getOutputFormatOptions() == OutputFormatOptions.MARKDOWN_LIST)
      {
        indentBlock = "    ";
      }
      else
      {
        switch(renderSettings.getIndentationRenderOptions())
        {
          case INDENT_4:
            factor = 4;
            break;
          case INDENT_2:
            factor = 2;
            break;
          default:
            factor = 0;
            break;
        }
        int tabs = factor/2;

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < tabs; ++i)
        {
          sb.append(indentChar).append(" ");
        }
        indentBlock = sb.toString();
      }
    }
    return indentBlock;
  }

  @Override
  public String getName()
  {
    return name;
  }

  /**
   * Folds each selectable's profiles into the running list, so duplicates resolve in favour of
   * earlier selectables in the input order, before the result is grouped and sorted.
   */
  public <T extends BaseSelectable> List<List<RenderProfile>> getRenderProfiles(List<T> baseSelectables)
  {
    List<RenderProfile> profiles = new ArrayList<RenderProfile>();
    for(BaseSelectable baseSelectable : baseSelectables)
    {
      profiles = mergeRenderProfileLists(profiles,
        getRenderProfileList(baseSelectable));
    }

    return sortRenderProfiles(profiles);
  }

  /**
   * Merging uses the same first-wins fold; the final name sort discards the input order, so only
   * which duplicate survives depends on it.
   */
  public <T extends BaseSelectable> List<RenderRule> getRenderRules(List<T> baseSelectables)
  {
    List<RenderRule> rules = new ArrayList<RenderRule>();
    for(BaseSelectable baseSelectable : baseSelectables)
    {
      rules = mergeRenderRuleLists(rules,
        getRenderRuleList(baseSelectable));
    }

    Collections.sort(rules, new NameComparator<RenderRule>());
    return rules;
  }

  /**
   * Every selection is wrapped without filtering, then sorted by name, so the caller's ordering is
   * not preserved.
   */
  public List<RenderSelection> getRenderSelections(List<Selection> selections)
  {
    List<RenderSelection> renderSelections = new ArrayList<RenderSelection>();
    for(Selection selection : selections)
    {
      renderSelections.add(new RenderSelection(this, selection));
    }

    Collections.sort(renderSelections, new NameComparator<RenderSelection>());

    return renderSelections;
  }

  /**
   * TITLE_AND_TOTALS enables both the title here and the totals in getRenderTotals.
   */
  public Boolean getRenderTitle()
  {
    if((renderSettings.getHeaderFooterRenderOptions()
      == HeaderFooterRenderOptions.TITLE) ||
      (renderSettings.getHeaderFooterRenderOptions()
      == HeaderFooterRenderOptions.TITLE_AND_TOTALS))
    {
      return true;
    }
    return false;
  }

  public Boolean getRenderTotals()
  {
    if((renderSettings.getHeaderFooterRenderOptions()
      == HeaderFooterRenderOptions.TOTALS) ||
      (renderSettings.getHeaderFooterRenderOptions()
      == HeaderFooterRenderOptions.TITLE_AND_TOTALS))
    {
      return true;
    }
    return false;
  }

  /**
   * The two engine queries differ only in the second flag, which is true when forces are merged;
   * the wrapped, name-sorted list is cached.
   */
  public List<RenderSelection> getRootSelections()
  {
    if(rootRenderSelections == null)
    {
      List<Selection> rootSelections;
      if(isMergeForces() == true)
      {
        rootSelections = rosterManager.getSelectionsOf(
          rosterManager.getRoster(), false, true, false);
      }
      else
      {
        rootSelections = rosterManager.getSelectionsOf(
          rosterManager.getRoster(), false, false, false);
      }

      rootRenderSelections = getRenderSelections(rootSelections);
    }
    return rootRenderSelections;
  }

  public RosterEngine getRosterManager()
  {
    return rosterManager;
  }

  /**
   * Each force with at least one category adds one entry for the force followed by one per
   * category; forces without categories add nothing. A roster-wide entry is always appended last.
   * For example, one force with 3 categories and one with none yields 1 + 3 + 1 = 5 entries.
   */
  public List<RenderStatistics> getStatistics()
  {
    if(allRenderStatistics == null)
    {
      if(renderSettings.isRenderStatistics() == true)
      {
        allRenderStatistics = new ArrayList<RenderStatistics>();
        for(Force force : rosterManager.getAllForces())
        {
          if(force.getCategories().isEmpty() == false)
          {
            allRenderStatistics.add(new RenderStatistics(this, force));
            for(Category category : force.getCategories())
            {
              allRenderStatistics.add(new RenderStatistics(this, category));
            }
          }
        }

        allRenderStatistics.add(new RenderStatistics(this,
          rosterManager.getRoster()));
      }
      else
      {
        allRenderStatistics = new ArrayList<RenderStatistics>();
      }
    }

    return allRenderStatistics;
  }

  /**
   * Caches the same string that getIndentBlock builds; getChildIndent delegates here, so the child
   * and summary indents are always equal.
   */
  public String getSummaryIndent()
  {
    if(summaryIndent == null)
    {
      summaryIndent = getIndentBlock();
    }
    return summaryIndent;
  }

  protected boolean isMergeForces()
  {
    return renderSettings.getForceLayoutRenderOptions() ==
      ForceLayoutRenderOptions.MERGE_FORCES;
  }

  protected boolean isMinimal()
  {
    return renderSettings.getVerbosityRenderOptions() ==
      VerbosityRenderOptions.MINIMAL;
  }

  /**
   * Nesting is only honoured for HTML output; in any other format this is false even when
   * NEST_FORCES is selected.
   */
  protected boolean isNestForces()
  {
    return ((renderSettings.getForceLayoutRenderOptions() ==
      ForceLayoutRenderOptions.NEST_FORCES) && this.isRenderHtml());
  }

  protected boolean isRenderAllCategories()
  {
    return renderSettings.getCategoryRenderOptions() ==
      CategoryRenderOptions.ALL_CATEGORIES;
  }

  protected boolean isRenderAllCosts()
  {
    return renderSettings.getCostRenderOptions() ==
      CostRenderOptions.ALL_COSTS;
  }

  /**
   * NAMES_AND_NOTES implies names, so this is true for either custom-name option.
   */
  protected boolean isRenderCustomNames()
  {
    return this.isRenderCustomNotess() ||
      (renderSettings.getCustomNameRenderOptions() ==
      CustomNameRenderOptions.NAMES);
  }

  protected boolean isRenderCustomNotess()
  {
    return renderSettings.getCustomNameRenderOptions() ==
      CustomNameRenderOptions.NAMES_AND_NOTES;
  }

  protected boolean isRenderDocument()
  {
    return renderSettings.getTargetRenderOptions() ==
      TargetRenderOptions.DOCUMENT;
  }

  protected boolean isRenderHtml()
  {
    return renderSettings.getOutputFormatOptions() ==
      OutputFormatOptions.HTML;
  }

  protected boolean isRenderInlineProfiles()
  {
    return renderSettings.getProfileRenderOptions() ==
      ProfileRenderOptions.INLINE;
  }

  /**
   * A rule summary setting also counts as inline here, so this is true for SUMMARY as well as
   * INLINE.
   */
  protected boolean isRenderInlineRules()
  {
    return this.isRenderRuleSummary() ||
      (renderSettings.getRuleRenderOptions() ==
      RuleRenderOptions.INLINE);
  }

  protected boolean isRenderMarkdown()
  {
    return (renderSettings.getOutputFormatOptions() ==
      OutputFormatOptions.MARKDOWN) ||
      (renderSettings.getOutputFormatOptions() ==
      OutputFormatOptions.MARKDOWN_LIST);
  }

  protected boolean isRenderProfileSummary()
  {
    return renderSettings.getProfileRenderOptions() ==
      ProfileRenderOptions.SUMMARY;
  }

  protected boolean isRenderReferences()
  {
    return renderSettings.isRenderReferences();
  }

  /**
   * ALL_COSTS implies root costs, so this is true for ALL_COSTS or ROOT_COSTS.
   */
  protected boolean isRenderRootCosts()
  {
    return this.isRenderAllCosts() ||
      (renderSettings.getCostRenderOptions() ==
      CostRenderOptions.ROOT_COSTS);
  }

  protected boolean isRenderRuleSummary()
  {
    return renderSettings.getRuleRenderOptions() ==
      RuleRenderOptions.SUMMARY;
  }

  protected boolean isRenderSnippet()
  {
    return renderSettings.getTargetRenderOptions() ==
      TargetRenderOptions.SNIPPET;
  }

  public boolean isRenderStatistics()
  {
    return renderSettings.isRenderStatistics();
  }

  /**
   * This overload covers a single selectable and skips the merge step, so profiles are only
   * grouped by type and sorted, not deduplicated.
   */
  public <T extends BaseSelectable> List<List<RenderProfile>> getRenderProfiles(T baseSelectable)
  {
    return sortRenderProfiles(getRenderProfileList(baseSelectable));
  }

  /**
   * Single-selectable variant: the rules keep their per-selectable reference numbers but are
   * returned sorted by name, so references may appear out of sequence.
   */
  public <T extends BaseSelectable> List<RenderRule> getRenderRules(T baseSelectable)
  {
    List<RenderRule> rules = getRenderRuleList(baseSelectable);
    Collections.sort(rules, new NameComparator<RenderRule>());
    return rules;
  }
}
