package com.draviria.android.whiteandroid.activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test seed: the stand-in server's seed with n more users (take_ids 2001.., named "Fan 01"..),
 * all followed by Alice, for lists longer than a page.
 */
final class ManySeed {
    static Path write(int n) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8));
        JSONArray users = seed.getJSONArray("users");
        JSONArray aliceFollows = users.getJSONObject(0).getJSONArray("following");
        for (int i = 1; i <= n; i++) {
            String id = String.valueOf(2000 + i);
            users.put(new JSONObject().put("take_id", id).put("username", String.format("Fan %02d", i))
                    .put("domain", "fan" + id));
            aliceFollows.put(id);
        }
        Path path = Files.createTempFile("seed", ".json");
        Files.write(path, seed.toString().getBytes(StandardCharsets.UTF_8));
        path.toFile().deleteOnExit();
        return path;
    }
}
