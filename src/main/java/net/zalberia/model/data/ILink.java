/*
 * Link to a target by id and type, with settable name.
 */
package net.zalberia.model.data;

public interface ILink {

    String getId();
    String getTargetId();
    String getType();
    void setName(String name);
    void setTargetId(String targetId);
    void setType(String type);
}
