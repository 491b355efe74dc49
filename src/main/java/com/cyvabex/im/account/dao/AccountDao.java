/*
 * Maps AccountInfo objects to rows of the ACCOUNT SQLite table for greenDAO. Properties lists the
 * columns, createTable and dropTable manage the schema, the bindValues methods write an entity
 * into a statement, and the readEntity methods build or refresh an entity from a cursor. One
 * column order runs through all of them: column i is Property ordinal i, statement bind index i+1
 * (SQLite binds count from 1) and cursor position offset+i. Entity accessor names differ from
 * column names (getNickname fills USER_NAME, getLoginTime fills FUNC_CONTROL), so the mapping
 * holds by position, not by name.
 */
package com.cyvabex.im.account.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.account.AccountInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class AccountDao extends AbstractDao<AccountInfo, Long> {

    /**
     * Table name; createTable and dropTable spell it out themselves, so a rename must change all
     * three places.
     */
    public static final String TABLENAME = "ACCOUNT";

    /**
     * Each Property gives its ordinal, Java type, property name, primary-key flag and column name;
     * only idProperty is the key. AccountManager3 builds queries from these, as in
     * uuidProperty.eq(uin).
     */
    public static class Properties {
        public final static Property idProperty = new Property(0, long.class, "_id", true, "_id");
        public final static Property uuidProperty = new Property(1, long.class, "uuid", false, "UUID");
        public final static Property userNameProperty = new Property(2, String.class, "userName", false, "USER_NAME");
        public final static Property firstNameProperty = new Property(3, String.class, "firstName", false, "FIRST_NAME");
        public final static Property lastNameProperty = new Property(4, String.class, "lastName", false, "LAST_NAME");
        public final static Property avatarProperty = new Property(5, String.class, "avatar", false, "AVATAR");
        public final static Property bioProperty = new Property(6, String.class, "bio", false, "BIO");
        public final static Property regionProperty = new Property(7, String.class, "region", false, "REGION");
        public final static Property phoneNumberProperty = new Property(8, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property serviceTokenProperty = new Property(9, String.class, "serviceToken", false, "SERVICE_TOKEN");
        public final static Property securityKeyProperty = new Property(10, String.class, "securityKey", false, "SECURITY_KEY");
        public final static Property isNotificationProperty = new Property(11, boolean.class, "isNotification", false, "IS_NOTIFICATION");
        public final static Property isNotiDetailProperty = new Property(12, boolean.class, "isNotiDetail", false, "IS_NOTI_DETAIL");
        public final static Property isEnterSendProperty = new Property(13, boolean.class, "isEnterSend", false, "IS_ENTER_SEND");
        public final static Property languageProperty = new Property(14, String.class, "language", false, "LANGUAGE");
        public final static Property updateTimeProperty = new Property(15, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property expireTimeProperty = new Property(16, long.class, "expireTime", false, "EXPIRE_TIME");
        public final static Property themeStyleProperty = new Property(17, int.class, "themeStyle", false, "THEMESTYLE");
        public final static Property msgStyleProperty = new Property(18, long.class, "msgStyle", false, "MSGSTYLE");
        public final static Property voipBlockTypeProperty = new Property(19, int.class, "voipBlockType", false, "VOIP_BLOCK_TYPE");
        public final static Property funcControlProperty = new Property(20, long.class, "funcControl", false, "FUNC_CONTROL");
        public final static Property contactIdProperty = new Property(21, long.class, "contactId", false, "CONTACTID");
    }


    /**
     * The config carries the table and column setup that greenDAO uses for the statements it
     * prepares.
     */
    public AccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS "ACCOUNT", so
        // calling it on an existing table does nothing; with false, an existing table makes
        // execSQL fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // UUID is NOT NULL UNIQUE: one row per uuid, and an INSERT OR REPLACE that carries an
        // existing uuid removes the old row. _id is filled by SQLite when inserted as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ACCOUNT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"UUID\" INTEGER NOT NULL UNIQUE ," + // 1: uuid
                "\"USER_NAME\" TEXT," + // 2: userName
                "\"FIRST_NAME\" TEXT," + // 3: firstName
                "\"LAST_NAME\" TEXT," + // 4: lastName
                "\"AVATAR\" TEXT," + // 5: avatar
                "\"BIO\" TEXT," + // 6: bio
                "\"REGION\" TEXT," + // 7: region
                "\"PHONE_NUMBER\" TEXT," + // 8: phoneNumber
                "\"SERVICE_TOKEN\" TEXT," + // 9: serviceToken
                "\"SECURITY_KEY\" TEXT," + // 10: securityKey
                "\"IS_NOTIFICATION\" INTEGER NOT NULL ," + // 11: isNotification
                "\"IS_NOTI_DETAIL\" INTEGER NOT NULL ," + // 12: isNotiDetail
                "\"IS_ENTER_SEND\" INTEGER NOT NULL ," + // 13: isEnterSend
                "\"LANGUAGE\" TEXT," + // 14: language
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 15: updateTime
                "\"EXPIRE_TIME\" INTEGER NOT NULL ," + // 16: expireTime
                "\"THEMESTYLE\" INTEGER NOT NULL ," + // 17: themeStyle
                "\"MSGSTYLE\" INTEGER NOT NULL ," + // 18: msgStyle
                "\"VOIP_BLOCK_TYPE\" INTEGER NOT NULL ," + // 19: voipBlockType
                "\"FUNC_CONTROL\" INTEGER NOT NULL ," + // 20: funcControl
                "\"CONTACTID\" INTEGER NOT NULL );"); // 21: contactId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACCOUNT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AccountInfo entity) {
        // Statements are reused, and null string fields are skipped below; clearing first makes
        // those columns bind as NULL instead of keeping the previous entity's values.
        stmt.clearBindings();

        long userId = entity.getUserId();
        // A userId of 0 is left unbound, so _id gets NULL and SQLite assigns a new row id; a
        // nonzero userId targets that existing row.
        if (userId != 0) {
            stmt.bindLong(1, entity.getUserId());
        }
        // NOT NULL columns are bound for every entity, so no skip check is needed for them.
        stmt.bindLong(2, entity.getUin());

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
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

        // The device id goes into bind 7, the BIO column.
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(7, deviceId);
        }

        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(8, region);
        }

        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(9, number);
        }

        String serviceToken = entity.getServiceToken();
        if (serviceToken != null) {
            stmt.bindString(10, serviceToken);
        }

        String securityKey = entity.getSecurityKey();
        if (securityKey != null) {
            stmt.bindString(11, securityKey);
        }
        // Booleans are stored as 1 or 0 in the NOT NULL integer columns, and readEntity turns them
        // back with != 0.
        stmt.bindLong(12, entity.isSignedIn() ? 1L : 0L);
        stmt.bindLong(13, entity.isSilenced() ? 1L : 0L);
        stmt.bindLong(14, entity.isConcealed() ? 1L : 0L);

        String language = entity.getTag();
        if (language != null) {
            stmt.bindString(15, language);
        }
        // From here each value is bound without a null check: sync time to UPDATE_TIME, then
        // expire time, login type to THEMESTYLE, status to MSGSTYLE and level to VOIP_BLOCK_TYPE.
        stmt.bindLong(16, entity.getSyncTime());
        stmt.bindLong(17, entity.getExpireTime());
        stmt.bindLong(18, entity.getLoginType());
        stmt.bindLong(19, entity.getStatus());
        stmt.bindLong(20, entity.getLevel());
        // The login-time value goes to FUNC_CONTROL; AccountManager3 reads bits 0, 1 and 2 of it
        // as feature flags.
        stmt.bindLong(21, entity.getLoginTime());
        // The token expire time goes to CONTACTID, the last of the 22 bind positions.
        stmt.bindLong(22, entity.getTokenExpireTime());
    }

    /**
     * Same binding as the DatabaseStatement overload, for Android's own statement type; any change
     * to the column order must be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AccountInfo entity) {
        // Cleared for the same reason as above: skipped null strings would otherwise keep old
        // values.
        stmt.clearBindings();

        // Same rule as above: a userId of 0 inserts a new row with an id assigned by SQLite.
        long userId = entity.getUserId();
        if (userId != 0) {
            stmt.bindLong(1, entity.getUserId());
        }
        stmt.bindLong(2, entity.getUin());

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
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

        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(7, deviceId);
        }

        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(8, region);
        }

        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(9, number);
        }

        String serviceToken = entity.getServiceToken();
        if (serviceToken != null) {
            stmt.bindString(10, serviceToken);
        }

        String securityKey = entity.getSecurityKey();
        if (securityKey != null) {
            stmt.bindString(11, securityKey);
        }
        // Stored as 1 or 0, as in the other overload.
        stmt.bindLong(12, entity.isSignedIn() ? 1L : 0L);
        stmt.bindLong(13, entity.isSilenced() ? 1L : 0L);
        stmt.bindLong(14, entity.isConcealed() ? 1L : 0L);

        String language = entity.getTag();
        if (language != null) {
            stmt.bindString(15, language);
        }
        // Bound in the same order as the other overload, ending at index 22.
        stmt.bindLong(16, entity.getSyncTime());
        stmt.bindLong(17, entity.getExpireTime());
        stmt.bindLong(18, entity.getLoginType());
        stmt.bindLong(19, entity.getStatus());
        stmt.bindLong(20, entity.getLevel());
        stmt.bindLong(21, entity.getLoginTime());
        stmt.bindLong(22, entity.getTokenExpireTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the _id column, the first column of the row at the given offset.
        return cursor.getLong(offset + 0);
    }

    @Override
    public AccountInfo readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow column order 0 to 21; nullable TEXT columns read as
        // null through isNull, and NOT NULL integer columns are read directly.
        AccountInfo entity = new AccountInfo( //
                cursor.getLong(offset + 0), // userId
                cursor.getLong(offset + 1), // uin
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nickname
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firstName
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lastName
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // avatar
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // deviceId
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // region
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // number
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // serviceToken
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // securityKey
                cursor.getShort(offset + 11) != 0, // isSignedIn
                cursor.getShort(offset + 12) != 0, // isSilenced
                cursor.getShort(offset + 13) != 0, // isConcealed
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // tag
                cursor.getLong(offset + 15), // syncTime
                cursor.getLong(offset + 16), // expireTime
                cursor.getInt(offset + 17), // loginType
                cursor.getInt(offset + 18), // status
                cursor.getInt(offset + 19), // level
                cursor.getLong(offset + 20), // loginTime
                cursor.getLong(offset + 21) // tokenExpireTime
        );
        // A new object for each row; the three-argument readEntity below fills an existing object
        // instead.
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AccountInfo entity, int offset) {
        // Refreshes an existing instance in place, with the same positions and null handling as
        // the constructor call above.
        entity.setUserId(cursor.getLong(offset + 0));
        entity.setUin(cursor.getLong(offset + 1));
        entity.setNickname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirstName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAvatar(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDeviceId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRegion(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setNumber(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setServiceToken(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSecurityKey(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // Any nonzero stored value reads as true, not just 1.
        entity.setSignedIn(cursor.getShort(offset + 11) != 0);
        entity.setSilenced(cursor.getShort(offset + 12) != 0);
        entity.setConcealed(cursor.getShort(offset + 13) != 0);
        entity.setTag(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSyncTime(cursor.getLong(offset + 15));
        entity.setExpireTime(cursor.getLong(offset + 16));
        entity.setLoginType(cursor.getInt(offset + 17));
        entity.setStatus(cursor.getInt(offset + 18));
        entity.setLevel(cursor.getInt(offset + 19));
        entity.setLoginTime(cursor.getLong(offset + 20));
        entity.setTokenExpireTime(cursor.getLong(offset + 21));
    }

    @Override
    protected final Long updateKeyAfterInsert(AccountInfo entity, long rowId) {
        // Copies the row id that SQLite generated back into the entity, so later updates and
        // deletes through this DAO address that row.
        entity.setUserId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AccountInfo entity) {
        // The key is the entity's userId; a null entity gives a null key.
        if (entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AccountInfo entity) {
        // Always throws, so asking this DAO whether an entity has a key fails at run time.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
