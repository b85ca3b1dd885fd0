package com.zenvevia.amp.lib.persistance;

import android.content.ContentValues;
import android.database.Cursor;

import java.sql.ResultSet;
import java.util.Map;

/**
 * Database access used across the library: settings lookup, item extra properties, raw and
 * structured queries, writes, and transaction control.
 */
public interface DatabaseService
{
   /**
    * Key column name; the insertOrUpdate overloads rely on tables having a column with this name.
    */
   public static final String ID_COLUMN_NAME = "_id";

   /**
    * The lock/unlock pair shown here; an unlock should follow every lock.
    */
   public void lock();

   public void unlock();

   /**
    * Returns a single value from the app domain settings by key; RotatingImageMenuFragment reads
    * menuiconwidth through a call of this kind.
    */
   public String getAppDomainSetting(String key);

   public Map<String, String> getAppDomainSettings();

   public String getItemExtraProperty(int item, String name);

   /**
    * Same lookup as the two-argument form, with a caller-supplied fallback value.
    */
   public String getItemExtraProperty(int item, String name, String defaultValue);

   public Map<String, String> getItemExtraProperties(int item);

   public Map<String, String> getItemExtraProperties(int itemId, Object object);

   public String getDatabaseName();

   /**
    * Attach and detach form a pair; the user database should be detached once the work that needs
    * it is done.
    */
   public void attachUserDatabase();

   public void dettachUserDatabase();

   /**
    * The insert overloads taking a single key and value differ only in the value type: String,
    * double or int.
    */
   public void insert(String tableName, String key, String value);

   public long insert(String tableName, ContentValues values);

   /**
    * Replace is offered separately from insert for writes that may hit an existing row.
    */
   public long replace(String tableName, ContentValues values);

   /***
    * Inserts a record if isn't there by _id or updates if it is. The update option will not set fields appropriately. The query for the _id
    * column must come first in your where clause. Example where clauses: "_id=1 and name = 1" and "_id='1' and name = 1"
    * 
    * @param tableName
    * @param values
    * @param updateWhereClause
    * @return
    */
   public long insertOrUpdate(String tableName, ContentValues values, String updateWhereClause);

   /***
    * Inserts a record if isn't there by _id or updates if it is. Only works if there is an _id column
    * 
    * @param tableName
    * @param values
    * @return
    */
   public long insertOrUpdate(String tableName, ContentValues values);

   public int update(String tableName, ContentValues values, String whereClause, String... whereArgs);

   public int update(String tableName, ContentValues values, String whereClause);

   public void insert(String tableName, String key, double value);

   /**
    * The whereArgs replace ? placeholders in whereClause; the overload without args takes the
    * clause as given.
    */
   public int delete(String table, String whereClause, String... whereArgs);

   public int delete(String table, String whereClause);

   /**
    * Returns an int, the same type as the other delete methods.
    */
   public int deleteAll(String table);

   public void insert(String tableName, String key, int value);

   /**
    * Removes the whole database rather than rows; the query methods are called against it
    * afterwards.
    */
   public void deleteDatabase();

   public Cursor query(String table, String[] columns);

   public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit);

   /**
    * Query the given table, returning a {@link Cursor} over the result set.
    * 
    * @param table
    *           The table name to compile the query against.
    * @param columns
    *           A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from
    *           storage that isn't going to be used.
    * @param selection
    *           A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will
    *           return all rows for the given table.
    * @param selectionArgs
    *           You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the
    *           selection. The values will be bound as Strings.
    * @return A {@link Cursor} object, which is positioned before the first entry. Note that {@link Cursor}s are not synchronized, see the
    *         documentation for more details.
    * @see Cursor
    */
   public Cursor query(String table, String[] columns, String selection, String... selectionArgs);

   /**
    * Query the given table, returning a {@link Cursor} over the result set.
    * 
    * @param table
    *           The table name to compile the query against.
    * @param columns
    *           A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from
    *           storage that isn't going to be used.
    * @param selection
    *           A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will
    *           return all rows for the given table.
    * @param selectionArgs
    *           You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the
    *           selection. The values will be bound as Strings.
    * @param groupBy
    *           A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will
    *           cause the rows to not be grouped.
    * @param having
    *           A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause
    *           (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is
    *           not being used.
    * @param orderBy
    *           How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default
    *           sort order, which may be unordered.
    * @return A {@link Cursor} object, which is positioned before the first entry. Note that {@link Cursor}s are not synchronized, see the
    *         documentation for more details.
    * @see Cursor
    */
   public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

   public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
            String limit);

   /**
    * Runs a raw SQL query.
    * 
    * @param query
    *           this database query.
    * @param selectionArgs
    *           You may include ?s in where clause in the query, which will be replaced by the values from selectionArgs. The values will be
    *           bound as Strings.
    * @return A {@link Cursor} object, which is positioned before the first entry. Note that {@link Cursor}s are not synchronized, see the
    *         documentation for more details.
    */
   public Cursor rawQuery(String query, String... selectionArgs);

   public Cursor rawQuery(String query);

   /**
    * Returns a java.sql ResultSet rather than an Android Cursor, unlike the other query methods.
    */
   public ResultSet rawQueryWithResultSet(String query);

   /**
    * waits for the database to be in a state that can be opened again. it will wait until the status is not in the middle of an upgrade
    */
   public void waitForDatabaseReady();

   /**
    * holdOpen and finishHoldOpen form a pair; each hold should be finished.
    */
   public void holdOpen();

   public void finishHoldOpen();

   /**
    * beginTransaction, setTransactionSuccessful and endTransaction go together; endTransaction
    * should follow every beginTransaction.
    */
   public void beginTransaction();

   public void endTransaction();

   public void setTransactionSuccessful();
}
