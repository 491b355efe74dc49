/*
 * Maps UserBuddy entities to rows of the USER_BUDDY SQLite table through greenDAO's AbstractDao,
 * which calls these hooks when it inserts, loads or updates rows. One column sequence runs through
 * the whole class: the Properties ordinals, the column order in createTable, the 1-based bind
 * indexes in bindValues and the cursor offsets in readEntity. Column n is therefore bound at index
 * n+1 and read at offset+n. The row id is the key: a zero id is left unbound on insert so SQLite
 * assigns one, and updateKeyAfterInsert then writes that id back into the entity.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.db.core.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "USER_BUDDY".
*/
public class UserBuddyDao extends AbstractDao<UserBuddy, Long> {

    /**
     * createTable and dropTable spell the table name out rather than using this constant, so
     * renaming the table means changing all three.
     */
    public static final String TABLENAME = "USER_BUDDY";

    /**
     * Properties of entity UserBuddy.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, property name, primary-key flag and column name.
         * The ordinal must equal the column's position in createTable and in readEntity, and only
         * rowId is marked as the key.
         */
        public final static Property rowId = new Property(0, long.class, "_id", true, "_id");
        public final static Property uuid = new Property(1, long.class, "uuid", false, "UUID");
        public final static Property userName = new Property(2, String.class, "userName", false, "USER_NAME");
        /**
         * The column is named FIRST_MAME, and createTable uses the same spelling, so queries built
         * from this Property match the table.
         */
        public final static Property firstName = new Property(3, String.class, "firstMame", false, "FIRST_MAME");
        public final static Property lastName = new Property(4, String.class, "lastName", false, "LAST_NAME");
        public final static Property avatar = new Property(5, String.class, "avatar", false, "AVATAR");
        public final static Property region = new Property(6, String.class, "region", false, "REGION");
        public final static Property phoneNumber = new Property(7, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property bio = new Property(8, String.class, "bio", false, "BIO");
        public final static Property isMute = new Property(9, boolean.class, "isMute", false, "IS_MUTE");
        public final static Property ext = new Property(10, String.class, "ext", false, "EXT");
        public final static Property searchKey = new Property(11, String.class, "searchKey", false, "SEARCHKEY");
        public final static Property userType = new Property(12, int.class, "userType", false, "USERTYPE");
        public final static Property contactId = new Property(13, long.class, "contactId", false, "CONTACTID");
    }

    public UserBuddyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "USER_BUDDY" (...),
        // so running it against a database that already has the table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UUID is NOT NULL UNIQUE, so inserting a second row with the same uuid breaks the
        // constraint. IS_MUTE is NOT NULL and holds the 1 or 0 from bindValues. USERTYPE and
        // CONTACTID accept NULL, yet bindValues always binds both.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_BUDDY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: rowId
                "\"UUID\" INTEGER NOT NULL UNIQUE ," + // 1: uuid
                "\"USER_NAME\" TEXT," + // 2: userName
                "\"FIRST_MAME\" TEXT," + // 3: firstName
                "\"LAST_NAME\" TEXT," + // 4: lastName
                "\"AVATAR\" TEXT," + // 5: avatar
                "\"REGION\" TEXT," + // 6: region
                "\"PHONE_NUMBER\" TEXT," + // 7: phoneNumber
                "\"BIO\" TEXT," + // 8: bio
                "\"IS_MUTE\" INTEGER NOT NULL ," + // 9: isMute
                "\"EXT\" TEXT," + // 10: ext
                "\"SEARCHKEY\" TEXT," + // 11: searchKey
                "\"USERTYPE\" INTEGER," + // 12: userType
                "\"CONTACTID\" INTEGER);"); // 13: contactId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw; with true
        // it is a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_BUDDY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, UserBuddy entity) {
        // The statement is reused across entities. Clearing first makes every slot this call skips
        // (a zero id, a null string) bind as SQL NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        // A zero id means the row is not stored yet. Slot 1 stays NULL and the AUTOINCREMENT key
        // picks a new id, for example 17, which updateKeyAfterInsert then copies into the entity.
        long rowId = entity.getId();
        if (rowId != 0L) {
            stmt.bindLong(1, entity.getId());
        }
        stmt.bindLong(2, entity.getUuid());
 
        // A null string is skipped rather than bound, which leaves the column NULL; readEntity
        // maps NULL back to null, so null values survive a save and load.
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(3, userName);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(6, avatar);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(7, region);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(8, phoneNumber);
        }
 
        String bio = entity.getBio();
        if (bio != null) {
            stmt.bindString(9, bio);
        }
        // The boolean is stored as 1 or 0, and readEntity treats any non-zero value as true.
        stmt.bindLong(10, entity.isMute() ? 1L: 0L);
 
        String ext = entity.getExt();
        if (ext != null) {
            stmt.bindString(11, ext);
        }
 
        String searchKey = entity.getSearchKey();
        if (searchKey != null) {
            stmt.bindString(12, searchKey);
        }
        stmt.bindLong(13, entity.getUserType());
        // Slot 14 is CONTACTID, filled from getContractId and read back through setContractId.
        stmt.bindLong(14, entity.getContractId());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UserBuddy entity) {
        // Binds exactly like the DatabaseStatement version above, but for a plain Android
        // SQLiteStatement, so any column change has to be made in both methods.
        stmt.clearBindings();
 
        long rowId = entity.getId();
        if (rowId != 0L) {
            stmt.bindLong(1, entity.getId());
        }
        stmt.bindLong(2, entity.getUuid());
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(3, userName);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(6, avatar);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(7, region);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(8, phoneNumber);
        }
 
        String bio = entity.getBio();
        if (bio != null) {
            stmt.bindString(9, bio);
        }
        stmt.bindLong(10, entity.isMute() ? 1L: 0L);
 
        String ext = entity.getExt();
        if (ext != null) {
            stmt.bindString(11, ext);
        }
 
        String searchKey = entity.getSearchKey();
        if (searchKey != null) {
            stmt.bindString(12, searchKey);
        }
        stmt.bindLong(13, entity.getUserType());
        stmt.bindLong(14, entity.getContractId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the key is the first
        // of them.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserBuddy readEntity(Cursor cursor, int offset) {
        // Each nullable text column is tested with isNull first and yields null for SQL NULL. The
        // arguments must follow the UserBuddy constructor's parameter order, which matches the
        // column order.
        UserBuddy entity = new UserBuddy( //
            cursor.getLong(offset + 0), // rowId
            cursor.getLong(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firstName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lastName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // avatar
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // region
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // phoneNumber
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // bio
            cursor.getShort(offset + 9) != 0, // isMute
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // ext
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // searchKey
            cursor.getInt(offset + 12), // userType
            cursor.getLong(offset + 13) // contactId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserBuddy entity, int offset) {
        // Refills an existing entity from the same columns as the constructor form, so code
        // already holding this object sees the stored values.
        entity.setId(cursor.getLong(offset + 0));
        entity.setUuid(cursor.getLong(offset + 1));
        entity.setUserName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirstName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAvatar(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRegion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPhoneNumber(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setBio(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMute(cursor.getShort(offset + 9) != 0);
        entity.setExt(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSearchKey(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUserType(cursor.getInt(offset + 12));
        entity.setContractId(cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(UserBuddy entity, long rowId) {
        // The base class calls this after an insert with the id SQLite assigned. Storing it in the
        // entity lets later updates and deletes find the row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UserBuddy entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public boolean hasKey(UserBuddy entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

}
