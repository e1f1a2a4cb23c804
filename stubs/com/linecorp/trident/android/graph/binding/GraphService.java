/*
 * Stand-in for the Trident SDK's graph service (the SDK cannot be had). It serves the profile and the friend
 * lists the host sets, pages friends by offset/limit, and keeps the messages sent to friends for the host to
 * read. Every call needs a signed-in user (AuthManager) and answers at once.
 */
package com.linecorp.trident.android.graph.binding;

import com.linecorp.trident.android.binding.AuthManager;
import com.linecorp.trident.android.binding.ResultCallback;
import com.linecorp.trident.android.binding.TridentError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphService {
    public interface ProfileCallback {
        void onResult(boolean isSuccess, UserProfile profile, TridentError error);
    }

    public interface FriendsCallback {
        void onResult(boolean isSuccess, FriendsResponse response, TridentError error);
    }

    /** One page of friends: the whole count, the page's offset and limit, and its profiles. */
    public static class FriendsResponse {
        public int m_total;
        public int m_offset;
        public int m_limit;
        public List<UserProfile> m_userProfiles;

        @Override
        public String toString() {
            return "FriendsResponse{" + m_total + ", " + m_offset + ", " + m_limit + ", " + m_userProfiles + "}";
        }
    }

    private UserProfile profile;
    private List<UserProfile> gameFriends = Collections.emptyList();
    private List<UserProfile> nonGameFriends = Collections.emptyList();
    private final List<String> sentMessages = new ArrayList<>();

    /** Host: the signed-in user's profile. */
    public synchronized void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    /** Host: the friends who play the game and those who do not. */
    public synchronized void setFriends(List<UserProfile> gameFriends, List<UserProfile> nonGameFriends) {
        this.gameFriends = new ArrayList<>(gameFriends);
        this.nonGameFriends = new ArrayList<>(nonGameFriends);
    }

    /** Host: the message JSON of each sendMessage that went out, oldest first. */
    public synchronized List<String> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    public void getProfile(ProfileCallback callback) {
        TridentError error = authError();
        UserProfile current;
        synchronized (this) {
            current = profile;
        }
        if (error == null && current == null) {
            error = new TridentError(404, "no profile");
        }
        callback.onResult(error == null, error == null ? current : null, error);
    }

    public void getGameFriends(int offset, int limit, FriendsCallback callback) {
        page(gameFriends, offset, limit, callback);
    }

    public void getNonGameFriends(int offset, int limit, FriendsCallback callback) {
        page(nonGameFriends, offset, limit, callback);
    }

    public void sendMessage(List<String> receivers, String message, ResultCallback callback) {
        TridentError error = authError();
        synchronized (this) {
            for (String receiver : receivers) {
                if (error == null && !isFriend(receiver)) {
                    error = new TridentError(404, "not a friend: " + receiver);
                }
            }
            if (error == null) {
                sentMessages.add(message);
            }
        }
        callback.onResult(error == null, error);
    }

    private void page(List<UserProfile> friends, int offset, int limit, FriendsCallback callback) {
        TridentError error = authError();
        if (error == null && (offset < 0 || limit <= 0)) {
            error = new TridentError(400, "bad page " + offset + "/" + limit);
        }
        if (error != null) {
            callback.onResult(false, null, error);
            return;
        }
        FriendsResponse response = new FriendsResponse();
        synchronized (this) {
            int size = friends.size();
            response.m_total = size;
            response.m_offset = offset;
            response.m_limit = limit;
            response.m_userProfiles = new ArrayList<>(
                    friends.subList(Math.min(offset, size), (int) Math.min((long) offset + limit, size)));
        }
        callback.onResult(true, response, null);
    }

    private boolean isFriend(String userKey) {
        for (UserProfile friend : gameFriends) {
            if (friend.getUserKey().equals(userKey)) {
                return true;
            }
        }
        for (UserProfile friend : nonGameFriends) {
            if (friend.getUserKey().equals(userKey)) {
                return true;
            }
        }
        return false;
    }

    private static TridentError authError() {
        return AuthManager.getInstance().isAuthorized() ? null : new TridentError(401, "not signed in");
    }
}
