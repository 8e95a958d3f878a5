// Stands in for the app's web service: content items by id, image dimensions, voters and content reports.
package com.fendavio.funnypics.backend;

import com.google.gson.JsonArray;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

/** One item by id, its large-image link, its voters and content reports. */
class ContentEndpoints implements Backend.Endpoints {
    @Override
    public void register(Backend b) {
        b.on("get_content_info_from_push_webcall", r -> {
            State.Content c = r.db.contentById(r.str("ExternalID"));
            return c == null ? Backend.error("This picture does not exist.") : r.db.contentJson(c);
        });

        // The URL of the image scaled down to fit maxWidth x maxHeight (a copy stored under media/).
        b.on("get_content_image_dimension_link", r -> {
            State.Content c = r.db.contentById(r.q("id"));
            if (c == null) return Backend.Res.status(404);
            int maxWidth = Integer.parseInt(r.q("maxWidth")), maxHeight = Integer.parseInt(r.q("maxHeight"));
            double scale = Math.min(1, Math.min(maxWidth / (double) c.width, maxHeight / (double) c.height));
            String name = c.id + "_" + maxWidth + "x" + maxHeight + ".png";
            if (c.image.startsWith("http") || scale == 1) return Backend.Res.text(State.mediaUrl(c.image));
            if (!r.db.media.containsKey(name)) {
                byte[] data = r.db.media.get(c.image);
                if (data == null) try (InputStream in = Backend.class.getResourceAsStream("/backend/media/" + c.image)) {
                    data = in.readAllBytes();
                }
                BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
                BufferedImage out = new BufferedImage(Math.max(1, (int) (src.getWidth() * scale)), Math.max(1, (int) (src.getHeight() * scale)), BufferedImage.TYPE_INT_ARGB);
                out.createGraphics().drawImage(src, 0, 0, out.getWidth(), out.getHeight(), null);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(out, "png", png);
                r.db.media.put(name, png.toByteArray());
            }
            return Backend.Res.text(State.mediaUrl(name));
        });

        // Voters of an item, up votes first; isFollowing is the caller's view.
        b.on("image_rating_webcall_content_voters", r -> {
            JsonArray voters = new JsonArray();
            State.Content c = r.db.contentById(r.str("externalid"));
            if (c != null) for (boolean up : new boolean[]{true, false}) for (String id : up ? c.up : c.down) {
                State.User v = r.db.userById(id);
                voters.add(Backend.obj("username", v.username, "userAvatarUrl", r.db.avatarUrl(v),
                        "isFollowing", r.user != null && r.user.following.contains(v.id), "upVoted", up));
            }
            return voters;
        });

        b.on("create_report_content_webcall", r -> {
            if (r.user == null) return Backend.Res.status(401);
            if (r.db.contentById(r.str("externalId")) == null) return Backend.Res.status(404);
            r.db.reports.add(Map.of("kind", "content", "reporter", r.user.username, "target", r.str("externalId"), "message", r.str("message")));
            return null;
        });
    }
}
