/*
 * Wraps one roster selection for output, taking what it shows from the render roster's flags.
 * Name, number, type, custom text, publication and page are read once in the constructor. Child
 * selections, profiles, rules, costs, categories and indentation are computed on first call to
 * their getter and cached in a field that nothing resets, so later roster changes are not seen.
 * Children are built through the render roster and then split by isBranchSelection into branch and
 * leaf lists, which together cover every child.
 */
package net.zalberia.model.render;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.BaseData;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.INamed;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Selection;

import app.roster.RosterTextUtils;

public class RenderSelection implements Serializable, INamed
{
	/**
	 * Profiles of this selection's whole tree; null until getAllProfiles first runs, like each
	 * other lazily filled list and string field below.
	 */
	private List<List<RenderProfile>> allRenderProfiles;
	private List<RenderRule> allRenderRules;
	private List<RenderSelection> branchRenderSelections;
	private List<String> categories;
	private String childIndent;
	private String customName;
	private String customNotes;
	private String indent;
	private List<List<RenderProfile>> leafRenderProfiles;
	private List<RenderRule> leafRenderRules;
	private List<RenderSelection> leafRenderSelections;
	private List<RenderCost> renderCosts;
	private List<List<RenderProfile>> renderProfiles;
	private List<RenderRule> renderRules;
	private List<RenderSelection> renderSelections;
	private final RenderRoster renderRoster;
	private final Selection selection;
	private boolean model;
	private String name;
	private String number;
	private String page;
	private String publication;
	private boolean rootSelection;
	private String type;
	private boolean unit;
	private boolean upgrade;
	
	/**
	 * Passes print_as_root as false, so root status comes only from the roster manager.
	 */
	public RenderSelection(RenderRoster renderRoster, Selection selection)
	{
		this(renderRoster, selection, false);
	}
	
	public RenderSelection(RenderRoster renderRoster, Selection selection, boolean print_as_root)
	{
		this.selection = selection;
		this.renderRoster = renderRoster;
		
		// Each flag compares the raw type id, so a selection whose type matches none of the three
		// leaves all of them false.
		this.unit = selection.getType().equals(SelectionEntry.Type.UNIT.getId());
		this.model = selection.getType().equals(SelectionEntry.Type.MODEL.getId());
		this.upgrade = selection.getType().equals(SelectionEntry.Type.UPGRADE.getId());
		
		// print_as_root forces root handling even when the roster manager does not count the
		// selection as a root.
		this.rootSelection = print_as_root || renderRoster.getRosterManager().isRootSelection(selection);
		this.name = RosterTextUtils.emptyToNull(selection.getName());
		
		// A count of 1 or less leaves number null, so only multiples show a number: a count of 3
		// gives "3", a count of 1 gives null.
		if (selection.getNumber() > 1)
		{
			this.number = Integer.toString(selection.getNumber());
		}
		
		this.type = RosterTextUtils.emptyToNull(selection.getType());
		
		/*
		 * Custom Name and Notes
		 */
		if (renderRoster.isRenderCustomNames())
		{
			// Custom text is kept only when its option is on; otherwise the field stays null.
			this.customName = RosterTextUtils.emptyToNull(selection.getCustomName());
		}
		
		if (renderRoster.isRenderCustomNotess())
		{
			this.customNotes = RosterTextUtils.emptyToNull(selection.getCustomNotes());
		}
		
		/*
		 * Publication
		 */
		if (renderRoster.isRenderReferences())
		{
			// With references on, a missing publication gives an empty string, not null, and then
			// page stays null.
			BaseData databaseReference = renderRoster.getRosterManager().getPublication(selection);
			
			if (databaseReference == null)
			{
				this.publication = "";
			}
			else
			{
				this.publication = databaseReference.getName();
				
				/*
				 * Page
				 */
				if (!RosterTextUtils.isEmpty(selection.getPage()))
				{
					// A page of "0" is treated like no page and leaves page null.
					if (!selection.getPage().equals("0"))
					{
						this.page = selection.getPage();
					}
				}
			}
		}
	}
	
	private List<String> getCategoryNames(Selection selection)
	{
		List<String> categories = new ArrayList<String>();
		
		for (Category category : selection.getCategories())
		{
			categories.add(category.getName());
		}
		
		return categories;
	}
	
	/**
	 * Gathers category names from the selection itself and then from its leaf selections, keeping
	 * the first spelling of each name regardless of case.
	 */
	private List<String> getLeafCategoryNames(Selection selection)
	{
		List<String> categories = new ArrayList<String>();
		List<Selection> leaf_selections = new ArrayList<Selection>();

		leaf_selections.add(selection);
		leaf_selections.addAll(renderRoster.getRosterManager().getLeafSelections(selection));
		
		for (Selection leaf_selection : leaf_selections)
		{
			categories = mergeStringLists(categories, getCategoryNames(leaf_selection));
		}
		
		return categories;
	}
	
