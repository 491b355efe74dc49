/*
 * Maps StickerGroup entities to the STICKER_GROUP table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. The two bindValues methods copy an entity into an
 * insert or update statement column by column, and the readEntity methods rebuild it from a cursor
 * row. After an insert, updateKeyAfterInsert writes the database row id back into the entity, so a
 * saved entity carries its key from then on.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.sticker.data.StickerGroup;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "STICKER_GROUP".
 */
public class StickerGroupDao extends AbstractDao<StickerGroup, Long> {

    public static final String TABLENAME = "STICKER_GROUP";

    /**
     * Properties of entity StickerGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, long.class, "id", true, "_id");
        /**
         * The entity field is named "timestamp" and is reached through getTimestamp/setTimestamp,
         * but it is stored in the GROUP_ID column. Ordinal 1 matches cursor offset + 1 and bind
         * index 2.
         */
        public final static Property groupId = new Property(1, long.class, "timestamp", false, "GROUP_ID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
    }


    public StickerGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // GROUP_ID is UNIQUE, so a plain insert of a second group with the same value fails with a
        // constraint error. _id is AUTOINCREMENT, so the database assigns it when it is left NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"STICKER_GROUP\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"GROUP_ID\" INTEGER NOT NULL UNIQUE ," + // 1: groupId
                "\"NAME\" TEXT);"); // 2: name
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STICKER_GROUP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, StickerGroup entity) {
        // The statement is reused across entities; clearing first makes every skipped bind NULL
        // instead of the previous entity's value.
        stmt.clearBindings();

        // An id of 0 means "not yet stored": index 1 is left NULL so SQLite picks the row id. For
        // example, a new group with id 0 gets its _id from the database, and updateKeyAfterInsert
        // then copies it in.
        if (entity.getId() != 0L) {
            stmt.bindLong(1, entity.getId());
        }
        // Bind indexes are 1-based, one above the property ordinal.
        stmt.bindLong(2, entity.getTimestamp());

        String name = entity.getName();
        // A null name leaves NAME as NULL.
        if (name != null) {
            stmt.bindString(3, name);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, StickerGroup entity) {
        stmt.clearBindings();

        // Same binding as the DatabaseStatement variant above, for the platform statement type;
        // both must stay in step with the column order.
        if (entity.getId() != 0L) {
            stmt.bindLong(1, entity.getId());
        }
        stmt.bindLong(2, entity.getTimestamp());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so the same code works when
        // other columns come first.
        return cursor.getLong(offset + 0);
    }

    @Override
    public StickerGroup readEntity(Cursor cursor, int offset) {
        StickerGroup entity = new StickerGroup();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StickerGroup entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.getLong(offset + 1));
        // The isNull check keeps a NULL NAME as null on the entity.
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(StickerGroup entity, long rowId) {
        // rowId is the new row's _id, which becomes the entity's key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(StickerGroup entity) {
        if (entity != null) {
            // An entity that was never inserted returns 0 here, not null.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(StickerGroup entity) {
        // Every call to hasKey throws, so any caller that depends on it fails with this exception.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update() and the other operations that rewrite existing rows.
        return true;
    }

}
