/*
 * Stores ChatMessage objects in the MUN_SEND_MESSAGE SQLite table through greenDAO's AbstractDao,
 * using the same entity class as MCHAT_MESSAGE but a 22-column layout. createTable defines the
 * columns, with CID unique, and dropTable removes the table. bindValues fills write statements in
 * column order, updateKeyAfterInsert writes the new row id back into the entity's localTime, and
 * readKey and readEntity read the columns back from a cursor offset. The table has no
 * AUDIO_LISTENED or SUB_SYSTEM_TYPE column, so every ordinal from isForward onward is two lower
 * than in MCHAT_MESSAGE, and the bind and read indexes here follow that shorter layout.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MUN_SEND_MESSAGE".
*/
public class MUnSendMessageDao extends AbstractDao<ChatMessage, Long> {

    /**
     * Table name matching the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "MUN_SEND_MESSAGE";

    /**
     * Properties of entity ChatMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 16 line up with MCHAT_MESSAGE; _id is the only property flagged as primary
         * key.
         */
        public final static Property rowIdProperty = new Property(0, long.class, "_id", true, "_id");
        public final static Property conversatTypeProperty = new Property(1, int.class, "conversatType", false, "CONVERSAT_TYPE");
        public final static Property targetProperty = new Property(2, long.class, "target", false, "TARGET");
        public final static Property msgTypeProperty = new Property(3, int.class, "msgType", false, "MSG_TYPE");
        public final static Property sysMsgTypeProperty = new Property(4, int.class, "sysMsgType", false, "SYS_MSG_TYPE");
        public final static Property senderIdProperty = new Property(5, long.class, "senderId", false, "SENDER_ID");
        public final static Property cidProperty = new Property(6, long.class, "cid", false, "CID");
        public final static Property sequenceProperty = new Property(7, long.class, "sequence", false, "SEQUENCE");
        public final static Property statusProperty = new Property(8, int.class, "status", false, "STATUS");
        public final static Property timeStampProperty = new Property(9, long.class, "timeStamp", false, "TIME_STAMP");
        public final static Property msgBodyProperty = new Property(10, String.class, "msgBody", false, "MSG_BODY");
        public final static Property extProperty = new Property(11, String.class, "ext", false, "EXT");
        public final static Property keywordsProperty = new Property(12, String.class, "keywords", false, "KEYWORDS");
        public final static Property senderNameProperty = new Property(13, String.class, "senderName", false, "SENDER_NAME");
        public final static Property senderIconProperty = new Property(14, String.class, "senderIcon", false, "SENDER_ICON");
        public final static Property originalMsgProperty = new Property(15, String.class, "original_msg", false, "ORIGINAL_MSG");
        public final static Property themeStyleProperty = new Property(16, int.class, "themeStyle", false, "THEME_STYLE");
        /**
         * From here the ordinals shift: isForward is 17 rather than 19, because the two columns
         * present in MCHAT_MESSAGE are absent here.
         */
        public final static Property isForwardProperty = new Property(17, int.class, "isForward", false, "IS_FORWARD");
        public final static Property msgLockTypeProperty = new Property(18, int.class, "msgLockType", false, "MSG_LOCK_TYPE");
        public final static Property exchangeWordProperty = new Property(19, String.class, "exchangeWord", false, "EXCHANGE_WORD");
        public final static Property comnExtProperty = new Property(20, String.class, "comnExt", false, "COMN_EXT");
        public final static Property sceneTypeProperty = new Property(21, int.class, "sceneType", false, "SCENE_TYPE");
    }


    /**
     * Passes the table configuration and owning session up to AbstractDao; no other state is held.
     */
    public MUnSendMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as it is; with false, creating it a
        // second time throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CID carries a column-level UNIQUE constraint, so a plain insert of a second row with the
        // same CID fails; no separate index is created here.
        db.execSQL("CREATE TABLE " + constraint + "\"MUN_SEND_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: rowId
                "\"CONVERSAT_TYPE\" INTEGER NOT NULL ," + // 1: conversatType
                "\"TARGET\" INTEGER NOT NULL ," + // 2: target
                "\"MSG_TYPE\" INTEGER NOT NULL ," + // 3: msgType
                "\"SYS_MSG_TYPE\" INTEGER NOT NULL ," + // 4: sysMsgType
                "\"SENDER_ID\" INTEGER NOT NULL ," + // 5: senderId
                "\"CID\" INTEGER NOT NULL UNIQUE," + // 6: cid
                "\"SEQUENCE\" INTEGER NOT NULL ," + // 7: sequence
                "\"STATUS\" INTEGER NOT NULL ," + // 8: status
                "\"TIME_STAMP\" INTEGER NOT NULL ," + // 9: timeStamp
                "\"MSG_BODY\" TEXT," + // 10: msgBody
                "\"EXT\" TEXT," + // 11: ext
                "\"KEYWORDS\" TEXT," + // 12: keywords
                "\"SENDER_NAME\" TEXT," + // 13: senderName
                "\"SENDER_ICON\" TEXT," + // 14: senderIcon
                "\"ORIGINAL_MSG\" TEXT," + // 15: original_msg
                "\"THEME_STYLE\" INTEGER NOT NULL ," + // 16: themeStyle
                "\"IS_FORWARD\" INTEGER NOT NULL ," + // 17: isForward
                "\"MSG_LOCK_TYPE\" INTEGER NOT NULL ," + // 18: msgLockType
                "\"EXCHANGE_WORD\" TEXT," + // 19: exchangeWord
                "\"COMN_EXT\" TEXT," + // 20: comnExt
                "\"SCENE_TYPE\" INTEGER NOT NULL );"); // 21: sceneType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MUN_SEND_MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatMessage entity) {
        // Resets all parameters to NULL so that every value skipped below is stored as NULL and
        // nothing carries over from the previous entity bound to this statement.
        stmt.clearBindings();
 
        // Zero means the entity has no row yet: _id is left NULL and SQLite assigns the next
        // AUTOINCREMENT id, later copied back by updateKeyAfterInsert; a nonzero value is bound as
        // the key.
        if (entity.getLocalTime() != 0) {
            stmt.bindLong(1, entity.getLocalTime());
        }
        // Each parameter index is the column ordinal plus one; targetId, ordinal 2, binds at 3.
        stmt.bindLong(2, entity.getConversationType());
        stmt.bindLong(3, entity.getTargetId());
        stmt.bindLong(4, entity.getMessageType());
        stmt.bindLong(5, entity.getSysMsgType());
        stmt.bindLong(6, entity.getSenderId());
        stmt.bindLong(7, entity.getChatId());
        stmt.bindLong(8, entity.getSequence());
        stmt.bindLong(9, entity.getStatus());
        stmt.bindLong(10, entity.getTimestamp());
 
        // Null text fields are skipped and so stay NULL, which readEntity turns back into null.
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(11, body);
        }
 
        String ext = entity.getExt();
        if (ext != null) {
            stmt.bindString(12, ext);
        }
 
        String keywords = entity.getKeywords();
        if (keywords != null) {
            stmt.bindString(13, keywords);
        }
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(14, senderName);
        }
 
        String senderIcon = entity.getSenderIcon();
        if (senderIcon != null) {
            stmt.bindString(15, senderIcon);
        }
 
        String originalMessage = entity.getOriginalMessage();
        if (originalMessage != null) {
            stmt.bindString(16, originalMessage);
        }
        // After themeStyle the binds move straight to isForward at 18; audioListened and
        // subSystemType are not written to this table.
        stmt.bindLong(17, entity.getThemeStyle());
        stmt.bindLong(18, entity.getIsForward());
        stmt.bindLong(19, entity.getMsgLockType());

        String exchangeWord = entity.getExchangeWord();
        if (exchangeWord != null) {
            stmt.bindString(20, exchangeWord);
        }

        String commonExt = entity.getCommonExt();
        if (commonExt != null) {
            stmt.bindString(21, commonExt);
        }
        // sceneType, ordinal 21, binds at 22, the last parameter.
        stmt.bindLong(22, entity.getSceneType());
    }

    /**
     * Mirrors the DatabaseStatement variant for a raw Android statement; any change to one must be
     * made to the other at the same positions.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatMessage entity) {
        stmt.clearBindings();
 
        if (entity.getLocalTime() != 0) {
            stmt.bindLong(1, entity.getLocalTime());
        }
        stmt.bindLong(2, entity.getConversationType());
        stmt.bindLong(3, entity.getTargetId());
        stmt.bindLong(4, entity.getMessageType());
        stmt.bindLong(5, entity.getSysMsgType());
        stmt.bindLong(6, entity.getSenderId());
        stmt.bindLong(7, entity.getChatId());
        stmt.bindLong(8, entity.getSequence());
        stmt.bindLong(9, entity.getStatus());
        stmt.bindLong(10, entity.getTimestamp());
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(11, body);
        }
 
        String ext = entity.getExt();
        if (ext != null) {
            stmt.bindString(12, ext);
        }
 
        String keywords = entity.getKeywords();
        if (keywords != null) {
            stmt.bindString(13, keywords);
        }
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(14, senderName);
        }
 
        String senderIcon = entity.getSenderIcon();
        if (senderIcon != null) {
            stmt.bindString(15, senderIcon);
        }
 
        String originalMessage = entity.getOriginalMessage();
        if (originalMessage != null) {
            stmt.bindString(16, originalMessage);
        }
        stmt.bindLong(17, entity.getThemeStyle());
        stmt.bindLong(18, entity.getIsForward());
        stmt.bindLong(19, entity.getMsgLockType());

        String exchangeWord = entity.getExchangeWord();
        if (exchangeWord != null) {
            stmt.bindString(20, exchangeWord);
        }

        String commonExt = entity.getCommonExt();
        if (commonExt != null) {
            stmt.bindString(21, commonExt);
        }
        stmt.bindLong(22, entity.getSceneType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of this entity's block.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatMessage readEntity(Cursor cursor, int offset) {
        // Creates a new entity from 22 consecutive columns starting at offset, through a
        // 22-argument ChatMessage constructor that has no audioListened or subSystemType
        // parameter; with offset 0 sceneType comes from column 21, with offset 3 from column 24.
        ChatMessage entity = new ChatMessage( //
            cursor.getLong(offset + 0), // rowId
            cursor.getInt(offset + 1), // conversatType
            cursor.getLong(offset + 2), // target
            cursor.getInt(offset + 3), // msgType
            cursor.getInt(offset + 4), // sysMsgType
            cursor.getLong(offset + 5), // senderId
            cursor.getLong(offset + 6), // cid
            cursor.getLong(offset + 7), // sequence
            cursor.getInt(offset + 8), // status
            cursor.getLong(offset + 9), // timeStamp
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // msgBody
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // ext
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // keywords
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // senderName
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // senderIcon
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // original_msg
            cursor.getInt(offset + 16), // themeStyle
            cursor.getInt(offset + 17), // isForward
            cursor.getInt(offset + 18), // msgLockType
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // exchangeWord
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // comnExt
            cursor.getInt(offset + 21) // sceneType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatMessage entity, int offset) {
        // Overwrites an existing entity's fields from the cursor; audioListened and subSystemType
        // are not touched, so they keep whatever the entity held before.
        entity.setLocalTime(cursor.getLong(offset + 0));
        entity.setConversationType(cursor.getInt(offset + 1));
        entity.setTargetId(cursor.getLong(offset + 2));
        entity.setMessageType(cursor.getInt(offset + 3));
        entity.setSysMsgType(cursor.getInt(offset + 4));
        entity.setSenderId(cursor.getLong(offset + 5));
        entity.setChatId(cursor.getLong(offset + 6));
        entity.setSequence(cursor.getLong(offset + 7));
        entity.setStatus(cursor.getInt(offset + 8));
        entity.setTimestamp(cursor.getLong(offset + 9));
        entity.setBody(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setExt(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setKeywords(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSenderName(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSenderIcon(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setOriginalMessage(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setThemeStyle(cursor.getInt(offset + 16));
        // isForward reads ordinal 17 here; index 19 in this layout is EXCHANGE_WORD.
        entity.setIsForward(cursor.getInt(offset + 17));
        entity.setMsgLockType(cursor.getInt(offset + 18));
        entity.setExchangeWord(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setCommonExt(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setSceneType(cursor.getInt(offset + 21));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ChatMessage entity, long rowId) {
        // Writes the new row id into localTime so getKey then reports the stored row, and returns
        // it as the key for the base class.
        entity.setLocalTime(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatMessage entity) {
        // Null entity gives null; otherwise localTime is boxed, so an unstored entity yields 0,
        // not null.
        if(entity != null) {
            return entity.getLocalTime();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ChatMessage entity) {
        // Always throws, so any base-class path that asks whether an entity has a key fails here;
        // a nonzero localTime serves as the key test in bindValues instead.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Allows update calls on this table through the base class.
        return true;
    }
    

}
