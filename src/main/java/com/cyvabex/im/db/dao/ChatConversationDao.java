/*
 * Maps ChatConversation objects to rows of the CHAT_CONVERSATION SQLite table through greenDAO's
 * AbstractDao hooks. The static createTable and dropTable methods build or remove the table and
 * its unique index. The bindValues methods fill insert and update statements from an entity,
 * readKey and readEntity rebuild entities from cursor rows, and updateKeyAfterInsert copies the
 * generated row id back into the entity. Column position links all of these: Properties ordinal n
 * is cursor offset n and statement parameter n+1. Adding or moving a column therefore means
 * changing the CREATE TABLE text, Properties, both bindValues overloads and both readEntity
 * overloads together.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The key type is Long, but the entity stores its id as a primitive read through
 * getConversationId, which is compared with 0 below.
 */
public class ChatConversationDao extends AbstractDao<ChatConversation, Long> {

    /**
     * Holds the same name that appears quoted inside the SQL strings of createTable and dropTable.
     */
    public static final String TABLENAME = "CHAT_CONVERSATION";

    /**
     * Properties of entity ChatConversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, property name, primary-key flag and column
         * name. The ordinal must equal the column's cursor offset, and id is the only entry
         * flagged as primary key.
         */
        public final static Property id = new Property(0, long.class, "_id", true, "_id");
        public final static Property conversatType = new Property(1, int.class, "conversatType", false, "CONVERSAT_TYPE");
        public final static Property target = new Property(2, long.class, "target", false, "TARGET");
        public final static Property msgType = new Property(3, int.class, "msgType", false, "MSG_TYPE");
        public final static Property timeStamp = new Property(4, long.class, "timeStamp", false, "TIME_STAMP");
        public final static Property unreadMsgCnt = new Property(5, int.class, "unreadMsgCnt", false, "UNREAD_MSG_CNT");
        public final static Property maxMsgSeq = new Property(6, long.class, "maxMsgSeq", false, "MAX_MSG_SEQ");
        public final static Property myReadMsgSeq = new Property(7, long.class, "myReadMsgSeq", false, "MY_READ_MSG_SEQ");
        public final static Property peerReadMsgSeq = new Property(8, long.class, "peerReadMsgSeq", false, "PEER_READ_MSG_SEQ");
        public final static Property isDraft = new Property(9, int.class, "isDraft", false, "IS_DRAFT");

        public final static Property setTopStatus = new Property(10, int.class, "setTopStatus", false, "SET_TOP_STATUS");
        public final static Property setTopTime = new Property(11, long.class, "setTopTime", false, "SET_TOP_TIME");
        public final static Property muteStatus = new Property(12, int.class, "mute_status", false, "MUTE_STATUS");
        public final static Property atMentioned = new Property(13, int.class, "atMentioned", false, "AT_MENTIONED");
        public final static Property lastMessageJson = new Property(14, String.class, "lastMessageJson", false, "LAST_MESSAGE_JSON");

        public final static Property name = new Property(15, String.class, "name", false, "NAME");
        public final static Property iconUrl = new Property(16, String.class, "iconUrl", false, "ICON_URL");

        public final static Property subject = new Property(17, String.class, "subject", false, "SUBJECT");
        public final static Property sendStatus = new Property(18, int.class, "sendStatus", false, "SEND_STATUS");

