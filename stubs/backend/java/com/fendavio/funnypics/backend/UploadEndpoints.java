// Stands in for the app's web service: uploads (a picture file, its title/description/tags, or a picture by URL).
package com.fendavio.funnypics.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

class UploadEndpoints implements Backend.Endpoints {
    @Override
    public void register(Backend b) {
        // The picture's bytes from a logged-on user: stored under media/, answered with the token
        // that files it through upload_webcall_image_info.
        b.on("upload_webcall_file", r -> {
            if (r.user == null) return Backend.Res.status(401);
            byte[] data = r.bytes;
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) return Backend.Res.status(415);
            String token = UUID.randomUUID().toString(), name = "upload_" + token + (data[0] == 'G' ? ".gif" : data[0] == (byte) 0x89 ? ".png" : ".jpeg");
            r.db.media.put(name, data);
            tokens(r.db).put(token, new String[]{r.user.id, name, image.getWidth() + "x" + image.getHeight()});
            return Backend.obj("Token", token, "ContentType", "picture", "ContentLink", State.mediaUrl(name), "UploaderId", r.user.id);
        });
        // Sent without the cookie: the token and uploader id authenticate it; a token files one item.
        b.on("upload_webcall_image_info", r -> {
            String[] upload = tokens(r.db).get(String.valueOf(r.str("Token")));
            if (upload == null || !upload[0].equals(r.str("UploaderId"))) return Backend.error("This upload has expired, please upload the picture again");
            tokens(r.db).remove(r.str("Token"));
            String[] size = upload[2].split("x");
            addContent(r, r.db.userById(upload[0]), upload[1], Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            return r.json();
        });
        b.on("upload_webcall_via_url", r -> {
            if (r.user == null) return Backend.Res.status(401);
            String link = r.str("ContentLink");
            if (link == null || !link.matches("(?i)https?://\\S+")) return Backend.error("A picture URL is required");
            // A picture on this server (the app's URL check wants a dotted host: 127.0.0.1) gives its size; the
            // server fetches nothing from elsewhere.
            BufferedImage image = null;
            URI uri = URI.create(link);
            if (uri.getPath() != null && uri.getPath().startsWith("/media/") && uri.getHost().matches("localhost|127\\.0\\.0\\.1")) {
                String name = uri.getPath().substring(7);
                byte[] data = r.db.media.get(name);
                if (data == null) try (InputStream in = Backend.class.getResourceAsStream("/backend/media/" + name)) {
                    data = in == null ? null : in.readAllBytes();
                }
                image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            }
            addContent(r, r.user, link, image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight());
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String[]> tokens(State db) {
        return (Map<String, String[]>) db.misc.computeIfAbsent("uploadTokens", k -> new HashMap<String, String[]>());
    }

    /** Files the item with the request's title, description and tags; the tag "nsfw" puts it in the uncut lists only. */
    private static void addContent(Backend.Req r, State.User uploader, String image, int width, int height) {
        State.Content c = new State.Content();
        c.created = new Date();
        c.id = r.db.newId(c.created);
        c.uploaderId = uploader.id;
        c.title = r.str("Title");
        c.description = r.str("Description");
        c.tags = new ArrayList<>();
        if (r.json().has("Tags")) r.json().getAsJsonArray("Tags").forEach(t -> {
            if (!t.getAsString().trim().isEmpty()) c.tags.add(t.getAsString().trim());
        });
        c.nsfw = State.hasTag(c, "nsfw");
        c.image = c.thumb = image;
        c.width = width;
        c.height = height;
        r.db.addContent(c);
    }
}
