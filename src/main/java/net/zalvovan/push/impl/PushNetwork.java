/*
 * Static helpers that build requests for the push server and hand them to HttpAsyncTask, with the
 * base URL supplied by the caller and, in most requests, the service code taken from
 * Configuration. Each request method assembles either a string map for GET or a JSON body for POST
 * and DELETE, sets headers, and passes the caller's listener to the task. When building a JSON
 * body throws, the listener is called right away with an error Result and a null payload, and no
 * task is created. Notification images are cached in the app's files directory under the last
 * segment of their URL. getBitmap decodes a cached file or falls through to requestBitmap, which
 * saves the download as PNG before reporting it.
 */
package net.zalvovan.push.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Push;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNetwork {
    /**
     * Sends DELETE to <base>/v3/devices with the service code, a fixed channel code and the device
     * key wrapped under "pushInformation", the same envelope that postDevicesV3 posts.
     */
    public static void deleteDevicesV3(String pushApiUrl, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectTmp = new JSONObject();
        try {
            jsonObjectTmp.put("serviceCode", Configuration.getGameCode());
            jsonObjectTmp.put("channelCode", 100);
            jsonObjectTmp.put("deviceKey", deviceKey);
            jsonObject.put("pushInformation", jsonObjectTmp);
        } catch (JSONException e) {
            e.printStackTrace();
            // The listener gets the error and the method returns before any task is built.
            listener.onReceive(new Result(196613, e.getMessage()), null);
            return;
        }

        String url = String.format("%s/v3/devices", pushApiUrl);
        HttpAsyncTask task = new HttpAsyncTask(url, "DELETE");
        task.addHeader("Content-Type", "application/json");

        Log.d("ZalvovanS.Push", "deleteDevicesV3");
        task.execute(jsonObject, listener);
    }

    /**
     * Sends GET to <base>/v1/push/allow with the service code, registration ID and user key.
     * postAllowPush writes to the same path.
     */
    public static void getAllowPush(String pushApiUrl, String registrationId, String userKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("serviceCode", Configuration.getGameCode());
        map.put("registrationId", registrationId);
        map.put("userKey", userKey);

        String url = String.format("%s/v1/push/allow", pushApiUrl);
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");

        Log.d("ZalvovanS.Push", "getAllowPush");
        task.execute(map, listener);
    }

    /**
     * 푸시 이미지 다운로드 및 파일 저장
     */
    public interface GetBitmapListener {
        void onGet(int resultCode, Bitmap bitmap);
    }

    public static void getBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
        // The cache name is everything after the last '/', so ".../img/a.png" gives "a.png". A URL
        // with no '/' uses the whole string, because lastIndexOf returns -1.
        int lastIndexOf = url.lastIndexOf('/');
        final String fileName = url.substring(lastIndexOf + 1);
        File f = new File(context.getFilesDir(), fileName);
        // A cached file is decoded and returned with code 0 and no network call. Because the name
        // depends only on the last segment, URLs that end in the same file name share one cache
        // entry.
        if (f != null && f.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + fileName, options);
            getBitmapListener.onGet(0, bitmap);
        } else {
            // The download path writes the file, so the next call with the same name takes the
            // branch above.
            requestBitmap(context, url, getBitmapListener);
        }
    }

    /**
     * Sends GET for the device record at <base>/v3/devices. The channel code goes in this map as
     * the string "100", while the JSON bodies put the number 100.
     */
    public static void getDevicesV3(String pushApiUrl, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("deviceKey", deviceKey);
        map.put("serviceCode", Configuration.getGameCode());
        map.put("channelCode", "100");

        String url = String.format("%s/v3/devices", pushApiUrl);
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");

        Log.d("ZalvovanS.Push", "getDevicesV3");
        task.execute(map, listener);
    }

    /**
     * The game code goes in the path and deviceOs is the fixed value "A". postWorldsAllowPush
     * posts to the same path with the same value in its query string.
     */
    public static void getWorldAllowPush(String pushApiUrl, String registrationId, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("registrationId", registrationId);
        map.put("deviceOs", "A");

        String url = String.format("%s/device/v1/pushAllow/world/%s", pushApiUrl, Configuration.getGameCode());
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");

        Log.d("ZalvovanS.Push", "getWorldAllowPush");
        task.execute(map, listener);
    }

    public static void postAllowPush(String pushApiUrl, String registrationId, Push.AllowPushNotification notice, Push.AllowPushNotification game, Push.AllowPushNotification nightNotice,
                                     String userKey, String gameToken, String gameVersion, HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serviceCode", Configuration.getGameCode());
            jsonObject.put("registrationId", registrationId);
            jsonObject.put("userKey", userKey);

            // Each setting is written only when it is not NONE, so NONE leaves that field out of
            // the body. ON becomes true and any other non-NONE value becomes false.
            if (Push.AllowPushNotification.NONE != notice) {
                jsonObject.put("allowNoticePush", (notice == Push.AllowPushNotification.ON) ? true : false);
            }

            if (Push.AllowPushNotification.NONE != game) {
                jsonObject.put("allowGamePush", (game == Push.AllowPushNotification.ON) ? true : false);
            }

            if (Push.AllowPushNotification.NONE != nightNotice) {
                jsonObject.put("allowNightNoticePush", (nightNotice == Push.AllowPushNotification.ON) ? true : false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onReceive(new Result(196613, e.getMessage()), null);
            return;
        }

        String url = String.format("%s/v1/push/allow", pushApiUrl);
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Content-Type", "application/json");
        // The game token and version travel as headers, not in the body.
        task.addHeader("gameToken", gameToken);
        task.addHeader("gameVersion", gameVersion);

        Log.d("ZalvovanS.Push", "postAllowPush");
        task.execute(jsonObject, listener);
    }

    /**
     * Posts the full device record under "pushInformation", with a fixed pushServiceType of 0 and
     * the registration ID under "pushRegistrationID". operationType is sent as the "operateType"
     * field.
     */
    public static void postDevicesV3(String pushApiUrl, String registrationId, String deviceKey, int pushAllowFlag, String userKey,
                                     String gameToken, String gameVersion, String operationType, HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectTmp = new JSONObject();
        try {
            jsonObjectTmp.put("serviceCode", Configuration.getGameCode());
            jsonObjectTmp.put("channelCode", 100);
            jsonObjectTmp.put("deviceKey", deviceKey);
            jsonObjectTmp.put("pushServiceType", 0);
            jsonObjectTmp.put("pushAllowFlag", pushAllowFlag);
            jsonObjectTmp.put("pushRegistrationID", registrationId);
            jsonObjectTmp.put("userKey", userKey);
            jsonObjectTmp.put("operateType", operationType);
            jsonObject.put("pushInformation", jsonObjectTmp);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onReceive(new Result(196613, e.getMessage()), null);
            return;
        }

        String url = String.format("%s/v3/devices", pushApiUrl);
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Content-Type", "application/json");
        task.addHeader("gameToken", gameToken);
        task.addHeader("gameVersion", gameVersion);

        Log.d("ZalvovanS.Push", "postDevicesV3");
        task.execute(jsonObject, listener);
    }

    /**
     * Builds an in-game message body with fixed sender type and channel code. Each optional field
     * is copied only when its key is present in the map.
     */
    public static void postMessagesInGame(String pushApiUrl, String gameCode, Map<String, Object> map, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderType", 0);
            jsonObject.put("channelCode", 100);
            jsonObject.put("serviceCode", gameCode);

            if (map.containsKey("userKey")) {
                jsonObject.put("userKey", map.get("userKey"));
            }

            if (map.containsKey("message")) {
                // The "message" value must be a String holding a JSON object. A parse failure is a
                // JSONException and ends in the error callback, while a non-String value throws
                // ClassCastException, which this catch does not handle.
                String message = (String)map.get("message");
                JSONObject messageObject = new JSONObject(message);
                jsonObject.put("payload", messageObject);
            }

            if (map.containsKey("to")) {
                String to = (String)map.get("to");
                // Spaces are stripped before splitting, so "a, b,c" becomes ["a","b","c"], and an
                // empty string gives one empty entry [""].
                String[] toArray = to.replace(" ", "").split(",");
                JSONArray targetUserList = new JSONArray();
                for (String target : toArray) {
                    targetUserList.put(target);
                }
                jsonObject.put("targetUserList", targetUserList);
            }

            if (map.containsKey("reserveDate")) {
                // Copied as whatever object the caller put in the map, with no conversion.
                jsonObject.put("reserveDate", map.get("reserveDate"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onReceive(new Result(196613, e.getMessage()), null);
            return;
        }

        String url = String.format("%s/v2/messages/ingame", pushApiUrl);
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Content-Type", "application/json");
        task.addHeader("gameToken", gameToken);

        Log.d("ZalvovanS.Push", "postMessagesInGame");
        task.execute(jsonObject, listener);
    }

    public static void postWorldsAllowPush(String pushApiUrl, String registrationId, Map<String, Object> map, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // Unlike the other POSTs, the body comes from Utils.toJSON, and there is no JSONException
        // path, so no early error callback. The registration ID and device OS go into the query
        // string exactly as given.
        JSONObject jsonObject = (JSONObject)Utils.toJSON(map);
        String url = String.format("%s/device/v1/pushAllow/world/%s?deviceOs=%s&registrationId=%s", pushApiUrl, Configuration.getGameCode(), "A", registrationId);
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");

        Log.d("ZalvovanS.Push", "postWorldsAllowPush");
        task.execute(jsonObject, listener);
    }

    /**
     * Downloads through executeBitmap. On success the image is cached first and then reported with
     * code 0; on failure the listener gets -1 and a null bitmap.
     */
    private static void requestBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
            @Override
            public void onReceive(Result result, Bitmap bitmap) {
                if (result.isSuccess()) {
                    int lastIndexOf = url.lastIndexOf('/');
                    String fileName = url.substring(lastIndexOf + 1);

                    // A failed save is only printed inside saveBitmapToFile, and the bitmap is
                    // still delivered with code 0.
                    saveBitmapToFile(context, fileName, bitmap);
                    getBitmapListener.onGet(0, bitmap);
                } else {
                    getBitmapListener.onGet(-1, null);
                }
            }
        });
    }

    /**
     * Writes the bitmap as PNG and overwrites any file with the same name. PNG is lossless, so the
     * quality argument of 100 has no effect. Any exception, including one from a null bitmap, is
     * caught and printed, and nothing reaches the caller.
     */
    private static void saveBitmapToFile(Context context, String fileName, Bitmap bitmap) {
        try {
            File f = new File(context.getFilesDir(), fileName);

            OutputStream outStream = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
