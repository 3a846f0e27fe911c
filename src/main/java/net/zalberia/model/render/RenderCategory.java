/*
 * Read-only view of one roster category for output, whose cost and selection lists are built on
 * first access and then cached. The shared RenderRoster supplies the flags that decide what
 * appears and the roster manager that does the lookups. Costs appear only when renderAllCosts is
 * set, and selections are turned into render objects by RenderRoster itself.
 */
package net.zalberia.model.render;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.Cost;
import net.zalberia.model.data.INamed;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Selection;

import app.roster.RosterTextUtils;

public class RenderCategory implements Serializable, INamed {
    private final String name;

    private final Category category;
    private final RenderRoster renderRoster;

    private List<RenderSelection> renderSelections;
    private List<RenderCost> renderCosts;

    public RenderCategory(RenderRoster renderRoster, Category category) {
        this.category = category;
        this.renderRoster = renderRoster;
        this.name = RosterTextUtils.emptyToNull(category.getName());
    }

    public List<RenderCost> getCosts() {
        // null means not built yet; once built the list is reused, so later roster changes are not
        // reflected in this object.
        if (renderCosts == null) {
            renderCosts = new ArrayList<>();

            // With renderAllCosts off the cached list stays empty.
            if (renderRoster.isRenderAllCosts()) {
                for (final Cost cost : renderRoster.getRosterManager().getCostsOf(category, false, renderRoster.isMergeForces(), false)) {
                    // Hidden and zero costs are never rendered.
                    if (cost.isHidden() || cost.getValue() == 0) {
                        continue;
                    }

                    renderCosts.add(new RenderCost(renderRoster, cost));
                }
            }
        }

        return renderCosts;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<RenderSelection> getSelections() {
        if (renderSelections == null) {
            final List<Selection> selections;

            // The two lookups differ only in the third argument, which carries the mergeForces
            // flag.
            if (renderRoster.isMergeForces()) {
                selections = renderRoster.getRosterManager().getSelectionsOf(category, false, true, false);
            } else {
                selections = renderRoster.getRosterManager().getSelectionsOf(category, false, false, false);
            }

            // Conversion is left to RenderRoster so selections under categories and under forces
            // are rendered the same way.
            renderSelections = renderRoster.getRenderSelections(selections);
        }

        return renderSelections;
    }
}
