/*
 * Keeps a local SQLite store of characters, guilds, guild members and extra key/value entries, and
 * offers insert, update, delete and query calls on them. Callers pass and receive plain maps keyed
 * by column names. Each public data call wraps its SQL work in a Runnable, queues it on one
 * single-thread executor and returns 1 at once. The real outcome reaches the caller later through
 * ProfileDataHelperListener, under the keys "row", "count", "resultData" or "members". Row ids are
 * built by joining identifiers with underscores. The insert, update and delete paths rebuild the
 * same id as the query paths that look rows up by it.
 */
package com.zalvovan.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one SQLiteHelper and one single-thread executor. Both are created in the constructor and
 * shared by every task. Because the executor has exactly one worker, queued tasks run one at a
 * time in the order the public methods were called. An insert queued before a get is therefore
 * already written when the get runs.
 */
public class ProfileDataHelper {
    /**
     * Single worker thread that runs every insert, update, delete and query task, and calls every
     * listener. Listener callbacks therefore arrive on this thread, not on the thread that called
     * the public method.
     */
    private final ExecutorService executorService;
    /**
     * Opens the database file lazily. Each task asks it for a writable or readable database when
     * the task runs, not when the task is queued.
     */
    private final SQLiteHelper sqLiteHelper;

    /**
     * Column names and the table name for character rows. Inside this class the name Character
     * refers to this nested interface, which shadows java.lang.Character, so every Character.x
     * here is one of these constants.
     */
    interface Character {
        String TABLE_NAME = "character";

        // values
        String id = "id"; // playerId + "_" + characterId
        String joinedCountryCode = "joinedCountryCode"; // Country code where the account joined
        String region = "region"; // Service region
        String playerId = "playerId";
        String worldId = "worldId";
        String representative = "representative";
        String profileName = "profileName";
        String greeting = "greeting"; // Profile greeting text
        String lv = "lv"; // Profile level
        String characterId = "characterId";
        /**
         * Stored and read as text, not as a number, in the same way as profileId.
         */
        String profileSeq = "profileSeq";
        String profileId = "profileId";
        String extraInfo = "extraInfo"; // Extra information
        String profileImgURL = "profileImgURL"; // profile image url
        String accessTime = "accessTime"; // last access time
        String gameAccessUtcTimeStamp = "gameAccessUtcTimeStamp"; // last game access UTC time stamp
        String pCreateUtcTimeStamp = "pCreateUtcTimeStamp"; // player creation UTC time
        String pModifyUtcTimeStamp = "pModifyUtcTimeStamp"; // player modification UTC time
        String createUtcTimeStamp = "createUtcTimeStamp"; // profile creation UTC time
        String modifyUtcTimeStamp = "modifyUtcTimeStamp"; // profile modification UTC time
        String syncTime = "syncTime";

        /**
         * Written as whatever string the caller put under this key. getCharacter parses it back
         * into a map of JSON values instead of returning the raw text.
         */
        String guildSummary = "guildSummary"; // Simplified guild information, stored as a JSON string
    }

    /**
     * Column names for guild rows. Each row is keyed by guildId, with worldId appended when
     * worldId is present.
     */
    interface Guild {
        String TABLE_NAME = "guild";

        // values
        String id = "id"; // primary key - guildId + "_" + worldId
        String worldId = "worldId";
        String name = "name"; // guild name
        String guildId = "guildId"; // Guild ID
        String markUrl = "markUrl"; // Guild mark URL
        String note = "note";
        String lv = "lv";
        String createUtcTimestamp = "createUtcTimestamp"; // Creation UTC time
        String modifyUtcTimestamp = "modifyUtcTimestamp"; // Modification UTC time
        /**
         * The column is named "limits", but the caller's maps use the key GUILD_LIMIT ("limit").
         * Insert, update and getGuild translate between the two names.
         */
        String limit = "limits";
        String count = "count";
        String region = "region";
        String syncTime = "syncTime";
        String extraInfo = "extraInfo";
    }

    /**
     * Column names for guild member rows. A member's id starts with the same guild key that
     * makeIdForGuild produces for the Guild table.
     */
    interface GuildMember {
        String TABLE_NAME = "guildMember";

        // constraint
        String id = "id"; // primary key - guild id + "_" + playerId (+ "_" + characterId)

        // values
        String guildId = "guildId";
        String worldId = "worldId";
        String playerId = "playerId";
        String profileId = "profileId";
        String representative = "representative";
        String profileName = "profileName";
        String characterId = "characterId";
        String authority = "authority";
        String greeting = "greeting";
        String extraInfo = "extraInfo";
        String createUtcTimestamp = "createUtcTimestamp";
        String modifyUtcTimestamp = "modifyUtcTimestamp";
        String gameAccessUtcTimeStamp = "gameAccessUtcTimeStamp";
        String accessTime = "accessTime"; // last access time
        String syncTime = "syncTime";

        /**
         * Both status and lv are stored as INTEGER and read back with getInt. A missing map value
         * is therefore stored as -1, not as null.
         */
        String status = "status";
        String lv = "lv";
    }

    /**
     * Column names for free-form key/value rows. A row is scoped to a world when worldId is
     * non-empty, and is global when worldId is empty.
     */
    interface ExtraKV {
        String TABLE_NAME = "extraKV";

        String id = "id"; // extraKey + "_" + worldId
        String worldId = "worldId";
        String extraKey = "extraKey";
        String extraInfo = "extraInfo";
        String syncTime = "syncTime";
    }

    /**
     * Map key that callers use for a guild's limit. It maps to the Guild.limit column "limits" on
     * the way in and on the way back out.
     */
    static final String GUILD_LIMIT = "limit";

    /**
     * Callback that receives a task's result map on the executor thread. Inserts put a Long under
     * "row" and updates and deletes put an Integer under "count". Queries use "resultData" or
     * "members", depending on the method.
     */
    public interface ProfileDataHelperListener {
        void onResult(Map<String, Object> result);
    }

