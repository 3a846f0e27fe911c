/*
 * Common serializable root for the data model's element types, declaring no members.
 */
package net.zalberia.model.data;

import java.io.Serializable;

public abstract class BaseElement implements Serializable {
}
