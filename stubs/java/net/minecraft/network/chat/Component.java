// Stand-in for the host game's chat Component: literal or translatable text, resolved by getString().
package net.minecraft.network.chat;

import java.util.IllegalFormatException;
import java.util.function.Function;

public final class Component {
    /** Host-side language lookup: translation key -> text. Identity until the host installs a language. */
    public static Function<String, String> LANGUAGE = Function.identity();

    private final String text;
    private final boolean translatable;
    private final Object[] args;

    private Component(String text, boolean translatable, Object[] args) {
        this.text = text;
        this.translatable = translatable;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, false, new Object[0]);
    }

    /** literal */
    public static Component m_237113_(String text) {
        return literal(text);
    }

    public static Component translatable(String key) {
        return new Component(key, true, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, true, args.clone());
    }

    /** The text: a translatable's key is looked up in LANGUAGE and its arguments filled in. */
    public String getString() {
        if (!translatable) return text;
        String pattern = LANGUAGE.apply(text);
        if (pattern == null) pattern = text;
        if (args.length == 0 || !pattern.contains("%")) return pattern;
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            return String.format(pattern, resolved);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
