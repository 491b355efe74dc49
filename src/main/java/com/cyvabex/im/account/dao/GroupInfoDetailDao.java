/*
 * Maps GroupInfoDetail objects to rows of GROUP_INFO_DETAIL and back for greenDAO. The static
 * createTable and dropTable build or remove the table. The instance methods bind an entity's
 * fields to statements in column order and read cursor rows back, either into a new object or into
 * an existing one. After an insert, the row id is written back into groupId so later updates and
 * deletes address the same row.
 */
package com.cyvabex.im.account.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.main.ui.bean.GroupInfoDetail;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GROUP_INFO_DETAIL", keyed by groupId. A groupId of 0 is left unbound, so such a
 * row gets the next AUTOINCREMENT id.
 */
public class GroupInfoDetailDao extends AbstractDao<GroupInfoDetail, Long> {

    public static final String TABLENAME = "GROUP_INFO_DETAIL";

    /**
     * Properties of entity GroupInfoDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property groupId = new Property(0, long.class, "groupId", true, "_id");
        public final static Property updateTime = new Property(1, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property notice = new Property(3, String.class, "notice", false, "NOTICE");
        public final static Property owner = new Property(4, String.class, "owner", false, "OWNER");
    }


    public GroupInfoDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, the create does nothing when the table is already there; without it, a
        // second create throws.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_INFO_DETAIL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: groupId
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 1: updateTime
                "\"TITLE\" TEXT," + // 2: title
                "\"NOTICE\" TEXT," + // 3: notice
                "\"OWNER\" TEXT);"); // 4: owner
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_INFO_DETAIL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupInfoDetail entity) {
        // Clearing first matters because the statement is reused. A slot left unbound here, such
        // as a null title, becomes SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        // Statement slots 1 to 5 follow the column order _id, UPDATE_TIME, TITLE, NOTICE, OWNER.
        if (entity.getGroupId() != 0L) {
            stmt.bindLong(1, entity.getGroupId());
        }
        stmt.bindLong(2, entity.getUpdateTime());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String notice = entity.getNotice();
        if (notice != null) {
            stmt.bindString(4, notice);
        }

        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(5, owner);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupInfoDetail entity) {
        stmt.clearBindings();

        // Same binding as the DatabaseStatement overload above, for callers that hand over a raw
        // SQLiteStatement. Any change to the column order has to be made in both.
        if (entity.getGroupId() != 0L) {
            stmt.bindLong(1, entity.getGroupId());
        }
        stmt.bindLong(2, entity.getUpdateTime());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String notice = entity.getNotice();
        if (notice != null) {
            stmt.bindString(4, notice);
        }

        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(5, owner);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, so it sits at the cursor offset itself.
        return cursor.getLong(offset + 0);
    }

    @Override
    public GroupInfoDetail readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order. Nullable text columns map NULL to null, while the two
        // INTEGER NOT NULL columns are read directly.
        GroupInfoDetail entity = new GroupInfoDetail(
                cursor.getLong(offset + 0), // groupId
                cursor.getLong(offset + 1), // updateTime
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // notice
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // owner
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupInfoDetail entity, int offset) {
        // Fills an existing object in place, using the same column order as the constructor form
        // above.
        entity.setGroupId(cursor.getLong(offset + 0));
        entity.setUpdateTime(cursor.getLong(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNotice(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOwner(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(GroupInfoDetail entity, long rowId) {
        // Example: inserting a detail with groupId 0 leaves _id unbound. SQLite assigns, say, 12,
        // and this sets groupId to 12 so the object now matches its row.
        entity.setGroupId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupInfoDetail entity) {
        if (entity != null) {
            return entity.getGroupId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupInfoDetail entity) {
        // The key is a primitive long and so always has a value. Calling this method always
        // throws.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
