/*
 * Gives logic elements an optional XML comment and a runtime parent that has no XML mapping.
 * copyToBaseLogic copies only the comment and leaves the copy's parent unset.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Element;

public abstract class BaseLogic extends BaseElement implements ICommentable {

  @Element(required = false)
  private String comment;

  private BaseModifyableData parent;

  protected void copyToBaseLogic(BaseLogic dest) {
    dest.setComment(comment);
  }

  @Override
  public String getComment() {
    return comment;
  }

  public BaseModifyableData getParent() {
    return parent;
  }

  @Override
  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setParent(BaseModifyableData parent) {
    this.parent = parent;
  }
}
