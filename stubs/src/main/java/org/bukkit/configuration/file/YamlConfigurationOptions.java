// Stand-in for the Bukkit configuration API (not the real server): options of a YamlConfiguration.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YamlConfigurationOptions {
    private List<String> header = List.of();

    YamlConfigurationOptions() {}

    /** The comment lines at the top of the file, without '#'; a null entry is a blank line. */
    public List<String> getHeader() { return header; }

    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(lines));
        return this;
    }
}
