/*
 * Maps GroupMember objects to rows of the GROUP_MEMBER SQLite table for greenDAO's AbstractDao,
 * keyed by the long _id column. createTable and dropTable manage the schema and its two indexes.
 * The bindValues overloads copy entity fields into statement parameters for inserts and updates,
 * and the readEntity methods rebuild objects from cursor columns starting at a given offset. After
 * an insert, greenDAO passes the new row id back through updateKeyAfterInsert, which stores it on
 * the entity so getKey returns it for later updates and deletes.
 */
package com.cyvabex.im.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.db.core.DaoSession;
import com.cyvabex.im.group.bean.GroupMember;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GroupMemberDao extends AbstractDao<GroupMember, Long> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Column descriptors. Each ordinal is the cursor column relative to the offset in readEntity,
     * and it is one less than the parameter index used in bindValues; e.g. role has ordinal 7, is
     * read at offset + 7 and is bound at parameter 8.
     */
    public static class Properties {
        public static final Property id = new Property(0, long.class, "_id", true, "_id");
        public static final Property groupId = new Property(1, Long.class, "groupId", false, "GROUP_ID");
        public static final Property memberId = new Property(2, Long.class, "memberId", false, "MEMBER_ID");
        public static final Property firstName = new Property(3, String.class, "firstName", false, "FIRST_NAME");
        public static final Property lastName = new Property(4, String.class, "lastName", false, "LAST_NAME");
        public static final Property memberIcon = new Property(5, String.class, "memberIcon", false, "MEMBER_ICON");
        public static final Property joinTime = new Property(6, Long.class, "joinTime", false, "JOIN_TIME");
        public static final Property role = new Property(7, int.class, "role", false, "ROLE");
        public static final Property isMute = new Property(8, boolean.class, "isMute", false, "IS_MUTE");
        public static final Property searchKey = new Property(9, String.class, "searchKey", false, "SEARCH_KEY");
        public static final Property muteTimeStamp = new Property(10, Long.class, "muteTimeStamp", false, "MUTE_TIME_STAMP");
        public static final Property ext = new Property(11, String.class, "ext", false, "EXT");
    };


    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, all three statements get IF NOT EXISTS, so calling this on an
        // existing schema does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: _id
                "\"GROUP_ID\" INTEGER," + // 1: groupId
                "\"MEMBER_ID\" INTEGER," + // 2: userId
                "\"FIRST_NAME\" TEXT," + // 3: nickName
                "\"LAST_NAME\" TEXT," + // 4: alias
                "\"MEMBER_ICON\" TEXT," + // 5: avatarUrl
                "\"JOIN_TIME\" REAL," + // 6: joinTime
                "\"ROLE\" INTEGER NOT NULL ," + // 7: role
                "\"IS_MUTE\" INTEGER NOT NULL ," + // 8: silenced
                "\"SEARCH_KEY\" TEXT ," +  //9: cachedName
                "\"MUTE_TIME_STAMP\" INTEGER NOT NULL ," +  //10: updatetime
                "\"EXT\" TEXT );"); // 11: extJson
        // Ascending index on ROLE alone, so queries that filter or sort by role need not scan the
        // whole table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_GROUP_MEMBER_ROLE " +
                "ON \"GROUP_MEMBER\"" +
                " (\"ROLE\" ASC);");
        // Allows at most one row per (GROUP_ID, MEMBER_ID) pair. A plain insert of a duplicate
        // pair fails with a constraint error, while greenDAO's insertOrReplace replaces the old
        // row. SQLite treats NULLs as distinct in unique indexes, so rows with a null group or
        // member id never collide.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_GROUP_MEMBER_GROUP_ID_MEMBER_ID " +
                "ON \"GROUP_MEMBER\"" +
                " (\"GROUP_ID\" ASC,\"MEMBER_ID\" ASC);"); // Add Unique
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error; SQLite drops the
        // table's indexes along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_MEMBER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMember entity) {
        // Statements are reused across entities, so clearing first keeps a field that is null now
        // from inheriting the previous entity's value; any parameter left unbound goes in as NULL.
        stmt.clearBindings();

        // A row id of 0 marks an entity not yet stored. Leaving parameter 1 NULL lets
        // AUTOINCREMENT choose the id, e.g. 43 if the largest id used so far is 42, and
        // updateKeyAfterInsert then writes that id back.
        if (entity.getRowId() != 0L) {
            stmt.bindLong(1, entity.getRowId());
        }

 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(2, groupId);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(3, userId);
        }
 
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(4, nickName);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(5, alias);
        }

        String avatarUrl = entity.getAvatarUrlFromCache();
        if (avatarUrl != null) {
            stmt.bindString(6, avatarUrl);
        }

        Long joinTime = entity.getJoinTime();
        if (joinTime != null) {
            stmt.bindLong(7, joinTime);
        }
 
        // ROLE and IS_MUTE are NOT NULL columns, so both are bound unconditionally; the boolean is
        // stored as 1 or 0.
        stmt.bindLong(8, entity.getRoleFlags());
        stmt.bindLong(9, entity.isSilenced() ? 1L: 0L);

        String cachedName = entity.getCachedName();
        if (cachedName != null) {
            stmt.bindString(10, cachedName);
        }
        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(11, updateTime);
        }

        String extJson = entity.getExtJson();
        if (extJson != null) {
            stmt.bindString(12, extJson);
        }
   }

    /**
     * Same binding as the DatabaseStatement overload, written against Android's SQLiteStatement.
     * Both must fill the same parameter indices, or a row's contents would depend on which
     * statement type greenDAO uses.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupMember entity) {
        stmt.clearBindings();

        if (entity.getRowId() != 0L) {
            stmt.bindLong(1, entity.getRowId());
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(2, groupId);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(3, userId);
        }

        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(4, nickName);
        }

        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(5, alias);
        }

        String avatarUrl = entity.getAvatarUrlFromCache();
        if (avatarUrl != null) {
            stmt.bindString(6, avatarUrl);
        }

        Long joinTime = entity.getJoinTime();
        if (joinTime != null) {
            stmt.bindLong(7, joinTime);
        }

        stmt.bindLong(8, entity.getRoleFlags());
        stmt.bindLong(9, entity.isSilenced() ? 1L: 0L);

        String cachedName = entity.getCachedName();
        if (cachedName != null) {
            stmt.bindString(10, cachedName);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(11, updateTime);
        }

        String extJson = entity.getExtJson();
        if (extJson != null) {
            stmt.bindString(12, extJson);
        }
    }

    /**
     * The primary key is the first column of the entity's block in the cursor; offset shifts it
     * when the entity's columns do not start at index 0, as in joined queries.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupMember readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first because the primitive getters cannot
        // return null; the check keeps a NULL column as null in the object. ROLE and IS_MUTE are
        // read directly because the schema forbids NULL in them, and IS_MUTE becomes true for any
        // nonzero value.
        GroupMember entity = new GroupMember(
            cursor.getLong(offset + 0), // rowId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // memberId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firstName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lastName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), //  memberIcon
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // joinTime
            cursor.getInt(offset + 7), // role
            cursor.getShort(offset + 8) != 0, //silenced,
            cursor.getLong(offset + 10),
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11)
        );
        return entity;
    }
         
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        // Refills an existing instance in place from the same column layout as the constructing
        // readEntity, so an object already in memory can be refreshed without allocating a new
        // one.
        entity.setRowId(cursor.getLong(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setNickName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAlias(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAvatarUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJoinTime(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setRole(cursor.getInt(offset + 7));
        entity.setSilenced(cursor.getShort(offset + 8) != 0);
        entity.setUpdateTime(cursor.getLong(offset + 10));
        entity.setExtJson(cursor.getString(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(GroupMember entity, long rowId) {
        // greenDAO calls this after an insert with the id SQLite assigned; storing it on the
        // entity makes later update and delete calls target that row.
        entity.setRowId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GroupMember entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getRowId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupMember entity) {
        // Always throws UnsupportedOperationException; getKey is the accessor for the key.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO's update methods rewrite existing rows of this table.
        return true;
    }
    

}
