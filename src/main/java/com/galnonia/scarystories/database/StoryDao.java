/*
 * Reads and writes story and category rows in the local "stories" SQLite database through
 * SafeDatabase, so every query runs on the single database thread and each result is handed to a
 * MainThreadCallback's dispatch. A category lookup with no stored rows falls back to
 * FirebaseDownloader, hands the matching downloaded rows to the caller, then caches the whole
 * download with insertStoriesFromString. Columns map onto StoryDetails fields the same way in
 * every method: ID to storyId, CATEGORY_ID to pageCount, TITLE to author, DESCRIPTION to title,
 * FAVOURITE to description and READ to category. The insert and update methods use that mapping in
 * reverse, and add URL from summary and USER from coverImage, so rows round-trip.
 */
package com.galnonia.scarystories.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnonia.scarystories.async.MainThreadCallback;
import com.galnonia.scarystories.helpers.ByteArrayCallback;
import com.galnonia.scarystories.helpers.FirebaseDownloader;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.Record;
import com.galnonia.scarystories.models.StoryDetails;

import java.util.ArrayList;

import org.json.JSONArray;

public class StoryDao {

    private final SafeDatabase db;

    /**
     * Building only queues the open on DbThread; the constructor can return before it runs, but
     * every later read or write is queued behind it.
     */
    public StoryDao(Context context) {
        db = new SafeDatabase.Builder(context, "stories")
                .build();
    }

