// Stand-in for Cobblemon's ClientBattleMessageQueue (Cobblemon is not served): the battle's message
// lines, handed to every subscriber as they are added.
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import net.minecraft.util.FormattedCharSequence;

public class ClientBattleMessageQueue {
    private final List<FormattedCharSequence> messages = new ArrayList<>();
    private final List<Function1<? super FormattedCharSequence, Unit>> subscribers = new ArrayList<>();

    public void add(Iterable<FormattedCharSequence> lines) {
        List<FormattedCharSequence> added = new ArrayList<>();
        lines.forEach(added::add);
        messages.addAll(added);
        for (FormattedCharSequence line : added) {
            for (Function1<? super FormattedCharSequence, Unit> subscriber : List.copyOf(subscribers)) {
                subscriber.invoke(line);
            }
        }
    }

    public void subscribe(Function1<? super FormattedCharSequence, Unit> subscriber) {
        subscribers.add(subscriber);
    }

    public List<FormattedCharSequence> getLines() {
        return messages;
    }
}
