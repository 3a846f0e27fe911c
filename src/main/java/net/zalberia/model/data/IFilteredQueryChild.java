/*
 * Named child of a filtered query, identified by an id.
 */
package net.zalberia.model.data;

public interface IFilteredQueryChild extends INamed {

    String getId();
}
