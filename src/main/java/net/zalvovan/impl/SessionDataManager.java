/*
 * Stores the SDK's session, device and tracking values in one private SharedPreferences file, and
 * reads them back. The file is opened lazily by createPreference and cached in a static field, and
 * the methods call it before they touch the file. Most getters return null (or false) and most
 * setters do nothing when the context is null. Most string setters remove their key on empty
 * input, but the advertising ID, client IP, device key, tracking ID and country code setters
 * ignore empty input and keep the old value. Constants blobs are JSON arrays stored under a
 * composite key, parsed into a map or hashed into a SHA-256 checksum, and every write is committed
 * synchronously.
 */
package net.zalvovan.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members: callers use the class directly and share the one cached preference
 * handle.
 */
public class SessionDataManager
{
	public final static String SETTING_FILENAME = "ZalvovanS.Auth";
	/**
	 * Null until the first createPreference call with a non-null context. After that the same
	 * handle serves every later call, whatever Context those calls pass.
	 */
	private static SharedPreferences preference = null;
	public static final String KEY_PLAYER_ID = "ZalvovanS.PlayerID";
    /**
     * Used as a prefix, not a full key: the channel's getValue() is appended, so each channel
     * keeps its own ID entry.
     */
    public static final String KEY_CHANNEL_ID = "ZalvovanS.ChannelID";
	/**
	 * Also a prefix that gets channel.getValue() appended, giving one token entry per channel.
	 */
	public static final String KEY_CHANNEL_TOKEN = "ZalvovanS.ChannelToken";
	public static final String KEY_WORLD = "ZalvovanS.World";	
	public static final String KEY_REGION = "ZalvovanS.Region";
	public static final String KEY_TRACKING_ID = "ZalvovanS.TrackingID";
	public static final String KEY_ADVERTISING_ID = "ZalvovanS.AdvertisingID";
	public static final String KEY_ATTROBUTION_AD_KEY = "ZalvovanS.Attribution.Adkey";
	/**
	 * Backs the boolean pair getSendLaunch/setSendLaunch.
	 */
	public static final String KEY_ATTRIBUTION_LAUNCH = "ZalvovanS.Launch";
    public static final String KEY_IS_LIMIT_ADTRAKING_ENABLED = "ZalvovanS.isLimitAdTrackingEnabled";
	public static final String KEY_COUNTRYCODE = "ZalvovanS.CountryCode";
	public static final String KEY_JOINED_COUNTRYCODE = "ZalvovanS.JoinedCountryCode";
	public static final String KEY_LANGUAGE = "ZalvovanS.Language";
	public static final String KEY_DEFAULT_LANGUAGE = "ZalvovanS.DefaultLanguage";
	public static final String KEY_CLIENT_IP = "ZalvovanS.ClientIP";
	public static final String KEY_LATENCY_LOG = "ZalvovanS.LatencyLog";
	public static final String KEY_LATENCY_LOG_PERCENT = "ZalvovanS.LatencyLogPercent";
	public static final String KEY_GMC2_REGION = "ZalvovanS.GMC2.Region";
	public static final String KEY_CUSTOM_CONFIGURATION = "ZalvovanS.Custom.Configuration";
	public static final String KEY_GMC2_TIME = "ZalvovanS.GMC2Time";
	
	public static final String KEY_EMA_PERSISTENT_TOKEN = "ZalvovanS.EveryZalvovan.persistentToken";
	
	public static final String KEY_DEVICEKEY = "ZalvovanS.DeviceKey";
    
    static final String TAG = "SessionDataManager";
	
