/*
 * Persists queued Request objects in SQLite as Java-serialised blobs. Each row also holds an
 * autoincrement id and a next_retry_time copied out of the request, so due rows can be chosen in
 * SQL. insert serialises a request and writes the row id back into it. getNextRequest deserialises
 * the oldest due row and restores its id from the row. delete removes a row by id.
 */
package ch.belsara.httpmanager.request_queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// The stored queue: a row per serialised request.
public class RequestQueueDB extends SQLiteOpenHelper
{
    private final static String TABLE = "requests";

    public RequestQueueDB(Context context)
    {
        super(context, "request_queue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // AUTOINCREMENT never reuses ids of deleted rows, so ordering by id follows insertion
        // order.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, next_retry_time INTEGER, request BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    // Sets the id; a request put back keeps its id.
    public void insert(Request request)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(request);
        }catch(IOException e){
            // A serialisation failure, such as a part value that is not Serializable, becomes an
            // unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        ContentValues values = new ContentValues();
        // A null id lets SQLite pick a fresh one; a positive id reinserts under the same id, so
        // the request keeps its place ahead of newer rows.
        values.put("id", request.getId() > 0 ? request.getId() : null);
        // Copied into a column because the blob cannot be queried.
        values.put("next_retry_time", request.getNextRetryTime());
        values.put("request", bytes.toByteArray());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        request.setId(getWritableDatabase().insert(TABLE, null, values));
    }

    public void delete(Request request)
    {
        getWritableDatabase().delete(TABLE, "id = " + request.getId(), null);
    }

    public Request getNextRequest()
    {
        // Limit "1" and order by id return only the oldest row whose next_retry_time is strictly
        // before now; null when none is due.
        try(Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "request"},
                "next_retry_time < " + System.currentTimeMillis(), null, null, null, "id", "1"))
        {
            if(!cursor.moveToFirst())
            {
                return null;
            }
            Request request = (Request) new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(1))).readObject();
            // The id comes from the row because the blob was serialised before insert set the id,
            // for example still holding 0.
            request.setId(cursor.getLong(0));
            return request;
        }catch(IOException | ClassNotFoundException e){
            throw new IllegalStateException(e);
        }
    }
}
