// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final UUID uniqueId;
    private final String name;
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private double health = 20.0;

    public Player(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    /** Max health is the one attribute that the stand-in keeps. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return maxHealth;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // Accepts any value; Bukkit throws IllegalArgumentException outside zero to max health.
        this.health = health;
    }

    @Override
    public void sendMessage(Component message) {
        System.out.println("[to " + name + "] " + Server.plain(message));
    }
}
