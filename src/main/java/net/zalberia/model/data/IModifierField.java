/*
 * Named field a modifier can target, with its data type.
 */
package net.zalberia.model.data;

public interface IModifierField extends INamed {

    Modifier.DataType getDataType();
    String getId();
}
