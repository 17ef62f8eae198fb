/*
 * Gives each villager a stable personal name built from a per-region word catalog. On the server,
 * a name already stored in the villager's persistent data is reused. Otherwise a name is assembled
 * from the culture for the villager type's region, using a Random seeded from the UUID, and then
 * stored with its origin and published to nameplates. On the client, the synced name from
 * VillagerNameplates is returned instead. The catalog is loaded once, during class initialization,
 * from a bundled JSON resource. It is rejected unless it covers exactly the seven regions and
 * every possible name comes back unchanged from QuestLedger.clean with limit 45.
 */
package com.peldenor.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.npc.villager.Villager;

public final class VillagerNames {
    private static final String NAME_KEY = "peldenor:personal_name";
    private static final String ORIGIN_KEY = "peldenor:name_origin";
    private static final Set<String> REGIONS = Set.of(
            "plains", "desert", "savanna", "taiga", "snow", "jungle", "swamp");
    private record Culture(List<String> starts, List<String> ends, List<String> epithets) {
    }

    /**
     * Filled during class initialization, so a bad or absent catalog throws IllegalStateException
     * from loadCultures and the class fails to initialize.
     */
    private static final Map<String, Culture> CULTURES = loadCultures();

    private VillagerNames() {
    }

    public static String personalName(Villager villager) {
        if (villager.level().isClientSide()) {
            return VillagerNameplates.syncedName(villager);
        }
        var data = villager.getPersistentData();
        // Stored text is passed through the same 45-character clean as generated names, and a
        // blank result (such as the missing-key default) falls through to generating a new name.
        String saved = QuestLedger.clean(data.getStringOr(NAME_KEY, ""), 45);
        if (!saved.isBlank()) {
            VillagerNameplates.publish(villager, saved);
            return saved;
        }

        // Types with no registry key count as plains. Keys outside the minecraft namespace also
        // become plains, as does any region without a culture, through getOrDefault. For example,
        // "minecraft:taiga" gives region "taiga".
        String origin = villager.getVillagerData().type().unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
        String region = origin.startsWith("minecraft:")
                ? origin.substring("minecraft:".length()) : "plains";
        Culture culture = CULTURES.getOrDefault(region, CULTURES.get("plains"));
        UUID id = villager.getUUID();
        // Both UUID halves feed the seed, so a given UUID always gives the same three picks
        // (start, end, epithet in that order). Reordering the picks would change every generated
        // name.
        long seed = id.getMostSignificantBits()
                ^ Long.rotateLeft(id.getLeastSignificantBits(), 23);
        Random random = new Random(seed);
        String name = pick(culture.starts(), random) + pick(culture.ends(), random)
                + " " + pick(culture.epithets(), random);
        // Saving here makes every later server call take the saved-name path above.
        data.putString(NAME_KEY, name);
        data.putString(ORIGIN_KEY, origin);
        VillagerNameplates.publish(villager, name);
        return name;
    }

    /**
     * Never sees an empty list, because loading rejects empty word lists through valid.
     */
    private static String pick(List<String> words, Random random) {
        return words.get(random.nextInt(words.size()));
    }

    private static Map<String, Culture> loadCultures() {
        try (InputStream stream = VillagerNames.class
                .getResourceAsStream("/villager-personal-names.json")) {
            if (stream == null) {
                throw new IOException("Missing villager name catalog");
            }
            try (var reader = new java.io.InputStreamReader(stream, StandardCharsets.UTF_8)) {
                Map<String, Culture> cultures = new Gson().fromJson(reader,
                        new TypeToken<Map<String, Culture>>() {
                        }.getType());
                // Requires the exact region set, so a missing or an extra region both fail.
                if (cultures == null || !cultures.keySet().equals(REGIONS)) {
                    throw new IOException("Invalid villager regions");
                }
                for (Culture culture : cultures.values()) {
                    if (culture == null || !valid(culture.starts(), false)
                            || !valid(culture.ends(), true)
                            || !valid(culture.epithets(), false)) {
                        throw new IOException("Invalid villager name words");
                    }
                    // Every possible combination must already be a clean name of at most 45 characters.
                    for (String start : culture.starts()) {
                        for (String end : culture.ends()) {
                            for (String epithet : culture.epithets()) {
                                String name = start + end + " " + epithet;
                                if (!name.equals(QuestLedger.clean(name, 45))) {
                                    throw new IOException("Invalid villager name length/characters");
                                }
                            }
                        }
                    }
                }
                // Returns an unmodifiable copy; null cultures were already rejected above.
                return Map.copyOf(cultures);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not load PeldeNor villager names", failure);
        }
    }

    /**
     * Words must equal their own strip(), with no surrounding whitespace. Only ends may be blank,
     * so a name can be just a start plus an epithet.
     */
    private static boolean valid(List<String> words, boolean allowEmpty) {
        return words != null && !words.isEmpty() && words.stream().allMatch(word ->
                word != null && word.equals(word.strip()) && (allowEmpty || !word.isBlank()));
    }
}
