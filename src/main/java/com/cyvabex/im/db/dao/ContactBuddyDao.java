/*
 * Maps ContactBuddy objects to rows of the CONTACT_BUDDY SQLite table for greenDAO's AbstractDao:
 * bindValues writes entity fields into statement slots one past each column ordinal, and
 * readEntity reads them back from a cursor offset. Columns pair with entity accessors by position,
 * not by name. PHONE_ID holds the alias, RAW_ID the user name, PHONE and ORIGIN_PHONE the first
 * and last name, FIRST_NAME the avatar, LAST_NAME the region, IS_UPLOADED the mute flag and SYNC
 * the ext string. The id column receives the SQLite row id after an insert.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONTACT_BUDDY".
*/
public class ContactBuddyDao extends AbstractDao<ContactBuddy, Long> {

    /**
     * Table name; the schema methods spell it out literally as well.
     */
    public static final String TABLENAME = "CONTACT_BUDDY";

    /**
     * Properties of entity ContactBuddy.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 9 give the cursor offset and, plus one, the bind slot; these field names
         * follow the column names, not the entity accessors bound to them.
         */
        public final static Property primaryKey = new Property(0, long.class, "_id", true, "_id");
        public final static Property phoneId = new Property(1, String.class, "phoneId", false, "PHONE_ID");
        public final static Property rawId = new Property(2, String.class, "rawId", false, "RAW_ID");
        public final static Property phone = new Property(3, String.class, "phone", false, "PHONE");
        public final static Property originPhone = new Property(4, String.class, "originPhone", false, "ORIGIN_PHONE");
        public final static Property firstName = new Property(5, String.class, "firstName", false, "FIRST_NAME");
        public final static Property lastName = new Property(6, String.class, "lastName", false, "LAST_NAME");
        /**
         * Declared boolean and stored as INTEGER 1 or 0.
         */
        public final static Property isUploaded = new Property(7, boolean.class, "isUploaded", false, "IS_UPLOADED");
        public final static Property uuid = new Property(8, long.class, "uuid", false, "UUID");
        public final static Property sync = new Property(9, String.class, "sync", false, "SYNC");
    }


    public ContactBuddyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PHONE_ID is UNIQUE, so a second row with the same non-null alias fails to insert, while
        // SQLite lets any number of rows leave it NULL. Besides the id, IS_UPLOADED and UUID are
        // the only NOT NULL columns.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_BUDDY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: primaryKey
                "\"PHONE_ID\" TEXT UNIQUE ," + // 1: phoneId
                "\"RAW_ID\" TEXT," + // 2: rawId
                "\"PHONE\" TEXT," + // 3: phone
                "\"ORIGIN_PHONE\" TEXT," + // 4: originPhone
                "\"FIRST_NAME\" TEXT," + // 5: firstName
                "\"LAST_NAME\" TEXT," + // 6: lastName
                "\"IS_UPLOADED\" INTEGER NOT NULL ," + // 7: isUploaded
                "\"UUID\" INTEGER NOT NULL ," + // 8: uuid
                "\"SYNC\" TEXT );"); // 9: sync
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT_BUDDY\"";
        db.execSQL(sql);
    }

    /**
     * Writes the entity into slots 1 to 10; the SQLiteStatement overload binds identically and
     * must be kept in step.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactBuddy entity) {
        // Clearing first makes every skipped null string NULL, not the value the previous entity
        // left on this reused statement.
        stmt.clearBindings();
 
        // An id of 0 leaves slot 1 NULL, so SQLite assigns the next id.
        long primaryKey = entity.getId();
        if (primaryKey != 0L) {
            stmt.bindLong(1, primaryKey);
        }    
 
        String phoneId = entity.getAlias();
        if (phoneId != null) {
            stmt.bindString(2, phoneId);
        }
 
        String rawId = entity.getUserName();
        if (rawId != null) {
            stmt.bindString(3, rawId);
        }
 
        String phone = entity.getFirstName();
        if (phone != null) {
            stmt.bindString(4, phone);
        }
 
        String originPhone = entity.getLastName();
        if (originPhone != null) {
            stmt.bindString(5, originPhone);
        }
 
        String firstName = entity.getAvatar();
        if (firstName != null) {
            stmt.bindString(6, firstName);
        }
 
        String lastName = entity.getRegion();
        if (lastName != null) {
            stmt.bindString(7, lastName);
        }
        // The mute flag is stored in IS_UPLOADED as 1 for true and 0 for false.
        stmt.bindLong(8, entity.isMute() ? 1L: 0L);
        stmt.bindLong(9, entity.getUuid());
 
        String sync = entity.getExt();
        if (sync != null) {
            stmt.bindString(10, sync);
        }
    }

    /**
     * Identical binding for a raw Android statement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactBuddy entity) {
        stmt.clearBindings();
 
        long primaryKey = entity.getId();
        if (primaryKey != 0L) {
            stmt.bindLong(1, primaryKey);
        }    
 
        String phoneId = entity.getAlias();
        if (phoneId != null) {
            stmt.bindString(2, phoneId);
        }
 
        String rawId = entity.getUserName();
        if (rawId != null) {
            stmt.bindString(3, rawId);
        }
 
        String phone = entity.getFirstName();
        if (phone != null) {
            stmt.bindString(4, phone);
        }
 
        String originPhone = entity.getLastName();
        if (originPhone != null) {
            stmt.bindString(5, originPhone);
        }
 
        String firstName = entity.getAvatar();
        if (firstName != null) {
            stmt.bindString(6, firstName);
        }
 
        String lastName = entity.getRegion();
        if (lastName != null) {
            stmt.bindString(7, lastName);
        }
        stmt.bindLong(8, entity.isMute() ? 1L: 0L);
        stmt.bindLong(9, entity.getUuid());
 
        String sync = entity.getExt();
        if (sync != null) {
            stmt.bindString(10, sync);
        }
    }

    /**
     * Reads the id at the start of this table's columns in the cursor row.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContactBuddy readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order; IS_UPLOADED maps to true for any nonzero
        // value, so a stored 1 reads back as true.
        ContactBuddy entity = new ContactBuddy( //
            cursor.getLong(offset + 0), // primaryKey
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // phoneId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // rawId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // phone
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // originPhone
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // firstName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // lastName
            cursor.getShort(offset + 7) != 0, // isUploaded
            cursor.getLong(offset + 8), // uuid
            cursor.getString(offset + 9) // sync
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactBuddy entity, int offset) {
        // Refreshes an existing entity in place with the same offsets and conversions as the
        // constructing variant.
        entity.setId(cursor.getLong(offset + 0)); // primaryKey
        entity.setAlias(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1)); // phoneId
        entity.setUserName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)); // rawId
        entity.setFirstName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)); // phone
        entity.setLastName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4)); // originPhone
        entity.setAvatar(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5)); // firstName
        entity.setRegion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6)); // lastName
        entity.setMute(cursor.getShort(offset + 7) != 0); // isUploaded
        entity.setUuid(cursor.getLong(offset + 8)); // uuid
        entity.setExt(cursor.getString(offset + 9)); // sync
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ContactBuddy entity, long rowId) {
        // Copies the SQLite-assigned row id into the entity, so an entity inserted with id 0 that
        // became row 12 then reports 12 from getId and getKey.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContactBuddy entity) {
        // Only a null entity yields a null key; otherwise the entity's id is boxed.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ContactBuddy entity) {
        // Every call throws UnsupportedOperationException, whatever the entity holds.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Entities are mutable: readEntity with an entity and updateKeyAfterInsert both write into
        // the object they are given.
        return true;
    }
    
}
