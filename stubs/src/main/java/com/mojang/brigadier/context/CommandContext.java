// Stand-in for Brigadier (CommandContext): only what this mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Map;

/**
 * Holds a parse result; unlike Brigadier it has no child context, root node, redirect modifier or
 * fork flag, so getChild, getLastChild and copyFor are absent.
 */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final List<ParsedCommandNode<S>> nodes;
    private final StringRange range;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          List<ParsedCommandNode<S>> nodes, StringRange range) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.nodes = nodes;
        this.range = range;
    }

    public S getSource() {
        return source;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object result = argument.getResult();
        if (!MethodType.methodType(clazz).wrap().returnType().isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + result.getClass().getSimpleName() + ", not " + clazz);
        }
        return (V) result;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public StringRange getRange() {
        return range;
    }
}
