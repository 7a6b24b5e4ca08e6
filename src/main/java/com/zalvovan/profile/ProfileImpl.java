/*
 * Profile plug-in singleton that sets the active character ID, reads and writes player tags
 * through a gateway, and fetches character, guild, guild-member and extra key-value profile data
 * from a profile API or from a local store. Callers go through execute, which checks a parameter
 * map and returns 1 once the work has started, or a negative ErrorCode at once. Later it reports
 * the outcome to the registered ProfileListener on the main thread, under the same action number.
 * Network successes are parsed into plain maps, handed to the listener and copied into
 * ProfileDataHelper by get-then-insert-or-update steps, while a cache flag reads that store
 * instead of the network. The store exists only after onCreatedSession, and session callbacks also
 * clear the character ID.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import net.zalvovan.Configuration;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import net.zalvovan.impl.ConfigurationImpl;
import net.zalvovan.impl.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IRequest, so the host drives it through execute and through the session and activity
 * callbacks at the end. Because the constructor is private, the one instance from getInstance
 * holds the listener, the data helper and the character ID for the whole process.
 */
public class ProfileImpl implements IRequest {

    /**
     * Default gateway paths, used when the session supplies no "profileGetTagPath" or
     * "profileSetTagPath". They already start with a slash and are joined after another "/", so
     * the doubled slash is left for normalizeUrl to collapse.
     */
    private static final String API_PATH_GET_TAG = "/tag/get";
    private static final String API_PATH_SET_TAG = "/tag/client/set";
    private static final String TAG = ProfileImpl.class.getName();
    /**
     * Servers report success with errorCode 0. Responses read it with optInt(..., -1), so a body
     * without an errorCode field is treated as a server error rather than as success.
     */
    private final int ERROR_CODE_SUCCESS = 0;
    /**
     * The same character ID is stored under two different key names, one in the network extension
     * cache and one in the log extension cache. setCharacterID and removeCharacterID must always
     * touch both keys.
     */
    private final String NETWORK_CHARACTER_ID_KEY = "NMCharacterID";
    private final String LOG_CHARACTER_ID_KEY = "I_NMCharacterID";
    /**
     * Validation patterns for execute parameters, checked with Pattern.matches against the whole
     * string. A player ID must be exactly 32 digits or uppercase letters, so a lowercase hex ID of
     * the same length fails. These fields are public and not final, and isValid lets any value
     * pass when a pattern is empty or does not compile.
     */
    public static String PLAYER_ID_PATTERN = "^[0-9A-Z]{32}$";
    /**
     * Character IDs are 1 to 50 lowercase letters, digits, hyphens or underscores. Guild IDs
     * follow the same set but allow up to 60 characters.
     */
    public static String CHARACTER_ID_PATTERN = "^[0-9a-z-_]{1,50}$";
    public static String GUILD_ID_PATTERN = "^[0-9a-z-_]{1,60}$";
    /**
     * Each character of an extra key must be a lowercase letter, a digit, an underscore or a
     * non-word character (\W), and there must be at least one. Uppercase letters are rejected,
     * while spaces and punctuation pass, so "Score" fails and "score total" matches.
     */
    public static String EXTRA_KEY_PATTERN = "^[0-9a-z_\\W]{1,}$";
    /**
     * Game codes are 3 to 20 ASCII letters of either case or digits. World IDs below are 1 to 10
     * lowercase letters or digits.
     */
    public static String GAME_CODE_PATTERN = "^[0-9a-zA-Z]{3,20}$";
    /**
     * The tag limit is checked by the length overload of isValid, not by a pattern. It applies
     * only on the execute path (action 3).
     */
    public static int TAG_MAX_LENGTH = 60;
    public static String WORLD_ID_PATTERN = "^[0-9a-z]{1,10}$";

    /**
     * Bound to the main looper, so every ProfileListener callback posted by responseExecute runs
     * on the main thread, whatever thread the network or store reply arrived on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until onCreatedSession builds it. Until then, saves are skipped with a warning
     * and cache reads answer with an empty map.
     */
    private ProfileDataHelper profileDataHelper;
    /**
     * The single registered receiver for execute results. It is read again inside the posted
     * runnable, so a listener removed after posting is not called.
     */
    private Profile.ProfileListener profileListener;
    /**
     * Last value passed to setCharacterID. Only onInitializedSession reads it, to decide whether
     * cached entries need clearing.
     */
    private String characterID;

    /**
     * Negative codes returned straight from execute, before any asynchronous work starts. For a
     * required key, the _IS_NULL code means the key is absent and _IS_INVALID means its value is
     * null or fails validation. For an optional key, absence means "use the default", and a null
     * value gives _IS_INVALID. _IS_NOT_STRING and _IS_NOT_BOOLEAN mean the value has the wrong
     * type.
     */
    interface ErrorCode {
        int GAME_TOKEN_IS_NULL_OR_EMPTY = -1;
        int MAP_IS_NULL = -2;
        int PLAYER_ID_IS_NULL = -3;
        int PLAYER_ID_IS_NOT_STRING = -4;
        int PLAYER_ID_IS_INVALID = -5;
        int GUILD_ID_IS_NULL = -6;
        int GUILD_ID_IS_NOT_STRING = -7;
        int GUILD_ID_IS_INVALID = -8;
        int EXTRA_KEY_IS_NULL = -9;
        int EXTRA_KEY_IS_NOT_STRING = -10;
        int EXTRA_KEY_IS_INVALID = -11;
        int GAME_CODE_IS_NULL = -12;
        int GAME_CODE_IS_NOT_STRING = -13;
        int GAME_CODE_IS_INVALID = -14;
        int CHARACTER_ID_IS_NULL = -15;
        int CHARACTER_ID_IS_NOT_STRING = -16;
        int CHARACTER_ID_IS_INVALID = -17;
        int WORLD_ID_IS_NULL = -18;
        int WORLD_ID_IS_NOT_STRING = -19;
        int WORLD_ID_IS_INVALID = -20;
        int CACHE_IS_NULL = -24;
        int CACHE_IS_NOT_BOOLEAN = -25;
        int CACHE_IS_INVALID = -26;
        int TAG_IS_NULL = -27;
        int TAG_IS_NOT_STRING = -28;
        int TAG_IS_INVALID = -29;
    }

    /**
     * Holder idiom: the JVM builds the instance once, when getInstance first touches this nested
     * class, so no locking is written here.
     */
    private static class ProfileImplHolder {
        static final ProfileImpl instance = new ProfileImpl();
    }

    public static ProfileImpl getInstance() {
        return ProfileImplHolder.instance;
    }

    private ProfileImpl() {
        Log.i(TAG, "[Plug-in Version] Profile : 4.10.0.1.1");
    }

    /**
     * Removes the character ID from both extension caches. It is used when the ID is cleared and
     * on session initialization.
     */
    private void removeCharacterID() {
        NetworkExtensionCache.getInstance().remove(NETWORK_CHARACTER_ID_KEY);
        LogExtensionCache.getInstance().remove(LOG_CHARACTER_ID_KEY);
    }

    /**
     * Returns true when the whole value matches the regex. An empty pattern, or one that throws
     * PatternSyntaxException, makes the check pass rather than fail. The value must be non-null,
     * because Pattern.matches would throw on null; every caller rejects null values before it gets
     * here.
     */
    private boolean isValid(String value, String pattern) {
        com.zalvovan.Log.v(TAG, "pattern : " + pattern);

        if (TextUtils.isEmpty(pattern)) {
            com.zalvovan.Log.v(TAG, "pattern is null or empty");
            return true;
        }

        try {
            return Pattern.matches(pattern, value);
        } catch (PatternSyntaxException e) {
            com.zalvovan.Log.v(TAG, "pattern syntax error");
            return true;
        }
    }

