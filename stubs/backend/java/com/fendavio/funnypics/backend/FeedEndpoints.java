// Stands in for the app's web service: the main feed's thumbnail lists (getthumbs_*_webcall).
package com.fendavio.funnypics.backend;

import java.util.function.Predicate;

class FeedEndpoints implements Backend.Endpoints {
    @Override
    public void register(Backend b) {
        // NSFW items are only in the uncut lists: with the content filter on, or by tag.
        b.on("getthumbs_all_webcall", r -> page(r, c -> !c.nsfw));
        b.on("getthumbs_tag_webcall", r -> page(r, c -> !c.nsfw && State.hasTag(c, r.str("tag"))));
        b.on("getthumbs_uncut_webcall", r -> page(r, c -> !c.nsfw));
        b.on("getthumbs_uncut_with_nsfw_webcall", r -> page(r, c -> true));
        b.on("getthumbs_uncut_tag_webcall", r -> page(r, c -> State.hasTag(c, r.str("tag"))));
        b.on("getthumbs_followers_webcall", r -> r.user == null ? Backend.Res.status(401)
                : page(r, c -> !c.nsfw && r.user.following.contains(c.uploaderId)));
        b.on("getthumbs_followers_by_tag_webcall", r -> r.user == null ? Backend.Res.status(401)
                : page(r, c -> !c.nsfw && r.user.following.contains(c.uploaderId) && State.hasTag(c, r.str("tag"))));
        b.on("getthumbs_favorites_webcall", r -> r.user == null ? Backend.Res.status(401)
                : page(r, c -> !c.nsfw && c.favs.contains(r.user.id)));
    }

    static Object page(Backend.Req r, Predicate<State.Content> filter) {
        return r.db.list(filter, r.str("sortOrder"), r.num("skip", 0), r.num("count", 0));
    }
}
