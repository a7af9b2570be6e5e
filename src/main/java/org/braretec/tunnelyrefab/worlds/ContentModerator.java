package org.braretec.tunnelyrefab.worlds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks comments against small lists of words: some aren't welcome on community worlds, milder ones are masked
 */
public class ContentModerator {
    public static final int MAX_LENGTH = 500;

    private static final List<String> BLOCKED_WORDS = List.of(
        "fuck", "fucking", "fucker", "motherfucker", "bitch", "cunt",
        "whore", "slut", "retard", "kys"
    );
    /** Milder words: masked, and named in the flagged words of an approved result */
    private static final List<String> MILD_WORDS = List.of(
        "shit", "bullshit", "asshole", "dickhead", "bastard", "damn", "crap", "piss"
    );
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    /**
     * Result of moderating a text
     */
    public static class ModerationResult {
        private final boolean approved;
        private final String reason;
        private final String sanitizedContent;
        private final List<String> flaggedWords;

        public ModerationResult(boolean approved, String reason, String sanitizedContent, List<String> flaggedWords) {
            this.approved = approved;
            this.reason = reason;
            this.sanitizedContent = sanitizedContent;
            this.flaggedWords = flaggedWords;
        }

        public boolean isApproved() { return approved; }
        public String getReason() { return reason; }
        public String getSanitizedContent() { return sanitizedContent; }
        public List<String> getFlaggedWords() { return flaggedWords; }
    }

    /**
     * Moderate a text: refused when empty, too long or holding a blocked word (those words masked in the
     * sanitized content); otherwise approved with the trimmed text, mild words masked and flagged
     */
    public static ModerationResult moderate(String text) {
        String content = text == null ? "" : text.trim();
        if (content.isEmpty()) {
            return new ModerationResult(false, "Text is empty", content, new ArrayList<>());
        }
        if (content.length() > MAX_LENGTH) {
            return new ModerationResult(false, "Text is too long (max " + MAX_LENGTH + " characters)", content, new ArrayList<>());
        }

        List<String> blocked = new ArrayList<>();
        List<String> mild = new ArrayList<>();
        StringBuilder sanitized = new StringBuilder();
        Matcher m = WORD.matcher(content);
        while (m.find()) {
            String word = m.group().toLowerCase(Locale.ROOT);
            List<String> flagged = BLOCKED_WORDS.contains(word) ? blocked : MILD_WORDS.contains(word) ? mild : null;
            if (flagged != null) {
                if (!flagged.contains(word)) flagged.add(word);
                m.appendReplacement(sanitized, "*".repeat(word.length()));
            }
        }
        m.appendTail(sanitized);

        if (!blocked.isEmpty()) {
            return new ModerationResult(false, "Contains inappropriate language", sanitized.toString(), blocked);
        }
        if (!mild.isEmpty()) {
            return new ModerationResult(true, "Mild language masked", sanitized.toString(), mild);
        }
        return new ModerationResult(true, null, content, mild);
    }

    /**
     * Quick check before sending: true when the text would be approved
     */
    public static boolean quickCheck(String text) {
        return moderate(text).isApproved();
    }
}
