/*
 * Serves the app's server calls and a Qiniu-style form upload from in-memory state built from a
 * seed map: users, cards, topics, presents, stored files, issued upload tokens and reports. route
 * sends each path to a handler, and many handlers call auth first to match take_id with
 * access_token. Each handler either answers through ok or throws Fail with a code. Uploading a
 * photo takes three calls in order: cloudToken issues a token for a key, qiniuUpload stores the
 * file under that key, and only then can uploadCard create a new card whose picid names that file.
 * Card pages sort by their time strings, and ties fall back to the running seq number each card
 * gets when it is added.
 */
package whiteserver;

import static whiteserver.WhiteServer.ok;

import whiteserver.WhiteServer.Answer;
import whiteserver.WhiteServer.Fail;
import whiteserver.WhiteServer.Part;
import whiteserver.WhiteServer.Req;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The app's own server: sign-in, cards, time-cursor paging, follows, profile, accounts, presents,
 * events, and the cloud storage (upload token, Qiniu form upload, files served back).
 *
 * Codes: 1 ok; 1001 missing or bad field; 1002 invalid token; 1003 domain not 4 to 20 letters or
 * digits; 1004 domain taken; 1005 not found; 1006 not allowed; 1007 already taken.
 */
final class AppApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** SNS kinds as the app names them, and their account_type numbers. */
    private static final List<String> KINDS = List.of("sina", "wechat", "facebook");
    private static final int[] KIND_TYPES = {0, 2, 4};
    private static final String[] KIND_ID_FIELDS = {"bind_sina_id", "bind_wechat_unionid", "bind_facebook_id"};

    static final class User {
        String takeId, token, accessToken, username, icon, desc, gender, domain;
        String device, deviceToken, language;
        boolean domainEditable;
        int privacy;
        /** Main account: e-mail (null while unbound), password, activation state. */
        String mainEmail, mainPassword;
        boolean mainActive, activateEmailSent;
        /** Bound SNS accounts by kind: {account_id, username}. */
        final Map<String, String[]> sns = new HashMap<>();
        /** take_ids this user follows, oldest first. */
        final LinkedHashSet<String> following = new LinkedHashSet<>();
        /** Time of the last event reset; plaza cards edited after it are news. */
        String eventsSeen;
    }

    static final class Card {
        String picid, owner, title, theme, assignTo, toTakeId, by, cardDate, createTime, editTime, src, topic;
        boolean isPublic;
        long seq;
    }

    static final class StoredFile {
        String type;
        byte[] data;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final List<Map<String, Object>> topics = new ArrayList<>();
    private final List<Object> presents;
    private final Map<String, StoredFile> files = new HashMap<>();
    /** Issued upload tokens: token to {key, deadline in epoch seconds}. */
    private final Map<String, String[]> uploadTokens = new HashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private long seq;

    @SuppressWarnings("unchecked")
    AppApi(Map<String, Object> seed) {
        for (Object o : list(seed, "users")) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.takeId = str(m, "take_id");
            u.token = str(m, "token");
            u.accessToken = str(m, "access_token");
            u.username = str(m, "username");
            u.icon = str(m, "icon");
            u.desc = str(m, "desc");
            u.gender = str(m, "gender");
            u.domain = str(m, "domain");
            u.domainEditable = !Boolean.FALSE.equals(m.get("domain_editable"));
            u.privacy = m.get("privacy") == null ? 0 : ((Number) m.get("privacy")).intValue();
            Map<String, Object> main = (Map<String, Object>) m.get("main_account");
            if (main != null) {
                u.mainEmail = str(main, "email");
                u.mainActive = Boolean.TRUE.equals(main.get("active"));
            }
            Map<String, Object> sns = (Map<String, Object>) m.getOrDefault("sns", Map.of());
            sns.forEach((kind, acc) -> u.sns.put(kind, new String[]{
                    str((Map<String, Object>) acc, "account_id"), str((Map<String, Object>) acc, "username")}));
            for (Object f : list(m, "following")) u.following.add((String) f);
            users.put(u.takeId, u);
        }
        for (Object o : list(seed, "cards")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Card c = new Card();
            c.picid = str(m, "picid");
            c.owner = str(m, "owner");
            c.title = str(m, "title");
            c.theme = str(m, "theme_name");
            c.assignTo = str(m, "assign_to");
            c.toTakeId = str(m, "to_take_id");
            c.by = str(m, "by");
            c.cardDate = str(m, "card_date");
            c.isPublic = Boolean.TRUE.equals(m.get("status"));
            c.createTime = str(m, "create_time");
            c.editTime = m.containsKey("edit_time") ? str(m, "edit_time") : c.createTime;
            c.src = str(m, "src");
            c.topic = str(m, "topic");
            c.seq = ++seq;
            cards.put(c.picid, c);
        }
        for (Object o : list(seed, "topics")) topics.add((Map<String, Object>) o);
        presents = list(seed, "presents");
        Map<String, Object> seedFiles = (Map<String, Object>) seed.getOrDefault("files", Map.of());
        seedFiles.forEach((key, spec) -> storeFile(key, "image/png", solidPng((Map<String, Object>) spec)));
    }

    Answer route(Req r) {
        switch (r.path) {
            case "/account/login": return login(r);
            case "/api/status/user_timeline": return userTimeline(r);
            case "/api/status/friends_timeline": return friendsTimeline(r);
            case "/api/status/show": return showCard(r);
            case "/app/status/upload": return uploadCard(r);
            case "/api/status/public": return setPublic(r, true);
            case "/api/status/hide": return setPublic(r, false);
            case "/api/status/delete": return deleteCard(r);
            case "/app/status/report": return report(r);
            case "/app/status/reports": return ok(reports);
            case "/api/user/show": return showUser(r);
            case "/api/friendships/create": return follow(r, true);
            case "/api/friendships/destroy": return follow(r, false);
            case "/api/friendships/friends": return friends(r);
            case "/app/search/follower": return search(r);
            case "/app/user/update": return updateUser(r);
            case "/app/account/status": return accountStatus(r);
            case "/app/account/bind": return bind(r);
            case "/app/account/unbind": return unbind(r);
            case "/app/account/bindMain": return bindMain(r);
            case "/app/account/privacy": return privacy(r);
            case "/app/v2/account/requestActivateEmail": return requestActivateEmail(r);
            case "/api/presents": return ok(map("presents", presents));
            case "/api/event/notification": return events(r);
            case "/api/event/reset": return resetEvents(r);
            case "/app/cloud/token": return cloudToken(r);
            default:
                if (r.path.startsWith("/api/topic/")) return topic(r, r.path.substring("/api/topic/".length()));
                throw new Fail(404, "no such path: " + r.path);
        }
    }

    // ---- users ----

    private Answer login(Req r) {
        User u = users.get(r.param("take_id"));
        if (u == null || u.token == null || !u.token.equals(r.param("token"))) {
            throw new Fail(1002, "wrong take_id or token");
        }
        if (u.accessToken == null) u.accessToken = UUID.randomUUID().toString();
        u.device = r.param("device");
        u.deviceToken = r.param("device_token");
        u.language = r.param("language");
        return ok(self(u));
    }

    /** The signed-in user named by take_id, whose access_token must match. */
    private User auth(Req r) {
        User u = users.get(r.param("take_id"));
        if (u == null || u.accessToken == null || !u.accessToken.equals(r.param("access_token"))) {
            throw new Fail(1002, "invalid token");
        }
        return u;
    }

    private User user(String takeId) {
        User u = takeId == null ? null : users.get(takeId);
        if (u == null) throw new Fail(1005, "no such user");
        return u;
    }

    /** A user as others see it; following tells whether the asker follows them. */
    private Map<String, Object> userJson(User u, User asker) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("take_id", u.takeId);
        m.put("username", u.username);
        m.put("icon", u.icon);
        m.put("desc", u.desc);
        m.put("gender", u.gender);
        m.put("domain", u.domain);
        m.put("domain_editable", u.domainEditable);
        m.put("picture_count", cards.values().stream().filter(c -> c.owner.equals(u.takeId)).count());
        m.put("following", asker != null && asker.following.contains(u.takeId));
        return m;
    }

    /** The user with its auth, as sign-in and profile update return it. */
    private Map<String, Object> self(User u) {
        Map<String, Object> m = userJson(u, u);
        m.put("auth", map("access_token", u.accessToken));
        return m;
    }

    private Answer showUser(Req r) {
        return ok(userJson(user(r.param("to_take_id")), users.get(r.param("take_id"))));
    }

    private Answer follow(Req r, boolean follow) {
        User me = auth(r);
        User to = user(r.param("to_take_id"));
        if (to == me) throw new Fail(1006, "cannot follow yourself");
        if (follow) me.following.add(to.takeId);
        else me.following.remove(to.takeId);
        return ok(userJson(to, me));
    }

    /** The people to_take_id follows, last followed first, by page and count. */
    private Answer friends(Req r) {
        User me = auth(r);
        User of = r.param("to_take_id") == null ? me : user(r.param("to_take_id"));
        List<User> list = new ArrayList<>();
        for (String id : of.following) if (users.containsKey(id)) list.add(users.get(id));
        Collections.reverse(list);
        return ok(map("users", page(list, r, u -> userJson(u, me))));
    }

    /** Other users whose name contains the keyword, ignoring case, by page and count. */
    private Answer search(Req r) {
        User me = auth(r);
        String keyword = r.need("keyword").toLowerCase();
        List<User> list = users.values().stream()
                .filter(u -> u != me && u.username != null && u.username.toLowerCase().contains(keyword))
                .collect(Collectors.toList());
        return ok(map("users", page(list, r, u -> userJson(u, me))));
    }

    private <T> List<Object> page(List<T> list, Req r, Function<T, Object> json) {
        int page = Math.max(1, r.number("page", 1));
        int count = Math.max(1, r.number("count", 10));
        return list.stream().skip((long) (page - 1) * count).limit(count).map(json).collect(Collectors.toList());
    }

    /**
     * Profile update. The domain must be 4 to 20 letters or digits (1003) and no other user's
     * (1004); once changed it is no longer editable. An icon naming an uploaded file is stored as
     * that file's URL on this server.
     */
    private Answer updateUser(Req r) {
        User u = auth(r);
        String username = r.need("username");
        String domain = r.param("domain");
        if (domain == null || !domain.matches("[A-Za-z0-9]{4,20}")) throw new Fail(1003, "invalid domain");
        for (User other : users.values()) {
            if (other != u && domain.equalsIgnoreCase(other.domain)) throw new Fail(1004, "domain already taken");
        }
        if (!domain.equals(u.domain)) u.domainEditable = false;
        u.domain = domain;
        u.username = username;
        u.desc = r.param("desc");
        if (r.param("gender") != null) u.gender = r.param("gender");
        String icon = r.param("icon");
        if (icon != null) u.icon = files.containsKey(icon) ? fileUrl(icon) : icon;
        if (r.param("device") != null) u.device = r.param("device");
        if (r.param("device_token") != null) u.deviceToken = r.param("device_token");
        if (r.param("language") != null) u.language = r.param("language");
        return ok(self(u));
    }

    // ---- accounts ----

    private Answer accountStatus(Req r) {
        User u = auth(r);
        Map<String, Object> main = new LinkedHashMap<>();
        main.put("account_type", 1);
        main.put("account_id", u.mainEmail == null ? "" : u.mainEmail);
        main.put("username", u.mainEmail == null ? "" : u.mainEmail);
        main.put("has_binded", u.mainEmail != null);
        main.put("active", u.mainEmail != null && u.mainActive);
        List<Object> accounts = new ArrayList<>();
        for (int k = 0; k < KINDS.size(); k++) {
            String[] acc = u.sns.get(KINDS.get(k));
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("account_type", KIND_TYPES[k]);
            a.put("account_id", acc == null ? "" : acc[0]);
            a.put("username", acc == null ? "" : acc[1]);
            a.put("has_binded", acc != null);
            a.put("active", acc != null);
            accounts.add(a);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("main_account", main);
        data.put("accounts", accounts);
        data.put("privacy", u.privacy);
        data.put("send_activate_email", u.activateEmailSent);
        return ok(data);
    }

    private String kind(Req r) {
        String kind = r.need("kind");
        if (!KINDS.contains(kind)) throw new Fail(1001, "bad kind");
        return kind;
    }

    /** Binds an SNS account; one SNS account belongs to one user only (1007). */
    private Answer bind(Req r) {
        User u = auth(r);
        String kind = kind(r);
        String id = r.need("account_id");
        for (User other : users.values()) {
            String[] acc = other.sns.get(kind);
            if (other != u && acc != null && acc[0].equals(id)) throw new Fail(1007, "account bound to another user");
        }
        u.sns.put(kind, new String[]{id, r.param("username") == null ? id : r.param("username")});
        return accountStatus(r);
    }

    /** Unbinds the SNS account of that kind; the id field (bind_sina_id, ...) must name it. */
    private Answer unbind(Req r) {
        User u = auth(r);
        String kind = kind(r);
        String[] acc = u.sns.get(kind);
        if (acc == null || !acc[0].equals(r.param(KIND_ID_FIELDS[KINDS.indexOf(kind)]))) {
            throw new Fail(1005, "no such bound account");
        }
        u.sns.remove(kind);
        return accountStatus(r);
    }

    /** Binds the e-mail main account; it stays inactive until activated. */
    private Answer bindMain(Req r) {
        User u = auth(r);
        String email = r.need("email");
        String password = r.need("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(1001, "bad email");
        for (User other : users.values()) {
            if (other != u && email.equalsIgnoreCase(other.mainEmail)) throw new Fail(1007, "email already used");
        }
        u.mainEmail = email;
        u.mainPassword = password;
        u.mainActive = false;
        u.activateEmailSent = false;
        return accountStatus(r);
    }

    private Answer privacy(Req r) {
        User u = auth(r);
        String p = r.need("privacy");
        if (!p.equals("0") && !p.equals("1")) throw new Fail(1001, "bad privacy");
        u.privacy = Integer.parseInt(p);
        return accountStatus(r);
    }

    /** Notes the activation mail as sent; needs a bound main account that is not yet active. */
    private Answer requestActivateEmail(Req r) {
        User u = auth(r);
        if (u.mainEmail == null) throw new Fail(1005, "no main account");
        if (u.mainActive) throw new Fail(1006, "already active");
        u.activateEmailSent = true;
        return accountStatus(r);
    }

    // ---- cards ----

    /**
     * A card as the app reads it (Picture). html_picture is the card page: the photo, then the
     * to, the text, the by and the date, with the theme name as the body's class.
     */
    private Map<String, Object> cardJson(Card c, User asker, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("picid", c.picid);
        m.put("title", c.title);
        m.put("theme_name", c.theme);
        m.put("assign_to", c.assignTo);
        m.put("to_take_id", c.toTakeId);
        m.put("by", c.by);
        m.put("card_date", c.cardDate);
        m.put("status", c.isPublic);
        m.put("create_time", c.createTime);
        m.put("edit_time", c.editTime);
        m.put("src", c.src);
        String src = c.src != null && c.src.startsWith("/files/") ? base + c.src : c.src;
        m.put("html_picture", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body class=\"" + html(c.theme) + "\" style=\"margin:0;text-align:center\">"
                + "<img src=\"" + html(src) + "\" style=\"width:100%\">"
                + "<p class=\"to\">" + html(c.assignTo) + "</p>"
                + "<p class=\"title\">" + html(c.title).replace("\n", "<br>") + "</p>"
                + "<p class=\"by\">" + html(c.by) + "</p>"
                + "<p class=\"date\">" + html(c.cardDate) + "</p></body></html>");
        m.put("owner", userJson(users.get(c.owner), asker));
        return m;
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * One page of cards, newest first by create_time (or edit_time): after_time keeps those newer
     * than it, before_time those older; at most count of them.
     */
    private Answer cardPage(Req r, User asker, Predicate<Card> which, boolean byEditTime, Map<String, Object> data) {
        Function<Card, String> time = c -> byEditTime ? c.editTime : c.createTime;
        String after = r.param("after_time");
        String before = r.param("before_time");
        int count = Math.max(1, r.number("count", 10));
        List<Object> pictures = cards.values().stream()
                .filter(which)
                .filter(c -> after == null || time.apply(c).compareTo(after) > 0)
                .filter(c -> before == null || time.apply(c).compareTo(before) < 0)
                .sorted(Comparator.comparing(time).thenComparingLong(c -> c.seq).reversed())
                .limit(count)
                .map(c -> cardJson(c, asker, r.base))
                .collect(Collectors.toList());
        data.put("pictures", pictures);
        return ok(data);
    }

    /** A user's cards: all of them for the owner, the public ones for others. */
    private Answer userTimeline(Req r) {
        User me = auth(r);
        User of = user(r.param("to_take_id") == null ? me.takeId : r.param("to_take_id"));
        return cardPage(r, me, c -> c.owner.equals(of.takeId) && (c.isPublic || of == me), false, new LinkedHashMap<>());
    }

    /** The public cards of the people the user follows. */
    private Answer friendsTimeline(Req r) {
        User me = auth(r);
        return cardPage(r, me, c -> c.isPublic && me.following.contains(c.owner), false, new LinkedHashMap<>());
    }

    /** The plaza (every public card) or one topic's public cards, by edit_time. */
    private Answer topic(Req r, String id) {
        User me = auth(r);
        Map<String, Object> topic = topics.stream().filter(t -> id.equals(String.valueOf(t.get("id"))))
                .findFirst().orElseThrow(() -> new Fail(1005, "no such topic"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("topic", topic);
        return cardPage(r, me, c -> c.isPublic && (id.equals("plaza") || id.equals(c.topic)), true, data);
    }

    private Card card(String picid) {
        Card c = picid == null ? null : cards.get(picid);
        if (c == null) throw new Fail(1005, "no such card");
        return c;
    }

    private Answer showCard(Req r) {
        User me = auth(r);
        Card c = card(r.param("picid"));
        if (!c.isPublic && !c.owner.equals(me.takeId)) throw new Fail(1005, "no such card");
        return ok(cardJson(c, me, r.base));
    }

    /**
     * Stores a new card. Its photo is the file uploaded under the key picid or picid.* (the app
     * uploads picid.jpg); sending the same picid again returns the card already stored.
     */
    private Answer uploadCard(Req r) {
        User me = auth(r);
        String picid = r.need("picid");
        Card old = cards.get(picid);
        if (old != null) {
            if (!old.owner.equals(me.takeId)) throw new Fail(1007, "picid already used");
            return ok(cardJson(old, me, r.base));
        }
        String key = files.keySet().stream().filter(k -> k.equals(picid) || k.startsWith(picid + "."))
                .findFirst().orElseThrow(() -> new Fail(1005, "no uploaded image for " + picid));
        Card c = new Card();
        c.picid = picid;
        c.owner = me.takeId;
        c.title = r.param("title") == null ? "" : r.param("title");
        c.theme = r.param("theme_name");
        c.assignTo = r.param("assign_to");
        c.toTakeId = r.param("to_take_id");
        c.by = r.param("by");
        c.cardDate = r.param("card_date");
        c.isPublic = "1".equals(r.param("status"));
        c.createTime = c.editTime = now();
        c.src = fileUrl(key);
        c.seq = ++seq;
        cards.put(picid, c);
        return ok(cardJson(c, me, r.base));
    }

    private Card ownCard(Req r, User me) {
        Card c = card(r.param("picid"));
        if (!c.owner.equals(me.takeId)) throw new Fail(1006, "not your card");
        return c;
    }

    /** Makes the owner's card public or hidden; the change counts as an edit. */
    private Answer setPublic(Req r, boolean isPublic) {
        User me = auth(r);
        Card c = ownCard(r, me);
        c.isPublic = isPublic;
        c.editTime = now();
        return ok(cardJson(c, me, r.base));
    }

    private Answer deleteCard(Req r) {
        User me = auth(r);
        Card c = ownCard(r, me);
        cards.remove(c.picid);
        return ok(map("picid", c.picid));
    }

    private Answer report(Req r) {
        User me = auth(r);
        Card c = card(r.param("picid"));
        Map<String, Object> rep = new LinkedHashMap<>();
        rep.put("take_id", me.takeId);
        rep.put("picid", c.picid);
        rep.put("reason", r.need("reason"));
        rep.put("time", now());
        reports.add(rep);
        return ok(rep);
    }

    // ---- events ----

    /** News for the user: the newest public card of another user put on the plaza since the last reset. */
    private Answer events(Req r) {
        User me = auth(r);
        Card news = cards.values().stream()
                .filter(c -> c.isPublic && !c.owner.equals(me.takeId))
                .filter(c -> me.eventsSeen == null || c.editTime.compareTo(me.eventsSeen) > 0)
                .max(Comparator.comparing((Card c) -> c.editTime).thenComparingLong(c -> c.seq))
                .orElse(null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("has_events", news != null);
        data.put("plaza", news == null ? null : map("picid", news.picid));
        return ok(data);
    }

    private Answer resetEvents(Req r) {
        auth(r).eventsSeen = now();
        return events(r);
    }

    // ---- cloud storage ----

    /**
     * An upload token for one key, Qiniu style: "white:{id}:{url-safe base64 of the put policy
     * {scope: bucket:key, deadline}}". The asker is known by access_token alone.
     */
    private Answer cloudToken(Req r) {
        String access = r.need("access_token");
        if (users.values().stream().noneMatch(u -> access.equals(u.accessToken))) throw new Fail(1002, "invalid token");
        String bucket = r.need("bucket_name");
        String key = r.need("key");
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = Json.write(map2("scope", bucket + ":" + key, "deadline", deadline));
        // A real Qiniu upload token is the access key, an HMAC-SHA1 signature of the encoded
        // policy, and the encoded policy. Here the middle part is a random id and nothing is
        // signed, so qiniuUpload accepts a token only when it finds it in uploadTokens.
        String token = "white:" + UUID.randomUUID().toString().replace("-", "") + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        uploadTokens.put(token, new String[]{key, String.valueOf(deadline)});
        return ok(map("token", token));
    }

    /**
     * The Qiniu form upload (multipart: token, key, file). The token must be one issued for that
     * key and not expired. Answers as Qiniu does: {"hash", "key"} with an X-Reqid header, or an
     * HTTP error with {"error"}.
     */
    Answer qiniuUpload(Req r) {
        String[] issued = uploadTokens.get(r.param("token"));
        String key = r.param("key");
        Part file = r.parts.get("file");
        if (issued == null || !issued[0].equals(key)) return qiniuError(401, "bad token");
        if (Long.parseLong(issued[1]) < System.currentTimeMillis() / 1000) return qiniuError(401, "expired token");
        if (file == null || file.data.length == 0) return qiniuError(400, "no file");
        storeFile(key, file.type == null ? "application/octet-stream" : file.type, file.data);
        Map<String, Object> body = map2("hash", hash(file.data), "key", key);
        Answer a = Answer.json(200, body);
        a.headers.put("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        return a;
    }

    private static Answer qiniuError(int status, String error) {
        Answer a = Answer.json(status, map("error", error));
        a.headers.put("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        return a;
    }

    /** GET /files/{key}: a stored file (any query, such as Qiniu's imageView, is ignored). */
    Answer file(String key) {
        StoredFile f = files.get(key);
        if (f == null) throw new Fail(404, "no such file");
        return Answer.bytes(f.type, f.data);
    }

    void storeFile(String key, String type, byte[] data) {
        StoredFile f = new StoredFile();
        f.type = type;
        f.data = data;
        files.put(key, f);
    }

    /** The path this server serves a stored file at. */
    static String fileUrl(String key) {
        return "/files/" + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- helpers ----

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String hash(byte[] data) {
        try {
            // Qiniu's hash is its etag: for a file of up to 4 MB, a 0x16 byte followed by the
            // SHA-1, encoded as url-safe base64. Here the SHA-1 alone is encoded, so for the same
            // bytes this value differs from Qiniu's.
            return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of one colour, for the seed's files: {"width", "height", "color": "#rrggbb"}. */
    private static byte[] solidPng(Map<String, Object> spec) {
        int w = ((Number) spec.get("width")).intValue();
        int h = ((Number) spec.get("height")).intValue();
        int rgb = Color.decode(str(spec, "color")).getRGB();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Map<String, Object> map(String k, Object v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(k, v);
        return m;
    }

    static Map<String, Object> map2(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> m = map(k1, v1);
        m.put(k2, v2);
        return m;
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? new ArrayList<>() : (List<Object>) v;
    }
}
