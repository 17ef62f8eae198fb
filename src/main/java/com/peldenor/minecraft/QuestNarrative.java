package com.peldenor.minecraft;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Keeps quest wording true to its task. Pure and stateless: it also runs on the AI worker thread.
 */
public final class QuestNarrative {
    public record Text(String title, String description) {}

    private static final Pattern NUMBER = Pattern.compile("\\d+");
    /** Wording that belongs to one kind of task, and promises of rewards the quest does not state. */
    private static final Pattern FIGHT = words("derrot\\w*|abat\\w*|elimin\\w*|mat(ar|e|em|ou)|zumbis?|monstros?"),
            ITEMS = words("tra(ga|gam|zer|ze)|entreg\\w*|colet\\w*|colh\\w*|lev(e|em|ar)"),
            TALK = words("convers\\w*"),
            REWARD = words("recompens\\w*|pag(o|ar|arei|amento)|prêmios?|premios?|darei|esmeraldas?|diamantes?|ouro|moedas?|netherite|cobre|ferro");
    private static final Map<String, List<Pattern>> FOREIGN = Map.of(
            "COLLECT", List.of(FIGHT, TALK, REWARD), "KILL", List.of(ITEMS, TALK, REWARD),
            "DELIVER", List.of(FIGHT, TALK, REWARD), "TALK", List.of(FIGHT, ITEMS, REWARD));

    private QuestNarrative() {}

    private static Pattern words(String alternatives) {
        return Pattern.compile("(?iU)\\b(" + alternatives + ")\\b");
    }

    /**
     * Keeps the title (cut to 90) and description (cut to 650) when they are not blank and name no
     * number other than the amount or one in the objective, no wording of another kind of task and
     * no reward; otherwise the title becomes fallbackTitle and the description the local wording of
     * the objective. Words the objective itself uses are always allowed.
     */
    public static Text grounded(String kind, int amount, String title, String description, String fallbackTitle,
                                String objective) {
        String cleanTitle = QuestLedger.clean(title, 90), cleanDescription = QuestLedger.clean(description, 650);
        return new Text(
                faithful(kind, amount, cleanTitle, objective) ? cleanTitle : QuestLedger.clean(fallbackTitle, 90),
                faithful(kind, amount, cleanDescription, objective) ? cleanDescription
                        : QuestLedger.clean("Nossa vila precisa de ajuda. " + objective, 650));
    }

    private static boolean faithful(String kind, int amount, String text, String objective) {
        if (text.isBlank()) return false;
        List<String> numbers = NUMBER.matcher(objective).results().map(MatchResult::group).toList();
        String known = objective.toLowerCase(Locale.ROOT);
        return NUMBER.matcher(text).results().map(MatchResult::group)
                .allMatch(n -> n.equals(String.valueOf(amount)) || numbers.contains(n))
                && FOREIGN.get(kind).stream().allMatch(words -> words.matcher(text).results()
                        .allMatch(word -> known.contains(word.group().toLowerCase(Locale.ROOT))));
    }
}
