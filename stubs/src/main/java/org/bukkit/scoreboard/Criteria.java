// Stand-in for the Paper server API.
package org.bukkit.scoreboard;

public enum Criteria {
    DUMMY
}
