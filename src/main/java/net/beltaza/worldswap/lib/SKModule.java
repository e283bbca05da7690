package net.beltaza.worldswap.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** Base for add-on modules. */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin. */
    protected final void disableSelf() {
        // Goes through the plugin manager, so the normal disable sequence runs.
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Is {@code command} registered by <em>this</em> plugin? */
    protected final boolean owns(PluginCommand command) {
        // A null command is never owned; otherwise the command's plugin must be this one.
        return command != null && equals(command.getPlugin());
    }
}
