// Stand-in for Cobblemon's FormData (Cobblemon is not served): a form, read by the mod through its Showdown id.
package com.cobblemon.mod.common.pokemon;

public class FormData {
    private final String name;

    public FormData(String name) {
        this.name = name;
    }

    public String formOnlyShowdownId() {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
