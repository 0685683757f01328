/*
 * Maps Card objects to rows of the CARD SQLite table for greenDAO. The column order is the same in
 * four places: the Properties ordinals, the createTable statement, the bindValues indexes and the
 * readEntity offsets, with id first and then eleven text columns. DaoMaster creates and drops the
 * table through the static methods, and DaoSession builds the instance from its own cloned
 * DaoConfig. On insert, greenDAO calls bindValues and then updateKeyAfterInsert, which writes the
 * new row id back into the entity. Reads go through readKey and readEntity, so a column change
 * must be made in every one of these places together.
 */
package com.draviria.android.whiteandroid.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CARD" (greenDAO 2.1 form).
 */
public class CardDao extends AbstractDao<Card, Long> {

    /**
     * createTable and dropTable spell the same table name inline, so a rename has to change those
     * strings as well.
     */
    public static final String TABLENAME = "CARD";

    /**
     * Properties of entity Card. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position, which must match the cursor offset that
         * readEntity reads. The fourth argument marks the primary key; only Id has it, and its
         * column is named _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TakeId = new Property(1, String.class, "takeId", false, "TAKE_ID");
        public final static Property Username = new Property(2, String.class, "username", false, "USERNAME");
        public final static Property ThemeName = new Property(3, String.class, "themeName", false, "THEME_NAME");
        public final static Property ImgUrl = new Property(4, String.class, "imgUrl", false, "IMG_URL");
        public final static Property ThumbnailUrl = new Property(5, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property VideoUrl = new Property(6, String.class, "videoUrl", false, "VIDEO_URL");
        public final static Property AssignTo = new Property(7, String.class, "assignTo", false, "ASSIGN_TO");
        public final static Property Date = new Property(8, String.class, "date", false, "DATE");
        public final static Property Content = new Property(9, String.class, "content", false, "CONTENT");
        public final static Property AssignToTakeId = new Property(10, String.class, "assignToTakeId", false, "ASSIGN_TO_TAKE_ID");
        public final static Property Time = new Property(11, String.class, "time", false, "TIME");
    }

    public CardDao(DaoConfig config) {
        super(config);
    }

    public CardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With IF NOT EXISTS, calling this on an existing table does nothing instead of raising an
        // SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns a key when the bound id
        // is NULL, and ids of deleted rows are not handed out again. The other columns are TEXT
        // with no NOT NULL rule, so any of them may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CARD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TAKE_ID\" TEXT," + // 1: takeId
                "\"USERNAME\" TEXT," + // 2: username
                "\"THEME_NAME\" TEXT," + // 3: themeName
                "\"IMG_URL\" TEXT," + // 4: imgUrl
                "\"THUMBNAIL_URL\" TEXT," + // 5: thumbnailUrl
                "\"VIDEO_URL\" TEXT," + // 6: videoUrl
                "\"ASSIGN_TO\" TEXT," + // 7: assignTo
                "\"DATE\" TEXT," + // 8: date
                "\"CONTENT\" TEXT," + // 9: content
                "\"ASSIGN_TO_TAKE_ID\" TEXT," + // 10: assignToTakeId
                "\"TIME\" TEXT);"); // 11: time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With IF EXISTS, dropping a table that is not there is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CARD\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Card entity) {
        // The statement is reused from one entity to the next, and a null field skips its bind.
        // Without clearing, that slot would keep the previous entity's value; after clearing, an
        // unbound slot is NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite allocates the key.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String takeId = entity.getTakeId();
        if (takeId != null) {
            // SQLite parameter indexes start at 1, so each bind index is the property ordinal plus
            // one (takeId has ordinal 1 and binds at 2).
            stmt.bindString(2, takeId);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }

        String themeName = entity.getThemeName();
        if (themeName != null) {
            stmt.bindString(4, themeName);
        }

        String imgUrl = entity.getImgUrl();
        if (imgUrl != null) {
            stmt.bindString(5, imgUrl);
        }

        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(6, thumbnailUrl);
        }

        String videoUrl = entity.getVideoUrl();
        if (videoUrl != null) {
            stmt.bindString(7, videoUrl);
        }

        String assignTo = entity.getAssignTo();
        if (assignTo != null) {
            stmt.bindString(8, assignTo);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(9, date);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(10, content);
        }

        String assignToTakeId = entity.getAssignToTakeId();
        if (assignToTakeId != null) {
            stmt.bindString(11, assignToTakeId);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(12, time);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor. The isNull check keeps a
        // NULL key as null, because getLong would return 0 for it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Card readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow column order, and each NULL column becomes null.
        Card entity = new Card( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // takeId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // username
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // themeName
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // imgUrl
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // thumbnailUrl
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // videoUrl
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // assignTo
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // date
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // content
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // assignToTakeId
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Card entity, int offset) {
        // Refreshes an existing object in place with the same mapping; every field is overwritten,
        // the id included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTakeId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThemeName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImgUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setThumbnailUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVideoUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAssignTo(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDate(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setContent(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAssignToTakeId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTime(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    protected Long updateKeyAfterInsert(Card entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, SQLite's rowId is the _id value, so storing it gives
        // the inserted entity its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Card entity) {
        // A null entity has no key and yields null rather than throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates on Card rows.
        return true;
    }
}
