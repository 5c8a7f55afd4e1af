/*
 * Part of the stand-in for the Facebook SDK (see FacebookSdk in this folder): the social graph it
 * answers Graph requests from. It holds the test user whom every log-in signs in, two friends and
 * a page the user likes; posts made to a feed are added to it.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TestUser {
    public static final String ID = "100000000000001";

    /** The permission a token must carry for each field that needs one. */
    private static final Map<String, String> FIELD_PERMISSIONS = new HashMap<>();
    private static final Map<String, Map<String, Object>> nodes = new HashMap<>();
    private static final Map<String, List<String>> edges = new HashMap<>();
    private static int postCount;

    static {
        FIELD_PERMISSIONS.put("email", "email");
        FIELD_PERMISSIONS.put("birthday", "user_birthday");
        Map<String, Object> user = node(ID, "Test User");
        user.put("email", "test.user@example.com");
        user.put("birthday", "01/31/1980");
        node("100000000000002", "Ann Walker");
        node("100000000000003", "Ben Rider");
        node("200000000000001", "Trail Runners Club");
        edges.put(ID + "/friends", new ArrayList<>(Arrays.asList("100000000000002", "100000000000003")));
        edges.put(ID + "/likes", new ArrayList<>(Collections.singletonList("200000000000001")));
    }

    private TestUser() {
    }

    private static Map<String, Object> node(String id, String name) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", id);
        node.put("name", name);
        nodes.put(id, node);
        return node;
    }

    /** Gives the test user this name and e-mail address, as they set them on Facebook. */
    public static synchronized void setProfile(String name, String email) {
        nodes.get(ID).put("name", name);
        nodes.get(ID).put("email", email);
    }

    /** Signs the test user in with a new token that carries the permissions asked for. */
    public static AccessToken logIn(Collection<String> permissions) {
        AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), ID, permissions);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(ID));
        return accessToken;
    }

    public static synchronized GraphResponse answer(AccessToken accessToken, HttpMethod method, String graphPath, Bundle parameters, JSONObject post) {
        // Only the token from the latest log-in passes here, whereas the Graph API accepts any
        // token still valid.
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null, new FacebookRequestError("Invalid OAuth access token."));
        }
        String[] path = graphPath.replaceFirst("^/", "").split("/");
        String id = "me".equals(path[0]) ? accessToken.getUserId() : path[0];
        Map<String, Object> node = nodes.get(id);
        if (node == null || path.length > 2) {
            return new GraphResponse(null, new FacebookRequestError("Unsupported request: " + graphPath));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (path.length == 1 && method == HttpMethod.GET) {
            String fields = parameters == null ? null : parameters.getString("fields");
            result.put("id", id);
            for (String field : (fields == null ? "name" : fields).split(",")) {
                String permission = FIELD_PERMISSIONS.get(field);
                if (node.containsKey(field) && (permission == null || accessToken.getPermissions().contains(permission))) {
                    result.put(field, node.get(field));
                }
            }
        } else if (path.length == 2 && method == HttpMethod.GET) {
            List<Object> data = new ArrayList<>();
            for (String member : edges.getOrDefault(id + "/" + path[1], Collections.emptyList())) {
                data.add(new JSONObject(nodes.get(member)));
            }
            result.put("data", new JSONArray(data));
        } else if (path.length == 2 && method == HttpMethod.POST && "feed".equals(path[1])) {
            String postId = id + "_" + (++postCount);
            Map<String, Object> postNode = new LinkedHashMap<>();
            postNode.put("id", postId);
            for (Iterator<String> keys = post.keys(); keys.hasNext(); ) {
                String key = keys.next();
                postNode.put(key, post.opt(key));
            }
            nodes.put(postId, postNode);
            edges.computeIfAbsent(id + "/feed", key -> new ArrayList<>()).add(0, postId);
            result.put("id", postId);
        } else {
            return new GraphResponse(null, new FacebookRequestError("Unsupported " + method + " request: " + graphPath));
        }
        return new GraphResponse(new JSONObject(result), null);
    }
}
