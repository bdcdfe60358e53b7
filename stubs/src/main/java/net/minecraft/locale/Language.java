// Stand-in for Minecraft (translation table): only what this mod calls.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Language {
    private static final String[] NAMESPACES = {"minecraft", "createdeliveryrequired", "create", "numismatics"};
    private static final Set<String> NAMED = Set.of("minecraft", "create", "numismatics");
    private static volatile Language instance;
    private final Map<String, String> table;

    protected Language(Map<String, String> table) { this.table = table; }

    public static Language getInstance() {
        if (instance == null) {
            Map<String, String> map = new HashMap<>();
            for (String ns : NAMESPACES) {
                try {
                    Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                            obj.entrySet().forEach(e -> map.putIfAbsent(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            instance = new Language(map);
        }
        return instance;
    }

    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key, String fallback) {
        String value = table.get(key);
        // When the key is missing and the fallback is the key itself, a name is built from the
        // key; Minecraft returns the key unchanged in that case.
        return value != null ? value : key.equals(fallback) ? vanillaName(key) : fallback;
    }

    /** The game's, Create's and Numismatics' lang files are not here: "item.minecraft.water_bucket" reads as "Water Bucket",
     *  "item.create.precision_mechanism" as "Precision Mechanism", "container.inventory" as "Inventory",
     *  "item.minecraft.potion.effect.healing" as "Potion of Healing". */
    private static String vanillaName(String key) {
        String[] parts = key.split("\\.");
        if (parts.length == 5 && parts[0].equals("item") && parts[1].equals("minecraft") && parts[3].equals("effect")) {
            return vanillaName("item.minecraft." + parts[2]) + " of " + vanillaName("item.minecraft." + parts[4]);
        }
        boolean named = parts.length == 2 && parts[0].equals("container")
                || parts.length == 3 && NAMED.contains(parts[1]) && (parts[0].equals("item") || parts[0].equals("block") || parts[0].equals("effect"));
        if (!named) return key;
        StringBuilder sb = new StringBuilder();
        for (String word : parts[parts.length - 1].split("_")) {
            if (!word.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    /**
     * Also true for any key that vanillaName turns into a name, which Minecraft's has() would
     * report as missing.
     */
    public boolean has(String key) { return table.containsKey(key) || !vanillaName(key).equals(key); }
}
