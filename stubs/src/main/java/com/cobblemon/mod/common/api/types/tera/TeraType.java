// Stand-in for Cobblemon's TeraType (Cobblemon is not served): a tera type with its Showdown id.
package com.cobblemon.mod.common.api.types.tera;

public class TeraType {
    private final String showdownId;

    public TeraType(String showdownId) {
        this.showdownId = showdownId;
    }

    public String showdownId() {
        return showdownId;
    }
}
