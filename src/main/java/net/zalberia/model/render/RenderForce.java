/*
 * Render view of one roster force: its name, catalogue name and revision, plus lists of nested
 * forces, categories, costs, rules and selections that are each built on first call and then
 * cached. The RenderRoster flags shape every list: mergeForces flattens categories and widens
 * selections and rules to descendant forces, nestForces adds child forces as nested RenderForce
 * objects, and renderRootCosts and renderInlineRules switch costs and rules on. Child RenderForce
 * and RenderCategory objects share the same RenderRoster, so one set of flags governs the whole
 * tree.
 */
package net.zalberia.model.render;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalberia.model.data.Cost;
import net.zalberia.model.data.INamed;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Selection;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

import app.comparator.CategoryComparator;

public class RenderForce implements Serializable, INamed {
    private final String name;
    private final String catalogueName;
    private final String catalogueRevision;

    private final Force force;
    private final RenderRoster renderRoster;

    private List<RenderForce> renderForces;
    private List<RenderSelection> renderSelections;
    private List<RenderCategory> renderCategories;
    private List<RenderCost> renderCosts;
    private List<RenderRule> renderRules;

    public RenderForce(RenderRoster renderRoster, Force force) {
        this.force = force;
        this.renderRoster = renderRoster;
        // The int revision is always turned into a string, so revision 0 shows as "0" rather than
        // null.
        catalogueRevision = Integer.toString(force.getCatalogueRevision());
        catalogueName = RosterTextUtils.emptyToNull(force.getCatalogueName());
        this.name = RosterTextUtils.emptyToNull(force.getName());
    }

    public String getCatalogueName() {
        return catalogueName;
    }

    public String getCatalogueRevision() {
        return catalogueRevision;
    }

    public List<RenderCategory> getCategories() {
        if (renderCategories == null) {
            renderCategories = new ArrayList<>();

            final List<Category> categories;

            // When merging, categories come from getCategoriesFlat for this force; otherwise from
            // the force's own category list.
            if (renderRoster.isMergeForces()) {
                categories = renderRoster.getRosterManager().getCategoriesFlat(force);
            } else {
                categories = force.getCategories();
            }

            // Sorted in place, and only when RosterTextUtils.isComplete holds for the roster
            // manager, using a CategoryComparator built from this force's catalogue; otherwise the
            // categories keep the order they arrive in.
            if (RosterTextUtils.isComplete(renderRoster.getRosterManager())) {
                final CatalogueBuilder catalogueBuilder = renderRoster.getRosterManager().getCatalogueManagerForForce(force);
                Collections.sort(categories, new CategoryComparator(catalogueBuilder));
            }

            for (final Category category : categories) {
                renderCategories.add(new RenderCategory(renderRoster, category));
            }
        }

        return renderCategories;
    }

    public List<RenderCost> getCosts() {
        if (renderCosts == null) {
            renderCosts = new ArrayList<>();

            // With root costs off the list stays empty; the third lookup argument is true when
            // forces are merged or nested.
            if (renderRoster.isRenderRootCosts()) {
                for (final Cost cost : renderRoster.getRosterManager().getCostsOf(
                        force, false, renderRoster.isMergeForces() || renderRoster.isNestForces(), false)) {
                    // Hidden and zero costs are skipped, as in RenderCategory.
                    if (cost.isHidden() || cost.getValue() == 0) {
                        continue;
                    }

                    renderCosts.add(new RenderCost(renderRoster, cost));
                }
            }
        }

        return renderCosts;
    }

    public String getForceName() {
        return name;
    }

    public List<RenderForce> getForces() {
        if (renderForces == null) {
            renderForces = new ArrayList<>();

            final List<Force> forces;

            // With nesting off this stays empty, so child forces are not shown under this one.
            if (renderRoster.isNestForces()) {
                forces = force.getForces();
            } else {
                forces = new ArrayList<>();
            }

            // This loop variable hides the field force; inside the loop it is the child, which
            // gets its own RenderForce on the same roster.
            for (final Force force : forces) {
                renderForces.add(new RenderForce(renderRoster, force));
            }
        }

        return renderForces;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<RenderRule> getRules() {
        if (renderRules == null) {
            // Rules appear only with inline rules on: when merging they are gathered across this
            // force's descendant forces, otherwise from this force alone; with inline rules off an
            // empty list is cached.
            if (renderRoster.isRenderInlineRules()) {
                if (renderRoster.isMergeForces()) {
                    renderRules = renderRoster.getRenderRules(renderRoster.getRosterManager().getDescendantForces(force));
                } else {
                    renderRules = renderRoster.getRenderRules(force);
                }
            } else {
                renderRules = new ArrayList<>();
            }
        }

        return renderRules;
    }

    public List<RenderSelection> getSelections() {
        if (renderSelections == null) {
            final List<Selection> selections;

            // As in RenderCategory, the lookups differ only in the third argument, which carries
            // the mergeForces flag.
            if (renderRoster.isMergeForces()) {
                selections = renderRoster.getRosterManager().getSelectionsOf(force, false, true, false);
            } else {
                selections = renderRoster.getRosterManager().getSelectionsOf(force, false, false, false);
            }

            renderSelections = renderRoster.getRenderSelections(selections);
        }

        return renderSelections;
    }
}
