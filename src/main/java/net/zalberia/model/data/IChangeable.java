/*
 * Named object with an id and a settable changed flag.
 */
package net.zalberia.model.data;

public interface IChangeable extends INamed {

    String getId();
    boolean isChanged();
    void setChanged(boolean changed);
}
