/*
 * Carries the mention data attached to a chat message: a mention type and the list of mentioned
 * users, which Gson writes to JSON under the at_ keys.
 */
package com.cyvabex.im.chat.extra;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cyvabex.im.chat.util.MentionManager.MentionTarget;

import java.util.List;

/***
 * 普通消息附属
 */
public class AtMsg extends ExtMessage {

    @SerializedName("at_type")
    public int atType;
    @SerializedName("at_users")
    public List<AtUser> atUsers;


    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * One mentioned user; getName returns the stored userName to satisfy MentionTarget.
     */
    public static class AtUser implements MentionTarget {
        @SerializedName("at_user_id")
        public long userId;

        @SerializedName("at_user_name")
        public String userName;


        /**
         * Gson can use this no-argument constructor to rebuild an AtUser from JSON.
         */
        public AtUser() {
        }

        public AtUser(long userId, String userName) {
            this.userId = userId;
            this.userName = userName;
        }

        @Override
        public String getName() {
            return userName;
        }
    }
}
