/*
 * Works as a command channel rather than a data store: only insert does real work. It reads the
 * path of the incoming URI and hands it to a handler that reads or resets the custom
 * configuration, reads or resets the trace log, or builds a version report. Results are sent back
 * inside a Uri: the "get" handlers return Base64 text passed through Uri.parse, and the others
 * return short status strings. The stored state is shared through SessionDataManager (custom
 * configuration) and LogImpl (trace log). insert makes sure Configuration has a context before any
 * handler runs.
 */
package net.zalvovan.contentProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.Settings;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.impl.LogImpl;
import net.zalvovan.impl.SessionDataManager;
import net.zalvovan.util.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

public class ZalvovanContentProvider extends ContentProvider {

    private String TAG = ZalvovanContentProvider.class.getSimpleName();
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * These paths are compared case-insensitively against uri.getPath() in insert, so
     * "/Configuration/Get" also matches.
     */
    private final String CONFIGURATION_RESET = "/configuration/reset";
    private final String CONFIGURATION_SET = "/configuration/set";
    private final String CONFIGURATION_GET = "/configuration/get";
    private final String SDKVERSION_GET = "/sdkVersion/get";
    private final String TRACELOG_GET = "/traceLog/get";
    private final String TRACELOG_RESET = "/traceLog/reset";

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * @brief TraceLog를 가져온다.
     * Base64로 인코딩되어 리턴된다.
     * @return Uri
     */
    private Uri getTraceLog() {
        // The stored trace log is read and encoded with flag 0, which is Base64.DEFAULT and so can
        // contain line breaks. Uri.parse accepts any string, so the returned Uri only carries the
        // encoded text.
        Uri uri = null;
        try {
            String message = LogImpl.getInstance().readTraceLog(getContext());
            uri = Uri.parse(Base64.encodeToString(message.getBytes(), 0));
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the exception message is returned in the same encoded form, so the
            // caller always decodes text instead of getting null.
            uri = Uri.parse(Base64.encodeToString(e.getMessage().getBytes(), 0));
        }
        return uri;
    }

