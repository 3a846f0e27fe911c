/*
 * Adds a required child id to a query, naming what the query counts, and rewrites that id when the
 * query is copied through a link. New queries default it to the model entry type id. The copy
 * keeps the id for reId, for copies with no link, for type ids and for the "any" child. Otherwise
 * the builder resolves the child, and the target's kind, the query scope and the shared flags
 * choose between the plain id, the link target's id, or an id qualified by the link.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public abstract class BaseFilteredQuery extends BaseQuery {

  @Attribute
  private String childId;

  private boolean linkTargetRedirected;

  protected BaseFilteredQuery(boolean updateIdAndName) {
    super(updateIdAndName);

    if (updateIdAndName) {
      childId = SelectionEntry.Type.MODEL.getId();
    }
  }

  protected void copyToBaseFilteredQuery(CatalogueBuilder builder,
                                         BaseFilteredQuery dest,
                                         boolean reId,
                                         ILink link) {
    super.copyToBaseQuery(dest, reId, link);

    if (reId || link == null) {
      dest.setChildId(childId);
      return;
    }

    // An id that names an entry type or the Child constant belongs to no particular entry, so it
    // is never qualified.
    if (SelectionEntry.Type.isTypeId(childId) || Child.isChildId(childId)) {
      dest.setChildId(childId);
      return;
    }

    // Decide whether the child id must be qualified by the link it is copied through
    IFilteredQueryChild target = builder.resolveChild(this);

    // Categories, forces and catalogues keep their id. Any other target, including a null result,
    // falls through to the last branch and is qualified.
    if (target instanceof CategoryEntry || target instanceof ForceEntry
        || target instanceof Catalogue) {
      dest.setChildId(childId);
    } else if (target instanceof EntryLink) {
      EntryLink targetLink = (EntryLink) target;

      // A fixed scope, or a query and target link that are both shared, points straight at the
      // link's target id. Otherwise the id joins the link id, the target link id and the target
      // id.
      if (Scope.isScopeId(getScope())) {
        dest.setChildId(targetLink.getTargetId());
      } else if (isShared() && targetLink.isShared()) {
        dest.setChildId(targetLink.getTargetId());
      } else {
        dest.setChildId(RosterTextUtils.joinQualifiedName(link.getId(), targetLink.getId(), targetLink.getTargetId()));
      }
    } else if (target instanceof BaseSelectionEntry) {
      BaseModifyableData targetEntry = (BaseSelectionEntry) target;

      if (Scope.isScopeId(getScope())) {
        dest.setChildId(childId);
      } else if (isShared() && targetEntry.isShared()) {
        dest.setChildId(childId);
      } else {
        dest.setChildId(RosterTextUtils.qualifyName(link.getId(), childId));
      }
    } else {
      dest.setChildId(RosterTextUtils.qualifyName(link.getId(), childId));
    }
  }

  public String getChildId() {
    return childId;
  }

  public boolean isLinkTargetRedirected() {
    return linkTargetRedirected;
  }

  public void setChildId(String childId) {
    this.childId = childId;
  }

  public void setLinkTargetRedirected(boolean linkTargetRedirected) {
    this.linkTargetRedirected = linkTargetRedirected;
  }

  public enum Child implements IFilteredQueryChild {
    ANY("any", "Anything");

    private String id;
    private String displayName;

    Child(String id, String displayName) {
      this.id = id;
      this.displayName = displayName;
    }

    public static Child fromId(String id) {
      if (RosterTextUtils.isEmpty(id)) {
        return null;
      }

      for (Child type : values()) {
        if (type.getId().equals(id)) {
          return type;
        }
      }

      return null;
    }

    public static boolean isChildId(String id) {
      for (Child type : values()) {
        if (type.getId().equals(id)) {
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
