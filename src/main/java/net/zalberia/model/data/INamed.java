/*
 * Anything that exposes a display name through getName.
 */
package net.zalberia.model.data;

public interface INamed {

    String getName();
}
