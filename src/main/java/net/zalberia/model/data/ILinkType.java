/*
 * Named kind of link, identified by a string id.
 */
package net.zalberia.model.data;

public interface ILinkType extends INamed {

    String getId();
}
