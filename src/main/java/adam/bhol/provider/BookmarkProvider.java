/*
 * Exposes the app's SQLite bookmark and blocked tables to other components through content URIs. A
 * static UriMatcher maps each incoming URI to one of four codes: the list or a single row, for
 * each of the two tables. Every operation switches on that code to pick the table and the row
 * filter. All operations share one database handle, taken from the ForumsDAO helper built in
 * onCreate, and each write notifies the content resolver so that cursors registered by query can
 * see the change.
 */
package adam.bhol.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/** Content provider for the bookmarks. */
public class BookmarkProvider extends ContentProvider {
	/** The authority is used to uniquely identify the content provider in the system. */
	public static final String AUTHORITY = "adam.bhol.BHOLProvider";

	/** URI pointing to the bookmark list twig in AUTHORITY. */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmark");
	/** URI pointing to the blocked list twig. */
	public static final Uri BLOCKED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/blocked");

	/**
	 * Match codes returned by uriMatcher; the _ID variants carry a numeric row id as the last path
	 * segment.
	 */
	private static final int BOOKMARK = 1;
	private static final int BOOKMARK_ID = 2;
	private static final int BLOCKED = 3;
	private static final int BLOCKED_ID = 4;

	/**
	 * Built once in the static block; "#" in a pattern matches only a numeric segment, so
	 * "bookmark/abc" yields NO_MATCH.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "bookmark", BOOKMARK);
		uriMatcher.addURI(AUTHORITY, "bookmark/#", BOOKMARK_ID);
		uriMatcher.addURI(AUTHORITY, "blocked", BLOCKED);
		uriMatcher.addURI(AUTHORITY, "blocked/#", BLOCKED_ID);
	}

	/**
	 * Created in onCreate before any query or write runs; its open() hands back the same
	 * connection on later calls while that connection stays open.
	 */
	private ForumsDAO dao;

	@Override
	public boolean onCreate() {
		dao = new ForumsDAO(getContext());

		return true; // if it executes without error
	}

	/**
	 * The bookmark list returns every row and column of the bookmarks table, and the caller's
	 * projection, selection and sort order are not applied there; the blocked list applies
	 * selection and selectionArgs. Single-row URIs bind the parsed id as a parameter, so
	 * ".../blocked/12" runs "_id=?" with "12". Unmatched URIs return null before the notification
	 * step is reached.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		SQLiteDatabase db = dao.open();

		switch (uriMatcher.match(uri)) {
			case BOOKMARK:
				c = db.query(ForumsDAO.TABLE_BOOKMARKS, ForumsDAO.BOOKMARKS_ALL, null, null, null, null, null);
				break;
			case BOOKMARK_ID:
				c = db.query(ForumsDAO.TABLE_BOOKMARKS, ForumsDAO.BOOKMARKS_ALL, "_id=?", new String[] { "" + ContentUris.parseId(uri) }, null, null, null);
				break;

			case BLOCKED:
				c = db.query(ForumsDAO.TABLE_BLOCKED, ForumsDAO.BLOCKED_ALL, selection, selectionArgs, null, null, null);
				break;
			case BLOCKED_ID:
				c = db.query(ForumsDAO.TABLE_BLOCKED, ForumsDAO.BLOCKED_ALL, "_id=?", new String[] { "" + ContentUris.parseId(uri) }, null, null, null);
				break;
			default:
				return null;
		}
		// make sure that potential listeners are getting notified
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Directory URIs map to a "vnd.android.cursor.dir" type and single-row URIs to a
	 * "vnd.android.cursor.item" type; anything else gives null.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case BOOKMARK:
				return "vnd.android.cursor.dir/vnd.adam.bhol.provider.bookmarks";
			case BOOKMARK_ID:
				return "vnd.android.cursor.item/vnd.adam.bhol.provider.bookmarks";
			case BLOCKED:
				return "vnd.android.cursor.dir/vnd.adam.bhol.provider.bookmarks";
			case BLOCKED_ID:
				return "vnd.android.cursor.item/vnd.adam.bhol.provider.bookmarks";
		}
		return null;
	}

	/**
	 * Only the two list URIs accept inserts; a single-row or unknown URI returns null without
	 * writing. SQLiteDatabase.insert returns -1 on failure, so the id check skips both the result
	 * URI and the notification; on success, id 5 gives ".../bookmark/5".
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dao.open();
		Uri returnUri = null;

		switch (uriMatcher.match(uri)) {
			case BOOKMARK:
				long bookmarkId = db.insert(ForumsDAO.TABLE_BOOKMARKS, null, values);
				if (bookmarkId > 0) {
					returnUri = ContentUris.withAppendedId(CONTENT_URI, bookmarkId);
					getContext().getContentResolver().notifyChange(returnUri, null);
				}
				break;
			case BLOCKED:
				long blockedId = db.insert(ForumsDAO.TABLE_BLOCKED, null, values);
				if (blockedId > 0) {
					returnUri = ContentUris.withAppendedId(BLOCKED_CONTENT_URI, blockedId);
					getContext().getContentResolver().notifyChange(returnUri, null);
				}
				break;
		}
		return returnUri;
	}

	/**
	 * List URIs delete with the caller's selection, and single-row URIs delete by id alone without
	 * applying selection. Observers of the given URI are notified even when nothing was deleted or
	 * the URI did not match, and 0 is returned in those cases.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dao.open();
		int count = 0;

		switch (uriMatcher.match(uri)) {
			case BOOKMARK:
				count = db.delete(ForumsDAO.TABLE_BOOKMARKS, selection, selectionArgs);
				break;
			case BOOKMARK_ID:
				// The where variable is declared here and reused by BLOCKED_ID, because all switch
				// cases share one scope.
				String where = "_id=" + ContentUris.parseId(uri);
				count = db.delete(ForumsDAO.TABLE_BOOKMARKS, where, null);
				break;

			case BLOCKED:
				count = db.delete(ForumsDAO.TABLE_BLOCKED, selection, selectionArgs);
				break;
			case BLOCKED_ID:
				where = "_id=" + ContentUris.parseId(uri);
				count = db.delete(ForumsDAO.TABLE_BLOCKED, where, null);
				break;
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Single-row updates combine the id with any caller selection: ".../bookmark/7" plus "page>2"
	 * becomes "_id=7 AND (page>2)", and selectionArgs still bind to placeholders inside the
	 * caller's part. A null or empty selection leaves just "_id=7". Like delete, it always
	 * notifies, and it returns 0 for unmatched URIs.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dao.open();
		int count = 0;

		switch (uriMatcher.match(uri)) {
			case BOOKMARK:
				count = db.update(ForumsDAO.TABLE_BOOKMARKS, values, selection, selectionArgs);
				break;
			case BOOKMARK_ID:
				selection = "_id=" + ContentUris.parseId(uri) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				count = db.update(ForumsDAO.TABLE_BOOKMARKS, values, selection, selectionArgs);
				break;

			case BLOCKED:
				count = db.update(ForumsDAO.TABLE_BLOCKED, values, selection, selectionArgs);
				break;
			case BLOCKED_ID:
				selection = "_id=" + ContentUris.parseId(uri) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				count = db.update(ForumsDAO.TABLE_BLOCKED, values, selection, selectionArgs);
				break;
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
}