    /**
     * Creates the helper and the executor together. The database file is not opened here; the
     * first task to run opens it.
     */
    public ProfileDataHelper(Context context) {
        sqLiteHelper = new SQLiteHelper(context);
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Closes the SQLite helper on the caller's thread right away. It does not wait for tasks that
     * are still queued on the executor. The constant 1 carries no status.
     */
    public int release() {
        sqLiteHelper.close();

        return 1;
    }

    /**
     * Queues an insert of one extra key/value row built from newExtraKV. The map keys it reads are
     * extraKey, worldId, extraInfo and syncTime. The listener later gets the new SQLite row id
     * under "row".
     */
    public int insertExtraKV(Map<String, Object> newExtraKV, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The database is obtained inside the task, so opening or creating the file
                // happens on the worker thread and not on the caller's thread.
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String extraKey = getStringFromMap(newExtraKV, ExtraKV.extraKey);
                String worldId = getStringFromMap(newExtraKV, ExtraKV.worldId);
                // The primary key is built from the map's values. For example, extraKey "bgm" with
                // worldId "3" gives "bgm_3", and with an empty or missing worldId it gives just
                // "bgm".
                String insertId = makeIdForExtraKV(extraKey, worldId);

                ContentValues values = new ContentValues();
                values.put(ExtraKV.id, insertId);
                values.put(ExtraKV.worldId, worldId);
                values.put(ExtraKV.extraKey, extraKey);
                values.put(ExtraKV.extraInfo, getStringFromMap(newExtraKV, ExtraKV.extraInfo));
                // A missing syncTime, or one that is neither Integer nor Long, is stored as -1.
                values.put(ExtraKV.syncTime, getLongFromMap(newExtraKV, ExtraKV.syncTime));

                // Insert the new row, returning the row ID of the new row
                long rowId = db.insert(ExtraKV.TABLE_NAME, null, values);

                // SQLiteDatabase.insert returns -1 when the row can't be written. One such case is
                // an id that already exists, because id is the primary key. A repeat insert of the
                // same extraKey and worldId therefore reports -1 and leaves the old row;
                // updateExtraKV changes an existing row.
                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("row", rowId);

                // Runs on the executor thread after the insert finishes. The listener is
                // dereferenced without a null check.
                listener.onResult(resultData);
            }
        };

        // Queues the task behind any earlier calls; the work has not run when this returns.
        executorService.execute(task);

