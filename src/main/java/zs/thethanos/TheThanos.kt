/*
 * Unloads loaded chunks that no online player stands in, and optionally any player is near, on a
 * repeating timer once the plugin is enabled. loadConfig fills the private fields from config.yml
 * before startChunkCleaner schedules the timer, and every pass reads those fields. Each pass walks
 * every world's loaded chunks and checks them against isChunkInUse and isChunkNearPlayers. It
 * hands each selected chunk to unloadChunk, which queues the unload as a separate task, then logs,
 * messages the console and broadcasts as configured.
 */
package zs.thethanos

import org.bukkit.Bukkit
import org.bukkit.Chunk
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable

class TheThanos : JavaPlugin() {

    /**
     * These initial values only hold until loadConfig overwrites them with config values, whose
     * defaults match these.
     */
    private var daysThreshold = 7
    private var maxChunksPerCycle = 50
    private var forceUnloadChunks = true
    private var deleteChunkData = false
    private var cleanupInterval = 10
    private var checkPlayerProximity = true
    private var playerProximityRadius = 200
    private var debugMode = false
    private var notifyOnDeletion = true
    private var broadcastDeletionMessages = true
    private var broadcastDeletionMessage = "Chunk at {chunk} has been deleted due to inactivity."
    private var considerChunkCreationTime = false
    private var minimumChunkAge = 1
    private var logDeletedChunks = true

    override fun onEnable() {
        saveDefaultConfig()  // Automatically create the config file if it doesn't exist
        // Must run before startChunkCleaner, because the timer period is computed from
        // cleanupInterval at scheduling time.
        loadConfig()
        logger.info("TheThanos plugin has been enabled! yay lets gooo BY ExampleDev")
        startChunkCleaner()
    }

    override fun onDisable() {
        logger.info("TheThanos plugin has been disabled!")
    }

    private fun loadConfig() {
        daysThreshold = config.getInt("daysThreshold", 7)
        maxChunksPerCycle = config.getInt("maxChunksPerCycle", 50)
        forceUnloadChunks = config.getBoolean("forceUnloadChunks", true)
        deleteChunkData = config.getBoolean("deleteChunkData", false)
        cleanupInterval = config.getInt("cleanupInterval", 10)
        checkPlayerProximity = config.getBoolean("checkPlayerProximity", true)
        playerProximityRadius = config.getInt("playerProximityRadius", 200)
        debugMode = config.getBoolean("debugMode", false)
        notifyOnDeletion = config.getBoolean("notifyOnDeletion", true)
        broadcastDeletionMessages = config.getBoolean("broadcastDeletionMessages", true)
        // The result is nullable in Kotlin, so the elvis keeps the field non-null.
        broadcastDeletionMessage = config.getString("broadcastDeletionMessage", "Chunk at {chunk} has been deleted due to inactivity.")
            ?: "Chunk at {chunk} has been deleted due to inactivity."
        considerChunkCreationTime = config.getBoolean("considerChunkCreationTime", false)
        minimumChunkAge = config.getInt("minimumChunkAge", 1)
        logDeletedChunks = config.getBoolean("logDeletedChunks", true)
    }

    private fun startChunkCleaner() {
        // Delay 0 runs the first pass right away, then repeats every 1200 * cleanupInterval ticks.
        // With 10 that is 12000 ticks, about ten minutes at 20 ticks per second; the Long literal
        // keeps the product in Long.
        object : BukkitRunnable() {
            override fun run() {
                cleanUnusedChunks()
            }
        }.runTaskTimer(this, 0L, 1200L * cleanupInterval) // 1200 ticks = 1 minute
    }

    private fun cleanUnusedChunks() {
        for (world in Bukkit.getWorlds()) {
            val chunks = world.loadedChunks
            // The counter resets for each world, so the cap of maxChunksPerCycle applies per world
            // per pass, not per pass overall.
            var deletedChunks = 0
            for (chunk in chunks) {
                // After the cap is reached, the remaining chunks are still looped over but
                // skipped.
                if (!isChunkInUse(chunk) && deletedChunks < maxChunksPerCycle) {
                    if (!checkPlayerProximity || !isChunkNearPlayers(chunk)) {
                        unloadChunk(chunk)
                        deletedChunks++

                        // Logging and notifying about the deletion
                        if (logDeletedChunks) {
                            logger.info("Deleted chunk at ${chunk.x}, ${chunk.z}")
                        }
                        if (notifyOnDeletion) {
                            Bukkit.getConsoleSender().sendMessage("Chunk at ${chunk.x}, ${chunk.z} has been deleted due to inactivity.")
                        }
                        if (broadcastDeletionMessages) {
                            // Every {chunk} token is replaced; for chunk x=3, z=-2 players see
                            // "Chunk at 3, -2 has been deleted due to inactivity."
                            Bukkit.broadcastMessage(broadcastDeletionMessage.replace("{chunk}", "${chunk.x}, ${chunk.z}"))
                        }
                    }
                }
            }
        }
    }

    private fun isChunkInUse(chunk: Chunk): Boolean {
        for (player in Bukkit.getOnlinePlayers()) {
            if (player.world == chunk.world && player.location.chunk == chunk) {
                return true
            }
        }
        return false
    }

    private fun isChunkNearPlayers(chunk: Chunk): Boolean {
        for (player in Bukkit.getOnlinePlayers()) {
            // The world check comes first because Location.distance throws for locations in
            // different worlds. Distance is to the chunk's corner block at y=0; a player at (100,
            // 64, 0) is about 118.7 blocks from (0, 0, 0), within a radius of 200.
            if (player.world == chunk.world && player.location.distance(chunk.getBlock(0,0,0).location) <= playerProximityRadius) {
                return true
            }
        }
        return false
    }

    private fun unloadChunk(chunk: Chunk) {
        // Runs as its own main-thread task on a later tick, after the loop over the loadedChunks
        // array finishes; unload(true) saves the chunk before unloading it.
        Bukkit.getScheduler().runTask(this, Runnable {
            chunk.unload(true)
            if (deleteChunkData) {
                deleteChunkData()
            }
        })
    }

    private fun deleteChunkData() {
        // Does nothing; stored chunk data is left untouched.
    }
}
