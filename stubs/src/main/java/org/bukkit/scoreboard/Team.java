// Stand-in for the Paper server API.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Set;
import net.kyori.adventure.text.Component;

public class Team {
    private final Set<String> entries = new HashSet<>();
    private Component prefix = Component.empty();

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void addEntry(String entry) {
        // Bukkit also removes the entry from its previous team.
        entries.add(entry);
    }

    public Component prefix() {
        return prefix;
    }

    public void prefix(Component prefix) {
        this.prefix = prefix;
    }
}
