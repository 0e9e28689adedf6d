// Stand-in for the Paper server API.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(objective -> objective.getDisplaySlot() == slot).findFirst().orElse(null);
    }

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        Objective objective = new Objective(displayName);
        // A taken name replaces the old objective here; Bukkit throws IllegalArgumentException.
        objectives.put(name, objective);
        return objective;
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team registerNewTeam(String name) {
        Team team = new Team();
        // Bukkit throws on a taken team name.
        teams.put(name, team);
        return team;
    }

    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(team -> team.hasEntry(entry)).findFirst().orElse(null);
    }
}
