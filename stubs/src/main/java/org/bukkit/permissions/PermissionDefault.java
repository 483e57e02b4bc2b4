// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionDefault).
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE:
                return true;
            case FALSE:
                return false;
            case OP:
                return op;
            default:
                return !op;
        }
    }

    /** Accepts the plugin.yml spellings: true, false, op, not op (and isop, notop, ...); null when unknown. */
    public static PermissionDefault getByName(String name) {
        // Lowercases by the default locale, unlike Bukkit's English: under Turkish, "ISOP" becomes
        // "ısop", loses its ı and gives null.
        switch (name.toLowerCase().replaceAll("[^a-z!]", "")) {
            case "true":
                return TRUE;
            case "false":
                return FALSE;
            case "op":
            case "isop":
            case "operator":
            case "isoperator":
            case "admin":
            case "isadmin":
                return OP;
            case "!op":
            case "notop":
            case "!operator":
            case "notoperator":
            case "!admin":
            case "notadmin":
                return NOT_OP;
            default:
                return null;
        }
    }
}
