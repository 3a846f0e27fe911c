/*
 * Adds no state to base data; copyToBaseType only forwards the copy, including an optional link
 * for merging costs, to copyToBaseData.
 */
package net.zalberia.model.data;

public abstract class BaseType extends BaseData {

    public BaseType(boolean isNew) {
        super(isNew);
    }

    protected void copyToBaseType(BaseType target, boolean fullCopy, boolean forExport, ILink mergeCosts) {
        // base data
        super.copyToBaseData(target, fullCopy, forExport, mergeCosts);
    }
}
