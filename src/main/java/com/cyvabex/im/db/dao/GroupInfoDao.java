/*
 * Stores GroupInfo objects in the GROUP_INFO table through greenDAO's AbstractDao, using 18
 * columns addressed by position. For the owner id, the group id and the four time columns, the
 * bind methods write NULL when the entity value is 0, and the read methods turn NULL back into 0,
 * so 0 round-trips as absent. Entity accessors are matched to columns purely by order, so several
 * fields land in columns whose names differ from the accessor names, while the Properties
 * constants follow the column names. Both bindValues overloads and both readEntity overloads hold
 * the same mapping and must change together.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.db.core.DaoSession;
import com.cyvabex.im.group.bean.GroupInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GROUP_INFO".
 */
public class GroupInfoDao extends AbstractDao<GroupInfo, Long> {

    public static final String TABLENAME = "GROUP_INFO";

    /**
     * Properties of entity GroupInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property key = new Property(0, long.class, "_id", true, "_id");
        /**
         * Long.class marks these columns as nullable; on the entity side, 0 stands for NULL.
         */
        public final static Property ownerId = new Property(1, Long.class, "ownerId", false, "OWNER_ID");
        /**
         * GROUP_ID is UNIQUE but nullable. SQLite lets any number of NULLs coexist under UNIQUE,
         * so several groups with id 0 (stored as NULL) may exist, while two rows with the same
         * nonzero id conflict.
         */
        public final static Property groupId = new Property(2, Long.class, "groupId", false, "GROUP_ID");
        public final static Property groupType = new Property(3, int.class, "groupType", false, "GROUP_TYPE");
        public final static Property groupName = new Property(4, String.class, "groupName", false, "GROUP_NAME");
        public final static Property groupIcon = new Property(5, String.class, "groupIcon", false, "GROUP_ICON");
        public final static Property groupDesc = new Property(6, String.class, "groupDesc", false, "GROUP_DESC");
        public final static Property groupNotice = new Property(7, String.class, "groupNotice", false, "GROUP_NOTICE");
        public final static Property groupLink = new Property(8, String.class, "groupLink", false, "GROUP_LINK");
        /**
         * Queries that filter on these four constants reach the values of getMemberLimit,
         * getJoinMode, getMemberCount and getStatus, because that is the order in which they are
         * bound.
         */
        public final static Property currentUserRole = new Property(9, String.class, "currentUserRole", false, "CURRENT_USER_ROLE");
        public final static Property memberLimit = new Property(10, int.class, "memberLimit", false, "MEMBER_LIMIT");
        public final static Property memberCnt = new Property(11, int.class, "memberCnt", false, "MEMBER_CNT");
        public final static Property adminLimit = new Property(12, int.class, "adminLimit", false, "ADMIN_LIMIT");
        /**
         * The four time columns are created with REAL affinity.
         */
        public final static Property updateTime = new Property(13, Long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property memberUpdateTime = new Property(14, Long.class, "memberUpdateTime", false, "MEMBER_UPDATE_TIME");
        public final static Property avatarMemberUpdateTime = new Property(15, Long.class, "avatarMemberUpdateTime", false, "AVATAR_MEMBER_UPDATE_TIME");
        public final static Property createTime = new Property(16, Long.class, "createTime", false, "CREATE_TIME");
        public final static Property ext = new Property(17, String.class, "ext", false, "EXT");
    }


