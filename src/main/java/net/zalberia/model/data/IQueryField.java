/*
 * Named field a query can read, identified by an id.
 */
package net.zalberia.model.data;

public interface IQueryField extends INamed {

    String getId();
}
