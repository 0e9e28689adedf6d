// Stand-in for the Paper server API.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    BELOW_NAME
}
