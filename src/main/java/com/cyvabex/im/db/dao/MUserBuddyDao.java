/*
 * greenDAO data-access class that maps MUserBuddy entities to rows of the MUSER_BUDDY table.
 * Properties and createTable define the same eleven columns in one order, and the bind and read
 * methods rely on that order: statement parameters are the column index plus one, and cursor reads
 * use the index plus the offset. The key is the entity's uid, stored in the UUID column. It is
 * written on every bind, and the row id of an insert is copied back into the entity.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.db.core.DaoSession;
import com.cyvabex.im.meet.user.bean.MUserBuddy;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MUSER_BUDDY", keyed by the buddy's uid.
 */
public class MUserBuddyDao extends AbstractDao<MUserBuddy, Long> {

    public static final String TABLENAME = "MUSER_BUDDY";

    /**
     * Properties of entity MUserBuddy.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key: the entity property is named uid, while the constant and the column are
         * uuid and UUID; queries use this constant.
         */
        public final static Property uuid = new Property(0, long.class, "uid", true, "UUID");
        public final static Property buddyUid = new Property(1, long.class, "buddyUid", false, "BUDDY_UID");
        public final static Property remark = new Property(2, String.class, "remark", false, "REMARK");
        public final static Property nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property gender = new Property(5, int.class, "gender", false, "GENDER");
        public final static Property birthday = new Property(6, long.class, "birthday", false, "BIRTHDAY");
        public final static Property createTime = new Property(7, long.class, "createTime", false, "CREATE_TIME");
        public final static Property updateTime = new Property(8, long.class, "updateTime", false, "UPDATE_TIME");
        /**
         * Stored in an INTEGER column holding 1 or 0.
         */
        public final static Property read = new Property(9, boolean.class, "read", false, "READ");
        public final static Property note = new Property(10, String.class, "note", false, "NOTE");
    }


    public MUserBuddyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MUSER_BUDDY\" (" +
                "\"UUID\" INTEGER PRIMARY KEY NOT NULL ," + // 0: uuid
                "\"BUDDY_UID\" INTEGER NOT NULL ," + // 1: buddyUid
                "\"REMARK\" TEXT," + // 2: remark
                "\"NICKNAME\" TEXT," + // 3: nickname
                "\"AVATAR\" TEXT," + // 4: avatar
                "\"GENDER\" INTEGER NOT NULL ," + // 5: gender
                "\"BIRTHDAY\" INTEGER NOT NULL ," + // 6: birthday
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 7: createTime
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 8: updateTime
                "\"READ\" INTEGER NOT NULL ," + // 9: read
                "\"NOTE\" TEXT);"); // 10: note
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a table that does not exist makes the SQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MUSER_BUDDY\"";
        db.execSQL(sql);
    }

    /**
     * Bindings are cleared first. A null string field therefore leaves its parameter unbound,
     * which SQLite writes as NULL, instead of carrying over a value from the previous entity bound
     * to the reused statement.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, MUserBuddy entity) {
        stmt.clearBindings();
        // The uid is bound on every write, inserts included, so the stored key is whatever the
        // entity holds.
        stmt.bindLong(1, entity.getUid());
        stmt.bindLong(2, entity.getBuddyUid());

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(3, remark);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }
        stmt.bindLong(6, entity.getGender());
        stmt.bindLong(7, entity.getBirthday());
        stmt.bindLong(8, entity.getCreateTime());
        stmt.bindLong(9, entity.getUpdateTime());
        // The boolean is stored as 1 or 0, matching readEntity, which treats any non-zero value as
        // true.
        stmt.bindLong(10, entity.isRead() ? 1L : 0L);

        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(11, note);
        }
    }

    /**
     * Same bindings as the DatabaseStatement version, for the platform SQLiteStatement; the two
     * must stay in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MUserBuddy entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUid());
        stmt.bindLong(2, entity.getBuddyUid());

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(3, remark);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }
        stmt.bindLong(6, entity.getGender());
        stmt.bindLong(7, entity.getBirthday());
        stmt.bindLong(8, entity.getCreateTime());
        stmt.bindLong(9, entity.getUpdateTime());
        stmt.bindLong(10, entity.isRead() ? 1L : 0L);

        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(11, note);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the key sits at offset
        // + 0.
        return cursor.getLong(offset + 0);
    }

    @Override
    public MUserBuddy readEntity(Cursor cursor, int offset) {
        // Columns are read in declaration order; nullable text columns become null, while NOT NULL
        // numeric columns are read directly.
        MUserBuddy entity = new MUserBuddy(
                cursor.getLong(offset + 0), // uid
                cursor.getLong(offset + 1), // buddyUid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // remark
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickname
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // avatar
                cursor.getInt(offset + 5), // gender
                cursor.getLong(offset + 6), // birthday
                cursor.getLong(offset + 7), // createTime
                cursor.getLong(offset + 8), // updateTime
                cursor.getShort(offset + 9) != 0, // read
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // note
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MUserBuddy entity, int offset) {
        // Fills an existing entity instead of creating one, with the same column mapping as the
        // constructor form above.
        entity.setUid(cursor.getLong(offset + 0));
        entity.setBuddyUid(cursor.getLong(offset + 1));
        entity.setRemark(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGender(cursor.getInt(offset + 5));
        entity.setBirthday(cursor.getLong(offset + 6));
        entity.setCreateTime(cursor.getLong(offset + 7));
        entity.setUpdateTime(cursor.getLong(offset + 8));
        entity.setRead(cursor.getShort(offset + 9) != 0);
        entity.setNote(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    @Override
    protected final Long updateKeyAfterInsert(MUserBuddy entity, long rowId) {
        // For this table's INTEGER PRIMARY KEY the row id equals the UUID value, so copying it
        // back keeps the entity in step with the stored key.
        entity.setUid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MUserBuddy entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MUserBuddy entity) {
        // Always throws, so callers cannot ask this DAO whether an entity has a key.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Rows can be updated in place by key.
        return true;
    }

}
