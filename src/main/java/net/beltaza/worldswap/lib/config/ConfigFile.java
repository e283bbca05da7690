package net.beltaza.worldswap.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A bundled YAML file kept up to date across plugin updates.
 *
 * <h3>Sprache</h3>
 * {@code config.yml} sagt, in welcher Sprache das Plugin schreibt. Lokalisierte Dateien
 * liegen unter {@code lang/&lt;XX&gt;/}; {@link #shared} liefert eine Datei ohne diesen Ordner.
 *
 * <p>Fehlende Schluessel werden aus der mitgelieferten Vorlage ergaenzt, samt Kommentaren;
 * vorhandene Werte bleiben. Eine Datei mit YAML-Fehler wird nie zurueckgeschrieben.
 */
public class ConfigFile {

    /** Fallback for a missing or blank {@code config.yml} language. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** Where this plugin records its language. */
    private static final String TOGGLE = "config.yml";

    /**
     * Language per plugin name; entries are never removed, so a changed language in config.yml
     * takes effect only in a new process.
     */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Fallback wurde fuer dieses Plugin schon gemeldet. Einmal reicht. */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    /** Warnungen zur alten Datei, die schon gemeldet wurden, als {@code plugin/pfad}. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin     plugin;
    private final String     path;
    private final String     realPath;
    private final File       file;
    /** True while the file on disk has invalid YAML - we then never write it back. */
    private boolean kaputt;
    private YamlConfiguration config;

    /** A language-relative file - the usual case. */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin   = plugin;
        this.path     = path;
        // E.g. language DE with path settings.yml gives lang/DE/settings.yml.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file     = new File(plugin.getDataFolder(), realPath);
    }

    /** A file directly in the plugin folder, without a language folder. */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /** Abschnitte, die der Besitzer selbst befuellt; sind sie belegt, wird darin nichts ergaenzt. */
    private String[] eigeneAbschnitte = new String[0];

    /**
     * Loads the file, copying the bundled default the first time.
     *
     * @param addMissing whether new keys of the bundled default get merged in
     * @param eigene     Abschnitte, die der Besitzer von Hand befuellt
     */
    public ConfigFile load(boolean addMissing, String... eigene) {
        // A null array becomes empty, so the section checks need no null test.
        this.eigeneAbschnitte = eigene == null ? new String[0] : eigene;
        return load(addMissing);
    }

    /** Ob {@code pfad} in einem Besitzer-Abschnitt liegt. */
    private static boolean gehoertDemKaeufer(String pfad, Set<String> abschnitte) {
        for (String sektion : abschnitte) {
            // Matches on a dot boundary: section "maps" covers "maps" and "maps.a" but not
            // "mapsx".
            if (pfad.equals(sektion) || pfad.startsWith(sektion + ".")) return true;
        }
        return false;
    }

    /** Dateien, fuer die schon ergaenzt und gespeichert wurde, prozessweit als {@code plugin/pfad}. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /** Ob {@code pfad} einen Wert oder einen nicht leeren Abschnitt hat. */
    private boolean istBelegt(String pfad) {
        if (!config.contains(pfad)) return false;
        ConfigurationSection sektion = config.getConfigurationSection(pfad);
        // ein skalarer Inhalt ist immer belegt; leer ist nur dort leer, wo er
        // ein Abschnitt waere
        return sektion == null || !sektion.getKeys(false).isEmpty();
    }

    /** Die vom Kaeufer belegten unserer eigenen Abschnitte. */
    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> da = new HashSet<>();
        for (String sektion : eigeneAbschnitte) {
            if (istBelegt(sektion)) da.add(sektion);
        }
        return da;
    }

    public ConfigFile load(boolean addMissing) {
        // The old file is moved first, so with language EN the exists check below already sees it
        // at its new place.
        holeAlteDatei();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String quelle = quelle();
            // With no bundled template, nothing is written and the config below stays empty.
            if (quelle != null) schreibe(quelle);
        }

        config = new YamlConfiguration();
        // A file fixed since the last load may be merged and saved again.
        kaputt = false;
        try {
            // isFile guards the case where no template existed and nothing was written.
            if (file.isFile()) config.load(file);
            // nonexistent file => empty config; addMissing fills it below
        } catch (InvalidConfigurationException e) {
            // Broken YAML: load the bundled defaults so the return value is usable,
            // but do NOT repair the file.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe(
                    "Your file is left untouched - the defaults are NOT written over it. "
                            + "Fix the error and reload.");
            String quelle = quelle();
            if (quelle != null) {
                try (InputStream res = plugin.getResource(quelle)) {
                    if (res != null) {
                        // The bundled defaults are only loaded into memory; the file on disk is
                        // not touched.
                        config.load(new InputStreamReader(res, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignored) {
                    // returning an empty config is the last resort
                }
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        // No merging after a read error; save() would refuse the write anyway.
        if (addMissing && !kaputt) ergaenze();
        return this;
    }

    /**
     * Welche Ressource als Vorlage dient: die Uebersetzung, sonst die englische
     * Fassung, sonst der Pfad ohne Sprachordner; null, wenn keine beiliegt.
     */
    private String quelle() {
        // Order for lang/DE/settings.yml: lang/DE/settings.yml, then lang/EN/settings.yml, then
        // settings.yml.
        if (liegtBei(plugin, realPath)) return realPath;
        String englisch = "lang/EN/" + path;
        // Skipped when realPath already is the English file, so language EN never gets the
        // fallback warning.
        if (!realPath.equals(englisch) && liegtBei(plugin, englisch)) {
            String gewarntFuer = plugin.getName() + "/" + language(plugin);
            // Add is true only once per plugin and language, so the warning appears once per
            // process.
            if (gewarnt.add(gewarntFuer)) {
                plugin.getLogger().warning("No " + language(plugin)
                        + " translation shipped with this plugin - using English."
                        + " Set language: EN in config.yml to silence this.");
            }
            return englisch;
        }
        return liegtBei(plugin, path) ? path : null;
    }

    /** Ob das Plugin {@code name} mitbringt; der Strom wird gleich wieder geschlossen. */
    private static boolean liegtBei(Plugin plugin, String name) {
        try (InputStream res = plugin.getResource(name)) {
            return res != null;
        } catch (IOException e) {
            return false;
        }
    }

    private void schreibe(String quelle) {
        // saveResource without replace; this runs only when the file is absent.
        if (quelle.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream res = plugin.getResource(quelle)) {
            // A fallback template is copied under the localized name, so the file lands at
            // realPath.
            if (res != null) Files.copy(res, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /** Ergaenzt fehlende Schluessel aus der Vorlage und zusaetzlich aus der englischen Fassung. */
    private void ergaenze() {
        boolean geaendert = ergaenzeAus(quelle());

        String englisch = "lang/EN/" + path;
        // When the template already is the English file, it is not merged a second time.
        if (!englisch.equals(quelle())) {
            // |= keeps a change from either source.
            geaendert |= ergaenzeAus(englisch);
        }
        // Gemeldet und gespeichert wird je Plugin und Datei nur einmal pro Prozess.
        boolean zumErstenMal = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (geaendert && zumErstenMal) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) return false;
        InputStream res = plugin.getResource(quelle);
        if (res == null) return false;

        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(res, StandardCharsets.UTF_8));
        // Vom Kaeufer belegte unserer eigenen Abschnitte: dort ergaenzen wir nicht.
        Set<String> besetzt = vorhandeneEigeneAbschnitte();

        boolean geaendert = false;
        for (String key : defaults.getKeys(true)) {
            // Sections are skipped because their leaves come through getKeys(true); contains keeps
            // every value already present.
            if (defaults.isConfigurationSection(key)
                    || config.contains(key)
                    || gehoertDemKaeufer(key, besetzt)) continue;
            // Wert und Kommentar der Vorlage uebernehmen.
            config.set(key, defaults.get(key));
            // The template's comments come with the value, so a new key arrives documented.
            config.setComments(key, defaults.getComments(key));
            geaendert = true;
        }
        return geaendert;
    }

    /**
     * Verschiebt eine alte Datei aus dem Plugin-Ordner nach {@code lang/EN/}, sofern
     * dort noch keine liegt.
     */
    private void holeAlteDatei() {
        // Only shared files have realPath equal to path; they are never moved.
        if (realPath.equals(this.path)) return;
        File altePlatz = new File(plugin.getDataFolder(), this.path);
        if (!altePlatz.isFile()) return;

        File zukunft = new File(plugin.getDataFolder(), "lang/EN/" + this.path);
        // When both exist, the old file is left in place and only the new one is read.
        if (zukunft.exists()) {
            // Neben einer alten und einer neuen Datei gilt die neue - das sagen wir.
            // Den Hinweis nur ein einziges Mal, sonst fuellt er das Log bei jedem Laden.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + this.path)) {
                plugin.getLogger().warning(this.path + " in the plugin folder is NOT read any"
                        + " more. Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            zukunft.getParentFile().mkdirs();
            // ATOMIC_MOVE throws instead of copying where an atomic move is not possible; that
            // lands in the warning below.
            Files.move(altePlatz.toPath(), zukunft.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + this.path + " to lang/EN/" + this.path
                    + " - that is where anything with text in it lives now.");
            // Mit anderer Sprache wird die eigentliche Datei frisch aus dem Plugin angelegt;
            // die alten Aenderungen liegen dann nur in lang/EN/.
            if (!"EN".equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin)
                        + ", so " + realPath + " was created fresh from the plugin."
                        + " Anything you had changed is kept in lang/EN/" + this.path
                        + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + this.path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        // yaml() before load() throws instead of returning null.
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    public void save() {
        // Refused for as long as kaputt is set.
        if (kaputt) {
            // The file has a YAML error. Writing now would turn "one broken line"
            // into "every value lost". Fix the line, then reload or save.
            plugin.getLogger().warning("Not writing " + realPath
                    + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    /** The language this plugin writes its text in, as the plugin records it. */
    public static String language(Plugin plugin) {
        // liesSprache may create config.yml on the first call for a plugin.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);
        // Only on first start; an existing config.yml is never rewritten here.
        if (!toggle.exists()) {
            // Erststart: Schalter-Datei anlegen, eine alte Sprachwahl uebernehmen.
            plugin.getDataFolder().mkdirs();
            // The old choice is read before config.yml is written.
            String alt = alteSprache(plugin);
            if (liegtBei(plugin, TOGGLE)) {
                plugin.saveResource(TOGGLE, false);
                // The bundled file must contain exactly "language: EN" for the carried-over choice
                // to take effect.
                if (alt != null) setzeSprache(plugin, toggle, alt);
            } else {
                // Ohne Paketdatei einen erklaerten Standard-Schalter schreiben.
                schreibeStandardToggle(plugin, toggle);
                if (alt != null) setzeSprache(plugin, toggle, alt);
            }
        }
        // A missing key gives EN; a value such as " de " becomes "DE".
        String sprache = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);
        return sprache == null || sprache.isBlank() ? DEFAULT_LANGUAGE : sprache.trim().toUpperCase(Locale.ROOT);
    }

    /** Liest eine alte Sprachwahl aus {@code settings.yml}; null, wenn keine oder EN. */
    private static String alteSprache(Plugin plugin) {
        File alt = new File(plugin.getDataFolder(), "settings.yml");
        if (!alt.isFile()) return null;
        String sprache = YamlConfiguration.loadConfiguration(alt).getString("language");
        if (sprache == null || sprache.isBlank()) return null;
        sprache = sprache.trim().toUpperCase(Locale.ROOT);
        // EN gives null because config.yml already says EN.
        return sprache.equals(DEFAULT_LANGUAGE) ? null : sprache;
    }

    /** Schreibt {@code sprache} als Wahl in den Schalter, der Kommentar bleibt. */
    private static void setzeSprache(Plugin plugin, File toggle, String sprache) {
        try {
            String inhalt = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            Files.writeString(toggle.toPath(),
                    inhalt.replace("language: " + DEFAULT_LANGUAGE, "language: " + sprache),
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + sprache
                    + ") over into " + TOGGLE + ".");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + sprache + " in " + TOGGLE + " yourself.");
        }
    }

    private static void schreibeStandardToggle(Plugin plugin, File datei) {
        // Ersatz, wenn das Plugin keine config.yml mitbringt.
        String inhalt = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            Files.writeString(datei.toPath(), inhalt, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // With no file written, liesSprache finds no language and uses EN.
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e
                    + " - ich bleibe auf EN.");
        }
    }

    /** The file path as the caller asked for it. */
    public String path() {
        return path;
    }

    /** {@link #path} prefixed with {@code lang/&lt;XX&gt;/} - where it is on this server. */
    public String realPath() {
        return realPath;
    }

    public File   file() { return file; }
}
