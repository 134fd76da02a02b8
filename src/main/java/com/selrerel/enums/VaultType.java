/*
 * Lists the supported vault types, each with a display name used for UI text and for
 * case-insensitive lookup.
 */
package com.selrerel.enums;

public enum VaultType {

    SECRET_SERVER("Secret Server"),
    PLATFORM("Platform"),
    PAS("PAS");

    private final String displayName;

    VaultType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static VaultType fromDisplayName(String name) {
        for (VaultType type : VaultType.values()) {
            // A null name never matches, so both null and unknown names return null.
            if (type.displayName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