	/**
	 * Opens the file only once; on later calls the passed context is ignored. On the first call
	 * the context must be non-null, because getSharedPreferences is called on it.
	 */
	public static void createPreference(Context context)
	{
		if(preference == null) {
            preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
	}
	
	public static String getAdKey(Context context)
	{
		String adkey = null;
		
		if(null != context)
		{
			createPreference(context);
			adkey = preference.getString(KEY_ATTROBUTION_AD_KEY, null);
		}
		
		return adkey;
	}
	
	public static String getAdvertisingID(Context context)
	{
		String id = null;
		
		if(null != context)
		{
			createPreference(context);
			id = preference.getString(KEY_ADVERTISING_ID, null);
		}
		
		return id;
	}    

	/**
	 * Builds the per-channel key from KEY_CHANNEL_ID and channel.getValue(). If getValue() returns
	 * 3, the key is "ZalvovanS.ChannelID3". Returns null when the context or channel is null, or
	 * when nothing is stored for that channel.
	 */
	public static String getChannelID(Context context, Channel channel)
	{
		String channelID = null;
        
		if( context != null && channel != null ) 
        {
            createPreference( context );
            String key = KEY_CHANNEL_ID + channel.getValue();
            // The contains check only makes the missing-key case explicit; getString with a null
            // default would give the same null.
            if( preference.contains(key) ){
            	channelID = preference.getString( key, null );
            }
        }
		
		return channelID;
	}
	
	/**
	 * Mirrors getChannelID with the token prefix, so tokens and IDs of the same channel never
	 * share a key.
	 */
	public static String getChannelToken(Context context, Channel channel)
	{
		String channelToken = null;
		
		if(null != context && null != channel) {
            createPreference(context);            
            String key = KEY_CHANNEL_TOKEN + channel.getValue();
            if( preference.contains(key) ) {
            	channelToken = preference.getString(key, null);
            }
		}
		
		return channelToken;
	}
	
	public static String getClientIP(Context context)
	{
		String clientIP = null;
		
		if(null != context)
		{
			createPreference(context);
            clientIP = preference.getString(KEY_CLIENT_IP, null);
		}
				
		return clientIP;
	}
    
    public static String getCountryCode(Context context)
    {
        String countryCode = null;
        
        if(null != context)
        {                
            createPreference(context);

            countryCode = preference.getString(KEY_COUNTRYCODE, null);
        }
        
        return countryCode;
    }
    
    public static String getJoinedCountryCode(Context context)
    {
        String joinedCountryCode = null;
        
        if(null != context)
        {                
            createPreference(context);

            joinedCountryCode = preference.getString(KEY_JOINED_COUNTRYCODE, null);
        }
        
        return joinedCountryCode;
    }
    
    public static String getCustomConfiguration(Context context) {
        String customConfiguration = null;
        
        if (null != context) {
            createPreference(context);
            
            customConfiguration = preference.getString(KEY_CUSTOM_CONFIGURATION, null);
        }
        
        return customConfiguration;
    }
	
	public static String getDefaultLanguage(Context context)
	{
		String lang = null;
		
		if (null != context) {
			createPreference(context);

			lang = preference.getString(KEY_DEFAULT_LANGUAGE, null);
		}
		
		return lang;
	}
    
        
	public static String getDeviceKey(Context context)
	{
		String deviceKey = null;
		
		if(null != context)
		{                
            createPreference(context);

            deviceKey = preference.getString(KEY_DEVICEKEY, null);
		}
		
		return deviceKey;
	}
	
	public static String getGMC2Region(Context context)
	{
		String region = null;
        
		if(null != context)
		{                
            createPreference(context);

            region = preference.getString(KEY_GMC2_REGION, null);
		}
        		
		return region;
	}
    
    /**
     * Defaults to false both for a null context and for a value that was never stored.
     */
    public static boolean getIsLimitAdTrackingEnabled(Context context)
    {
        boolean isLimitAdTrackingEnabled = false;
        
        if(null != context)
        {
            createPreference(context);
            isLimitAdTrackingEnabled = preference.getBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, false);
        }
        
        return isLimitAdTrackingEnabled;
    }
	
	public static String getLanguage(Context context)
	{
		String lang = null;
		
		if (null != context) {
			createPreference(context);

			lang = preference.getString(KEY_LANGUAGE, null);
		}
		
		return lang;
	}
	
