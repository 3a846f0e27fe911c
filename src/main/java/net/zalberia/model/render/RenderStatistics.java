/*
 * Collects counts and costs of the unit, model and upgrade selections under one roster element,
 * and gives each as a share of the same figure for the whole roster. All work happens in the
 * constructor, which asks the roster manager for counts and costs; the getters only return stored
 * results. Each cost list has a percent list built in the same loop after the same zero check, so
 * entries at the same index belong together.
 */
package net.zalberia.model.render;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.Cost;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.roster.BaseRosterElement;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;

import app.catalogue.RosterEngine;

import app.roster.RosterTextUtils;

public class RenderStatistics
{
	private final List<RenderCost> modelCosts;
	private String modelCountPercent;
	private final List<RenderCost> modelCostsPercent;
	private final String modelCount;
	private final String name;
	/**
	 * Kept from the constructor; no other method reads it.
	 */
	private RenderRoster renderRoster;
	private final List<RenderCost> totalCosts;
	private final List<RenderCost> totalCostsPercent;
	private final String totalCount;
	private String totalCountPercent;
	private final List<RenderCost> unitCosts;
	private final List<RenderCost> unitCostsPercent;
	private final String unitCount;
	private String unitCountPercent;
	private final List<RenderCost> upgradeCosts;
	private final List<RenderCost> upgradeCostsPercent;
	private final String upgradeCount;
	private String upgradeCountPercent;
	/**
	 * Tell templates which kind of element these statistics describe.
	 */
	private final boolean force;
	private final boolean category;
	private final boolean roster;
	
	public RenderStatistics(RenderRoster renderRoster, BaseRosterElement element)
	{
		RosterEngine rosterManager;
		
		this.renderRoster = renderRoster;
		rosterManager = renderRoster.getRosterManager();
		
		this.name = element.getName();
		
		// Each flag is true when the element is of that type; an element of another type leaves
		// all three false.
		this.roster = element instanceof Roster;
		this.force = element instanceof Force;
		this.category = element instanceof Category;
		
		/*
		 * Variable initialisation
		 */
		this.unitCosts = new ArrayList<RenderCost>();
		this.modelCosts = new ArrayList<RenderCost>();
		this.upgradeCosts = new ArrayList<RenderCost>();
		this.totalCosts = new ArrayList<RenderCost>();
		
		this.unitCostsPercent = new ArrayList<RenderCost>();
		this.modelCostsPercent = new ArrayList<RenderCost>();
		this.upgradeCostsPercent = new ArrayList<RenderCost>();
		this.totalCostsPercent = new ArrayList<RenderCost>();
		
		/*
		 * Selection statistics
		 */
		int unit_count = rosterManager.countMatchingSelections(null, element, SelectionEntry.Type.UNIT, false, false, false);
		this.unitCount = Integer.toString(unit_count);
		
		int model_count = rosterManager.countMatchingSelections(null, element, SelectionEntry.Type.MODEL, false, false, false);
		this.modelCount = Integer.toString(model_count);
		
		int upgrade_count = rosterManager.countMatchingSelections(null, element, SelectionEntry.Type.UPGRADE, false, false, false);
		this.upgradeCount = Integer.toString(upgrade_count);
		
		// The total is the plain sum of the three counts: 4 units, 10 models and 6 upgrades give
		// "20".
		this.totalCount = Integer.toString(unit_count + model_count + upgrade_count);
		
		// Each count's share of the same count over the whole roster, e.g. "25%". A count the
		// roster has none of leaves its share null.
		Roster wholeRoster = rosterManager.getRoster();
		int roster_units = rosterManager.countMatchingSelections(null, wholeRoster, SelectionEntry.Type.UNIT, false, false, false);
		int roster_models = rosterManager.countMatchingSelections(null, wholeRoster, SelectionEntry.Type.MODEL, false, false, false);
		int roster_upgrades = rosterManager.countMatchingSelections(null, wholeRoster, SelectionEntry.Type.UPGRADE, false, false, false);
		this.unitCountPercent = percentText(unit_count, roster_units);
		this.modelCountPercent = percentText(model_count, roster_models);
		this.upgradeCountPercent = percentText(upgrade_count, roster_upgrades);
		// The total's share uses the sum of the roster's three counts as its base, not the average
		// of the three shares.
		this.totalCountPercent = percentText(unit_count + model_count + upgrade_count, roster_units + roster_models + roster_upgrades);
		
		/*
		 * Unit costs
		 */
		List<Cost> unit_costs = rosterManager.findCosts(null, element, SelectionEntry.Type.UNIT, false, false, true);
		
		for (Cost cost : unit_costs)
		{
			// Zero costs are left out, as they are for selections.
			if (cost.getValue() == 0)
				continue;
			this.unitCosts.add(new RenderCost(renderRoster, cost));
			// Each kept cost is paired with its share of the roster cost, added at the same
			// position in the percent list.
			Cost percentCost = rosterManager.calculatePercentOfRosterCost(cost);
			this.unitCostsPercent.add(new RenderCost(renderRoster, percentCost));
		}
		
		List<Cost> model_costs = rosterManager.findCosts(null, element, SelectionEntry.Type.MODEL, false, false, true);
		
		for (Cost cost : model_costs)
		{
			if (cost.getValue() == 0)
				continue;
			this.modelCosts.add(new RenderCost(renderRoster, cost));
			Cost percentCost = rosterManager.calculatePercentOfRosterCost(cost);
			this.modelCostsPercent.add(new RenderCost(renderRoster, percentCost));
		}
		
		List<Cost> upgrade_costs = rosterManager.findCosts(null, element, SelectionEntry.Type.UPGRADE, false, false, true);
		
		for (Cost cost : upgrade_costs)
		{
			if (cost.getValue() == 0)
				continue;
			this.upgradeCosts.add(new RenderCost(renderRoster, cost));
			Cost percentCost = rosterManager.calculatePercentOfRosterCost(cost);
			this.upgradeCostsPercent.add(new RenderCost(renderRoster, percentCost));
		}
		
		// Totals are summed from the unfiltered lists, zero entries included, and zeros are
		// dropped only afterwards, so a cost kind that is zero in every group yields no total.
		List<Cost> total_costs = RosterTextUtils.sumCosts(unit_costs, model_costs, upgrade_costs);
		
		for (Cost cost : total_costs)
		{
			if (cost.getValue() == 0)
				continue;
			this.totalCosts.add(new RenderCost(renderRoster, cost));
			Cost percentCost = rosterManager.calculatePercentOfRosterCost(cost);
			this.totalCostsPercent.add(new RenderCost(renderRoster, percentCost));
		}
	}

