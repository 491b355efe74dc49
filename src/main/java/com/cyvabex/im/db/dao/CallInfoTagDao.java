/*
 * Maps CallParticipant objects to the CALL_INFO_TAG table through greenDAO, keyed by a Long row
 * id. createTable makes five columns and a unique index on ROOM_TAG, and dropTable removes the
 * table. bindValues fills slots 1 to 5 from the entity, and readEntity rebuilds or refreshes
 * entities from cursor positions offset+0 to offset+4. updateKeyAfterInsert writes the generated
 * id back through setUserId. All of these share one column order, so a schema change must touch
 * each of them.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.call.bean.CallParticipant;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CALL_INFO_TAG".
 */
public class CallInfoTagDao extends AbstractDao<CallParticipant, Long> {

    public static final String TABLENAME = "CALL_INFO_TAG";

    /**
     * Properties of entity CallParticipant.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are the zero-based cursor positions that readEntity uses; each bindValues slot
         * number is its ordinal plus one.
         */
        public final static Property id = new Property(0, long.class, "_id", true, "_id");
        public final static Property roomTag = new Property(1, String.class, "roomTag", false, "ROOM_TAG");
        public final static Property roomSeq = new Property(2, long.class, "roomSeq", false, "ROOM_SEQ");
        public final static Property roomUserSeq = new Property(3, int.class, "roomUserSeq", false, "ROOM_USER_SEQ");
        public final static Property ext = new Property(4, String.class, "ext", false, "EXT");
    }


    public CallInfoTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix guards the unique index, so repeated calls with true leave both the
        // table and the index in place.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ROOM_SEQ and ROOM_USER_SEQ reject NULL, while ROOM_TAG and EXT accept it. In the unique
        // index SQLite treats NULLs as distinct, so many rows may lack a ROOM_TAG, but each
        // non-null value can appear only once.
        db.execSQL("CREATE TABLE " + constraint + "\"CALL_INFO_TAG\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"ROOM_TAG\" TEXT," + // 1: roomTag
                "\"ROOM_SEQ\" INTEGER NOT NULL," + // 2: roomSeq
                "\"ROOM_USER_SEQ\" INTEGER NOT NULL," + //3: roomUserSeq
                "\"EXT\" TEXT);"); // 4: ext
        // CREATE INDEX
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CALL_INFO_TAG_ROOM_TAG" +
                " ON \"CALL_INFO_TAG\"" +
                " (\"ROOM_TAG\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table also removes its unique index, because SQLite drops indexes together
        // with their table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CALL_INFO_TAG\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CallParticipant entity) {
        // Clearing is needed because slots 1, 2 and 5 are bound only conditionally; without it, a
        // reused statement would keep the previous entity's values there.
        stmt.clearBindings();

        // When getUserId returns 0, slot 1 (the _id column) stays NULL and SQLite assigns the next
        // row id; any other value is stored as the key.
        if (entity.getUserId() != 0L) {
            stmt.bindLong(1, entity.getUserId());
        }

        // Slot 2 is ROOM_TAG. A null leaves it NULL, which the unique index allows for any number
        // of rows, while a repeated non-null value makes the insert fail.
        String roomTag = entity.getUserName();
        if (roomTag != null) {
            stmt.bindString(2, roomTag);
        }
        // Slots 3 and 4 fill the NOT NULL columns ROOM_SEQ and ROOM_USER_SEQ, so they are bound
        // without a check.
        stmt.bindLong(3, entity.getJoinTime());
        stmt.bindLong(4, entity.getRole());

        // Slot 5 is the nullable EXT column and is left NULL when the value is missing.
        String ext = entity.getAvatar();
        if (ext != null) {
            stmt.bindString(5, ext);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CallParticipant entity) {
        // This overload must keep exactly the same slot layout as the DatabaseStatement one,
        // because greenDAO uses whichever matches the statement type.
        stmt.clearBindings();

        if (entity.getUserId() != 0L) {
            stmt.bindLong(1, entity.getUserId());
        }

        String roomTag = entity.getUserName();
        if (roomTag != null) {
            stmt.bindString(2, roomTag);
        }
        stmt.bindLong(3, entity.getJoinTime());
        stmt.bindLong(4, entity.getRole());

        String ext = entity.getAvatar();
        if (ext != null) {
            stmt.bindString(5, ext);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor position of this entity's first column, and the key column sits at
        // offset + 0.
        return cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public CallParticipant readEntity(Cursor cursor, int offset) {
        // Reads positions offset+0 to offset+4 in createTable order. For each checked column, SQL
        // NULL becomes a Java null.
        CallParticipant entity = new CallParticipant(
                cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // roomTag
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // roomSeq
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // roomUserSeq
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // ext
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, CallParticipant entity, int offset) {
        // Refreshes an existing object in place instead of allocating one, reading the same five
        // positions as the constructor call above.
        entity.setUserId(cursor.getLong(offset + 0));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJoinTime(cursor.getLong(offset + 2));
        entity.setRole(cursor.getInt(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(CallParticipant entity, long rowId) {
        // Stores the SQLite row id in the entity. For example, the first insert into an empty
        // table assigns 1, so setUserId receives 1.
        entity.setUserId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(CallParticipant entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(CallParticipant entity) {
        // Every call throws UnsupportedOperationException, so callers cannot use hasKey with this
        // entity.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
