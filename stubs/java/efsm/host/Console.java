// Host stand-in: the console of the start program. Lines starting with '/' go to the server's
// command dispatcher; other lines name host actions, which the host's parts register here.
package efsm.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class Console {
    /** An action gets the words after its name. */
    private record Action(String usage, Consumer<String[]> run) {}

    private static final Map<String, Action> ACTIONS = new LinkedHashMap<>();
    private static Consumer<String> commandHandler = line -> System.out.println("No command dispatcher");

    private Console() {}

    public static void action(String name, String usage, Consumer<String[]> run) {
        ACTIONS.put(name, new Action(usage, run));
    }

    static void onCommand(Consumer<String> handler) {
        commandHandler = handler;
    }

    /** Thrown by an action for wrong input; printed as one line. */
    public static final class UsageException extends RuntimeException {
        public UsageException(String message) {
            super(message);
        }
    }

    static void loop(BufferedReader in) throws IOException {
        action("help", "help", args -> ACTIONS.values().forEach(a -> System.out.println("  " + a.usage())));
        System.out.println("> ready (help lists the console lines)");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            run(line);
        }
    }

    static void run(String line) {
        try {
            if (line.startsWith("/")) {
                commandHandler.accept(line.substring(1));
                return;
            }
            String[] words = line.split("\\s+");
            Action action = ACTIONS.get(words[0]);
            if (action == null) {
                System.out.println("Unknown console line: " + words[0] + " (help lists them)");
                return;
            }
            action.run().accept(Arrays.copyOfRange(words, 1, words.length));
        } catch (UsageException | IllegalArgumentException e) {
            System.out.println("Error: " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
        }
    }

    /** Parses a whole number for an action, or refuses the line. */
    public static int intArg(String[] args, int index, String usage) {
        try {
            return Integer.parseInt(args[index]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new UsageException("usage: " + usage);
        }
    }
}
