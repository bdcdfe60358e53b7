// Stand-in for NeoForge (ModConfigSpec: typed config values over a night-config file): only what this mod calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        for (ConfigValue<?> value : values) {
            if (!value.valid(config.get(value.path))) {
                return false;
            }
        }
        return true;
    }

    /** Missing or mistyped values get their default, out-of-range numbers the nearest bound (as the real Range does). */
    @Override
    public void correct(CommentedConfig config) {
        // This correction leaves in the file any keys that no value defines, whereas NeoForge's
        // ModConfigSpec removes them.
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            if (!value.valid(raw)) {
                config.set(value.path, value.corrected(raw));
            }
            if (value.comment != null) {
                // Writes only the builder's comment, whereas NeoForge also adds a range line to
                // the comment of each range value.
                config.setComment(value.path, " " + value.comment);
            }
        }
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        this.loadedConfig = config;
        values.forEach(ConfigValue::clearCache);
    }

    public void save() {
        if (loadedConfig == null) {
            throw new IllegalStateException("Cannot save config value without assigned Config object present");
        }
        loadedConfig.save();
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop past the root of the config");
            }
            currentPath.removeLast();
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        /**
         * Takes min and max as given, whereas NeoForge's Range throws when min is above max.
         */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ((ConfigValue<?>) value).comment = comment;
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Comparable<?> min;
        private final Comparable<?> max;
        private String comment;
        private ModConfigSpec spec;
        private T cachedValue;

        ConfigValue(List<String> path, T defaultValue, Comparable<?> min, Comparable<?> max) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        public List<String> getPath() {
            return new ArrayList<>(path);
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            if (cachedValue == null) {
                cachedValue = getRaw(loaded().config(), path, this::getDefault);
            }
            return cachedValue;
        }

        protected T getRaw(Config config, List<String> path, Supplier<T> defaultSupplier) {
            return config.getOrElse(path, defaultSupplier);
        }

        /** Like the real one, set does not check the range; the next load corrects it. */
        public void set(T value) {
            loaded().config().set(path, value);
            cachedValue = value;
        }

        public void save() {
            spec.save();
        }

        public void clearCache() {
            cachedValue = null;
        }

        private ILoadedConfig loaded() {
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            if (spec.loadedConfig == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return spec.loadedConfig;
        }

        /**
         * Any Number within the bounds passes here, so 2.5 is accepted for an int value ranged 0
         * to 5, whereas NeoForge's Range also requires the value's own class, Integer in that
         * case.
         */
        private boolean valid(Object raw) {
            if (min == null) {
                return defaultValue.getClass().isInstance(raw);
            }
            return raw instanceof Number n && n.doubleValue() >= ((Number) min).doubleValue()
                    && n.doubleValue() <= ((Number) max).doubleValue();
        }

        private Object corrected(Object raw) {
            if (min != null && raw instanceof Number n) {
                return n.doubleValue() < ((Number) min).doubleValue() ? min : max;
            }
            return defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, null, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, min, max);
        }

        @Override
        protected Integer getRaw(Config config, List<String> path, Supplier<Integer> defaultSupplier) {
            return config.getIntOrElse(path, defaultSupplier::get);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, min, max);
        }

        @Override
        protected Double getRaw(Config config, List<String> path, Supplier<Double> defaultSupplier) {
            Number n = config.get(path);
            return n == null ? defaultSupplier.get() : n.doubleValue();
        }
    }
}
