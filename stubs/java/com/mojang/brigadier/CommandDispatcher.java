// Stand-in for Brigadier's CommandDispatcher (host library not available): register and execute only.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // A second registration of the same literal replaces the first here, while Brigadier
        // merges the two nodes' children.
        root.addChild(node);
        return node;
    }

    /**
     * Runs a command line (without the leading '/'). Tokens are separated by single spaces; at each
     * node a matching literal child wins over argument children, which are tried in order.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Each argument takes exactly one space-separated token, so quoted or greedy strings,
        // which Brigadier's own reader lets run across spaces, cannot be parsed by this stub.
        String[] tokens = input.split(" ", -1);
        Map<String, Object> args = new HashMap<>();
        Command<S> command = parse(root, tokens, 0, source, args, input);
        return command.run(new CommandContext<>(source, args));
    }

    private Command<S> parse(CommandNode<S> node, String[] tokens, int i, S source,
                             Map<String, Object> args, String input) throws CommandSyntaxException {
        if (i == tokens.length) {
            if (node.getCommand() == null) throw error("Unknown or incomplete command", input, end(tokens, i));
            return node.getCommand();
        }
        String token = tokens[i];
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null && child.getName().equals(token) && child.canUse(source)) {
                return parse(child, tokens, i + 1, source, args, input);
            }
        }
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(source)) continue;
            try {
                Object value;
                try {
                    value = child.getType().parse(token);
                } catch (CommandSyntaxException e) {
                    throw error(e.getMessage(), input, end(tokens, i + 1));
                }
                Map<String, Object> next = new HashMap<>(args);
                next.put(child.getName(), value);
                Command<S> command = parse(child, tokens, i + 1, source, next, input);
                args.putAll(next);
                return command;
            } catch (CommandSyntaxException e) {
                if (failure == null) failure = e;
            }
        }
        throw failure != null ? failure : error("Unknown or incomplete command", input, end(tokens, i + 1));
    }

    private static int end(String[] tokens, int count) {
        int pos = Math.max(0, count - 1);
        for (int k = 0; k < count; k++) pos += tokens[k].length();
        return pos;
    }

    private static CommandSyntaxException error(String message, String input, int pos) {
        return new CommandSyntaxException(message + ": " + input.substring(0, Math.min(pos, input.length())) + "<--[HERE]");
    }
}