    /**
     * Length check for tags. Null or empty fails, and otherwise the value passes when its length
     * is at most the limit. With the limit of 60, a 60-character tag passes and a 61-character tag
     * fails.
     */
    private boolean isValid(String value, int length) {
        com.zalvovan.Log.v(TAG, "length : " + length);

        if (TextUtils.isEmpty(value)) {
            return false;
        }

        return (value.length() <= length);
    }

    /**
     * Stores the ID in the field and in both extension caches, so it travels with later network
     * requests and log entries. Passing null or "" clears all three; execute action 2 relies on
     * this.
     */
    public void setCharacterID(String characterID) {
        com.zalvovan.Log.v(TAG, "(before) CharacterID : " + this.characterID);
        this.characterID = characterID;
        com.zalvovan.Log.v(TAG, "(after) CharacterID : " + this.characterID);

        if (TextUtils.isEmpty(characterID)) {
            removeCharacterID();

        } else {
            NetworkExtensionCache.getInstance().put(NETWORK_CHARACTER_ID_KEY, characterID);
            LogExtensionCache.getInstance().put(LOG_CHARACTER_ID_KEY, characterID);
        }
    }

    /**
     * Prefers the session's "gatewayUrl_profile" value and falls back to the platform default only
     * when that value is null or empty.
     */
    private String getGatewayUrl() {
        String result = SessionImpl.getInstance().getUrl("gatewayUrl_profile");

        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        return PlatformDetails.INSTANCE.getGatewayUrl();
    }

    /**
     * Lets java.net.URI clean up the joined URL, which includes collapsing redundant slashes in
     * the path. For example, a gateway ending in /api joined with the default /tag/get path gives
     * /api//tag/get, which becomes /api/tag/get. If the string is not a valid URI, the stack trace
     * is printed and the unnormalized string is returned, so the request still goes out.
     */
    private String normalizeUrl(String url) {
        String result = url;
        try {
            URI uri = new URI(url);
            URI normalizeUri = uri.normalize();
            result = normalizeUri.toString();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a tag-set request and always ends by calling listener.onReceived exactly once per
     * response. The request carries the game code, the session token, the joined country code, the
     * player ID, the tag and the character ID. A null characterID comes from the account-level
     * setTag overload.
     */
    private void requestSetTag(String tag, String characterID, final Profile.SetTagListener listener) {
        SessionImpl session = SessionImpl.getInstance();

        String gatewayUrl = getGatewayUrl();
        String path = session.getUrl("profileSetTagPath");
        if (TextUtils.isEmpty(path)) {
            path = API_PATH_SET_TAG;
        }
        // Joining always inserts "/", so the path may start with a slash or not; normalizeUrl
        // removes the doubled slash.
        String url = gatewayUrl + "/" + path;
        url = normalizeUrl(url);

        ProfileNetwork.TagDetails tagDetails = new ProfileNetwork.TagDetails();
        tagDetails.appCode = Configuration.getGameCode();
        tagDetails.gameToken = session.getGameToken();
        tagDetails.joinedCountryCode = session.getJoinedCountryCode();
        tagDetails.playerId = session.getPlayerID();
        tagDetails.tagCode = tag;
        tagDetails.characterId = characterID;
        ProfileNetwork.setTag(url, tagDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                com.zalvovan.Log.v(TAG, "setTag response : " + resultData);

                // A transport failure's Result is passed through as it is. Only a transport
                // success is inspected further, and it can still become an error in two ways. An
                // errorCode other than 0, or a missing one defaulting to -1, gives result code
                // 65538 with the server's errorMessage. A body that is not JSON gives result code
                // 196613.
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(resultData);
                        int errorCode = json.optInt("errorCode", -1);
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            String errorMsg = "ZalvovanS.Tag Server error(" + errorCode + ") : " + json.optString("errorMessage");
                            com.zalvovan.Log.w(TAG, errorMsg);
                            result = new Result(65538, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }

                listener.onReceived(result);
            }
        });
    }

    /**
     * Account-level tag set. Problems are reported by calling the listener right away, on the
     * caller's thread, and no request is sent. An empty tag is checked before the token, so an
     * empty tag with no token reports code 196610. Unlike execute action 3, only emptiness is
     * checked here and TAG_MAX_LENGTH is not applied.
     */
    public void setTag(String tag, Profile.SetTagListener listener) {
        if (TextUtils.isEmpty(tag)) {
            String errorMsg = "'tag' is null or empty";
            com.zalvovan.Log.e(TAG, errorMsg);
            listener.onReceived(new Result(196610, errorMsg));
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            String errorMsg = "'gameToken' is null or empty";
            com.zalvovan.Log.e(TAG, errorMsg);
            listener.onReceived(new Result(196609, errorMsg));
            return;
        }

        // A null character ID marks the request as not tied to a character.
        requestSetTag(tag, null, listener);
    }

    /**
     * Character-level variant. Its checks run in this order: tag, then character ID, then game
     * token, and the first failure is the one reported. An empty tag and an empty character ID
     * both report code 196610, with different messages. The character ID is not checked against
     * CHARACTER_ID_PATTERN on this path.
     */
    public void setTag(String tag, String characterID, Profile.SetTagListener listener) {
        if (TextUtils.isEmpty(tag)) {
            String errorMsg = "'tag' is null or empty";
            com.zalvovan.Log.e(TAG, errorMsg);
            listener.onReceived(new Result(196610, errorMsg));
            return;
        }

        if (TextUtils.isEmpty(characterID)) {
            String errorMsg = "'characterID' is null or empty";
            com.zalvovan.Log.e(TAG, errorMsg);
            listener.onReceived(new Result(196610, errorMsg));
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            String errorMsg = "'gameToken' is null or empty";
            com.zalvovan.Log.e(TAG, errorMsg);
            listener.onReceived(new Result(196609, errorMsg));
            return;
        }

        requestSetTag(tag, characterID, listener);
    }

