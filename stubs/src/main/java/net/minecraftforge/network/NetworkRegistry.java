// Stand-in for Forge's NetworkRegistry: builds named channels and tracks which exist.
package net.minecraftforge.network;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static final String ABSENT = "ABSENT \uD83E\uDD14";

    /** Every channel created in this game; the host offers them to each modded peer. */
    public static final Set<ResourceLocation> CHANNELS = new LinkedHashSet<>();

    public static Predicate<String> acceptMissingOr(String version) {
        return v -> ABSENT.equals(v) || version.equals(v);
    }

    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version = () -> "";
        private Predicate<String> clientAccepted = v -> true;
        private Predicate<String> serverAccepted = v -> true;

        private ChannelBuilder(ResourceLocation name) { this.name = name; }

        public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }

        public ChannelBuilder networkProtocolVersion(Supplier<String> v) {
            version = v;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> p) {
            clientAccepted = p;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> p) {
            serverAccepted = p;
            return this;
        }

        public SimpleChannel simpleChannel() {
            // Both sides of this game run the same version, so the channel is accepted when its
            // own version passes both checks.
            String v = version.get();
            if (!clientAccepted.test(v) || !serverAccepted.test(v))
                throw new IllegalStateException("Channel " + name + " refuses its own version " + v);
            CHANNELS.add(name);
            return new SimpleChannel(name);
        }
    }
}
