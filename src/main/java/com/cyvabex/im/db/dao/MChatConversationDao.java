/*
 * Maps ChatConversation objects to rows of the MCHAT_CONVERSATION SQLite table for greenDAO's
 * AbstractDao, keyed by the long _id column. createTable builds the table with 25 columns and a
 * unique index that allows one row per combination of conversation type, target and sub-chat type.
 * The bindValues overloads turn entity getters into statement parameters for inserts and updates,
 * and the readEntity methods turn cursor columns back into an entity, either a new one or a reused
 * one. After an insert, updateKeyAfterInsert stores the assigned row id on the entity so getKey
 * finds it for later updates and deletes.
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

public class MChatConversationDao extends AbstractDao<ChatConversation, Long> {

    public static final String TABLENAME = "MCHAT_CONVERSATION";

    /**
     * For each property, ordinal n is both the cursor column offset + n and the bind parameter n +
     * 1; e.g. subChatTypeId, ordinal 20, is read at offset + 20 and bound at parameter 21.
     */
    public static class Properties {
        public static final Property id = new Property(0, long.class, "_id", true, "_id");
        public static final Property conversationType = new Property(1, int.class, "conversatType", false, "CONVERSAT_TYPE");
        public static final Property target = new Property(2, long.class, "target", false, "TARGET");
        public static final Property msgType = new Property(3, int.class, "msgType", false, "MSG_TYPE");
        public static final Property timeStamp = new Property(4, long.class, "timeStamp", false, "TIME_STAMP");
        public static final Property unreadMsgCnt = new Property(5, int.class, "unreadMsgCnt", false, "UNREAD_MSG_CNT");
        public static final Property maxMsgSeq = new Property(6, long.class, "maxMsgSeq", false, "MAX_MSG_SEQ");
        public static final Property myReadMsgSeq = new Property(7, long.class, "myReadMsgSeq", false, "MY_READ_MSG_SEQ");
        public static final Property peerReadMsgSeq = new Property(8, long.class, "peerReadMsgSeq", false, "PEER_READ_MSG_SEQ");
        public static final Property isDraft = new Property(9, int.class, "isDraft", false, "IS_DRAFT");
        public static final Property setTopStatus =  new Property(10, int.class, "setTopStatus", false, "SET_TOP_STATUS");
        public static final Property setTopTime = new Property(11, long.class, "setTopTime",  false, "SET_TOP_TIME");
        public static final Property muteStatus = new Property(12, int.class, "mute_status",  false, "MUTE_STATUS");
        public static final Property atMentioned = new Property(13, int.class, "atMentioned",  false, "AT_MENTIONED");
        public static final Property lastMessageJson = new Property(14, String.class, "lastMessageJson", false, "LAST_MESSAGE_JSON");
        public static final Property name =  new Property(15, String.class, "name", false, "NAME");
        public static final Property iconUrl =  new Property(16, String.class, "iconUrl", false, "ICON_URL");
        public static final Property subject =  new Property(17, String.class, "subject", false, "SUBJECT");
        public static final Property sendStatus = new Property(18, int.class, "sendStatus", false, "SEND_STATUS");
        public static final Property forceTip = new Property(19, int.class, "forceTip", false, "FORCE_TIP");
        public static final Property subChatTypeId = new Property(20, long.class, "subChatTypeId", false, "SUB_CHAT_TYPE_ID");
        public static final Property subTimestamp = new Property(21, long.class, "subTimestamp", false, "SUB_TIMESTAMP");
        public static final Property activeUrl = new Property(22, String.class, "activeUrl", false, "ACTIVE_URL");
        public static final Property  comnExt =  new Property(23, String.class, "comnExt", false, "COMN_EXT");
        public static final Property sceneType =  new Property(24, int.class, "sceneType", false, "SCENE_TYPE");
    };

    public MChatConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, both the table and the index statement get IF NOT EXISTS, so
        // repeating this on an existing schema does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id and the six TEXT columns is NOT NULL, which is why bindValues
        // binds those values without any null check.
        db.execSQL("CREATE TABLE " + constraint + "\"MCHAT_CONVERSATION\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: _id
                "\"CONVERSAT_TYPE\" INTEGER NOT NULL ," + // 1: conversationType
                "\"TARGET\" INTEGER NOT NULL ," + // 2: target
                "\"MSG_TYPE\" INTEGER NOT NULL ," + // 3: msgType
                "\"TIME_STAMP\" REAL NOT NULL ," + // 4: timeStamp
                "\"UNREAD_MSG_CNT\" INTEGER NOT NULL ,"+ // 5: unReadMsgCnt
                "\"MAX_MSG_SEQ\" INTEGER NOT NULL ,"+  // 6: maxMsgSeq
                "\"MY_READ_MSG_SEQ\" INTEGER NOT NULL ,"+  // 7 myReadMsgSeq
                "\"PEER_READ_MSG_SEQ\" INTEGER NOT NULL ,"+  // 8 peerReadMsgSeq
                "\"IS_DRAFT\" INTEGER NOT NULL ,"+  // 9 isDraft
                "\"SET_TOP_STATUS\" INTEGER NOT NULL ,"+ //10 set to top status
                "\"SET_TOP_TIME\" REAL NOT NULL ," +// 11: setTopTime
                "\"MUTE_STATUS\" INTEGER NOT NULL ," +// 12: muteStatus
                "\"AT_MENTIONED\" INTEGER NOT NULL ," +// 13: atMentioned
                "\"LAST_MESSAGE_JSON\" TEXT,"+  // 14 lastMessageJson
                "\"NAME\" TEXT,"+   //15 name
                "\"ICON_URL\" TEXT,"+    // 16 iconUrl
                "\"SUBJECT\" TEXT,"+    // 17 subject
                "\"SEND_STATUS\" INTEGER NOT NULL ," +
                "\"FORCE_TIP\" INTEGER NOT NULL ," +
                "\"SUB_CHAT_TYPE_ID\" INTEGER NOT NULL ," +
                "\"SUB_TIMESTAMP\" INTEGER NOT NULL ," +
                "\"ACTIVE_URL\" TEXT," +
                "\"COMN_EXT\" TEXT," +
                "\"SCENE_TYPE\" INTEGER NOT NULL );"); // 24: sceneType
        // Allows at most one conversation per (CONVERSAT_TYPE, TARGET, SUB_CHAT_TYPE_ID) triple.
        // Inserting a second row with, say, type 1, target 1001 and sub type 0 fails on a plain
        // insert, and with insertOrReplace it replaces the old row. All three columns are NOT
        // NULL, so SQLite's rule that NULLs never collide in a unique index cannot let duplicates
        // through here.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_MCHAT_CONVERSATION_CONVERSAT_TYPE_TARGET_SUB_CHAT_TYPE_ID " +
                "ON \"MCHAT_CONVERSATION\"" +
                " (\"CONVERSAT_TYPE\" ASC,\"TARGET\" ASC,\"SUB_CHAT_TYPE_ID\" ASC);"); // Add Unique
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error; SQLite drops the
        // unique index along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MCHAT_CONVERSATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatConversation entity) {
        // Statements are reused across entities, so clearing first keeps a null text field from
        // inheriting the previous entity's value; any parameter left unbound goes in as NULL.
        stmt.clearBindings();

        // An id of 0 marks an unsaved conversation. Leaving parameter 1 NULL lets AUTOINCREMENT
        // choose the id, e.g. 8 if the largest id used so far is 7, and updateKeyAfterInsert
        // writes it back.
        if (entity.getConversationId() != 0L) {
            stmt.bindLong(1, entity.getConversationId());
        }
 
        // Parameters 2 to 14 take primitive getters bound straight to NOT NULL columns in ordinal
        // order: parameter n fills the column of ordinal n - 1, e.g. parameter 4 fills MSG_TYPE
        // and parameter 10 fills IS_DRAFT.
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

        // The TEXT columns of ordinals 14 to 17 accept NULL, so a null getter result leaves the
        // cleared parameter NULL instead of being bound.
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

        // Parameters 19 to 22 fill SEND_STATUS, FORCE_TIP, SUB_CHAT_TYPE_ID and SUB_TIMESTAMP.
        // Parameter 21 is the third column of the unique index, so changing its value changes
        // which conversation slot the row occupies.
        stmt.bindLong(19, entity.getStateFlag());
        stmt.bindLong(20, entity.getSortWeight());
        stmt.bindLong(21, entity.getMsgTimestamp());
        stmt.bindLong(22, entity.getLastActive());
        // ACTIVE_URL and COMN_EXT, parameters 23 and 24, are nullable TEXT columns and follow the
        // same skip-on-null rule.
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(23, remark);
        }
        
        String alias = entity.getAlias();
        if (alias!= null) {
            stmt.bindString(24, alias);
        }

        // SCENE_TYPE, the last column, is NOT NULL and is always bound.
        stmt.bindLong(25, entity.getPushMode());

   }

    /**
     * Same binding as the DatabaseStatement overload, written against Android's SQLiteStatement.
     * The two must fill identical parameter indices, or a row's contents would depend on which
     * statement type greenDAO uses.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatConversation entity) {
        stmt.clearBindings();

        if (entity.getConversationId() != 0L) {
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

        String extra= entity.getExtra();
        if (extra!= null) {
            stmt.bindString(18, extra);
        }

        stmt.bindLong(19, entity.getStateFlag());
        stmt.bindLong(20, entity.getSortWeight());
        stmt.bindLong(21, entity.getMsgTimestamp());
        stmt.bindLong(22, entity.getLastActive());
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(23, remark);
        }
        
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(24, alias);
        }

        stmt.bindLong(25, entity.getPushMode());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The primary key is the first column of the entity's block in the cursor; offset shifts
        // it when this entity's columns start later, as in joined queries.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatConversation readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order 0 to 24. Only the six TEXT columns go through
        // isNull, because the primitive getters cannot carry null and the schema rules out NULL
        // for the other columns.
        ChatConversation entity = new ChatConversation(
            cursor.getLong(offset + 0), // rowId
            cursor.getInt(offset + 1), // conversationType
            cursor.getLong(offset + 2), // target 
            cursor.getInt(offset + 3), // msgTYpe
            cursor.getLong(offset + 4), // timeStamp 
            cursor.getInt(offset + 5), // unReadMsgCnt
            cursor.getLong(offset + 6), // maxMsgSeq
            cursor.getLong(offset + 7), // myReadMsgSeq
            cursor.getLong(offset + 8), // peerReadMsgSeq
            cursor.getInt(offset + 9), // isDraft
            cursor.getInt(offset + 10), // setTopStatus
            cursor.getLong(offset + 11), // setTopTime
            cursor.getInt(offset + 12), // muteStatus
            cursor.getInt(offset + 13), // at mentioned
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), //  lastMessageJson
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), //  name
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), //  iconUrl
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // subject
            cursor.getInt(offset + 18), // sendStatus
            cursor.getInt(offset + 19), // forceTip
            cursor.getLong(offset + 20), // subChatTypeId
            cursor.getLong(offset + 21), // subTimestamp
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // activeUrl
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // comnExt
            cursor.getInt(offset + 24) // sceneType
        );
        return entity;
    }

         
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatConversation entity, int offset) {
        // Refreshes an existing instance in place from the same 25-column layout. Each setter
        // reads the column that bindValues fills from the matching getter; e.g. setSendState reads
        // offset + 3, the column that bindValues fills from getSendState at parameter 4. Any
        // reordering must change both sides together.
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

    @Override
    protected final Long updateKeyAfterInsert(ChatConversation person, long rowId) {
        // greenDAO calls this after an insert with the id SQLite assigned; storing it on the
        // entity makes later update and delete calls target that row instead of inserting again.
        person.setConversationId(rowId);
        return rowId;
    }
  
    @Override
    public Long getKey(ChatConversation entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getConversationId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ChatConversation entity) {
        // Always throws UnsupportedOperationException; getKey is the accessor for the key.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO's update methods rewrite existing conversation rows in
        // place.
        return true;
    }
    
}
