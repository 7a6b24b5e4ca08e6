/*
 * Sends asynchronous HTTP requests through OkHttp and reports the outcome to one of three listener
 * types. Each constructor calls initialize, which fills the headers map with device, locale and
 * session values and a Cookie header. Each execute variant copies those headers into a
 * Request.Builder, then adds a query string, a form body, a JSON, byte or multipart body, or no
 * body at all, and passes the request to request(). request() stamps the start time, enqueues the
 * call and dispatches the outcome by the listener's runtime type, sending latency or timeout logs
 * along the way. Requests whose host appears in the session's log URL skip HTTP start/end logging
 * and use a static timeout in LogManager that doubles after socket timeouts and drops back after a
 * success.
 */
package net.zalvovan.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import com.zalvovan.cache.NetworkExtensionCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.impl.SessionDataManager;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.impl.log.LogManager;
import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds a single URL, method and header map, and the OkHttp callback reads url,
 * method, startTime and latency back from the instance, so a second request started on the same
 * instance before the first completes overwrites the startTime that the first callback measures
 * against.
 */
public class HttpAsyncTask {
    private static final String TAG = HttpAsyncTask.class.getName();

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";

    /**
     * Used by the single-argument constructor, so new HttpAsyncTask(url) form-encodes its
     * parameters as a POST.
     */
    public static final String METHOD_DEFAULT = POST;
    public static final String ENCODING_DEFAULT = "UTF-8";

    /**
     * Target address; makeUrl appends GET parameters to this field in place, so getDomain, getUri
     * and the logs all see the extended URL afterwards.
     */
    protected String url;
    protected String method;
    protected String encoding;
    /**
     * Nanosecond stamp from System.nanoTime, set just before the call is enqueued.
     */
    protected long startTime;
    /**
     * Milliseconds from startTime to onResponse; it stays 0 until the first response arrives.
     */
    protected long latency;

    /**
     * Keyed by header name, so a later put replaces an earlier value; entries whose value is null
     * or empty are kept here but skipped by setHeader.
     */
    protected Map<String, String> headers = new HashMap<>();

    public HttpAsyncTask(String url) {
        this.initialize(url, METHOD_DEFAULT, ENCODING_DEFAULT, null);
    }

    public HttpAsyncTask(String url, String method) {
        this.initialize(url, method, ENCODING_DEFAULT, null);
    }

    public HttpAsyncTask(String url, String method, String encoding) {
        this.initialize(url, method, encoding, null);
    }

    /**
     * The map goes to initialize as cookie parameters, so its entries become Cookie pairs, not
     * query or body parameters.
     */
    public HttpAsyncTask(String url, String method, Map<String, String> param) {
        this.initialize(url, method, ENCODING_DEFAULT, param);
    }

