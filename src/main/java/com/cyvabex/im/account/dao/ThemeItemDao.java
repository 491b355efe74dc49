/*
 * Maps ThemeItem bubble theme entries to THEME_ITEM rows for greenDAO. Each statement gets nine
 * values in column order, with a rowId of 0 and any null string left as SQL NULL. Rows come back
 * either through the entity's nine-argument constructor or through its setters into an existing
 * object. After an insert, the new row id is written into rowId. The row key is rowId, while
 * THEME_ID carries the UNIQUE rule that keeps one row per theme.
 */
package com.cyvabex.im.account.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvabex.im.main.app.ThemeItem;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "THEME_ITEM". THEME_ID is UNIQUE, so a synced bubble replaces the stored row of
 * the same theme.
 */
public class ThemeItemDao extends AbstractDao<ThemeItem, Long> {

    public static final String TABLENAME = "THEME_ITEM";

    /**
     * Properties of entity ThemeItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property rowId = new Property(0, long.class, "rowId", true, "_id");
        public final static Property themeId = new Property(1, int.class, "themeId", false, "THEME_ID");
        public final static Property bubbleResId = new Property(2, int.class, "bubbleResId", false, "BUBBLE_RES_ID");
        public final static Property bubbleTitle = new Property(3, String.class, "bubbleTitle", false, "BUBBLE_TITLE");
        public final static Property textColor = new Property(4, String.class, "textColor", false, "TEXT_COLOR");
        /**
         * ORDER is an SQL keyword, so the order property is stored under THEME_ORDER, and queries
         * on this Property use that name.
         */
        public final static Property order = new Property(5, int.class, "order", false, "THEME_ORDER");
        public final static Property status = new Property(6, int.class, "status", false, "STATUS");
        public final static Property extra = new Property(7, String.class, "extra", false, "EXTRA");
        public final static Property topTs = new Property(8, long.class, "topTs", false, "TOP_TS");
    }


    public ThemeItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Example of the UNIQUE rule: a row with THEME_ID 5 exists as _id 3. insertOrReplace of an
        // item with rowId 0 and themeId 5 removes that row and adds one with a new _id. A plain
        // insert of the same item fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"THEME_ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: rowId
                "\"THEME_ID\" INTEGER NOT NULL UNIQUE ," + // 1: themeId
                "\"BUBBLE_RES_ID\" INTEGER NOT NULL ," + // 2: bubbleResId
                "\"BUBBLE_TITLE\" TEXT," + // 3: bubbleTitle
                "\"TEXT_COLOR\" TEXT," + // 4: textColor
                "\"THEME_ORDER\" INTEGER NOT NULL ," + // 5: order
                "\"STATUS\" INTEGER NOT NULL ," + // 6: status
                "\"EXTRA\" TEXT," + // 7: extra
                "\"TOP_TS\" INTEGER NOT NULL );"); // 8: topTs
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"THEME_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ThemeItem entity) {
        // Clearing the reused statement leaves every slot not bound below as NULL. A null title,
        // color or extra therefore never keeps an earlier entity's text.
        stmt.clearBindings();

        // A rowId of 0 is treated as new: _id stays NULL and SQLite assigns the next AUTOINCREMENT
        // value.
        if (entity.getRowId() != 0L) {
            stmt.bindLong(1, entity.getRowId());
        }
        // The int fields themeId, bubbleResId, order and status are bound as longs and read back
        // with getInt. Slots 2 to 9 follow the CREATE TABLE column order.
        stmt.bindLong(2, entity.getThemeId());
        stmt.bindLong(3, entity.getBubbleResId());

        String bubbleTitle = entity.getBubbleTitle();
        if (bubbleTitle != null) {
            stmt.bindString(4, bubbleTitle);
        }

        String textColor = entity.getTextColor();
        if (textColor != null) {
            stmt.bindString(5, textColor);
        }
        stmt.bindLong(6, entity.getOrder());
        stmt.bindLong(7, entity.getStatus());

        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(8, extra);
        }
        stmt.bindLong(9, entity.getTopTs());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ThemeItem entity) {
        // Mirrors the DatabaseStatement overload for raw SQLiteStatement callers. Any change to
        // the column order has to be made in both.
        stmt.clearBindings();

        if (entity.getRowId() != 0L) {
            stmt.bindLong(1, entity.getRowId());
        }
        stmt.bindLong(2, entity.getThemeId());
        stmt.bindLong(3, entity.getBubbleResId());

        String bubbleTitle = entity.getBubbleTitle();
        if (bubbleTitle != null) {
            stmt.bindString(4, bubbleTitle);
        }

        String textColor = entity.getTextColor();
        if (textColor != null) {
            stmt.bindString(5, textColor);
        }
        stmt.bindLong(6, entity.getOrder());
        stmt.bindLong(7, entity.getStatus());

        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(8, extra);
        }
        stmt.bindLong(9, entity.getTopTs());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    @Override
    public ThemeItem readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order, index 0 to 8. Text columns map NULL to
        // null, and the NOT NULL integer columns are read directly.
        ThemeItem entity = new ThemeItem(
                cursor.getLong(offset + 0), // rowId
                cursor.getInt(offset + 1), // themeId
                cursor.getInt(offset + 2), // bubbleResId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bubbleTitle
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // textColor
                cursor.getInt(offset + 5), // order
                cursor.getInt(offset + 6), // status
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // extra
                cursor.getLong(offset + 8) // topTs
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ThemeItem entity, int offset) {
        // Refills an object already held, using the same index mapping as the constructor form.
        entity.setRowId(cursor.getLong(offset + 0));
        entity.setThemeId(cursor.getInt(offset + 1));
        entity.setBubbleResId(cursor.getInt(offset + 2));
        entity.setBubbleTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTextColor(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOrder(cursor.getInt(offset + 5));
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setExtra(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTopTs(cursor.getLong(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(ThemeItem entity, long rowId) {
        // Stores the id SQLite assigned. For example, an item inserted with rowId 0 gets 8, so a
        // later update or delete addresses row 8.
        entity.setRowId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ThemeItem entity) {
        if (entity != null) {
            return entity.getRowId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ThemeItem entity) {
        // rowId is a primitive long and so always has a value. This method only throws.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
