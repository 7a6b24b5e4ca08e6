/*
 * Keeps failed or deferred log entries as JSON in a file-backed FIFO queue from the Tape library,
 * stored as Zalvovan_Fail_Log in the app's files directory. The queue is opened lazily on the
 * first add, peek or size call and stays null if no application context is available or opening
 * fails; then each call tries the open again, add does nothing, peek returns null and size returns
 * 0. peek removes the head as it returns it, so callers use it as a pop. One shared instance
 * serves all callers.
 */
package net.zalvovan.impl.log;

import android.content.Context;

import com.squareup.tape.FileObjectQueue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import net.zalvovan.Log;
import net.zalvovan.impl.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueFile {
    private final String TAG = QueueFile.class.getSimpleName();
    FileObjectQueue<JSONObject> fileObjectQueue;

    /**
     * Entries are stored as UTF-8 JSON text; bytes that do not parse as JSON decode to null
     * instead of throwing.
     */
    public class JSONConvertor implements FileObjectQueue.Converter<JSONObject> {

        @Override
        public JSONObject from(byte[] bytes) throws IOException {
            if (null == bytes) {
                Log.e(TAG, "bytes is null");
                return null;
            }
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(new String(bytes));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public void toStream(JSONObject jsonObject, OutputStream outputStream) throws IOException {
            if (null == jsonObject) {
                Log.e(TAG, "jsonObject is null");
                return;
            }
            if (null == outputStream) {
                Log.e(TAG, "outputStream is null");
                return;
            }
            try {
                outputStream.write(jsonObject.toString().getBytes("UTF-8"));
                outputStream.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private QueueFile() {

    }

    private static class QueueFileHolder {
        static final QueueFile instance = new QueueFile();
    }

    public static QueueFile getInstance() {
        return QueueFileHolder.instance;
    }

    /**
     * A NullPointerException while opening is caught as well, leaving the field null for the next
     * attempt.
     */
    private void init() {
        if (null == fileObjectQueue) {

            Context context = SessionImpl.getInstance().getApplicationContext();
            if (null == context) {
                Log.e(TAG, "context is null");
                return;
            }
            try {
                FileObjectQueue.Converter<JSONObject> jsonConverter = new JSONConvertor();
                File queueFile = new File(context.getFilesDir(), "Zalvovan_Fail_Log");
                fileObjectQueue = new FileObjectQueue<JSONObject>(queueFile, jsonConverter);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null entry is ignored; exceptions thrown by the Tape add reach the caller.
     */
    public void add(JSONObject jsonObject) throws Exception {
        init();
        if (null == jsonObject) {
            Log.e(TAG, "jsonObject is null");
            return;
        }

        if (null == fileObjectQueue) {
            Log.e(TAG, "fileObjectQueue is null");
            return;
        }

        fileObjectQueue.add(jsonObject);
    }

    /**
     * Returns the head and removes it in one call; an empty queue returns null and removes
     * nothing.
     */
    public JSONObject peek() throws Exception {
        init();

        JSONObject jsonObject = null;
        if (null == fileObjectQueue) {
            Log.e(TAG, "fileObjectQueue is null");
            return jsonObject;
        }
        int fileSize = fileObjectQueue.size();
        Log.v(TAG, "fileObjectQueue.size() " + fileSize);

        if (0 != fileSize) {
            jsonObject = fileObjectQueue.peek();
            fileObjectQueue.remove();
        }
        return jsonObject;
    }

    public int size() {
        init();
        int fileSize = 0;
        if (null == fileObjectQueue) {
            Log.e(TAG, "fileObjectQueue is null");
            return fileSize;
        }
        fileSize = fileObjectQueue.size();
        return fileSize;
    }
}
