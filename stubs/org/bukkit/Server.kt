// Stand-in for the Bukkit server itself: loads the plug-in named by plugin.yml, ticks and disables it.
package org.bukkit

import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.util.logging.Logger

class Server {
    val worlds = mutableListOf<World>()
    val onlinePlayers = mutableListOf<Player>()
    val console = CommandSender(printing = true)
    val scheduler = BukkitScheduler()

    init { Bukkit.server = this }

    fun enable(folder: File): JavaPlugin {
        val description = javaClass.getResourceAsStream("/plugin.yml").use { Yaml().load<Map<String, Any>>(it) }
        val name = description["name"] as String
        val plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.dataFolder = File(folder, name)
        plugin.logger = Logger.getLogger(name)
        // Bukkit calls a plug-in's onLoad before onEnable; this stub has no onLoad and goes
        // straight to onEnable.
        plugin.onEnable()
        return plugin
    }

    fun disable(plugin: JavaPlugin) {
        plugin.onDisable()
        scheduler.cancelTasks(plugin)
    }
}

private fun loadedWorld(name: String, radius: Int) = World(name).apply { for (x in -radius..radius) for (z in -radius..radius) getChunkAt(x, z) }

fun main() {
    val server = Server()
    server.worlds += listOf(loadedWorld("world", 10), loadedWorld("world_nether", 1))
    server.onlinePlayers += Player(Location(server.worlds[0], 8.0, 64.0, 8.0))
    val plugin = server.enable(File("plugins"))
    repeat(12002) { server.scheduler.tick() }
    server.disable(plugin)
    for (w in server.worlds) println("${w.name}: ${w.loadedChunks.size} chunks loaded")
}
