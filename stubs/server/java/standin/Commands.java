/*
 * Stand-in for the app's server: answers the 34 WebSocket commands of the app's RequestApi from
 * the state in Store. Replies carry the field names and types of the app's ResultBeans.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Commands {

    /** Who a connection speaks for: a user (uid > 0), a guest or nobody yet. */
    static final class Session {
        int uid;
        String guid;
        /** Shares already handed out by Music.Get.Nearby on this connection and to whom it speaks for. */
        Set<Integer> seen = new HashSet<>();
    }

    private static final class Fail extends RuntimeException {
        final int ret;

        Fail(int ret, String err) {
            super(err, null, false, false);
            this.ret = ret;
        }
    }

    private static final String LOGIN_FIRST = "请先登录";

    private final StandInServer mServer;
    private final Store mStore;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();

    Commands(StandInServer server, Store store) {
        mServer = server;
        mStore = store;
    }

    /** Answers one request text. */
    String handle(Session se, String text) {
        JsonObject req = JsonParser.parseString(text).getAsJsonObject();
        String c = str(req, "c");
        JsonObject p = req.has("v") ? req.getAsJsonObject("v") : new JsonObject();
        Map<String, Object> v = obj("ret", 0, "err", "");
        synchronized (mStore) {
            try {
                v.putAll(run(se, c, p));
            } catch (Fail f) {
                v = obj("ret", f.ret, "err", f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                v = obj("ret", 1, "err", "服务器错误");
            }
            try {
                mStore.save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // s goes back as the digits it came with (Gson keeps a parsed number's text).
        return GSON.toJson(obj("C", c, "s", str(req, "s"), "v", v));
    }

    private Map<String, Object> run(Session se, String c, JsonObject p) {
        return switch (c) {
            case "User.Post.Login" -> login(se, p);
            case "User.Post.Pauth" -> sendCode(p);
            case "User.Post.Register" -> register(p);
            case "User.Post.Cpwd" -> changePassword(se, p);
            case "User.Post.Cnick" -> changeNick(se, p);
            case "User.Get.Clogo", "User.Get.Upload" -> uploadTarget(se);
            case "User.Post.Picture" -> obj("uid", me(se).uid);
            case "User.Post.Sharem" -> shareSong(se, p);
            case "User.Post.Star" -> star(se, p);
            case "User.Post.Pcomm" -> comment(se, p);
            case "User.Post.Rcomm" -> readComments(se, p);
            case "User.Get.Uinfo" -> profile(se, p);
            case "Music.Get.Byid" -> obj("info", music(song(num(p, "mid")), false));
            case "Music.Get.Mcomm" -> comments(p);
            case "Music.Get.Shlist" -> shareList(se, p);
            case "User.Post.Gender" -> gender(se, p);
            case "User.Post.Logout" -> logout(se);
            case "Music.Get.Nearby" -> nearby(se, p);
            case "User.Post.Infectm" -> infect(se, p);
            case "User.Post.Viewm" -> view(p);
            case "User.Post.Guest" -> guest(se, p);
            case "User.Get.Star" -> favourites(se, p);
            case "Music.Get.Sharem" -> shareInfo(se, p);
            case "Music.Get.Infectlist" -> infectList(p);
            case "User.Post.Feedback" -> feedback(se, p);
            case "User.Delete.Sharem" -> deleteShare(se, p);
            case "Music.Post.Report" -> report(se, p);
            case "User.Post.Passport" -> passport(se, p);
            case "User.Post.Session" -> session(se, p);
            case "User.Post.Follow" -> follow(se, p);
            case "User.Get.Friends" -> friends(se, p);
            case "User.Get.Suser" -> searchUsers(se, p);
            case "User.Get.Noti" -> notifications(se, p);
            default -> throw new Fail(1, "未知命令");
        };
    }

    // ---- accounts

    private Map<String, Object> login(Session se, JsonObject p) {
        Store.User u = mStore.byPhone(trim(str(p, "phone")));
        if (u == null) {
            throw new Fail(2, "该手机号未注册");
        }
        if (!u.pass.equals(str(p, "pwd"))) {
            throw new Fail(3, "密码错误");
        }
        return signIn(se, u);
    }

    private Map<String, Object> session(Session se, JsonObject p) {
        Store.User u = mStore.user(num(p, "uid"));
        if (u == null || u.token == null || !u.token.equals(str(p, "token"))) {
            throw new Fail(1, "登录已失效，请重新登录");
        }
        return signIn(se, u);
    }

    private Map<String, Object> passport(Session se, JsonObject p) {
        String openid = str(p, "openid");
        String unionid = str(p, "unionid");
        if (openid == null && unionid == null) {
            throw new Fail(1, "缺少授权信息");
        }
        Store.User u = mStore.users.stream().filter(x -> unionid != null ? unionid.equals(x.unionid)
                : openid.equals(x.openid)).findFirst().orElse(null);
        if (u == null) {
            u = newUser(nonEmpty(trim(str(p, "nickname")), "微信用户"));
            u.gender = num(p, "sex");
            u.headimg = str(p, "headimgurl");
        }
        u.openid = openid;
        u.unionid = unionid;
        return signIn(se, u);
    }

    private Map<String, Object> signIn(Session se, Store.User u) {
        if (u.token == null) {
            u.token = UUID.randomUUID().toString().replace("-", "");
        }
        se.uid = u.uid;
        open(se, "user " + u.uid);
        Map<String, Object> user = obj("uid", u.uid, "nick", u.nick, "token", u.token, "userpic", avatar(u.uid),
                "userpic_org", u.headimg != null ? u.headimg : avatar(u.uid),
                "utype", u.phone != null ? "phone" : "weixin", "unreadCommCnt", unreadComments(u.uid));
        user.putAll(unreadSummary(u.uid));
        return user;
    }

    private Map<String, Object> guest(Session se, JsonObject p) {
        String guid = nonEmpty(str(p, "guid"), UUID.randomUUID().toString());
        mStore.guests.putIfAbsent(guid, now());
        se.uid = 0;
        se.guid = guid;
        open(se, "guest " + guid);
        return obj();
    }

    /** The identity the connection now speaks for takes in what the connection was handed before. */
    private void open(Session se, String who) {
        Set<Integer> seen = mStore.seen.computeIfAbsent(who, k -> new HashSet<>());
        seen.addAll(se.seen);
        se.seen = seen;
    }

    private Map<String, Object> logout(Session se) {
        me(se).token = null;
        se.uid = 0;
        se.seen = new HashSet<>(se.seen);
        return obj();
    }

    private Map<String, Object> sendCode(JsonObject p) {
        String phone = trim(str(p, "phone"));
        int type = num(p, "type");
        if (phone == null || !phone.matches("\\d{5,15}")) {
            throw new Fail(1, "手机号格式不正确");
        }
        boolean known = mStore.byPhone(phone) != null;
        if (type == 0 && known) {
            throw new Fail(1, "该手机号已注册");
        }
        if (type != 0 && !known) {
            throw new Fail(2, "该手机号未注册");
        }
        mStore.codes.removeIf(x -> x.phone.equals(phone) && x.type == type);
        Store.Code code = new Store.Code();
        code.phone = phone;
        code.type = type;
        code.code = String.valueOf(100000 + mRandom.nextInt(900000));
        code.expires = now() + 600;
        mStore.codes.add(code);
        System.out.println("[standin] SMS code for " + phone + " (type " + type + "): " + code.code);
        return obj();
    }

    /** Uses up the code sent to (phone, type), or fails. */
    private void takeCode(String phone, int type, String value) {
        if (!mStore.codes.removeIf(x -> x.phone.equals(phone) && x.type == type
                && x.code.equals(trim(value)) && x.expires >= now())) {
            throw new Fail(1, "验证码错误或已过期");
        }
    }

    private Map<String, Object> register(JsonObject p) {
        String phone = trim(str(p, "phone"));
        String pass = str(p, "pass");
        if (phone == null || pass == null || pass.isEmpty()) {
            throw new Fail(1, "请填写手机号和密码");
        }
        if (mStore.byPhone(phone) != null) {
            throw new Fail(1, "该手机号已注册");
        }
        takeCode(phone, 0, str(p, "scode"));
        Store.User u = newUser(nonEmpty(trim(str(p, "nick")), "用户" + phone.substring(Math.max(0, phone.length() - 4))));
        u.phone = phone;
        u.pass = pass;
        return obj("uid", u.uid);
    }

    private Store.User newUser(String nick) {
        Store.User u = new Store.User();
        u.uid = mStore.next("uid");
        u.nick = nick;
        u.time = now();
        mStore.users.add(u);
        return u;
    }

    private Map<String, Object> changePassword(Session se, JsonObject p) {
        Store.User u;
        if (num(p, "type") == 1) {
            String phone = trim(str(p, "phone"));
            u = mStore.byPhone(phone);
            if (u == null) {
                throw new Fail(2, "该手机号未注册");
            }
            takeCode(phone, 1, str(p, "opwd"));
        } else {
            u = me(se);
            if (u.pass == null || !u.pass.equals(str(p, "opwd"))) {
                throw new Fail(3, "原密码错误");
            }
        }
        String npwd = str(p, "npwd");
        if (npwd == null || npwd.isEmpty()) {
            throw new Fail(1, "请填写新密码");
        }
        u.pass = npwd;
        return obj();
    }

    private Map<String, Object> changeNick(Session se, JsonObject p) {
        Store.User u = me(se);
        String nick = trim(str(p, "nick"));
        if (nick == null || nick.isEmpty()) {
            throw new Fail(1, "昵称不能为空");
        }
        u.nick = nick;
        return obj();
    }

    private Map<String, Object> gender(Session se, JsonObject p) {
        me(se).gender = num(p, "gender");
        return obj();
    }

    private Map<String, Object> uploadTarget(Session se) {
        Store.User u = me(se);
        if (u.uploadKey == null) {
            u.uploadKey = UUID.randomUUID().toString().replace("-", "");
        }
        return obj("info", obj("url", mServer.httpBase() + "/upload/avatar/" + u.uid,
                "auth", "StandIn " + u.uploadKey, "ctype", "image/jpeg", "fname", "avatar-" + u.uid + ".jpg"));
    }

    // ---- users

    private Map<String, Object> profile(Session se, JsonObject p) {
        Store.User u = user(num(p, "uid"));
        long follows = mStore.follows.stream().filter(f -> f.from == u.uid).count();
        long fans = mStore.follows.stream().filter(f -> f.to == u.uid).count();
        long favs = mStore.favs.stream().filter(f -> f.uid == u.uid && mStore.share(f.sid) != null).count();
        List<Store.Share> shares = sharesOf(u.uid).collect(Collectors.toList());
        String[] background = shares.stream().limit(4).map(s -> mServer.coverUrl(s.mid)).toArray(String[]::new);
        return obj("info", List.of(obj("nick", u.nick, "gender", String.valueOf(u.gender), "uimg", avatar(u.uid),
                "followCnt", String.valueOf(follows), "fansCnt", String.valueOf(fans),
                "favCnt", String.valueOf(favs), "shareCnt", String.valueOf(shares.size()),
                "ucnt", follows, "mcnt", shares.size(), "fcnt", favs, "background", background,
                "follow", followFlag(se.uid, u.uid))));
    }

    private Map<String, Object> follow(Session se, JsonObject p) {
        Store.User u = me(se);
        Store.User target = user(num(p, "uid"));
        if (target.uid == u.uid) {
            throw new Fail(1, "不能关注自己");
        }
        boolean following = follows(u.uid, target.uid);
        if (num(p, "type") == 1 && !following) {
            Store.Follow f = new Store.Follow();
            f.from = u.uid;
            f.to = target.uid;
            f.time = now();
            mStore.follows.add(f);
            notify(target.uid, u.uid, 0, "8", "关注了你", u.nick + " 关注了你");
        } else if (num(p, "type") == 2) {
            mStore.follows.removeIf(f -> f.from == u.uid && f.to == target.uid);
        }
        return obj();
    }

    private Map<String, Object> friends(Session se, JsonObject p) {
        int uid = num(p, "uid");
        boolean fans = num(p, "type") == 2;
        List<Map<String, Object>> all = new ArrayList<>();
        for (int i = mStore.follows.size() - 1; i >= 0; i--) {
            Store.Follow f = mStore.follows.get(i);
            if ((fans ? f.to : f.from) == uid) {
                all.add(friendItem(se.uid, fans ? f.from : f.to, f.time));
            }
        }
        return obj("info", page(all, p));
    }

    private Map<String, Object> searchUsers(Session se, JsonObject p) {
        String key = nonEmpty(trim(str(p, "key")), "").toLowerCase();
        List<Map<String, Object>> all = mStore.users.stream()
                .filter(u -> u.nick.toLowerCase().contains(key) || key.equals(u.phone))
                .map(u -> friendItem(se.uid, u.uid, u.time))
                .collect(Collectors.toList());
        return obj("info", page(all, p));
    }

    private Map<String, Object> friendItem(int viewer, int uid, long time) {
        Store.User u = mStore.user(uid);
        return obj("uID", String.valueOf(uid), "userpic", avatar(uid), "nick", u == null ? "" : u.nick,
                "follow", followFlag(viewer, uid), "time", String.valueOf(time), "sharem", latestSong(uid));
    }

    /** Page-number lists: start is the page from 1, item its size. */
    private static <T> List<T> page(List<T> all, JsonObject p) {
        int size = num(p, "item");
        return all.stream().skip((long) (num(p, "start") - 1) * size).limit(size)
                .collect(Collectors.toList());
    }

    // ---- notifications

    private void notify(int to, int from, int sid, String ntype, String title, String content) {
        if (to == from) {
            return;
        }
        Store.Noti n = new Store.Noti();
        n.to = to;
        n.from = from;
        n.sid = sid;
        n.ntype = ntype;
        n.title = title;
        n.content = content;
        n.time = now();
        mStore.notis.add(n);
        mServer.push(to, GSON.toJson(obj("C", "User.Push.Noti", "v", unreadSummary(to))));
    }

    /** The unread count and the avatar of the latest unread notification's sender. */
    private Map<String, Object> unreadSummary(int uid) {
        Store.Noti last = unread(uid).reduce((a, b) -> b).orElse(null);
        return obj("notifyCnt", unread(uid).count(), "notifyUserpic", last == null ? "" : avatar(last.from));
    }

    private Stream<Store.Noti> unread(int uid) {
        return mStore.notis.stream().filter(n -> n.to == uid && !n.read);
    }

    private Map<String, Object> notifications(Session se, JsonObject p) {
        Store.User u = me(se);
        List<Map<String, Object>> info = new ArrayList<>();
        List<Store.Noti> mine = mStore.notis.stream().filter(n -> n.to == u.uid).collect(Collectors.toList());
        int size = num(p, "item");
        for (int i = mine.size() - 1 - num(p, "start"); i >= 0 && info.size() < size; i--) {
            Store.Noti n = mine.get(i);
            Store.User from = mStore.user(n.from);
            info.add(obj("status", n.read ? "1" : "0", "title", n.title, "content", n.content,
                    "toUID", String.valueOf(n.to), "fromUserName", from == null ? "" : from.nick,
                    "fromUID", String.valueOf(n.from), "fromUserpic", avatar(n.from),
                    "sID", String.valueOf(n.sid), "ntype", n.ntype, "time", String.valueOf(n.time)));
        }
        mine.forEach(n -> n.read = true);
        return obj("info", info);
    }

    // ---- shares

    private Map<String, Object> shareSong(Session se, JsonObject p) {
        Store.User u = me(se);
        Store.Song song = song(num(p, "id"));
        Store.Share sh = new Store.Share();
        sh.sid = mStore.next("sid");
        sh.uid = u.uid;
        sh.mid = song.id;
        sh.note = nonEmpty(trim(str(p, "note")), "");
        sh.address = nonEmpty(str(p, "address"), "");
        sh.lat = dbl(p, "latitude");
        sh.lon = dbl(p, "longitude");
        sh.time = now();
        mStore.shares.add(sh);
        addSpot(sh.sid, u.uid, sh.lat, sh.lon, sh.address);
        return obj("sID", sh.sid);
    }

    private Store.Spot addSpot(int sid, int uid, double lat, double lon, String address) {
        Store.Spot sp = new Store.Spot();
        sp.spid = mStore.next("spid");
        sp.sid = sid;
        sp.uid = uid;
        sp.lat = lat;
        sp.lon = lon;
        sp.address = nonEmpty(address, "");
        sp.time = now();
        mStore.spots.add(sp);
        return sp;
    }

    private Map<String, Object> deleteShare(Session se, JsonObject p) {
        Store.Share sh = share(num(p, "sID"));
        if (sh.uid != me(se).uid) {
            throw new Fail(1, "只能删除自己的分享");
        }
        sh.deleted = true;
        return obj();
    }

    private Map<String, Object> report(Session se, JsonObject p) {
        Store.Note n = new Store.Note();
        n.sid = share(num(p, "sID")).sid;
        n.uid = se.uid;
        n.guid = se.guid;
        n.time = now();
        mStore.reports.add(n);
        return obj();
    }

    private Map<String, Object> feedback(Session se, JsonObject p) {
        Store.Note n = new Store.Note();
        n.note = trim(str(p, "note"));
        if (n.note == null || n.note.isEmpty()) {
            throw new Fail(1, "反馈内容不能为空");
        }
        n.uid = se.uid;
        n.guid = se.guid;
        n.contact = str(p, "contact");
        n.platform = str(p, "platform");
        n.osversion = str(p, "osversion");
        n.time = now();
        mStore.feedback.add(n);
        return obj();
    }

    private Map<String, Object> star(Session se, JsonObject p) {
        Store.User u = me(se);
        if (num(p, "act") == 1) {
            Store.Share sh = share(num(p, "id"));
            if (hasFav(u.uid, sh.sid)) {
                throw new Fail(1, "已经收藏过了");
            }
            Store.Fav f = new Store.Fav();
            f.fid = mStore.next("fid");
            f.uid = u.uid;
            f.sid = sh.sid;
            f.time = now();
            mStore.favs.add(f);
            notify(sh.uid, u.uid, sh.sid, "4", "收藏了你的分享", song(sh.mid).name);
        } else {
            Set<String> ids = new HashSet<>(Arrays.asList(nonEmpty(str(p, "id"), "").split("\\s*,\\s*")));
            mStore.favs.removeIf(f -> f.uid == u.uid && ids.contains(String.valueOf(f.sid)));
        }
        return obj();
    }

    private Map<String, Object> favourites(Session se, JsonObject p) {
        int start = num(p, "start");
        int size = num(p, "item");
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = mStore.favs.size() - 1; i >= 0 && data.size() < size; i--) {
            Store.Fav f = mStore.favs.get(i);
            Store.Share sh = mStore.share(f.sid);
            if (f.uid == se.uid && se.uid > 0 && sh != null && (start <= 0 || f.fid < start)) {
                Map<String, Object> item = shareItem(se.uid, sh);
                item.put("sID", String.valueOf(sh.sid));
                item.put("spID", origin(sh.sid).spid);
                item.put("fID", f.fid);
                data.add(item);
            }
        }
        return obj("data", data);
    }

    private Map<String, Object> shareList(Session se, JsonObject p) {
        List<Map<String, Object>> all = sharesOf(num(p, "uid"))
                .map(sh -> shareItem(se.uid, sh)).collect(Collectors.toList());
        return obj("info", page(all, p));
    }

    /** Shares of uid, newest first. */
    private Stream<Store.Share> sharesOf(int uid) {
        return mStore.shares.stream().filter(s -> s.uid == uid && !s.deleted)
                .sorted(Comparator.comparingInt((Store.Share s) -> s.sid).reversed());
    }

    /** A share as SNewSharedItem reads it (and SNewFavlistItem, with a few fields replaced). */
    private Map<String, Object> shareItem(int viewer, Store.Share sh) {
        Store.User owner = mStore.user(sh.uid);
        int spid = origin(sh.sid).spid;
        return obj("sID", sh.sid, "svID", spid, "sLatitude", sh.lat, "sLongitude", sh.lon,
                "sAddress", sh.address, "spID", String.valueOf(spid), "cComm", commentCount(sh.sid),
                "cView", sh.views, "isInfected", infected(viewer, sh.sid) ? 1 : 0, "uID", sh.uid,
                "uimg", avatar(sh.uid), "sNick", owner.nick, "sNote", sh.note,
                "sDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(sh.time * 1000)),
                "star", hasFav(viewer, sh.sid) ? 1 : 0, "time", (int) sh.time, "sLink", "", "mID", sh.mid,
                "music", music(song(sh.mid), false), "newCommCnt", viewer == sh.uid ? sh.newComm : 0);
    }

    private Map<String, Object> nearby(Session se, JsonObject p) {
        double lat = dbl(p, "latitude");
        double lon = dbl(p, "longitude");
        Map<Integer, Store.Spot> nearest = new LinkedHashMap<>();
        for (Store.Spot sp : mStore.spots) {
            if (mStore.share(sp.sid) != null && !se.seen.contains(sp.sid)) {
                nearest.merge(sp.sid, sp, (a, b) -> distance(a, lat, lon) <= distance(b, lat, lon) ? a : b);
            }
        }
        List<Map<String, Object>> data = new ArrayList<>();
        nearest.values().stream().sorted(Comparator.comparingDouble(sp -> distance(sp, lat, lon)))
                .limit(num(p, "item"))
                .forEach(sp -> {
                    se.seen.add(sp.sid);
                    data.add(spotItem(se.uid, sp));
                });
        return obj("data", data);
    }

    private static double distance(Store.Spot sp, double lat, double lon) {
        double dx = (sp.lon - lon) * Math.cos(Math.toRadians((sp.lat + lat) / 2));
        double dy = sp.lat - lat;
        return dx * dx + dy * dy;
    }

    private Map<String, Object> shareInfo(Session se, JsonObject p) {
        Store.Share sh = share(num(p, "sID"));
        Store.Spot sp = mStore.spot(num(p, "spID"));
        Map<String, Object> data = spotItem(se.uid, sp != null && sp.sid == sh.sid ? sp : origin(sh.sid));
        // Also read as MusicInfoData, where these two counts are Strings.
        data.put("cComm", String.valueOf(data.get("cComm")));
        data.put("cView", String.valueOf(data.get("cView")));
        data.put("flyList", List.of());
        return obj("data", data);
    }

    /** A spot as LocationFeedmItem reads it: the owner is the sharer, the spot's user the recommender. */
    private Map<String, Object> spotItem(int viewer, Store.Spot sp) {
        Store.Share sh = mStore.share(sp.sid);
        Store.User owner = mStore.user(sh.uid);
        List<Store.Spot> infects = infects(sh.sid);
        Store.Cmt last = mStore.comments.stream().filter(c -> c.sid == sh.sid).reduce((a, b) -> b).orElse(null);
        Map<String, Object> comment = last == null
                ? obj("uID", "0", "userpic", "", "nick", "", "comment", "", "time", 0)
                : obj("uID", String.valueOf(last.uid), "userpic", avatar(last.uid),
                        "nick", mStore.user(last.uid).nick, "comment", last.text, "time", last.time);
        return obj("uID", String.valueOf(sh.uid), "spID", String.valueOf(sp.spid),
                "sLatitude", String.valueOf(sp.lat), "sLongitude", String.valueOf(sp.lon), "sAddress", sp.address,
                "follow", followFlag(viewer, sh.uid), "sID", String.valueOf(sh.sid), "sNote", sh.note,
                "sNick", owner.nick, "infectTotal", String.valueOf(infects.size()), "comment", comment,
                "music", music(song(sh.mid), true),
                "infectList", infects.stream().map(i -> obj("uID", String.valueOf(i.uid), "userpic", avatar(i.uid)))
                        .collect(Collectors.toList()),
                "shareCnt", mStore.shares.stream().filter(s -> s.mid == sh.mid && !s.deleted).count(),
                "star", hasFav(viewer, sh.sid) ? 1 : 0,
                "starCnt", mStore.favs.stream().filter(f -> f.sid == sh.sid).count(),
                "cComm", commentCount(sh.sid), "cView", sh.views,
                "spaceUser", userRef(viewer, sp.uid), "shareUser", userRef(viewer, sh.uid),
                "isInfected", infected(viewer, sh.sid) ? 1 : 0, "time", sh.time);
    }

    private Map<String, Object> userRef(int viewer, int uid) {
        return obj("uID", String.valueOf(uid), "follow", followFlag(viewer, uid), "nick", mStore.user(uid).nick,
                "sharem", latestSong(uid), "userpic", avatar(uid));
    }

    private Map<String, Object> infect(Session se, JsonObject p) {
        Store.User u = me(se);
        Store.Spot from = mStore.spot(num(p, "spID"));
        Store.Share sh = share(from == null ? 0 : from.sid);
        if (infected(u.uid, sh.sid)) {
            throw new Fail(1, "你已经妙推过啦！");
        }
        addSpot(sh.sid, u.uid, dbl(p, "latitude"), dbl(p, "longitude"), str(p, "address"));
        notify(sh.uid, u.uid, sh.sid, "3", "妙推了你的分享", song(sh.mid).name);
        return obj();
    }

    private Map<String, Object> view(JsonObject p) {
        Store.Spot sp = mStore.spot(num(p, "spID"));
        share(sp == null ? 0 : sp.sid).views++;
        return obj();
    }

    private Map<String, Object> infectList(JsonObject p) {
        int sid = share(num(p, "sID")).sid;
        int start = num(p, "start");
        List<Map<String, Object>> data = infects(sid).stream().filter(i -> start <= 0 || i.spid < start)
                .limit(num(p, "limit"))
                .map(i -> obj("uID", String.valueOf(i.uid), "nick", mStore.user(i.uid).nick, "userpic", avatar(i.uid),
                        "infectid", String.valueOf(i.spid), "sharem", latestSong(i.uid)))
                .collect(Collectors.toList());
        return obj("id", sid, "data", data);
    }

    /** The sharer's own spot of a share. */
    private Store.Spot origin(int sid) {
        return mStore.spots.stream().filter(s -> s.sid == sid).findFirst().orElseThrow();
    }

    /** Infects of a share (every spot but the sharer's own), newest first. */
    private List<Store.Spot> infects(int sid) {
        Store.Spot first = origin(sid);
        return mStore.spots.stream().filter(s -> s.sid == sid && s != first)
                .sorted(Comparator.comparingInt((Store.Spot s) -> s.spid).reversed()).collect(Collectors.toList());
    }

    private boolean infected(int uid, int sid) {
        return uid > 0 && mStore.spots.stream().anyMatch(s -> s.sid == sid && s.uid == uid);
    }

    private boolean hasFav(int uid, int sid) {
        return uid > 0 && mStore.favs.stream().anyMatch(f -> f.uid == uid && f.sid == sid);
    }

    // ---- comments

    private Map<String, Object> comment(Session se, JsonObject p) {
        Store.User u = me(se);
        Store.Share sh = share(num(p, "sID"));
        Store.Cmt c = new Store.Cmt();
        c.text = trim(str(p, "comm"));
        if (c.text == null || c.text.isEmpty()) {
            throw new Fail(1, "评论内容不能为空");
        }
        Store.Cmt to = mStore.comments.stream().filter(x -> x.cmid == num(p, "cmid") && x.sid == sh.sid)
                .findFirst().orElse(null);
        c.cmid = mStore.next("cmid");
        c.sid = sh.sid;
        c.uid = u.uid;
        c.replyTo = to == null ? 0 : to.cmid;
        c.time = now();
        mStore.comments.add(c);
        if (sh.uid != u.uid) {
            sh.newComm++;
        }
        notify(sh.uid, u.uid, sh.sid, "1", "评论了你的分享", c.text);
        if (to != null && to.uid != sh.uid) {
            notify(to.uid, u.uid, sh.sid, "2", "回复了你的评论", c.text);
        }
        return obj("cmid", c.cmid);
    }

    private Map<String, Object> comments(JsonObject p) {
        int sid = share(num(p, "id")).sid;
        int start = num(p, "start");
        int size = num(p, "item");
        List<Map<String, Object>> info = new ArrayList<>();
        for (int i = mStore.comments.size() - 1; i >= 0 && info.size() < size; i--) {
            Store.Cmt c = mStore.comments.get(i);
            if (c.sid == sid && (start <= 0 || c.cmid < start)) {
                Store.Cmt to = mStore.comments.stream().filter(x -> x.cmid == c.replyTo).findFirst().orElse(null);
                String text = to == null ? c.text : "回复" + mStore.user(to.uid).nick + "：" + c.text;
                info.add(obj("uid", c.uid, "uimg", avatar(c.uid), "unick", mStore.user(c.uid).nick,
                        "cmid", c.cmid, "cinfo", text, "time", c.time));
            }
        }
        return obj("info", info);
    }

    private Map<String, Object> readComments(Session se, JsonObject p) {
        Store.User u = me(se);
        Store.Share sh = share(num(p, "sID"));
        if (sh.uid == u.uid) {
            sh.newComm = 0;
        }
        return obj("num", unreadComments(u.uid));
    }

    private int unreadComments(int uid) {
        return sharesOf(uid).mapToInt(s -> s.newComm).sum();
    }

    private long commentCount(int sid) {
        return mStore.comments.stream().filter(c -> c.sid == sid).count();
    }

    // ---- lookups that fail the request when missing

    private Store.User me(Session se) {
        Store.User u = se.uid > 0 ? mStore.user(se.uid) : null;
        if (u == null) {
            throw new Fail(1, LOGIN_FIRST);
        }
        return u;
    }

    private Store.User user(int uid) {
        Store.User u = mStore.user(uid);
        if (u == null) {
            throw new Fail(1, "用户不存在");
        }
        return u;
    }

    private Store.Share share(int sid) {
        Store.Share sh = mStore.share(sid);
        if (sh == null) {
            throw new Fail(1, "分享不存在或已删除");
        }
        return sh;
    }

    private Store.Song song(int mid) {
        Store.Song song = mStore.song(mid);
        if (song == null) {
            throw new Fail(1, "歌曲不存在");
        }
        return song;
    }

    // ---- small helpers

    private boolean follows(int from, int to) {
        return mStore.follows.stream().anyMatch(f -> f.from == from && f.to == to);
    }

    /** 0 = the viewer does not follow uid, 1 = follows, 2 = they follow each other. */
    private int followFlag(int viewer, int uid) {
        return !follows(viewer, uid) ? 0 : follows(uid, viewer) ? 2 : 1;
    }

    private String latestSong(int uid) {
        return sharesOf(uid).findFirst().map(s -> mStore.song(s.mid).name).orElse("");
    }

    /** Catalogue entry in the music shape; text = every field as a String (LocationMusic). */
    private Map<String, Object> music(Store.Song s, boolean text) {
        Map<String, Object> m = obj("mid", s.id, "flag", 0, "singerID", mStore.singerId(s), "name", s.name,
                "murl", mServer.songUrl(s.id), "purl", mServer.coverUrl(s.id),
                "albumName", s.album, "singerName", s.singer);
        if (text) {
            m.replaceAll((k, v) -> String.valueOf(v));
        }
        return m;
    }

    private String avatar(int uid) {
        return uid > 0 ? mServer.httpBase() + "/media/avatar/" + uid : "";
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return m;
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static int num(JsonObject p, String key) {
        return (int) dbl(p, key);
    }

    private static double dbl(JsonObject p, String key) {
        try {
            String s = str(p, key);
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static String nonEmpty(String s, String fallback) {
        return s == null || s.isEmpty() ? fallback : s;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
