/*
 * Maps CallInfo objects to the CALL_INFO table through greenDAO, keyed by a Long row id.
 * createTable builds the twelve-column table and its two indexes, and dropTable removes the table;
 * both are static DDL helpers. bindValues writes entity getters into statement slots 1 to 12, and
 * readEntity reads cursor columns back by the same positions. updateKeyAfterInsert stores the
 * assigned row id through setCallId. Binding, reading and createTable all depend on one shared
 * column order, so adding or moving a column means changing all of them together.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.call.bean.CallInfo;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CALL_INFO".
 */
public class CallInfoDao extends AbstractDao<CallInfo, Long> {

    public static final String TABLENAME = "CALL_INFO";

    /**
     * Properties of entity CallInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are the zero-based cursor positions that readEntity uses; each bindValues slot
         * number is its ordinal plus one.
         */
        public final static Property id = new Property(0, long.class, "_id", true, "_id");
        public final static Property callId = new Property(1, String.class, "callId", false, "CALL_ID");
        public final static Property type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property roomSeq = new Property(3, long.class, "roomSeq", false, "ROOM_SEQ");
        public final static Property roomName = new Property(4, String.class, "roomName", false, "ROOM_NAME");
        public final static Property callerUid = new Property(5, long.class, "callerUid", false, "CALLER_UID");
        public final static Property usersInfo = new Property(6, String.class, "usersInfo", false, "USERS_INFO");
        public final static Property startTime = new Property(7, long.class, "startTime", false, "START_TIME");
        public final static Property endTime = new Property(8, long.class, "endTime", false, "END_TIME");
        public final static Property endCause = new Property(9, int.class, "endCause", false, "END_CAUSE");
        public final static Property roomUserSeq = new Property(10, int.class, "roomUserSeq", false, "ROOM_USER_SEQ");
        public final static Property roomTag = new Property(11, String.class, "roomTag", false, "ROOM_TAG");
    }


    public CallInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is reused for both CREATE INDEX statements, so passing true also lets
        // index creation be repeated without error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CALL_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"CALL_ID\" TEXT NOT NULL ," + // 1: callId
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"ROOM_SEQ\" INTEGER NOT NULL ," + // 3: roomSeq
                "\"ROOM_NAME\" TEXT," + // 4: roomName
                "\"CALLER_UID\" INTEGER NOT NULL ," + // 5: callerUid
                "\"USERS_INFO\" TEXT," + // 6: usersInfo
                "\"START_TIME\" INTEGER NOT NULL ," + // 7: startTime
                "\"END_TIME\" INTEGER NOT NULL ," + // 8: endTime
                "\"END_CAUSE\" INTEGER NOT NULL ," + // 9: endCause
                "\"ROOM_USER_SEQ\" INTEGER NOT NULL ," + // 10: roomUserSeq
                "\"ROOM_TAG\" TEXT);"); // 11: roomTag
        // CREATE INDEX
        db.execSQL("CREATE INDEX " + constraint + "IDX_CALL_INFO_ROOM_TAG ON \"CALL_INFO\"" +
                " (\"ROOM_TAG\" ASC);");
        // With this unique index, no two rows can share the same pair of ROOM_SEQ and
        // ROOM_USER_SEQ values; an insert with a repeated pair fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CALL_INFO_ROOM_SEQ_ROOM_USER_SEQ" +
                " ON \"CALL_INFO\"" +
                " (\"ROOM_SEQ\" ASC,\"ROOM_USER_SEQ\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table also removes its two indexes, because SQLite drops indexes together
        // with their table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CALL_INFO\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CallInfo entity) {
        // Clearing is needed because several slots below are bound only conditionally; without it,
        // a reused statement would keep the previous entity's values in those slots.
        stmt.clearBindings();

        // When this getter returns 0, slot 1 (the _id column) stays NULL and SQLite assigns the
        // next row id; a non-zero value is stored as the key.
        if (entity.getCallId() != 0L) {
            stmt.bindLong(1, entity.getCallId());
        }
        // Slot 2 is CALL_ID, which is declared NOT NULL. If getRoomId returns null, the slot stays
        // unbound and the statement fails on that constraint, so a value is effectively required.
        if (entity.getRoomId() != null) {
            stmt.bindString(2, entity.getRoomId());
        }
        // Slots 3 and 4 fill TYPE and ROOM_SEQ, both NOT NULL, so they are bound without a check.
        stmt.bindLong(3, entity.getCallType());
        stmt.bindLong(4, entity.getStartTime());

        // ROOM_NAME, USERS_INFO and ROOM_TAG are the nullable TEXT columns, so these are the only
        // ones skipped when their value is null.
        String roomName = entity.getRoomName();
        if (roomName != null) {
            stmt.bindString(5, roomName);
        }
        // Slot 6 is CALLER_UID.
        stmt.bindLong(6, entity.getDuration());

        String usersJson = entity.getUsersJson();
        if (usersJson != null) {
            stmt.bindString(7, usersJson);
        }

        // Slots 8 to 11 fill START_TIME, END_TIME, END_CAUSE and ROOM_USER_SEQ, in that order.
        stmt.bindLong(8, entity.getCreateTime());
        stmt.bindLong(9, entity.getUpdateTime());
        stmt.bindLong(10, entity.getStatus());
        stmt.bindLong(11, entity.getEndTime());

        // Slot 12 is ROOM_TAG, which has a non-unique index, so many rows may share one value or
        // leave it NULL.
        String roomTag = entity.getCreator();
        if (roomTag != null) {
            stmt.bindString(12, roomTag);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CallInfo entity) {
        // This overload must keep exactly the same slot layout as the DatabaseStatement one,
        // because greenDAO uses whichever matches the statement type.
        stmt.clearBindings();

        if (entity.getCallId() != 0L) {
            stmt.bindLong(1, entity.getCallId());
        }
        if (entity.getRoomId() != null) {
            stmt.bindString(2, entity.getRoomId());
        }
        stmt.bindLong(3, entity.getCallType());
        stmt.bindLong(4, entity.getStartTime());

        String roomName = entity.getRoomName();
        if (roomName != null) {
            stmt.bindString(5, roomName);
        }
        stmt.bindLong(6, entity.getDuration());

        String usersJson = entity.getUsersJson();
        if (usersJson != null) {
            stmt.bindString(7, usersJson);
        }

        stmt.bindLong(8, entity.getCreateTime());
        stmt.bindLong(9, entity.getUpdateTime());
        stmt.bindLong(10, entity.getStatus());
        stmt.bindLong(11, entity.getEndTime());

        String roomTag = entity.getCreator();
        if (roomTag != null) {
            stmt.bindString(12, roomTag);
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
    public CallInfo readEntity(Cursor cursor, int offset) {
        // Arguments are taken by column position, 0 to 11. For ROOM_NAME and USERS_INFO, isNull is
        // checked first so that SQL NULL becomes a Java null.
        CallInfo entity = new CallInfo(
                cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // callId
                cursor.getInt(offset + 2), // type
                cursor.getLong(offset + 3), // roomSeq
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // roomName
                cursor.getLong(offset + 5), // duration
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // usersInfo
                cursor.getLong(offset + 7), // startTime
                cursor.getLong(offset + 8), // endTime
                cursor.getInt(offset + 9), // endCause
                cursor.getLong(offset + 10), // roomUserSeq
                cursor.getString(offset + 11) // roomTag
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, CallInfo entity, int offset) {
        // Refreshes an existing object in place instead of allocating one, reading the same twelve
        // positions as the constructor call above.
        entity.setCallId(cursor.getLong(offset + 0));
        entity.setRoomId(cursor.getString(offset + 1));
        entity.setCallType(cursor.getInt(offset + 2));
        entity.setStartTime(cursor.getLong(offset + 3));
        entity.setRoomName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDuration(cursor.getLong(offset + 5));
        entity.setUsersJson(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCreateTime(cursor.getLong(offset + 7));
        entity.setUpdateTime(cursor.getLong(offset + 8));
        entity.setStatus(cursor.getInt(offset + 9));
        entity.setEndTime(cursor.getLong(offset + 10));
        entity.setCreator(cursor.getString(offset + 11));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(CallInfo entity, long rowId) {
        // Writing the row id back into the entity lets later update or delete calls find the same
        // row. For example, the first insert into an empty table sets it to 1.
        entity.setCallId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(CallInfo entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getCallId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(CallInfo entity) {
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
