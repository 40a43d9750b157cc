/*
 * Rewrites battle log lines on their way into the client's battle message queue. The mixin catches
 * the collection that the queue's add(Iterable) passes to List.addAll. It joins the
 * already-wrapped lines back into one string and colorizes that string through
 * BattleMessageColorizer. It then re-wraps the text at word boundaries, 140 pixels wide, using the
 * client font. Blank input, a failed colorize or any thrown error each fall back to a fixed result
 * instead of breaking the queue.
 */
package name.modid.mixin.client;

import java.util.Collection;
import java.util.List;

import name.modid.client.BattleMessageColorizer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * ClientBattleMessageQueue için mixin
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.battle.ClientBattleMessageQueue", remap = false)
public class BattleMessageQueueMixin {

    /**
     * Index 0 swaps the Collection argument of addAll; require = 0 keeps loading from failing when
     * the target call is not found.
     */
    @ModifyArg(method = "add(Ljava/lang/Iterable;)V", at = @At(value = "INVOKE", target = "Ljava/util/List;addAll(Ljava/util/Collection;)Z", remap = false), index = 0, require = 0, remap = false)
    private Collection<?> fixWordWrapping(Collection<?> messages) {
        try {
            if (messages == null || messages.isEmpty())
                return messages;

            // Her FormattedCharSequence'den tam metni birleştir
            StringBuilder fullText = new StringBuilder();
            // Elements that are not FormattedCharSequence are skipped, so their text is left out
            // of the rebuilt string.
            for (Object obj : messages) {
                if (obj instanceof FormattedCharSequence fcs) {
                    StringBuilder sb = new StringBuilder();
                    // Each code point is visited in order, and returning true continues the visit;
                    // styles are dropped here because color is recomputed later.
                    fcs.accept((index, style, codepoint) -> {
                        sb.appendCodePoint(codepoint);
                        return true;
                    });
                    String lineText = sb.toString();

                    // Kelime bölünmesini önle
                    if (fullText.length() > 0 &&
                            !Character.isWhitespace(fullText.charAt(fullText.length() - 1)) &&
                            lineText.length() > 0 &&
                            !Character.isWhitespace(lineText.charAt(0))) {
                        // Satır kelime sınırında bölünmüş, aradaki boşluğu geri ekle
                        fullText.append(" ").append(lineText);
                    } else {
                        // Reached when either side already has whitespace: at most one space is
                        // added, and the line is trimmed, so "used " followed by " Tackle" becomes
                        // "used Tackle".
                        if (fullText.length() > 0 && !fullText.toString().endsWith(" ")) {
                            fullText.append(" ");
                        }
                        fullText.append(lineText.trim());
                    }
                }
            }

            String text = fullText.toString().trim();
            // Lines that were all blank leave the queue input untouched.
            if (text.isEmpty())
                return messages;

            // Player adını ayarla
            var mc = net.minecraft.client.Minecraft.getInstance();
            // The player name is given to the colorizer before colorizing so the current player's
            // name is available to it.
            if (mc.player != null) {
                BattleMessageColorizer.setPlayerName(mc.player.getName().getString());
            }

            // Renklendir
            Component colorized = BattleMessageColorizer.colorizeLineByParts(text);
            // An empty list means nothing is added to the queue for this message.
            if (colorized == null)
                return new java.util.ArrayList<>();

            // Kelimeler bölünmeden yeniden wrap et
            List<FormattedCharSequence> properlyWrapped = wrapTextByWords(colorized, 140, mc.font);

            return properlyWrapped;

        } catch (Throwable t) {
            // Any Throwable falls back to the original pre-wrapped lines.
            return messages;
        }
    }

    /**
     * Kelimeler bölünmeyecek şekilde metni wrap et
     */
    private List<FormattedCharSequence> wrapTextByWords(Component text, int maxWidth, net.minecraft.client.gui.Font font) {
        List<FormattedCharSequence> result = new java.util.ArrayList<>();

        // getString drops all styling, so each output line is colorized again on its own.
        String plainText = text.getString();
        // Splitting on single spaces turns runs of spaces into empty words, which still add a
        // space when joined.
        String[] words = plainText.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            String testLine = currentLine.length() > 0 ? currentLine + " " + word : word;

            int testWidth = font.width(testLine);

            if (testWidth > maxWidth && currentLine.length() > 0) {
                // Mevcut satırı tamamla
                Component lineComponent = BattleMessageColorizer.colorizeLineByParts(currentLine.toString());
                if (lineComponent != null) {
                    result.add(lineComponent.getVisualOrderText());
                }

                // The word that overflowed starts the next line.
                currentLine = new StringBuilder(word);
            } else {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            }
        }

        // Son satırı ekle
        if (currentLine.length() > 0) {
            // Flushes the words left over after the loop; a null colorize result drops that line.
            Component lineComponent = BattleMessageColorizer.colorizeLineByParts(currentLine.toString());
            if (lineComponent != null) {
                result.add(lineComponent.getVisualOrderText());
            }
        }

        return result;
    }
}
