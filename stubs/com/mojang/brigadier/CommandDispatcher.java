// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a typed line and runs it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    /**
     * Returns nothing, while Brigadier's register returns the built literal node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    /** The node reached by following these names from the root, or null. */
    public CommandNode<S> findNode(Collection<String> path) {
        CommandNode<S> node = root;
        for (String name : path) {
            node = node.getChild(name);
            if (node == null) return null;
        }
        return node;
    }

    /**
     * Parses the line word by word down the tree (literals before arguments) and runs the command
     * of the node where the line ends.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw error("Expected whitespace to end one argument, but found trailing data", reader);
                reader.skip();
            }
            int start = reader.getCursor();
            List<CommandNode<S>> children = new ArrayList<>();
            node.getChildren().stream().filter(CommandNode::isLiteral).forEach(children::add);
            node.getChildren().stream().filter(c -> !c.isLiteral()).forEach(children::add);
            CommandNode<S> next = null;
            boolean refused = false;
            String argumentError = null;
            for (CommandNode<S> child : children) {
                reader.setCursor(start);
                Object value = null;
                if (child.isLiteral()) {
                    if (!reader.readUnquotedString().equals(child.getName())) continue;
                } else {
                    try {
                        value = child.getType().parse(reader);
                    } catch (CommandSyntaxException e) {
                        argumentError = e.getMessage();
                        continue;
                    }
                    if (reader.canRead() && reader.peek() != ' ') {
                        argumentError = "Expected whitespace to end one argument, but found trailing data";
                        continue;
                    }
                }
                // A node whose requirement fails is remembered here and leads to a permission
                // error. Brigadier skips such nodes as if absent, so there the line fails as
                // unknown or incomplete.
                if (!child.canUse(source)) {
                    refused = true;
                    continue;
                }
                if (value != null) arguments.put(child.getName(), value);
                next = child;
                break;
            }
            if (next == null) {
                reader.setCursor(start);
                if (refused) throw error("You do not have permission to use this command", reader);
                throw error(argumentError != null ? argumentError : "Unknown or incomplete command", reader);
            }
            node = next;
        }
        if (node.getCommand() == null) throw error("Unknown or incomplete command", reader);
        return node.getCommand().run(new com.mojang.brigadier.context.CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        int cursor = reader.getCursor();
        String before = reader.getString().substring(Math.max(0, cursor - 10), cursor);
        return new CommandSyntaxException(message + " at position " + cursor + ": " + (cursor > 10 ? "..." : "") + before + "<--[HERE]");
    }
}
