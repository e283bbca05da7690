// Stand-in for the Paper server API (not the real server): the contents of a plugin.yml.
package org.bukkit.plugin;

import java.io.*;
import java.util.*;
import org.yaml.snakeyaml.*;

public final class PluginDescriptionFile {
    private final Map<String, Object> raw;

    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml().load(in);
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        raw = new LinkedHashMap<>();
        map.forEach((k, v) -> raw.put(String.valueOf(k), v));
        // Bukkit throws InvalidDescriptionException, also requires a version and checks the name's
        // characters, while this stub refuses only a missing name or main.
        if (getName().isEmpty() || getMain().isEmpty()) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    public String getName() { return string("name"); }
    public String getMain() { return string("main"); }
    public String getVersion() { return string("version"); }
    public List<String> getSoftDepend() { return list(raw.get("softdepend")); }
    public Map<String, Map<String, Object>> getCommands() { return sections("commands"); }
    public Map<String, Map<String, Object>> getPermissions() { return sections("permissions"); }

    private String string(String key) { Object v = raw.get(key); return v == null ? "" : String.valueOf(v); }

    /** A string or a list of strings, as a list. */
    public static List<String> list(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        else if (value != null) out.add(String.valueOf(value));
        return out;
    }

    private Map<String, Map<String, Object>> sections(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (raw.get(key) instanceof Map<?, ?> all) all.forEach((name, body) -> {
            Map<String, Object> section = new LinkedHashMap<>();
            if (body instanceof Map<?, ?> b) b.forEach((k, v) -> section.put(String.valueOf(k), v));
            out.put(String.valueOf(name), section);
        });
        return out;
    }
}
