/*
 * Gives modifiers optional lists of repeats, conditions and condition groups on top of the logic
 * comment.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

import app.catalogue.CatalogueBuilder;

public abstract class BaseModifier extends BaseLogic {

  @ElementList(required = false)
  private ArrayList<Repeat> repeats = new ArrayList<>(0);

  @ElementList(required = false)
  private ArrayList<Condition> conditions = new ArrayList<>(0);

  @ElementList(required = false)
  private ArrayList<ConditionGroup> conditionGroups = new ArrayList<>(0);

  /**
   * Copies the comment first, then appends a copy of each repeat, then each condition, then each
   * condition group to dest's existing lists. Each copy gets the same builder, reId flag and link,
   * so nested ids are rewritten the same way.
   */
  public void copyToBaseModifier(CatalogueBuilder builder,
                                 BaseModifier dest,
                                 boolean reId,
                                 ILink link) {
    super.copyToBaseLogic(dest);

    for (Repeat repeat : repeats) {
      dest.getRepeats().add(repeat.copy(builder, reId, link));
    }

    for (Condition condition : conditions) {
      dest.getConditions().add(condition.copy(builder, reId, link));
    }

    for (ConditionGroup conditionGroup : conditionGroups) {
      dest.getConditionGroups().add(conditionGroup.copy(builder, reId, link));
    }
  }

  public List<ConditionGroup> getConditionGroups() {
    return conditionGroups;
  }

  public List<Condition> getConditions() {
    return conditions;
  }

  public List<Repeat> getRepeats() {
    return repeats;
  }
}
