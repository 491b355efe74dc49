/*
 * Maps ContactPair objects to rows of the BLOCK_BUDDY table through greenDAO's AbstractDao, keyed
 * by a Long row id. createTable and dropTable are static and run raw DDL on a Database, so they
 * can be called during schema setup or migration without a DAO instance. When greenDAO inserts or
 * updates, it calls bindValues to fill statement slots from getFirst and getSecond. When it
 * queries, it calls readKey and readEntity with a cursor offset to rebuild objects. After an
 * insert, updateKeyAfterInsert writes the new row id back into the entity.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.contact.model.ContactPair;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BLOCK_BUDDY".
 */
public class BlockBuddyDao extends AbstractDao<ContactPair, Long> {

    public static final String TABLENAME = "BLOCK_BUDDY";

    /**
     * Properties of entity ContactPair.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 and 1 must match the column order in createTable and the offsets that
         * readEntity reads, because the cursor is read by position.
         */
        public final static Property id = new Property(0, long.class, "_id", true, "_id");
        public final static Property uuid = new Property(1, long.class, "uuid", false, "UUID");
    }


    public BlockBuddyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true, running this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // UNIQUE on UUID means that inserting a second row with an existing UUID value fails with
        // a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"BLOCK_BUDDY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"UUID\" INTEGER NOT NULL UNIQUE );"); // 1: uuid
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLOCK_BUDDY\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactPair entity) {
        // Clearing first keeps a reused statement from carrying the previous entity's id into slot
        // 1 when that slot is skipped below.
        stmt.clearBindings();

        // When first is 0, slot 1 stays unbound, so SQLite sees NULL for the AUTOINCREMENT key and
        // assigns the next row id. Any other value is stored as the explicit key.
        if (entity.getFirst() != 0L) {
            stmt.bindLong(1, entity.getFirst());
        }
        stmt.bindLong(2, entity.getSecond());
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactPair entity) {
        stmt.clearBindings();

        if (entity.getFirst() != 0L) {
            stmt.bindLong(1, entity.getFirst());
        }
        stmt.bindLong(2, entity.getSecond());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor position of this entity's first column, so table column 0 is read
        // at offset + 0.
        return cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public ContactPair readEntity(Cursor cursor, int offset) {
        // Builds a new object from positions offset+0 and offset+1, in the column order of
        // createTable.
        ContactPair entity = new ContactPair(
                cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1) // uuid
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, ContactPair entity, int offset) {
        // Refreshes an existing object in place instead of allocating a new one, reading the same
        // positions as the constructor call above.
        entity.setFirst(cursor.getLong(offset + 0));
        entity.setSecond(cursor.getLong(offset + 1));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(ContactPair entity, long rowId) {
        // Stores the SQLite row id in the entity. For example, inserting first=0, second=42 into
        // an empty table yields row id 1, and the entity then holds first=1.
        entity.setFirst(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(ContactPair entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getFirst();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(ContactPair entity) {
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