    public void close() {
        try {
            // Exceptions from close are dropped; the close is queued, so it runs after work
            // already submitted.
            if (db != null)  db.close();
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches the stored stories of one category in random order, with the id bound as a
     * parameter; with none stored, it downloads them instead. On the download path the callback
     * fires only if the bytes parse as a JSON array whose items all carry the six keys with
     * numeric ID and CATEGORY_ID; otherwise the exception is logged and nothing is dispatched.
     */
    public void getStoriesByCategory(String categoryId, final MainThreadCallback<ArrayList<StoryDetails>> callback) {
        Utils.logDebug("AppDatabase : getAllCategoryQuotesByType categoryId: "+categoryId);
        db.read(new DatabaseAction() {
            @Override
            public void run(SQLiteDatabase db) {
                ArrayList<StoryDetails> finalList = new ArrayList<>();
                String query = "select * from STORY_DETAILS where CATEGORY_ID = ? ORDER BY  RANDOM()" ;
                Cursor cursor = db.rawQuery(query, new String[]{categoryId});
                if(cursor != null) {
                    Utils.logDebug("AppDatabase : getAllCategoryQuotesByType getCount: "+cursor.getCount());
                }
                // An empty result fails moveToFirst, so a category with no local rows takes the
                // download branch.
                if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

                    do {
                        // Indexes are looked up again for each row; userColumn also resolves to
                        // READ, so category receives the READ value as text.
                        int idColumn = cursor.getColumnIndex("ID");
                        int categoryIDColumn = cursor.getColumnIndex("CATEGORY_ID");
                        int descriptionColumn = cursor.getColumnIndex("DESCRIPTION");
                        int titleColumn = cursor.getColumnIndex("TITLE");
                        int readColumn = cursor.getColumnIndex("READ");
                        int userColumn = cursor.getColumnIndex("READ");
                        int favouriteColumn = cursor.getColumnIndex("FAVOURITE");

                        StoryDetails details = new StoryDetails();
                        details.storyId = cursor.getInt(idColumn);
                        details.pageCount = cursor.getInt(categoryIDColumn);

                        cursor.getString(readColumn);
                        details.category = cursor.getString(userColumn);

                        details.description = cursor.getString(favouriteColumn);
                        details.title = cursor.getString(descriptionColumn);
                        details.author = cursor.getString(titleColumn);
                        finalList.add(details);
                    } while (cursor.moveToNext());

                    cursor.close();
                    // Dispatched once, after the cursor is closed, with every stored row of the
                    // category.
                    callback.dispatch(finalList);
                }else{
                    // The empty local cursor is closed before the download, which may never answer.
                    if(cursor != null) cursor.close();
                    // Nothing stored locally for this category: download it and cache the result
                    FirebaseDownloader.fetchRecordsByCategory(categoryId, new ByteArrayCallback() {
                        @Override
                        public void onBytesReceived(byte[] bytes) {
                            Utils.logDebug("onTaskCompleted ++++++++++");
                            try {
                                // new String(bytes) decodes with the platform default charset,
                                // which is UTF-8 on Android.
                                String string = new String(bytes);
                                JSONArray jsonArray = new JSONArray(string);
                                String id, storyCategoryId, title, description, url, user;
                                // Example: for categoryId "7", an item with CATEGORY_ID "7" joins
                                // the list and one with "3" is left out, yet both are cached
                                // below, because insertStoriesFromString gets the whole string.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    id = jsonArray.getJSONObject(i).getString("ID");
                                    storyCategoryId = jsonArray.getJSONObject(i).getString("CATEGORY_ID");
                                    title = jsonArray.getJSONObject(i).getString("TITLE");
                                    description = jsonArray.getJSONObject(i).getString("DESCRIPTION");
                                    url = jsonArray.getJSONObject(i).getString("URL");
                                    user = jsonArray.getJSONObject(i).getString("USER");
                                    // Compared as strings, so "07" does not match "7".
                                    if(storyCategoryId.equals(categoryId)) {
                                        StoryDetails details = new StoryDetails();
                                        // parseInt throws on a non-numeric ID or CATEGORY_ID,
                                        // which jumps to the catch: nothing is dispatched and
                                        // nothing cached.
                                        details.setStoryId(Integer.parseInt(id));
                                        details.setPageCount(Integer.parseInt(storyCategoryId));
                                        details.setAuthor(title);
                                        details.setTitle(description);
                                        details.setSummary(url);
                                        details.setCoverImage(user);
                                        // Downloaded stories start as not favourite and unread:
                                        // "0" goes in the description and category slots that
                                        // FAVOURITE and READ fill when read back.
                                        details.setDescription("0");
                                        details.setCategory("0");
                                        finalList.add(details);
                                    }
                                }
                                // The caller gets the list before the cache write is queued, and
                                // that write runs on DbThread, so a later lookup of this category
                                // finds the rows only after it has run.
                                callback.dispatch(finalList);
                                insertStoriesFromString(string);
                            }catch (Exception e){
                                Utils.logDebug("getCategoryListByType Exception:" + e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Dispatches the categories of one type sorted by CATEGORY_NAME, leaving out those
     * Utils.isSpecialCategory flags. When the query returns no rows the callback is never
     * dispatched.
     */
    public void getCategoryListByType(int typeId, final MainThreadCallback<ArrayList<Record>> callback) {
        db.read(new DatabaseAction() {
            @Override
            public void run(SQLiteDatabase db) {
                ArrayList<Record> finalList = new ArrayList<>();
                String query = "select * from STORY_TYPE where TYPE_ID = " + typeId + " order by CATEGORY_NAME";
                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null) {
                    Utils.logDebug("AppDatabase : getCategoryListByType typeID:"+typeId + ":::: length:" +cursor.getCount());
                }
                if(cursor != null && cursor.moveToFirst()) {
                    if(cursor.getCount() > 0) {
                        do {
                            int categoryIdColumn = cursor.getColumnIndex("CATEGORY_ID");
                            int typeIdColumn = cursor.getColumnIndex("TYPE_ID");
                            int nameColumn = cursor.getColumnIndex("CATEGORY_NAME");

                            int categoryId = cursor.getInt(categoryIdColumn);
                            // continue inside a do-while jumps to the moveToNext() condition, so a
                            // skipped row still advances the cursor.
                            if(Utils.isSpecialCategory(categoryId))
                                continue;

                            Record details = new Record();
                            details.categoryId = categoryId;
                            details.name = cursor.getString(nameColumn);
                            cursor.getInt(typeIdColumn);
                            finalList.add(details);
                        } while (cursor.moveToNext());

                        cursor.close();
                        // If every row is special, the list is empty but is still dispatched.
                        callback.dispatch(finalList);
                    }

                } else if(cursor != null) {
                    // No rows: the cursor is closed and the callback is not called.
                    cursor.close();
                }
            }
        });
    }

    /**
     * Dispatches stories with FAVOURITE = 1, sorted by TITLE, which fills author.
     */
    public void getFavouriteStories(final MainThreadCallback<ArrayList<StoryDetails>> callback) {
        Utils.logDebug("AppDatabase : getFavouriteQuotesList");
        db.read(new DatabaseAction() {
            @Override
            public void run(SQLiteDatabase db) {
                ArrayList<StoryDetails> finalList = new ArrayList<>();
                String query = "select * from STORY_DETAILS where FAVOURITE = 1 ORDER BY TITLE" ;
                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null && cursor.moveToFirst()) {
                    if(cursor.getCount() > 0) {

                        do {
                            int idColumn = cursor.getColumnIndex("ID");
                            int categoryIDColumn = cursor.getColumnIndex("CATEGORY_ID");
                            int descriptionColumn = cursor.getColumnIndex("DESCRIPTION");
                            int titleColumn = cursor.getColumnIndex("TITLE");
                            int readColumn = cursor.getColumnIndex("READ");
                            int userColumn = cursor.getColumnIndex("READ");
                            int favouriteColumn = cursor.getColumnIndex("FAVOURITE");

                            StoryDetails details = new StoryDetails();
                            details.storyId = cursor.getInt(idColumn);
                            details.pageCount = cursor.getInt(categoryIDColumn);
                            cursor.getString(readColumn);
                            details.author = cursor.getString(titleColumn);

                            details.category = cursor.getString(userColumn);

                            details.description = cursor.getString(favouriteColumn);
                            details.title = cursor.getString(descriptionColumn);
                            finalList.add(details);
                        } while (cursor.moveToNext());
                    }
                }
                // Close and dispatch sit outside the row checks, so when there are no favourites
                // an empty list is still dispatched.
                cursor.close();
                callback.dispatch(finalList);
            }
        });
    }

    /**
     * Picks one random story whose READ is not 1. In SQL a NULL READ makes READ != 1 unknown, so
     * such rows are not picked either. With no match an empty list is dispatched, and LIMIT 1
     * means the loop runs at most once.
     */
    public void getRandomMessage( final MainThreadCallback<ArrayList<StoryDetails>> callback) {
        Utils.logDebug("getRandomMessage++++ ");
        db.read(new DatabaseAction() {
            @Override
            public void run(SQLiteDatabase db) {
                ArrayList<StoryDetails> finalList = new ArrayList<>();
                String query = "select * from STORY_DETAILS where READ != 1 order by RANDOM() LIMIT 1";
                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null && cursor.moveToFirst()) {
                    if(cursor.getCount() > 0) {
                        do {
                            int idColumn = cursor.getColumnIndex("ID");
                            int categoryIDColumn = cursor.getColumnIndex("CATEGORY_ID");
                            int descriptionColumn = cursor.getColumnIndex("DESCRIPTION");

                            int readColumn = cursor.getColumnIndex("READ");
                            int titleColumn = cursor.getColumnIndex("TITLE");
                            int userColumn = cursor.getColumnIndex("READ");
                            int favouriteColumn = cursor.getColumnIndex("FAVOURITE");

                            StoryDetails details = new StoryDetails();
                            details.storyId = cursor.getInt(idColumn);
                            details.pageCount = cursor.getInt(categoryIDColumn);

                            cursor.getString(readColumn);
                            details.category = cursor.getString(userColumn);

                            details.description = cursor.getString(favouriteColumn);
                            details.title = cursor.getString(descriptionColumn);
                            details.author = cursor.getString(titleColumn);
                            finalList.add(details);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
                callback.dispatch(finalList);
            }
        });
    }

    /**
     * Returns at most 50 stories ordered alphabetically by TITLE, which fills author. Example:
     * with 120 stored rows, the 50 with the alphabetically first TITLE values come back.
     */
    public void getRandomStoryList(final MainThreadCallback<ArrayList<StoryDetails>> callback) {
        Utils.logDebug("AppDatabase : getRandomStoryList");
        db.read(new DatabaseAction() {
            @Override
            public void run(SQLiteDatabase db) {
                ArrayList<StoryDetails> finalList = new ArrayList<>();
                String query = "select * from STORY_DETAILS ORDER BY TITLE LIMIT 50" ;
                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null && cursor.moveToFirst()) {
                    if(cursor.getCount() > 0) {

                        do {
                            int idColumn = cursor.getColumnIndex("ID");
                            int categoryIDColumn = cursor.getColumnIndex("CATEGORY_ID");
                            int descriptionColumn = cursor.getColumnIndex("DESCRIPTION");
                            int titleColumn = cursor.getColumnIndex("TITLE");
                            int readColumn = cursor.getColumnIndex("READ");
                            int userColumn = cursor.getColumnIndex("READ");
                            int favouriteColumn = cursor.getColumnIndex("FAVOURITE");

                            StoryDetails details = new StoryDetails();
                            details.storyId = cursor.getInt(idColumn);
                            details.pageCount = cursor.getInt(categoryIDColumn);

                            cursor.getString(readColumn);
                            details.author = cursor.getString(titleColumn);
                            details.category = cursor.getString(userColumn);

                            details.description = cursor.getString(favouriteColumn);
                            details.title = cursor.getString(descriptionColumn);
                            finalList.add(details);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
                callback.dispatch(finalList);
            }
        });
    }

    /**
     * Up to limit stories in random order; a negative limit (SQLite's "no limit") gives them all.
     * An empty result still dispatches an empty list.
     */
    public void getRandomStories(final int limit, final MainThreadCallback<ArrayList<StoryDetails>> callback) {
        db.read(new DatabaseAction() {
            @Override
            public void run(SQLiteDatabase db) {
                ArrayList<StoryDetails> finalList = new ArrayList<>();
                Cursor cursor = db.rawQuery("select * from STORY_DETAILS ORDER BY RANDOM() LIMIT ?",
                        new String[]{String.valueOf(limit)});
                // A new cursor sits before the first row, so moveToNext visits every row starting
                // with the first, and an empty result skips the loop.
                while (cursor.moveToNext()) {
                    StoryDetails details = new StoryDetails();
                    details.storyId = cursor.getInt(cursor.getColumnIndex("ID"));
                    details.pageCount = cursor.getInt(cursor.getColumnIndex("CATEGORY_ID"));
                    details.author = cursor.getString(cursor.getColumnIndex("TITLE"));
                    details.title = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
                    details.description = cursor.getString(cursor.getColumnIndex("FAVOURITE"));
                    details.category = cursor.getString(cursor.getColumnIndex("READ"));
                    finalList.add(details);
                }
                cursor.close();
                callback.dispatch(finalList);
            }
        });
    }

    /**
     * Inserts each story with a non-null title as a new row and dispatches how many inserts
     * returned a positive row id. SQLiteDatabase.insert returns -1 instead of throwing on a clash
     * such as an existing ID, so those rows are just not counted. No transaction wraps the loop,
     * so each insert stands on its own.
     */
    public void insertRemoteTypeDetails(final ArrayList<StoryDetails> remoteTypeList, final MainThreadCallback<Long> callback) {
        try {
            Utils.logDebug("insertRemoteTypeDetails++++ ");
            db.write(new DatabaseAction() {
                @Override
                public void run(SQLiteDatabase db) {
                    int remoteTypeListSize = remoteTypeList.size();
                    long totalInserts = 0;
                    for (int i = 0; i < remoteTypeListSize; i++) {
                        StoryDetails details = remoteTypeList.get(i);
                        if(details.title != null) {
                            ContentValues values = new ContentValues();
                            int id = details.storyId;
                            values.putNull("ID");
                            values.put("ID", details.storyId);
                            values.put("CATEGORY_ID", details.pageCount);
                            values.put("TITLE", details.author);
                            values.put("DESCRIPTION", details.title);
                            values.put("URL", details.summary);
                            values.put("USER", details.coverImage);
                            // New rows start unread and not favourite, with an empty LANG.
                            values.put("FAVOURITE", "0");
                            values.put("READ", "0");
                            values.put("LANG", "");
                            long k = db.insert("STORY_DETAILS", null, values);
                            Utils.logDebug("insertRemoteTypeDetails k:" + k);
                            if (k > 0) totalInserts++;
                        }
                    }
                    callback.dispatch(totalInserts);
                }
            });
        } catch (Exception e) {
            // This catches only scheduling errors, or errors from the action itself when called on
            // the DB thread, where the action runs inline.
            Utils.logException(e);
        }
    }

    /**
     * Inserts every item of the array in one transaction. A missing key throws and skips
     * setTransactionSuccessful, and endTransaction then rolls back every insert from this call.
     * Example: items 0 and 1 are fine and item 2 lacks "URL"; after the catch, none of the three
     * is stored.
     */
    public void insertStoriesFromJson(final JSONArray jsonArray){
        db.write(new DatabaseAction() {
            @Override
            public void run(SQLiteDatabase db) {
                int length = 0, index = 0;
                String id, catId, title, description, url, user;
                db.beginTransaction();
                try {
                    while (index < jsonArray.length()) {
                        id = jsonArray.getJSONObject(index).getString("ID");
                        catId = jsonArray.getJSONObject(index).getString("CATEGORY_ID");
                        title = jsonArray.getJSONObject(index).getString("TITLE");
                        description = jsonArray.getJSONObject(index).getString("DESCRIPTION");
                        url = jsonArray.getJSONObject(index).getString("URL");
                        user = jsonArray.getJSONObject(index).getString("USER");

                        ContentValues cv = new ContentValues();
                        cv.put("ID", id);
                        cv.put("CATEGORY_ID", catId);
                        cv.put("DESCRIPTION", description);
                        cv.put("TITLE", title);
                        cv.put("URL", url);
                        cv.put("USER", user);
                        cv.put("FAVOURITE", "0");
                        cv.put("READ", "0");
                        // insert returns -1 rather than throwing when the ID already exists, so
                        // such items are skipped; length counts items processed, not rows added.
                        db.insert("STORY_DETAILS", null, cv);
                        length++;
                        index++;
                    }
                    db.setTransactionSuccessful();
                    Utils.logDebug("Total records: " + length);
                }catch (Exception e){
                    Utils.logDebug("insertStatusTypeDetails Exception++++++++" + e);
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Only parses the text: a malformed string is logged and nothing is written. A valid array
     * goes to insertStoriesFromJson, whose write is queued on DbThread unless this runs on that
     * thread, so this can return before the rows exist.
     */
    public void insertStoriesFromString(final String jsonString) {
        Utils.logDebug("readAndInsertDetails+++++");
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(jsonString);
            insertStoriesFromJson(jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logDebug("Exception++++++++++: " + e.getMessage());
        }
    }

    /**
     * Sets one column of the story with the given ID. The column name is wrapped in double quotes
     * with embedded quotes doubled, so SQLite reads it as one identifier, while value and id are
     * bound as parameters.
     */
    public void updateStoryField(final String id, final String column, final String value){
        Utils.logDebug("updateQuoteDetailById id:" + id +";column:" +column);
        db.write(new DatabaseAction() {
            @Override
            public void run(SQLiteDatabase db) {
                String qyery = "update STORY_DETAILS  set \"" + column.replace("\"", "\"\"") + "\" = ? where ID= ?";
                // the update only runs once the cursor is moved
                Cursor cursor = db.rawQuery(qyery, new String[]{value, id});
                if(cursor != null && cursor.moveToFirst()){
                    Utils.logDebug("updateQuoteDetailById " + id + " ; success:" + cursor.getCount());
                }
                cursor.close();
            }
        });
    }

    /**
     * Rewrites DESCRIPTION from title and TITLE from author for each non-null story whose title is
     * non-null, and dispatches how many of those updates changed a row.
     */
    public void updateRemoteStories(final ArrayList<StoryDetails> remoteTypeList, final MainThreadCallback<Long> callback){
        try {
            Utils.logDebug("updateRemoteQuoteDetailById size: " + remoteTypeList.size());
            db.write(new DatabaseAction() {
                @Override
                public void run(SQLiteDatabase db) {
                    int remoteTypeListSize = remoteTypeList.size();
                    long totalUpdated = 0;
                    for (int i = 0; i < remoteTypeListSize; i++) {
                        StoryDetails details = remoteTypeList.get(i);
                        if (details != null) {
                            Utils.logDebug("id:"+details.storyId +" : " +details.title);
                            if(details.title != null) {
                                ContentValues values = new ContentValues();
                                values.put("DESCRIPTION", details.title);
                                values.put("TITLE", details.author);
                                int categoryId = details.pageCount;
                                // CATEGORY_ID is written only for a positive pageCount, so 0 or a
                                // negative value keeps the stored category.
                                if(categoryId > 0) {
                                    values.put("CATEGORY_ID", categoryId);
                                }
                                // The row is matched by the int storyId placed in the where
                                // clause. Example: storyId 12 with pageCount 0 updates only the
                                // two text columns of row 12, and a missing ID gives k = 0, which
                                // is not counted.
                                long k = db.update("STORY_DETAILS", values, "ID=" + details.storyId, null);
                                Utils.logDebug("updateRemoteQuoteDetailById k:" + k);
                                if(k > 0) totalUpdated++;
                            }
                        }
                    }
                    callback.dispatch(totalUpdated);
                }
            });
        }catch (Exception e){
            // As in insertRemoteTypeDetails, this only sees errors raised inline or while
            // scheduling.
            Utils.logException(e);
        }
    }
}
