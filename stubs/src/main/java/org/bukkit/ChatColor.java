// Stand-in for the Bukkit server: colour codes in chat text.
package org.bukkit;

public enum ChatColor {
    RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    /** Removes each colour code: a "§" with the character after it. */
    public static String stripColor(String input) {
        // Strips "§" with any character, unlike Bukkit, which strips only valid codes.
        return input.replaceAll("\u00a7.", "");
    }
}
