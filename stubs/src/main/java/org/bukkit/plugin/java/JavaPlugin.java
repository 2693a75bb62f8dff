// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in's main class; its config is plugins/&lt;name&gt;/config.yml. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, String name, File dataFolder, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override
    public String getName() { return name; }
    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Sets no defaults from the jar's config.yml, unlike Bukkit.
     */
    public void reloadConfig() {
        config = new FileConfiguration();
        try {
            if (configFile().exists()) config.load(configFile());
        } catch (IOException | RuntimeException failure) {
            logger.severe("Cannot load " + configFile() + ": " + failure);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException failure) {
            logger.severe("Could not save config to " + configFile() + ": " + failure);
        }
    }

    /** Copies the config.yml inside the plug-in when there is none in its folder. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            // Logged here; Bukkit's saveResource throws IllegalArgumentException for a missing
            // resource.
            if (in == null) throw new IOException("the plug-in holds no config.yml");
            dataFolder.mkdirs();
            Files.copy(in, configFile().toPath());
        } catch (IOException failure) {
            logger.severe("Could not save the default config: " + failure.getMessage());
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }
}
