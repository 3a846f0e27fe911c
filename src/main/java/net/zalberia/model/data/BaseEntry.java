/*
 * Extends modifiable data with lists of constraints, profiles, rules, info groups and info links,
 * and copies each element after the modifier-level copy. When the copy absorbs a link, the link's
 * own list contents move into the copy and the link is left empty. A changed flag, true for a new
 * object and not mapped to XML, is exposed through IChangeable.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

import app.catalogue.CatalogueBuilder;

public abstract class BaseEntry extends BaseModifyableData
    implements IQueryScope, IFilteredQueryChild, IChangeable {

  @ElementList(required = false)
  private ArrayList<Constraint> constraints = new ArrayList<>(0);

  @ElementList(required = false)
  private ArrayList<Profile> profiles = new ArrayList<>(0);

  @ElementList(required = false)
  private ArrayList<Rule> rules = new ArrayList<>(0);

  @ElementList(required = false)
  private ArrayList<InfoGroup> infoGroups = new ArrayList<>(0);

  @ElementList(required = false)
  private ArrayList<InfoLink> infoLinks = new ArrayList<>(0);

  private boolean changed = true;

  protected BaseEntry(boolean updateIdAndName) {
    super(updateIdAndName);
  }

  protected void copyToBaseEntry(CatalogueBuilder builder,
                                 BaseEntry dest,
                                 boolean reId,
                                 boolean modify,
                                 ILink link,
                                 boolean copyConstraints) {
    // copyConstraints is passed on as copyModifiers, so the same flag also moves the link's
    // modifiers. The super method's early return for modify does not stop the list copies below.
    super.copyToBaseModifyable(builder, dest, reId, modify, link, copyConstraints);

    for (Constraint constraint : constraints) {
      dest.getConstraints().add(constraint.copy(reId, link));
    }

    for (Profile profile : profiles) {
      dest.getProfiles().add(profile.copy(builder, reId, modify, link, false));
    }

    for (Rule rule : rules) {
      dest.getRules().add(rule.copy(builder, reId, modify, link, false));
    }

    for (InfoGroup infoGroup : infoGroups) {
      dest.getInfoGroups().add(infoGroup.copy(builder, reId, modify, link, false));
    }

    for (InfoLink infoLink : infoLinks) {
      dest.getInfoLinks().add(infoLink.copy(builder, reId, modify, link, false));
    }

    // From here link is cast to BaseEntry, so a caller that sets copyConstraints must pass a
    // BaseEntry link.
    if (!copyConstraints) {
      return;
    }

    // Move the link's own entries over to the copy
    BaseEntry linkedEntry = (BaseEntry) link;

    // Hidden is only ever turned on from the link, never cleared, so a hidden link or a hidden
    // source gives a hidden copy.
    if (linkedEntry.isHidden()) {
      dest.setHidden(true);
    }

    // Each list is added to dest before it is cleared, so the same objects end up only in dest.
    // Clearing first would lose them.
    dest.getConstraints().addAll(linkedEntry.getConstraints());
    linkedEntry.getConstraints().clear();

    dest.getProfiles().addAll(linkedEntry.getProfiles());
    linkedEntry.getProfiles().clear();

    dest.getRules().addAll(linkedEntry.getRules());
    linkedEntry.getRules().clear();

    dest.getInfoGroups().addAll(linkedEntry.getInfoGroups());
    linkedEntry.getInfoGroups().clear();

    dest.getInfoLinks().addAll(linkedEntry.getInfoLinks());
    linkedEntry.getInfoLinks().clear();
  }

  public List<Constraint> getConstraints() {
    return constraints;
  }

  public List<InfoGroup> getInfoGroups() {
    return infoGroups;
  }

  public List<InfoLink> getInfoLinks() {
    return infoLinks;
  }

  public List<Profile> getProfiles() {
    return profiles;
  }

  public List<Rule> getRules() {
    return rules;
  }

  @Override
  public boolean isChanged() {
    return changed;
  }

  @Override
  public void setChanged(boolean changed) {
    this.changed = changed;
  }
}
