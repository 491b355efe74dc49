/*
 * greenDAO data-access class that maps StickerItem entities to the STICKER_COLLECT table. Its
 * auto-increment _id column is the key, and its ITEM_ID column holds the entity's timestamp field
 * and must be unique. Writes leave an id of 0 unbound so the database assigns one, and the new row
 * id is then copied back into the entity.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.sticker.data.StickerItem;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "STICKER_COLLECT".
 */
public class StickerCollectDao extends AbstractDao<StickerItem, Long> {

    public static final String TABLENAME = "STICKER_COLLECT";

    /**
     * Properties of entity StickerItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, long.class, "id", true, "_id");
        /**
         * The Java constant itemId, the entity property timestamp and the column ITEM_ID all refer
         * to this one column.
         */
        public final static Property itemId = new Property(1, long.class, "timestamp", false, "ITEM_ID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
    }


    public StickerCollectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The UNIQUE constraint makes an insert fail when its ITEM_ID is already stored.
        db.execSQL("CREATE TABLE " + constraint + "\"STICKER_COLLECT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"ITEM_ID\" INTEGER NOT NULL UNIQUE ," + // 1: itemId
                "\"NAME\" TEXT);"); // 2: name
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STICKER_COLLECT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, StickerItem entity) {
        stmt.clearBindings();

        // An id of 0 counts as not yet stored: the parameter stays NULL and AUTOINCREMENT picks
        // the next id, for example 8 when the highest id used so far is 7.
        if (entity.getId() != 0L) {
            stmt.bindLong(1, entity.getId());
        }
        // The timestamp value fills the ITEM_ID column.
        stmt.bindLong(2, entity.getTimestamp());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
    }

    /**
     * Same bindings for the platform SQLiteStatement; both versions must stay matching.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, StickerItem entity) {
        stmt.clearBindings();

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
        return cursor.getLong(offset + 0);
    }

    @Override
    public StickerItem readEntity(Cursor cursor, int offset) {
        // Built with the no-argument constructor and filled by the three-argument readEntity, so
        // the column mapping lives in one place.
        StickerItem entity = new StickerItem();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StickerItem entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(StickerItem entity, long rowId) {
        // Writes the database-assigned id back so that later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(StickerItem entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(StickerItem entity) {
        // Always throws, so no has-key check is available through this DAO.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