	public static String getLatencyLog(Context context)
	{
		String log = null;
		
		if(null != context)
		{
			createPreference(context);
			log = preference.getString(KEY_LATENCY_LOG, null);
		}
				
		return log;
	}
	
	public static String getPersistentToken(Context context)
	{
		String token = null;
		
		if(context != null) {
			createPreference(context);
			token = preference.getString(KEY_EMA_PERSISTENT_TOKEN, null);
		}
				
		return token;
	}

	/**
	 * Returns null when the context is null or no player ID is stored. setPlayerID removes the key
	 * on empty input, so clearing the ID makes this return null again.
	 */
	public static String getPlayerID(Context context)
	{
		String playerID = null;
		
		if(null != context) {
            createPreference(context);
            if( preference.contains(KEY_PLAYER_ID) ) {
            	playerID = preference.getString(KEY_PLAYER_ID, null);
            }
		}
		
		return playerID;
	}
	
	public static String getRegion(Context context)
	{
		String region = null;
        
        if(null != context)
		{                
            createPreference(context);

            region = preference.getString(KEY_REGION, null);
		}
		
		return region;
	}

	/**
	 * Unlike the other getters, returns true when the context is null, so a caller without a
	 * context treats the launch as already sent. With a context, it returns false until
	 * setSendLaunch stores a value.
	 */
	public static boolean getSendLaunch(Context context) {
	    boolean success = false;
		
		if(null != context)
		{
			createPreference(context);
			success = preference.getBoolean(KEY_ATTRIBUTION_LAUNCH, false);
		}
		else
		{
			success = true;
		}
				
		return success;
    }
	
	public static String getTrackingID(Context context)
	{
		String trackingID = null;
		
		if(null != context)
		{
			createPreference(context);
			trackingID = preference.getString(KEY_TRACKING_ID, null);
		}
				
		return trackingID;
	}
	
	public static String getWorld(Context context)
	{
		String world = null;
        
        if(null != context)
		{                
            createPreference(context);

            world = preference.getString(KEY_WORLD, null);
		}
		
		return world;
	}

	/**
	 * Has no null-context guard of its own; it relies on loadConstantsJSONString opening the file.
	 * When no blob is stored, the checksum is computed over the empty string plus the suffix, so
	 * it is still a non-null value.
	 */
	public static String loadChecksum(Context context, String key, String region, String dataVersion)
	{
		String checksum = makeChecksum(loadConstantsJSONString(context, key, region, dataVersion));
		
		return checksum;
	}
	