    /**
     * Fetches tag codes and always calls the listener with a non-null list, which is empty on any
     * failure. Unlike requestSetTag, the request body carries no game token or country code, only
     * the game code, the player ID and the optional character ID.
     */
    private void requestGetTag(String characterID, final Profile.RequestMyTagListener listener) {
        SessionImpl session = SessionImpl.getInstance();

        String gatewayUrl = getGatewayUrl();
        String path = session.getUrl("profileGetTagPath");
        if (TextUtils.isEmpty(path)) {
            path = API_PATH_GET_TAG;
        }
        String url = gatewayUrl + "/" + path;
        url = normalizeUrl(url);

        ProfileNetwork.TagDetails tagDetails = new ProfileNetwork.TagDetails();
        tagDetails.appCode = Configuration.getGameCode();
        tagDetails.playerId = session.getPlayerID();
        tagDetails.characterId = characterID;
        ProfileNetwork.getTag(url, tagDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                // Created before the success check, so every failure path still hands the listener
                // an empty list rather than null.
                List<String> tagCodes = new ArrayList<>();

                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(resultData);
                        int errorCode = json.optInt("errorCode", -1);
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            String errorMsg = "ZalvovanS.Tag Server error(" + errorCode + ") : " + json.optString("errorMessage");
                            com.zalvovan.Log.w(TAG, errorMsg);
                            result = new Result(65538, errorMsg);

                        } else {
                            // getJSONArray throws when resultData is missing or not an array,
                            // which ends in result code 196613. Because parsing stops at the first
                            // bad element, any tags added before it stay in the list delivered
                            // with the error result.
                            JSONArray resultDataArrayJson = json.getJSONArray("resultData");
                            for (int i = 0; i < resultDataArrayJson.length(); ++i) {
                                JSONObject resultDataJson = resultDataArrayJson.getJSONObject(i);
                                String tagCode = resultDataJson.optString("tagCode");
                                // optString returns "" for a missing tagCode, and those entries
                                // are dropped. With [{"tagCode":"a"},{}], the listener gets ["a"].
                                if (!TextUtils.isEmpty(tagCode)) {
                                    tagCodes.add(tagCode);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }

                listener.onReceived(result, tagCodes);
            }
        });
    }

    /**
     * Checks only the game token, then asks for account-level tags with a null character ID. On
     * failure the listener gets code 196609 together with a fresh empty list.
     */
    public void requestMyTag(Profile.RequestMyTagListener listener) {
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            String errorMsg = "'gameToken' is null or empty";
            com.zalvovan.Log.e(TAG, errorMsg);

            List<String> tagList = new ArrayList<>();
            listener.onReceived(new Result(196609, errorMsg), tagList);
            return;
        }

        requestGetTag(null, listener);
    }

    /**
     * The character ID is checked before the token, so a call with both missing reports code
     * 196610. The ID's format is not matched against CHARACTER_ID_PATTERN here.
     */
    public void requestMyTag(String characterID, Profile.RequestMyTagListener listener) {
        if (TextUtils.isEmpty(characterID)) {
            String errorMsg = "'characterID' is null or empty";
            com.zalvovan.Log.e(TAG, errorMsg);

            List<String> tagList = new ArrayList<>();
            listener.onReceived(new Result(196610, errorMsg), tagList);
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            String errorMsg = "'gameToken' is null or empty";
            com.zalvovan.Log.e(TAG, errorMsg);

            List<String> tagList = new ArrayList<>();
            listener.onReceived(new Result(196609, errorMsg), tagList);
            return;
        }

        requestGetTag(characterID, listener);
    }

    /**
     * A null listener is refused and returns false, leaving any current listener in place. A
     * non-null one replaces the previous listener, so only the latest receives results.
     */
    public boolean setProfileListener(Profile.ProfileListener listener) {
        if (listener == null) {
            return false;
        }

        profileListener = listener;
        com.zalvovan.Log.v(TAG, "ProfileListener was set : " + profileListener);
        return true;
    }

    /**
     * Returns false when no listener was set. Results that arrive while none is set are dropped by
     * responseExecute, not queued.
     */
    public boolean removeProfileListener() {
        if (profileListener == null) {
            return false;
        }

        profileListener = null;
        com.zalvovan.Log.v(TAG, "ProfileListener removed");
        return true;
    }

    /**
     * Safe lookup used before calls to the store. A missing key, a null value or a value that is
     * not a String all give "", so the store is queried with "" instead of null.
     */
    private String getStringFromMap(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return "";
        }

        try {
            return (String) value;
        } catch (ClassCastException e) {
            return "";
        }
    }

    /**
     * Upserts one extra key-value record locally, keyed by extraKey and worldId. A record whose
     * map has no worldId is looked up with "". Nothing is reported back; each step only logs the
     * store's reply.
     */
    private void saveExtraKV(final Map<String, Object> extraKV) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String extraKey = getStringFromMap(extraKV, "extraKey");
        String worldId = getStringFromMap(extraKV, "worldId");

        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "getExtraKV : " + map);

                // The helper's reply is taken to mean the record exists when it carries a
                // "resultData" key, and then the record is updated; otherwise a new record is
                // inserted. Between the lookup and the write, another save of the same key could
                // run, since nothing serializes them here.
                if (map.containsKey("resultData")) {
                    profileDataHelper.updateExtraKV(extraKV, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "updateExtraKV : " + map);
                        }
                    });

                } else {
                    profileDataHelper.insertExtraKV(extraKV, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "insertExtraKV : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Saves the guild row and then, when the parsed map has members, replaces the stored member
     * list. The two writes are started one after the other, but nothing here orders their
     * completion against each other.
     */
    private void saveGuildMembers(Map<String, Object> map) {
        saveGuildDetails(map);

        if (map.containsKey("members")) {
            String guildId = getStringFromMap(map, "guildId");
            String worldId = getStringFromMap(map, "worldId");
            // Unchecked cast. On the network path the value is the List<Map> built by
            // parseGuildMembers, so the element type matches.
            List<Map<String, Object>> members = (List<Map<String, Object>>) map.get("members");

            saveGuildMembersInternal(guildId, worldId, members);
        }
    }

    /**
     * Replaces all stored members of the guild in the given world. If the helper is missing,
     * nothing is deleted or inserted.
     */
    private void saveGuildMembersInternal(final String guildId, final String worldId, final List<Map<String, Object>> members) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        // The inserts are started only inside the delete callback, so old rows are gone before new
        // ones go in. With an empty member list, the guild's members are simply cleared. Each
        // insert runs on its own, and a failed one is only logged.
        profileDataHelper.deleteGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "deleteGuildMembers : " + map);

                for (Map<String, Object> member : members) {
                    profileDataHelper.insertGuildMembers(guildId, worldId, member, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "insertGuildMembers : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Upserts the guild row by guildId and worldId, with the same existence test as saveExtraKV: a
     * reply holding "resultData" leads to an update, anything else to an insert.
     */
    private void saveGuildDetails(final Map<String, Object> guild) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String guildId = getStringFromMap(guild, "guildId");
        String worldId = getStringFromMap(guild, "worldId");
        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "getGuild : " + map);

                if (map.containsKey("resultData")) {
                    profileDataHelper.updateGuild(guild, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "updateGuild : " + map);
                        }
                    });

                } else {
                    profileDataHelper.insertGuild(guild, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "insertGuild : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes each parsed character to the local store. It changes the maps it is given, so callers
     * pass copies, as requestProfileDetails does. An empty list returns before any store call.
     */
    private void saveCharacterDetails(List<Map<String, Object>> list) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        if (list.size() == 0) {
            return;
        }

        for (final Map<String, Object> profile : list) {
            // The nested guild summary map is flattened into a JSON string before storage. For
            // example, {guildId=g1, guildName=Alpha} becomes {"guildId":"g1","guildName":"Alpha"}.
            // The entry is replaced only in this map, so the response map keeps the original
            // nested Map. If a put fails, the summary is dropped from the saved row instead.
            if (profile.containsKey("guildSummary")) {
                Map<String, String> guildSmmary = (Map<String, String>) profile.get("guildSummary");
                JSONObject json = new JSONObject();
                try {
                    for (Map.Entry<String, String> entry : guildSmmary.entrySet()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                    profile.put("guildSummary", json.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    profile.remove("guildSummary");
                }
            }

            final String playerId = getStringFromMap(profile, "playerId");
            final String characterId = getStringFromMap(profile, "characterId");
            // Each character gets its own asynchronous lookup by playerId and characterId, so the
            // writes for different characters can finish in any order.
            profileDataHelper.getCharacter(playerId, characterId, new ProfileDataHelper.ProfileDataHelperListener() {
                @Override
                public void onResult(final Map<String, Object> map) {
                    com.zalvovan.Log.v(TAG, "get : " + map);

                    // Unlike the guild and extra-value saves, this branch also looks at the list
                    // inside resultData. An empty list means no stored row, so the character is
                    // inserted; a non-empty list means it is updated; a missing resultData key
                    // also leads to an insert.
                    if (map.containsKey("resultData")) {
                        if (((List) map.get("resultData")).size() == 0) {
                            profileDataHelper.insertCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                                @Override
                                public void onResult(Map<String, Object> map) {
                                    com.zalvovan.Log.v(TAG, "insert : " + map);
                                }
                            });

                        } else {
                            profileDataHelper.updateCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                                @Override
                                public void onResult(Map<String, Object> map) {
                                    com.zalvovan.Log.v(TAG, "update : " + map);
                                }
                            });
                        }

                    } else {
                        profileDataHelper.insertCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                            @Override
                            public void onResult(Map<String, Object> map) {
                                com.zalvovan.Log.v(TAG, "insert : " + map);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Cache read for action 5. The helper's reply map is forwarded to the listener as it is.
     * Without a helper, the listener still gets an answer: an empty map, with no "result" key.
     */
    private void getProfileDetailsFromSQLite(final String playerId, final String characterId) {
        if (profileDataHelper == null) {
            responseExecute(5, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getCharacter(playerId, characterId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "get : " + map);

                responseExecute(5, map);
            }
        });
    }

    /**
     * Cache read for action 7. It first fetches the stored guild and, only if that reply has
     * resultData, fetches its members and merges them in. If the guild is not stored, the guild
     * reply is forwarded without member data.
     */
    private void getGuildMembersFromSQLite(final String guildId, final String worldId) {
        if (profileDataHelper == null) {
            responseExecute(7, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(final Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "getGuild : " + map);

                if (map.containsKey("resultData")) {
                    profileDataHelper.getGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map2) {
                            com.zalvovan.Log.v(TAG, "getGuildMembers : " + map2);

                            // Adds the member list to the guild map inside the first reply, then
                            // sends that outer reply, so the listener sees resultData holding both
                            // the guild fields and "members". If the members reply has no
                            // "members" key, the value stored is null. The cast assumes the helper
                            // returns resultData as a Map for guild lookups.
                            Map<String, Object> guild = (Map<String, Object>) map.get("resultData");
                            guild.put("members", map2.get("members"));
                            responseExecute(7, map);
                        }
                    });
                } else {
                    responseExecute(7, map);
                }
            }
        });
    }

    /**
     * Cache read for action 6. The stored guild reply goes straight to the listener, or an empty
     * map goes if no helper exists yet.
     */
    private void getGuildDetailsFromSQLite(String guildId, String worldId) {
        if (profileDataHelper == null) {
            responseExecute(6, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "get : " + map);

                responseExecute(6, map);
            }
        });
    }

    /**
     * Cache read for action 8. It works like the guild read, keyed by extraKey and worldId; a null
     * worldId is passed through here unchanged.
     */
    private void getExtraKVFromSQLite(String extraKey, String worldId) {
        if (profileDataHelper == null) {
            responseExecute(8, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "get : " + map);

                responseExecute(8, map);
            }
        });
    }

    /**
     * Action 5. It checks the parameters in a fixed order and returns the first error code. For
     * example, {"playerId": 12} fails the String cast and returns -4, while {} returns -3. Once
     * the checks pass, it returns 1, and the outcome, including a missing API URL or a network
     * failure, arrives later through responseExecute with action 5.
     */
    private int requestProfileDetails(Map<String, Object> paramsMap) {
        if (paramsMap == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        if (!paramsMap.containsKey("playerId")) {
            return ErrorCode.PLAYER_ID_IS_NULL;
        }

        String playerId;
        Object playerIdObj = paramsMap.get("playerId");
        // A playerId key that is present with a null value is reported as INVALID, not NULL,
        // because NULL is reserved for a missing key.
        if (playerIdObj == null) {
            return ErrorCode.PLAYER_ID_IS_INVALID;
        }

        try {
            playerId = (String) playerIdObj;

        } catch (ClassCastException e) {
            com.zalvovan.Log.w(TAG, "playerId is not String");
            return ErrorCode.PLAYER_ID_IS_NOT_STRING;
        }

        if (!isValid(playerId, PLAYER_ID_PATTERN)) {
            return ErrorCode.PLAYER_ID_IS_INVALID;
        }

        String characterId = null;
        if (paramsMap.containsKey("characterId")) {
            Object characterIdObj = paramsMap.get("characterId");
            if (characterIdObj == null) {
                return ErrorCode.CHARACTER_ID_IS_INVALID;
            }

            try {
                characterId = (String) characterIdObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "characterId is not String");
                return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
            }

            if (!isValid(characterId, CHARACTER_ID_PATTERN)) {
                return ErrorCode.CHARACTER_ID_IS_INVALID;
            }
        }

        // cache defaults to false. A present value must be a Boolean: the cast unboxes it, so the
        // string "true" throws ClassCastException and returns -25, and a null value returns -26.
        boolean cache = false;
        if (paramsMap.containsKey("cache")) {
            Object cacheObj = paramsMap.get("cache");
            if (cacheObj == null) {
                return ErrorCode.CACHE_IS_INVALID;
            }

            try {
                cache = (boolean) cacheObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "cache is not boolean");
                return ErrorCode.CACHE_IS_NOT_BOOLEAN;
            }
        }

        String gameCode = null;
        if (paramsMap.containsKey("gameCode")) {
            Object gameCodeObj = paramsMap.get("gameCode");
            if (gameCodeObj == null) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }

            try {
                gameCode = (String) gameCodeObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "gameCode is not String");
                return ErrorCode.GAME_CODE_IS_NOT_STRING;
            }

            if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }
        }

        String worldId = null;
        if (paramsMap.containsKey("worldId")) {
            Object worldIdObj = paramsMap.get("worldId");
            if (worldIdObj == null) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }

            try {
                worldId = (String) worldIdObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "worldId is not String");
                return ErrorCode.WORLD_ID_IS_NOT_STRING;
            }

            if (!isValid(worldId, WORLD_ID_PATTERN)) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }
        }

        // With cache set, only the local store is read and no request is sent, so gameCode and
        // worldId, though validated, do not affect the lookup.
        if (cache) {
            getProfileDetailsFromSQLite(playerId, characterId);
            return 1;
        }

        // A missing profile_api_url is reported through the listener with code 65538, yet execute
        // still returns 1, so callers must watch the callback for this failure.
        String url = getProfileUrl();
        if (TextUtils.isEmpty(url)) {
            Result result = new Result(65538, "profile_api_url was not found.");
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            responseExecute(5, map);
            return 1;
        }

        ProfileNetwork.CharacterDetails characterDetails = new ProfileNetwork.CharacterDetails();
        // An explicit gameCode overrides the configured one. worldId and characterId are set only
        // when they were supplied, so the server receives no value for an omitted filter.
        if (gameCode != null) {
            characterDetails.gameCode = gameCode;
        } else {
            characterDetails.gameCode = Configuration.getGameCode();
        }
        characterDetails.playerId = playerId;
        if (worldId != null) {
            characterDetails.worldId = worldId;
        }
        if (characterId != null) {
            characterDetails.characterId = characterId;
        }
        ProfileNetwork.requestCharacterDetails(url, characterDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(resultData);

                        // The listener map always holds "result". It also holds "errorCode" after
                        // a server-side error, and "resultData" only when the server returned a
                        // resultData array.
                        int errorCode = json.optInt("errorCode", -1);
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            result = new Result(65538, "profile server error return");
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", result);
                            map.put("errorCode", errorCode);
                            responseExecute(5, map);

                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", result);

                            // optJSONArray returns null when resultData is absent or not an array.
                            // In that case the success reply carries only "result", and nothing is
                            // saved locally.
                            JSONArray resultDataJson = json.optJSONArray("resultData");
                            if (resultDataJson != null) {
                                List<Map<String, Object>> resultDataList = new ArrayList<>();
                                for (int i = 0; i < resultDataJson.length(); ++i) {
                                    Map<String, Object> resultDataMap = new HashMap<>();
                                    JSONObject resultDataChild = resultDataJson.getJSONObject(i);
                                    parseCharacter(resultDataChild, resultDataMap);
                                    resultDataList.add(resultDataMap);
                                }
                                map.put("resultData", resultDataList);

                                // Each character map is shallow-copied before saving, because
                                // saveCharacterDetails replaces guildSummary with a JSON string.
                                // Without the copies, the listener would receive strings instead
                                // of nested maps.
                                List<Map<String, Object>> characterList = new ArrayList<>();
                                for (Map<String, Object> m : resultDataList) {
                                    characterList.add(new HashMap<String, Object>(m));
                                }
                                saveCharacterDetails(characterList);
                            }

                            responseExecute(5, map);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        result = new Result(196613, e.getMessage());
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        responseExecute(5, map);
                    }

                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    responseExecute(5, map);
                }
            }
        });

        // Returning 1 only means the request was started. The listener is called on every later
        // path, whether from the store, the URL check, the network or the parse.
        return 1;
    }

    /**
     * Action 6. It checks the parameters like action 5, but with guildId as the required key. A
     * missing guildId returns -6, a null one -8, and a non-String one -7. Its result is a single
     * guild map rather than a list.
     */
    private int requestGuildDetails(Map<String, Object> paramsMap) {
        if (paramsMap == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        if (!paramsMap.containsKey("guildId")) {
            return ErrorCode.GUILD_ID_IS_NULL;
        }

        String guildId;
        Object guildIdObj = paramsMap.get("guildId");
        if (guildIdObj == null) {
            return ErrorCode.GUILD_ID_IS_INVALID;
        }

        try {
            guildId = (String) guildIdObj;

        } catch (ClassCastException e) {
            com.zalvovan.Log.w(TAG, "guildId is not String");
            return ErrorCode.GUILD_ID_IS_NOT_STRING;
        }

        if (!isValid(guildId, GUILD_ID_PATTERN)) {
            return ErrorCode.GUILD_ID_IS_INVALID;
        }

        String worldId = null;
        if (paramsMap.containsKey("worldId")) {
            Object worldIdObj = paramsMap.get("worldId");
            if (worldIdObj == null) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }

            try {
                worldId = (String) worldIdObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "worldId is not String");
                return ErrorCode.WORLD_ID_IS_NOT_STRING;
            }

            if (!isValid(worldId, WORLD_ID_PATTERN)) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }
        }

        boolean cache = false;
        if (paramsMap.containsKey("cache")) {
            Object cacheObj = paramsMap.get("cache");
            if (cacheObj == null) {
                return ErrorCode.CACHE_IS_INVALID;
            }

            try {
                cache = (boolean) cacheObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "cache is not boolean");
                return ErrorCode.CACHE_IS_NOT_BOOLEAN;
            }
        }

        String gameCode = null;
        if (paramsMap.containsKey("gameCode")) {
            Object gameCodeObj = paramsMap.get("gameCode");
            if (gameCodeObj == null) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }

            try {
                gameCode = (String) gameCodeObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "gameCode is not String");
                return ErrorCode.GAME_CODE_IS_NOT_STRING;
            }

            if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }
        }

        if (cache) {
            getGuildDetailsFromSQLite(guildId, worldId);
            return 1;
        }

        String url = getProfileUrl();
        if (TextUtils.isEmpty(url)) {
            Result result = new Result(65538, "profile_api_url was not found.");
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            responseExecute(6, map);
            return 1;
        }

        ProfileNetwork.GuildDetails guildDetail = new ProfileNetwork.GuildDetails();
        if (gameCode != null) {
            guildDetail.gameCode = gameCode;
        } else {
            guildDetail.gameCode = Configuration.getGameCode();
        }
        guildDetail.guildId = guildId;
        // After validation, worldId is either null or a pattern match, so this emptiness test only
        // leaves the field unset when no worldId was given.
        if (!TextUtils.isEmpty(worldId)) {
            guildDetail.worldId = worldId;
        }
        ProfileNetwork.requestGuildDetails(url, guildDetail, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(resultData);

                        int errorCode = json.optInt("errorCode", -1);
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            result = new Result(65538, "profile server error return");
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", result);
                            map.put("errorCode", errorCode);
                            responseExecute(6, map);

                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", result);

                            // Here resultData is expected as a JSON object. If it is missing or
                            // has another type, the reply carries only "result" and nothing is
                            // stored.
                            JSONObject resultDataJson = json.optJSONObject("resultData");
                            if (resultDataJson != null) {
                                Map<String, Object> resultDataMap = new HashMap<>();
                                parseGuild(resultDataJson, resultDataMap);
                                map.put("resultData", resultDataMap);
                                // A copy goes to storage, so the map handed to the listener is not
                                // the same object the store receives.
                                saveGuildDetails(new HashMap<>(resultDataMap));
                            }
                            responseExecute(6, map);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        result = new Result(196613, e.getMessage());
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        responseExecute(6, map);
                    }

                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    responseExecute(6, map);
                }
            }
        });

        return 1;
    }

    /**
     * Action 7. Its checks are the same as action 6, but the request targets guild members and the
     * parsed result includes a "members" list. Cache mode reads the guild and its members from the
     * local store.
     */
    private int requestGuildMembersDetails(Map<String, Object> paramsMap) {
        if (paramsMap == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        if (!paramsMap.containsKey("guildId")) {
            return ErrorCode.GUILD_ID_IS_NULL;
        }

        String guildId;
        Object guildIdObj = paramsMap.get("guildId");
        if (guildIdObj == null) {
            return ErrorCode.GUILD_ID_IS_INVALID;
        }

        try {
            guildId = (String) guildIdObj;

        } catch (ClassCastException e) {
            com.zalvovan.Log.w(TAG, "guildId is not String");
            return ErrorCode.GUILD_ID_IS_NOT_STRING;
        }

        if (!isValid(guildId, GUILD_ID_PATTERN)) {
            return ErrorCode.GUILD_ID_IS_INVALID;
        }

        String worldId = null;
        if (paramsMap.containsKey("worldId")) {
            Object worldIdObj = paramsMap.get("worldId");
            if (worldIdObj == null) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }

            try {
                worldId = (String) worldIdObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "worldId is not String");
                return ErrorCode.WORLD_ID_IS_NOT_STRING;
            }

            if (!isValid(worldId, WORLD_ID_PATTERN)) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }
        }

        boolean cache = false;
        if (paramsMap.containsKey("cache")) {
            Object cacheObj = paramsMap.get("cache");
            if (cacheObj == null) {
                return ErrorCode.CACHE_IS_INVALID;
            }

            try {
                // Boxed Boolean cast; it behaves the same as the primitive cast in actions 5 and
                // 6, so a non-Boolean gives -25.
                cache = (Boolean) cacheObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "cache is not boolean");
                return ErrorCode.CACHE_IS_NOT_BOOLEAN;
            }
        }

        String gameCode = null;
        if (paramsMap.containsKey("gameCode")) {
            Object gameCodeObj = paramsMap.get("gameCode");
            if (gameCodeObj == null) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }

            try {
                gameCode = (String) gameCodeObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "gameCode is not String");
                return ErrorCode.GAME_CODE_IS_NOT_STRING;
            }

            if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }
        }

        if (cache) {
            getGuildMembersFromSQLite(guildId, worldId);
            return 1;
        }

        String url = getProfileUrl();
        if (TextUtils.isEmpty(url)) {
            Result result = new Result(65538, "profile_api_url was not found.");
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            responseExecute(7, map);
            return 1;
        }

        ProfileNetwork.GuildDetails guildDetail = new ProfileNetwork.GuildDetails();
        if (gameCode != null) {
            guildDetail.gameCode = gameCode;
        } else {
            guildDetail.gameCode = Configuration.getGameCode();
        }
        guildDetail.guildId = guildId;
        if (!TextUtils.isEmpty(worldId)) {
            guildDetail.worldId = worldId;
        }
        ProfileNetwork.requestGuildMembersDetails(url, guildDetail, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(resultData);

                        int errorCode = json.optInt("errorCode", -1);
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            result = new Result(65538, "profile server error return");
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", result);
                            map.put("errorCode", errorCode);
                            responseExecute(7, map);

                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", result);

                            // The parsed guild map, with its members, is passed as a copy to
                            // saveGuildMembers, which saves the guild row and replaces the stored
                            // member rows.
                            JSONObject resultDataJson = json.optJSONObject("resultData");
                            if (resultDataJson != null) {
                                Map<String, Object> resultDataMap = new HashMap<>();
                                parseGuildMembers(resultDataJson, resultDataMap);
                                map.put("resultData", resultDataMap);
                                saveGuildMembers(new HashMap<>(resultDataMap));
                            }
                            responseExecute(7, map);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        result = new Result(196613, e.getMessage());
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        responseExecute(7, map);
                    }

                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    responseExecute(7, map);
                }
            }
        });

        return 1;
    }

    /**
     * Unlike the tag calls, profile reads take their URL only from the session, with no gateway
     * fallback, so a null or empty result is reported to the listener as code 65538.
     */
    private String getProfileUrl() {
        return SessionImpl.getInstance().getUrl("profile_api_url");
    }

    /**
     * Copies a fixed set of character fields from the server JSON into the map. Absent keys are
     * left out rather than set to null. A present key whose value cannot be read as the requested
     * type throws JSONException, which callers turn into code 196613.
     */
    private void parseCharacter(JSONObject resultDataJson, Map<String, Object> resultDataMap) throws JSONException {
        if (resultDataJson.has("joinedCountryCode")) {
            resultDataMap.put("joinedCountryCode", resultDataJson.getString("joinedCountryCode"));
        }

        if (resultDataJson.has("region")) {
            resultDataMap.put("region", resultDataJson.getString("region"));
        }

        if (resultDataJson.has("playerId")) {
            resultDataMap.put("playerId", resultDataJson.getString("playerId"));
        }

        if (resultDataJson.has("worldId")) {
            resultDataMap.put("worldId", resultDataJson.getString("worldId"));
        }

        if (resultDataJson.has("representative")) {
            resultDataMap.put("representative", resultDataJson.getString("representative"));
        }

        if (resultDataJson.has("profileName")) {
            resultDataMap.put("profileName", resultDataJson.getString("profileName"));
        }

        if (resultDataJson.has("greeting")) {
            resultDataMap.put("greeting", resultDataJson.getString("greeting"));
        }

        if (resultDataJson.has("lv")) {
            resultDataMap.put("lv", resultDataJson.getInt("lv"));
        }

        if (resultDataJson.has("characterId")) {
            resultDataMap.put("characterId", resultDataJson.getString("characterId"));
        }

        if (resultDataJson.has("profileSeq")) {
            resultDataMap.put("profileSeq", resultDataJson.getString("profileSeq"));
        }

        if (resultDataJson.has("profileId")) {
            resultDataMap.put("profileId", resultDataJson.getString("profileId"));
        }

        if (resultDataJson.has("extraInfo")) {
            resultDataMap.put("extraInfo", resultDataJson.getString("extraInfo"));
        }

        if (resultDataJson.has("profileImgURL")) {
            resultDataMap.put("profileImgURL", resultDataJson.getString("profileImgURL"));
        }

        // Times are read as long values. The key spellings used here, such as "createUtcTimeStamp"
        // with a capital S, differ from the guild and member parsers, and each is copied exactly
        // as named.
        if (resultDataJson.has("accessTime")) {
            resultDataMap.put("accessTime", resultDataJson.getLong("accessTime"));
        }

        if (resultDataJson.has("gameAccessUtcTimeStamp")) {
            resultDataMap.put("gameAccessUtcTimeStamp", resultDataJson.getLong("gameAccessUtcTimeStamp"));
        }

        if (resultDataJson.has("pCreateUtcTimeStamp")) {
            resultDataMap.put("pCreateUtcTimeStamp", resultDataJson.getLong("pCreateUtcTimeStamp"));
        }

        if (resultDataJson.has("pModifyUtcTimeStamp")) {
            resultDataMap.put("pModifyUtcTimeStamp", resultDataJson.getLong("pModifyUtcTimeStamp"));
        }

        if (resultDataJson.has("createUtcTimeStamp")) {
            resultDataMap.put("createUtcTimeStamp", resultDataJson.getLong("createUtcTimeStamp"));
        }

        if (resultDataJson.has("modifyUtcTimeStamp")) {
            resultDataMap.put("modifyUtcTimeStamp", resultDataJson.getLong("modifyUtcTimeStamp"));
        }

        if (resultDataJson.has("syncTime")) {
            resultDataMap.put("syncTime", resultDataJson.getLong("syncTime"));
        }

        // The guild summary is kept as a nested Map<String,String> holding at most guildId,
        // guildName and guildAuth. saveCharacterDetails later turns it into a JSON string for
        // storage.
        if (resultDataJson.has("guildSummary")) {
            JSONObject json = resultDataJson.getJSONObject("guildSummary");
            Map<String, String> guildSummalyMap = new HashMap<>();
            if (json.has("guildId")) {
                guildSummalyMap.put("guildId", json.getString("guildId"));
            }
            if (json.has("guildName")) {
                guildSummalyMap.put("guildName", json.getString("guildName"));
            }
            if (json.has("guildAuth")) {
                guildSummalyMap.put("guildAuth", json.getString("guildAuth"));
            }
            resultDataMap.put("guildSummary", guildSummalyMap);
        }
    }

    /**
     * Copies guild fields into the map. It is also the first step of parseGuildMembers, so a
     * members response yields the same guild keys plus "members".
     */
    private void parseGuild(JSONObject resultDataJson, Map<String, Object> resultDataMap) throws JSONException {
        if (resultDataJson.has("worldId")) {
            resultDataMap.put("worldId", resultDataJson.getString("worldId"));
        }

        if (resultDataJson.has("name")) {
            resultDataMap.put("name", resultDataJson.getString("name"));
        }

        if (resultDataJson.has("guildId")) {
            resultDataMap.put("guildId", resultDataJson.getString("guildId"));
        }

        if (resultDataJson.has("markUrl")) {
            resultDataMap.put("markUrl", resultDataJson.getString("markUrl"));
        }

        if (resultDataJson.has("note")) {
            resultDataMap.put("note", resultDataJson.getString("note"));
        }

        if (resultDataJson.has("lv")) {
            resultDataMap.put("lv", resultDataJson.getInt("lv"));
        }

        if (resultDataJson.has("limit")) {
            resultDataMap.put("limit", resultDataJson.getInt("limit"));
        }

        if (resultDataJson.has("count")) {
            resultDataMap.put("count", resultDataJson.getInt("count"));
        }

        // The guild keys spell the timestamp "createUtcTimestamp", with a lower-case s, unlike the
        // character keys.
        if (resultDataJson.has("createUtcTimestamp")) {
            resultDataMap.put("createUtcTimestamp", resultDataJson.getLong("createUtcTimestamp"));
        }

        if (resultDataJson.has("modifyUtcTimestamp")) {
            resultDataMap.put("modifyUtcTimestamp", resultDataJson.getLong("modifyUtcTimestamp"));
        }

        if (resultDataJson.has("region")) {
            resultDataMap.put("region", resultDataJson.getString("region"));
        }

        if (resultDataJson.has("syncTime")) {
            resultDataMap.put("syncTime", resultDataJson.getLong("syncTime"));
        }

        if (resultDataJson.has("extraInfo")) {
            resultDataMap.put("extraInfo", resultDataJson.getString("extraInfo"));
        }
    }

    /**
     * Member objects are parsed in server order into a list, which is stored under "members". If
     * the key is absent, the map has no "members" entry at all, and saveGuildMembers then skips
     * replacing the stored members.
     */
    private void parseGuildMembers(JSONObject resultDataJson, Map<String, Object> resultDataMap) throws JSONException {
        parseGuild(resultDataJson, resultDataMap);

        if (resultDataJson.has("members")) {
            JSONArray jsonArray = resultDataJson.getJSONArray("members");
            List<Map<String, Object>> memberList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject memberJson = jsonArray.getJSONObject(i);
                Map<String, Object> memberMap = new HashMap<>();
                parseMember(memberJson, memberMap);
                memberList.add(memberMap);
            }
            resultDataMap.put("members", memberList);
        }
    }

    /**
     * Copies member fields, including the integer "status" and "lv". Any other keys in the member
     * object are ignored.
     */
    private void parseMember(JSONObject memberJson, Map<String, Object> memberMap) throws JSONException {
        if (memberJson.has("playerId")) {
            memberMap.put("playerId", memberJson.getString("playerId"));
        }

        if (memberJson.has("profileId")) {
            memberMap.put("profileId", memberJson.getString("profileId"));
        }

        if (memberJson.has("representative")) {
            memberMap.put("representative", memberJson.getString("representative"));
        }

        if (memberJson.has("profileName")) {
            memberMap.put("profileName", memberJson.getString("profileName"));
        }

        if (memberJson.has("characterId")) {
            memberMap.put("characterId", memberJson.getString("characterId"));
        }

        if (memberJson.has("authority")) {
            memberMap.put("authority", memberJson.getString("authority"));
        }

        if (memberJson.has("greeting")) {
            memberMap.put("greeting", memberJson.getString("greeting"));
        }

        if (memberJson.has("extraInfo")) {
            memberMap.put("extraInfo", memberJson.getString("extraInfo"));
        }

        if (memberJson.has("createUtcTimestamp")) {
            memberMap.put("createUtcTimestamp", memberJson.getLong("createUtcTimestamp"));
        }

        if (memberJson.has("modifyUtcTimestamp")) {
            memberMap.put("modifyUtcTimestamp", memberJson.getLong("modifyUtcTimestamp"));
        }

        if (memberJson.has("gameAccessUtcTimeStamp")) {
            memberMap.put("gameAccessUtcTimeStamp", memberJson.getLong("gameAccessUtcTimeStamp"));
        }

        if (memberJson.has("accessTime")) {
            memberMap.put("accessTime", memberJson.getLong("accessTime"));
        }

        if (memberJson.has("syncTime")) {
            memberMap.put("syncTime", memberJson.getLong("syncTime"));
        }

        if (memberJson.has("status")) {
            memberMap.put("status", memberJson.getInt("status"));
        }

        if (memberJson.has("lv")) {
            memberMap.put("lv", memberJson.getInt("lv"));
        }
    }

    /**
     * Keeps only worldId, extraKey, extraInfo and syncTime. saveExtraKV later reads the first two
     * as the store key.
     */
    private void parseExtraKV(JSONObject resultDataJson, Map<String, Object> resultDataMap) throws JSONException {
        if (resultDataJson.has("worldId")) {
            resultDataMap.put("worldId", resultDataJson.getString("worldId"));
        }

        if (resultDataJson.has("extraKey")) {
            resultDataMap.put("extraKey", resultDataJson.getString("extraKey"));
        }

        if (resultDataJson.has("extraInfo")) {
            resultDataMap.put("extraInfo", resultDataJson.getString("extraInfo"));
        }

        if (resultDataJson.has("syncTime")) {
            resultDataMap.put("syncTime", resultDataJson.getLong("syncTime"));
        }
    }

    /**
     * Action 8. It validates extraKey, which is required, followed by the optional worldId, cache
     * and gameCode, with the same null, type and pattern rules as the other actions. A present
     * null extraKey gives -11, and an uppercase key like "Score" also gives -11.
     */
    private int requestExtraValue(Map<String, Object> paramsMap) {
        if (paramsMap == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        if (!paramsMap.containsKey("extraKey")) {
            return ErrorCode.EXTRA_KEY_IS_NULL;
        }

        String extraKey;
        Object extraKeyObj = paramsMap.get("extraKey");
        if (extraKeyObj == null) {
            return ErrorCode.EXTRA_KEY_IS_INVALID;
        }

        try {
            extraKey = (String) extraKeyObj;

        } catch (ClassCastException e) {
            com.zalvovan.Log.w(TAG, "extraKey is not String");
            return ErrorCode.EXTRA_KEY_IS_NOT_STRING;
        }

        // An extra key can only contain lowercase letters, digits, underscore and non-word
        // characters, so "score total" passes and "Score" fails.
        if (!isValid(extraKey, EXTRA_KEY_PATTERN)) {
            return ErrorCode.EXTRA_KEY_IS_INVALID;
        }

        String worldId = null;
        if (paramsMap.containsKey("worldId")) {
            Object worldIdObj = paramsMap.get("worldId");
            if (worldIdObj == null) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }

            try {
                worldId = (String) worldIdObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "worldId is not String");
                return ErrorCode.WORLD_ID_IS_NOT_STRING;
            }

            if (!isValid(worldId, WORLD_ID_PATTERN)) {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }
        }

        boolean cache = false;
        if (paramsMap.containsKey("cache")) {
            Object cacheObj = paramsMap.get("cache");
            if (cacheObj == null) {
                return ErrorCode.CACHE_IS_INVALID;
            }

            try {
                cache = (Boolean) cacheObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "cache is not boolean");
                return ErrorCode.CACHE_IS_NOT_BOOLEAN;
            }
        }

        String gameCode = null;
        if (paramsMap.containsKey("gameCode")) {
            Object gameCodeObj = paramsMap.get("gameCode");
            if (gameCodeObj == null) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }

            try {
                gameCode = (String) gameCodeObj;

            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "gameCode is not String");
                return ErrorCode.GAME_CODE_IS_NOT_STRING;
            }

            if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }
        }

        if (cache) {
            getExtraKVFromSQLite(extraKey, worldId);
            return 1;
        }

        String url = getProfileUrl();
        if (TextUtils.isEmpty(url)) {
            Result result = new Result(65538, "profile_api_url was not found.");
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            responseExecute(8, map);
            return 1;
        }

        ProfileNetwork.ExtraValueDetails extraValueDetails = new ProfileNetwork.ExtraValueDetails();
        if (gameCode != null) {
            extraValueDetails.gameCode = gameCode;
        } else {
            extraValueDetails.gameCode = Configuration.getGameCode();
        }
        extraValueDetails.extraKey = extraKey;
        if (!TextUtils.isEmpty(worldId)) {
            extraValueDetails.worldId = worldId;
        }
        ProfileNetwork.requestExtraValue(url, extraValueDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(resultData);

                        int errorCode = json.optInt("errorCode", -1);
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            result = new Result(65538, "profile server error return");
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", result);
                            map.put("errorCode", errorCode);
                            responseExecute(8, map);

                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", result);

                            // resultData is expected as a JSON object. When it parses, a copy is
                            // upserted into the local store and the original goes to the listener.
                            JSONObject resultDataJson = json.optJSONObject("resultData");
                            if (resultDataJson != null) {
                                Map<String, Object> resultDataMap = new HashMap<>();
                                parseExtraKV(resultDataJson, resultDataMap);
                                map.put("resultData", resultDataMap);
                                saveExtraKV(new HashMap<>(resultDataMap));
                            }
                            responseExecute(8, map);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        result = new Result(196613, e.getMessage());
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        responseExecute(8, map);
                    }

                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    responseExecute(8, map);
                }
            }
        });

        return 1;
    }

    /**
     * The single path by which asynchronous results reach the ProfileListener. If no listener is
     * set at call time, the result is dropped here, before anything is posted.
     */
    private void responseExecute(final int act, final Map<String, Object> map) {
        if (profileListener == null) {
            com.zalvovan.Log.v(TAG, "'profileListener' is null");
            return;
        }

        // Posting to the main-looper handler moves the callback onto the main thread, and listener
        // calls happen in the order results are posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Re-read on the main thread, because removeProfileListener may have run after the
                // post. A local copy keeps the null check and the call on the same object.
                Profile.ProfileListener listener = profileListener;
                if (listener == null) {
                    com.zalvovan.Log.v(TAG, "'profileListener' is null");
                    return;
                }
                String param = "action : " + act + ", map " + map;
                com.zalvovan.Log.d(TAG, "onReceived_callback " + param);
                com.zalvovan.Log.APICallback("void Profile.ProfileListener.onReceived()", param);
                listener.onReceived(act, map);
            }
        });
    }

    /**
     * Entry point for all actions. It returns 1 when the action was accepted and has run or
     * started, a negative ErrorCode on bad input, and -999 for an unknown action number.
     * Asynchronous outcomes come later through the listener, under the same number.
     */
    public int execute(int act, Map<String, Object> paramsMap) {
        switch (act) {
            // Action 1 sets the character ID. Here characterId is required: a missing key gives
            // -15 and a null value gives -17. The pattern is enforced, so "Hero01" with uppercase
            // letters is rejected with -17.
            case 1: {
                if (paramsMap == null) {
                    return ErrorCode.MAP_IS_NULL;
                }

                if (!paramsMap.containsKey("characterId")) {
                    return ErrorCode.CHARACTER_ID_IS_NULL;
                }

                String characterId;
                Object characterIdObj = paramsMap.get("characterId");
                if (characterIdObj == null) {
                    return ErrorCode.CHARACTER_ID_IS_INVALID;
                }

                try {
                    characterId = (String) characterIdObj;

                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "characterId is not String");
                    return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                }

                if (!isValid(characterId, CHARACTER_ID_PATTERN)) {
                    return ErrorCode.CHARACTER_ID_IS_INVALID;
                }

                // Setting the ID happens right away, without a network call or listener callback,
                // and the 1 means it is done.
                setCharacterID(characterId);

                return 1;
            }

            // Action 2 clears the character ID from the field and both caches, and ignores
            // paramsMap entirely.
            case 2: {
                setCharacterID(null);

                return 1;
            }

            // The token is checked before the map, so a null map without a game token returns -1,
            // not -2.
            case 3: {
                if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                    com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");
                    return ErrorCode.GAME_TOKEN_IS_NULL_OR_EMPTY;
                }

                if (paramsMap == null) {
                    return ErrorCode.MAP_IS_NULL;
                }

                if (!paramsMap.containsKey("tag")) {
                    return ErrorCode.TAG_IS_NULL;
                }

                String tag = null;
                Object tagObj = paramsMap.get("tag");
                if (tagObj == null) {
                    return ErrorCode.TAG_IS_INVALID;
                }

                try {
                    tag = (String) tagObj;

                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "tag is not String");
                    return ErrorCode.TAG_IS_NOT_STRING;
                }

                // The tag must be non-empty and at most 60 characters; an empty string or a
                // 61-character tag returns -29.
                if (!isValid(tag, TAG_MAX_LENGTH)) {
                    return ErrorCode.TAG_IS_INVALID;
                }

                // characterId is optional here. Without it, the tag is set at account level with a
                // null ID; with it, the ID must be a non-null String matching
                // CHARACTER_ID_PATTERN.
                String characterID = null;
                if (paramsMap.containsKey("characterId")) {

                    Object characterIdObj = paramsMap.get("characterId");
                    if (characterIdObj == null) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }

                    try {
                        characterID = (String) characterIdObj;

                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "characterId is not String");
                        return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                    }

                    if (!isValid(characterID, CHARACTER_ID_PATTERN)) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }
                }

                // The SetTagListener result is wrapped in a map under "result" and sent to the
                // ProfileListener as action 3.
                requestSetTag(tag, characterID, new Profile.SetTagListener() {
                    @Override
                    public void onReceived(Result result) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        responseExecute(3, map);
                    }
                });

                return 1;
            }

            // Action 4 accepts a null map and then requests account-level tags. Unlike action 3,
            // no game-token check comes before the request.
            case 4: {
                String characterID = null;
                if (paramsMap != null && paramsMap.containsKey("characterId")) {

                    Object characterIdObj = paramsMap.get("characterId");
                    if (characterIdObj == null) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }

                    try {
                        characterID = (String) characterIdObj;

                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "characterId is not String");
                        return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                    }

                    if (!isValid(characterID, CHARACTER_ID_PATTERN)) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }
                }

                // The listener receives a map with "result" and "tagList". tagList is never null,
                // but it is empty on failure.
                requestGetTag(characterID, new Profile.RequestMyTagListener() {
                    @Override
                    public void onReceived(Result result, List<String> tagList) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        map.put("tagList", tagList);
                        responseExecute(4, map);
                    }
                });

                return 1;
            }

            // Actions 5 to 8 are handled by the request methods above, which do their own map
            // validation, including the null-map check that returns -2.
            case 5: {
                return requestProfileDetails(paramsMap);
            }

            case 6: {
                return requestGuildDetails(paramsMap);
            }

            case 7: {
                return requestGuildMembersDetails(paramsMap);
            }

            case 8: {
                return requestExtraValue(paramsMap);
            }

            default:
                return -999;
        }
    }

    /// lifecycle
    @Override
    public void onCreatedSession() {
        // The application context comes from ActivityManager. The data helper built from it is
        // what lets later saves and cache reads reach the local store.
        Context context = ActivityManager.getInstance().getApplicationContext();

        // A changed stored version sends a new-version log once; isNewVersion also stores the
        // current version, so the next session does not resend it.
        if (isNewVersion(context)) {
            ProfileLog.sendNewVersion("Profile", "4.10.0.1.1", ConfigurationImpl.getInstance().getGameCode());
        }

        // A new helper is created on every session creation, replacing any earlier one. Requests
        // that run before the first call skip saving and return empty cache results.
        profileDataHelper = new ProfileDataHelper(context);
    }

    /**
     * Compares the stored plug-in version with the one hard-coded in this class. It returns false
     * on a match; otherwise it saves the current version and returns true. It writes as a side
     * effect, so calling it twice in a row gives true and then false.
     */
    boolean isNewVersion(Context context) {

        String saveVersion = ProfileDataManager.getVersion(context);
        if (saveVersion.equals("4.10.0.1.1")) {
            return false;
        }

        ProfileDataManager.setVersion(context, "4.10.0.1.1");
        return true;
    }

    /**
     * Left empty: in this class, profile state changes only on session creation and session
     * initialization.
     */
    @Override
    public void onUpdatedSession(int isChanged) {}

    /**
     * On session initialization, a previously set character ID is forgotten and removed from both
     * caches. If none was set, the caches are not touched.
     */
    @Override
    public void onInitializedSession() {
        if (!TextUtils.isEmpty(characterID)) {
            characterID = null;
            removeCharacterID();
        }
    }

    @Override
    public void onSignedSession() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {}

}
