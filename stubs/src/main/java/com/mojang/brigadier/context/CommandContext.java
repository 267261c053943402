// Stand-in for brigadier's CommandContext: the source and the parsed arguments a command runs with.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments = new HashMap<>();
    private Command<S> command;
    private int nodes;

    public CommandContext(S source) { this.source = source; }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        return type.cast(value);
    }

    public Command<S> getCommand() { return command; }

    /** Whether no node of the line has been parsed yet. */
    public boolean isEmpty() { return nodes == 0; }

    public CommandContext<S> copy() {
        CommandContext<S> c = new CommandContext<>(source);
        c.arguments.putAll(arguments);
        c.command = command;
        c.nodes = nodes;
        return c;
    }

    public void withArgument(String name, Object value) { arguments.put(name, value); }

    /** Records that a node was parsed; its command (possibly none) becomes the one to run. */
    public void enter(CommandNode<S> node) {
        nodes++;
        command = node.getCommand();
    }
}
