// Stand-in for Forge's ForgeConfigSpec (host not available): only what the mod calls, plus host members.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Values live in memory, starting at their defaults. The host reads {@link #getValues()} (path,
 * default, comment, validator) to load and write the file, and sets {@link #setSaveHook} so that
 * {@link ConfigValue#save()} writes it.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile Runnable saveHook = () -> {};

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Host: every entry in definition order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Host: what {@link ConfigValue#save()} does (write the config file). */
    public void setSaveHook(Runnable saveHook) {
        this.saveHook = saveHook;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        /** The comment of the next defined entry. */
        public Builder comment(String... lines) {
            this.comment = List.of(lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(split(path), defaultValue, comment));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(split(path), defaultValue, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            Predicate<Object> listValidator = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(split(path), defaultValue, comment, listValidator));
        }

        /** Entries defined after this call are not part of the returned spec. */
        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(values);
            for (ConfigValue<?> v : spec.values) {
                if (v.spec == null) v.spec = spec;
            }
            return spec;
        }

        private static List<String> split(String path) {
            if (path == null || path.isEmpty()) throw new IllegalArgumentException("empty config path");
            return List.of(path.split("\\."));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> v : values) {
                if (v.getPath().equals(value.getPath())) {
                    throw new IllegalArgumentException("duplicate config path " + value.getPath());
                }
            }
            if (!value.test(value.getDefault())) {
                throw new IllegalArgumentException("default of " + value.getPath() + " fails its validator");
            }
            values.add(value);
            comment = List.of();
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final List<String> comment;
        private final Predicate<Object> validator;
        private volatile T value;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, List<String> comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /** Writes the config through the host's save hook; a no-op until the host sets one. */
        public void save() {
            if (spec == null) throw new IllegalStateException("config value " + path + " is not part of a built spec");
            spec.saveHook.run();
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Host: the comment lines written above the entry. */
        public List<String> getComment() {
            return comment;
        }

        /** Host: whether a value read from the file is acceptable for this entry. */
        public boolean test(Object candidate) {
            return validator.test(candidate);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, List<String> comment) {
            super(path, defaultValue, comment, o -> o instanceof Boolean);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> enumClass;

        EnumValue(List<String> path, T defaultValue, List<String> comment) {
            super(path, defaultValue, comment, o -> isConstant(defaultValue.getDeclaringClass(), o));
            this.enumClass = defaultValue.getDeclaringClass();
        }

        /** Host: the enum type, to turn a name read from the file into its constant. */
        public Class<T> getEnumClass() {
            return enumClass;
        }

        private static boolean isConstant(Class<?> type, Object o) {
            if (type.isInstance(o)) return true;
            return o instanceof String s && Arrays.stream(type.getEnumConstants()).anyMatch(c -> ((Enum<?>) c).name().equals(s));
        }
    }
}
