/* Stand-in for the UniSDK framework's account record, as channels fill it and hand it to the game. */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
    private String accountId;
    private String nickname;
    private String icon;
    private String statusMessage;
    private boolean inGame;
    private int rank;
    private String remark;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setInGame(boolean inGame) {
        this.inGame = inGame;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public static String json2Str(AccountInfo info) {
        try {
            return new JSONObject().put("accountId", info.accountId).put("nickname", info.nickname)
                    .put("icon", info.icon).put("statusMessage", info.statusMessage).put("inGame", info.inGame)
                    .put("rank", info.rank).put("remark", info.remark).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public String toString() {
        return json2Str(this);
    }
}
