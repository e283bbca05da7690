// Stand-in for the Bukkit configuration API (not the real server): a section of values kept in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values keep insertion order; comments (null = blank line) belong to the keys of this section. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();

    protected MemorySection() {}

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) for (String sub : s.getKeys(true)) keys.add(k + "." + sub);
        });
        return keys;
    }

    /** The section that holds the last segment of path; null when missing and create is false. */
    private MemorySection parent(String path, boolean create) {
        MemorySection s = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String k = path.substring(start, dot);
            Object v = s.values.get(k);
            if (!(v instanceof MemorySection)) {
                if (!create) return null;
                v = new MemorySection();
                s.values.put(k, v);
            }
            s = (MemorySection) v;
        }
        return s;
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    public boolean contains(String path) { return get(path) != null; }

    public Object get(String path) {
        if (path.isEmpty()) return this;
        MemorySection p = parent(path, false);
        return p == null ? null : p.values.get(last(path));
    }

    /** null removes the key (and its comments); a Map becomes a section. */
    public void set(String path, Object value) {
        // A Map is turned into a nested section here; Bukkit's MemorySection.set stores the Map
        // itself as the value.
        if (value instanceof Map<?, ?> m) {
            createSection(path, m);
            return;
        }
        MemorySection p = parent(path, value != null);
        if (p == null) return;
        String k = last(path);
        if (value != null) {
            p.values.put(k, value);
        } else {
            p.values.remove(k);
            p.comments.remove(k);
        }
    }

    public ConfigurationSection createSection(String path) {
        MemorySection s = new MemorySection();
        parent(path, true).values.put(last(path), s);
        return s;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection s = createSection(path);
        map.forEach((k, v) -> s.set(String.valueOf(k), v));
        return s;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        // Sections, lists and maps give def here; Bukkit's getString returns toString() of any
        // non-null value.
        return v == null || v instanceof ConfigurationSection || v instanceof Collection || v instanceof Map ? def : v.toString();
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    private List<?> listOrEmpty(String path) {
        List<?> l = getList(path);
        return l == null ? List.of() : l;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            if (o != null && !(o instanceof Collection || o instanceof Map)) out.add(o.toString());
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            if (o instanceof Number n) {
                out.add(n.intValue());
            } else if (o instanceof String s) {
                try {
                    out.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** The comment lines above the key, without '#'; a null entry is a blank line. Empty when none. */
    public List<String> getComments(String path) {
        MemorySection p = parent(path, false);
        List<String> c = p == null ? null : p.comments.get(last(path));
        return c == null ? List.of() : Collections.unmodifiableList(c);
    }

    /** Only for an existing key; null or empty clears. */
    public void setComments(String path, List<String> lines) {
        MemorySection p = parent(path, false);
        String k = last(path);
        if (p == null || !p.values.containsKey(k)) return;
        if (lines == null || lines.isEmpty()) p.comments.remove(k);
        else p.comments.put(k, new ArrayList<>(lines));
    }
}
