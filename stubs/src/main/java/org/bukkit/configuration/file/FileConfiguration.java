// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to a YAML file, through SnakeYAML. */
public class FileConfiguration extends ConfigurationSection {
    public void load(File file) throws IOException {
        if (!(new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> map)) return;
        map.forEach((key, value) -> set(String.valueOf(key), value));
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()));
    }
}
