/*
 * Immutable snapshot of one quest screen: story, objective, reward, progress, up to eight list
 * entries and four buttons. It is serialized to JSON with Gson, and allows checks whether a
 * clicked id is one the view offers.
 */
package com.peldenor.minecraft;

import com.google.gson.Gson;

import java.util.List;

public record QuestView(String section, String title, String speaker, String story,
        String objective, String reward, String context, int progress, int total,
        boolean tracked, List<QuestView.Entry> entries, List<QuestView.Action> actions) {

    public record Entry(int id, String title, String speaker, String status,
                        int progress, int total) {
    }

    public record Action(int id, String label, boolean enabled) {
    }

    /**
     * List.copyOf rejects null lists or elements, and the size caps bound what a view may show.
     */
    public QuestView {
        entries = List.copyOf(entries);
        actions = List.copyOf(actions);
        if (entries.size() > 8 || actions.size() > 4) {
            throw new IllegalArgumentException("Too many quest controls");
        }
    }

    /**
     * Plain message screen: no objective, reward, context, progress or entries.
     */
    public static QuestView message(String section, String title, String speaker,
                                    String story, List<Action> actions) {
        return new QuestView(section, title, speaker, story, "", "", "",
                0, 0, false, List.of(), actions);
    }

    public String encode() {
        return new Gson().toJson(this);
    }

    public static QuestView decode(String json) {
        return new Gson().fromJson(json, QuestView.class);
    }

    /**
     * Entry ids count whatever their status, but action ids count only when enabled. A disabled
     * action 3 gives false unless some entry also has id 3.
     */
    public boolean allows(int id) {
        return entries.stream().anyMatch(entry -> entry.id() == id)
                || actions.stream().anyMatch(action -> action.id() == id && action.enabled());
    }
}