	/**
	 * Turns a count and its roster count into percent text, returning null when percentOf gives
	 * NaN.
	 */
	private static String percentText(int count, int rosterCount)
	{
		double percent = RosterTextUtils.percentOf(count, rosterCount);
		return Double.isNaN(percent) ? null : RosterTextUtils.formatNumber(percent) + "%";
	}

	public List<RenderCost> getModelCosts()
	{
		return modelCosts;
	}

	public List<RenderCost> getModelCostsPercent()
	{
		return modelCostsPercent;
	}

	public String getModelCount()
	{
		return modelCount;
	}
	
	public String getModelCountPercent()
	{
		return modelCountPercent;
	}

	public String getName()
	{
		return name;
	}

	public List<RenderCost> getTotalCosts()
	{
		return totalCosts;
	}

	public List<RenderCost> getTotalCostsPercent()
	{
		return totalCostsPercent;
	}

	public String getTotalCount()
	{
		return totalCount;
	}
	
	public String getTotalCountPercent()
	{
		return totalCountPercent;
	}

	public List<RenderCost> getUnitCosts()
	{
		return unitCosts;
	}

	public List<RenderCost> getUnitCostsPercent()
	{
		return unitCostsPercent;
	}

	public String getUnitCount()
	{
		return unitCount;
	}
	
	public String getUnitCountPercent()
	{
		return unitCountPercent;
	}

	public List<RenderCost> getUpgradeCosts()
	{
		return upgradeCosts;
	}

	public List<RenderCost> getUpgradeCostsPercent()
	{
		return upgradeCostsPercent;
	}

	public String getUpgradeCount()
	{
		return upgradeCount;
	}
	
	public String getUpgradeCountPercent()
	{
		return upgradeCountPercent;
	}
	
	public boolean isCategory()
	{
		return category;
	}
	
	public boolean isForce()
	{
		return force;
	}
	
	public boolean isRoster()
	{
		return roster;
	}
}
