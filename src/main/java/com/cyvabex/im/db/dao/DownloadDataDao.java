/*
 * Maps DownloadData objects to rows of the DOWNLOAD_DATA SQLite table through greenDAO's
 * AbstractDao. createTable and dropTable manage the schema. The two bindValues overloads write an
 * entity into statement parameters 1 to 9, and the two readEntity overloads read it back from a
 * cursor starting at a given offset. Properties ordinals, the CREATE TABLE column order, bind
 * indexes and cursor offsets are all matched by position, so they must stay aligned. After an
 * insert, updateKeyAfterInsert copies the generated row id back onto the entity.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.db.core.DaoSession;
import com.cyvabex.im.library.download.DownloadData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD_DATA".
 */
public class DownloadDataDao extends AbstractDao<DownloadData, Long> {

    public static final String TABLENAME = "DOWNLOAD_DATA";

    /**
     * Properties of entity DownloadData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the cursor offset used in readEntity and is one less than the bind
         * index in bindValues, so reordering one place means reordering all four.
         */
        public final static Property key = new Property(0, long.class, "_id", true, "_id");
        /**
         * CID is NOT NULL UNIQUE, so a second row with an equal value is rejected unless the
         * statement carries a conflict clause such as REPLACE.
         */
        public final static Property cid = new Property(1, String.class, "cid", false, "CID");
        public final static Property url = new Property(2, String.class, "url", false, "URL");
        public final static Property localPath = new Property(3, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property downloadLength = new Property(4, long.class, "downloadLength", false, "DOWNLOAD_LENGTH");
        public final static Property downloadTime = new Property(5, long.class, "downloadTime", false, "DOWNLOAD_TIME");
        public final static Property ext = new Property(6, String.class, "ext", false, "EXT");
        public final static Property downState = new Property(7, int.class, "downState", false, "DOWNSTATE");
        public final static Property length = new Property(8, long.class, "length", false, "LENGTH");
    }


    public DownloadDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, "IF NOT EXISTS " makes a repeated call on an existing schema a
        // no-op rather than an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows; every NOT NULL column here
        // corresponds to a parameter that bindValues binds unconditionally.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_DATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: key
                "\"CID\" TEXT NOT NULL UNIQUE ," + // 1: cid
                "\"URL\" TEXT," + // 2: url
                "\"LOCAL_PATH\" TEXT," + // 3: localPath
                "\"DOWNLOAD_LENGTH\" INTEGER NOT NULL ," + // 4: downloadLength
                "\"DOWNLOAD_TIME\" INTEGER NOT NULL ," + // 5: downloadTime
                "\"EXT\" TEXT ," + // 6: ext
                "\"DOWNSTATE\" INTEGER NOT NULL ," + // 7: downState
                "\"LENGTH\" INTEGER NOT NULL);"); // 8: length
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is absent raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_DATA\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadData entity) {
        // Statements are reused across entities, so clearing resets every parameter to NULL; slots
        // skipped below would otherwise keep the previous entity's values.
        stmt.clearBindings();
 
        // An id of 0 means no key yet: slot 1 stays NULL and SQLite assigns a new rowid. Example:
        // a new entity with id 0 is inserted as row 12, and updateKeyAfterInsert sets its id to
        // 12.
        long key = entity.getId();
        if (key != 0L) {
            stmt.bindLong(1, key);
        }
        // Slot 2 feeds the NOT NULL CID column and is bound without a null check, so getUrl must
        // return a non-null value.
        stmt.bindString(2, entity.getUrl());
 
        // Optional text values are bound only when present and are otherwise left NULL by
        // clearBindings.
        String localPath = entity.getFilePath();
        if (localPath != null) {
            stmt.bindString(3, localPath);
        }
 
        String tempLocalPath = entity.getFileName();
        if (tempLocalPath != null) {
            stmt.bindString(4, tempLocalPath);
        }
        // Primitive longs are always bound, so 0 is stored as 0, not NULL.
        stmt.bindLong(5, entity.getDownloadedSize());
        stmt.bindLong(6, entity.getCreateTime());
 
        String ext = entity.getTag();
        if (ext != null) {
            stmt.bindString(7, ext);
        }
        stmt.bindLong(8, entity.getStatus());
        stmt.bindLong(9, entity.getTotalSize());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadData entity) {
        // Same mapping as the DatabaseStatement overload; the platform bindString rejects a null
        // argument with IllegalArgumentException, which matters for slot 2.
        stmt.clearBindings();
 
        long key = entity.getId();
        if (key != 0L) {
            stmt.bindLong(1, key);
        }
        stmt.bindString(2, entity.getUrl());
 
        String localPath = entity.getFilePath();
        if (localPath != null) {
            stmt.bindString(3, localPath);
        }
 
        String tempLocalPath = entity.getFileName();
        if (tempLocalPath != null) {
            stmt.bindString(4, tempLocalPath);
        }
        stmt.bindLong(5, entity.getDownloadedSize());
        stmt.bindLong(6, entity.getCreateTime());
 
        String ext = entity.getTag();
        if (ext != null) {
            stmt.bindString(7, ext);
        }
        stmt.bindLong(8, entity.getStatus());
        stmt.bindLong(9, entity.getTotalSize());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read from a wider row, such as one where this table's columns
        // do not start at index 0.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DownloadData readEntity(Cursor cursor, int offset) {
        // isNull guards only the nullable text columns; the NOT NULL integer columns are read
        // directly.
        DownloadData entity = new DownloadData( //
            cursor.getLong(offset + 0), // key
            cursor.getString(offset + 1), // cid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // localPath
            cursor.getLong(offset + 4), // downloadLength
            cursor.getLong(offset + 5), // downloadTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // ext
            cursor.getInt(offset + 7), // downState
            cursor.getLong(offset + 8) // length
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DownloadData entity, int offset) {
        // Overwrites every field of an existing instance in the same column order as the
        // constructor call above.
        entity.setId(cursor.getLong(offset + 0)); // key
        entity.setUrl(cursor.getString(offset + 1)); // cid
        entity.setFilePath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)); // url
        entity.setFileName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)); // localPath
        entity.setDownloadedSize(cursor.getLong(offset + 4)); // downloadLength
        entity.setCreateTime(cursor.getLong(offset + 5)); // downloadTime
        entity.setTag(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6)); // ext
        entity.setStatus(cursor.getInt(offset + 7)); // downState
        entity.setTotalSize(cursor.getLong(offset + 8)); // length
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DownloadData entity, long rowId) {
        // For an INTEGER PRIMARY KEY table the returned rowid is the _id value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DownloadData entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DownloadData entity) {
        // Throws on every call, whatever the entity's state.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true reports that DownloadData instances can be modified in place, as the
        // in-place readEntity and updateKeyAfterInsert do.
        return true;
    }
    
}
