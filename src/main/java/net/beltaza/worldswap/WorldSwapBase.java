package net.beltaza.worldswap;

import java.util.Map;

import net.beltaza.worldswap.lib.SKModule;
import net.beltaza.worldswap.lib.config.ConfigFile;
import net.beltaza.worldswap.lib.platform.Startup;
import net.beltaza.worldswap.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Shared base for SKWorldSwap modules: loads {@code settings.yml} and runs the
 * {@code start()} / {@code stop()} lifecycle.
 */
public abstract class WorldSwapBase extends SKModule {

    /**
     * Volatile, so a new ConfigFile set by a reload is seen by every thread that calls config().
     */
    private volatile ConfigFile config;

    /** Module startup - throw to log the startup failure and disable this plugin. */
    protected abstract void start() throws Exception;

    /** Optional module shutdown. */
    protected void stop() {
    }

    @Override public final void onEnable() {
        // Settings are loaded before start(), so start() can use config(), and the failure message
        // below can name the file.
        config = new ConfigFile(this, "settings.yml").load(true);
        try {
            start();
            // Reached only when start() returned without throwing.
            Startup.melde(this);
        } catch (Exception failure) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            failure.printStackTrace();
            // Any exception from start() disables the plugin after logging the file to check.
            disableSelf();
        }
    }

    @Override public final void onDisable() {
        stop();
    }

    /** The module's bundled, loaded {@code settings.yml}. */
    protected ConfigFile config() {
        return config;
    }

    /** Reloads {@code settings.yml} from disk. */
    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    /** The configured chat prefix, without translating colours. */
    protected String prefix() {
        String prefix = config.yaml().getString("prefix", "");
        // A null from the YAML becomes an empty prefix, so callers always get a string.
        return prefix == null ? "" : prefix;
    }

    /**
     * Sends {@code messages.<key>} to {@code sender}, prefixed by {@code prefix}; nothing
     * if the key is empty or absent. {@code %placeholders%} in the text are replaced with
     * {@code values}.
     */
    public void message(CommandSender sender, String key, Map<String, String> values) {
        String raw = config.yaml().getString("messages." + key, "");
        // An empty or absent text turns the message off for this key.
        if (raw == null || raw.isEmpty()) return;
        // The prefix is joined before replacement, so placeholders in the prefix are filled too.
        sender.sendMessage(Text.chat(Text.apply(prefix() + raw, values)));
    }

    /** As {@link #message(CommandSender, String, Map)} with no placeholder values. */
    public void message(CommandSender sender, String key) {
        message(sender, key, Map.of());
    }

    /** The configured {@code messages.<key>} text after placeholders, or an empty string. */
    String text(String key, Map<String, String> values) {
        String raw = config.yaml().getString("messages." + key, "");
        // Unlike message(), this adds no prefix and returns an empty text as it is.
        return raw == null ? "" : Text.apply(raw, values);
    }
}
