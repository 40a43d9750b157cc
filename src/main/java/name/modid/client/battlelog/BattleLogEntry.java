package name.modid.client.battlelog;

import net.minecraft.network.chat.Component;

/**
 * One row of the battle log: the turn it happened on, what kind of event it is,
 * which side acted, the (colorized) message and the translation key it came from.
 */
public class BattleLogEntry {

    public enum EntryType { MOVE, HP, HEALING, EFFECT, FIELD, TURN, OTHER }

    public enum ActionSide { PLAYER, OPPONENT, NEUTRAL }

    private final int turn;
    private final EntryType type;
    private final ActionSide actionSide;
    private final Component message;
    private final String translationKey;

    public BattleLogEntry(int turn, EntryType type, ActionSide actionSide, Component message, String translationKey) {
        this.turn = turn;
        this.type = type;
        this.actionSide = actionSide;
        this.message = message;
        this.translationKey = translationKey;
    }

    public int getTurn() {
        return turn;
    }

    public EntryType getType() {
        return type;
    }

    public ActionSide getActionSide() {
        return actionSide;
    }

    public Component getMessage() {
        return message;
    }

    public String getTranslationKey() {
        return translationKey;
    }
}
