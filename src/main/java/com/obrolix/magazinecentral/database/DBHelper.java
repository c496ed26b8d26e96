/*
 * Stores magazine content records and per-page bookmarks in a local SQLite database. Content rows
 * are keyed by id and keep their download type and state as enum ordinals. insertContent,
 * updateContentDownloadStatus and updateStartPageIndex write those rows, and getPendingDownloads,
 * getLibrary and hasContentDownloaded turn them back into Content objects. Bookmarks are keyed by
 * the pair of content id and page index. Each query or update method opens its own database handle
 * and closes it on the normal path, and it catches and prints exceptions, so callers get defaults
 * instead: an empty list, false, 0, -1 or null. takeDBBackUp copies the raw database file to
 * external storage.
 */
package com.obrolix.magazinecentral.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.viewissue.Bookmark;
import com.obrolix.magazinecentral.constants.Constants.ContentState;
import com.obrolix.magazinecentral.constants.Constants.DOWNLOAD_TYPE;
import com.obrolix.magazinecentral.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Single helper over the OBROLIX database. The table and column names below are instance constants
 * shared by every query, so renaming one changes both the schema and every read and write of that
 * column.
 */
public class DBHelper extends SQLiteOpenHelper{

	private static final String DATABASE_NAME ="OBROLIX";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which only re-runs the CREATE IF
	 * NOT EXISTS statements, so existing tables keep their old columns.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "DBHelper";
	
	//Table CONTENTS
	private final String TABLE_CONTENTS = "CONTENT";
	/**
	 * Text primary key, so one content id can map to at most one row.
	 */
	private final String KEY_CONTENT_ID = "id";
	private final String KEY_CONTENT_NAME = "name";
	private final String KEY_CONTENT_PUBLISHER_ID = "publisherID";
	private final String KEY_CONTENT_PUBLISHER_NAME = "publisherName";
	private final String KEY_CONTENT_CATEGORY = "category";
	private final String KEY_CONTENT_TYPE = "type";
	private final String KEY_CONTENT_STATE = "state";
	private final String KEY_CONTENT_START_PAGE_INDEX = "startPageIndex";
	private final String KEY_CONTENT_ISSUED_ON = "issuedOn";
	private final String KEY_CONTENT_PUBLISHED_ON = "publishedOn";
	private final String KEY_CONTENT_WEB_URL = "webUrl";
	private final String KEY_CONTENT_DESCRIPTION = "description";
	private final String KEY_CONTENT_PRODUCT_NAME = "productName";
	
	//Table Bookmark
	private final String TABLE_BOOKMARKS = "BOOKMARK";
	/**
	 * Holds the content id of the bookmarked issue; it uses the same column name as the content
	 * table's key.
	 */
	private final String KEY_BOOKMARK_CONTENT_ID = "id";
	private final String KEY_BOOKMARK_PAGE_NAME = "pageName";
	private final String KEY_BOOKMARK_PAGE_INDEX = "pageIndex";
	private final String KEY_BOOKMARK_TYPE = "type";
	private final String KEY_BOOKMARK_CREATED_ON = "createdOn";

	//Creating Tables
	private final String CREATE_STATEMENT_FOR_TABLE_CONTENTS = "CREATE TABLE IF NOT EXISTS "+TABLE_CONTENTS+" ("+KEY_CONTENT_ID+" TEXT PRIMARY KEY,"+
													KEY_CONTENT_NAME+" TEXT,"+KEY_CONTENT_PUBLISHER_ID+" TEXT,"+KEY_CONTENT_PUBLISHER_NAME+" TEXT,"+KEY_CONTENT_CATEGORY+" TEXT,"+
													KEY_CONTENT_TYPE+" INTEGER,"+KEY_CONTENT_STATE+" INTEGER,"+KEY_CONTENT_START_PAGE_INDEX+" INTEGER,"+KEY_CONTENT_ISSUED_ON+" TEXT,"+
													KEY_CONTENT_PUBLISHED_ON+" TEXT,"+KEY_CONTENT_WEB_URL+" TEXT,"+KEY_CONTENT_DESCRIPTION+" TEXT,"+KEY_CONTENT_PRODUCT_NAME+" TEXT)";