    public GroupInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The optional prefix makes the statement tolerate an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The four time columns have REAL affinity, so SQLite stores the bound longs as floating
        // point, and getLong returns the same value only for magnitudes up to 2^53.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: key
                "\"OWNER_ID\" INTEGER," + // 1: ownerId
                "\"GROUP_ID\" INTEGER UNIQUE ," + // 2: groupId
                "\"GROUP_TYPE\" INTEGER NOT NULL ," + // 3: groupType
                "\"GROUP_NAME\" TEXT," + // 4: groupName
                "\"GROUP_ICON\" TEXT," + // 5: groupIcon
                "\"GROUP_DESC\" TEXT," + // 6: groupDesc
                "\"GROUP_NOTICE\" TEXT," + // 7: groupNotice
                "\"GROUP_LINK\" TEXT," + // 8: groupLink
                "\"CURRENT_USER_ROLE\" INTEGER NOT NULL ," + // 9: currentUserRole
                "\"MEMBER_LIMIT\" INTEGER NOT NULL ," + // 10: memberLimit
                "\"MEMBER_CNT\" INTEGER NOT NULL ," + // 11: memberCnt
                "\"ADMIN_LIMIT\" INTEGER NOT NULL ," + // 12: adminLimit
                "\"UPDATE_TIME\" REAL," + // 13: updateTime
                "\"MEMBER_UPDATE_TIME\" REAL," + // 14: memberUpdateTime
                "\"AVATAR_MEMBER_UPDATE_TIME\" REAL," + // 15: avatarMemberUpdateTime
                "\"CREATE_TIME\" REAL," + // 16: createTime
                "\"EXT\" TEXT);"); // 17: ext
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, the call fails if GROUP_INFO is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupInfo entity) {
        // Clearing first is what turns every conditional bind below into NULL when skipped, since
        // the statement is reused for each entity.
        stmt.clearBindings();
 
        // A record id of 0 leaves slot 1 NULL, so SQLite assigns a fresh rowid, which
        // updateKeyAfterInsert writes back through setRecordId.
        long key = entity.getRecordId();
        if (key != 0L) {
            stmt.bindLong(1, key);
        }
 
        // An owner id of 0 is stored as NULL rather than 0, and readEntity turns it back into 0.
        long ownerId = entity.getOwnerId();
        if(ownerId != 0L) {
            stmt.bindLong(2, ownerId);
        }
 
        // A group id of 0 becomes NULL, which keeps it out of UNIQUE conflicts with other groups
        // that also have id 0.
        long groupId = entity.getGroupId();
        if (groupId != 0L) {
            stmt.bindLong(3, groupId);
        }
        // GROUP_TYPE is NOT NULL and always bound.
        stmt.bindLong(4, entity.getGroupType());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(5, groupName);
        }
 
        // By position, introduction goes to GROUP_ICON, notice to GROUP_DESC, avatar URL to
        // GROUP_NOTICE and custom name to GROUP_LINK; each is bound only when non-null.
        String groupIcon = entity.getIntroduction();
        if (groupIcon != null) {
            stmt.bindString(6, groupIcon);
        }
 
        String groupDesc = entity.getNotice();
        if (groupDesc != null) {
            stmt.bindString(7, groupDesc);
        }
 
        String groupNotice = entity.getAvatarUrl();
        if (groupNotice != null) {
            stmt.bindString(8, groupNotice);
        }
 
        String groupLink = entity.getCustomName();
        if (groupLink != null) {
            stmt.bindString(9, groupLink);
        }
        // Slots 10 to 13 feed the NOT NULL columns CURRENT_USER_ROLE, MEMBER_LIMIT, MEMBER_CNT and
        // ADMIN_LIMIT. These ints are always bound, so 0 is stored as 0.
        stmt.bindLong(10, entity.getMemberLimit());
        stmt.bindLong(11, entity.getJoinMode());
        stmt.bindLong(12, entity.getMemberCount());
        stmt.bindLong(13, entity.getStatus());
 
        // Create time goes to UPDATE_TIME, update time to MEMBER_UPDATE_TIME, last active time to
        // AVATAR_MEMBER_UPDATE_TIME and seq to CREATE_TIME. Each is stored as NULL when 0.
        // Example: seq 0 leaves CREATE_TIME NULL, and reading yields seq 0 again.
        long updateTime = entity.getCreateTime();
        if (updateTime != 0L) {
            stmt.bindLong(14, updateTime);
        }
 
        long memberUpdateTime = entity.getUpdateTime();
        if (memberUpdateTime != 0L) {
            stmt.bindLong(15, memberUpdateTime);
        }
 
        long avatarMemberUpdateTime = entity.getLastActiveTime();
        if (avatarMemberUpdateTime != 0L) {
            stmt.bindLong(16, avatarMemberUpdateTime);
        }
 
        long createTime = entity.getSeq();
        if (createTime != 0L) {
            stmt.bindLong(17, createTime);
        }
 
        // The extension string is the last column and is bound only when present.
        String ext = entity.getExtJson();
        if (ext != null) {
            stmt.bindString(18, ext);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupInfo entity) {
        // Index-for-index copy of the DatabaseStatement overload; a change to one must be repeated
        // here.
        stmt.clearBindings();
 
        long key = entity.getRecordId();
        if (key != 0L) {
            stmt.bindLong(1, key);
        }
 
        long ownerId = entity.getOwnerId();
        if(ownerId != 0L) {
            stmt.bindLong(2, ownerId);
        }
 
        long groupId = entity.getGroupId();
        if (groupId != 0L) {
            stmt.bindLong(3, groupId);
        }
        stmt.bindLong(4, entity.getGroupType());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(5, groupName);
        }
 
        String groupIcon = entity.getIntroduction();
        if (groupIcon != null) {
            stmt.bindString(6, groupIcon);
        }
 
        String groupDesc = entity.getNotice();
        if (groupDesc != null) {
            stmt.bindString(7, groupDesc);
        }
 
        String groupNotice = entity.getAvatarUrl();
        if (groupNotice != null) {
            stmt.bindString(8, groupNotice);
        }
 
        String groupLink = entity.getCustomName();
        if (groupLink != null) {
            stmt.bindString(9, groupLink);
        }
        stmt.bindLong(10, entity.getMemberLimit());
        stmt.bindLong(11, entity.getJoinMode());
        stmt.bindLong(12, entity.getMemberCount());
        stmt.bindLong(13, entity.getStatus());
 
        long updateTime = entity.getCreateTime();
        if (updateTime != 0L) {
            stmt.bindLong(14, updateTime);
        }
 
        long memberUpdateTime = entity.getUpdateTime();
        if (memberUpdateTime != 0L) {
            stmt.bindLong(15, memberUpdateTime);
        }
 
        long avatarMemberUpdateTime = entity.getLastActiveTime();
        if (avatarMemberUpdateTime != 0L) {
            stmt.bindLong(16, avatarMemberUpdateTime);
        }
 
        long createTime = entity.getSeq();
        if (createTime != 0L) {
            stmt.bindLong(17, createTime);
        }
 
        String ext = entity.getExtJson();
        if (ext != null) {
            stmt.bindString(18, ext);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The primary key is the first column of this entity's block in the cursor.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupInfo readEntity(Cursor cursor, int offset) {
        // The constructor receives values in column order; NULL integer columns become 0L and NULL
        // text columns become null, matching the zero-as-NULL rule used when binding.
        GroupInfo entity = new GroupInfo( //
            cursor.getLong(offset + 0), // key
            cursor.isNull(offset + 1) ? 0L : cursor.getLong(offset + 1), // ownerId
            cursor.isNull(offset + 2) ? 0L : cursor.getLong(offset + 2), // groupId
            cursor.getInt(offset + 3), // groupType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // groupName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // groupIcon
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // groupDesc
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // groupNotice
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // groupLink
            cursor.getInt(offset + 9), // currentUserRole
            cursor.getInt(offset + 10), // memberLimit
            cursor.getInt(offset + 11), // memberCnt
            cursor.getInt(offset + 12), // adminLimit
            cursor.isNull(offset + 13) ? 0L : cursor.getLong(offset + 13), // updateTime
            cursor.isNull(offset + 14) ? 0L : cursor.getLong(offset + 14), // memberUpdateTime
            cursor.isNull(offset + 15) ? 0L : cursor.getLong(offset + 15), // avatarMemberUpdateTime
            cursor.isNull(offset + 16) ? 0L : cursor.getLong(offset + 16), // createTime
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // ext
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupInfo entity, int offset) {
        // Refills an existing instance in the same order as the constructor call, so the
        // accessor-to-column pairing matches bindValues.
        entity.setRecordId(cursor.getLong(offset + 0)); // key
        entity.setOwnerId(cursor.isNull(offset + 1) ? 0L : cursor.getLong(offset + 1)); // ownerId
        entity.setGroupId(cursor.isNull(offset + 2) ? 0L : cursor.getLong(offset + 2)); // groupId
        entity.setGroupType(cursor.getInt(offset + 3)); // groupType
        entity.setGroupName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4)); // groupName
        entity.setIntroduction(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5)); // groupIcon
        entity.setNotice(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6)); // groupDesc
        entity.setAvatarUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7)); // groupNotice
        entity.setCustomName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8)); // groupLink
        entity.setMemberLimit(cursor.getInt(offset + 9)); // currentUserRole
        entity.setJoinMode(cursor.getInt(offset + 10)); // memberLimit
        entity.setMemberCount(cursor.getInt(offset + 11)); // memberCnt
        entity.setStatus(cursor.getInt(offset + 12)); // adminLimit
        entity.setCreateTime(cursor.isNull(offset + 13) ? 0L : cursor.getLong(offset + 13)); // updateTime
        entity.setUpdateTime(cursor.isNull(offset + 14) ? 0L : cursor.getLong(offset + 14)); // memberUpdateTime
        entity.setLastActiveTime(cursor.isNull(offset + 15) ? 0L : cursor.getLong(offset + 15)); // avatarMemberUpdateTime
        entity.setSeq(cursor.isNull(offset + 16) ? 0L : cursor.getLong(offset + 16)); // createTime
        entity.setExtJson(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17)); // ext
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(GroupInfo entity, long rowId) {
        // Stores the new rowid as the record id, so a later update of the same instance addresses
        // the inserted row.
        entity.setRecordId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GroupInfo entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(GroupInfo entity) {
        // Always throws UnsupportedOperationException, regardless of the entity.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true reports that GroupInfo instances are mutable, as setRecordId and the
        // in-place readEntity require.
        return true;
    }
    
}
