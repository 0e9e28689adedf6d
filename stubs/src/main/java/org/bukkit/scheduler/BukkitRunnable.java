// Stand-in for the Paper server API.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskTimer(JavaPlugin plugin, long delayTicks, long periodTicks) {
        plugin.getServer().schedule(this, delayTicks, periodTicks);
    }
}
