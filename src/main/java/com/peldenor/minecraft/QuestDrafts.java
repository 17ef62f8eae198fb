/*
 * Keeps at most one quest draft per player and NPC pair. Each draft starts from a locally built
 * proposal and optionally asks the narrator in the background to replace its text. A draft is
 * dropped and rebuilt when its context or set of offered choices changes. take hands a draft out
 * once, rebuilt around the matching current choice. Narrator completions are posted through
 * onServer, so the map and drafts are changed only by that callback and the direct method calls.
 */
package com.peldenor.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Ready quest drafts keyed by player plus NPC, optionally polished by the narrator. */
final class QuestDrafts implements AutoCloseable {
    /**
     * Caps drafts per player and in total, and AI_REQUESTS caps how many narrator requests may be
     * in flight across all drafts.
     */
    static final int PER_PLAYER = 8;
    private static final int CAPACITY = 256;
    private static final int AI_REQUESTS = 4;
    record Key(UUID player, UUID npc) {}
    record Context(String dimension, String name, int reputation, int offered, List<String> events) {
        /**
         * The events are copied so later changes by the caller cannot affect the equality check in
         * valid.
         */
        Context { events = List.copyOf(events); }
    }
    private static final class Draft {
        final Context context; final List<QuestLedger.Choice> choices;
        /**
         * The request is null until a narrator call starts, and at most one is ever started per
         * draft.
         */
        QuestNarrator.Proposal proposal; CompletableFuture<QuestNarrator.Proposal> request;
        Draft(Context context, List<QuestLedger.Choice> choices) {
            this.context = context; this.choices = List.copyOf(choices);
            proposal = QuestNarrator.local(context.name, choices);
        }
    }
    private final Map<Key, Draft> ready = new HashMap<>();
    private final QuestNarrator narrator;
    private final Consumer<Runnable> onServer;
    private boolean closed;

    QuestDrafts(QuestNarrator narrator, Consumer<Runnable> onServer) {
        this.narrator = narrator; this.onServer = onServer;
    }

    void consider(Key key, Context context, List<QuestLedger.Choice> choices) {
        if (closed || choices.isEmpty()) return;
        Draft draft = ready.get(key);
        if (draft != null && !valid(draft, context, choices)) {
            discard(key); draft = null;
        }
        if (draft == null) {
            if (ready.size() >= CAPACITY || ready.keySet().stream()
                    .filter(k -> k.player.equals(key.player)).count() >= PER_PLAYER) return;
            draft = new Draft(context, choices); ready.put(key, draft);
        }
        long pending = ready.values().stream()
                .filter(d -> d.request != null && !d.request.isDone()).count();
        // A draft refused because four requests were pending gets its request on a later consider
        // call.
        if (draft.request != null || pending >= AI_REQUESTS) return;
        // The exact draft is captured so the callback can verify by identity that it was not
        // replaced meanwhile.
        Draft reserved = draft;
        draft.request = narrator.request(context.name, context.reputation, context.events,
                List.of(draft.proposal.choice()));
        draft.request.whenComplete((story, error) -> onServer.accept(() -> {
            // Adopt the narrated text only while the draft is still current and the task unchanged.
            if (!closed && ready.get(key) == reserved && error == null && story != null
                    && sameTask(story.choice(), reserved.proposal.choice())) reserved.proposal = story;
        }));
    }

    /**
     * The draft is removed and its request cancelled even when stale; it returns null if the
     * context changed or the chosen task is no longer offered. The result pairs the current choice
     * object with the draft's title and description.
     */
    QuestNarrator.Proposal take(Key key, Context context, List<QuestLedger.Choice> choices) {
        Draft draft = ready.remove(key);
        if (draft == null) return null;
        cancel(draft);
        if (!valid(draft, context, choices)) return null;
        QuestLedger.Choice current = choices.stream()
                .filter(choice -> sameTask(choice, draft.proposal.choice()))
                .findFirst().orElse(null);
        return current == null ? null : new QuestNarrator.Proposal(
                current, draft.proposal.title(), draft.proposal.description());
    }

    private static boolean valid(Draft draft, Context context, List<QuestLedger.Choice> choices) {
        return draft.context.equals(context) && draft.choices.size() == choices.size()
                && draft.choices.stream().allMatch(old -> choices.stream()
                        .anyMatch(current -> sameTask(old, current)));
    }

    /**
     * Tasks are compared field by field, so equal choices built separately still match.
     */
    private static boolean sameTask(QuestLedger.Choice a, QuestLedger.Choice b) {
        return a.kind() == b.kind() && a.target().equals(b.target())
                && a.amount() == b.amount() && Objects.equals(a.destination(), b.destination())
                && Objects.equals(a.destinationName(), b.destinationName())
                && a.reward().equals(b.reward()) && a.rewardCount() == b.rewardCount();
    }

    void retain(UUID player, Set<UUID> nearbyNpcs) {
        // The keys are copied first because discard removes entries from the map while it is being
        // iterated.
        for (Key key : List.copyOf(ready.keySet()))
            if (key.player.equals(player) && !nearbyNpcs.contains(key.npc)) discard(key);
    }

    void forget(UUID player) { retain(player, Set.of()); }
    private void discard(Key key) { Draft draft = ready.remove(key); if (draft != null) cancel(draft); }
    private static void cancel(Draft draft) {
        if (draft.request != null && !draft.request.isDone()) draft.request.cancel(true);
    }
    @Override public void close() {
        closed = true;
        for (Key key : List.copyOf(ready.keySet())) discard(key);
    }
}
