/*
 * Holds in-memory state seeded from the leancloud part of the seed map: class objects get ids such
 * as name-1 and one shared start timestamp, plus config and push queues. Requests are answered by
 * path: class lists and config come back as stored, pushes wait in their queue until a GET drains
 * it, and sign-ins hand out tokens that Weibo posts must present. Shares and Weibo posts are kept
 * in lists, and sent image bytes are stored through the app API.
 */
package whiteserver;

import static whiteserver.WhiteServer.ok;

import whiteserver.WhiteServer.Answer;
import whiteserver.WhiteServer.Fail;
import whiteserver.WhiteServer.Req;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The outside services the app's stand-ins talk to: LeanCloud (class objects, online config, push
 * queues), the platforms' sign-in, the WeChat share service (umeng) and Sina Weibo posts.
 */
final class ServiceApi {

    private static final List<String> PLATFORMS = List.of("sina", "wechat", "facebook");
    private static final long SNS_TOKEN_SECONDS = 30L * 24 * 3600;

    private final AppApi app;
    private final Map<String, List<Object>> classes = new LinkedHashMap<>();
    private final Map<String, Object> config;
    private final Map<String, List<Object>> pushes = new HashMap<>();
    /** Issued platform tokens: access_token to {platform, uid, expiry in epoch millis}. */
    private final Map<String, String[]> snsTokens = new HashMap<>();
    private final List<Object> shares = new ArrayList<>();
    private final List<Object> weiboStatuses = new ArrayList<>();
    private long counter;

    @SuppressWarnings("unchecked")
    ServiceApi(Map<String, Object> seed, AppApi app) {
        this.app = app;
        Map<String, Object> lc = (Map<String, Object>) seed.getOrDefault("leancloud", Map.of());
        String started = iso(ZonedDateTime.now(ZoneOffset.UTC));
        ((Map<String, Object>) lc.getOrDefault("classes", Map.of())).forEach((name, objects) -> {
            List<Object> list = new ArrayList<>();
            int n = 0;
            for (Object o : (List<Object>) objects) {
                Map<String, Object> obj = new LinkedHashMap<>();
                obj.put("objectId", name + "-" + (++n));
                obj.put("createdAt", started);
                obj.put("updatedAt", started);
                obj.putAll((Map<String, Object>) o);
                list.add(obj);
            }
            classes.put(name, list);
        });
        config = (Map<String, Object>) lc.getOrDefault("config", new LinkedHashMap<>());
        ((Map<String, Object>) lc.getOrDefault("push", Map.of()))
                .forEach((channel, queued) -> pushes.put(channel, new ArrayList<>((List<Object>) queued)));
    }

    Answer route(Req r) {
        String p = r.path;
        if (p.startsWith("/1.1/classes/")) {
            // Real LeanCloud class queries honour where, limit, skip and order and answer with a
            // results array; here every query parameter is ignored, and the whole seeded list
            // comes back inside the code/message/data envelope.
            return ok(classes.getOrDefault(p.substring("/1.1/classes/".length()), List.of()));
        }
        if (p.equals("/1.1/config")) return ok(config);
        if (p.startsWith("/1.1/push/")) return push(r, p.substring("/1.1/push/".length()));
        if (p.startsWith("/sns/") && p.endsWith("/authorize")) {
            return authorize(p.substring("/sns/".length(), p.length() - "/authorize".length()));
        }
        switch (p) {
            case "/umeng/share": return share(r);
            case "/umeng/shares": return ok(shares);
            case "/weibo/statuses/update": return weibo(r, false);
            case "/weibo/statuses/upload": return weibo(r, true);
            case "/weibo/statuses": return ok(weiboStatuses);
            default: throw new Fail(404, "no such path: " + p);
        }
    }

    /** POST queues the JSON body as a push for the channel; GET takes the queued ones off. */
    @SuppressWarnings("unchecked")
    private Answer push(Req r, String channel) {
        List<Object> queue = pushes.computeIfAbsent(channel, c -> new ArrayList<>());
        if (r.method.equals("POST")) {
            if (!(r.json instanceof Map)) throw new Fail(1001, "the push must be a JSON object");
            queue.add(r.json);
            return ok(r.json);
        }
        List<Object> taken = new ArrayList<>(queue);
        queue.clear();
        return ok(taken);
    }

    /** Platform sign-in: a new platform user with a token valid for 30 days. */
    private Answer authorize(String platform) {
        if (!PLATFORMS.contains(platform)) throw new Fail(1005, "no such platform");
        long n = ++counter;
        String uid = platform + "-u" + n;
        String token = UUID.randomUUID().toString().replace("-", "");
        snsTokens.put(token, new String[]{platform, uid,
                String.valueOf(System.currentTimeMillis() + SNS_TOKEN_SECONDS * 1000)});
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uid", uid);
        data.put("access_token", token);
        data.put("expires_in", SNS_TOKEN_SECONDS);
        data.put("nickname", Character.toUpperCase(platform.charAt(0)) + platform.substring(1) + " user " + n);
        return ok(data);
    }

    /** A WeChat or WeChat-circle share: kept, with its image stored when sent as bytes. */
    private Answer share(Req r) {
        String platform = r.need("platform");
        if (!platform.equals("WEIXIN") && !platform.equals("WEIXIN_CIRCLE")) throw new Fail(1001, "bad platform");
        long id = ++counter;
        String image = r.param("image_url");
        if (r.param("image_bytes") != null) image = storeImage("umeng/" + id, r.param("image_bytes"));
        if (image == null && r.param("text") == null && r.param("target_url") == null) {
            throw new Fail(1001, "nothing to share");
        }
        Map<String, Object> share = new LinkedHashMap<>();
        share.put("id", id);
        share.put("platform", platform);
        share.put("text", r.param("text"));
        share.put("title", r.param("title"));
        share.put("target_url", r.param("target_url"));
        share.put("image", image);
        share.put("time", AppApi.now());
        shares.add(share);
        return ok(share);
    }

    /** A Weibo post; the token must be a live Sina token from /sns/sina/authorize (else 21332). */
    private Answer weibo(Req r, boolean withPicture) {
        String[] token = snsTokens.get(r.param("access_token"));
        if (token == null || !token[0].equals("sina") || Long.parseLong(token[2]) < System.currentTimeMillis()) {
            throw new Fail(21332, "expired_token");
        }
        String text = r.need("status");
        long id = ++counter;
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("id", id);
        status.put("uid", token[1]);
        status.put("text", text);
        status.put("pic", withPicture ? storeImage("weibo/" + id, r.need("pic")) : null);
        status.put("created_at", AppApi.now());
        weiboStatuses.add(status);
        return ok(status);
    }

    /** Stores base64 image bytes as a file and returns its path. */
    private String storeImage(String name, String base64) {
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Fail(1001, "bad image bytes");
        }
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        String key = name + (png ? ".png" : ".jpg");
        app.storeFile(key, png ? "image/png" : "image/jpeg", data);
        return AppApi.fileUrl(key);
    }

    private static String iso(ZonedDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }
}
