/*
 * Runs the TheThanos plug-in on the stub server and checks which chunks it unloads and what
 * notices it sends. A test loads chunks, places players, may write config.yml into a temporary
 * folder, enables the plug-in and ticks the scheduler. It then reads the loaded chunks, the
 * records gathered in logged, and the console and player messages.
 */
package zs.thethanos

import org.bukkit.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.rules.TemporaryFolder
import java.util.logging.*

class TheThanosTest {
    @get:Rule val folder = TemporaryFolder()
    // JUnit 4 builds a new instance per test, so each test gets a fresh Server, which also becomes
    // Bukkit.server.
    val server = Server()
    val world = World("world").also { server.worlds += it }
    val nether = World("world_nether").also { server.worlds += it }
    val logged = mutableListOf<String>()
    val configFile get() = folder.root.resolve("TheThanos/config.yml")

    fun enable(config: String? = null) = server.run {
        config?.let { configFile.apply { parentFile.mkdirs() }.writeText(it) }
        enable(folder.root).also { it.logger.addHandler(object : StreamHandler() { override fun publish(r: LogRecord) { logged += r.message } }) }
    }

    fun ticks(count: Int) = repeat(count) { server.scheduler.tick() }
    // Overworld chunks come before nether ones, each in creation order, since a world keeps its
    // chunks in a linked map.
    fun loaded() = (world.loadedChunks + nether.loadedChunks).map { it.x to it.z }
    fun player(w: World, x: Double) = Player(Location(w, x, 64.0, 8.0)).also { server.onlinePlayers += it }

    @Test fun enableWritesTheDefaultConfigOnlyWhenAbsent() {
        // Disabling cancels the first instance's scheduled tasks, so they cannot unload chunks
        // during the second round.
        server.disable(enable())
        assertEquals(javaClass.getResource("/config.yml")!!.readText(), configFile.readText())
        configFile.writeText("maxChunksPerCycle: 1")
        for (x in 1..2) world.getChunkAt(x, 0)
        // Two ticks removing only chunk 1 shows that the hand-written maxChunksPerCycle 1 survived
        // re-enabling.
        enable()
        ticks(2)
        assertEquals(listOf(2 to 0), loaded())
    }

    @Test fun chunksNearAPlayerOfTheirWorldStayCountingHeight() {
        for (x in listOf(0, 5, 6, -5)) world.getChunkAt(x, 0)
        player(world, 8.0)
        player(nether, -80.0)
        enable("playerProximityRadius: 100")
        ticks(1)
        assertEquals(4, loaded().size)
        ticks(1)
        assertEquals(listOf(0 to 0, 5 to 0), loaded())
    }

    @Test fun chunksInUseStayAndEachWorldIsCappedPerCycle() {
        for (x in 0..2) world.getChunkAt(x, 0)
        for (x in 0..1) nether.getChunkAt(x, 0)
        player(world, 8.0)
        enable("maxChunksPerCycle: 1\ncleanupInterval: 2\ncheckPlayerProximity: false")
        ticks(2401)
        // One cycle took one chunk from each world, overworld 1 and nether 0, yet kept chunk 0
        // under the player.
        assertEquals(listOf(0 to 0, 2 to 0, 1 to 0), loaded())
        ticks(1)
        assertEquals(listOf(0 to 0), loaded())
    }

    @Test fun noticesTellOfEachChunk() {
        world.getChunkAt(-3, -2)
        val player = player(nether, 0.0)
        enable("broadcastDeletionMessage: 'Gone: {chunk}'")
        ticks(1)
        val gone = "Gone: -3, -2"
        // The console gets both the inactivity notice and a copy of the broadcast, because the
        // stub's broadcastMessage also reaches the console.
        assertEquals(listOf("Deleted chunk at -3, -2", "Chunk at -3, -2 has been deleted due to inactivity.", gone, gone),
            logged + server.console.messages + player.messages)
    }

    @Test fun noticesAreOffWhenTheirSettingsAre() {
        val chunk = world.getChunkAt(-3, -2)
        enable("logDeletedChunks: false\nnotifyOnDeletion: false\nbroadcastDeletionMessages: false\nforceUnloadChunks: false")
        ticks(2)
        assertEquals(listOf(true), logged + server.console.messages + loaded() + chunk.saved)
    }

    @Test fun disableIsLogged() {
        server.disable(enable())
        assertEquals("TheThanos plugin has been disabled!", logged.last())
    }
}