    /**
     * Flattens the XML into key=value lines. Each start tag other than "properties" (any case)
     * opens a new "name=" entry, and the TEXT event that follows supplies its value. For example,
     * <properties><zone>a</zone><useLog>true</useLog></properties> becomes "zone=a\nuseLog=true".
     * If parsing fails, the error is logged and the text built so far is returned.
     */
    private String loadXml(XmlPullParser parser) {
        StringBuilder xml = new StringBuilder();
        String tagName;
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();

                        if (tagName.equalsIgnoreCase("properties")) {
                            break;
                        }

                        // A newline is added only between entries, so the first entry has no
                        // leading line break.
                        if (xml.length() != 0) {
                            xml.append("\n");
                        }

                        xml.append(tagName).append("=");

                        break;
                    case XmlPullParser.TEXT:
                        xml.append(parser.getText());

                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception ex) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            ex.printStackTrace();
        }

        return xml.toString();
    }

    /**
     * @return A Base64 encoded Uri of nmconfiguration.xml and the custom configuration
     */
    private Uri makeConfigurationUri() {
        // Builds a readable report. It starts with a header naming the resource file, then the
        // flattened resource contents, then an optional custom configuration section. The whole
        // report is Base64 encoded into the Uri.
        Context context = getContext();
        StringBuilder xml = new StringBuilder();

        xml.append("at ").append("res/xml/nmconfiguration.xml").append("\n\n");

        // getIdentifier returns 0 when the resource is missing. In that case only the header line
        // goes into the report.
        int id = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
        } else {
            // load nmconfiguration.xml file.
            xml.append(loadXml(context.getResources().getXml(id)));
        }

        // configuration from custom view
        String customConfiguration = SessionDataManager.getCustomConfiguration(context);
        if (!TextUtils.isEmpty(customConfiguration)) {
           // The custom value is stored as a query string, so replacing '&' puts one pair per
           // line: "zone=a&useLog=true" becomes "zone=a\nuseLog=true".
           xml.append("\n\n").append("at custom configuration").append("\n\n").append(customConfiguration.replaceAll("&", "\n"));
        }

        return Uri.parse(Base64.encodeToString(xml.toString().getBytes(), 0));
    }

    /**
     * Assembles a newline-separated list of "name:value" lines. Each optional component is added
     * only if its class or resource can be found, so the list grows or shrinks with what the app
     * contains.
     */
    private Uri makeSDKVersionUri() {
        Context context = getContext();
        // getSDKVersion and getGameCode are read from Configuration, so it is given this
        // provider's context first if it has none.
        if(Configuration.getContext() == null) {
            android.util.Log.w(TAG, "Configuration.getContext is null");
            Configuration.setContext(context);
        }
        StringBuilder strVers = new StringBuilder();
        strVers.append("netmarbles:").append(Configuration.getSDKVersion());
        strVers.append("\ngameCode:").append(Configuration.getGameCode());

        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            strVers.append("\npackageName:").append(packageinfo.packageName);
            strVers.append("\nversionCode:").append(String.valueOf(packageinfo.versionCode));
            strVers.append("\nversionName:").append(String.valueOf(packageinfo.versionName));
        } catch (Exception e) {
            System.out.println("versionName Fail - "+e.getMessage());
        }

        try {
            // The IAP version comes from a static, no-argument getVersion called by reflection, so
            // the receiver is null. If the class or method is absent, or any other error occurs,
            // the line is left out without notice.
            Class<?> clazz = Class.forName("net.zalvovan.m.billing.raven.refer.IAP");

            Method method = clazz.getDeclaredMethod("getVersion",new Class[]{});
            String ret = (String)method.invoke(null, new Object []{});
            strVers.append("\nIAP:").append(ret);

        } catch (Exception e) {
            //ignore
        }

        try {
            // The naver and kakao lines appear only when the class named by the Channel value
            // loads. Their values are fixed strings, not read from the library.
            Class.forName(Channel.Naver.getPackageName());
            strVers.append("\nnaver:").append("4.1.3");
        } catch (ClassNotFoundException e) {
            //ignore
        }

        try {
            Class.forName(Channel.Kakao.getPackageName());
            strVers.append("\nkakao:").append("1.3.2");
        } catch (ClassNotFoundException e) {
            //ignore
        }

        try {
            Class.forName(Channel.GooglePlus.getPackageName());
            // The googlePlus value is read from an integer resource. The line is skipped when that
            // resource id resolves to 0.
            int serviceId = Utils.getResourceId(context, "integer", "google_play_services_version");
            if (serviceId != 0) {
                strVers.append("\ngooglePlus:").append(context.getResources().getInteger(serviceId));
            }
        } catch (ClassNotFoundException e) {
            //ignore
        }

        try {
            Class.forName(Channel.Facebook.getPackageName());
            strVers.append("\nfacebook:").append(Settings.getSdkVersion());
        } catch (ClassNotFoundException e) {
            //ignore
        }

        Log.v(TAG, "sdk version : "+strVers);

        return Uri.parse(Base64.encodeToString(strVers.toString().getBytes(), 0));
    }


    /**
     * Writes null as the custom configuration. After this, makeConfigurationUri reports only the
     * resource file section.
     */
    private Uri resetConfiguration() {
        SessionDataManager.setCustomConfiguration(getContext(), null);

        return Uri.parse("Success");
    }

    private Uri resetTraceLog() {
        // Writing null through writeTraceLog empties the trace log that getTraceLog later reads.
        LogImpl.getInstance().writeTraceLog(getContext(), null);

        return Uri.parse("Success");
    }

    /**
     * The data is the raw query string of the request. It is accepted only if it contains all
     * three names as substrings, not as parsed keys. For example,
     * "zone=a&useLog=true&useTraceLog=false" is stored as given, while text without useTraceLog is
     * rejected with the failure message.
     */
    private Uri setConfiguration(String data) {
        Log.v(TAG, "data : "+data);
        if(TextUtils.isEmpty(data)) {
            Log.w(TAG, "data is null or empty");
            return Uri.parse("Fail. cause of data is null or empty");
        }

        if (!(data.contains("zone") && data.contains("useLog") && data.contains("useTraceLog"))) {
            Log.w(TAG, "data is wrong : " + data);
            return Uri.parse("Fail. cause of data is wrong : " + data);
        }

        SessionDataManager.setCustomConfiguration(getContext(), data);

        return Uri.parse("Success");
    }


    /**
     * uri에 따른 configuration값이나 sdk 버전, trace log 를 가져오거나 설정한다.
     * get 요청은 Base64 encoding 된 값이 리턴된다.
     * @param uri
     * @param row
     * @return Uri - 요청한 항목을 리턴.
     * @uri
     * - /configuration/get : configuration 값 가져오기
     * - /configuration/set : configuration 값 설정하기
     * - /configuration/reset : custom configuration 값 초기화
     * - /sdkVersion/get : 현재 사용중인 sdk version 가져오기
     * - /traceLog/get : 내부에서 관리되는 TraceLog를 가져온다.
     * - /traceLog/reset : TraceLog 초기화
     */
    @Override
    public Uri insert(Uri uri, ContentValues row) {
        Uri returnUri = null;
        // The Configuration context is set before any checks, so every handler below can rely on
        // it. A null URI, an empty path or an unknown path returns null. The ContentValues
        // argument is never read.
        if(Configuration.getContext() == null) {
            android.util.Log.w(TAG, "Configuration.getContext is null");
            Configuration.setContext(getContext());
        }
        if(uri == null) {
            Log.w(TAG, "uri is null");
            return returnUri;
        }

        String path = uri.getPath();
        Log.d(TAG, "path " + path);

        if(TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or emphy");
            return returnUri;
        }
        if(path.equalsIgnoreCase(SDKVERSION_GET)) {
            Log.v(TAG, "Request get sdkVersion");
            returnUri = makeSDKVersionUri();
        } else if(path.equalsIgnoreCase(CONFIGURATION_GET)) {
           Log.v(TAG, "Request get congifuration");
            returnUri = makeConfigurationUri();
        } else if(path.equalsIgnoreCase(TRACELOG_GET)) {
            Log.v(TAG, "Request get traceLog");
            returnUri = getTraceLog();
        } else if(path.equalsIgnoreCase(CONFIGURATION_RESET)) {
            Log.v(TAG, "Request congifuration reset");
            returnUri = resetConfiguration();
        } else if(path.equalsIgnoreCase(TRACELOG_RESET)) {
            Log.v(TAG, "Request traceLog reset");
            returnUri = resetTraceLog();
        } else if(path.equalsIgnoreCase(CONFIGURATION_SET)) {
            Log.v(TAG, "Request set congifuration");
            // getQuery returns null when the URI has no query, and setConfiguration treats that
            // the same as empty input.
            String query = uri.getQuery();
            returnUri = setConfiguration(query);
        }
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update are not supported and always report -1.
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }
}
