// Stand-in for the Bukkit server's API: worlds, chunks, locations, players and the console.
package org.bukkit

import kotlin.math.floor
import kotlin.math.sqrt

object Bukkit {
    lateinit var server: Server
    fun getWorlds(): List<World> = server.worlds
    fun getOnlinePlayers(): List<Player> = server.onlinePlayers
    fun getConsoleSender() = server.console
    fun getScheduler() = server.scheduler
    /**
     * Bukkit returns the recipient count and reaches only holders of the broadcast permission;
     * here every online player and the console get the message and nothing is returned.
     */
    fun broadcastMessage(message: String) = (server.onlinePlayers + server.console).forEach { it.sendMessage(message) }
}

class World(val name: String) {
    internal val chunks = mutableMapOf<Pair<Int, Int>, Chunk>()
    val loadedChunks get() = chunks.values.toList()
    fun getChunkAt(x: Int, z: Int) = chunks.getOrPut(x to z) { Chunk(this, x, z) }
}

class Chunk(val world: World, val x: Int, val z: Int) {
    var saved = false
    fun getBlock(x: Int, y: Int, z: Int) = Block(Location(world, this.x * 16.0 + x, y.toDouble(), this.z * 16.0 + z))
    fun unload(save: Boolean) { saved = save; world.chunks.remove(x to z) }
}

class Block(val location: Location)

class Location(val world: World, val x: Double, val y: Double, val z: Double) {
    val chunk get() = world.getChunkAt(floor(x).toInt() shr 4, floor(z).toInt() shr 4)
    fun distance(other: Location): Double {
        require(world == other.world)
        return sqrt(listOf(x - other.x, y - other.y, z - other.z).sumOf { it * it })
    }
}

open class CommandSender(private val printing: Boolean = false) {
    val messages = mutableListOf<String>()
    fun sendMessage(message: String) {
        if (printing) println(message)
        messages += message
    }
}

class Player(val location: Location) : CommandSender() {
    val world get() = location.world
}
