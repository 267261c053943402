// Stand-in for brigadier's CommandDispatcher: the command tree, with real parsing and dispatch of command lines.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContext<>(source));
    }

    /**
     * Redirect nodes are not followed here, unlike brigadier, which continues parsing at the
     * redirect's target.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.relevantChildren(reader)) {
            if (!child.canUse(context.getSource())) continue;
            CommandContext<S> ctx = context.copy();
            StringReader r = new StringReader(reader);
            try {
                child.parse(r, ctx);
                if (r.canRead() && r.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", r);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            ctx.enter(child);
            if (r.canRead(2)) {
                r.skip();
                potentials.add(parseNodes(child, r, ctx));
            } else {
                potentials.add(new ParseResults<>(ctx, r, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(context, reader, errors);
        // A parse that used the whole line wins, then one without errors.
        potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(p -> p.getReader().canRead())
                .thenComparing(p -> !p.getExceptions().isEmpty()));
        return potentials.get(0);
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        return execute(parse(command, source));
    }

    /**
     * Unlike brigadier, this runs only the one command at the end of the parse, with no forking
     * over redirected sources and no result consumer.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (context.isEmpty()) throw CommandSyntaxException.unknownCommand(reader);
            throw new CommandSyntaxException("Incorrect argument for command", reader);
        }
        if (context.getCommand() == null) throw CommandSyntaxException.unknownCommand(reader);
        return context.getCommand().run(context);
    }
}
