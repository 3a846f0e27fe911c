/*
 * Adds a hidden flag and lists of modifiers and modifier groups to book data, with a nested enum
 * exposing hidden as a boolean modifier field. The copy method copies the flags, then copies each
 * modifier and group, and can move a link's own modifiers into the copy. The copyForModify and
 * shared flags are runtime state with no XML mapping.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public abstract class BaseModifyableData extends BaseBookData {

  @Attribute(required = false)
  private boolean hidden;

  @ElementList(required = false)
  private ArrayList<Modifier> modifiers = new ArrayList<>(0);

  @ElementList(required = false)
  private ArrayList<ModifierGroup> modifierGroups = new ArrayList<>(0);

  private boolean copyForModify;
  private boolean shared;

  protected BaseModifyableData(boolean updateIdAndName) {
    super(updateIdAndName);
  }

  protected void copyToBaseModifyable(CatalogueBuilder builder,
                                      BaseModifyableData dest,
                                      boolean reId,
                                      boolean modify,
                                      ILink link,
                                      boolean copyModifiers) {
    super.copyToBaseBookData(dest, reId, modify, link);

    dest.setHidden(hidden);
    // A copy is marked for modification only when reId and modify are both true; any other pair
    // clears the flag.
    dest.setCopyForModify(reId && modify);

    // A copy made for modification leaves out all modifiers and groups and also skips the move
    // from the link.
    if (modify) {
      return;
    }

    for (Modifier modifier : modifiers) {
      dest.getModifiers().add(modifier.copy(builder, reId, link));
    }

    for (ModifierGroup modifierGroup : modifierGroups) {
      dest.getModifierGroups().add(modifierGroup.copy(builder, reId, link));
    }

    // When the move runs, link is cast to BaseModifyableData, so it must be one. Its lists are
    // added to dest before being cleared, so the same objects end up only in the copy.
    if (!copyModifiers) {
      return;
    }

    // Move the link's own modifiers over to the copy
    BaseModifyableData linkedData = (BaseModifyableData) link;
    dest.getModifiers().addAll(linkedData.getModifiers());
    linkedData.getModifiers().clear();

    dest.getModifierGroups().addAll(linkedData.getModifierGroups());
    linkedData.getModifierGroups().clear();
  }

  public List<ModifierGroup> getModifierGroups() {
    return modifierGroups;
  }

  public List<Modifier> getModifiers() {
    return modifiers;
  }

  public boolean isCopyForModify() {
    return copyForModify;
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isShared() {
    return shared;
  }

  public void setCopyForModify(boolean copyForModify) {
    this.copyForModify = copyForModify;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setShared(boolean shared) {
    this.shared = shared;
  }

  public enum ModifierField implements IModifierField {
    HIDDEN("hidden", Modifier.DataType.BOOLEAN, "Hidden");

    private String id;
    private Modifier.DataType type;
    private String displayName;

    ModifierField(String id, Modifier.DataType type, String displayName) {
      this.id = id;
      this.type = type;
      this.displayName = displayName;
    }

    /**
     * Returns HIDDEN for "hidden" and null for any other id, including empty input.
     */
    public static ModifierField fromId(String id) {
      if (RosterTextUtils.isEmpty(id)) {
        return null;
      }

      for (ModifierField field : values()) {
        if (field.getId().equals(id)) {
          return field;
        }
      }

      return null;
    }

    @Override
    public Modifier.DataType getDataType() {
      return type;
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public String getName() {
      return displayName;
    }
  }
}
