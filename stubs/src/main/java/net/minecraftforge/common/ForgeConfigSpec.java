// Stand-in for Forge's ForgeConfigSpec: typed config values kept in a TOML file through night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    /**
     * Opens the TOML file, writes each missing or invalid value with its default and comment, and
     * saves it: what the game's config tracker does when a world or the client loads a config.
     */
    public void load(Path file) {
        try {
            java.nio.file.Files.createDirectories(file.getParent());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        CommentedFileConfig c = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        c.load();
        for (ConfigValue<?> v : values) {
            Object raw = c.get(v.path);
            Object fixed = v.correct(raw);
            if (fixed != raw) c.set(v.path, fixed);
            if (v.comment != null) c.setComment(v.path, v.comment);
        }
        c.save();
        config = c;
        for (ConfigValue<?> v : values) v.cached = null;
    }

    /** Forgets the file; values fall back to their defaults. */
    public void unload() {
        if (config != null) config.close();
        config = null;
        for (ConfigValue<?> v : values) v.cached = null;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V v, String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            v.path = path;
            v.comment = comment;
            comment = null;
            values.add(v);
            return v;
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(def), name);
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(def, min, max), name);
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(def, min, max), name);
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T holder = consumer.apply(this);
            return Pair.of(holder, build());
        }
    }

    public static class ConfigValue<T> {
        private ForgeConfigSpec spec;
        List<String> path;
        String comment;
        private final T def;
        private final Function<Object, T> convert;
        private final Predicate<T> valid;
        private T cached;

        ConfigValue(T def, Function<Object, T> convert, Predicate<T> valid) {
            this.def = def;
            this.convert = convert;
            this.valid = valid;
        }

        /** The stored value when valid, otherwise the default. */
        Object correct(Object raw) {
            T v = raw == null ? null : convert.apply(raw);
            return v != null && valid.test(v) ? (raw.getClass() == def.getClass() ? raw : v) : def;
        }

        public T get() {
            if (spec == null || spec.config == null) return def;
            if (cached == null) {
                T v = convert.apply(spec.config.get(path));
                cached = v != null && valid.test(v) ? v : def;
            }
            return cached;
        }

        public void set(T value) {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot set config value before config is loaded: " + path);
            spec.config.set(path, value);
            cached = null;
        }

        public void save() {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot save config value before config is loaded: " + path);
            spec.config.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) {
            super(def, o -> o instanceof Boolean b ? b : null, b -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int def, int min, int max) {
            super(def, o -> o instanceof Number n && n.doubleValue() == n.intValue() ? n.intValue() : null,
                    i -> i >= min && i <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double def, double min, double max) {
            super(def, o -> o instanceof Number n ? n.doubleValue() : null, d -> d >= min && d <= max);
        }
    }
}
