// Stand-in for Bukkit's main-thread scheduler: tasks run when the host ticks it.
package org.bukkit.scheduler

import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin

abstract class BukkitRunnable : Runnable {
    /**
     * Scheduling the same runnable twice queues it twice here; Bukkit's BukkitRunnable throws
     * IllegalStateException instead.
     */
    fun runTaskTimer(plugin: JavaPlugin, delay: Long, period: Long) = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period)
}

class BukkitScheduler {
    private class Task(val plugin: JavaPlugin, val task: Runnable, var due: Long, val period: Long)
    private val tasks = mutableListOf<Task>()
    private var ticks = 0L

    fun runTask(plugin: JavaPlugin, task: Runnable) = runTaskTimer(plugin, task, 0, 0)

    fun runTaskTimer(plugin: JavaPlugin, task: Runnable, delay: Long, period: Long) {
        tasks += Task(plugin, task, ticks + maxOf(delay, 1), period)
    }

    fun cancelTasks(plugin: JavaPlugin) = tasks.removeAll { it.plugin == plugin }

    fun tick() {
        ticks++
        for (t in tasks.filter { it.due <= ticks }) {
            if (t.period > 0) t.due += t.period else tasks.remove(t)
            t.task.run()
        }
    }
}
