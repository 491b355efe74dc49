/*
 * Maps UploadTask objects to rows of the UPLOAD_DATA SQLite table through greenDAO's AbstractDao
 * hooks, in the same way as the chat message DAO. The bindValues pair writes parameters 1 to 10 in
 * column order, and readUploadData and readTaskInto read them back from a cursor offset. The key
 * is the task's row id: a task with 0 there leaves parameter 1 unbound, and the id SQLite assigns
 * is written back through setRowId. Several columns hold values from differently named accessors:
 * CID takes getMsgId, MD5 takes getRemoteUrl, UPLOAD_TIME takes getCreateTime and EXT takes
 * getFileName.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.db.core.DaoSession;
import com.cyvabex.im.library.upload.UploadTask;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "UPLOAD_DATA".
*/
public class UploadDataDao extends AbstractDao {

    /**
     * Must match the quoted table name typed into createTable and dropTable.
     */
    public static final String TABLENAME = "UPLOAD_DATA";

    /**
     * Properties of entity UploadTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 9 are the cursor offsets used by the read methods; bind indices are one
         * higher.
         */
        public final static Property idProperty = new Property(0, long.class, "_id", true, "_id");
        public final static Property cidProperty = new Property(1, String.class, "cid", false, "CID");
        public final static Property localPathProperty = new Property(2, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property uploadTypeProperty = new Property(3, int.class, "uploadType", false, "UPLOAD_TYPE");
        public final static Property md5Property = new Property(4, String.class, "md5", false, "MD5");
        public final static Property lengthProperty = new Property(5, long.class, "length", false, "LENGTH");
        public final static Property uploadLengthProperty = new Property(6, long.class, "uploadLength", false, "UPLOAD_LENGTH");
        public final static Property uploadTimeProperty = new Property(7, long.class, "uploadTime", false, "UPLOAD_TIME");
        public final static Property extProperty = new Property(8, String.class, "ext", false, "EXT");
        public final static Property uploadStateProperty = new Property(9, int.class, "uploadState", false, "UPLOADSTATE");
    }


