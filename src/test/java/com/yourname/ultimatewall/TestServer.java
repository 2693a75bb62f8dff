package com.yourname.ultimatewall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

import standin.StandInServer;

/** The stand-in server in a folder of its own, with the plug-in loaded from target/classes. */
final class TestServer {
    final File folder;
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /** The worlds the next start creates. */
    List<String> worlds;
    private StandInServer server;

    TestServer(File folder, String... worlds) throws Exception {
        this.folder = folder;
        this.worlds = worlds.length == 0 ? List.of("world") : List.of(worlds);
        start();
    }

    void start() throws Exception {
        server = new StandInServer(folder, worlds, new PrintStream(log, true));
        server.loadPlugin(new File("target/classes"));
    }

    /** Stops the server, as on a shutdown, and starts it again in the same folder. */
    void restart() throws Exception {
        server.stop();
        start();
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    String tick(int ticks) { return server.tick(ticks); }

    void stop() { server.stop(); }

    File configFile() { return new File(folder, "plugins/UltimateWall/config.yml"); }

    FileConfiguration config() throws IOException {
        FileConfiguration config = new FileConfiguration();
        config.load(configFile());
        return config;
    }

    /** Writes settings, given as path and value pairs, into config.yml and reloads the plug-in's configuration. */
    void configure(Object... pathsAndValues) throws IOException {
        FileConfiguration config = config();
        for (int i = 0; i < pathsAndValues.length; i += 2) config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        config.save(configFile());
        run("wallreload");
    }
}
