/*
 * Object carrying an editable comment string.
 */
package net.zalberia.model.data;

public interface ICommentable {

    String getComment();
    void setComment(String comment);
}
