/*
 * Stand-in for the app's server: its HTTP side. It plays the music search site the app reads
 * (suggestions, result pages and per-song playlist JSON over the catalogue), serves the generated
 * songs, covers and avatars, and takes the avatar uploads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class Site implements HttpHandler {

    private static final int PAGE_SIZE = 8;
    /** The app's regexes want these absolute song links, whatever host answers. */
    private static final String SONG_LINK = "http://www.xiami.com/song/";
    private static final Pattern RESULT = Pattern.compile("/search/song/page/(\\d+)");
    private static final Pattern PLAYLIST = Pattern.compile("/song/playlist/id/(\\d+)/type/0/cat/json");
    private static final Pattern MEDIA = Pattern.compile("/media/(song|cover|avatar)/(\\d+)(\\.wav|\\.png|)");
    private static final Pattern UPLOAD = Pattern.compile("/upload/avatar/(\\d+)");

    private final StandInServer mServer;
    private final Store mStore;

    Site(StandInServer server, Store store) {
        mServer = server;
        mStore = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String key = query(ex, "key");
            Matcher m;
            if (path.equals("/ajax/search-index")) {
                send(ex, 200, "text/html; charset=utf-8", suggestions(key));
            } else if ((m = RESULT.matcher(path)).matches()) {
                send(ex, 200, "text/html; charset=utf-8", results(key, Integer.parseInt(m.group(1))));
            } else if ((m = PLAYLIST.matcher(path)).matches()) {
                send(ex, 200, "application/json; charset=utf-8", playlist(Integer.parseInt(m.group(1))));
            } else if ((m = MEDIA.matcher(path)).matches()) {
                media(ex, m.group(1), Integer.parseInt(m.group(2)));
            } else if ((m = UPLOAD.matcher(path)).matches()) {
                upload(ex, Integer.parseInt(m.group(1)));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error".getBytes());
        } finally {
            ex.close();
        }
    }

    /** Songs whose name, singer and album hold every word of the key. */
    private List<Store.Song> find(String key) {
        String[] words = key.trim().toLowerCase().split("\\s+");
        return mStore.mSongs.stream().filter(s -> {
            String text = (s.name + " " + s.singer + " " + s.album).toLowerCase();
            for (String w : words) {
                if (!text.contains(w)) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /** One line per song: the song link, then the name, then the singer after <span>. */
    private byte[] suggestions(String key) {
        StringBuilder html = new StringBuilder("<ul class=\"search_index\">\n");
        for (Store.Song s : find(key)) {
            html.append("<li><strong><a href=\"").append(SONG_LINK).append(s.id).append("\">")
                    .append(s.name).append("<span>").append(s.singer).append("</strong></a></li>\n");
        }
        return html.append("</ul>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** One table row per song of the page; a page past the end has no rows. */
    private byte[] results(String key, int page) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n"
                + "<table class=\"track_list\"><tbody>\n");
        for (Store.Song s : find(key).stream().skip((long) (Math.max(page, 1) - 1) * PAGE_SIZE).limit(PAGE_SIZE)
                .collect(Collectors.toList())) {
            html.append("<tr>\n<td class=\"chkbox\"><input type=\"checkbox\" name=\"recommendids\" value=\"")
                    .append(s.id).append("\" /></td>\n<td class=\"song_name\">\n<a target=\"_blank\" href=\"")
                    .append(SONG_LINK).append(s.id).append("\" title=\"").append(s.name).append("\">")
                    .append(s.name).append("</a>\n</td>\n<td class=\"song_artist\"><a title=\"")
                    .append(s.singer).append("\">").append(s.singer).append("</a></td>\n")
                    .append("<td class=\"song_album\"><a title=\"").append(s.album).append("\">")
                    .append(s.album).append("</a></td>\n</tr>\n");
        }
        return html.append("</tbody></table>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** data.trackList[0]: location is the plain song URL, pic the cover URL. */
    private byte[] playlist(int mid) {
        Store.Song s = mStore.song(mid);
        String track = s == null ? "" : Commands.GSON.toJson(Commands.obj("song_id", s.id, "title", s.name,
                "artist", s.singer, "album_name", s.album,
                "location", mServer.songUrl(s.id), "pic", mServer.coverUrl(s.id)));
        return ("{\"status\":" + (s != null) + ",\"data\":{\"trackList\":[" + track + "]}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private void media(HttpExchange ex, String kind, int id) throws IOException {
        if (kind.equals("song")) {
            if (mStore.song(id) == null) {
                send(ex, 404, "text/plain", "not found".getBytes());
            } else {
                send(ex, 200, "audio/wav", tone(id));
            }
            return;
        }
        if (kind.equals("cover")) {
            send(ex, 200, "image/png", png(id, 300));
            return;
        }
        byte[] uploaded = null;
        String type = "image/png";
        synchronized (mStore) {
            Store.User u = mStore.user(id);
            if (u == null) {
                send(ex, 404, "text/plain", "not found".getBytes());
                return;
            }
            if (u.avatar != null) {
                uploaded = Base64.getDecoder().decode(u.avatar);
                type = u.avatarType;
            }
        }
        send(ex, 200, type, uploaded != null ? uploaded : png(id * 7 + 3, 160));
    }

    /** Takes the PUT the app makes with the Authorization and Content-Type of User.Get.Clogo. */
    private void upload(HttpExchange ex, int uid) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        synchronized (mStore) {
            Store.User u = mStore.user(uid);
            if (!ex.getRequestMethod().equals("PUT") || u == null || u.uploadKey == null
                    || !("StandIn " + u.uploadKey).equals(auth) || body.length == 0) {
                send(ex, 403, "text/plain", "forbidden".getBytes());
                return;
            }
            u.avatar = Base64.getEncoder().encodeToString(body);
            u.avatarType = type == null ? "image/jpeg" : type;
            mStore.save();
        }
        send(ex, 200, "text/plain", "OK".getBytes());
    }

    /** A 2-second sine tone as 16-bit mono WAV; the pitch depends on the song. */
    private static byte[] tone(int mid) {
        int rate = 16000;
        int samples = rate * 2;
        double hz = 262 * Math.pow(2, (mid % 12) / 12.0);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.array();
    }

    /** A solid-colour square PNG whose colour depends on the id. */
    private static byte[] png(int id, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.137f) % 1f, 0.45f, 0.85f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
