/*
 * Holds the id, name and comment shared by the named model objects; id is a required XML attribute
 * and the others are optional. A new object can receive a fresh UUID and a default name from its
 * constructor. Subclasses call copyToBaseData first from their own copy methods, and it decides
 * the copy's id from the reId flag and an optional link. The parent reference is runtime state
 * with no XML mapping.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

import app.roster.RosterTextUtils;

public abstract class BaseData extends BaseElement implements INamed, ICommentable {

  @Attribute
  private String id;

  @Attribute(required = false)
  private String name;

  @Element(required = false)
  private String comment;

  private BaseData parent;

  protected BaseData(boolean updateIdAndName) {
    // The default name uses the runtime class, so a new Profile would be named "New Profile".
    if (updateIdAndName) {
      id = RosterTextUtils.generateUuid();
      name = "New " + getClass().getSimpleName();
    }
  }

  protected void copyToBaseData(BaseData dest, boolean reId, boolean modify, ILink link) {
    if (dest == null) {
      throw new IllegalArgumentException();
    }

    // Keeping the id and copying through a link cannot be combined. Either this pair or a null
    // dest throws IllegalArgumentException before dest is touched.
    if (reId && link != null) {
      throw new IllegalArgumentException();
    }

    // With reId true the copy keeps the same id. Otherwise a copy made through a link gets an id
    // from qualifyName built from the link's id and this id, and a copy with no link gets a fresh
    // UUID.
    if (reId) {
      dest.setId(id);
    } else {
      // Copies made through a link get an id qualified by the link's id
      if (link != null) {
        dest.setId(RosterTextUtils.qualifyName(link.getId(), id));
      } else {
        dest.setId(RosterTextUtils.generateUuid());
      }
    }

    dest.setName(name);
    dest.setComment(comment);
  }

  public abstract BaseData copy(boolean reId, boolean modify);

  @Override
  public String getComment() {
    return comment;
  }

  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  public BaseData getParent() {
    return parent;
  }

  @Override
  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setParent(BaseData parent) {
    this.parent = parent;
  }

  @Override
  public String toString() {
    // A name "Foo" and id "abc" give "Foo:abc:" followed by Object's default class-and-hash text.
    // An empty part is left out together with its colon.
    StringBuilder sb = new StringBuilder();

    if (!RosterTextUtils.isEmpty(name)) {
      sb.append(name);
      sb.append(":");
    }

    if (!RosterTextUtils.isEmpty(id)) {
      sb.append(id);
      sb.append(":");
    }

    sb.append(super.toString());
    return sb.toString();
  }

  public enum ModifierField implements IModifierField {
    NAME("name", Modifier.DataType.STRING, "Name");

    private String id;
    private Modifier.DataType type;
    private String displayName;

    ModifierField(String id, Modifier.DataType type, String displayName) {
      this.id = id;
      this.type = type;
      this.displayName = displayName;
    }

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