    public UploadDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CID is NOT NULL and UNIQUE, so each message id can have only one upload row. A plain
        // insert of a second task with the same id fails.
        db.execSQL("CREATE TABLE " + constraint + "\"UPLOAD_DATA\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: _id
                "\"CID\" TEXT NOT NULL UNIQUE ," + // 1: cid
                "\"LOCAL_PATH\" TEXT," + // 2: localPath
                "\"UPLOAD_TYPE\" INTEGER NOT NULL ," + // 3: uploadType
                "\"MD5\" TEXT," + // 4: md5
                "\"LENGTH\" INTEGER NOT NULL ," + // 5: length
                "\"UPLOAD_LENGTH\" INTEGER NOT NULL ," + // 6: uploadLength
                "\"UPLOAD_TIME\" INTEGER NOT NULL ," + // 7: uploadTime
                "\"EXT\" TEXT ," + // 8: ext
                "\"UPLOADSTATE\" INTEGER NOT NULL);"); // 9: uploadState
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UPLOAD_DATA\"";
        db.execSQL(sql);
    }

    protected final void bindValues(DatabaseStatement stmt, UploadTask entity) {
        // Clears old bindings so that skipped nullable strings are stored as NULL instead of the
        // previous task's values.
        stmt.clearBindings();
 
        // A row id of 0 leaves parameter 1 NULL, so SQLite assigns a new id on insert.
        long id = entity.getRowId();
        if(id != 0) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check because CID is NOT NULL, so callers must give every task a
        // non-null message id.
        stmt.bindString(2, entity.getMsgId());
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(3, localPath);
        }
        stmt.bindLong(4, entity.getType());
 
        // The MD5 column stores the task's remote URL value, and readTaskInto reads it back with
        // setRemoteUrl.
        String md5 = entity.getRemoteUrl();
        if (md5 != null) {
            stmt.bindString(5, md5);
        }
        stmt.bindLong(6, entity.getTotalSize());
        stmt.bindLong(7, entity.getUploadedSize());
        stmt.bindLong(8, entity.getCreateTime());
 
        // The EXT column stores the file name; it stays NULL when the name is null.
        String ext = entity.getFileName();
        if (ext != null) {
            stmt.bindString(9, ext);
        }
        stmt.bindLong(10, entity.getStatus());
    }

    /**
     * Same mapping as the overload above, for the Android SQLiteStatement type; both must change
     * together.
     */
    protected final void bindValues(SQLiteStatement stmt, UploadTask entity) {
        stmt.clearBindings();
 
        long id = entity.getRowId();
        if(id != 0) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMsgId());
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(3, localPath);
        }
        stmt.bindLong(4, entity.getType());
 
        String md5 = entity.getRemoteUrl();
        if (md5 != null) {
            stmt.bindString(5, md5);
        }
        stmt.bindLong(6, entity.getTotalSize());
        stmt.bindLong(7, entity.getUploadedSize());
        stmt.bindLong(8, entity.getCreateTime());
 
        String ext = entity.getFileName();
        if (ext != null) {
            stmt.bindString(9, ext);
        }
        stmt.bindLong(10, entity.getStatus());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (UploadTask) entity);
    }
    
    /**
     * The cast throws ClassCastException for anything that is not an UploadTask.
     */
    @Override
    protected void bindValues(DatabaseStatement stmt, Object entity) {
        bindValues(stmt, (UploadTask) entity);
    }

    public Long readKeyAt(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /**
     * Column 1 is read without an isNull check because the schema makes CID NOT NULL. The other
     * text columns return null when the stored value is NULL.
     */
    public UploadTask readUploadData(Cursor cursor, int offset) {
        UploadTask entity = new UploadTask(
            cursor.getLong(offset + 0), // rowId
            cursor.getString(offset + 1), // cid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // localPath
            cursor.getInt(offset + 3), // uploadType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // md5
            cursor.getLong(offset + 5), // length
            cursor.getLong(offset + 6), // uploadLength
            cursor.getLong(offset + 7), // uploadTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // ext
            cursor.getInt(offset + 9) // uploadState
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Object entity, int offset) {
        readTaskInto(cursor, (UploadTask) entity, offset);
    }

    @Override
    public Object readEntity(Cursor cursor, int offset) {
        return readUploadData(cursor, offset);
    }

    /**
     * Overwrites every field of an existing task, including its row id, with the values from the
     * cursor.
     */
    public void readTaskInto(Cursor cursor, UploadTask entity, int offset) {
        entity.setRowId(cursor.getLong(offset + 0));
        entity.setMsgId(cursor.getString(offset + 1));
        entity.setLocalPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.getInt(offset + 3));
        entity.setRemoteUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTotalSize(cursor.getLong(offset + 5));
        entity.setUploadedSize(cursor.getLong(offset + 6));
        entity.setCreateTime(cursor.getLong(offset + 7));
        entity.setFileName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStatus(cursor.getInt(offset + 9));
    }
     
    /** @inheritdoc */
    @Override
    public Object readKey(Cursor cursor, int offset) {
        return readKeyAt( cursor, offset);
    }
        
    /**
     * Stores the id SQLite assigned on insert, so later updates of this task find its row.
     */
    protected final Long assignKey(UploadTask entity, long rowId) {
        entity.setRowId(rowId);
        return rowId;
    }
    
    @Override
    protected Object updateKeyAfterInsert(Object entity, long rowId) {
        return assignKey((UploadTask) entity, rowId);
    }
    
    /**
     * A null task gives a null key; a task that was never inserted gives 0.
     */
    public Long extractKey(UploadTask entity) {
        if(entity != null) {
            return entity.getRowId();
        } else { 
            return null;
        }        
    }
    
    @Override
    public Object getKey(Object entity) {
        return extractKey((UploadTask)entity);
    }
    
    @Override
    public boolean hasKey(Object entity) {
        // keyUnsupported always throws, so every call that reaches hasKey ends with
        // UnsupportedOperationException.
        return keyUnsupported((UploadTask)entity);
    }

    public boolean keyUnsupported(UploadTask entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update statements for tasks by row id.
        return true;
    }
    

}