	/**
	 * UNIQUE(id, pageIndex) allows one bookmark per page per issue, so a second insert for the
	 * same pair fails and addBookmark returns false.
	 */
	private final String CREATE_STATEMENT_FOR_TABLE_BOOKMARKS = "CREATE TABLE IF NOT EXISTS "+TABLE_BOOKMARKS+" ("+KEY_BOOKMARK_CONTENT_ID+" TEXT,"+KEY_BOOKMARK_PAGE_NAME+" TEXT,"+
			KEY_BOOKMARK_PAGE_INDEX+" INTEGER,"+KEY_BOOKMARK_TYPE+" INTEGER,"+KEY_BOOKMARK_CREATED_ON+" TEXT, UNIQUE("+KEY_BOOKMARK_CONTENT_ID+", "+KEY_BOOKMARK_PAGE_INDEX+"))";
	
	/**
	 * Passing a null cursor factory gives the platform default cursors.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	//creates Table for the first time application launch
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both statements use IF NOT EXISTS, so this can run again from onUpgrade without failing
		// on tables that already exist.
		try{
			//To create a table in the database
			db.execSQL(CREATE_STATEMENT_FOR_TABLE_CONTENTS);
			db.execSQL(CREATE_STATEMENT_FOR_TABLE_BOOKMARKS);
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			// Nothing is dropped or altered here, so a column added to a create statement only
			// appears in freshly created databases.
			onCreate(db);
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}

	/*

												CONTENTS TABLE OPERATIONS

	 */
	//insert content details in the contents table if not already present
	public void insertContent(Content content){
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put(KEY_CONTENT_ID, content.getId());
			contentValues.put(KEY_CONTENT_NAME, content.getName());
			contentValues.put(KEY_CONTENT_PUBLISHER_ID, content.getPublisherId());
			contentValues.put(KEY_CONTENT_PUBLISHER_NAME, content.getPublisherName());
			contentValues.put(KEY_CONTENT_CATEGORY, content.getCategory());
			// Single quotes are stored as backslash-quote, for example It's becomes It\'s, and
			// getLibrary and hasContentDownloaded undo this on read. A null description throws
			// here, and the catch then skips the whole insert.
			contentValues.put(KEY_CONTENT_DESCRIPTION, content.getDescription().replace("'", "\\'"));
			// Type and state are stored as ordinals, so reordering the enum constants changes the
			// meaning of rows already saved.
			contentValues.put(KEY_CONTENT_TYPE, content.getDownloadType().ordinal());
			contentValues.put(KEY_CONTENT_STATE, content.getContentState().ordinal());
			// New rows start at -1, so getStatePageIndex returns -1 until updateStartPageIndex has
			// run for this id.
			contentValues.put(KEY_CONTENT_START_PAGE_INDEX, -1);
			contentValues.put(KEY_CONTENT_WEB_URL, content.getWebUrl());
			contentValues.put(KEY_CONTENT_ISSUED_ON, content.getIssuedOn());
			contentValues.put(KEY_CONTENT_PUBLISHED_ON, content.getPublishedOn());
			contentValues.put(KEY_CONTENT_PRODUCT_NAME, content.getProductName());

			// The check runs before the insert, so an id that is already stored keeps its row
			// unchanged, including its state and start page, rather than failing on the primary
			// key.
			boolean isContentAvailabeleInDB = checkIssueExistsInContentTable(content.getId());

			// checkIssueExistsInContentTable closed its handle, so a fresh writable one is taken
			// here.
			SQLiteDatabase sqLiteDatabase = getWritableDatabase();
			if(!isContentAvailabeleInDB){
				sqLiteDatabase.insert(TABLE_CONTENTS, null, contentValues);
			}
			contentValues.clear();
			sqLiteDatabase.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	//To check the content is already available in table
	public boolean checkIssueExistsInContentTable(String contentId){
		Cursor cursor = null;
		int count = 0;			
		try{
			SQLiteDatabase sqLiteDatabase;
			String query = "SELECT "+KEY_CONTENT_ID+" FROM "+TABLE_CONTENTS+" WHERE "+KEY_CONTENT_ID+" = ?";
			sqLiteDatabase = getReadableDatabase();
			// The id is bound as a parameter; with the primary key, count is either 0 or 1. An
			// exception leaves count at 0, so the method reports false.
			cursor = sqLiteDatabase.rawQuery(query, new String[]{contentId});
			if(cursor != null){
				cursor.moveToFirst();
				count = cursor.getCount();
				cursor.close();
			}			
			sqLiteDatabase.close();			
		}catch(Exception e){
			e.printStackTrace();
		}		
		return count > 0;
	}
	
	/**
	 * Returns every row whose state is not ContentStateDownloaded, ContentStateNone included. Only
	 * seven columns are read, so other Content fields keep the bean's defaults.
	 */
	public ArrayList<Content> getPendingDownloads() {
		ArrayList<Content> contents = new ArrayList<>();
		try {
			String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s != %d", 
					KEY_CONTENT_ID, KEY_CONTENT_NAME, KEY_CONTENT_PUBLISHER_ID, KEY_CONTENT_PRODUCT_NAME, KEY_CONTENT_STATE, 
					KEY_CONTENT_TYPE, KEY_CONTENT_WEB_URL, TABLE_CONTENTS, KEY_CONTENT_STATE, ContentState.ContentStateDownloaded.ordinal());
			SQLiteDatabase sqLiteDatabase = getReadableDatabase();
			Cursor cursor = sqLiteDatabase.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					Content content = new Content();
					content.setId(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ID)));
					content.setName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_NAME)));
					content.setPublisherId(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PUBLISHER_ID)));
					content.setProductName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PRODUCT_NAME)));
					// The stored ordinal indexes values(). An out-of-range number throws, and the
					// catch returns only the rows read before it.
					content.setContentState(ContentState.values()[cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_STATE))]);
					content.setDownloadType(DOWNLOAD_TYPE.values()[cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_TYPE))]);
					content.setWebUrl(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_WEB_URL)));
					contents.add(content);
				} while (cursor.moveToNext());
			}
			cursor.close();
			sqLiteDatabase.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return contents;
	}
	
	//update the content download status
	public void updateContentDownloadStatus(String contentId, ContentState downloadStatus){
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put(KEY_CONTENT_STATE, downloadStatus.ordinal());
			sqLiteDatabase.update(TABLE_CONTENTS, contentValues, KEY_CONTENT_ID+" = ?", new String[]{contentId});
			contentValues.clear();
		}catch(Exception e){
			e.printStackTrace();
		}
		sqLiteDatabase.close();
	}

	public List<String> getDownloadCompletedContentIds() {
		List<String> contentIds = new ArrayList<>();
		try {
			// The state ordinal is formatted into the SQL with %d; only the id column is selected,
			// so it is read by position 0.
			String query = String.format("SELECT %s FROM %s WHERE %s = %d", KEY_CONTENT_ID, TABLE_CONTENTS,
					KEY_CONTENT_STATE, ContentState.ContentStateDownloaded.ordinal());
			SQLiteDatabase sqLiteDatabase = getReadableDatabase();
			Cursor cursor = sqLiteDatabase.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					contentIds.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
			sqLiteDatabase.close();
		} catch (Exception exception){
			exception.printStackTrace();
		}
		return contentIds;
	}

	
	//delete the content record
	public void deleteContent(String contentId){
		try{
			SQLiteDatabase sqLiteDatabase = getWritableDatabase();
			sqLiteDatabase.delete(TABLE_CONTENTS, KEY_CONTENT_ID+" = ?", new String[]{contentId});
			sqLiteDatabase.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//to fetch all the downloaded contents details
	public ArrayList<Content> getLibrary(){
		ArrayList<Content> assets = new ArrayList<>();
		try{
			// Selects every row except those in ContentStateNone, so pending, in-progress and
			// downloaded items all appear in the library.
			String query = String.format("SELECT * FROM %s WHERE %s != %d", TABLE_CONTENTS, KEY_CONTENT_STATE, ContentState.ContentStateNone.ordinal());
			SQLiteDatabase sqLiteDatabase = getReadableDatabase();
			Cursor cursor = sqLiteDatabase.rawQuery(query, null);
			if(cursor.moveToFirst()){
				do{
					Content asset = new Content();
					asset.setId(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ID)));
					asset.setName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_NAME)));
					asset.setPublisherId(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PUBLISHER_ID)));
					asset.setPublisherName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PUBLISHER_NAME)));
					asset.setCategory(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_CATEGORY)));
					asset.setDownloadType(DOWNLOAD_TYPE.values()[cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_TYPE))]);
					asset.setContentState(ContentState.values()[cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_STATE))]);
					asset.setWebUrl(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_WEB_URL)));
					asset.setStartPageIndex(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_START_PAGE_INDEX)));
					asset.setIssuedOn(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ISSUED_ON)));
					asset.setPublishedOn(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PUBLISHED_ON)));
					// Reverses the escaping done in insertContent. A null description throws, and
					// the catch returns the list built so far, unsorted.
					asset.setDescription(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_DESCRIPTION)).replace("\\'", "'"));
					asset.setProductName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PRODUCT_NAME)));
					assets.add(asset);
				}while(cursor.moveToNext());
			}
			cursor.close();
			sqLiteDatabase.close();

			// The list is sorted after the cursor is closed. A null publishedOn throws inside
			// compare, and the caught exception leaves the list in query order.
			Collections.sort(assets, new Comparator<Content>() {
				@Override
				public int compare(Content content1, Content content2) {
					// Arguments are swapped to give descending order, newest first. The values are
					// compared as text, so the result follows time only when the stored format
					// sorts lexically, year first.
					return content2.getPublishedOn().compareTo(content1.getPublishedOn());
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		return assets;
	}
	
	//update the content last opened page index
	public void updateStartPageIndex(String contentId, int pageIndex){
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put(KEY_CONTENT_START_PAGE_INDEX, pageIndex);
			sqLiteDatabase.update(TABLE_CONTENTS, contentValues, KEY_CONTENT_ID+" = ?", new String[]{contentId});
			contentValues.clear();
		}catch(Exception e){
			e.printStackTrace();
		}
		sqLiteDatabase.close();
	}
	
	//get the current page index of the content which was opened last
	public int getStatePageIndex(String contentId){
		int index = 0;
		try {
			String query = String.format("SELECT %s FROM %s WHERE %s = ?", KEY_CONTENT_START_PAGE_INDEX, TABLE_CONTENTS, KEY_CONTENT_ID);
			SQLiteDatabase sqLiteDatabase = getReadableDatabase();
			Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{contentId});
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				index = cursor.getInt(0);
			}
			cursor.close();
			sqLiteDatabase.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return index;
	}
	
	//To check the specific content is already downloaded and available in table
	public Content hasContentDownloaded(String contentId){
		Content asset = null;
		try{
			SQLiteDatabase sqLiteDatabase;
			// A row matches when its type is READ_AS_YOU_DOWNLOAD in any state, or when its state
			// is ContentStateDownloaded. Otherwise the method returns null.
			String query = String.format("SELECT * FROM %s WHERE %s = ? AND (%s = %d OR %s = %d)", TABLE_CONTENTS, KEY_CONTENT_ID, 
					KEY_CONTENT_TYPE, DOWNLOAD_TYPE.READ_AS_YOU_DOWNLOAD.ordinal(), KEY_CONTENT_STATE, ContentState.ContentStateDownloaded.ordinal());
			sqLiteDatabase = getReadableDatabase();
			Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{contentId});
			if (cursor.moveToFirst()) {
				asset = new Content();
				asset.setId(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ID)));
				asset.setName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_NAME)));
				asset.setPublisherId(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PUBLISHER_ID)));
				asset.setPublisherName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PUBLISHER_NAME)));
				asset.setCategory(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_CATEGORY)));
				asset.setDownloadType(DOWNLOAD_TYPE.values()[cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_TYPE))]);
				asset.setContentState(ContentState.values()[cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_STATE))]);
				asset.setWebUrl(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_WEB_URL)));
				asset.setStartPageIndex(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_START_PAGE_INDEX)));
				asset.setIssuedOn(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ISSUED_ON)));
				asset.setPublishedOn(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PUBLISHED_ON)));
				asset.setDescription(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_DESCRIPTION)).replace("\\'", "'"));
				asset.setProductName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_PRODUCT_NAME)));
			}
			cursor.close();
			sqLiteDatabase.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return asset;
	}

	/*

												BOOKMARK TABLE USER OPERATIONS

	 */

	//add the bookMark details to the database
	public boolean addBookmark(Bookmark bookmark){
		// The database is opened before the try, so it is closed even when building the values
		// throws.
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		boolean status = false;
		try{

			// Records only the day the bookmark was created, as MM/dd/yyyy text.
			String createdOn = Utility.formatDate(new Date(), "MM/dd/yyyy");
			ContentValues contentValues = new ContentValues();
			contentValues.put(KEY_BOOKMARK_CONTENT_ID, bookmark.getContentId());
			contentValues.put(KEY_BOOKMARK_PAGE_NAME, bookmark.getPageName());
			contentValues.put(KEY_BOOKMARK_PAGE_INDEX, bookmark.getPageIndex());
			// Every bookmark is stored with type 1.
			contentValues.put(KEY_BOOKMARK_TYPE, 1);
			contentValues.put(KEY_BOOKMARK_CREATED_ON, createdOn);
			// insert returns -1 on failure, including a duplicate content id and page index, so
			// status becomes false.
			status = (sqLiteDatabase.insert(TABLE_BOOKMARKS, null, contentValues)!= -1);
			contentValues.clear();
		}catch(Exception e){
			e.printStackTrace();
		}
		sqLiteDatabase.close();
		return status;
	}

	
	//delete the particular bookMark based on content id and page index
	public void deleteBookmark(Bookmark bookMark){
		try{
			SQLiteDatabase sqLiteDatabase = getWritableDatabase();
			// The page index is passed as text; SQLite applies the column's INTEGER affinity to
			// it, so "5" matches a stored 5.
			sqLiteDatabase.delete(TABLE_BOOKMARKS, KEY_BOOKMARK_CONTENT_ID+" = ? AND "+KEY_BOOKMARK_PAGE_INDEX+" = ?", new String[]{bookMark.getContentId(), String.valueOf(bookMark.getPageIndex())});
			sqLiteDatabase.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//get the all bookmark saved by the user for the specific content
	public ArrayList<Bookmark> getAllBookmarks(String contentId){
		ArrayList<Bookmark> bookmarks = new ArrayList<>();
		try{
			// ROWID DESC returns the most recently inserted bookmarks first.
			String query = String.format("SELECT %s, %s FROM %s WHERE %s = ? order by ROWID DESC", KEY_BOOKMARK_PAGE_NAME, KEY_BOOKMARK_PAGE_INDEX, TABLE_BOOKMARKS, KEY_BOOKMARK_CONTENT_ID);
			SQLiteDatabase sqLiteDatabase = getReadableDatabase();
			Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{contentId});
			if(cursor.moveToFirst()){
				do{
					Bookmark bookmark = new Bookmark();
					// The content id is not selected, so it is copied from the argument.
					bookmark.setContentId(contentId);
					bookmark.setPageName(cursor.getString(cursor.getColumnIndex(KEY_BOOKMARK_PAGE_NAME)));
					bookmark.setPageIndex(cursor.getInt(cursor.getColumnIndex(KEY_BOOKMARK_PAGE_INDEX)));
					bookmarks.add(bookmark);
				}while(cursor.moveToNext());
			}
			cursor.close();
			sqLiteDatabase.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return bookmarks;
	}


	//copy the db file to external storage
	public void takeDBBackUp(String packageName) {
		try {
			// Builds the path under the app's databases directory using DATABASE_NAME, the file
			// SQLiteOpenHelper opens for that name.
			final File dbFile = new File(Environment.getDataDirectory() + "/data/" + packageName + "/databases/" + DATABASE_NAME);
			FileInputStream fileInputStream = new FileInputStream(dbFile);
			// The copy lands at the root of external storage as dbcopy_ followed by the package
			// name and .db, and any earlier copy there is overwritten.
			String outFileName = Environment.getExternalStorageDirectory() + "/dbcopy_"+packageName+"."+"db";
			// Open the output file as the output stream
			OutputStream output = new FileOutputStream(outFileName);
			// Transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while ((length = fileInputStream.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			// Close the streams
			output.flush();
			output.close();
			fileInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