        public final static Property forceTip = new Property(19, int.class, "forceTip", false, "FORCE_TIP");
        public final static Property subChatTypeId = new Property(20, long.class, "subChatTypeId", false, "SUB_CHAT_TYPE_ID");
        public final static Property subTimestamp = new Property(21, long.class, "subTimestamp", false, "SUB_TIMESTAMP");
        public final static Property activeUrl = new Property(22, String.class, "activeUrl", false, "ACTIVE_URL");
        public final static Property comnExt = new Property(23, String.class, "comnExt", false, "COMN_EXT");
        public final static Property sceneType = new Property(24, int.class, "sceneType", false, "SCENE_TYPE");
    }

    /**
     * The config carries the table and column metadata that the base class uses to build its
     * cached statements, and the session is handed to the base class unchanged.
     */
    public ChatConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes into both the table and the index statements, so with ifNotExists
        // true a second call leaves an existing table and index untouched instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The TEXT columns are the only nullable ones, which matches bindValues skipping null
        // strings. Every numeric column is NOT NULL and always receives a bound value.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_CONVERSATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"CONVERSAT_TYPE\" INTEGER NOT NULL ," + // 1: conversatType
                "\"TARGET\" INTEGER NOT NULL ," + // 2: target
                "\"MSG_TYPE\" INTEGER NOT NULL ," + // 3: msgType
                "\"TIME_STAMP\" REAL NOT NULL ," + // 4: timeStamp
                "\"UNREAD_MSG_CNT\" INTEGER NOT NULL ," + // 5: unreadMsgCnt
                "\"MAX_MSG_SEQ\" INTEGER NOT NULL ," + // 6: maxMsgSeq
                "\"MY_READ_MSG_SEQ\" INTEGER NOT NULL ," + // 7: myReadMsgSeq
                "\"PEER_READ_MSG_SEQ\" INTEGER NOT NULL ," + // 8: peerReadMsgSeq
                "\"IS_DRAFT\" INTEGER NOT NULL ," + // 9: isDraft
                "\"SET_TOP_STATUS\" INTEGER NOT NULL ," + // 10: setTopStatus
                "\"SET_TOP_TIME\" REAL NOT NULL ," + // 11: setTopTime
                "\"MUTE_STATUS\" INTEGER NOT NULL ," + // 12: muteStatus
                "\"AT_MENTIONED\" INTEGER NOT NULL ," + // 13: atMentioned
                "\"LAST_MESSAGE_JSON\" TEXT," + // 14: lastMessageJson
                "\"NAME\" TEXT," + // 15: name
                "\"ICON_URL\" TEXT," + // 16: iconUrl
                "\"SUBJECT\" TEXT," + // 17: subject
                "\"SEND_STATUS\" INTEGER NOT NULL ," + // 18: sendStatus
                "\"FORCE_TIP\" INTEGER NOT NULL ," + // 19: forceTip
                "\"SUB_CHAT_TYPE_ID\" INTEGER NOT NULL ," + // 20: subChatTypeId
                "\"SUB_TIMESTAMP\" INTEGER NOT NULL ," + // 21: subTimestamp
                "\"ACTIVE_URL\" TEXT," + // 22: activeUrl
                "\"COMN_EXT\" TEXT," + // 23: comnExt
                "\"SCENE_TYPE\" INTEGER NOT NULL );"); // 24: sceneType
        // A row whose CONVERSAT_TYPE, TARGET and SUB_CHAT_TYPE_ID all equal those of an existing
        // row breaks this index. For example, a plain insert of type 1, target 42, sub id 0 fails
        // if that triple is already stored.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CHAT_CONVERSATION_CONVERSAT_TYPE_TARGET_SUB_CHAT_TYPE_ID ON \"CHAT_CONVERSATION\" (\"CONVERSAT_TYPE\" ASC,\"TARGET\" ASC,\"SUB_CHAT_TYPE_ID\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes execSQL throw. SQLite drops
        // the table's index along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_CONVERSATION\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatConversation entity) {
        // The statement is reused across entities. Clearing first ensures that a null string
        // skipped below becomes NULL rather than keeping the previous entity's value.
        stmt.clearBindings();

        // An id of 0 means no id yet. Parameter 1 then stays NULL, so SQLite assigns the next
        // AUTOINCREMENT rowid, and an entity can never be stored under id 0 itself.
        if (entity.getConversationId() != 0) {
            stmt.bindLong(1, entity.getConversationId());
        }
        // Each parameter index is one more than the column's Properties ordinal. The getters are
        // called in the same order as the setters in the reusing readEntity, so each entity field
        // goes to one fixed column.
        stmt.bindLong(2, entity.getConversationType());
        stmt.bindLong(3, entity.getTargetId());
        stmt.bindLong(4, entity.getSendState());
        stmt.bindLong(5, entity.getLastReadTime());
        stmt.bindLong(6, entity.getDraftState());
        stmt.bindLong(7, entity.getMaxMsgSeq());
        stmt.bindLong(8, entity.getMyReadMsgSeq());
        stmt.bindLong(9, entity.getTopTime());
        stmt.bindLong(10, entity.getUnreadCount());
        stmt.bindLong(11, entity.getTopLevel());
        stmt.bindLong(12, entity.getAtTime());
        stmt.bindLong(13, entity.getNotifyMode());
        stmt.bindLong(14, entity.getVisibility());

        // Each nullable string is bound only when present, and a null leaves its column NULL.
        // readEntity turns NULL back into null, so null survives a save and load.
        String draft = entity.getDraft();
        if (draft != null) {
            stmt.bindString(15, draft);
        }

        String sourceName = entity.getSourceName();
        if (sourceName != null) {
            stmt.bindString(16, sourceName);
        }

        String headImage = entity.getHeadImage();
        if (headImage != null) {
            stmt.bindString(17, headImage);
        }

        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(18, extra);
        }
        // Parameters 19 to 22 are numeric NOT NULL columns, so they are bound every time, even
        // when the value is 0.
        stmt.bindLong(19, entity.getStateFlag());
        stmt.bindLong(20, entity.getSortWeight());
        stmt.bindLong(21, entity.getMsgTimestamp());
        stmt.bindLong(22, entity.getLastActive());
        String activeUrl = entity.getRemark();
        if (activeUrl != null) {
            stmt.bindString(23, activeUrl);
        }
        String comnExt = entity.getAlias();
        if (comnExt != null) {
            stmt.bindString(24, comnExt);
        }
        // Parameter 25 is the last column. Binding past it would fail because the statement has 25
        // placeholders.
        stmt.bindLong(25, entity.getPushMode());
    }

    /**
     * Repeats the same binding sequence for Android's SQLiteStatement. greenDAO chooses which
     * overload to call, so the two must stay identical or rows would differ depending on the
     * statement type.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatConversation entity) {
        stmt.clearBindings();

        if (entity.getConversationId() != 0) {
            stmt.bindLong(1, entity.getConversationId());
        }
        stmt.bindLong(2, entity.getConversationType());
        stmt.bindLong(3, entity.getTargetId());
        stmt.bindLong(4, entity.getSendState());
        stmt.bindLong(5, entity.getLastReadTime());
        stmt.bindLong(6, entity.getDraftState());
        stmt.bindLong(7, entity.getMaxMsgSeq());
        stmt.bindLong(8, entity.getMyReadMsgSeq());
        stmt.bindLong(9, entity.getTopTime());
        stmt.bindLong(10, entity.getUnreadCount());
        stmt.bindLong(11, entity.getTopLevel());
        stmt.bindLong(12, entity.getAtTime());
        stmt.bindLong(13, entity.getNotifyMode());
        stmt.bindLong(14, entity.getVisibility());

        String draft = entity.getDraft();
        if (draft != null) {
            stmt.bindString(15, draft);
        }

        String sourceName = entity.getSourceName();
        if (sourceName != null) {
            stmt.bindString(16, sourceName);
        }

        String headImage = entity.getHeadImage();
        if (headImage != null) {
            stmt.bindString(17, headImage);
        }

        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(18, extra);
        }
        stmt.bindLong(19, entity.getStateFlag());
        stmt.bindLong(20, entity.getSortWeight());
        stmt.bindLong(21, entity.getMsgTimestamp());
        stmt.bindLong(22, entity.getLastActive());
        String activeUrl = entity.getRemark();
        if (activeUrl != null) {
            stmt.bindString(23, activeUrl);
        }
        String comnExt = entity.getAlias();
        if (comnExt != null) {
            stmt.bindString(24, comnExt);
        }
        stmt.bindLong(25, entity.getPushMode());
    }

    /**
     * The key is always the first column of this entity's block. The offset lets this entity's
     * columns start after another entity's columns in a joined row.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public ChatConversation readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow column order 0 to 24, so they must match the parameter
        // order of the entity's all-fields constructor exactly.
        ChatConversation entity = new ChatConversation(//
                cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // conversatType
                cursor.getLong(offset + 2), // target
                cursor.getInt(offset + 3), // msgType
                cursor.getLong(offset + 4), // timeStamp
                cursor.getInt(offset + 5), // unreadMsgCnt
                cursor.getLong(offset + 6), // maxMsgSeq
                cursor.getLong(offset + 7), // myReadMsgSeq
                cursor.getLong(offset + 8), // peerReadMsgSeq
                cursor.getInt(offset + 9), // isDraft
                cursor.getInt(offset + 10), // setTopStatus
                cursor.getLong(offset + 11), // setTopTime
                cursor.getInt(offset + 12), // muteStatus
                cursor.getInt(offset + 13), // atMentioned
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // lastMessageJson
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // name
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // iconUrl
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // subject
                cursor.getInt(offset + 18), // sendStatus
                cursor.getInt(offset + 19),// forceTip
                cursor.getLong(offset + 20), // subChatTypeId
                cursor.getLong(offset + 21), // subTimestamp
                cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22),// activeUrl
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23),// comnExt
                cursor.getInt(offset + 24)// sceneType
        );
        // A fresh instance is returned on each call. The base class may keep it in its identity
        // scope under the key from readKey.
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, ChatConversation entity, int offset) {
        // Overwrites every field of an existing instance from the row, for example when reloading
        // an object already in memory. Each setter takes the same offset as the matching argument
        // in the other readEntity.
        entity.setConversationId(cursor.getLong(offset + 0));
        entity.setConversationType(cursor.getInt(offset + 1));
        entity.setTargetId(cursor.getLong(offset + 2));
        entity.setSendState(cursor.getInt(offset + 3));
        entity.setLastReadTime(cursor.getLong(offset + 4));
        entity.setDraftState(cursor.getInt(offset + 5));
        entity.setMaxMsgSeq(cursor.getLong(offset + 6));
        entity.setMyReadMsgSeq(cursor.getLong(offset + 7));
        entity.setTopTime(cursor.getLong(offset + 8));
        entity.setUnreadCount(cursor.getInt(offset + 9));
        entity.setTopLevel(cursor.getInt(offset + 10));
        entity.setAtTime(cursor.getLong(offset + 11));
        entity.setNotifyMode(cursor.getInt(offset + 12));
        entity.setVisibility(cursor.getInt(offset + 13));
        entity.setDraft(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSourceName(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setHeadImage(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setExtra(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setStateFlag(cursor.getInt(offset + 18));
        entity.setSortWeight(cursor.getInt(offset + 19));
        entity.setMsgTimestamp(cursor.getLong(offset + 20));
        entity.setLastActive(cursor.getLong(offset + 21));
        entity.setRemark(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setAlias(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setPushMode(cursor.getInt(offset + 24));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(ChatConversation entity, long rowId) {
        // Stores SQLite's rowid as the entity id so that later updates or deletes by key hit this
        // row. The first insert into an empty table gets rowid 1.
        entity.setConversationId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ChatConversation entity) {
        // A null entity yields a null key instead of a NullPointerException. Otherwise the
        // primitive id is boxed, so an unsaved entity returns 0 rather than null.
        if (entity != null) {
            return entity.getConversationId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ChatConversation entity) {
        // The key is a primitive long, so a missing key cannot be told apart from 0.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base class that instances of this entity may be updated and
        // refreshed in place.
        return true;
    }

}
