package net.zalvovan.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static helper around the WebView CookieManager; every setter lazily starts CookieSyncManager
 * through start() and calls sync() afterwards so new cookies get flushed to storage.
 */
public class CookieHelper
{
	private static final String TAG = "CookieHelper";
	private static boolean isStart = false;

	public static void setCookie(Context context, String domain, String key, String value)
	{
		if (context == null)
		{
			Log.e(TAG, "context is null");
			return;
		}
		
		if (isStart == false)
			start(context);
		
        try
        {
        	CookieManager cookieManager = CookieManager.getInstance();
    		
        	// Values are URL-encoded as UTF-8 so that ';', '=' or spaces inside a value cannot
        	// split the cookie string.
        	value = URLEncoder.encode(value, "UTF-8");
        	
        	cookieManager.setCookie(domain, String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", key, value, domain));
        }
        catch(UnsupportedEncodingException e)
        {
        	e.printStackTrace();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }

		// Sync still runs when setting the cookie threw, so earlier pending changes are flushed
		// regardless.
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Sets the cookies on every domain of the SDK's web pages (UiViewImpl.setCommonCookie sets
	 * the common cookies there).
	 */
	public static void setZalvovanCookies(Context context, Map<String, String> cookieMap)
	{
		setCookies(context, "sdk-portal.example", cookieMap);
		setCookies(context, ".sdk-portal.example", cookieMap);
		setCookies(context, "sdk-service.example", cookieMap);
		setCookies(context, ".sdk-service.example", cookieMap);
		setCookies(context, "sdk-service-cn.example", cookieMap);
		setCookies(context, ".sdk-service-cn.example", cookieMap);
	}

	/**
	 * 쿠키를 세팅한다.
	 * 
	 * @param context
	 *            현재 context. Activity나 Service 등을 사용하면 된다.
	 * @param domain
	 *            쿠키의 도메인
	 * @param cookieMap
	 *            쿠기값(Map<String, String> 타입)
	 */
	public static void setCookies(Context context, String domain, Map<String, String> cookieMap)
	{
		if (context == null)
		{
			Log.e(TAG, "context is null");
			return;
		}

		if (isStart == false)
			start(context);

		if (cookieMap == null)
			cookieMap = new HashMap<String, String>();

		// NS_Lang is always written into the caller's map, overwriting any caller value, so the
		// map passed in is modified.
		cookieMap.put("NS_Lang", Locale.getDefault().toString());

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		Set<String> keys = cookieMap.keySet();
		for (String key : keys)
		{
			String value = cookieMap.get(key);

			// 값이 비어 있으면 빈 문자열을 사용한다
			if (TextUtils.isEmpty(value))
			{
				// A null value would make URLEncoder.encode throw, so empty and null both become
				// an empty cookie value.
				value = new String();
			}
			
	        try
	        {
				value = URLEncoder.encode(value, "UTF-8");
				cookieManager.setCookie(domain, String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", key, value, domain));
	        }
	        catch(UnsupportedEncodingException e)
	        {
	        	e.printStackTrace();
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
		}

		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * 인자로 들어온 domain에 쿠키를 유효시간을 과거로 돌려 지운다.
	 * 
	 * @param context
	 *            현재 context
	 * @param domain
	 *            지우고자 하는 쿠키의 domain 정보
	 */
	public static void clearCookiesForDomain(Context context, String domain)
	{
		if (!isStart)
			start(context);

		CookieManager manager = CookieManager.getInstance();
		String cookie = manager.getCookie(domain);
		if (cookie != null)
		{
			// getCookie returns "k1=v1; k2=v2", so split on ';' then '=' yields each name, trimmed
			// of the leading space.
			String[] cookieArray = cookie.split(";");
			for (String cookieValue : cookieArray)
			{
				String[] keyValue = cookieValue.split("=");
				if (keyValue.length > 0)
					/**
					 * 쿠키 지우듯이 하려면 키와 value 다 사용해야 하는데,
					 * 여기선 키만 사용하고 있으므로 value 에는 아무값도 할당하지 않는다.
					 */
					manager.setCookie(domain, keyValue[0].trim() + "="
							+ ";expires=Sat, 1 Jan 2000 00:00:01 UTC;"); // valid time 을 이전으로 줘야 한다.
			}
			// Each name was rewritten with a past expiry; this purges those entries so getCookie
			// no longer returns them.
			manager.removeExpiredCookie();

			CookieSyncManager.getInstance().sync();
		}
	}
	
	/**
	 * Idempotent; isStart keeps startSync from running twice until stop() resets it.
	 */
	public static void start(Context context)
	{
		if (isStart == false)
		{
			CookieSyncManager.createInstance(context).startSync();
			isStart = true;
		}
	}
	
	public static void stop()
	{		
		if (isStart)
		{
			CookieSyncManager.getInstance().stopSync();
			isStart = false;
		}
	}
}