        // Returned before the insert runs; it doesn't tell whether the insert succeeded. Callers
        // must read "row" in the listener for that.
        return 1;
    }

    /**
     * Queues an insert of one guild row built from newGuild and reports the new SQLite row id, or
     * -1, under "row". Missing strings become "" and missing numbers become -1.
     */
    public int insertGuild(Map<String, Object> newGuild, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String guildId = getStringFromMap(newGuild, Guild.guildId);
                String worldId = getStringFromMap(newGuild, Guild.worldId);
                // For example, guildId "g7" in world "w2" gives the key "g7_w2", and with no
                // worldId the key is just "g7". insertGuildMembers and the other guild calls
                // rebuild this same key.
                String insertId = makeIdForGuild(guildId, worldId);

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put(Guild.id, insertId);
                values.put(Guild.worldId, worldId);
                values.put(Guild.name, getStringFromMap(newGuild, Guild.name));
                values.put(Guild.guildId, guildId);
                values.put(Guild.markUrl, getStringFromMap(newGuild, Guild.markUrl));
                values.put(Guild.note, getStringFromMap(newGuild, Guild.note));
                values.put(Guild.lv, getIntFromMap(newGuild, Guild.lv));
                values.put(Guild.createUtcTimestamp, getLongFromMap(newGuild, Guild.createUtcTimestamp));
                values.put(Guild.modifyUtcTimestamp, getLongFromMap(newGuild, Guild.modifyUtcTimestamp));
                // Reads the caller's "limit" key and writes it into the "limits" column.
                values.put(Guild.limit, getIntFromMap(newGuild, GUILD_LIMIT));
                values.put(Guild.count, getIntFromMap(newGuild, Guild.count));
                values.put(Guild.region, getStringFromMap(newGuild, Guild.region));
                values.put(Guild.syncTime, getLongFromMap(newGuild, Guild.syncTime));
                values.put(Guild.extraInfo, getStringFromMap(newGuild, Guild.extraInfo));

                // Insert the new row, returning the row ID of the new row
                long rowId = db.insert(Guild.TABLE_NAME, null, values);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("row", rowId);

                // As with the other inserts, a second insert for the same guildId and worldId
                // reports -1, because the id is the primary key.
                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues an insert of one member row. guildId and worldId come from the parameters, not from
     * the map, and the remaining columns come from newGuildMember. The listener gets the new row
     * id, or -1, under "row".
     */
    public int insertGuildMembers(final String guildId, final String worldId, Map<String, Object> newGuildMember, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(newGuildMember, GuildMember.playerId);
                String characterId = getStringFromMap(newGuildMember, GuildMember.characterId);
                // The member id nests the guild key. For example, guild "g7" in world "w2" with
                // player "p1" and character "c5" gives "g7_w2_p1_c5", and with no character it
                // gives "g7_w2_p1".
                String insertId = makeIdForGuildMember(makeIdForGuild(guildId, worldId), playerId, characterId);

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put(GuildMember.id, insertId);
                // The guild and world stored in the row are the method arguments. getGuildMembers
                // and deleteGuildMembers filter on exactly these columns.
                values.put(GuildMember.guildId, guildId);
                values.put(GuildMember.worldId, worldId);
                values.put(GuildMember.playerId, playerId);
                values.put(GuildMember.profileId, getStringFromMap(newGuildMember, GuildMember.profileId));
                values.put(GuildMember.representative, getStringFromMap(newGuildMember, GuildMember.representative));
                values.put(GuildMember.profileName, getStringFromMap(newGuildMember, GuildMember.profileName));
                values.put(GuildMember.characterId, characterId);
                values.put(GuildMember.authority, getStringFromMap(newGuildMember, GuildMember.authority));
                values.put(GuildMember.greeting, getStringFromMap(newGuildMember, GuildMember.greeting));
                values.put(GuildMember.extraInfo, getStringFromMap(newGuildMember, GuildMember.extraInfo));
                values.put(GuildMember.createUtcTimestamp, getLongFromMap(newGuildMember, GuildMember.createUtcTimestamp));
                values.put(GuildMember.modifyUtcTimestamp, getLongFromMap(newGuildMember, GuildMember.modifyUtcTimestamp));
                values.put(GuildMember.gameAccessUtcTimeStamp, getLongFromMap(newGuildMember, GuildMember.gameAccessUtcTimeStamp));
                values.put(GuildMember.accessTime, getLongFromMap(newGuildMember, GuildMember.accessTime));
                values.put(GuildMember.syncTime, getLongFromMap(newGuildMember, GuildMember.syncTime));
                // status and lv must arrive as Integer. A Long or any other type is stored as -1,
                // in the same way as a missing key.
                values.put(GuildMember.status, getIntFromMap(newGuildMember, GuildMember.status));
                values.put(GuildMember.lv, getIntFromMap(newGuildMember, GuildMember.lv));

                // Insert the new row, returning the row ID of the new row
                long rowId = db.insert(GuildMember.TABLE_NAME, null, values);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("row", rowId);

                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues an insert of one character row built from newCharacter. The listener gets the new row
     * id, or -1 if the id already exists, under "row".
     */
    public int insertCharacter(Map<String, Object> newCharacter, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(newCharacter, Character.playerId);
                String characterId = getStringFromMap(newCharacter, Character.characterId);
                // For example, player "p1" with character "c5" gives "p1_c5", and with no
                // characterId the id is just "p1". getCharacter and the update and delete calls
                // rebuild the same id.
                String insertId = makeIdForCharacter(playerId, characterId);

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put(Character.id, insertId);
                values.put(Character.joinedCountryCode, getStringFromMap(newCharacter, Character.joinedCountryCode));
                values.put(Character.region, getStringFromMap(newCharacter, Character.region));
                values.put(Character.playerId, playerId);
                values.put(Character.worldId, getStringFromMap(newCharacter, Character.worldId));
                values.put(Character.representative, getStringFromMap(newCharacter, Character.representative));
                values.put(Character.profileName, getStringFromMap(newCharacter, Character.profileName));
                values.put(Character.greeting, getStringFromMap(newCharacter, Character.greeting));
                values.put(Character.lv, getIntFromMap(newCharacter, Character.lv));
                values.put(Character.characterId, characterId);
                values.put(Character.profileSeq, getStringFromMap(newCharacter, Character.profileSeq));
                values.put(Character.profileId, getStringFromMap(newCharacter, Character.profileId));
                values.put(Character.extraInfo, getStringFromMap(newCharacter, Character.extraInfo));
                values.put(Character.profileImgURL, getStringFromMap(newCharacter, Character.profileImgURL));
                values.put(Character.accessTime, getLongFromMap(newCharacter, Character.accessTime));
                values.put(Character.gameAccessUtcTimeStamp, getLongFromMap(newCharacter, Character.gameAccessUtcTimeStamp));
                values.put(Character.pCreateUtcTimeStamp, getLongFromMap(newCharacter, Character.pCreateUtcTimeStamp));
                values.put(Character.pModifyUtcTimeStamp, getLongFromMap(newCharacter, Character.pModifyUtcTimeStamp));
                values.put(Character.createUtcTimeStamp, getLongFromMap(newCharacter, Character.createUtcTimeStamp));
                values.put(Character.modifyUtcTimeStamp, getLongFromMap(newCharacter, Character.modifyUtcTimeStamp));
                values.put(Character.syncTime, getLongFromMap(newCharacter, Character.syncTime));
                // guildSummary is stored as given. It must be a String to be kept; a map or
                // JSONObject here is stored as "". getCharacter later parses the string as a JSON
                // object.
                values.put(Character.guildSummary, getStringFromMap(newCharacter, Character.guildSummary));

                // Insert the new row, returning the row ID of the new row
                long rowId = db.insert(Character.TABLE_NAME, null, values);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("row", rowId);

                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Reads a text column value from a caller map. It returns "" both when the key is absent or
     * maps to null and when the value is not a String. Every text column is therefore written as
     * "" instead of null for such input.
     */
    private String getStringFromMap(Map<String, Object> map, String key) {
        Object obj = map.get(key);

        if (obj == null) {
            return "";
        }

        try {
            // The cast either succeeds or throws ClassCastException. The exception is turned into
            // the "" fallback rather than ending the task.
            return (String) obj;
        } catch (ClassCastException e) {
            return "";
        }
    }

    /**
     * Reads an int column value. The result is -1 for an absent or null value and for anything
     * that is not an Integer, such as a Long. For example, 5L gives -1, while 5 gives 5.
     */
    private int getIntFromMap(Map<String, Object> map, String key) {
        Object obj = map.get(key);

        if (obj == null) {
            return -1;
        }

        try {
            return (Integer) obj;
        } catch (ClassCastException e) {
            return -1;
        }
    }

    /**
     * Reads a long column value. It accepts Integer or Long and gives -1 for an absent value or
     * any other type. For example, 12 (Integer) gives 12L, 12L gives 12L, and 12.0 (Double) gives
     * -1.
     */
    private long getLongFromMap(Map<String, Object> map, String key) {
        Object obj = map.get(key);

        if (obj == null) {
            return -1;
        }

        try {
            // Integer is checked first because casting a boxed Integer straight to long would
            // throw ClassCastException. Without this branch, small timestamps passed as Integer
            // would be stored as -1.
            if (obj instanceof Integer) {
                return (int) obj;
            }

            // The cast to primitive long unboxes a Long. Any other boxed type throws
            // ClassCastException and falls to -1.
            return (long) obj;
        } catch (ClassCastException e) {
            return -1;
        }
    }

    /**
     * Queues an update of the extra key/value row whose id is rebuilt from updateData's extraKey
     * and worldId. The listener gets the number of changed rows under "count". The result is 0
     * when no such row exists; update never inserts one.
     */
    public int updateExtraKV(Map<String, Object> updateData, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String extraKey = getStringFromMap(updateData, ExtraKV.extraKey);
                String worldId = getStringFromMap(updateData, ExtraKV.worldId);
                String id = makeIdForExtraKV(extraKey, worldId);

                // New values for the row
                ContentValues values = new ContentValues();
                // Every column is rewritten, the id included, which is set to the same value it is
                // matched on. Keys missing from updateData therefore overwrite stored values with
                // "" or -1; a partial map doesn't leave other columns alone.
                values.put(ExtraKV.id, id);
                values.put(ExtraKV.worldId, worldId);
                values.put(ExtraKV.extraKey, extraKey);
                values.put(ExtraKV.extraInfo, getStringFromMap(updateData, ExtraKV.extraInfo));
                values.put(ExtraKV.syncTime, getLongFromMap(updateData, ExtraKV.syncTime));

                // Which row to update, based on the id
                String selection = String.format("%s=?", ExtraKV.id);
                // The id is bound as a parameter, so quotes or other characters in extraKey or
                // worldId don't change the SQL.
                String[] selectionArgs = {id};

                // id is the primary key, so the count is 0 or 1.
                int count = db.update(
                    ExtraKV.TABLE_NAME,
                        values,
                    selection,
                    selectionArgs);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("count", count);

                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues a full-row update of the guild whose id comes from updateData's guildId and worldId.
     * The number of rows changed, 0 or 1, goes to the listener under "count".
     */
    public int updateGuild(Map<String, Object> updateData, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String guildId = getStringFromMap(updateData, Guild.guildId);
                String worldId = getStringFromMap(updateData, Guild.worldId);
                String id = makeIdForGuild(guildId, worldId);

                // New values for the row
                ContentValues values = new ContentValues();
                values.put(Guild.id, id);
                values.put(Guild.worldId, worldId);
                values.put(Guild.name, getStringFromMap(updateData, Guild.name));
                values.put(Guild.guildId, guildId);
                values.put(Guild.markUrl, getStringFromMap(updateData, Guild.markUrl));
                values.put(Guild.note, getStringFromMap(updateData, Guild.note));
                // Every column is rewritten from updateData. An absent lv, limit or count becomes
                // -1 and an absent text field becomes "", replacing what was stored.
                values.put(Guild.lv, getIntFromMap(updateData, Guild.lv));
                values.put(Guild.createUtcTimestamp, getLongFromMap(updateData, Guild.createUtcTimestamp));
                values.put(Guild.modifyUtcTimestamp, getLongFromMap(updateData, Guild.modifyUtcTimestamp));
                values.put(Guild.limit, getIntFromMap(updateData, GUILD_LIMIT));
                values.put(Guild.count, getIntFromMap(updateData, Guild.count));
                values.put(Guild.region, getStringFromMap(updateData, Guild.region));
                values.put(Guild.syncTime, getLongFromMap(updateData, Guild.syncTime));
                values.put(Guild.extraInfo, getStringFromMap(updateData, Guild.extraInfo));

                // Which row to update, based on the id
                String selection = String.format("%s=?", Guild.id);
                String[] selectionArgs = {id};

                int count = db.update(
                    Guild.TABLE_NAME,
                        values,
                    selection,
                    selectionArgs);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("count", count);

                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues a full-row update of one character, located by the id rebuilt from updateData's
     * playerId and characterId. The listener gets "count", which is 0 when no row has that id.
     */
    public int updateCharacter(Map<String, Object> updateData, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(updateData, Character.playerId);
                String characterId = getStringFromMap(updateData, Character.characterId);
                // The id must be rebuilt in exactly the way insertCharacter built it. For example,
                // player "p1" with an empty characterId matches only the row stored as "p1", not
                // "p1_c5".
                String id = makeIdForCharacter(playerId, characterId);

                // New values for the row
                ContentValues values = new ContentValues();
                values.put(Character.id, id);
                values.put(Character.joinedCountryCode, getStringFromMap(updateData, Character.joinedCountryCode));
                values.put(Character.region, getStringFromMap(updateData, Character.region));
                values.put(Character.playerId, playerId);
                values.put(Character.worldId, getStringFromMap(updateData, Character.worldId));
                values.put(Character.representative, getStringFromMap(updateData, Character.representative));
                values.put(Character.profileName, getStringFromMap(updateData, Character.profileName));
                values.put(Character.greeting, getStringFromMap(updateData, Character.greeting));
                values.put(Character.lv, getIntFromMap(updateData, Character.lv));
                values.put(Character.characterId, characterId);
                values.put(Character.profileSeq, getStringFromMap(updateData, Character.profileSeq));
                values.put(Character.profileId, getStringFromMap(updateData, Character.profileId));
                values.put(Character.extraInfo, getStringFromMap(updateData, Character.extraInfo));
                values.put(Character.profileImgURL, getStringFromMap(updateData, Character.profileImgURL));
                values.put(Character.accessTime, getLongFromMap(updateData, Character.accessTime));
                values.put(Character.gameAccessUtcTimeStamp, getLongFromMap(updateData, Character.gameAccessUtcTimeStamp));
                values.put(Character.pCreateUtcTimeStamp, getLongFromMap(updateData, Character.pCreateUtcTimeStamp));
                values.put(Character.pModifyUtcTimeStamp, getLongFromMap(updateData, Character.pModifyUtcTimeStamp));
                values.put(Character.createUtcTimeStamp, getLongFromMap(updateData, Character.createUtcTimeStamp));
                values.put(Character.modifyUtcTimeStamp, getLongFromMap(updateData, Character.modifyUtcTimeStamp));
                values.put(Character.syncTime, getLongFromMap(updateData, Character.syncTime));
                values.put(Character.guildSummary, getStringFromMap(updateData, Character.guildSummary));

                // Which row to update, based on the id
                String selection = String.format("%s=?", Character.id);
                String[] selectionArgs = {id};

                int count = db.update(
                    Character.TABLE_NAME,
                        values,
                    selection,
                    selectionArgs);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("count", count);

                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues removal of the member rows of one guild and reports how many were removed under
     * "count". A guild with no members gives 0.
     */
    public int deleteGuildMembers(final String guildId, final String worldId, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                // Define 'where' part of query.
                String selection;
                String[] selectionArgs;

                // With an empty or null worldId, the filter is guildId alone, so members of that
                // guildId in every world are removed. With a worldId, only that world's members
                // go.
                if (TextUtils.isEmpty(worldId)) {
                    selection = String.format("%s=?", GuildMember.guildId);
                    selectionArgs = new String[]{guildId};
                } else {
                    selection = String.format("%s=? AND %s=?", GuildMember.guildId, GuildMember.worldId);
                    selectionArgs = new String[]{guildId, worldId};
                }
                // Issue SQL statement.

                int count = db.delete(GuildMember.TABLE_NAME, selection, selectionArgs);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("count", count);

                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues removal of one extra key/value row by its rebuilt id and reports 0 or 1 under
     * "count".
     */
    public int deleteExtraKV(Map<String, Object> deleteData, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String extraKey = getStringFromMap(deleteData, ExtraKV.extraKey);
                String worldId = getStringFromMap(deleteData, ExtraKV.worldId);
                // An empty worldId addresses the global row for extraKey. For example, "bgm" is a
                // different row from "bgm_3".
                String id = makeIdForExtraKV(extraKey, worldId);

                // Define 'where' part of query.
                String selection = String.format("%s=?", ExtraKV.id);
                // Specify arguments in placeholder order.
                String[] selectionArgs = {id};
                // Issue SQL statement.

                int count = db.delete(ExtraKV.TABLE_NAME, selection, selectionArgs);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("count", count);

                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues removal of one guild row by the id rebuilt from deleteData and reports 0 or 1 under
     * "count". Member rows of that guild are in a separate table and stay until deleteGuildMembers
     * is called for them.
     */
    public int deleteGuild(Map<String, Object> deleteData, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String guildId = getStringFromMap(deleteData, Guild.guildId);
                String worldId = getStringFromMap(deleteData, Guild.worldId);
                String id = makeIdForGuild(guildId, worldId);

                // Define 'where' part of query.
                String selection = String.format("%s=?", Guild.id);
                // Specify arguments in placeholder order.
                String[] selectionArgs = {id};
                // Issue SQL statement.

                int count = db.delete(Guild.TABLE_NAME, selection, selectionArgs);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("count", count);

                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues removal of one character row and reports the number removed, 0 or 1, under "count".
     */
    public int deleteCharacter(Map<String, Object> deleteData, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(deleteData, Character.playerId);
                String characterId = getStringFromMap(deleteData, Character.characterId);
                // Unlike getCharacter, an empty characterId here doesn't match all of a player's
                // characters. It targets only the row whose id is the bare playerId.
                String id = makeIdForCharacter(playerId, characterId);

                // Define 'where' part of query.
                String selection = String.format("%s=?", Character.id);
                // Specify arguments in placeholder order.
                String[] selectionArgs = {id};
                // Issue SQL statement.

                int count = db.delete(Character.TABLE_NAME, selection, selectionArgs);

                final Map<String, Object> resultData = new HashMap<>();
                resultData.put("count", count);

                listener.onResult(resultData);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Appends the player, and the character when one is given, to a guild key that makeIdForGuild
     * already built. For example, ("g7_w2", "p1", "") gives "g7_w2_p1".
     */
    private String makeIdForGuildMember(String guildKey, String playerId, String characterId) {
        if (TextUtils.isEmpty(characterId)) {
            return guildKey + "_" + playerId;
        } else {
            return guildKey + "_" + playerId + "_" + characterId;
        }
    }

    /**
     * An empty or null characterId yields the bare playerId. Otherwise the result is playerId and
     * characterId joined by "_".
     */
    private String makeIdForCharacter(String playerId, String characterId) {
        if (TextUtils.isEmpty(characterId)) {
            return playerId;
        } else {
            return playerId + "_" + characterId;
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both give the bare guildId.
     */
    private String makeIdForGuild(String guildId, String worldId) {
        if (TextUtils.isEmpty(worldId)) {
            return guildId;
        } else {
            return guildId + "_" + worldId;
        }
    }

    /**
     * Same pattern as makeIdForGuild: the key alone without a world, or "key_world" with one.
     */
    private String makeIdForExtraKV(String extraKey, String worldId) {
        if (TextUtils.isEmpty(worldId)) {
            return extraKey;
        } else {
            return extraKey + "_" + worldId;
        }
    }

    /**
     * Queues a lookup of one extra key/value row by extraKey and worldId. If found, the listener
     * receives a map of worldId, extraKey, extraInfo and syncTime under "resultData". If no row
     * matches, it receives an empty map with no "resultData" key.
     */
    public int getExtraKV(final String extraKey, final String worldId, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                // The id column is not read back; callers get the parts it was built from.
                String[] readColumn = {ExtraKV.worldId, ExtraKV.extraKey, ExtraKV.extraInfo, ExtraKV.syncTime};

                String id = makeIdForExtraKV(extraKey, worldId);

                // Define 'where' part of query.
                String selection = String.format("%s=?", ExtraKV.id);
                // Specify arguments in placeholder order.
                String[] selectionArgs = {id};

                // Not currently used.
                String sortOrder = null;

                Cursor cursor = db.query(
                        ExtraKV.TABLE_NAME,
                        readColumn,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                // Stays empty when the cursor has no rows. The listener must check for the
                // "resultData" key rather than expect a null value.
                final Map<String, Object> resultMap = new HashMap<>();

                while (cursor.moveToNext()) {
                    String readWorldId = cursor.getString(
                            cursor.getColumnIndexOrThrow(ExtraKV.worldId));
                    String readExtraKey = cursor.getString(
                            cursor.getColumnIndexOrThrow(ExtraKV.extraKey));
                    String readExtraInfo = cursor.getString(
                            cursor.getColumnIndexOrThrow(ExtraKV.extraInfo));
                    long readSyncTime = cursor.getLong(
                            cursor.getColumnIndexOrThrow(ExtraKV.syncTime));

                    Map<String, Object> resultData = new HashMap<>();
                    resultData.put(ExtraKV.worldId, readWorldId);
                    resultData.put(ExtraKV.extraKey, readExtraKey);
                    resultData.put(ExtraKV.extraInfo, readExtraInfo);
                    resultData.put(ExtraKV.syncTime, readSyncTime);

                    // A primary key lookup returns at most one row, so this key is written at most
                    // once.
                    resultMap.put("resultData", resultData);
                }
                cursor.close();

                listener.onResult(resultMap);
            }
        };

        executorService.execute(task);

        return 1;
    }
    /**
     * Queues a lookup of guild rows and returns one row's fields under "resultData", or an empty
     * map if there are none. The selection uses gid alone and not the worldId argument.
     */
    public int getGuild(final String gid, final String worldId, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                // The id column is not read back, and limit is read from the "limits" column.
                String[] readColumn = {Guild.worldId, Guild.name, Guild.guildId, Guild.markUrl, Guild.note, Guild.lv, Guild.createUtcTimestamp, Guild.modifyUtcTimestamp, Guild.limit, Guild.count, Guild.region, Guild.syncTime, Guild.extraInfo};

                // Define 'where' part of query.
                String selection = String.format("%s=?", Guild.guildId);
                // Specify arguments in placeholder order.
                String[] selectionArgs = {gid};

                // Not currently used.
                String sortOrder = null;

                // The filter is the guildId column, not the composite id. Rows of the same guildId
                // in several worlds can all match.
                Cursor cursor = db.query(
                        Guild.TABLE_NAME,
                        readColumn,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                final Map<String, Object> resultMap = new HashMap<>();

                while (cursor.moveToNext()) {
                    String readWorldId = cursor.getString(
                            cursor.getColumnIndexOrThrow(Guild.worldId));
                    String readName = cursor.getString(
                            cursor.getColumnIndexOrThrow(Guild.name));
                    String readGuildId = cursor.getString(
                            cursor.getColumnIndexOrThrow(Guild.guildId));
                    String readMarkUrl = cursor.getString(
                            cursor.getColumnIndexOrThrow(Guild.markUrl));
                    String readNote = cursor.getString(
                            cursor.getColumnIndexOrThrow(Guild.note));
                    int readLv = cursor.getInt(
                            cursor.getColumnIndexOrThrow(Guild.lv));
                    long readCreateUtcTimestamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Guild.createUtcTimestamp));
                    long readModifyUtcTimestamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Guild.modifyUtcTimestamp));
                    int readLimit = cursor.getInt(
                            cursor.getColumnIndexOrThrow(Guild.limit));
                    int readCount = cursor.getInt(
                            cursor.getColumnIndexOrThrow(Guild.count));
                    String readRegion = cursor.getString(
                            cursor.getColumnIndexOrThrow(Guild.region));
                    long readSyncTime = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Guild.syncTime));
                    String readExtraInfo = cursor.getString(
                            cursor.getColumnIndexOrThrow(Guild.extraInfo));

                    Map<String, Object> resultData = new HashMap<>();
                    resultData.put(Guild.worldId, readWorldId);
                    resultData.put(Guild.name, readName);
                    resultData.put(Guild.guildId, readGuildId);
                    resultData.put(Guild.markUrl, readMarkUrl);
                    resultData.put(Guild.note, readNote);
                    resultData.put(Guild.createUtcTimestamp, readCreateUtcTimestamp);
                    resultData.put(Guild.modifyUtcTimestamp, readModifyUtcTimestamp);
                    resultData.put(Guild.extraInfo, readExtraInfo);
                    resultData.put(Guild.lv, readLv);
                    // The limit goes back out under GUILD_LIMIT ("limit"), so the result map uses
                    // the same key that insertGuild and updateGuild read.
                    resultData.put(GUILD_LIMIT, readLimit);
                    resultData.put(Guild.count, readCount);
                    resultData.put(Guild.syncTime, readSyncTime);
                    resultData.put(Guild.region, readRegion);

                    // Each matching row overwrites this entry. With several matches, the listener
                    // sees only the last row the cursor produced.
                    resultMap.put("resultData", resultData);
                }
                cursor.close();

                listener.onResult(resultMap);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues a query of a guild's member rows, filtered like deleteGuildMembers. The listener gets
     * a list of member maps under "members".
     */
    public int getGuildMembers(final String guildId, final String worldId, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                String[] readColumn = {GuildMember.playerId, GuildMember.profileId, GuildMember.representative, GuildMember.profileName, GuildMember.characterId, GuildMember.authority, GuildMember.greeting, GuildMember.extraInfo, GuildMember.createUtcTimestamp, GuildMember.modifyUtcTimestamp, GuildMember.gameAccessUtcTimeStamp, GuildMember.accessTime, GuildMember.syncTime, GuildMember.status, GuildMember.lv};

                // Define 'where' part of query.
                String selection;
                // Specify arguments in placeholder order.
                String[] selectionArgs;

                // An empty or null worldId matches that guildId's members in every world. A
                // non-empty one restricts to that world.
                if (TextUtils.isEmpty(worldId)) {
                    selection = String.format("%s=?", GuildMember.guildId);
                    selectionArgs = new String[]{guildId};
                } else {
                    selection = String.format("%s=? AND %s=?", GuildMember.guildId, GuildMember.worldId);
                    selectionArgs = new String[]{guildId, worldId};
                }

                // Not currently used.
                String sortOrder = null;

                Cursor cursor = db.query(
                        GuildMember.TABLE_NAME,
                        readColumn,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                final Map<String, Object> resultMap = new HashMap<>();
                // The list is always put in the result, so a guild with no stored members yields
                // an empty list rather than a missing key.
                List<Map<String, Object>> members = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String readPlayerId = cursor.getString(
                            cursor.getColumnIndexOrThrow(GuildMember.playerId));
                    String readProfileId = cursor.getString(
                            cursor.getColumnIndexOrThrow(GuildMember.profileId));
                    String readRepresentative = cursor.getString(
                            cursor.getColumnIndexOrThrow(GuildMember.representative));
                    String readProfileName = cursor.getString(
                            cursor.getColumnIndexOrThrow(GuildMember.profileName));
                    String readCharacterId = cursor.getString(
                            cursor.getColumnIndexOrThrow(GuildMember.characterId));
                    String readAuthority = cursor.getString(
                            cursor.getColumnIndexOrThrow(GuildMember.authority));
                    String readGreeting = cursor.getString(
                            cursor.getColumnIndexOrThrow(GuildMember.greeting));
                    String readExtraInfo = cursor.getString(
                            cursor.getColumnIndexOrThrow(GuildMember.extraInfo));
                    long readCreateUtcTimestamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(GuildMember.createUtcTimestamp));
                    long readModifyUtcTimestamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(GuildMember.modifyUtcTimestamp));
                    long readGameAccessUtcTimeStamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(GuildMember.gameAccessUtcTimeStamp));
                    // Read from the accessTime column and returned under the same key.
                    long readAccesTime = cursor.getLong(
                            cursor.getColumnIndexOrThrow(GuildMember.accessTime));
                    long readSyncTime = cursor.getLong(
                            cursor.getColumnIndexOrThrow(GuildMember.syncTime));
                    int readStatus = cursor.getInt(
                            cursor.getColumnIndexOrThrow(GuildMember.status));
                    int readLv = cursor.getInt(
                            cursor.getColumnIndexOrThrow(GuildMember.lv));

                    Map<String, Object> resultData = new HashMap<>();
                    resultData.put(GuildMember.playerId, readPlayerId);
                    resultData.put(GuildMember.profileId, readProfileId);
                    resultData.put(GuildMember.representative, readRepresentative);
                    resultData.put(GuildMember.profileName, readProfileName);
                    resultData.put(GuildMember.characterId, readCharacterId);
                    resultData.put(GuildMember.authority, readAuthority);
                    resultData.put(GuildMember.greeting, readGreeting);
                    resultData.put(GuildMember.extraInfo, readExtraInfo);
                    resultData.put(GuildMember.createUtcTimestamp, readCreateUtcTimestamp);
                    resultData.put(GuildMember.modifyUtcTimestamp, readModifyUtcTimestamp);
                    resultData.put(GuildMember.gameAccessUtcTimeStamp, readGameAccessUtcTimeStamp);
                    resultData.put(GuildMember.accessTime, readAccesTime);
                    resultData.put(GuildMember.syncTime, readSyncTime);
                    resultData.put(GuildMember.status, readStatus);
                    resultData.put(GuildMember.lv, readLv);

                    members.add(resultData);
                }
                cursor.close();

                // guildId and worldId are not part of each member map, because the caller already
                // supplied them.
                resultMap.put("members", members);

                listener.onResult(resultMap);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Queues a query of character rows and returns every match as a list of maps under
     * "resultData". The list is empty when nothing matches. guildSummary comes back parsed into a
     * map instead of as text.
     */
    public int getCharacter(final String pid, final String characterId, final ProfileDataHelperListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                String[] readColumn = {
                        Character.joinedCountryCode,
                        Character.region,
                        Character.playerId,
                        Character.worldId,
                        Character.representative,
                        Character.profileName,
                        Character.greeting,
                        Character.lv,
                        Character.characterId,
                        Character.profileSeq,
                        Character.profileId,
                        Character.extraInfo,
                        Character.profileImgURL,
                        Character.accessTime,
                        Character.gameAccessUtcTimeStamp,
                        Character.pCreateUtcTimeStamp,
                        Character.pModifyUtcTimeStamp,
                        Character.createUtcTimeStamp,
                        Character.modifyUtcTimeStamp,
                        Character.syncTime,
                        Character.guildSummary
                };

                String selection;
                // Specify arguments in placeholder order.
                String[] selectionArgs;

                // Without a characterId, the query matches the playerId column, so every character
                // of that player comes back, such as rows "p1_c5" and "p1_c6". With one, it
                // matches the composite id and returns at most one row.
                if (TextUtils.isEmpty(characterId)) {
                    selection = String.format("%s=?", Character.playerId);
                    selectionArgs = new String[]{pid};
                } else {
                    String id = makeIdForCharacter(pid, characterId);
                    selection = String.format("%s=?", Character.id);
                    selectionArgs = new String[]{id};
                }

                // Not currently used.
                String sortOrder = null;

                Cursor cursor = db.query(
                        Character.TABLE_NAME,
                        readColumn,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                // Unlike getGuild, every matching row is kept, in cursor order.
                List<Map<String, Object>> resultList = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String readJoinedCountryCode = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.joinedCountryCode));
                    String readRegion = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.region));
                    String readPlayerId = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.playerId));
                    String readWorldId = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.worldId));
                    String readRepresentative = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.representative));
                    String readProfileName = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.profileName));
                    String readGreeting = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.greeting));
                    int readLv = cursor.getInt(
                            cursor.getColumnIndexOrThrow(Character.lv));
                    String readCharacterId = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.characterId));
                    String readProfileSeq = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.profileSeq));
                    String readProfileId = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.profileId));
                    String readExtraInfo = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.extraInfo));
                    String readProfileImgURL = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.profileImgURL));
                    long readAccessTime = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Character.accessTime));
                    long readGameAccessUtcTimeStamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Character.gameAccessUtcTimeStamp));
                    long readPCreateUtcTimeStamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Character.pCreateUtcTimeStamp));
                    long readPModifyUtcTimeStamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Character.pModifyUtcTimeStamp));
                    long readCreateUtcTimeStamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Character.createUtcTimeStamp));
                    long readModifyUtcTimeStamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Character.modifyUtcTimeStamp));
                    long readSyncTime = cursor.getLong(
                            cursor.getColumnIndexOrThrow(Character.syncTime));
                    String readGuildSummary = cursor.getString(
                            cursor.getColumnIndexOrThrow(Character.guildSummary));

                    Map<String, Object> resultData = new HashMap<>();
                    resultData.put(Character.joinedCountryCode, readJoinedCountryCode);
                    resultData.put(Character.region, readRegion);
                    resultData.put(Character.playerId, readPlayerId);
                    resultData.put(Character.worldId, readWorldId);
                    resultData.put(Character.representative, readRepresentative);
                    resultData.put(Character.profileName, readProfileName);
                    resultData.put(Character.greeting, readGreeting);
                    resultData.put(Character.lv, readLv);
                    resultData.put(Character.characterId, readCharacterId);
                    resultData.put(Character.profileSeq, readProfileSeq);
                    resultData.put(Character.profileId, readProfileId);
                    resultData.put(Character.extraInfo, readExtraInfo);
                    resultData.put(Character.profileImgURL, readProfileImgURL);
                    resultData.put(Character.accessTime, readAccessTime);
                    resultData.put(Character.gameAccessUtcTimeStamp, readGameAccessUtcTimeStamp);
                    resultData.put(Character.pCreateUtcTimeStamp, readPCreateUtcTimeStamp);
                    resultData.put(Character.pModifyUtcTimeStamp, readPModifyUtcTimeStamp);
                    resultData.put(Character.createUtcTimeStamp, readCreateUtcTimeStamp);
                    resultData.put(Character.modifyUtcTimeStamp, readModifyUtcTimeStamp);
                    resultData.put(Character.syncTime, readSyncTime);

                    // parse the guild summary JSON into a map
                    if (!TextUtils.isEmpty(readGuildSummary)) {
                        // Only a non-empty stored string is parsed. Rows whose summary was stored
                        // as "" end up with no guildSummary key at all.
                        try {
                            Map<String, Object> guildSummary = new HashMap<>();
                            // The JSONObject constructor throws JSONException when the text is not
                            // a JSON object, for example an array or plain text.
                            JSONObject jsonObject = new JSONObject(readGuildSummary);

                            Iterator<String> keys = jsonObject.keys();

                            while(keys.hasNext()) {
                                String key = keys.next();

                                // Values keep their org.json types, so nested objects and arrays
                                // arrive as JSONObject and JSONArray and JSON null as
                                // JSONObject.NULL. They are not turned into maps or lists.
                                guildSummary.put(key, jsonObject.get(key));
                            }

                            // The text "{}" parses but adds nothing, so the key is left out in the
                            // same way as for an empty string.
                            if (!guildSummary.isEmpty()) {
                                resultData.put(Character.guildSummary, guildSummary);
                            }
                        } catch (JSONException e) {
                            // A parse failure is printed and swallowed. The row is still returned,
                            // just without guildSummary.
                            e.printStackTrace();
                        }
                    }

                    resultList.add(resultData);
                }
                cursor.close();

                Map<String, Object> resultMap = new HashMap<>();
                // The list is put in even when empty, so callers can always read "resultData" as a
                // list here.
                resultMap.put("resultData", resultList);

                listener.onResult(resultMap);
            }
        };

        executorService.execute(task);

        return 1;
    }

    /**
     * Creates and versions the database file that the outer class reads and writes. It holds the
     * four CREATE TABLE statements and matching DROP statements, built from the column constants
     * of the nested interfaces.
     */
    public static class SQLiteHelper extends SQLiteOpenHelper {
        /**
         * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the next
         * open. Both drop every table, so any bump wipes all stored data.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "profile.character.db";

        /**
         * Column order follows the format arguments one for one. Adding a column means adding both
         * a "%s type" fragment and its constant in the same position, or String.format shifts the
         * names.
         */
        private final String SQL_CHARACTER_CREATE_ENTRIES =
            String.format("CREATE TABLE %s (" +
                            "%s TEXT PRIMARY KEY," + // constraint - playerId + "_" + characterId
                            "%s TEXT," + // joinedCountryCode
                            "%s TEXT," + // region
                            "%s TEXT," + // playerId
                            "%s TEXT," + // worldId
                            "%s TEXT," + // representative
                            "%s TEXT," + // profileName
                            "%s TEXT," + // greeting
                            "%s INTEGER," + // lv
                            "%s TEXT," + // characterId
                            "%s TEXT," + // profileSeq
                            "%s TEXT," + // profileId
                            "%s TEXT," + // extraInfo
                            "%s TEXT," + // profileImgURL
                            "%s INTEGER," + // accessTime
                            "%s INTEGER," + // gameAccessUtcTimeStamp
                            "%s INTEGER," + // pCreateUtcTimeStamp
                            "%s INTEGER," + // pModifyUtcTimeStamp
                            "%s INTEGER," + // createUtcTimeStamp
                            "%s INTEGER," + // modifyUtcTimeStamp
                            "%s INTEGER," + // syncTime
                            "%s TEXT)", // guildSummary - JSON string
                    Character.TABLE_NAME, Character.id
                    , Character.joinedCountryCode
                    , Character.region
                    , Character.playerId
                    , Character.worldId
                    , Character.representative
                    , Character.profileName
                    , Character.greeting
                    , Character.lv
                    , Character.characterId
                    , Character.profileSeq
                    , Character.profileId
                    , Character.extraInfo
                    , Character.profileImgURL
                    , Character.accessTime
                    , Character.gameAccessUtcTimeStamp
                    , Character.pCreateUtcTimeStamp
                    , Character.pModifyUtcTimeStamp
                    , Character.createUtcTimeStamp
                    , Character.modifyUtcTimeStamp
                    , Character.syncTime
                    , Character.guildSummary
            );

        /**
         * IF EXISTS lets the drop run even when the table was never created.
         */
        private final String SQL_CHARACTER_DELETE_ENTRIES = String.format("DROP TABLE IF EXISTS %s", Character.TABLE_NAME);

        /**
         * The id column is the primary key, which is what makes a repeat insertGuild for the same
         * guild and world fail with -1.
         */
        private final String SQL_GUILD_CREATE_ENTRIES =
                String.format("CREATE TABLE %s (" +
                                "%s TEXT PRIMARY KEY," + // id - guildId + "_" + worldId
                                "%s TEXT," + // worldId
                                "%s TEXT," + // name
                                "%s TEXT," + // guildId
                                "%s TEXT," + // markUrl
                                "%s TEXT," + // note
                                "%s INTEGER," + // lv
                                "%s INTEGER," + // createUtcTimestamp
                                "%s INTEGER," + // modifyUtcTimestamp
                                "%s INTEGER," + // limit
                                "%s INTEGER," + // count
                                "%s TEXT," + // region
                                "%s INTEGER," + // syncTime
                                "%s TEXT)", // extraInfo
                        Guild.TABLE_NAME, Guild.id
                        , Guild.worldId
                        , Guild.name
                        , Guild.guildId
                        , Guild.markUrl
                        , Guild.note
                        , Guild.lv
                        , Guild.createUtcTimestamp
                        , Guild.modifyUtcTimestamp
                        , Guild.limit
                        , Guild.count
                        , Guild.region
                        , Guild.syncTime
                        , Guild.extraInfo
                );

        private final String SQL_GUILD_DELETE_ENTRIES = String.format("DROP TABLE IF EXISTS %s", Guild.TABLE_NAME);

        /**
         * Only id is unique. Several members can share guildId and worldId, which is what
         * getGuildMembers and deleteGuildMembers filter on.
         */
        private final String SQL_GUILD_MEMBER_CREATE_ENTRIES =
                String.format("CREATE TABLE %s (" +
                                "%s TEXT PRIMARY KEY, " + // constraint - guild id + "_" + playerId (+ "_" + characterId)
                                "%s TEXT, " + // guildId
                                "%s TEXT," + // worldId
                                "%s TEXT," + // playerId
                                "%s TEXT," + // profileId
                                "%s TEXT," + // representative
                                "%s TEXT," + // profileName
                                "%s TEXT," + // characterId
                                "%s TEXT," + // authority
                                "%s TEXT," + // greeting
                                "%s TEXT," + // extraInfo
                                "%s INTEGER," + // createUtcTimestamp
                                "%s INTEGER," + // modifyUtcTimestamp
                                "%s INTEGER," + // gameAccessUtcTimeStamp
                                "%s INTEGER," + // accessTime
                                "%s INTEGER," + // syncTime
                                "%s INTEGER," + // status
                                "%s INTEGER)", // lv
                        GuildMember.TABLE_NAME, GuildMember.id
                        , GuildMember.guildId
                        , GuildMember.worldId
                        , GuildMember.playerId
                        , GuildMember.profileId
                        , GuildMember.representative
                        , GuildMember.profileName
                        , GuildMember.characterId
                        , GuildMember.authority
                        , GuildMember.greeting
                        , GuildMember.extraInfo
                        , GuildMember.createUtcTimestamp
                        , GuildMember.modifyUtcTimestamp
                        , GuildMember.gameAccessUtcTimeStamp
                        , GuildMember.accessTime
                        , GuildMember.syncTime
                        , GuildMember.status
                        , GuildMember.lv
                );

        private final String SQL_GUILD_DELETE_MEMBER_ENTRIES = String.format("DROP TABLE IF EXISTS %s", GuildMember.TABLE_NAME);

        /**
         * extraInfo is plain TEXT; nothing here parses or checks it as JSON.
         */
        private final String SQL_EXTRAKV_CREATE_ENTRIES =
                String.format("CREATE TABLE %s (" +
                                "%s TEXT PRIMARY KEY," + // id - extraKey_worldId (primary key)
                                "%s TEXT," + // world id
                                "%s TEXT," + // extra key
                                "%s TEXT," + // extra json data
                                "%s INTEGER)", // sync time
                        ExtraKV.TABLE_NAME, ExtraKV.id
                        , ExtraKV.worldId
                        , ExtraKV.extraKey
                        , ExtraKV.extraInfo
                        , ExtraKV.syncTime
                );
        private final String SQL_EXTRAKV_DELETE_ENTRIES = String.format("DROP TABLE IF EXISTS %s", ExtraKV.TABLE_NAME);


        /**
         * Passing a null CursorFactory uses the default cursor type.
         */
        public SQLiteHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this only when the database file is first created. It also runs
         * after onUpgrade has dropped the tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CHARACTER_CREATE_ENTRIES);
            db.execSQL(SQL_GUILD_CREATE_ENTRIES);
            db.execSQL(SQL_GUILD_MEMBER_CREATE_ENTRIES);
            db.execSQL(SQL_EXTRAKV_CREATE_ENTRIES);
        }

        /**
         * Drops all four tables and recreates them empty, so no rows survive a version change in
         * either direction.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_CHARACTER_DELETE_ENTRIES);
            db.execSQL(SQL_GUILD_DELETE_ENTRIES);
            db.execSQL(SQL_GUILD_DELETE_MEMBER_ENTRIES);
            db.execSQL(SQL_EXTRAKV_DELETE_ENTRIES);
            onCreate(db);
        }

        /**
         * Routes version decreases through the same drop-and-recreate path instead of
         * SQLiteOpenHelper's default, which throws on a downgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }
}
