// Stand-in for Bukkit's JavaPlugin and its config.yml, read with SnakeYAML.
package org.bukkit.plugin.java

import org.yaml.snakeyaml.Yaml
import java.io.File
import java.nio.file.Files
import java.util.logging.Logger

abstract class JavaPlugin {
    lateinit var dataFolder: File
    lateinit var logger: Logger
    val config by lazy { FileConfiguration(File(dataFolder, "config.yml")) }

    open fun onEnable() {}
    open fun onDisable() {}

    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        javaClass.getResourceAsStream("/config.yml")!!.use { Files.copy(it, file.toPath()) }
    }
}

class FileConfiguration(file: File) {
    /**
     * A missing config.yml throws here, whereas Bukkit's getConfig yields an empty configuration.
     */
    private val values = file.reader().use { Yaml().load<Map<String, Any?>>(it) } ?: emptyMap()

    fun getInt(path: String, def: Int) = values[path] as? Int ?: def
    fun getBoolean(path: String, def: Boolean) = values[path] as? Boolean ?: def
    fun getString(path: String, def: String?) = values[path]?.toString() ?: def
}
