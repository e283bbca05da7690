// Stand-in for the Paper server API (not the real server): a loaded plugin.
package org.bukkit.plugin;

import java.io.*;
import java.util.logging.*;
import org.bukkit.*;

public interface Plugin {
    String getName();
    Logger getLogger();
    File getDataFolder();
    InputStream getResource(String path);
    void saveResource(String path, boolean replace);
    PluginDescriptionFile getDescription();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
