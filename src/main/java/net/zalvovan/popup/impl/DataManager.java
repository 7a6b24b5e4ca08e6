/*
 * Keeps per-key date strings in a private SharedPreferences file and caches HTML text as files in
 * the app's files directory. saveTransaction stores a JSON object's "date" under its "noticeUrl"
 * key, after first deleting every entry whose value is not today's date. loadTransactions reads
 * one value back. The preferences handle is a lazily created static shared by all methods.
 * insertHtmlToDB and getFileData write and read one whole file named by the url argument.
 */
package net.zalvovan.popup.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

class DataManager
{
	public static final String SETTING_FILENAME = "MarblePop";
	public static final String KEY_DONOTSHOWTODAY = "DoNotShowToday";
	/**
	 * Shared by every call. It is created once, from the first context passed to createPreference,
	 * and is never reset.
	 */
	private static SharedPreferences preference = null;
	
	private static void createPreference(Context context)
	{
		if(preference == null)
		{
			preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}	
	
	public static void saveTransaction(Context context, JSONObject data)
	{
		// Returns early for a null context or an empty JSON object, so nothing is pruned or
		// written; data itself must be non-null.
		if(context == null || data.length() <= 0)
			return;
		
		// Must run before removeNotUse, which uses preference without checking it for null.
		createPreference(context);
		
		// 오늘 날짜로 저장되지 않은 데이터는 삭제한다.
		removeNotUse();

		// optString turns a missing "date" or "noticeUrl" into an empty string. A stored value
		// other than today's date is deleted on the next save.
		String date = data.optString("date");
		String key  = data.optString("noticeUrl");

		SharedPreferences.Editor editor = preference.edit();		
		editor.putString(key, date);
		editor.commit();
	}
	
	public static String loadTransactions(Context context, String key)
	{
		if(TextUtils.isEmpty(key))
			return "";
		
		createPreference(context);
		// An absent key gives "", the same as an empty key.
		return preference.getString(key, "");
	}
	
	private static void removeNotUse()
	{
 		Iterator <String>it = preference.getAll().keySet().iterator();		
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String today = format.format(new Date());

		while(it.hasNext())
   		{
			String key = it.next();
			String saveDate = preference.getString(key, "");
			
			// Uses exact string equality with today's date in default-locale yyyyMMdd form, so
			// values saved in any other format are removed as well.
			if(!saveDate.equals(today))
			{
				System.out.println("Delete not use data");
				
				 SharedPreferences.Editor editor = preference.edit();
				 editor.remove(key);
				 editor.commit();
			}
   		}
	}
	
	public static void insertHtmlToDB(Context context, String url, String html)
	{
		File f;
		
		try
		{
			// url is used as a file name relative to the files directory, and an existing file is
			// overwritten. Errors are only printed.
			f  = new File(context.getFilesDir(), url);
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(html.getBytes());
			fos.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public static String getFileData(Context context, String url)
	{
		String result = null;
		
		File f = new File(context.getFilesDir(), url);
		
		// Returns null when the file is absent or the read throws. The buffer is sized to the file
		// length, and the bytes are decoded with the platform default charset, as getBytes uses
		// when writing.
		if(f != null && f.exists()) 
		{
			try
			{
				FileInputStream fis = new FileInputStream(f);
	            byte[] buf = new byte[(int)f.length()];
	            
				fis.read(buf);
				fis.close();
			
				result = new String(buf);
			}
			catch(Exception e) 
			{
				e.printStackTrace();
				result = null;
			}
		}
		
		return result;
	}
}
