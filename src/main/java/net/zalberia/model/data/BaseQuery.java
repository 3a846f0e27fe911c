/*
 * Describes a counted query as XML attributes: a required scope, an optional field, a required
 * numeric value, and flags for percentage, sharing and the inclusion of child selections and
 * forces. New queries default to the parent scope, the selections field and shared true. Copying
 * qualifies a scope that is not one of the fixed Scope ids by the link's id and copies every other
 * attribute unchanged. Two enums list the fixed field and scope ids with display names.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.roster.RosterTextUtils;

public abstract class BaseQuery extends BaseLogic {

  @Attribute
  private String scope;

  @Attribute(required = false)
  private String field;

  @Attribute(required = false)
  private boolean shared;

  @Attribute(required = false)
  private boolean includeChildSelections;

  @Attribute(required = false)
  private boolean includeChildForces;

  @Attribute
  private double value;

  @Attribute(required = false)
  private boolean percentValue;

  protected BaseQuery(boolean updateIdAndName) {
    if (updateIdAndName) {
      scope = Scope.PARENT.getId();
      field = Field.SELECTIONS.getId();
      shared = true;
    }
  }

  /**
   * Only the scope depends on the link. The field, value and flags are copied as they are,
   * whatever reId is.
   */
  protected void copyToBaseQuery(BaseQuery dest, boolean reId, ILink link) {
    super.copyToBaseLogic(dest);

    // Scopes that are entry ids get qualified by the link they are copied through
    if (Scope.isScopeId(scope)) {
      dest.setScope(scope);
    } else if (link != null) {
      dest.setScope(RosterTextUtils.qualifyName(link.getId(), scope));
    } else if (reId || link == null) {
      dest.setScope(scope);
    }

    dest.setField(field);
    dest.setValue(value);
    dest.setPercentValue(percentValue);
    dest.setShared(shared);
    dest.setIncludeChildSelections(includeChildSelections);
    dest.setIncludeChildForces(includeChildForces);
  }

  public String getField() {
    return field;
  }

  public String getScope() {
    return scope;
  }

  public double getValue() {
    return value;
  }

  public boolean isIncludeChildForces() {
    return includeChildForces;
  }

  public boolean isIncludeChildSelections() {
    return includeChildSelections;
  }

  public boolean isPercentValue() {
    return percentValue;
  }

  public boolean isShared() {
    return shared;
  }

  public void setField(String field) {
    this.field = field;
  }

  public void setIncludeChildForces(boolean includeChildForces) {
    this.includeChildForces = includeChildForces;
  }

  public void setIncludeChildSelections(boolean includeChildSelections) {
    this.includeChildSelections = includeChildSelections;
  }

  public void setPercentValue(boolean percentValue) {
    this.percentValue = percentValue;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public void setShared(boolean shared) {
    this.shared = shared;
  }

  public final void setValue(double value) {
    this.value = value;
  }

  public enum Field implements IQueryField {
    SELECTIONS("selections", "Selections"),
    FORCES("forces", "Forces");

    private final String id;
    private final String displayName;

    Field(String id, String displayName) {
      this.id = id;
      this.displayName = displayName;
    }

    /**
     * Scans the constants and returns null for empty or unknown ids.
     */
    public static Field fromId(String id) {
      if (RosterTextUtils.isEmpty(id)) {
        return null;
      }

      for (Field field : values()) {
        if (field.getId().equals(id)) {
          return field;
        }
      }

      return null;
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

  /**
   * The fixed scope ids. The copy logic treats any scope outside this set as needing qualification
   * through a link.
   */
  public enum Scope implements IQueryScope {
    SELF("self", "Self"),
    PARENT("parent", "Parent"),
    ANCESTOR("ancestor", "Ancestor"),
    PRIMARY_CATEGORY("primary-category", "Primary Category"),
    FORCE("force", "Force"),
    ROSTER("roster", "Roster"),
    PRIMARY_CATALOGUE("primary-catalogue", "Primary Catalogue");

    private final String id;
    private final String displayName;

    Scope(String id, String displayName) {
      this.id = id;
      this.displayName = displayName;
    }

    public static Scope fromId(String id) {
      if (RosterTextUtils.isEmpty(id)) {
        return null;
      }

      for (Scope scope : values()) {
        if (scope.getId().equals(id)) {
          return scope;
        }
      }

      return null;
    }

    /**
     * Unlike fromId, this has no empty check. A null or empty id matches no constant and gives
     * false, which sends such a scope down the non-fixed branches of copyToBaseQuery.
     */
    public static boolean isScopeId(String id) {
      for (Scope scope : values()) {
        if (scope.getId().equals(id)) {
          return true;
        }
      }

      return false;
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
