/*
 * Stand-in for the open-chat client (the library cannot be had). It keeps the open-chat state in memory in place
 * of the open-chat server: terms-of-use consent, rooms by the request's "roomId" with their "name", the rooms
 * joined and the "messages" sent to them. A token the host marked expired gets the server's token-expired
 * failure, and the listener given to init hears of it. Answers come at once.
 */
package com.netease.ntunisdk.openchat;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OpenChatClient {
    /** Told of each token the server refused as expired. */
    public interface TokenListener {
        void onTokenExpired(String accessToken);
    }

    private static final OpenChatClient INST = new OpenChatClient();
    private static final String TOKEN_EXPIRED = "{\"error\":{\"code\":\"COMMONAUTH_401_0001\"},\"statusCode\":401}";
    private final Set<String> expiredTokens = new HashSet<>();
    private final Map<String, String> rooms = new LinkedHashMap<>();
    private final Map<String, Integer> joinedRooms = new HashMap<>();
    private boolean tosAgreed;
    private String appId;
    private TokenListener tokenListener;

    public static OpenChatClient getInstance() {
        return INST;
    }

    /** Host: the open-chat server no longer accepts this token. */
    public synchronized void expireToken(String accessToken) {
        expiredTokens.add(accessToken);
    }

    public synchronized void init(JSONObject params, String appId, TokenListener tokenListener) {
        this.appId = appId;
        this.tokenListener = tokenListener;
    }

    public synchronized void openChatApi(Activity activity, String methodId, String accessToken, JSONObject params,
                                         OpenChatCallback callback) throws JSONException {
        if (TextUtils.isEmpty(accessToken) || expiredTokens.contains(accessToken)) {
            if (tokenListener != null) {
                tokenListener.onTokenExpired(accessToken);
            }
            callback.onFailed(401, TOKEN_EXPIRED);
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            fail(callback, 400, "no app id");
            return;
        }
        String roomId = params.optString("roomId");
        JSONObject body = new JSONObject();
        switch (methodId) {
            case "openChatTos":
                tosAgreed = true;
                body.put("agreed", true);
                break;
            case "checkStatusOfTermsOfUser":
                body.put("agreed", tosAgreed);
                break;
            case "createOpenChatRoom":
                if (!tosAgreed) {
                    fail(callback, 403, "terms of use not agreed");
                    return;
                }
                if (rooms.containsKey(roomId)) {
                    fail(callback, 409, "room exists");
                    return;
                }
                rooms.put(roomId, params.optString("name"));
                joinedRooms.put(roomId, 0);
                body.put("roomId", roomId);
                break;
            case "checkOpenChatRoomHasCreated":
                body.put("created", rooms.containsKey(roomId));
                break;
            case "joinOpenChatRoom":
                if (!rooms.containsKey(roomId)) {
                    fail(callback, 404, "no room " + roomId);
                    return;
                }
                if (!joinedRooms.containsKey(roomId)) {
                    joinedRooms.put(roomId, 0);
                }
                body.put("roomId", roomId);
                break;
            case "checkOpenChatRoomHasJoined":
                body.put("joined", joinedRooms.containsKey(roomId));
                break;
            case "updateOpenChatRoomProfile":
            case "sendMessagesToOpenChatRoom":
                if (!joinedRooms.containsKey(roomId)) {
                    fail(callback, 403, "not a member of " + roomId);
                    return;
                }
                if (methodId.equals("updateOpenChatRoomProfile")) {
                    rooms.put(roomId, params.optString("name"));
                } else {
                    JSONArray messages = params.optJSONArray("messages");
                    joinedRooms.put(roomId, joinedRooms.get(roomId) + (messages == null ? 0 : messages.length()));
                }
                body.put("roomId", roomId).put("name", rooms.get(roomId)).put("messages", joinedRooms.get(roomId));
                break;
            case "getOpenChatRooms":
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> room : rooms.entrySet()) {
                    list.put(new JSONObject().put("roomId", room.getKey()).put("name", room.getValue())
                            .put("joined", joinedRooms.containsKey(room.getKey())));
                }
                body.put("rooms", list);
                break;
            default:
                fail(callback, 400, "unknown method " + methodId);
                return;
        }
        callback.onSuccess(body.toString());
    }

    private static void fail(OpenChatCallback callback, int statusCode, String message) throws JSONException {
        callback.onFailed(statusCode, new JSONObject().put("statusCode", statusCode)
                .put("error", new JSONObject().put("message", message)).toString());
    }
}
