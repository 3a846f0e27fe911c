/*
 * Lists the purchasable supporter passes, each holding a full product id, a display name and a
 * billing type.
 */
package app.settings2;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

public enum SkuId implements INamed {
    ANDROID_SUPPORTER_PASS_YEARLY_001("android.pass.001", "Android (1 Year)", "inapp"),
    ANDROID_DESKTOP_SUPPORTER_PASS_YEARLY_001("androiddesktop.pass.001", "Android & Desktop (1 Year)", "inapp"),
    ALL_PLATFORMS_SUPPORTER_PASS_YEARLY_001("allplatforms.pass.001", "All Platforms (1 Year)", "inapp"),

    /**
     * Has the same display name as ANDROID_SUPPORTER_PASS_YEARLY_001, so the two differ only by
     * product id.
     */
    ANDROID_SUPPORTER_PASS_YEARLY_OLD("android.pass.old", "Android (1 Year)", "inapp");

    private final String productId;
    private final String productName;
    private final String billingType;

    SkuId(String id, String name, String billingType) {
        // Example: "android.pass.001" becomes
        // "net.zalberia.mobile.rostereditor.android.pass.001".
        this.productId = "net.zalberia.mobile.rostereditor." + id;
        this.productName = name;
        this.billingType = billingType;
    }

    public String getId() {
        return productId;
    }

    @Override
    public String getName() {
        return productName;
    }

    /**
     * Compares against the full prefixed id.
     * fromId("net.zalberia.mobile.rostereditor.android.pass.001") finds
     * ANDROID_SUPPORTER_PASS_YEARLY_001, while fromId("android.pass.001") returns null. Empty or
     * unknown ids also give null.
     */
    public static SkuId fromId(String id) {
        if (RosterTextUtils.isEmpty(id))
            return null;

        for (SkuId platform : values()) {
            if (platform.getId().equals(id))
                return platform;
        }
        return null;
    }

}
