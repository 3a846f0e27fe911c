/*
 * Base for info types that carry only modifiable data. Its copy method passes every argument
 * straight to copyToBaseModifyable, where copyModifiers decides whether the link's modifiers move
 * into the copy.
 */
package net.zalberia.model.data;

import app.catalogue.CatalogueBuilder;

public abstract class BaseInfo extends BaseModifyableData {

  public BaseInfo(boolean updateIdAndName) {
    super(updateIdAndName);
  }

  protected void copyToBaseInfo(CatalogueBuilder builder,
                                BaseInfo dest,
                                boolean reId,
                                boolean modify,
                                ILink link,
                                boolean copyModifiers) {
    super.copyToBaseModifyable(builder, dest, reId, modify, link, copyModifiers);
  }
}
