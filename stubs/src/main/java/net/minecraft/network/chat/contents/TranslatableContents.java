// Stand-in for Minecraft's TranslatableContents (the game is not served): a key resolved through
// Language, with %s / %d / %n$s placeholders filled from the arguments (a Component argument keeps its style).
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The pattern filled from the arguments: plain text, with each Component argument kept as a part of its own. */
    @Override
    public List<Object> parts() {
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        Matcher matcher = FORMAT.matcher(pattern);
        List<Object> parts = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            out.append(pattern, end, matcher.start());
            end = matcher.end();
            if ("%".equals(matcher.group(2))) {
                out.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            Object arg = index >= 0 && index < args.length ? args[index] : "";
            if (arg instanceof Component c) {
                parts.add(out.toString());
                parts.add(c);
                out.setLength(0);
            } else {
                out.append(arg);
            }
        }
        parts.add(out.append(pattern.substring(end)).toString());
        return parts;
    }

    @Override
    public String resolve() {
        StringBuilder out = new StringBuilder();
        parts().forEach(part -> out.append(part instanceof Component c ? c.getString() : part));
        return out.toString();
    }
}
