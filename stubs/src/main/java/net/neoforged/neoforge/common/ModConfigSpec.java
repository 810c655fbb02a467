// Stand-in for NeoForge's ModConfigSpec (not served here): settings kept in a TOML file through NightConfig.
// A value is read from the file; a missing entry, or one out of range or refused by its validator, gives its
// default. load() writes the file back with every setting and its comment, save() writes it, and an edit of
// the file is seen by the next get().
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

/**
 * Each get() here reads the file again and parses it anew when its text has changed, where
 * NeoForge's config values cache the value last loaded; load(Path) belongs only to this stub, as
 * NeoForge loads a spec through the mod's registered config.
 */
public class ModConfigSpec {

    private final List<ConfigValue<?>> values;
    private Path file;
    private CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
    /** The file's text as last read or written, so that an edit is seen. */
    private String fileText;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Reads the file, then writes it back with every setting (its default where it was not valid). */
    public synchronized void load(Path file) {
        this.file = file;
        fileText  = null;
        for (ConfigValue<?> value : values) {
            Object current = value.get();
            config.set(value.path, current);
            config.setComment(value.path, value.comment);
        }
        save();
    }

    public synchronized void save() {
        String text = TomlFormat.instance().createWriter().writeToString(config);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        fileText = text;
    }

    private synchronized Object read(List<String> path) {
        try {
            String text = Files.exists(file) ? Files.readString(file) : "";
            if (!text.equals(fileText)) {
                CommentedConfig parsed = TomlFormat.newConfig(LinkedHashMap::new);
                TomlFormat.instance().createParser().parse(text, parsed, ParsingMode.REPLACE);
                config   = parsed;
                fileText = text;
            }
        } catch (IOException | ParsingException e) {
            System.out.println("Config " + file + " not read, the values stay as they were: " + e.getMessage());
        }
        return config.get(path);
    }

    private synchronized void write(List<String> path, Object value) {
        read(path);
        config.set(path, value);
    }

    public static class ConfigValue<T> {

        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, String comment, T defaultValue, Predicate<Object> validator) {
            this.path         = path;
            this.comment      = comment;
            this.defaultValue = defaultValue;
            this.validator    = validator;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            Object value = spec.read(path);
            return validator.test(value) ? (T) value : defaultValue;
        }

        public void set(T value) {
            spec.write(path, value);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class Builder {

        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        /** The comment of the next setting defined. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), comment, defaultValue, o -> defaultValue.getClass().isInstance(o)));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), comment, defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                                                                    Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), comment, defaultValue,
                o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }
    }
}
