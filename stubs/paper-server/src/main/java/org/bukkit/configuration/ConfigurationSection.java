/*
 * Stand-in for Bukkit's configuration section: a tree of nested maps addressed by dotted paths, with
 * an optional defaults section that answers for paths this one does not hold.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        Object v = raw(path);
        if (v != null) return v;
        return defaults == null || def != null ? def : defaults.get(path);
    }

    private Object raw(String path) {
        if (path.isEmpty()) return this;
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection child)) return null;
            s = child;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    public void set(String path, Object value) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            ConfigurationSection child = s.map.get(parts[i]) instanceof ConfigurationSection c ? c : null;
            if (child == null) {
                if (value == null) return;
                s.map.put(parts[i], child = new ConfigurationSection());
            }
            s = child;
        }
        String key = parts[parts.length - 1];
        if (value == null) s.map.remove(key);
        else s.map.put(key, value instanceof Map<?, ?> m ? fromMap(m) : value);
    }

    static ConfigurationSection fromMap(Map<?, ?> m) {
        ConfigurationSection s = new ConfigurationSection();
        m.forEach((k, v) -> s.set(String.valueOf(k), v));
        return s;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new ConfigurationSection();
        defaults.set(path, value);
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isSet(String path) { return raw(path) != null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        // The defaults' keys are always added here, while Bukkit adds them only when the root's
        // copyDefaults option is on.
        if (defaults != null) keys.addAll(defaults.getKeys(deep));
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) { return getConfigurationSection(path) != null; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    /**
     * Unlike Bukkit, where the one-argument getters fall back to the default section's value, this
     * fixed false is non-null, so get returns it without consulting defaults; getInt, getLong and
     * getDouble behave the same way with their fixed zeros.
     */
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path) { return getLong(path, 0L); }

    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path) { return getDouble(path, 0D); }

    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map)) out.add(String.valueOf(o));
        return out;
    }
}
