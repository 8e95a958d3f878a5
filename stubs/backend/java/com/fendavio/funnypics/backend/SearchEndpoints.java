// Stands in for the app's web service: user search, tag search by prefix and trending tags.
package com.fendavio.funnypics.backend;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class SearchEndpoints implements Backend.Endpoints {
    @Override
    public void register(Backend b) {
        // Users whose name contains q (case-insensitive), names starting with q first: [{"Username"}].
        b.on("search_users", r -> {
            String q = lower(r.q("q"));
            return r.db.users.stream().filter(u -> lower(u.username).contains(q))
                    .sorted(Comparator.comparing((State.User u) -> !lower(u.username).startsWith(q)).thenComparing(u -> lower(u.username)))
                    .limit(limit(r, "limit")).map(u -> Backend.obj("Username", u.username)).collect(Collectors.toList());
        });
        // Tags starting with q, the most used first: [{"name"}].
        b.on("search_tags_by_prefix_relevance", r -> tags(r.db).entrySet().stream()
                .filter(e -> e.getKey().startsWith(lower(r.q("q")))).sorted(byUse()).limit(limit(r, "limit"))
                .map(e -> Backend.obj("name", e.getKey())).collect(Collectors.toList()));
        // "all" (the app's no-filter tag), then the most used tags: ["all", "tag", ...].
        b.on("search_tags_trending", r -> Stream.concat(Stream.of("all"), tags(r.db).entrySet().stream().sorted(byUse())
                .map(Map.Entry::getKey)).distinct().limit(limit(r, "count")).collect(Collectors.toList()));
    }

    /** Tag (lower case) -> number of feed items (NSFW ones left out) carrying it. */
    private static Map<String, Integer> tags(State db) {
        Map<String, Integer> count = new TreeMap<>();
        for (State.Content c : db.contents) {
            if (c.nsfw) continue;
            for (String t : c.tags.stream().map(SearchEndpoints::lower).distinct().collect(Collectors.toList())) {
                if (!t.isEmpty()) count.merge(t, 1, Integer::sum);
            }
        }
        return count;
    }

    private static Comparator<Map.Entry<String, Integer>> byUse() {
        return Comparator.comparing((Map.Entry<String, Integer> e) -> -e.getValue()).thenComparing(Map.Entry::getKey);
    }

    private static long limit(Backend.Req r, String name) {
        return r.q(name) == null ? 50 : Long.parseLong(r.q(name));
    }

    private static String lower(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }
}