    /**
     * Headers added after construction are still sent, because setHeader reads this map only when
     * an execute method runs.
     */
    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    /**
     * The url argument is a local file path: its file becomes the "files" part and its extension
     * selects the MIME type, while the request itself is always POSTed to the instance's url.
     * setHeader is not called here, so only Accept-Encoding goes out with this request.
     */
    public void excuteUpload(String url, Map<String, Object> params, final HttpAsyncTaskUploadListener listener) {
        if (TextUtils.isEmpty(this.url) == false) {
            File file = new File(url);
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            final MediaType mediaType = MediaType.parse(mimetype);

            MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);

            multipartBuilder.addFormDataPart("files", file.getName(),
                RequestBody.create(mediaType, file));

            // Each extra value is turned into text with String.valueOf, so a null value is sent as
            // the text "null".
            for (String key : params.keySet()) {
                multipartBuilder.addFormDataPart(key, String.valueOf(params.get(key)));
            }

            Request.Builder builder = new Request.Builder();

            Request request = builder.addHeader("Accept-Encoding", "gzip, deflate")
                .url(this.url)
                .post(multipartBuilder.build())
                .build();

            request(request, listener);
        } else {
            // Reported synchronously with a null status code and body; no request is made.
            listener.onReceive(new Result(65538, "url is null or empty"), null, null);
        }
    }

    /**
     * Sends a body the caller has already built; the JSON and byte-array overloads log the start
     * themselves and then delegate here, which is why this method does no start logging.
     */
    public void execute(RequestBody body, final HttpAsyncTaskListener listener) {
        if (TextUtils.isEmpty(this.url)) {
            listener.onReceive(new Result(65538, "url is null or empty"), null);

            return;
        }

        Request.Builder builder = new Request.Builder();
        setHeader(builder);

        // Switching on a null method string throws NullPointerException; only unknown non-null
        // names reach the default branch.
        switch (this.method) {
            case GET:
                // For GET the body argument is not attached; the request carries only the URL and
                // headers.
                Request request = builder.url(this.url)
                    .build();
                request(request, listener);

                break;
            case POST:
                builder.method(this.method, body);

                request = builder.url(url)
                    .build();
                request(request, listener);

                break;
            case PUT:
                builder.method(this.method, body);

                request = builder.url(url)
                    .build();
                request(request, listener);

                break;
            case DELETE:
                builder.method(this.method, body);

                request = builder.url(url)
                    .build();
                request(request, listener);

                break;
            default:
                // An unknown method is logged and reported with result 65538 before any request is
                // built.
                String message = "wrong method :  " + this.method;

                Log.e(TAG, message);
                listener.onReceive(new Result(65538, message), null);
        }
    }

    /**
     * For GET the map becomes a query string via makeUrl; for POST, PUT and DELETE it becomes a
     * form-encoded body. This is the only execute path that tolerates a null listener, in which
     * case the response is still read and logged.
     */
    public void execute(Map<String, String> param, final HttpAsyncTaskListener listener) {
        if (TextUtils.isEmpty(this.url)) {
            if (listener != null) {
                listener.onReceive(new Result(65538, "url is null or empty"), null);
            }

            return;
        }

        Request.Builder builder = new Request.Builder();
        setHeader(builder);

        switch (this.method) {
            case GET:
                // Runs before the start log so the logged URL already includes the query string.
                makeUrl(param);

                // Traffic to the log server is excluded from HTTP start/end logging.
                if (isGameLogUrl() == false) {
                    Log.HttpStart(hashCode(), method, url, headers, param);
                }

                Request request = builder.url(url)
                    .build();
                request(request, listener);

                break;
            case POST:
                // With a null map setFromBody leaves the builder untouched, so OkHttp's builder
                // default of GET is what goes out, whatever this.method says.
                setFromBody(this.method, builder, param);

                if (isGameLogUrl() == false) {
                    Log.HttpStart(hashCode(), method, url, headers, param);
                }

                request = builder.url(url)
                    .build();
                request(request, listener);

                break;
            case PUT:
                setFromBody(this.method, builder, param);

                if (isGameLogUrl() == false) {
                    Log.HttpStart(hashCode(), method, url, headers, param);
                }

                request = builder.url(url)
                    .build();
                request(request, listener);

                break;
            case DELETE:
                setFromBody(this.method, builder, param);

                if (isGameLogUrl() == false) {
                    Log.HttpStart(hashCode(), method, url, headers, param);
                }

                request = builder.url(url)
                    .build();
                request(request, listener);

                break;
            default:
                String message = "wrong method :  " + this.method;

                Log.e(TAG, message);

                if (listener != null) {
                    listener.onReceive(new Result(65538, message), null);
                }
        }
    }

    public void execute(HttpAsyncTaskListener listener) {
        // The cast selects the Map overload; with a null map GET adds no query and the other
        // methods send no form body.
        this.execute((Map<String, String>) null, listener);
    }

    /**
     * A null JSON object falls back to the Map path with no parameters rather than sending an
     * empty JSON body.
     */
    public void execute(JSONObject param, HttpAsyncTaskListener listener) {
        if (param != null) {
            if (isGameLogUrl() == false) {
                Log.HttpStart(hashCode(), this.method, this.url, this.headers, param);
            }

            // The object is serialised with toString and sent as UTF-8 JSON.
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            this.execute(RequestBody.create(JSON, param.toString()), listener);
        } else {
            this.execute((Map<String, String>) null, listener);
        }
    }

    /**
     * A null array falls back to the Map path with no parameters; otherwise the bytes are sent
     * unchanged as an octet-stream body.
     */
    public void execute(byte[] param, HttpAsyncTaskListener listener) {
        if (param != null) {
            if (isGameLogUrl() == false) {
                Log.HttpStart(hashCode(), this.method, this.url, this.headers, param);
            }

            MediaType BYTE_ARRAY_MEDIATYPE = MediaType.parse("application/octet-stream; charset=utf-8");
            this.execute(RequestBody.create(BYTE_ARRAY_MEDIATYPE, param), listener);
        } else {
            this.execute((Map<String, String>) null, listener);
        }
    }

    /**
     * Every supported method builds the same bodiless request, so the method name is only
     * validated here; the result is decoded as a Bitmap by the callback.
     */
    public void executeBitmap(final HttpAsyncTaskBitmapListener listener) {
        if (TextUtils.isEmpty(this.url)) {
            listener.onReceive(new Result(65538, "url is null or empty"), null);

            return;
        }

        Request.Builder builder = new Request.Builder();
        setHeader(builder);

        switch (this.method) {
            case GET:
            case POST:
            case PUT:
            case DELETE:
                if (isGameLogUrl() == false) {
                    Log.HttpStart(hashCode(), method, url, headers, null);
                }

                Request request = builder.url(url)
                    .build();
                request(request, listener);

                break;
            default:
                String message = "wrong method :  " + this.method;

                Log.e(TAG, message);

                listener.onReceive(new Result(65538, message), null);
        }
    }

    /**
     * Headers are added in a fixed order and later puts replace earlier ones: session device-info
     * entries can replace the fixed headers, NetworkExtensionCache entries replace any of those,
     * and the Cookie header is written last. cookieParams are extra cookie pairs merged after
     * NS_Lang and NS_Region.
     */
    protected void initialize(String url, String method, String encoding, Map<String, String> cookieParams) {
        this.url = url;
        this.method = method;
        this.encoding = encoding;

        SessionImpl session = SessionImpl.getInstance();

        Context applicationContext = session.getApplicationContext();

        // With a country code both countryCode and GeoLocation are set; without one, GeoLocation
        // gets an empty string, which setHeader drops, and countryCode is not added.
        String geoLocation = session.getCountryCode();
        if (geoLocation != null) {
            this.addHeader("countryCode", geoLocation);
            this.addHeader("GeoLocation", geoLocation);

        } else {
            this.addHeader("GeoLocation", new String());
        }

        this.addHeader("DeviceModel", Utils.getDeviceModelName());
        this.addHeader("TimeZone", Utils.getTimeZoneOnLog());
        this.addHeader("NetworkStatus", Utils.getNetwork(applicationContext));
        this.addHeader("ScreenSize", Utils.getScreenSize(applicationContext));

        // Locale.toString gives a form such as "en_US"; the same string feeds the locale header,
        // NMLanguage and the NS_Lang cookie.
        String language = Locale.getDefault().toString();
        this.addHeader("locale", language);

        this.addHeader("platform", "android");
        this.addHeader("version", Configuration.getSDKVersion());
        this.addHeader("module", "sdk");

        String region = session.getRegion();

        // This local map hides the headers field; null values become empty strings, so setHeader
        // leaves those keys out.
        Map<String, String> headers = session.getZalvovanSDeviceInfo();
        if (headers != null) {
            String temp;
            for (String key : headers.keySet()) {
                temp = headers.get(key);
                if (temp == null) {
                    temp = new String();
                }

                this.addHeader(key, temp);
            }
        }

        this.addHeader("NMLanguage", language);
        // A null region gives an empty NMRegion value, which setHeader omits, while the NS_Region
        // cookie below is still sent with an empty value.
        if (region != null) {
            this.addHeader("NMRegion", region);

        } else {
            this.addHeader("NMRegion", new String());
        }
        // The extra headers of the newer generation, such as NMCharacterID (Profile.setCharacterID).
        this.headers.putAll(NetworkExtensionCache.getInstance().getAll());

        // cookies
        List<String> cookies = new ArrayList<>();
        // NS_Lang and NS_Region always come first; setCookies skips caller keys with these names
        // so each appears once.
        cookies.add("NS_Lang=" + language);

        if (region != null) {
            cookies.add("NS_Region=" + region);

        } else {
            cookies.add("NS_Region=");
        }

        // Caller cookies must be merged into the list before addCookie joins it into the single
        // Cookie header.
        setCookies(cookieParams, cookies);
        addCookie(cookies);
    }

    /**
     * Copies every header with a non-empty value into the builder, in HashMap iteration order.
     */
    protected void setHeader(Request.Builder builder) {
        String key;
        String value;

        for (Iterator<String> iterator = this.headers.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            value = this.headers.get(key);

            if (TextUtils.isEmpty(value) == false) {
                builder.addHeader(key, value);
            }
        }
    }

    protected void makeUrl(Map<String, String> param) {
        if (param != null) {
            Object temp;

            for (String key : param.keySet()) {
                temp = param.get(key);

                // temp is typed Object, so a null value goes through String.valueOf(Object) and
                // becomes the text "null".
                if ((temp instanceof String) == false) {
                    temp = String.valueOf(temp);
                }

                if (this.url.contains("?") == false) {
                    this.url += "?" + key + "=" + temp;

                } else {
                    this.url += "&" + key + "=" + temp;
                }
            }
        }
    }

    /**
     * Form-encodes every pair and sets it as the body of the given method; null values become the
     * text "null". A null map leaves the builder's method unset.
     */
    private void setFromBody(String method, Request.Builder builder, Map<String, String> params) {
        if (params != null) {
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

            Object value = null;

            for (String key : params.keySet()) {
                value = params.get(key);

                if ((value instanceof String) == false) {
                    value = String.valueOf(value);
                }

                formEncodingBuilder.add(key, (String) value);
            }

            builder.method(method, formEncodingBuilder.build());
        }
    }

    private void request(Request request, final Object listener) {
        // A new client per request lets setTimeOut choose timeouts per URL without affecting other
        // requests.
        OkHttpClient client = new OkHttpClient();

        setTimeOut(client);

        Callback callback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();

                if (isGameLogUrl() == false) {
                    Log.HttpEndFail(hashCode(), method, url, e.getMessage());
                }

                if (listener != null) {
                    Result result = null;

                    // The class is compared exactly, so only a plain SocketTimeoutException gets
                    // 65540 plus the timeout log and a longer log timeout; every other
                    // IOException, subclasses included, gets 65539.
                    if (e.getClass() == SocketTimeoutException.class) {
                        sendTimeoutLog();

                        checkLogTimeOutIncrease();

                        result = new Result(65540,
                            e.getMessage());
                    } else {
                        result = new Result(65539,
                            e.getMessage());
                    }

                    // Failure callbacks receive the error result with null payloads; an unknown
                    // listener type is only logged.
                    if (listener instanceof HttpAsyncTaskListener) {
                        ((HttpAsyncTaskListener) listener).onReceive(result, null);

                    } else if (listener instanceof HttpAsyncTaskBitmapListener) {
                        ((HttpAsyncTaskBitmapListener) listener).onReceive(result, null);

                    } else if (listener instanceof HttpAsyncTaskUploadListener) {
                        ((HttpAsyncTaskUploadListener) listener).onReceive(result, null, null);

                    } else {
                        Log.e(TAG, "wrong listner " + listener);
                    }
                }
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // Latency must be set first, because sendLatencyLog and sendGlobalLatencyLog both
                // read this.latency.
                setLatency();

                checkLogTimeOutDecrease();

                sendLatencyLog();

                // latencyUrl 요청이면 글로벌 latency 로그를 보내고 종료한다.
                boolean isSendGlobalLatencyLog = sendGlobalLatencyLog(response);
                // When true, sendGlobalLatencyLog has already read the response body, which cannot
                // be read a second time, so the listener branches below are skipped.
                if (isSendGlobalLatencyLog == true) {
                    Log.v(TAG, "isSendGlobalLatencyLog true. return");

                    return;
                }

                if (listener == null) {
                    // Without a listener the body is still read so the end of the request can be
                    // logged.
                    httpEndSuccess(response.body().string());

                } else if (listener instanceof HttpAsyncTaskListener) {
                    String result = "";

                    String contentEncode = response.header("Content-Encoding");

                    // A deflate-encoded body is buffered whole and then inflated here before being
                    // turned into text.
                    if (TextUtils.isEmpty(contentEncode) == false
                        && contentEncode.equals("deflate") == true) {
                        BufferedInputStream bis = new BufferedInputStream(response.body().byteStream());

                        ByteArrayOutputStream os = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];

                        int count;
                        while ((count = bis.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }

                        os.flush();

                        ByteArrayOutputStream os2 = new ByteArrayOutputStream();

                        // The true argument makes the Inflater expect raw deflate data without the
                        // zlib header and checksum.
                        Inflater decompresser = new Inflater(true);

                        InflaterOutputStream iOS = new InflaterOutputStream(os2, decompresser);
                        // If inflating fails the stack trace is printed and result stays the empty
                        // string, which is still reported below with code 0.
                        try {
                            iOS.write(os.toByteArray());
                            iOS.close();

                            // Bytes are decoded with the platform default charset, not the
                            // encoding field.
                            result = new String(os2.toByteArray());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else {
                        result = response.body().string();
                    }

                    httpEndSuccess(result);

                    // OkHttp calls onResponse for every HTTP status, so code 0 here only means a
                    // response arrived; the status code is not checked for this listener.
                    Result successResult = new Result(0, "Success");

                    ((HttpAsyncTaskListener) listener).onReceive(successResult, result);

                } else if (listener instanceof HttpAsyncTaskBitmapListener) {
                    // BitmapFactory.decodeStream returns null for data it cannot decode, and that
                    // null is still delivered with code 0.
                    Bitmap bm = BitmapFactory.decodeStream(response.body().byteStream());

                    httpEndSuccess("bitmap");

                    Result result = new Result(0, "Success");

                    ((HttpAsyncTaskBitmapListener) listener).onReceive(result, bm);

                } else if (listener instanceof HttpAsyncTaskUploadListener) {
                    // The upload listener receives the HTTP status as text, for example "200",
                    // together with the body string.
                    Result successResult = new Result(0, "Success");

                    ((HttpAsyncTaskUploadListener) listener).onReceive(successResult,
                        Integer.toString(response.code()), response.body().string());

                } else {
                    Log.e(TAG, "wrong listner " + listener);
                }
            }
        };

        // Stamped right before enqueueing, so the measured latency covers queueing, connection
        // setup and waiting for the response headers.
        setStartTime();

        client.newCall(request).enqueue(callback);
    }

    private void setLatency() {
        long endTime = System.nanoTime();

        // Integer division turns nanoseconds into whole milliseconds: 250,400,000 ns gives 250,
        // and anything under 1 ms gives 0, which sendLatencyLog then skips.
        this.latency = (endTime - this.startTime) / 1000000;

        Log.v(TAG, this.url + " : " + this.latency + "ms");
    }

    private void setStartTime() {
        this.startTime = System.nanoTime();
    }

    /**
     * True when the session's "logUrl" string contains this URL's host as a substring; false when
     * the host cannot be extracted or no log URL is set.
     */
    protected boolean isGameLogUrl() {
        boolean isGameLogUrl = false;

        String domain = this.getDomain();

        if (TextUtils.isEmpty(domain) == false) {
            String logUrl = SessionImpl.getInstance().getUrl("logUrl");
            if (logUrl != null) {
                isGameLogUrl = logUrl.contains(domain);
            }
        }

        return isGameLogUrl;
    }

    private void setTimeOut(OkHttpClient client) {
        if (client == null) {
            Log.e(TAG, "okHttpClient is null");

            return;
        }

        // Connect, read and write each get the configured seconds in milliseconds; a 10 s setting
        // gives 10000 ms.
        int timeout = Configuration.getHttpTimeOutSec() * 1000;

        if (isGameLogUrl() == true) {
            // Log-server requests share one static timeout across instances; 0 means not yet set,
            // so it starts at twice the configured value, 20000 ms for a 10 s setting.
            timeout = LogManager.logTimeoutMilliseconds;

            if (timeout == 0) {
                timeout = Configuration.getHttpTimeOutSec() * 1000 * 2;
                LogManager.logTimeoutMilliseconds = timeout;
            }

            // The shared value is capped at LogManager.MAX_LOG_TIMEOUT_MILLISECONDS and the cap is
            // written back so later requests start from it.
            if (LogManager.MAX_LOG_TIMEOUT_MILLISECONDS < timeout) {
                Log.w(TAG, "log timeout too long " + timeout);
                timeout = LogManager.MAX_LOG_TIMEOUT_MILLISECONDS;
                LogManager.logTimeoutMilliseconds = timeout;
            }

            Log.v(TAG, "gameLog timeout " + timeout);
        }

        client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);
    }

    private void httpEndSuccess(String result) {
        if (isGameLogUrl() == false) {
            Log.HttpEndSuccess(hashCode(), this.method, this.url, result);
        }
    }

    private void sendLatencyLog() {
        // Sampling comes first, so most of the work below happens only for the sampled share of
        // responses.
        boolean sendLatencyLog = isSendLatencyLog();
        if (sendLatencyLog == false) {
            Log.v(TAG, "don't send latencyLog");

            return;
        }

        // Sub-millisecond or unset latencies are not reported.
        if (0 == this.latency) {
            Log.v(TAG, "latency is 0. don't send");

            return;
        }

        String domain = this.getDomain();

        SessionImpl session = SessionImpl.getInstance();
        String logUrl = session.getUrl("logUrl");

        if (logUrl != null && logUrl.contains(domain) == true) {
            Log.v(TAG, "Url is logUrl. don't send. latency : " + this.latency);

            return;
        }

        Context applicationContext = session.getApplicationContext();
        if (applicationContext == null) {
            Log.v(TAG, "Activity is null. don't send");

            return;
        }
        // This country code comes from SessionDataManager storage, a different source from
        // session.getCountryCode used for the headers.
        String countryCode = SessionDataManager.getCountryCode(applicationContext.getApplicationContext());

        Map<String, Object> params = new HashMap<>();

        params.put("Latency", this.latency);
        params.put("GameCode", Configuration.getGameCode());
        params.put("Network", Utils.getNetwork(applicationContext));
        params.put("Protocol", this.getProtocol());
        params.put("Domain", this.getDomain());
        params.put("Uri", this.getUri());
        params.put("Method", this.method);

        // Without a stored country code the record is saved as Type 1; with one, any previously
        // saved record is parsed, sent with its own Type and cleared by saving null. In both cases
        // the current record is then sent below.
        if (TextUtils.isEmpty(countryCode) == true) {
            Log.d(TAG, "countryCode is null save log...");

            params.put("Type", 1);

            JSONObject json = (JSONObject) Utils.toJSON(params);

            SessionDataManager.saveLatencyLog(applicationContext.getApplicationContext(), json.toString());

        } else {
            String savedLog = SessionDataManager.getLatencyLog(applicationContext.getApplicationContext());

            if (TextUtils.isEmpty(savedLog) == false) {
                Log.d(TAG, "savedLog exist. send Log");

                try {
                    Map<String, Object> temp = Utils.toMap(new JSONObject(savedLog));

                    ZalvovanLog.sendLatency((Integer) temp.get("Type"), temp);

                    SessionDataManager.saveLatencyLog(applicationContext.getApplicationContext(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ZalvovanLog.sendLatency(1, params);
    }

    /**
     * @return 임의의 확률에 따른 로그 전송 설정
     */
    private boolean isSendLatencyLog() {
        boolean logSend = false;

        SessionImpl session = SessionImpl.getInstance();

        String chanceStr = session.getUrl("latencyChance");

        Log.v(TAG, "latencyChance : " + chanceStr);

        if (TextUtils.isEmpty(chanceStr) == true) {
            Log.e(TAG, "latencyChance is null or empty");

        } else {
            if (TextUtils.isDigitsOnly(chanceStr) == false) {
                Log.e(TAG, "latencyChance is not integer value");

            } else {
                int chance = Integer.valueOf(chanceStr);
                if (chance <= 0) {
                    Log.v(TAG, "latencyChance is < 0");

                } else {
                    if (100 <= chance) {
                        chance = 100;
                    }

                    if (100 == chance) {
                        Log.v(TAG, "send");

                        logSend = true;

                    } else {
                        Random random = new Random();
                        int randomInteger = random.nextInt(100);

                        Log.v(TAG, "randomInteger : " + randomInteger);

                        if (chance < randomInteger) {
                            Log.v(TAG, "don't send. cause of percent");

                        } else {
                            Log.v(TAG, "send");

                            logSend = true;
                        }

                    }

                }

            }

        }

        return logSend;
    }

    /**
     * After a socket timeout to the log server the shared timeout is doubled while it is below the
     * maximum and then clamped to it; starting from 20000 ms it goes to 40000 ms. Only later
     * requests see the new value, since this client's timeouts are already set.
     */
    private void checkLogTimeOutIncrease() {
        if (isGameLogUrl() == true) {
            int interval = LogManager.logTimeoutMilliseconds;

            // MAX를 넘지 않도록

            if (LogManager.MAX_LOG_TIMEOUT_MILLISECONDS > interval) {
                LogManager.logTimeoutMilliseconds *= 2;
            }

            if (LogManager.MAX_LOG_TIMEOUT_MILLISECONDS < LogManager.logTimeoutMilliseconds) {
                LogManager.logTimeoutMilliseconds = LogManager.MAX_LOG_TIMEOUT_MILLISECONDS;
            }
        }
    }

    /**
     * After a successful log-server response a timeout above twice the configured value is brought
     * back to it; with a 10 s setting, 80000 ms drops to 20000 ms.
     */
    private void checkLogTimeOutDecrease() {
        if (isGameLogUrl() == true) {
            int timeout = LogManager.logTimeoutMilliseconds;

            int timeOutSec = Configuration.getHttpTimeOutSec() * 1000 * 2;

            if (timeOutSec < timeout) {
                LogManager.logTimeoutMilliseconds = timeOutSec;
            }
        }
    }

    protected String getDomain() {
        String result = null;

        if (TextUtils.isEmpty(this.url) == false) {
            String realUrl = "://";

            int rootIndex = this.url.indexOf(realUrl);
            if (-1 != rootIndex) {
                String path = this.url.substring(rootIndex + realUrl.length());
                result = path;

                int pathIndex = path.indexOf("/");

                if (-1 == pathIndex) {
                    pathIndex = path.indexOf("?");

                    if (-1 != pathIndex) {
                        result = path.substring(0, pathIndex);
                    }

                } else {
                    result = path.substring(0, pathIndex);
                }
            }
        }

        return result;
    }

    /**
     * Returns the text before "://", such as "https", or null when the URL has no scheme
     * separator.
     */
    private String getProtocol() {
        String result = null;

        String realUrl = "://";

        int rootIndex = this.url.indexOf(realUrl);
        if (-1 != rootIndex) {
            result = this.url.substring(0, rootIndex);
        }

        return result;
    }

    private String getUri() {
        String uri = null;

        if (TextUtils.isEmpty(this.url) == false) {
            String realUrl = "://";

            int rootIndex = this.url.indexOf(realUrl);
            if (-1 != rootIndex) {

                String path = this.url.substring(rootIndex + realUrl.length());

                rootIndex = path.indexOf("/");

                if (-1 == rootIndex) {
                    uri = "";

                } else {

                    if (rootIndex >= path.length()) {
                        uri = "";

                    } else {
                        int queryIndex = path.indexOf("?");

                        if (-1 == queryIndex) {
                            uri = path.substring(rootIndex);

                        } else {
                            uri = path.substring(rootIndex, queryIndex);

                        }

                    }

                }

            }

        }

        return uri;
    }

    /**
     * Every pair is followed by "; ", trailing one included, so the default list with no region
     * becomes "NS_Lang=en_US; NS_Region=; ".
     */
    private void addCookie(List<String> cookies) {
        if (cookies != null) {
            StringBuilder sb = new StringBuilder();

            for (String cookie : cookies) {
                cookie += "; ";
                sb.append(cookie);
            }

            this.addHeader("Cookie", sb.toString());
        }
    }

    /**
     * Adds caller cookies as key=value, skipping empty keys and, case-insensitively, NS_Lang and
     * NS_Region; a null value gives "key=".
     */
    private void setCookies(Map<String, String> params, List<String> cookies) {
        if (params != null) {
            String key = null;
            String value = null;

            for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();

                if (TextUtils.isEmpty(key) == true) {
                    Log.w(TAG, "key is null or empty");

                    continue;
                }

                if (key.equalsIgnoreCase("NS_Lang") == true) {
                    Log.v(TAG, "already contains : " + "NS_Lang");

                    continue;
                }

                if (key.equalsIgnoreCase("NS_Region") == true) {
                    Log.v(TAG, "already contains : " + "NS_Region");

                    continue;
                }

                value = params.get(key);
                if (value == null) {
                    value = new String();
                }

                cookies.add(key + "=" + value);
            }
        }
    }

    /**
     * Builds the same fields as the latency record apart from Latency and follows the same
     * save-or-flush rule with Type 2, but runs without sampling, after every plain socket timeout
     * to a host outside the log URL.
     */
    private void sendTimeoutLog() {
        SessionImpl session = SessionImpl.getInstance();

        String logUrl = session.getUrl("logUrl");

        String domain = this.getDomain();

        if (logUrl != null && logUrl.contains(domain) == true) {
            Log.v(TAG, "Url is logUrl. don't send.");

            return;
        }

        Context applicationContext = session.getApplicationContext();
        if (applicationContext == null) {
            Log.v(TAG, "context is null. don't send");

            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("GameCode", Configuration.getGameCode());
        params.put("Network", Utils.getNetwork(applicationContext));
        params.put("Protocol", this.getProtocol());

        params.put("Domain", this.getDomain());
        params.put("Uri", this.getUri());
        params.put("Method", this.method);

        String countryCode = SessionDataManager.getCountryCode(applicationContext.getApplicationContext());
        if (TextUtils.isEmpty(countryCode) == true) {
            Log.d(TAG, "countryCode is null save log...");

            params.put("Type", 2);

            JSONObject json = (JSONObject) Utils.toJSON(params);

            SessionDataManager.saveLatencyLog(applicationContext.getApplicationContext(), json.toString());

        } else {
            String savedLog = SessionDataManager.getLatencyLog(applicationContext.getApplicationContext());

            if (TextUtils.isEmpty(savedLog) == false) {
                Log.d(TAG, "savedLog exist. send Log");

                try {
                    Map<String, Object> temp = Utils.toMap(new JSONObject(savedLog));

                    ZalvovanLog.sendLatency((Integer) temp.get("Type"), temp);

                    SessionDataManager.saveLatencyLog(applicationContext.getApplicationContext(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        // The current timeout record is always sent as type 2, whether or not it was also saved
        // above.
        ZalvovanLog.sendLatency(2, params);
    }

    /**
     * Returns true when the caller must stop handling the response, because the body has been
     * consumed here. It is false when "latencyUrl" is empty, does not contain this host, or no
     * application context exists; a body that cannot be read or parsed as JSON still returns true,
     * with nothing sent.
     */
    private boolean sendGlobalLatencyLog(Response res) {
        SessionImpl session = SessionImpl.getInstance();

        String latencyUrl = session.getUrl("latencyUrl");

        if (TextUtils.isEmpty(latencyUrl) == true) {
            Log.v(TAG, "latencyUrl is null or empty");

            return false;
        }

        if (latencyUrl.contains(this.getDomain()) == false) {
            Log.v(TAG, "Url is not latencyUrl.");

            return false;
        }

        Context applicationContext = session.getApplicationContext();
        if (applicationContext == null) {
            Log.v(TAG, "Activity is null. don't send");

            return false;
        }

        String serverIp;
        try {
            // A JSON body without "serverIp" yields "0", matching the "0" fallback used for
            // clientIp.
            serverIp = new JSONObject(res.body().string()).optString("serverIp", "0");
        } catch (JSONException e) {
            e.printStackTrace();

            return true;
        } catch (IOException e) {
            e.printStackTrace();

            return true;
        }

        Map<String, Object> params = new HashMap<>();

        params.put("serverIp", serverIp);

        String clientIp = SessionDataManager.getClientIP(applicationContext.getApplicationContext());
        if (TextUtils.isEmpty(clientIp) == true) {
            clientIp = "0";
        }

        params.put("clientIp", clientIp);

        // Wall-clock milliseconds mark when the measurement was reported, while latency holds the
        // nanoTime-based duration.
        params.put("decimalTimestamp", System.currentTimeMillis());
        params.put("latency", this.latency);
        params.put("networkKind", Utils.getNetwork(applicationContext));

        String operator = Utils.getNetworkOperater(applicationContext);

        if (TextUtils.isEmpty(operator) == false) {
            params.put("carrier", operator);

        } else {
            params.put("carrier", "NONE");
        }

        // Sent as type 3 directly, without the sampling or country-code saving used for types 1
        // and 2.
        ZalvovanLog.sendLatency(3, params);

        return true;
    }

    /**
     * Receives a null bitmap on any failure and also whenever the body cannot be decoded as an
     * image.
     */
    public interface HttpAsyncTaskBitmapListener {
        void onReceive(Result result, Bitmap bitmap);
    }

    /**
     * Receives a null response on failure; on success it gets the body text, inflated first when
     * the server sent deflate.
     */
    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    /**
     * Receives null code and body on failure; on success the HTTP status as text and the body
     * string.
     */
    public interface HttpAsyncTaskUploadListener {
        void onReceive(Result result, String responseCode, String response);
    }
}