	/**
	 * Parses the stored blob as a JSON array of objects with "key" and "value". Entries whose key
	 * is missing or empty are skipped, and a missing value becomes "". If a key repeats, the later
	 * entry wins: [{"key":"a","value":"1"},{"value":"2"},{"key":"a","value":"3"}] yields {a=3}.
	 */
	public static Map<String, String> loadConstants(Context context, String key, String region, String dataVersion)
	{
		createPreference(context);
		
		Map<String, String> constants = new HashMap<String, String>();
		
		String jsonString = loadConstantsJSONString(context, key, region, dataVersion);
		
		// An absent blob comes back as "", so an empty map is returned without trying to parse.
		if (!TextUtils.isEmpty(jsonString)) {
	    	try {
				JSONArray array = new JSONArray(jsonString);
				for (int i = 0; i < array.length(); ++i) {
					JSONObject obj = array.getJSONObject(i);
					String k = obj.optString("key", "");
					if(k.length() != 0) {
						constants.put(k, obj.optString("value", ""));
					}									
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        
        return constants;
	}
	
	/**
	 * Reads the exact key that saveConstants writes, so both must build it the same way.
	 */
	private static String loadConstantsJSONString(Context context, String key, String region, String dataVersion)
	{
		createPreference(context);
                                
        // The three parts are joined with no separator, so ("c", "kr", "12") reads the entry
        // "ckr12". A missing entry gives "" instead of null.
        String str = preference.getString(key + region + dataVersion, "");
        
        return str;
	}
	
	/**
	 * Appends a fixed suffix, hashes the UTF-8 bytes with SHA-256 and hex-encodes the 32-byte
	 * digest into 64 characters. Returns null if the platform lacks the algorithm or the encoding.
	 */
	private static String makeChecksum(String source) {
		String hashCode = null;
		
		String sourceString = source + "CheckSumGenerate";
		
		MessageDigest digest;
		byte[] digestByte;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			digestByte = digest.digest(sourceString.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {			
			e.printStackTrace();
			
			return hashCode;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			
			return hashCode;
		}
		
        // lowercase hex, two digits per byte
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digestByte.length; ++i) {
        	// Adding 0x100 forces a three-digit hex string, and substring(1) drops the leading 1.
        	// Byte 0x0a gives 0x10a, so "10a" becomes "0a"; byte -1 masks to 0xff, giving 0x1ff,
        	// "1ff" and then "ff".
        	sb.append(Integer.toString((digestByte[i] & 0xff) + 0x100, 16).substring(1));
        }
        
		hashCode = sb.toString();
		
		return hashCode;
	}
	
	/**
	 * Overwrites any previous blob for the same key, region and version triple, and commits before
	 * returning. Unlike the setters below, it does not check the context for null.
	 */
	public static void saveConstants(Context context, String key, String region, String dataVersion, String data)
	{
	    createPreference(context);
		
		Editor editor = preference.edit();
		
		editor.putString(key + region + dataVersion, data);
		
		editor.commit();                
    }
	
	/**
	 * An empty or null log removes the stored log, so getLatencyLog then returns null instead of
	 * "".
	 */
	public static void saveLatencyLog(Context context, String log)
	{
		if(null != context)
        {
			createPreference(context);
				
			Editor editor = preference.edit();
			
			if(TextUtils.isEmpty(log))
			{
				editor.remove(KEY_LATENCY_LOG);
			}
			else
			{
				editor.putString(KEY_LATENCY_LOG, log);
			}
			
			editor.commit();
        }
	}

	/**
	 * Empty input clears the stored ad key instead of storing "".
	 */
	public static void setAdKey(Context context, String adkey)
	{
		if(null != context)
		{
            createPreference(context);
			
			Editor editor = preference.edit();
			
			if(TextUtils.isEmpty(adkey))
			{
				editor.remove(KEY_ATTROBUTION_AD_KEY);
			}
			else
			{
				editor.putString(KEY_ATTROBUTION_AD_KEY, adkey);
			}
            
			editor.commit();
		}
	}

	/**
	 * Empty input is ignored, so an advertising ID once stored cannot be cleared through this
	 * method.
	 */
	public static void setAdvertisingID(Context context, String id)
	{
		if(null != context && !TextUtils.isEmpty(id))
		{
            createPreference(context);
			
			Editor editor = preference.edit();
                
			editor.putString(KEY_ADVERTISING_ID, id);
                
            editor.commit();
        }
	}    
	
	/**
	 * Uses the same prefix and channel value as getChannelID. Empty input removes only that
	 * channel's entry and leaves other channels untouched.
	 */
	public static void setChannelID(Context context, Channel channel, String channelID)
	{
        if( null != context && null != channel ) 
        {
            createPreference( context );
			
            Editor editor = preference.edit();
			
            String key = KEY_CHANNEL_ID + channel.getValue();
			
            if( TextUtils.isEmpty(channelID) ) {
                editor.remove( key );
            }
            else {
                editor.putString( key, channelID );
            }
			
            editor.commit();
        }
	}
	
	/**
	 * Same per-channel key scheme as getChannelToken; empty input removes that channel's token.
	 */
	public static void setChannelToken(Context context, Channel channel, String token)
	{
		if(null != context && null != channel)
		{
            createPreference(context);
			
			Editor editor = preference.edit();
			
			String key = KEY_CHANNEL_TOKEN + channel.getValue();
			
			if(TextUtils.isEmpty(token))
			{
				editor.remove(key);
			}
			else
			{
				editor.putString(key, token);
			}
            
			editor.commit();                
        }
	}
	
	/**
	 * An empty IP is ignored and the last stored IP stays in place.
	 */
	public static void setClientIP(Context context, String clientIP)
	{		
		if(null != context && !TextUtils.isEmpty(clientIP)) {
            createPreference(context);
			
			Editor editor = preference.edit();                
            
			editor.putString(KEY_CLIENT_IP, clientIP);
                        
            editor.commit();                
        }
	}    
	
	/**
	 * An empty code is ignored. "A1" in any letter case is stored only when no code is stored yet.
	 */
	public static void setCountryCode(Context context, String countryCode)
    {
        if(null != context && !TextUtils.isEmpty(countryCode))
        {
            createPreference(context);
            
            Editor editor = preference.edit();                

            // "A1" does not replace an already stored country code
            if (countryCode.equalsIgnoreCase("A1")) {
                String previousCode = preference.getString(KEY_COUNTRYCODE, null);
                if (!TextUtils.isEmpty(previousCode)) {
                    Log.w(TAG, "countryCode is A1. keep " + previousCode);
                    // Returning here leaves the editor uncommitted, so nothing is written and the
                    // earlier code remains.
                    return;
                }
            }
            
            editor.putString(KEY_COUNTRYCODE, countryCode);
                        
            editor.commit();                
        }
    }
	
	/**
	 * Empty input removes the stored configuration, and getCustomConfiguration then returns null.
	 */
	public static void setCustomConfiguration(Context context, String customConfiguration)
	{
		if(null != context)
		{
            createPreference(context);
			
			Editor editor = preference.edit();
			
			if (TextUtils.isEmpty(customConfiguration))
			{
				editor.remove(KEY_CUSTOM_CONFIGURATION);
			}
			else
			{
				editor.putString(KEY_CUSTOM_CONFIGURATION, customConfiguration);
			}
            
			editor.commit();                
        }
	}
	
	/**
	 * Kept apart from KEY_LANGUAGE, so clearing the default language does not touch the current
	 * language.
	 */
	public static void setDefaultLanguage(Context context, String lang)
	{
		if(null != context)
		{
			createPreference(context);

			Editor editor = preference.edit();
			if(TextUtils.isEmpty(lang))
			{
				editor.remove(KEY_DEFAULT_LANGUAGE);
			}
			else
			{
				editor.putString(KEY_DEFAULT_LANGUAGE, lang);
			}			
			editor.commit();
		}
	}
    
    /**
     * Ignores empty input, so a stored device key is only ever replaced by another non-empty key.
     */
    public static void setDeviceKey(Context context, String deviceKey)
	{
		if(null != context && !TextUtils.isEmpty(deviceKey))
		{
            createPreference(context);
			
			Editor editor = preference.edit();
                
			editor.putString(KEY_DEVICEKEY, deviceKey);
                
            editor.commit();
        }
	}
	
	/**
	 * Empty input removes the region; both outcomes are logged at verbose level along with the
	 * value.
	 */
	public static void setGMC2Region(Context context, String region)
	{
        if(null != context)
		{                
            createPreference(context);
                    
			Editor editor = preference.edit();
            
            if(TextUtils.isEmpty(region))
            {
                editor.remove(KEY_GMC2_REGION);
                Log.v(TAG, "GMC2 region is removed");
            }
			else
            {
                editor.putString(KEY_GMC2_REGION, region);
                Log.v(TAG, "GMC2 region was set : " + region);
            }
            editor.commit();
		}
	}
    
    /**
     * Always writes the flag, so false is stored explicitly instead of the key being removed.
     */
    public static void setIsLimitAdTrackingEnabled(Context context, boolean isLimitAdTrackingEnabled)
    {
        if(null != context)
        {
            createPreference(context);
            
            Editor editor = preference.edit();
            
            editor.putBoolean(KEY_IS_LIMIT_ADTRAKING_ENABLED, isLimitAdTrackingEnabled);
            editor.commit();
        }
    }
	
	/**
	 * Stores the argument without an empty check, so an empty string is stored as "" instead of
	 * removing the key, unlike setCountryCode.
	 */
	public static void setJoinedCountryCode(Context context, String joinedCountryCode)
	{
		if(null != context)
        {				
            createPreference(context);
			
            Editor editor = preference.edit();                
            editor.putString(KEY_JOINED_COUNTRYCODE, joinedCountryCode);                        
            editor.commit();
        }
	}
	
	public static void setLanguage(Context context, String lang)
	{
        if(null != context)
		{
            createPreference(context);
			
			Editor editor = preference.edit();
			
			if(TextUtils.isEmpty(lang))
			{
				editor.remove(KEY_LANGUAGE);
			}
			else
			{
                editor.putString(KEY_LANGUAGE, lang);
			}
            
            editor.commit();
        }
	}
	
	/**
	 * Stores the percent exactly as given, with no clamping to a 0–100 range.
	 */
	public static void setLatencyLogPercent(Context context, int percent)
	{
		if(null != context)
        {
			createPreference(context);
			
			Editor editor = preference.edit();
			
			editor.putInt(KEY_LATENCY_LOG_PERCENT, percent);
			editor.commit();
        }
	}

	/**
	 * Empty input removes the persistent token, so getPersistentToken returns null afterwards.
	 */
	public static void setPersistentToken(Context context, String token)
	{
        if(null != context)
		{
            createPreference(context);
			
			Editor editor = preference.edit();
			
			if(TextUtils.isEmpty(token))
			{
				editor.remove(KEY_EMA_PERSISTENT_TOKEN);
			}
			else
			{
                editor.putString(KEY_EMA_PERSISTENT_TOKEN, token);
			}
            
            editor.commit();
        }
	}

	public static void setPlayerID(Context context, String playerID)
	{
		if(null != context)
		{
            createPreference(context);
			
			Editor editor = preference.edit();
			
			if(TextUtils.isEmpty(playerID))
			{
				editor.remove(KEY_PLAYER_ID);
			}
			else
			{
				editor.putString(KEY_PLAYER_ID, playerID);
			}
                
            editor.commit();
        }
	}

	/**
	 * Same remove-or-store rule as setGMC2Region, but on the separate KEY_REGION entry.
	 */
	public static void setRegion(Context context, String region)
	{
		if(null != context)
		{
            createPreference(context);
			
			Editor editor = preference.edit();
			
			if(TextUtils.isEmpty(region))
			{
				editor.remove(KEY_REGION);
				Log.v(TAG, "region is removed");
			}
			else
			{
                editor.putString(KEY_REGION, region);
                Log.v(TAG, "region was set : " + region);
			}
            
            editor.commit();
        }
	}
	
	/**
	 * Stores the flag that getSendLaunch reads; after true is stored, getSendLaunch returns true
	 * for a non-null context too.
	 */
	public static void setSendLaunch(Context context, boolean result)
    {
    	if(null != context)
    	{
    		createPreference(context);
    		
			Editor editor = preference.edit();
			
			editor.putBoolean(KEY_ATTRIBUTION_LAUNCH, result);
			editor.commit();
    	}
    }

	/**
	 * Empty input is ignored, keeping any tracking ID already stored.
	 */
	public static void setTrackingID(Context context, String id)
	{
        if(null != context && !TextUtils.isEmpty(id)) {
            createPreference(context);
			
			Editor editor = preference.edit();
                
			editor.putString(KEY_TRACKING_ID, id);
                
            editor.commit();
        }
	}
	
	/**
	 * Empty input removes the world entry, and getWorld then returns null; the new value is logged
	 * at verbose level.
	 */
	public static void setWorld(Context context, String world)
	{
		if(null != context)
		{
            createPreference(context);
			
			Editor editor = preference.edit();
			
			if(TextUtils.isEmpty(world))
			{
				editor.remove(KEY_WORLD);
                Log.v(TAG, "world is removed");
			}
			else
			{
				editor.putString(KEY_WORLD, world);
                Log.v(TAG, "world was set : " + world);
			}
            
            editor.commit();
        }
	}
}