	/**
	 * A selection counts as a branch if it is a root, has children of its own, or shares a
	 * non-empty entry group with a sibling that has children. The sibling rule makes all members
	 * of one group render the same way. Calling getSelections here builds and caches this
	 * selection's children.
	 */
	private boolean isBranchSelection()
	{
		/*
		 * Check if selection is root
		 */
		if (rootSelection)
		{
			return true;
		}
		
		/*
		 * Check if selection has sub-selections
		 */
		if (!(getSelections().isEmpty()))
		{			
			return true;
		}
		
		/*
		 * Check if a sibling in the same entry group has sub-selections
		 */
		String entry_group = selection.getEntryGroupId();
		
		if (!(RosterTextUtils.isEmpty(entry_group)))
		{
			// The parent is looked up only for grouped selections; the sibling list includes this
			// selection, but its own children were already checked above.
			Selection parent_selection = renderRoster.getRosterManager().getParentSelection(selection);
			
			for (Selection sibling : parent_selection.getSelections())
			{
				if (entry_group.equals(sibling.getEntryGroupId()))
				{
					if (!sibling.getSelections().isEmpty())
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a new list with the items of liste1 and then liste2, dropping any item whose
	 * lower-case form was already seen, duplicates inside liste1 included. For example,
	 * ["Infantry", "HQ"] and ["infantry", "Elite"] give ["Infantry", "HQ", "Elite"].
	 */
	private List<String> mergeStringLists(List<String> liste1, List<String> liste2)
	{
		List<String> target = new ArrayList<String>();
		List<String> locs = new ArrayList<String>();
		
		for (String item : liste1)
		{
			if (!(locs.contains(item.toLowerCase())))
			{
				target.add(item);
				locs.add(item.toLowerCase());
			}
		}
		
		for (String item : liste2)
		{
			if (!(locs.contains(item.toLowerCase())))
			{
				target.add(item);
				locs.add(item.toLowerCase());
			}
		}
		
		return target;
	}
	
	/**
	 * Whole-tree profiles are gathered only when inline profiles are on; otherwise an empty list
	 * is cached.
	 */
	public List<List<RenderProfile>> getAllProfiles()
	{
		if (allRenderProfiles == null)
		{
			if (renderRoster.isRenderInlineProfiles())
			{
				List<Selection> all_selections = renderRoster.getRosterManager().getSelectionTree(selection);
				allRenderProfiles = renderRoster.getRenderProfiles(all_selections);
			}
			else
			{
				allRenderProfiles = new ArrayList<List<RenderProfile>>();
			}
		}
		
		return allRenderProfiles;
	}
	
	/**
	 * Whole-tree rules depend on the rule summary option, not on the inline rules option.
	 */
	public List<RenderRule> getAllRules()
	{
		if (allRenderRules == null)
		{
			if (renderRoster.isRenderRuleSummary())
			{
				List<Selection> all_selections = renderRoster.getRosterManager().getSelectionTree(selection);
				allRenderRules = renderRoster.getRenderRules(all_selections);
			}
			else
			{
				allRenderRules = new ArrayList<RenderRule>();
			}
		}
		
		return allRenderRules;
	}
	
	/**
	 * Keeps the children that pass isBranchSelection; getLeafSelections keeps the rest.
	 */
	public List<RenderSelection> getBranchSelections()
	{
		if (branchRenderSelections == null)
		{
			branchRenderSelections = new ArrayList<RenderSelection>();
			
			List<RenderSelection> children = getSelections();
			
			for (RenderSelection child : children)
			{
				if (child.isBranchSelection())
				{
					branchRenderSelections.add(child);
				}
			}
		}
		
		return branchRenderSelections;
	}
	
	/**
	 * Stays empty unless the all-categories option is on.
	 */
	public List<String> getCategories()
	{
		if (categories == null)
		{
			categories = new ArrayList<String>();
			
			/*
			 * Categories
			 */
			if (renderRoster.isRenderAllCategories())
			{
				categories.addAll(getLeafCategoryNames(selection));
			}
		}
		
		return categories;
	}
	
	/**
	 * Puts one indent block in front of this selection's own indent. With a block of two spaces at
	 * depth 2, the indent is four spaces and the child indent is six.
	 */
	public String getChildIndent()
	{
		if (childIndent == null)
		{
			StringBuilder child_indent = new StringBuilder(getIndent());
			child_indent.insert(0, renderRoster.getIndentBlock());
			childIndent = child_indent.toString();
		}
		
		return childIndent;
	}
	
	public List<RenderCost> getCosts()
	{
		if (renderCosts == null)
		{
			renderCosts = new ArrayList<RenderCost>();
			
			/*
			 * Costs
			 */
			if (renderRoster.isRenderAllCosts() || (renderRoster.isRenderRootCosts() && rootSelection))
			{
				for (Cost cost : renderRoster.getRosterManager().calculateCosts(selection))
				{
					/*
					 * Ignore costs with a zero value
					 */
					if (cost.getValue() == 0)
					{
						continue;
					}
					
					renderCosts.add(new RenderCost(renderRoster, cost));
				}
			}
		}
		
		return renderCosts;
	}
	
	public String getCustomName()
	{
		return customName;
	}
	
	public String getCustomNotes()
	{
		return customNotes;
	}
	
	protected String getEntryGroupId()
	{
		return selection.getEntryGroupId();
	}
	
	/**
	 * Repeats the indent block once per level of path depth, so depth 0 gives an empty string.
	 */
	public String getIndent()
	{
		if (indent == null)
		{
			int selection_depth = renderRoster.getRosterManager().getPathDepth(selection, false);
			
			StringBuilder indent_builder = new StringBuilder();
			
			for (int i = 0; i < selection_depth; i++)
			{
				indent_builder.append(renderRoster.getIndentBlock());
			}
			
			indent = indent_builder.toString();
		}
		
		return indent;
	}
	
	public List<List<RenderProfile>> getLeafProfiles()
	{
		if (leafRenderProfiles == null)
		{
			// Leaf profiles are needed by both inline profiles and the profile summary, so either
			// option fills them.
			if (renderRoster.isRenderInlineProfiles() || renderRoster.isRenderProfileSummary())
			{
				List<Selection> leaf_selections = new ArrayList<Selection>();
				leaf_selections.add(selection);
				leaf_selections.addAll(renderRoster.getRosterManager().getLeafSelections(selection));
				
				leafRenderProfiles = renderRoster.getRenderProfiles(leaf_selections);
			}
			else
			{
				leafRenderProfiles = new ArrayList<List<RenderProfile>>();
			}
		}
		
		return leafRenderProfiles;
	}
	
	public List<RenderRule> getLeafRules()
	{
		if (leafRenderRules == null)
		{
			if (renderRoster.isRenderInlineRules())
			{
				List<Selection> leaf_selections = new ArrayList<Selection>();
				leaf_selections.add(selection);
				leaf_selections.addAll(renderRoster.getRosterManager().getLeafSelections(selection));
				
				leafRenderRules = renderRoster.getRenderRules(leaf_selections);
			}
			else
			{
				leafRenderRules = new ArrayList<RenderRule>();
			}
		}
		
		return leafRenderRules;
	}
	
	public List<RenderSelection> getLeafSelections()
	{
		if (leafRenderSelections == null)
		{
			leafRenderSelections = new ArrayList<RenderSelection>();
			
			List<RenderSelection> children = getSelections();
			
			for (RenderSelection renderSelection : children)
			{
				if (!(renderSelection.isBranchSelection()))
				{
					leafRenderSelections.add(renderSelection);
				}
			}
		}
		
		return leafRenderSelections;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	public String getNumber()
	{
		return number;
	}
	
	public String getPage()
	{
		return page;
	}
	
	public List<List<RenderProfile>> getProfiles()
	{
		if (renderProfiles == null)
		{
			if (renderRoster.isRenderInlineProfiles())
			{
				// Only this selection's own profiles, unlike getLeafProfiles and getAllProfiles.
				renderProfiles = renderRoster.getRenderProfiles(selection);
			}
			else
			{
				renderProfiles = new ArrayList<List<RenderProfile>>();
			}
		}
		
		return renderProfiles;
	}
	
	public String getPublication()
	{
		return publication;
	}
	
	public List<RenderRule> getRules()
	{
		if (renderRules == null)
		{
			if (renderRoster.isRenderInlineRules())
			{
				renderRules = renderRoster.getRenderRules(selection);
			}
			else
			{
				renderRules = new ArrayList<RenderRule>();
			}
		}
		
		return renderRules;
	}
	
	/**
	 * In minimal mode the children are first filtered by the roster manager; otherwise every child
	 * is kept. Either way the resulting list is cached.
	 */
	public List<RenderSelection> getSelections()
	{
		if (renderSelections == null)
		{
			List<Selection> selections = selection.getSelections();
			List<Selection> relevant;
			
			if (renderRoster.isMinimal())
			{
				relevant = renderRoster.getRosterManager().filterRelevantSelections(selections);
			}
			else
			{
				relevant = selections;
			}
			
			renderSelections = renderRoster.getRenderSelections(relevant);
		}
		
		return renderSelections;
	}
	
	public String getSummaryIndent()
	{
		// Read from the roster on each call rather than cached.
		return renderRoster.getSummaryIndent();
	}
	
	public String getType()
	{
		return type;
	}
	
	public boolean isModel()
	{
		return model;
	}
	
	public boolean isRootSelection()
	{
		return rootSelection;
	}
	
	public boolean isUnit()
	{
		return unit;
	}
	
	public boolean isUpgrade()
	{
		return upgrade;
	}
}
