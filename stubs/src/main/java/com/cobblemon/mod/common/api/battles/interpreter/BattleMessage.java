// Stand-in for Cobblemon's BattleMessage (Cobblemon is not served): one Showdown protocol line,
// "|id|arg0|arg1|...", with its arguments.
package com.cobblemon.mod.common.api.battles.interpreter;

import java.util.Arrays;
import java.util.List;

public class BattleMessage {
    private final String rawMessage;
    private final List<String> arguments;

    public BattleMessage(String rawMessage) {
        this.rawMessage = rawMessage;
        String[] parts = rawMessage.split("\\|");
        this.arguments = Arrays.asList(parts).subList(Math.min(2, parts.length), parts.length);
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public String argumentAt(int index) {
        return index < arguments.size() ? arguments.get(index) : null;
    }
}
