// Stand-in for the Bukkit configuration API (not the real server): a YAML file, read and written by SnakeYAML with its comments.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends MemorySection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final DumperOptions dumperOptions = new DumperOptions();
    private final Representer representer;
    /** Comments at the end of a key's line, by full path: [0] after a key (section or list), [1] after a value. */
    private final Map<String, List<CommentLine>[]> inline = new HashMap<>();

    public YamlConfiguration() {
        // Loader limits stay at SnakeYAML's defaults for aliases and code points; Bukkit's
        // YamlConfiguration raises both to Integer.MAX_VALUE, so large or alias-heavy files can
        // fail here but load there.
        loaderOptions.setProcessComments(true);
        dumperOptions.setProcessComments(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        dumperOptions.setSplitLines(false);
        dumperOptions.setAllowUnicode(true);
        representer = new Representer(dumperOptions);
    }

    public YamlConfigurationOptions options() { return options; }

    /** Builds plain values from composed nodes; a fresh one per load. */
    private static final class Builder extends SafeConstructor {
        Builder(LoaderOptions o) { super(o); }

        Object build(Node n) { return constructObject(n); }

        void flatten(MappingNode n) { flattenMapping(n); }
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads the reader to its end and closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (Reader r = reader) {
            r.transferTo(text);
        }
        loadFromString(text.toString());
    }

    /** Replaces all values, comments and the header with those of the YAML text. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Builder builder = new Builder(loaderOptions);
        try {
            // Null contents make StringReader throw NullPointerException, which surfaces as
            // InvalidConfigurationException; Bukkit rejects null with IllegalArgumentException
            // before parsing.
            Node root = new Yaml(builder, representer, dumperOptions, loaderOptions).compose(new StringReader(contents));
            if (root != null && !(root instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
            for (String key : getKeys(false)) set(key, null);
            options.setHeader(null);
            inline.clear();
            if (root != null) read(builder, (MappingNode) root, this, "");
        } catch (RuntimeException e) {
            InvalidConfigurationException ice = new InvalidConfigurationException(e.getMessage());
            ice.initCause(e);
            throw ice;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void read(Builder builder, MappingNode node, ConfigurationSection into, String prefix) {
        boolean top = prefix.isEmpty();
        builder.flatten(node);
        for (NodeTuple t : node.getValue()) {
            String key = String.valueOf(builder.build(t.getKeyNode()));
            List<CommentLine> k = t.getKeyNode().getInLineComments(), v = t.getValueNode().getInLineComments();
            if (k != null && !k.isEmpty() || v != null && !v.isEmpty()) inline.put(prefix + key, new List[] {k, v});
            if (t.getValueNode() instanceof MappingNode m) read(builder, m, into.createSection(key), prefix + key + ".");
            else into.set(key, builder.build(t.getValueNode()));
            List<String> lines = new ArrayList<>();
            List<CommentLine> found = t.getKeyNode().getBlockComments();
            if (found != null) for (CommentLine c : found) {
                if (c.getCommentType() == CommentType.BLANK_LINE) lines.add(null);
                else if (c.getCommentType() == CommentType.BLOCK) lines.add(c.getValue().startsWith(" ") ? c.getValue().substring(1) : c.getValue());
            }
            // The first key's comments up to the first blank line are the file's header.
            int blank = top ? lines.indexOf(null) : -1;
            if (blank > 0) {
                options.setHeader(lines.subList(0, blank));
                lines = lines.subList(blank + 1, lines.size());
            }
            top = false;
            into.setComments(key, lines);
        }
    }

    /** The header as '#' lines, a blank line, then the values with their comments. */
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String h : options.getHeader()) out.append(h == null ? "" : h.isEmpty() ? "#" : "# " + h).append('\n');
        if (getKeys(false).isEmpty()) return out.toString();
        if (out.length() > 0) out.append('\n');
        StringWriter body = new StringWriter();
        new Yaml(new SafeConstructor(loaderOptions), representer, dumperOptions, loaderOptions).serialize(node(this, ""), body);
        return out.append(body.toString().replaceAll("(?m)^ *#" + BLANK + "$", "")).toString();
    }

    /**
     * Blank lines go out as comments with this text and are cut to empty lines afterwards:
     * SnakeYAML's emitter mis-indents a comment that follows one of its own BLANK_LINE comments.
     */
    private static final String BLANK = "\uE000";

    private MappingNode node(ConfigurationSection section, String prefix) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String k : section.getKeys(false)) {
            Node key = representer.represent(k);
            List<CommentLine> lines = new ArrayList<>();
            for (String c : section.getComments(k)) {
                lines.add(new CommentLine(null, null, c == null ? BLANK : c.isEmpty() ? "" : " " + c, CommentType.BLOCK));
            }
            key.setBlockComments(lines);
            Object v = section.get(k);
            Node value = v instanceof ConfigurationSection s ? node(s, prefix + k + ".") : representer.represent(v);
            List<CommentLine>[] end = inline.get(prefix + k);
            if (end != null) {
                key.setInLineComments(end[0]);
                if (value instanceof ScalarNode) value.setInLineComments(end[1]);
            }
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Writes UTF-8, creating the parent folders. */
    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Never throws: an unreadable file gives an empty configuration and a logged warning. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
            return c;
        } catch (IOException | InvalidConfigurationException e) {
            return failed("Cannot load " + file, e);
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
            return c;
        } catch (IOException | InvalidConfigurationException e) {
            return failed("Cannot load configuration from stream", e);
        }
    }

    private static YamlConfiguration failed(String what, Exception e) {
        // Logs at WARNING through this class's own logger; Bukkit's loadConfiguration logs at
        // SEVERE through the server logger.
        Logger.getLogger(YamlConfiguration.class.getName()).log(Level.WARNING, what, e);
        return new YamlConfiguration();
    }
}
