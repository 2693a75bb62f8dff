// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths. Setting null removes a value; setting a Map or a
 * section stores a new section holding a copy of its entries.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1)) : null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = values.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection();
                values.put(head, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof ConfigurationSection section) {
            set(path, section.getValues(false));
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            map.forEach((key, entry) -> child.set(String.valueOf(key), entry));
            values.put(path, child);
        } else {
            values.put(path, value);
        }
    }

    /** Only this section's own keys and values are given: the plug-in never asks for deep ones. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(values); }
    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? fallback : String.valueOf(value);
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int fallback) { return get(path) instanceof Number n ? n.intValue() : fallback; }
    public long getLong(String path, long fallback) { return get(path) instanceof Number n ? n.longValue() : fallback; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean b ? b : fallback; }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    /** The same tree as plain maps and lists, for writing out; lists are copied so none is shared. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap()
                : value instanceof List<?> list ? new ArrayList<>(list) : value));
        return map;
    }
}
