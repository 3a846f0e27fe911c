/*
 * Named scope a query can range over, identified by id.
 */
package net.zalberia.model.data;

public interface IQueryScope extends INamed {

    String getId();
}
