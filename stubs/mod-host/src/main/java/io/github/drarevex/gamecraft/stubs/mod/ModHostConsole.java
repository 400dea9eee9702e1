/*
 * Console of the mod-loader server stand-in: starts a ModHost on the server folder given as the
 * first argument (default run/mod; game modules go in <folder>/config/gamecraft/modules/), then
 * reads one line at a time from standard input and turns it into a host call, the way players
 * and the server would act. Everything players are shown is printed as "[name] text". "stop" or
 * the end of input closes the engine.
 */
package io.github.drarevex.gamecraft.stubs.mod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ModHostConsole {

    private static final String HELP = """
            join <name> [op] | quit <name> | tick [n] | stop
            <name> /gc …                      run a command as the player
            <name> say <text>                 chat
            <name> click <n> [key=value …]    press dialog button n, filling its inputs
            <name> hotbar <1-9>               use a hotbar item
            <name> use|break <x> <y> <z> [sneak]
            <name> item <table|chair> <game> <x> <y> <z>   use a furniture item on a block
            <name> mod <hello|action|open_hand> [key=value …]   client-mod message (session=, actionType=, choice=)
            <name> tp <x> <y> <z> [world] | look <x> <y> <z> | look none""";

    private ModHostConsole() { }

    public static void main(String[] args) throws Exception {
        ModHost host = new ModHost(Path.of(args.length > 0 ? args[0] : "run/mod"), true).start();
        System.out.println("GameCraft mod host stand-in ready. Type help for the console commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                run(host, line.trim());
            } catch (RuntimeException ex) {
                System.out.println("[console] " + ex.getMessage());
            }
        }
        host.stop();
        System.out.println("GameCraft mod host stopped.");
    }

    /** Runs one console line against the host. */
    static void run(ModHost host, String line) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "help" -> System.out.println(HELP);
            case "join" -> host.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> host.quit(w[1]);
            case "tick" -> host.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            default -> player(host, w[0], w.length > 1 ? w[1] : "", line.substring(w[0].length()).trim(), w);
        }
    }

    private static void player(ModHost host, String name, String verb, String rest, String[] w) {
        if (verb.startsWith("/")) { host.command(name, rest); return; }
        switch (verb) {
            case "say" -> host.say(name, rest.substring(3).trim());
            case "click" -> host.click(name, Integer.parseInt(w[2]), values(rest, 3));
            case "hotbar" -> host.hotbar(name, Integer.parseInt(w[2]));
            case "use" -> host.use(name, i(w[2]), i(w[3]), i(w[4]));
            case "break" -> host.breakBlock(name, i(w[2]), i(w[3]), i(w[4]), w.length > 5 && w[5].equals("sneak"));
            case "item" -> host.item(name, w[2], w[3], i(w[4]), i(w[5]), i(w[6]));
            case "mod" -> host.clientMessage(name, w[2], values(rest, 3));
            case "tp" -> host.tp(name, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), w.length > 5 ? w[5] : null);
            case "look" -> host.look(name, w[2].equals("none") ? null : new int[]{i(w[2]), i(w[3]), i(w[4])});
            default -> System.out.println("[console] Unknown line. Type help.");
        }
    }

    /** key=value pairs after the first skip words; a value runs up to the next " key=". */
    private static Map<String, String> values(String rest, int skip) {
        String[] words = rest.split("\\s+", skip);
        Map<String, String> out = new LinkedHashMap<>();
        if (words.length < skip) return out;
        for (String pair : words[skip - 1].split("\\s+(?=[\\w-]+=)")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }
}
