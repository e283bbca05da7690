/*
 * Fills our %key% tokens, turns & and &#RRGGBB colour codes into chat colours, strips codes again,
 * and sends coloured text to a player as an action bar or clickable chat line. chat is the core:
 * every colouring method goes through it, and menu titles, item names and lore all end up there.
 * Callers run apply before chat, so a filled value can itself carry colour codes.
 */
package net.beltaza.worldswap.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** Platzhalter und Farben fuer alles, was ein Spieler liest. */
public final class Text {

    /** {@code &#RRGGBB}, a hex colour. */
    private static final Pattern HEX = Pattern.compile("&#([0-9A-Fa-f]{6})");

    /** Colour codes in both forms, {@code &a} and the section-sign form, including hex. */
    private static final Pattern CODES = Pattern.compile("&#[0-9A-Fa-f]{6}|[&\u00A7][0-9A-Fa-fK-Ok-oRrXx]");

    private Text() {
    }

    /**
     * Fills {@code %key%} tokens from {@code values}, left to right. An unknown token stays as it
     * is (PlaceholderAPI may know it), so {@code %m%m %s%s} with m=2, s=5 reads {@code 2m 5s}.
     */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        int at = 0;
        while (at < text.length()) {
            // close is searched only after open, so percent signs pair up left to right.
            int open = text.indexOf('%', at);
            int close = open < 0 ? -1 : text.indexOf('%', open + 1);
            // With no pair left, the rest is copied unchanged: '50%' stays '50%'.
            if (close < 0) {
                out.append(text, at, text.length());
                break;
            }
            String value = values.get(text.substring(open + 1, close));
            if (value == null) {
                // Not ours: keep the first percent sign; the second may open the next token.
                out.append(text, at, close);
                at = close;
            } else {
                out.append(text, at, open).append(value);
                at = close + 1;
            }
        }
        return out.toString();
    }

    /** {@code &} colour codes and {@code &#RRGGBB} hex colours turned into chat colours. */
    public static String chat(String text) {
        if (text == null) return "";
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) hex.appendReplacement(out, Matcher.quoteReplacement(ChatColor.of("#" + hex.group(1)).toString()));
        hex.appendTail(out);
        // Then the plain & codes: '&aHi' becomes a green 'Hi'.
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }

    /** An item name, coloured. */
    public static String item(String text) {
        return chat(text);
    }

    /** Item lore, every line coloured. */
    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(chat(line));
        return out;
    }

    /** The text without any colour code. */
    public static String strip(String text) {
        // x and the hex digits are in the character class, so the section-sign hex form is removed
        // pair by pair too.
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    /** Shows {@code text} above the player's hot bar. */
    public static void actionBar(Player player, String text) {
        // fromLegacy turns the section-sign string into components for the action bar.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacy(chat(text)));
    }

    /** A chat line that runs {@code command} when clicked and shows {@code hover} under the mouse. */
    public static void sendClickable(Player player, String text, String command, String hover) {
        BaseComponent line = TextComponent.fromLegacy(chat(text));
        // RUN_COMMAND sends the command as if the player had typed it; the hover is optional.
        line.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        if (hover != null && !hover.isEmpty()) {
            line.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(new BaseComponent[] {TextComponent.fromLegacy(chat(hover))})));
        }
        player.spigot().sendMessage(line);
    }
}
