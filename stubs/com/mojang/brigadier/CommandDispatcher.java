// Stand-in for Brigadier's CommandDispatcher (not the real library): parses, runs and completes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the literal to the root (merging with one of the same name) and returns the node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        return (LiteralCommandNode<S>) root.addChild(command.build());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses the line (words separated by single spaces) and runs the command of the last node.
     * Exceptions other than CommandSyntaxException thrown by the command propagate as they are.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parse(root, reader, source, new LinkedHashMap<>());
        Command<S> command = parsed.node().getCommand();
        if (command == null) {
            throw reader.error(input.length(), "Unknown or incomplete command");
        }
        return command.run(new CommandContext<>(source, parsed.arguments()));
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** The reader stands just after node's own word; parses the rest of the line below node. */
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (node != root) {
            if (!reader.canRead()) {
                return new Parsed<>(node, arguments);
            }
            reader.skip(); // the separating space, checked by the caller
        }
        String input = reader.getString();
        int start = reader.getCursor();
        int space = input.indexOf(' ', start);
        int end = space < 0 ? input.length() : space;
        String word = input.substring(start, end);
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        // A literal is tried first; once it matches, the arguments beside it are not tried.
        for (CommandNode<S> child : from.getChildren()) {
            if (child instanceof LiteralCommandNode && child.getName().equals(word) && child.canUse(source)) {
                reader.setCursor(end);
                return parse(child, reader, source, arguments);
            }
        }
        CommandSyntaxException error = null;
        for (CommandNode<S> child : from.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            try {
                Object value = argument.getType().parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error(reader.getCursor(),
                            "Expected whitespace to end one argument, but found trailing data");
                }
                Map<String, Object> next = new LinkedHashMap<>(arguments);
                next.put(argument.getName(), value);
                return parse(child, reader, source, next);
            } catch (CommandSyntaxException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
        throw reader.error(start, node == root ? "Unknown command '" + word + "'" : "Incorrect argument for command");
    }

    /**
     * Suggestions for the last (partial) word of the line: the visible literals starting with it,
     * and what the argument nodes' suggestion providers offer (a greedy argument gets the rest of the line).
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
        complete(root, new StringReader(input), source, new LinkedHashMap<>(), parts);
        return CompletableFuture.allOf(parts.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
            Set<String> texts = new LinkedHashSet<>();
            for (CompletableFuture<Suggestions> part : parts) {
                for (Suggestion suggestion : part.join().getList()) {
                    texts.add(suggestion.getText());
                }
            }
            List<Suggestion> list = new ArrayList<>();
            for (String text : texts) {
                list.add(new Suggestion(text));
            }
            return new Suggestions(list);
        });
    }

    /** The reader stands at the start of a word below node. */
    private void complete(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                          List<CompletableFuture<Suggestions>> parts) {
        String input = reader.getString();
        int start = reader.getCursor();
        int space = input.indexOf(' ', start);
        String word = space < 0 ? input.substring(start) : input.substring(start, space);
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        for (CommandNode<S> child : from.getChildren()) {
            if (space >= 0 && child instanceof LiteralCommandNode && child.getName().equals(word)
                    && child.canUse(source)) {
                reader.setCursor(space + 1);
                complete(child, reader, source, arguments, parts);
                return;
            }
        }
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode) {
                if (space < 0 && child.getName().toLowerCase(Locale.ROOT).startsWith(word.toLowerCase(Locale.ROOT))) {
                    parts.add(new SuggestionsBuilder(input, start).suggest(child.getName()).buildFuture());
                }
                continue;
            }
            ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) child;
            reader.setCursor(start);
            Object value = null;
            try {
                value = argument.getType().parse(reader);
            } catch (CommandSyntaxException e) {
                // an unfinished or bad word: only completed when it is the last one
            }
            if (value != null && reader.canRead() && reader.peek() == ' ') {
                Map<String, Object> next = new LinkedHashMap<>(arguments);
                next.put(argument.getName(), value);
                reader.skip();
                complete(child, reader, source, next, parts);
            } else if ((value != null && !reader.canRead())
                    || (value == null && (space < 0 || input.startsWith("\"", start)))) {
                if (argument.getCustomSuggestions() != null) {
                    try {
                        parts.add(argument.getCustomSuggestions().getSuggestions(
                                new CommandContext<>(source, arguments), new SuggestionsBuilder(input, start)));
                    } catch (CommandSyntaxException e) {
                        // a provider that cannot suggest adds nothing
                    }
                }
            }
        }
    }
}
