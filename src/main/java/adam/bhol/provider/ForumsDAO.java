/*
 * Owns the app's SQLite database: it creates and migrates the forums, bookmarks and blocked
 * tables, and publishes their table names, column names and full projections for other classes
 * such as the content provider. Callers must call open() first, because it caches the single
 * writable connection in a field. The forum methods check that field and return null, -1 or 0 when
 * it is missing or closed, while getLastVisited and setLastVisited use it directly. Forum records
 * are read into Forum objects by the column order of FORUMS_ALL and written back from their
 * fields, with booleans stored as 0 or 1.
 */
package adam.bhol.provider;

import adam.bhol.model.Forum;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ForumsDAO extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "adam";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each increase
	 * needs a matching case there.
	 */
	private static final int DATABASE_VERSION = 5;

	public static final String TABLE_FORUMS = "forums";
	public static final String TABLE_BOOKMARKS = "bookmarks";
	public static final String TABLE_BLOCKED = "blocked";

	public static final String COLUMN_ID = "_id", COLUMN_NUM = "num", COLUMN_TYPE = "type", COLUMN_NAME = "name", COLUMN_NUMBER = "forum", COLUMN_STICKY = "sticky", COLUMN_MODERATOR = "moderator", COLUMN_LAST_SEEN = "last";

	public static final String COLUMN_REPLY = "reply", COLUMN_TOPIC = "topic", COLUMN_MESSAGE = "message";
	public static final int TYPE_USER = 0, TYPE_TOPIC = 1;

	// fields for the bookmark table
	public static final String COLUMN_TITLE = "title", COLUMN_PAGE = "page";

	/**
	 * Column order here fixes the indexes getForumsNames reads: 0 id, 1 name, 2 forum number, 3
	 * sticky, 4 moderator, 5 last seen.
	 */
	public static final String[] FORUMS_ALL = { COLUMN_ID, COLUMN_NAME, COLUMN_NUMBER, COLUMN_STICKY, COLUMN_MODERATOR, COLUMN_LAST_SEEN };

	public static final String[] BOOKMARKS_ALL = { COLUMN_ID, COLUMN_TITLE, COLUMN_TOPIC, COLUMN_PAGE };

	public static final String[] BLOCKED_ALL = { COLUMN_ID, COLUMN_NUM, COLUMN_NAME, COLUMN_TYPE, COLUMN_REPLY, COLUMN_TOPIC, COLUMN_MESSAGE };

	/**
	 * Used only on fresh installs; databases created at older versions gain the sticky, moderator
	 * and last-seen columns through the UPGRADE_TO statements instead.
	 */
	private static final String TABLE_FORUMS_CREATE = "create table " + TABLE_FORUMS + '(' +
																 COLUMN_ID + " integer primary key autoincrement, " +
																 COLUMN_NAME + " text not null, " +
																 COLUMN_NUMBER + " integer not null, " +
																 COLUMN_STICKY + " integer not null, " +
																 COLUMN_MODERATOR + " integer not null default 0, " +
																 COLUMN_LAST_SEEN + " text default '2001-01-01');";

	private static final String TABLE_BOOKMARK_CREATE = "create table " + TABLE_BOOKMARKS + '(' +
																			COLUMN_ID + " integer primary key autoincrement, " +
																			COLUMN_TITLE + " text not null, " +
																			COLUMN_TOPIC + " integer not null, " +
																			COLUMN_PAGE + " integer not null);";

	/**
	 * Each statement adds one column to an existing forums table; onUpgrade runs them in ascending
	 * order.
	 */
	private static final String UPGRADE_TO_2 = "alter table " + TABLE_FORUMS + " add column " + COLUMN_STICKY + " integer default 0";
	private static final String UPGRADE_TO_3 = "alter table " + TABLE_FORUMS + " add column " + COLUMN_MODERATOR + " integer default 0";
	private static final String UPGRADE_TO_4 = "alter table " + TABLE_FORUMS + " add column " + COLUMN_LAST_SEEN + " text default '2001/01/01 00:00'";

	private static final String TABLE_BLOCKED_CREATE = "create table " + TABLE_BLOCKED + '(' +
																		COLUMN_ID + " integer primary key autoincrement, " +
																		COLUMN_NUM + " integer not null, " +
																		COLUMN_NAME + " text not null, " +
																		COLUMN_TYPE + " integer not null, " +
																		COLUMN_REPLY + " integer not null, " +
																		COLUMN_TOPIC + " integer not null, " +
																		COLUMN_MESSAGE + " integer not null);";

	/**
	 * Null until open() is first called; shared by every query method below.
	 */
	private SQLiteDatabase db;

	public ForumsDAO(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, when no database file exists. It creates all three tables at the current schema
	 * and seeds one forums row with number 771; sticky and moderator are set to 0, and last seen
	 * takes the column default.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_FORUMS_CREATE);
		db.execSQL(TABLE_BOOKMARK_CREATE);
		db.execSQL(TABLE_BLOCKED_CREATE);

		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, "בחדרי חרדים");
		values.put(COLUMN_NUMBER, 771);
		values.put(COLUMN_STICKY, 0);
		values.put(COLUMN_MODERATOR, 0);
		db.insert(TABLE_FORUMS, null, values);
	}

	/**
	 * No case before 4 ends in break, so each old version runs its own step and every later one.
	 * From version 3, for example, it adds the last-seen column, creates bookmarks, then creates
	 * blocked. Any version outside 1 to 4 runs nothing.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {
			case 1:
				db.execSQL(UPGRADE_TO_2);
			case 2:
				db.execSQL(UPGRADE_TO_3);
			case 3:
				db.execSQL(UPGRADE_TO_4);
				// create the table corresponding with the bookmarks list
				db.execSQL(TABLE_BOOKMARK_CREATE);
			case 4:
				db.execSQL(TABLE_BLOCKED_CREATE);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the cached connection while it is open and otherwise asks the helper for a writable
	 * one, which may run onCreate or onUpgrade first; it throws an SQLException subtype if the
	 * database cannot be opened.
	 */
	public SQLiteDatabase open() throws SQLException {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		return db;
	}

	/**
	 * Closes through the helper only when a connection was opened and is still open; the field
	 * keeps its reference, so a later open() sees it closed and reopens it.
	 */
	@Override
	public void close() {
		if (db != null && db.isOpen()) {
			super.close();
		}
	}

	/**
	 * Returns null, not an empty list, when open() has not been called or the connection is
	 * closed; rows come ordered by id, with sticky and moderator read as true when nonzero.
	 */
	public ArrayList<Forum> getForumsNames() {
		ArrayList<Forum> forums = new ArrayList<Forum>();

		if (db == null || !db.isOpen()) {
			return null;
		}

		Cursor c = db.query(TABLE_FORUMS, FORUMS_ALL, null, null, null, null,  COLUMN_ID);

		// An empty table makes moveToFirst return false, so the empty list is returned after the
		// cursor is closed.
		if (!c.moveToFirst()) {
			c.close();
			return forums;
		}
		while (!c.isAfterLast()) {
			Forum forum = new Forum(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3) != 0, c.getInt(4) != 0, c.getString(5));

			forums.add(forum);
			c.moveToNext();
		}
		c.close();
		return forums;
	}

	/**
	 * Stores the row id from insert into forum.id as well as returning it; insert yields -1 on
	 * failure, and that -1 also ends up in forum.id.
	 */
	public long addForum(Forum forum) {
		if (db == null || !db.isOpen()) {
			return -1;
		}

		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, forum.name);
		values.put(COLUMN_NUMBER, forum.number);
		values.put(COLUMN_STICKY, forum.sticky ? 1 : 0);
		values.put(COLUMN_MODERATOR, forum.moderator ? 1 : 0);
		values.put(COLUMN_LAST_SEEN, forum.lastSeen);

		return forum.id = db.insert(TABLE_FORUMS, null, values);
	}

	/**
	 * Deletes by an id concatenated into the where clause and returns the number of rows removed:
	 * 0 when none matched or no connection is open.
	 */
	public int removeForum(long id) {
		if (db == null || !db.isOpen()) {
			return 0;
		}
		return db.delete(TABLE_FORUMS, COLUMN_ID + " = " + id, null);
	}

	/**
	 * Overwrites every stored column of the row whose id equals forum.id and returns the affected
	 * row count.
	 */
	public int updateForum(Forum forum) {
		if (db == null || !db.isOpen()) {
			return 0;
		}

		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, forum.name);
		values.put(COLUMN_NUMBER, forum.number);
		values.put(COLUMN_STICKY, forum.sticky ? 1 : 0);
		values.put(COLUMN_MODERATOR, forum.moderator ? 1 : 0);
		values.put(COLUMN_LAST_SEEN, forum.lastSeen);

		return db.update(TABLE_FORUMS, values, COLUMN_ID + " = " + forum.id, null);
	}

	/**
	 * Takes the largest last-seen value among forums rows with that number, compared as text. With
	 * no matching row, MAX still yields one row holding SQL NULL, so getString returns null. Needs
	 * open() first, since db is used without a check.
	 */
	public String getLastVisited(int forumNumber) {
		Cursor c = db.rawQuery("SELECT MAX(" + COLUMN_LAST_SEEN + ") FROM " + ForumsDAO.TABLE_FORUMS + " WHERE " + ForumsDAO.COLUMN_NUMBER + '=' + forumNumber, null);
		c.moveToFirst();

		try {
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Sets last seen on every forums row with that forum number; the date is bound as a parameter
	 * while the number is concatenated. Needs open() first.
	 */
	public void setLastVisited(int forumNumber, String lastVisited) {
		db.execSQL("UPDATE " + ForumsDAO.TABLE_FORUMS + " SET " + ForumsDAO.COLUMN_LAST_SEEN + "=? WHERE " + ForumsDAO.COLUMN_NUMBER + '=' + forumNumber, new Object[] { lastVisited });
	}
}
