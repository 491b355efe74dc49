/*
 * Maps SortableSticker entities to the STICKER_RECENT table through greenDAO's AbstractDao. It
 * works the same way as the sticker group DAO but adds a nullable SORT_ORDER column. The
 * bindValues methods write an entity into a statement by 1-based column index, and readEntity
 * rebuilds it from a cursor row starting at a given offset. After an insert, updateKeyAfterInsert
 * stores the generated row id in the entity.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.sticker.data.SortableSticker;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "STICKER_RECENT".
 */
public class StickerRecentDao extends AbstractDao<SortableSticker, Long> {

    public static final String TABLENAME = "STICKER_RECENT";

    /**
     * Properties of entity SortableSticker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, long.class, "id", true, "_id");
        /**
         * The entity field "timestamp" (getTimestamp/setTimestamp) is stored in ITEM_ID, which is
         * UNIQUE, so the table holds at most one row per item value.
         */
        public final static Property itemId = new Property(1, long.class, "timestamp", false, "ITEM_ID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        /**
         * A boxed Long, so "no sort order" is stored as NULL rather than 0.
         */
        public final static Property sortOrder = new Property(3, Long.class, "sortOrder", false, "SORT_ORDER");
    }


    public StickerRecentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order here must match the property ordinals, the bind indexes (ordinal + 1) and
        // the cursor offsets in readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"STICKER_RECENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"ITEM_ID\" INTEGER NOT NULL UNIQUE ," + // 1: itemId
                "\"NAME\" TEXT," + // 2: name
                "\"SORT_ORDER\" INTEGER);"); // 3: sortOrder
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STICKER_RECENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SortableSticker entity) {
        // Clearing keeps values from an earlier entity from leaking into columns this one leaves
        // unbound.
        stmt.clearBindings();

        // An id of 0 counts as unset, so _id stays NULL and SQLite assigns the next row id on
        // insert.
        if (entity.getId() != 0L) {
            stmt.bindLong(1, entity.getId());
        }
        stmt.bindLong(2, entity.getTimestamp());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        // A null sortOrder leaves SORT_ORDER as NULL. For example, an entity with sortOrder 5
        // binds 5 at index 4.
        Long sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            stmt.bindLong(4, sortOrder);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SortableSticker entity) {
        stmt.clearBindings();

        // Mirror of the DatabaseStatement binding for the platform SQLiteStatement; a change to
        // either must be made to both.
        if (entity.getId() != 0L) {
            stmt.bindLong(1, entity.getId());
        }
        stmt.bindLong(2, entity.getTimestamp());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        Long sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            stmt.bindLong(4, sortOrder);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, at offset + 0.
        return cursor.getLong(offset + 0);
    }

    @Override
    public SortableSticker readEntity(Cursor cursor, int offset) {
        SortableSticker entity = new SortableSticker();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SortableSticker entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // The isNull check keeps a NULL SORT_ORDER as null instead of reading it as 0L.
        entity.setSortOrder(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(SortableSticker entity, long rowId) {
        // The generated row id becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SortableSticker entity) {
        if (entity != null) {
            // Returns 0 for an entity that was never inserted.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SortableSticker entity) {
        // Every call throws, so any caller that relies on hasKey fails here.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update() on stored rows.
        return true;
    }

}
