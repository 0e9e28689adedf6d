// Stand-in for the Paper server API.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;

public class Objective {
    private final Component displayName;
    private final Map<String, Score> scores = new HashMap<>();
    private DisplaySlot displaySlot;

    public Objective(Component displayName) {
        this.displayName = displayName;
    }

    public Component displayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot displaySlot) {
        // Other objectives keep this slot; Bukkit gives it to one alone.
        this.displaySlot = displaySlot;
    }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, key -> new Score());
    }
}
