// Stand-in for the host game's ChatFormatting: only stripFormatting, which this mod calls.
package net.minecraft;

public enum ChatFormatting {
    ;

    /** Removes the section-sign formatting codes (a '§' and the character after it). */
    public static String stripFormatting(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }
}
