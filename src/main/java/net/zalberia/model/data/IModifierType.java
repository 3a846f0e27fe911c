/*
 * Named kind of modifier operation, identified by a string id.
 */
package net.zalberia.model.data;

public interface IModifierType extends INamed {

    String getId();
}
