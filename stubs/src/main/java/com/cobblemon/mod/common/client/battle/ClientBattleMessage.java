// Stand-in for a line of Cobblemon's client battle message queue (Cobblemon is not served): the text
// of a battle message, carrying the Component the server sent.
package com.cobblemon.mod.common.client.battle;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

public record ClientBattleMessage(Component component) implements FormattedCharSequence {
    public Component getComponent() {
        return component;
    }

    @Override
    public boolean accept(FormattedCharSink sink) {
        return component.getVisualOrderText().accept(sink);
    }
}
