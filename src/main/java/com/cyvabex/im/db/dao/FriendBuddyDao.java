/*
 * Persists ContactDetail objects in the FRIEND_BUDDY table through greenDAO's AbstractDao. Binding
 * writes the id, the uuid and four optional text values into parameters 1 to 6, and reading
 * restores them from cursor columns offset to offset+5 in the same order. The mapping is
 * positional: the name, avatar, region and bio values are stored in FIRST_REMARK, LAST_REMARK,
 * SEARCH_KEY and ORIGINAL_PHONE, and the Properties constants follow those column names. Both
 * bindValues overloads and both readEntity overloads carry the same mapping and must be changed
 * together.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FRIEND_BUDDY".
 */
public class FriendBuddyDao extends AbstractDao<ContactDetail, Long> {

    public static final String TABLENAME = "FRIEND_BUDDY";

    /**
     * Properties of entity ContactDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property key = new Property(0, long.class, "_id", true, "_id");
        /**
         * UUID is a NOT NULL UNIQUE integer column, so each row needs a distinct uuid.
         */
        public final static Property uuid = new Property(1, long.class, "uuid", false, "UUID");
        public final static Property firstRemark = new Property(2, String.class, "firstRemark", false, "FIRST_REMARK");
        public final static Property lastRemark = new Property(3, String.class, "lastRemark", false, "LAST_REMARK");
        public final static Property searchKey = new Property(4, String.class, "searchKey", false, "SEARCH_KEY");
        public final static Property originalPhone = new Property(5, String.class, "originalPhone", false, "ORIGINAL_PHONE");
    }


    public FriendBuddyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty constraint string produces a plain CREATE TABLE, which fails if the table
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FRIEND_BUDDY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: key
                "\"UUID\" INTEGER NOT NULL UNIQUE ," + // 1: uuid
                "\"FIRST_REMARK\" TEXT," + // 2: firstRemark
                "\"LAST_REMARK\" TEXT," + // 3: lastRemark
                "\"SEARCH_KEY\" TEXT," + // 4: searchKey
                "\"ORIGINAL_PHONE\" TEXT);"); // 5: originalPhone
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FRIEND_BUDDY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactDetail entity) {
        // Resets all six parameters to NULL so that values skipped below do not carry over from
        // the last entity bound on this reused statement.
        stmt.clearBindings();
 
        // An id of 0 leaves slot 1 NULL so that SQLite generates the rowid on insert.
        long key = entity.getId();
        if (key != 0L) {
            stmt.bindLong(1, key);
        }
        // getUuid is a primitive long and is always bound, including 0. Example: two contacts both
        // with uuid 0 collide on the UNIQUE constraint.
        stmt.bindLong(2, entity.getUuid());
 
        // Each text value is bound only when non-null, so an absent value is stored as NULL.
        String firstRemark = entity.getName();
        if (firstRemark != null) {
            stmt.bindString(3, firstRemark);
        }
 
        String lastRemark = entity.getAvatar();
        if (lastRemark != null) {
            stmt.bindString(4, lastRemark);
        }
 
        String searchKey = entity.getRegion();
        if (searchKey != null) {
            stmt.bindString(5, searchKey);
        }
 
        String originalPhone = entity.getBio();
        if (originalPhone != null) {
            stmt.bindString(6, originalPhone);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactDetail entity) {
        // Mirrors the DatabaseStatement overload index for index, so both statement types produce
        // identical rows.
        stmt.clearBindings();
 
        long key = entity.getId();
        if (key != 0L) {
            stmt.bindLong(1, key);
        }
        stmt.bindLong(2, entity.getUuid());
 
        String firstRemark = entity.getName();
        if (firstRemark != null) {
            stmt.bindString(3, firstRemark);
        }
 
        String lastRemark = entity.getAvatar();
        if (lastRemark != null) {
            stmt.bindString(4, lastRemark);
        }
 
        String searchKey = entity.getRegion();
        if (searchKey != null) {
            stmt.bindString(5, searchKey);
        }
 
        String originalPhone = entity.getBio();
        if (originalPhone != null) {
            stmt.bindString(6, originalPhone);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at the start of this entity's column block, wherever that block begins in
        // the cursor.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContactDetail readEntity(Cursor cursor, int offset) {
        // The constructor takes id, uuid and then the four texts in column order; NULL text
        // columns become null, and the NOT NULL integer columns are read directly.
        ContactDetail entity = new ContactDetail( //
            cursor.getLong(offset + 0), // key
            cursor.getLong(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // firstRemark
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // lastRemark
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // searchKey
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // originalPhone
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactDetail entity, int offset) {
        // Refreshes an existing instance in place using the same positional mapping as the
        // constructor path.
        entity.setId(cursor.getLong(offset + 0)); // key
        entity.setUuid(cursor.getLong(offset + 1)); // uuid
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)); // firstRemark
        entity.setAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)); // lastRemark
        entity.setRegion(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4)); // searchKey
        entity.setBio(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5)); // originalPhone
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ContactDetail entity, long rowId) {
        // The SQLite rowid returned by the insert becomes the entity's id, closing the loop opened
        // when an id of 0 was bound as NULL.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContactDetail entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ContactDetail entity) {
        // Throws UnsupportedOperationException on every call.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true reports that ContactDetail instances can be changed in place by the
        // setters used above.
        return true;
    }
    
}
