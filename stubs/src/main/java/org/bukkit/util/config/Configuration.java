// Stand-in for the Bukkit server: settings kept in a YAML file.
package org.bukkit.util.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class Configuration {
    private final File file;
    private Map<String, Object> root = new LinkedHashMap<>();

    public Configuration(File file) {
        this.file = file;
    }

    /** Reads the file; a missing or unreadable one gives an empty configuration. */
    public void load() {
        root = null;
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            root = new Yaml().load(in);
        } catch (IOException e) {
        }
        if (root == null) {
            root = new LinkedHashMap<>();
        }
    }

    /** Writes the file, making its folders; false when it can't be written. */
    public boolean save() {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(root, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getString(String path, String def) {
        // Looks the path up as a single top-level key; Bukkit's class splits a dotted path into
        // nested nodes, which this stub does not.
        Object value = root.get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = root.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = root.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public void setProperty(String path, Object value) {
        root.put(path, value);
    }
}
