/*
 * Maps ChatMessage objects to rows of the CHAT_MESSAGE SQLite table for the greenDAO AbstractDao
 * base class, which calls these hooks when it inserts, updates and loads rows. Writes go through
 * bindValues, which binds each entity field to a statement slot one past its column ordinal. Reads
 * go through readEntity, which pulls the same columns back from a cursor starting at a
 * caller-supplied offset. The row id column is filled from the entity's local time, and after an
 * insert the id SQLite assigns is copied back into that field. The column order in Properties,
 * createTable, both bindValues overloads and both readEntity methods must match exactly, since
 * every one of them addresses columns by position.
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
 * DAO for table "CHAT_MESSAGE".
*/
public class ChatMessageDao extends AbstractDao<ChatMessage, Long> {

    /**
     * Name of the table; createTable and dropTable spell the same name out literally instead of
     * reading this constant, so a rename has to touch all three.
     */
    public static final String TABLENAME = "CHAT_MESSAGE";

    /**
     * Properties of entity ChatMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes its column ordinal, Java type, property name, primary-key flag and
         * column name. The ordinal is the cursor offset readEntity adds and one less than the bind
         * slot, so primaryKey at ordinal 0 is bound at slot 1 and read at offset + 0.
         */
        public final static Property primaryKey = new Property(0, long.class, "_id", true, "_id");
        public final static Property conversatType = new Property(1, int.class, "conversatType", false, "CONVERSAT_TYPE");
        public final static Property target = new Property(2, long.class, "target", false, "TARGET");
        public final static Property msgType = new Property(3, int.class, "msgType", false, "MSG_TYPE");
        public final static Property sysMsgType = new Property(4, int.class, "sysMsgType", false, "SYS_MSG_TYPE");
        public final static Property senderId = new Property(5, long.class, "senderId", false, "SENDER_ID");
        public final static Property cid = new Property(6, long.class, "cid", false, "CID");
        public final static Property sequence = new Property(7, long.class, "sequence", false, "SEQUENCE");
        public final static Property status = new Property(8, int.class, "status", false, "STATUS");
        public final static Property timeStamp = new Property(9, long.class, "timeStamp", false, "TIME_STAMP");
        public final static Property msgBody = new Property(10, String.class, "msgBody", false, "MSG_BODY");
        public final static Property ext = new Property(11, String.class, "ext", false, "EXT");
        public final static Property keywords = new Property(12, String.class, "keywords", false, "KEYWORDS");
        public final static Property senderName = new Property(13, String.class, "senderName", false, "SENDER_NAME");
        public final static Property senderIcon = new Property(14, String.class, "senderIcon", false, "SENDER_ICON");
        /**
         * The property name and the column name are spelled in different styles here; the SQL uses
         * only the column name.
         */
        public final static Property originalMsg = new Property(15, String.class, "original_msg", false, "ORIGINAL_MSG");
        public final static Property themeStyle = new Property(16, int.class, "themeStyle", false, "THEME_STYLE");
        public final static Property audioListened = new Property(17, int.class, "audioListened", false, "AUDIO_LISTENED");
        public final static Property subSystemType = new Property(18, int.class, "subSystemType", false, "SUB_SYSTEM_TYPE");
        public final static Property isForward = new Property(19, int.class, "isForward", false, "IS_FORWARD");
        public final static Property msgLockType = new Property(20, int.class, "msgLockType", false, "MSG_LOCK_TYPE");
        public final static Property exchangeWord = new Property(21, String.class, "exchangeWord", false, "EXCHANGE_WORD");
        public final static Property comnExt = new Property(22, String.class, "comnExt", false, "COMN_EXT");
        public final static Property sceneType = new Property(23, int.class, "sceneType", false, "SCENE_TYPE");
    }


    /**
     * Built by the session with this table's DaoConfig, which carries the column list and the
     * statements the base class reuses across calls.
     */
    public ChatMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, both the table and its index get IF NOT EXISTS, so running this
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only the eight TEXT columns accept NULL; each INTEGER column is NOT NULL, which is why
        // bindValues binds those unconditionally. A NULL bound to the INTEGER PRIMARY KEY id makes
        // SQLite generate the next id instead of failing.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: primaryKey
                "\"CONVERSAT_TYPE\" INTEGER NOT NULL ," + // 1: conversatType
                "\"TARGET\" INTEGER NOT NULL ," + // 2: target
                "\"MSG_TYPE\" INTEGER NOT NULL ," + // 3: msgType
                "\"SYS_MSG_TYPE\" INTEGER NOT NULL ," + // 4: sysMsgType
                "\"SENDER_ID\" INTEGER NOT NULL ," + // 5: senderId
                "\"CID\" INTEGER NOT NULL ," + // 6: cid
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
                "\"AUDIO_LISTENED\" INTEGER NOT NULL ," + // 17: audioListened
                "\"SUB_SYSTEM_TYPE\" INTEGER NOT NULL ," + // 18: subSystemType
                "\"IS_FORWARD\" INTEGER NOT NULL ," + // 19: isForward
                "\"MSG_LOCK_TYPE\" INTEGER NOT NULL ," + // 20: msgLockType
                "\"EXCHANGE_WORD\" TEXT," + // 21: exchangeWord
                "\"COMN_EXT\" TEXT," + // 22: comnExt
                "\"SCENE_TYPE\" INTEGER NOT NULL );"); // 23: sceneType
        // No two rows may share the same conversation type, target and sequence: with a row for
        // type 1, target 42, sequence 7 already present, a plain insert of another message with
        // those three values fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CHAT_MESSAGE_CONVERSAT_TYPE_TARGET_SEQUENCE ON \"CHAT_MESSAGE\"" +
                " (\"CONVERSAT_TYPE\" ASC,\"TARGET\" ASC,\"SEQUENCE\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table also removes its unique index.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_MESSAGE\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement from the entity, slot n holding the column with ordinal
     * n - 1. The SQLiteStatement overload below uses the same slots, so the two must change
     * together.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatMessage entity) {
        // Bindings persist on a reused statement, so they are cleared first; otherwise a null
        // string field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // A local time of 0 leaves slot 1 NULL, so SQLite assigns a fresh id; any other value is
        // written as the row id itself, so two messages with the same nonzero local time would
        // share a primary key and the second insert fails.
        long primaryKey = entity.getLocalTime();
        if (primaryKey != 0L) {
            stmt.bindLong(1, primaryKey);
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
 
        String msgBody = entity.getBody();
        // A null string is skipped, leaving its slot NULL after clearBindings, which the nullable
        // TEXT columns accept.
        if (msgBody != null) {
            stmt.bindString(11, msgBody);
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
 
        String original_msg = entity.getOriginalMessage();
        if (original_msg != null) {
            stmt.bindString(16, original_msg);
        }
        // Slots 17 to 21 are NOT NULL integer columns and are bound unconditionally.
        stmt.bindLong(17, entity.getThemeStyle());
        stmt.bindLong(18, entity.getAudioListened());
        stmt.bindLong(19, entity.getSubSystemType());
        stmt.bindLong(20, entity.getIsForward());
        stmt.bindLong(21, entity.getMsgLockType());
 
        String exchangeWord = entity.getExchangeWord();
        if (exchangeWord != null) {
            stmt.bindString(22, exchangeWord);
        }
 
        String comnExt = entity.getCommonExt();
        if (comnExt != null) {
            stmt.bindString(23, comnExt);
        }
        // Slot 24 is the last of the 24 columns in createTable; adding a column means extending
        // this list, the other overload and both readEntity methods.
        stmt.bindLong(24, entity.getSceneType());
    }

    /**
     * Same binding as the DatabaseStatement overload, for a raw Android statement; slot numbering
     * and null handling are identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatMessage entity) {
        stmt.clearBindings();
 
        long primaryKey = entity.getLocalTime();
        if (primaryKey != 0L) {
            stmt.bindLong(1, primaryKey);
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
 
        String msgBody = entity.getBody();
        if (msgBody != null) {
            stmt.bindString(11, msgBody);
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
 
        String original_msg = entity.getOriginalMessage();
        if (original_msg != null) {
            stmt.bindString(16, original_msg);
        }
        stmt.bindLong(17, entity.getThemeStyle());
        stmt.bindLong(18, entity.getAudioListened());
        stmt.bindLong(19, entity.getSubSystemType());
        stmt.bindLong(20, entity.getIsForward());
        stmt.bindLong(21, entity.getMsgLockType());
 
        String exchangeWord = entity.getExchangeWord();
        if (exchangeWord != null) {
            stmt.bindString(22, exchangeWord);
        }
 
        String comnExt = entity.getCommonExt();
        if (comnExt != null) {
            stmt.bindString(23, comnExt);
        }
        stmt.bindLong(24, entity.getSceneType());
    }

    /**
     * Reads the id from the first of this table's columns; offset is where those columns start in
     * the cursor row, which is nonzero when they follow another table's columns.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatMessage readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. NOT NULL columns are read directly, while
        // each TEXT column is checked with isNull so a stored NULL comes back as null.
        ChatMessage entity = new ChatMessage( //
            cursor.getLong(offset + 0), // primaryKey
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
            cursor.getInt(offset + 17), // audioListened
            cursor.getInt(offset + 18), // subSystemType
            cursor.getInt(offset + 19), // isForward
            cursor.getInt(offset + 20), // msgLockType
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // exchangeWord
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // comnExt
            cursor.getInt(offset + 23) // sceneType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatMessage entity, int offset) {
        // Overwrites every field of an existing entity in place from the row, using the same
        // offsets and null checks as the constructing variant.
        entity.setLocalTime(cursor.getLong(offset + 0)); // primaryKey
        entity.setConversationType(cursor.getInt(offset + 1)); // conversatType
        entity.setTargetId(cursor.getLong(offset + 2)); // target
        entity.setMessageType(cursor.getInt(offset + 3)); // msgType
        entity.setSysMsgType(cursor.getInt(offset + 4)); // sysMsgType
        entity.setSenderId(cursor.getLong(offset + 5)); // senderId
        entity.setChatId(cursor.getLong(offset + 6)); // cid
        entity.setSequence(cursor.getLong(offset + 7)); // sequence
        entity.setStatus(cursor.getInt(offset + 8)); // status
        entity.setTimestamp(cursor.getLong(offset + 9)); // timeStamp
        entity.setBody(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10)); // msgBody
        entity.setExt(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11)); // ext
        entity.setKeywords(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12)); // keywords
        entity.setSenderName(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13)); // senderName
        entity.setSenderIcon(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14)); // senderIcon
        entity.setOriginalMessage(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15)); // original_msg
        entity.setThemeStyle(cursor.getInt(offset + 16)); // themeStyle
        entity.setAudioListened(cursor.getInt(offset + 17)); // audioListened
        entity.setSubSystemType(cursor.getInt(offset + 18)); // subSystemType
        entity.setIsForward(cursor.getInt(offset + 19)); // isForward
        entity.setMsgLockType(cursor.getInt(offset + 20)); // msgLockType
        entity.setExchangeWord(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21)); // exchangeWord
        entity.setCommonExt(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22)); // comnExt
        entity.setSceneType(cursor.getInt(offset + 23)); // sceneType
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ChatMessage entity, long rowId) {
        // Receives the id SQLite assigned. Storing it as the local time means a message inserted
        // with local time 0 that became row 57 then reports 57 from both getLocalTime and getKey.
        entity.setLocalTime(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatMessage entity) {
        // Boxes the local time as the key; only a null entity yields null, and an entity whose
        // local time is 0 reports key 0.
        if(entity != null) {
            return entity.getLocalTime();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ChatMessage entity) {
        // Every call throws UnsupportedOperationException, whatever the entity holds.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true declares entities mutable; readEntity with an entity and
        // updateKeyAfterInsert both write into the object they are given.
        return true;
    }
    
}
