package net.zalberia.mobile.rostereditor.platform.manifest;

import actions.ListItemAction;

/**
 * The manifest permissions that screens check by name.
 */
public final class Permissions {

    public static final ListItemAction.Permission WRITE_EXTERNAL_STORAGE = ListItemAction.Permission.WRITE_EXTERNAL_STORAGE;

    /**
     * No instances; the class only holds constants.
     */
    private Permissions() {
    }

}
