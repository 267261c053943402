// Stand-in for Minecraft's Holder: a registry value together with its key (null for an unregistered value).
package net.minecraft.core;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;

public class Holder<T> {
    @Nullable
    private final ResourceKey<T> key;
    private final T value;

    public Holder(@Nullable ResourceKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public T m_203334_() {
        return value;
    }

    public Optional<ResourceKey<T>> m_203543_() {
        return Optional.ofNullable(key);
    }
}
