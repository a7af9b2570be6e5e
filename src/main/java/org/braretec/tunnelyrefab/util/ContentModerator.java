package org.braretec.tunnelyrefab.util;

/**
 * Checks names the player chooses before they are shown to other players
 */
public class ContentModerator {

    /** Same limit as the server name field */
    private static final int MAX_SERVER_NAME_LENGTH = 32;

    /**
     * Result of a validation, with the reason when invalid
     */
    public static class ValidationResult {
        public final boolean valid;
        public final String errorMessage;

        public ValidationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * A server name must be non-empty, at most 32 characters, and made of characters a server list can show
     */
    public static ValidationResult validateServerName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return new ValidationResult(false, "Server name cannot be empty");
        }
        if (name.length() > MAX_SERVER_NAME_LENGTH) {
            return new ValidationResult(false, "Server name is too long (max " + MAX_SERVER_NAME_LENGTH + " characters)");
        }
        for (int i = 0; i < name.length(); ) {
            int c = name.codePointAt(i);
            int type = Character.getType(c);
            if (c == '\u00a7' || Character.isISOControl(c) || type == Character.FORMAT
                    || type == Character.PRIVATE_USE || type == Character.UNASSIGNED || type == Character.SURROGATE) {
                return new ValidationResult(false, "Server name contains characters that can't be shown");
            }
            i += Character.charCount(c);
        }
        return new ValidationResult(true, "");
    }
}
