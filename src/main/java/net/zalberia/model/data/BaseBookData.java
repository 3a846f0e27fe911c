/*
 * Adds two optional XML attributes, a publication id and a page, on top of BaseData. It copies
 * them after the base id, name and comment have been set. A nested enum lists the page as the one
 * string field this level exposes to modifiers.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.roster.RosterTextUtils;

public abstract class BaseBookData extends BaseData {

  @Attribute(required = false)
  private String publicationId;

  @Attribute(required = false)
  private String page;

  protected BaseBookData(boolean updateIdAndName) {
    super(updateIdAndName);
  }

  /**
   * Runs the BaseData copy first, so its argument checks and id rules apply, then copies both
   * string references as they are.
   */
  protected void copyToBaseBookData(BaseBookData dest, boolean reId, boolean modify, ILink link) {
    super.copyToBaseData(dest, reId, modify, link);

    dest.setPublicationId(publicationId);
    dest.setPage(page);
  }

  public String getPage() {
    return page;
  }

  public String getPublicationId() {
    return publicationId;
  }

  public void setPage(String page) {
    this.page = page;
  }

  public void setPublicationId(String publicationId) {
    this.publicationId = publicationId;
  }

  public enum ModifierField implements IModifierField {
    PAGE("page", Modifier.DataType.STRING, "Page");

    private String id;
    private Modifier.DataType type;
    private String displayName;

    ModifierField(String id, Modifier.DataType type, String displayName) {
      this.id = id;
      this.type = type;
      this.displayName = displayName;
    }

    /**
     * Scans the single constant and returns null for input that RosterTextUtils.isEmpty rejects or
     * for any id other than "page".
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
