/*
 * Before Cobblemon's battle message queue adds a batch of lines, joins them into one plain string,
 * recolours it with BattleMessageColorizer and rewraps it by width. If the text is empty or
 * anything throws, the original lines are kept.
 */
package name.modid.mixin.client;

import java.util.ArrayList;
import java.util.List;

import name.modid.client.BattleMessageColorizer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/battle/ClientBattleMessageQueue", remap = false)
public class BattleMessagePaneMixin {

    /**
     * Wrap width passed to Font.split, in GUI pixels.
     */
    private static final int MAX_MESSAGE_WIDTH = 140;

    /**
     * Replaces the Iterable argument at the start of add. With require = 0, the change is skipped
     * when the target is absent.
     */
    @org.spongepowered.asm.mixin.injection.ModifyVariable(
            method = "add(Ljava/lang/Iterable;)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            remap = false,
            require = 0
    )
    private Iterable<FormattedCharSequence> colorizeMessages(Iterable<FormattedCharSequence> original) {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // The player's name is handed to the colorizer before any text is coloured.
            if (mc.player != null) {
                BattleMessageColorizer.setPlayerName(mc.player.getName().getString());
            }

            StringBuilder fullText = new StringBuilder();
            List<FormattedCharSequence> originalList = new ArrayList<>();
            for (FormattedCharSequence fcs : original) {
                originalList.add(fcs);

                StringBuilder sb = new StringBuilder();
                // Visits each character, keeping its code point and discarding its style;
                // returning true continues the walk.
                fcs.accept((index, style, codepoint) -> {
                    sb.appendCodePoint(codepoint);
                    return true;
                });

                String lineText = sb.toString().trim();
                // A single space separates non-empty lines, so lines that were wrapped earlier
                // join back into one sentence.
                if (fullText.length() > 0 && lineText.length() > 0) {
                    fullText.append(" ");
                }
                fullText.append(lineText);
            }

            String text = fullText.toString().trim();
            // Whitespace-only input returns the original lines untouched.
            if (text.isEmpty()) {
                return original;
            }

            Font font = mc.font;
            return wrapTextByWords(text, MAX_MESSAGE_WIDTH, font);

        } catch (Throwable t) {
        }

        return original;
    }

    /**
     * Colouring the whole text and splitting it by width can yield a different number of lines
     * than the batch that came in.
     */
    private List<FormattedCharSequence> wrapTextByWords(String text, int maxWidth, Font font) {
        Component fullColoredComponent = BattleMessageColorizer.colorizeLineByParts(text);
        return font.split(fullColoredComponent, maxWidth);
    }
}
