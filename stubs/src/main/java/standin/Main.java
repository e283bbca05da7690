// Stand-in for the Paper server (not the real server): the console - one input line at a time, 20 ticks a second.
package standin;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

public final class Main {
    private static final String HELP = """
            Words: join <player> [world] | quit <player> | cmd <player> <command line> | tab <player> <partial line>
              click <player> <raw slot> | damage <player> <amount> [cause] | attack <attacker> <victim> <amount>
              die <player> [killer] | respawn <player> | tp <player> <world> [x y z] | op <player> | look <player>
              wait <seconds> | stop | help. Any other line is a console command (arena startvote, papi parse Alex %skworldswap_map%).""";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = StandInServer.start(new File(args.length > 0 ? args[0] : "."), true);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                StandInServer.out("! input: " + e);
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        long waitUntil = 0;
        while (true) {
            server.tick(1);
            // A line is taken once the work of the last one (tasks due now or next tick) is done.
            if (server.currentTick() >= waitUntil && !server.busy()) {
                String line = lines.poll();
                if (line != null) {
                    StandInServer.out("> " + line);
                    long ticks = word(server, line);
                    if (ticks < 0) break;
                    waitUntil = server.currentTick() + ticks;
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one line; returns the ticks to wait before the next line, or -1 to stop. */
    static long word(StandInServer server, String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "help" -> StandInServer.out(HELP);
                case "stop" -> { return -1; }
                case "wait" -> { return Math.round(Double.parseDouble(w[1]) * 20); }
                case "join" -> server.join(w[1], w.length > 2 ? w[2] : null);
                case "quit" -> server.quit(w[1]);
                case "cmd" -> who(server, w[1]).command(rest(line, 2).trim());
                case "tab" -> StandInServer.out("[" + w[1] + "] tab: " + who(server, w[1]).tabComplete(rest(line, 2)));
                case "click" -> who(server, w[1]).click(Integer.parseInt(w[2]));
                case "damage" -> who(server, w[1]).damage(Double.parseDouble(w[2]), w.length > 3 ? DamageCause.valueOf(w[3].toUpperCase(Locale.ROOT)) : DamageCause.CUSTOM);
                case "attack" -> who(server, w[1]).attack(who(server, w[2]), Double.parseDouble(w[3]));
                case "die" -> {
                    StandInPlayer victim = who(server, w[1]);
                    if (w.length > 2) who(server, w[2]).attack(victim, victim.getHealth());
                    else victim.damage(victim.getHealth(), DamageCause.KILL);
                }
                case "respawn" -> {
                    if (!who(server, w[1]).isDead()) throw new IllegalArgumentException(w[1] + " is not dead");
                    who(server, w[1]).respawn();
                }
                case "tp" -> {
                    World world = server.getWorld(w[2]);
                    if (world == null) throw new IllegalArgumentException("World " + w[2] + " is not loaded");
                    Location to = w.length > 5 ? new Location(world, Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])) : world.getSpawnLocation();
                    who(server, w[1]).teleport(to);
                }
                case "look" -> StandInServer.out(who(server, w[1]).describe());
                default -> server.console(line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            StandInServer.out("! missing an argument - type help");
        } catch (RuntimeException e) {
            StandInServer.out("! " + e.getMessage());
        }
        return 0;
    }

    private static StandInPlayer who(StandInServer server, String name) {
        StandInPlayer p = server.player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** The line after its first {@code words} words and the one space that follows them. */
    private static String rest(String line, int words) {
        String s = line.stripLeading();
        for (int i = 0; i < words; i++) {
            int space = s.indexOf(' ');
            if (space < 0) return "";
            s = i < words - 1 ? s.substring(space).stripLeading() : s.substring(space + 1);
        }
        return s;
    }
}
