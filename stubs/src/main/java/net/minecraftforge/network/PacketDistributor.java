// Stand-in for Forge's PacketDistributor: picks the connections a message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            p -> p.f_8906_ == null ? List.of() : List.of(p.f_8906_.f_9742_));

    private final Function<T, List<Connection>> targets;

    private PacketDistributor(Function<T, List<Connection>> targets) { this.targets = targets; }

    public PacketTarget with(Supplier<T> input) {
        // The supplier is read at once here, when the target is made; Forge reads it only when a
        // packet is sent.
        return new PacketTarget(targets.apply(input.get()));
    }

    public static class PacketTarget {
        private final List<Connection> connections;

        PacketTarget(List<Connection> connections) { this.connections = connections; }

        public List<Connection> connections() { return connections; }
    }
}
