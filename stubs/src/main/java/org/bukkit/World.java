// Stand-in for the Bukkit server: a world, kept in the folder of its name.
package org.bukkit;

public class World {
    private final String name;
    private boolean autoSave = true;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean value) {
        autoSave = value;
    }

    /** Writes the world's unsaved changes to its folder; the stand-in holds none. */
    public void save() {
    }
}
