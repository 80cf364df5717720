/*
 * Stand-in for the app's server: its state, kept in one JSON file (Gson) so that accounts and
 * tokens outlive a restart. The song catalogue is read from catalogue.json and not saved.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final class Song { int id; String name, singer, album; }

    /** pass is the lowercase MD5 the app sends; avatar is an uploaded image in Base64. */
    static final class User {
        int uid, gender;
        String phone, pass, nick, token, openid, unionid, headimg, uploadKey, avatar, avatarType;
        long time;
    }

    static final class Code { String phone, code; int type; long expires; }

    static final class Share {
        int sid, uid, mid, views, newComm;
        String note, address;
        double lat, lon;
        long time;
        boolean deleted;
    }

    /** A place a share was put at: the sharer's own first, then one per infect. */
    static final class Spot { int spid, sid, uid; String address; double lat, lon; long time; }

    static final class Fav { int fid, uid, sid; long time; }

    static final class Cmt { int cmid, sid, uid, replyTo; String text; long time; }

    static final class Follow { int from, to; long time; }

    static final class Noti { int to, from, sid; String ntype, title, content; long time; boolean read; }

    /** A feedback message or a report of a share. */
    static final class Note { int uid, sid; String guid, note, contact, platform, osversion; long time; }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    Map<String, Integer> seq = new HashMap<>();
    Map<String, Long> guests = new HashMap<>();
    List<User> users = new ArrayList<>();
    List<Code> codes = new ArrayList<>();
    List<Share> shares = new ArrayList<>();
    List<Spot> spots = new ArrayList<>();
    List<Fav> favs = new ArrayList<>();
    List<Cmt> comments = new ArrayList<>();
    List<Follow> follows = new ArrayList<>();
    List<Noti> notis = new ArrayList<>();
    List<Note> feedback = new ArrayList<>();
    List<Note> reports = new ArrayList<>();
    /** The shares Music.Get.Nearby has handed to each user ("user UID") and guest ("guest GUID"). */
    Map<String, Set<Integer>> seen = new HashMap<>();

    transient File mFile;
    transient List<Song> mSongs;

    static Store load(File file) throws IOException {
        Store store = null;
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                store = GSON.fromJson(in, Store.class);
            }
        }
        if (store == null) {
            store = new Store();
        }
        store.mFile = file;
        try (Reader in = new InputStreamReader(
                Store.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            JsonObject catalogue = GSON.fromJson(in, JsonObject.class);
            store.mSongs = GSON.fromJson(catalogue.get("songs"), new TypeToken<List<Song>>() {}.getType());
        }
        return store;
    }

    void save() throws IOException {
        File dir = mFile.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        File tmp = new File(dir, mFile.getName() + ".tmp");
        Files.write(tmp.toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    int next(String kind) {
        return seq.merge(kind, 1, Integer::sum);
    }

    User user(int uid) {
        return users.stream().filter(u -> u.uid == uid).findFirst().orElse(null);
    }

    User byPhone(String phone) {
        return users.stream().filter(u -> u.phone != null && u.phone.equals(phone)).findFirst().orElse(null);
    }

    /** A share that was not deleted, or null. */
    Share share(int sid) {
        return shares.stream().filter(s -> s.sid == sid && !s.deleted).findFirst().orElse(null);
    }

    Spot spot(int spid) {
        return spots.stream().filter(s -> s.spid == spid).findFirst().orElse(null);
    }

    Song song(int mid) {
        return mSongs.stream().filter(s -> s.id == mid).findFirst().orElse(null);
    }

    /** A stable singer id: the singer's place among the catalogue's singers, from 1. */
    int singerId(Song song) {
        return (int) mSongs.stream().map(s -> s.singer).distinct()
                .takeWhile(name -> !name.equals(song.singer)).count() + 1;
    }
}
