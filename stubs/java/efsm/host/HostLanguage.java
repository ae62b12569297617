// Host stand-in: the game's language (en_us only). Merges assets/<namespace>/lang/en_us.json of every
// loaded mod found on the class path (the host's own keys: stubs/resources/assets/minecraft/lang) and
// installs the result as the lookup of translatable components.
package efsm.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

final class HostLanguage {
    private HostLanguage() {}

    /** Reads the language files of the loaded mods; returns the number of keys. */
    static int load() {
        Map<String, String> keys = new HashMap<>();
        try {
            for (String namespace : Launch.MODS.keySet()) {
                String path = "assets/" + namespace + "/lang/en_us.json";
                for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(path))) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                            keys.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> language = Map.copyOf(keys);
        Component.LANGUAGE = language::get;
        return language.size();
    }
}
