/*
 * Maps ChatMessage objects to rows of the UN_SEND_MESSAGE SQLite table through greenDAO's
 * AbstractDao hooks. createTable and dropTable manage the schema. The bindValues pair writes an
 * entity into statement parameters 1 to 22 in column order, and readMessage and readMessageInto
 * read the same columns back from a cursor starting at a given offset. The row key is the entity's
 * local time value: an entity with zero there leaves parameter 1 unbound so SQLite picks the id,
 * and assignKey then writes that id back through setLocalTime. Column order in Properties, the
 * CREATE statement, the bind indices and the cursor offsets must all stay in step.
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
 * DAO for table "UN_SEND_MESSAGE".
*/
public class UnSendMessageDao extends AbstractDao {

    /**
     * Must match the quoted table name typed into createTable and dropTable, because that SQL does
     * not read this constant.
     */
    public static final String TABLENAME = "UN_SEND_MESSAGE";

    /**
     * Properties of entity ChatMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal. It is the cursor offset used by
         * the read methods and one less than the bind index, so statusProperty with ordinal 8 is
         * bound at index 9 and read from offset + 8. Only _id is flagged as the primary key.
         */
        public final static Property idProperty = new Property(0, long.class, "_id", true, "_id");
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
        public final static Property isForwardProperty = new Property(17, int.class, "isForward", false, "IS_FORWARD");
        public final static Property msgLockTypeProperty = new Property(18, int.class, "msgLockType", false, "MSG_LOCK_TYPE");
        public final static Property exchangeWordProperty = new Property(19, String.class, "exchangeWord", false, "EXCHANGE_WORD");
        public final static Property comnExtProperty = new Property(20, String.class, "comnExt", false, "COMN_EXT");
        public final static Property sceneTypeProperty = new Property(21, int.class, "sceneType", false, "SCENE_TYPE");
    }


    /**
     * Passes the config and session to AbstractDao, which prepares and runs the statements that
     * call back into the bind, read and key methods below.
     */
    public UnSendMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creation is skipped when the table already exists. With false,
        // SQLite rejects the statement if the table is already present.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CID is UNIQUE, so a plain insert of a second row with the same chat id fails with a
        // constraint error. AUTOINCREMENT makes SQLite pick an id above any id ever used in this
        // table.
        db.execSQL("CREATE TABLE " + constraint + "\"UN_SEND_MESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: _id
                "\"CONVERSAT_TYPE\" INTEGER NOT NULL ," + // 1: conversatType
                "\"TARGET\" INTEGER NOT NULL ," + // 2: target
                "\"MSG_TYPE\" INTEGER NOT NULL ," + // 3: msgType
                "\"SYS_MSG_TYPE\" INTEGER NOT NULL ," + // 4: sysMsgType
                "\"SENDER_ID\" INTEGER NOT NULL ," + // 5: senderId
                "\"CID\" INTEGER NOT NULL UNIQUE," + // 6: cid
                "\"SEQUENCE\" INTEGER NOT NULL ," + // 7: sequence
                "\"STATUS\" INTEGER NOT NULL ," + // 8: status
                "\"TIME_STAMP\" REAL NOT NULL ," + // 9: timeStamp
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
        // With ifExists false, SQLite reports an error if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UN_SEND_MESSAGE\"";
        db.execSQL(sql);
    }

    protected final void bindValues(DatabaseStatement stmt, ChatMessage entity) {
        // A reused statement keeps its earlier bindings. Clearing them first means each null
        // string field skipped below is stored as NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        // A local time of 0 means the entity has no row yet. Parameter 1 stays NULL, so the
        // INTEGER PRIMARY KEY takes a new id. For example, if 41 is the largest id ever used, the
        // row gets 42.
        long localTime = entity.getLocalTime();
        if(localTime != 0) {
            stmt.bindLong(1, localTime);
        }

        // The int and long fields map to NOT NULL columns and are bound on every call; the bind
        // index is one more than the column ordinal.
        stmt.bindLong(2, entity.getConversationType());
        stmt.bindLong(3, entity.getTargetId());
        stmt.bindLong(4, entity.getMessageType());
        stmt.bindLong(5, entity.getSysMsgType());
        stmt.bindLong(6, entity.getSenderId());
        stmt.bindLong(7, entity.getChatId());
        stmt.bindLong(8, entity.getSequence());
        stmt.bindLong(9, entity.getStatus());
        stmt.bindLong(10, entity.getTimestamp());
 
        // Nullable text columns are bound only when non-null. The skipped ones stay NULL after
        // clearBindings, and the read methods turn them back into null through their isNull
        // checks.
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(11, body);
        }
 
        String ext = entity.getExt();
        if (ext != null) {
            stmt.bindString(12, ext);
        }
 
        String KeyWords = entity.getKeywords();
        if (KeyWords != null) {
            stmt.bindString(13, KeyWords);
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
        stmt.bindLong(18, entity.getIsForward());
        stmt.bindLong(19, entity.getMsgLockType());
 
        String exchangeWord = entity.getExchangeWord();
        if (exchangeWord != null) {
            stmt.bindString(20, exchangeWord);
        }
 
        String comnExt = entity.getCommonExt();
        if (comnExt != null) {
            stmt.bindString(21, comnExt);
        }
        stmt.bindLong(22, entity.getSceneType());
    }

    /**
     * Same column mapping as the DatabaseStatement overload above, for the Android SQLiteStatement
     * type. Both overloads must be edited together, or one insert path will write different
     * columns than the other.
     */
    protected final void bindValues(SQLiteStatement stmt, ChatMessage entity) {
        stmt.clearBindings();
 
        long localTime = entity.getLocalTime();
        if(localTime != 0) {
            stmt.bindLong(1, localTime);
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
 
        String KeyWords = entity.getKeywords();
        if (KeyWords != null) {
            stmt.bindString(13, KeyWords);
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
        stmt.bindLong(18, entity.getIsForward());
        stmt.bindLong(19, entity.getMsgLockType());
 
        String exchangeWord = entity.getExchangeWord();
        if (exchangeWord != null) {
            stmt.bindString(20, exchangeWord);
        }
 
        String comnExt = entity.getCommonExt();
        if (comnExt != null) {
            stmt.bindString(21, comnExt);
        }
        stmt.bindLong(22, entity.getSceneType());
    }

    /**
     * AbstractDao calls these untyped overrides. The cast throws ClassCastException for anything
     * that is not a ChatMessage.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (ChatMessage) entity);
    }
    
    @Override
    protected void bindValues(DatabaseStatement stmt, Object entity) {
        bindValues(stmt, (ChatMessage) entity);
    }

    /**
     * The key is the _id column at the row's offset, which is the same value the read methods
     * place in localTime.
     */
    public Long readKeyAt(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new ChatMessage from the constructor arguments in column order. The offset lets the
     * same code read a row whose entity columns begin later in the cursor, for example in a joined
     * query. Text columns come back null when the stored value is NULL.
     */
    public ChatMessage readMessage(Cursor cursor, int offset) {
        ChatMessage entity = new ChatMessage(
            cursor.getLong(offset + 0), // localTime
            cursor.getInt(offset + 1), // conversationType
            cursor.getLong(offset + 2), // targetId
            cursor.getInt(offset + 3), // messageType
            cursor.getInt(offset + 4), // sysMsgType
            cursor.getLong(offset + 5), // senderId
            cursor.getLong(offset + 6), // chatId
            cursor.getLong(offset + 7), // sequence
            cursor.getInt(offset + 8), // status
            cursor.getLong(offset + 9), // timestamp
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // body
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
    public void readEntity(Cursor cursor, Object entity, int offset) {
        // Refreshes an existing instance in place instead of allocating a new one.
        readMessageInto(cursor, (ChatMessage) entity, offset);
    }

    @Override
    public Object readEntity(Cursor cursor, int offset) {
        return readMessage(cursor, offset);
    }

    /**
     * Overwrites every field of the given entity, including its key, with the cursor values. Any
     * unsaved in-memory changes to this instance are lost.
     */
    public void readMessageInto(Cursor cursor, ChatMessage entity, int offset) {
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
        entity.setIsForward(cursor.getInt(offset + 17));
        entity.setMsgLockType(cursor.getInt(offset + 18));
        entity.setExchangeWord(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setCommonExt(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setSceneType(cursor.getInt(offset + 21));
    }
     
    /** @inheritdoc */
    @Override
    public Object readKey(Cursor cursor, int offset) {
        return readKeyAt( cursor, offset);
    }
        
    /**
     * Called after an insert with the id SQLite assigned. Storing it in localTime lets later
     * updates and deletes find the row; the same id is returned.
     */
    protected final Long assignKey(ChatMessage entity, long rowId) {
        entity.setLocalTime(rowId);
        return rowId;
    }
    
    @Override
    protected Object updateKeyAfterInsert(Object entity, long rowId) {
        return assignKey((ChatMessage) entity, rowId);
    }
    
    /**
     * A null entity gives a null key. An entity that was never inserted gives 0, not null.
     */
    public Long extractKey(ChatMessage entity) {
        if(entity != null) {
            return entity.getLocalTime();
        } else { 
            return null;
        }        
    }
    
    @Override
    public Object getKey(Object entity) {
        return extractKey((ChatMessage)entity);
    }
    
    @Override
    public boolean hasKey(Object entity) {
        // keyUnsupported always throws UnsupportedOperationException, so every call that reaches
        // hasKey ends with that exception instead of a boolean.
        return keyUnsupported((ChatMessage)entity);
    }

    public boolean keyUnsupported(ChatMessage entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update statements for these entities by their key.
        return true;
    }
    

}
