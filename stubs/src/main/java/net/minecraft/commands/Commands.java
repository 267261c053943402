// Stand-in for Minecraft's Commands: builder helpers and the server's command dispatcher (with vanilla `tp @s X Y Z`), running typed command lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** Host: moves a player for `tp`, so the client and the loaded chunks follow. */
    public static TeleportHook teleporter = (p, x, y, z) -> p.setPos(x, y, z);

    public interface TeleportHook { void move(ServerPlayer player, double x, double y, double z); }

    /** The one vanilla command a job needs: `tp @s X Y Z` (permission 2), to the middle of that block. */
    public Commands() {
        IntegerArgumentType n = IntegerArgumentType.integer(-30000000, 30000000);
        dispatcher.register(m_82127_("tp").requires(s -> s.m_6761_(2)).then(m_82127_("@s")
                .then(m_82129_("x", n).then(m_82129_("y", n).then(m_82129_("z", n).executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    double x = IntegerArgumentType.getInteger(c, "x") + 0.5, y = IntegerArgumentType.getInteger(c, "y"),
                            z = IntegerArgumentType.getInteger(c, "z") + 0.5;
                    teleporter.move(p, x, y, z);
                    c.getSource().m_288197_(() -> Component.m_237113_("Teleported " + p.m_36316_().getName()
                            + " to " + x + ", " + y + ", " + z), true);
                    return 1;
                }))))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /**
     * Runs a typed command line ("/" optional) as the source. Errors go back to the source as the
     * game shows them: the message, then the line up to the error ending in "<--[HERE]".
     * Returns the command's result, 0 on failure.
     */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(dispatcher.parse(command, source));
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                source.m_81352_(Component.m_237113_((at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10))
                        + "<--[HERE]"));
            }
        } catch (Exception e) {
            LogUtils.getLogger().error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }
}
