// Stand-in for NeoForge's ModContainer (the loader is not served): the container of one loaded mod.
package net.neoforged.fml;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }
}
