/*
 * Runs the SDK session for a game's Activity. The static createSession binds the activity and
 * checks configuration, and only after that does getInstance hand out the single shared Session,
 * whose methods pass the work to SessionImpl's singleton. Each listener-based call follows the
 * same pattern. If no activity is bound, the listener is called at once on the caller's thread
 * with a Result built from code 196610. Otherwise SessionImpl gets a wrapper listener that logs
 * the outcome and posts the caller's listener to the bound activity's UI thread. Lifecycle
 * callbacks are passed on unchanged, and nested value classes and listener interfaces carry
 * channel options, OTP data and results back to the game.
 */
package net.zalvovan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.core.ChannelManager;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.customersupport.impl.CustomerSupportImpl;
import net.zalvovan.impl.ConfigurationImpl;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.uiview.UiViewImpl;

/**
 * Session has no instance fields. Every method reads the bound activity and all data from
 * SessionImpl.getInstance(), so the one Session object holds no state of its own and every caller
 * sees the same session.
 */
public class Session
{
    /**
     * Resolves to the fully qualified class name. It tags both the android.util.Log lines and the
     * SDK's own Log calls below.
     */
    private static final String TAG = Session.class.getName();

    /**
     * This is public, static and not final. Any code in the process can assign it, and the new
     * value is what every later reader sees.
     */
    public static boolean USE_CHANNEL_CONNECTION_MODIFIED = false;
    /**
     * These three OTP values are plain mutable statics, not constants. They start at 8, 180 and 30
     * and keep whatever value was last assigned to them.
     */
    public static int OTP_LENGTH = 8;
    public static int OTP_LIFE_CYCLE = 180;
    public static int OTP_HISTORY_PERIOD = 30;

    /**
     * The constructor is private, so the only instance is the one SessionHolder creates, and
     * callers reach it only through getInstance.
     */
    private Session() {}

    /**
     * A null activity returns false before SessionImpl is touched. Otherwise the activity is bound
     * first and the configuration is checked second. A failed check unbinds the activity again, so
     * after a failed call getInstance keeps returning null just as it did before.
     * SessionImpl.initialize runs only after a passing check, and that path is the only one that
     * returns true. A repeat call with a non-null activity rebinds it and runs the checks again.
     */
    public static boolean createSession(Activity activity) {
        Log.APICalled("boolean Session.createSession()", "Parameters\nactivity : " + activity);
        android.util.Log.d(TAG, "Parameters\nactivity : " + activity);
        if (activity == null) {
            android.util.Log.e(TAG, "Activity is null. init fail");
            Log.APIReturn("boolean Session.createSession()", "Activity is null. return false");
            return false;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        sessionImpl.setActivity(activity);
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();

        // These three configuration calls run in this fixed order on every call that reaches this
        // point, including repeat calls after an earlier success.
        configurationImpl.checkDynamicConfiguration();
        configurationImpl.print();
        if (configurationImpl.checkConfiguration() == false) {
            android.util.Log.e(TAG, "Configuration setting is fail");
            // Clearing the binding here keeps the no-activity guards in the instance methods
            // active after a failed setup. Without it, a half-configured session would look ready.
            sessionImpl.setActivity(null);
            Log.APIReturn("boolean Session.createSession()", "Configuration setting is fail. return false");
            return false;
        }
        // Initialization runs only once the activity is bound and the configuration check has
        // passed.
        sessionImpl.initialize();

        Log.d(TAG, "return true");
        Log.APIReturn("boolean Session.createSession()", "return true");
        return true;
    }

    /**
     * The game's activity was created. The SDK takes its application context at once, so that
     * what is set before createSession (Configuration) already works.
     */
    public static void onCreated(Activity activity) {
        Log.APICalled("void Session.onCreated()", "Parameters\nactivity : " + activity);
        // A null activity is ignored, so Configuration keeps any context it already had. Only the
        // application context is handed on, never the activity itself.
        if (activity != null) {
            Configuration.setContext(activity.getApplicationContext());
        }
    }

    /**
     * The game's activity received a new intent; its deep link goes to the plug-ins that take
     * deep links.
     */
    public static void onNewIntent(Context context, Intent intent) {
        // The context argument is only logged; only the intent goes to SessionImpl. No activity
        // check is made here, unlike the listener-based methods.
        Log.APICalled("void Session.onNewIntent()", "Parameters\ncontext : " + context + "\nintent : " + intent);
        SessionImpl.getInstance().onNewIntent(intent);
    }

    /**
     * Returns null until an activity is bound, whether by createSession or setActivity, and again
     * after a failed createSession or setActivity(null). Once an activity is bound, every call
     * returns the same instance. Callers must check for null before chaining a call on the result.
     */
    public static Session getInstance() {
        Session instance;
        SessionImpl sessionImpl = SessionImpl.getInstance();
        if (sessionImpl.getActivity() == null) {
            Log.e(TAG, "Activity is null. call API. boolean createSession(Activity activity)");
            instance = null;
        } else {
            // The first access to SessionHolder is what creates the Session. The JVM's
            // class-initialization rules run that creation at most once, even with concurrent
            // callers.
            instance = SessionHolder.instance;
        }
        return instance;
    }

    /**
     * The activity is read once, at call time, and captured by the wrapper. The result is
     * therefore posted to that activity's UI thread even if setActivity changes the binding while
     * the connect is still in progress.
     */
    public void connectToChannel(final Channel channel, final ConnectToChannelListener listener) {
        Log.APICalled("void Session.connectToChannel()", "Parameters\nchannel : " + channel + "\nlistener : " + listener);
        Log.d(TAG, "Parameters\nchannel : " + channel + "\nlistener : " + listener);
        final SessionImpl sessionImpl = SessionImpl.getInstance();

        final Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // With no activity, the listener runs synchronously on the caller's thread. It
            // receives an empty option list rather than null, so it can iterate the list without a
            // check.
            Result result = new Result(196610, "Activity is null");
            ArrayList<ChannelConnectOption> channelConnectOptionList = new ArrayList<>();
            String callbackParametersString = result + "\nchannel : " + channel;
            Log.d(TAG, "connectToChannel_callback " + callbackParametersString);
            Log.APICallback("void Session.connectToChannel()", callbackParametersString);
            if (listener != null) {
                listener.onConnect(result, channelConnectOptionList);
            }
        } else {
            // Both log calls run on whichever thread SessionImpl calls the wrapper from; only the
            // caller's listener is moved to the UI thread. runOnUiThread runs the task immediately
            // when already on the UI thread and queues it otherwise.
            sessionImpl.connectToChannel(channel, new ConnectToChannelListener() {
                @Override
                public void onConnect(final Result result, final List<ChannelConnectOption> channelConnectOptionList) {
                    // String concatenation calls toString on the option list, and so on each
                    // ChannelConnectOption inside it.
                    String callbackParametersString = channel + "\n" + result + "\nchannelConnectOptionList : " + channelConnectOptionList;
                    Log.d(TAG, "connectToChannel_callback " + callbackParametersString);
                    Log.APICallback("void Session.connectToChannel()", callbackParametersString);
                    // With a null listener the outcome is still logged; only the post to the UI
                    // thread is skipped.
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onConnect(result, channelConnectOptionList);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The channel named as the newer code names it, which is the Channel constant's name
     * ("GooglePlus", "Kakao", ...), or "EmailAuth" (the e-mail login, which is the own-ID channel)
     * and "GameCenter". A channel connected by name is the newer generation's when the app has it
     * (com.zalvovan.core.ChannelManager).
     */
    public void connectToChannel(String channelName, ConnectToChannelListener listener) {
        // ChannelManager receives the name first, on the caller's thread. Only then is the name
        // mapped to a Channel and passed to the Channel overload, which runs the usual guard and
        // wrapper.
        ChannelManager.getInstance().connectByName(channelName);
        connectToChannel(channelNamed(channelName), listener);
    }

    /**
     * Unlike connectToChannel(String), this method and getChannelID(String) go through
     * channelNamed only; ChannelManager is not told the name.
     */
    public void disconnectFromChannel(String channelName, DisconnectFromChannelListener listener) {
        disconnectFromChannel(channelNamed(channelName), listener);
    }

    public String getChannelID(String channelName) {
        return getChannelID(channelNamed(channelName));
    }

    /**
     * Both aliases are matched exactly and case-sensitively: "EmailAuth" gives
     * Channel.EveryZalvovan and "GameCenter" gives Channel.AppleGameCenter. Any other string is
     * passed unchanged to Channel.valueOf, so it must spell a constant's name exactly. Each alias
     * test puts the literal on the left, so a null name does not fail here and falls through to
     * valueOf.
     */
    private static Channel channelNamed(String channelName) {
        if ("EmailAuth".equals(channelName)) {
            return Channel.EveryZalvovan;
        }
        if ("GameCenter".equals(channelName)) {
            return Channel.AppleGameCenter;
        }
        return Channel.valueOf(channelName);
    }

    /**
     * The OTP goes to SessionImpl exactly as given, with no length or format check at this layer.
     * On the no-activity path the listener gets a default RestrictOTPInput, with a fail count of 0
     * and an empty retry time.
     */
    public void copyPlayerIDWithOTP(String OTP, final CopyPlayerIDWithOTPListener listener) {
        Log.APICalled("void Session.copyPlayerIDWithOTP()", "Parameters\nOTP : " + OTP + ", listener : " + listener);
        Log.d(TAG, "Parameters\nOTP : " + OTP + ", listener : " + listener);
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            // Only the Result is logged here, because this path has no RestrictOTPInput worth
            // printing.
            String callbackParametersString = result.toString();
            Log.d(TAG, "copyPlayerIDWithOTP_callback " + callbackParametersString);
            Log.APICallback("void Session.copyPlayerIDWithOTP()", callbackParametersString);
            if (listener != null) {
                listener.onCopy(result, new RestrictOTPInput());
            }
        } else {
            sessionImpl.copyPlayerIDWithOTP(OTP, new CopyPlayerIDWithOTPListener() {
                @Override
                public void onCopy(final Result result, final RestrictOTPInput restrictOTPInput) {
                    String callbackParametersString = result + " RestrictOTPInput : " + restrictOTPInput;
                    // The debug line prints only the result, while the API callback log also
                    // carries the RestrictOTPInput.
                    Log.d(TAG, "copyPlayerIDWithOTP_callback " + result);
                    Log.APICallback("void Session.copyPlayerIDWithOTP()", callbackParametersString);
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCopy(result, restrictOTPInput);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Follows the same guard-and-wrap pattern as connectToChannel, but the listener receives only
     * a Result. The channel appears in the debug log on both paths.
     */
    public void disconnectFromChannel(final Channel channel, final DisconnectFromChannelListener listener) {
        Log.APICalled("void Session.disconnectFromChannel()", "Parameters\nchannel : " + channel + "\nlistener : " + listener);
        Log.d(TAG, "Parameters\nchannel : " + channel + "\nlistener : " + listener);
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            String callbackParametersString = result.toString();
            Log.d(TAG, "disconnectFromChannel_callback " + channel + ", " + callbackParametersString);
            Log.APICallback("void Session.disconnectFromChannel()", callbackParametersString);
            if (listener != null) {
                listener.onDisconnect(result);
            }
        } else {
            // The wrapper captures channel only so it can write it into the callback log;
            // SessionImpl already received it as the first argument.
            sessionImpl.disconnectFromChannel(channel, new DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(final Result result) {
                    String callbackParametersString = channel + ", " + result;
                    Log.d(TAG, "disconnectFromChannel_callback " + callbackParametersString);
                    Log.APICallback("void Session.disconnectFromChannel()", callbackParametersString);
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDisconnect(result);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs synchronously and makes no activity check. The value comes straight from SessionImpl
     * and is returned as is, null included.
     */
    public String getChannelID(Channel channel) {
        Log.APICalled("String Session.getChannelID()", "Parameters\nchannel : " + channel);
        Log.d(TAG, "Parameters\nchannel : " + channel);
        String channelID = SessionImpl.getInstance().getChannelID(channel);
        Log.d(TAG, "channelID : " + channelID);
        Log.APIReturn("String Session.getChannelID()", "channelID : " + channelID);
        return channelID;
    }

    /**
     * Like the other getters below, this reads SessionImpl directly, with no activity guard, and
     * returns the value unchanged after logging it.
     */
    public Cipher getCipherData(CipherType cipherType) {
        Log.APICalled("Cipher Session.getCipherData()", "Parameters\ncipherType : " + cipherType);
        Log.d(TAG, "Parameters\ncipherType : " + cipherType);
        Cipher cipher = SessionImpl.getInstance().getCipherData(cipherType);
        Log.d(TAG, "cipher : " + cipher);
        Log.APIReturn("Cipher Session.getCipherData()", "cipher : " + cipher);
        return cipher;
    }

    public String getCountryCode() {
        Log.APICalled("String Session.getCountryCode()", null);
        String countryCode = SessionImpl.getInstance().getCountryCode();
        Log.d(TAG, "countryCode : " + countryCode);
        Log.APIReturn("String Session.getCountryCode()", "countryCode : " + countryCode);
        return countryCode;
    }

    /**
     * The caller gets the real token; only the two log lines see the mask. A null token is logged
     * as null, and any other token, including an empty string, as four asterisks.
     */
    public String getGameToken() {
        Log.APICalled("String Session.getGameToken()", null);
        String gameToken = SessionImpl.getInstance().getGameToken();
        // the token itself is kept out of the logs
        String maskedGameToken = (gameToken == null) ? null : "****";
        Log.d(TAG, "gameToken : " + maskedGameToken);
        Log.APIReturn("String Session.getGameToken()", "gameToken : " + maskedGameToken);
        return gameToken;
    }

    /**
     * The public name differs from the source: the value comes from SessionImpl.getClientIP().
     */
    public String getIPAddress() {
        Log.APICalled("String Session.getIPAddress()", null);
        String clientIP = SessionImpl.getInstance().getClientIP();
        Log.d(TAG, "IP address : " + clientIP);
        Log.APIReturn("String Session.getIPAddress()", "IP address : " + clientIP);
        return clientIP;
    }

    public String getJoinedCountryCode() {
        Log.APICalled("String Session.getJoinedCountryCode()", null);
        String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        Log.d(TAG, "JoinedCountryCode : " + joinedCountryCode);
        Log.APIReturn("String Session.getJoinedCountryCode()", "JoinedCountryCode : " + joinedCountryCode);
        return joinedCountryCode;
    }

    public String getPlayerID() {
        Log.APICalled("String session.getPlayerID()", null);
        String playerID = SessionImpl.getInstance().getPlayerID();
        Log.d(TAG, "playerID : " + playerID);
        Log.APIReturn("String session.getPlayerID()", "playerID : " + playerID);
        return playerID;
    }

    public void setRegion(String region) {
    }

    /**
     * Region and world are read fresh from SessionImpl on each call; nothing is cached here.
     */
    public String getRegion() {
        Log.APICalled("String Session.getRegion()", null);
        String region = SessionImpl.getInstance().getRegion();
        Log.d(TAG, "region : " + region);
        Log.APIReturn("String Session.getRegion()", "region : " + region);
        return region;
    }

    public String getWorld() {
        Log.APICalled("String Session.getWorld()", null);
        String world = SessionImpl.getInstance().getWorld();
        Log.d(TAG, "world : " + world);
        Log.APIReturn("String Session.getWorld()", "world : " + world);
        return world;
    }

    /**
     * On the no-activity path the listener gets an empty string for the OTP and an empty history
     * list. Both are non-null, so callers can read them without checks.
     */
    public void issueOTP(final IssueOTPListener listener) {
        Log.APICalled("void Session.issueOTP()", "Parameters\nlistener : " + listener);
        Log.d(TAG, "Parameters\nlistener : " + listener);
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            String callbackParametersString = result.toString();
            Log.d(TAG, "issueOTP_callback " + callbackParametersString);
            Log.APICallback("void Session.issueOTP()", callbackParametersString);
            if (listener != null) {
                listener.onIssue(result, new String(), new ArrayList<OTPAuthenticationHistory>());
            }
        } else {
            // The OTP and the whole history list are written into the callback log through their
            // toString results.
            sessionImpl.issueOTP(new IssueOTPListener() {
                @Override
                public void onIssue(final Result result, final String OTP, final List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
                    String callbackParametersString = result + " OTP : " + OTP + ", OTPAuthenticationHistoryList : " + OTPAuthenticationHistoryList;
                    Log.d(TAG, "issueOTP_callback " + callbackParametersString);
                    Log.APICallback("void Session.issueOTP()", callbackParametersString);
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIssue(result, OTP, OTPAuthenticationHistoryList);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Each result is passed in turn to SessionImpl, then CustomerSupportImpl, then UiViewImpl,
     * each with the same arguments. No request code is filtered out here, so any choice about
     * which codes to handle is left to the receivers.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.APICalled("void Session.onActivityResult()", "Parameters\nrequestCode : " + requestCode + "\nresultCode : " + resultCode + "\ndata : " + data);
        Log.d(TAG, "Parameters\nrequestCode : " + requestCode + "\nresultCode : " + resultCode + "\ndata : " + data);
        SessionImpl.getInstance().onActivityResult(requestCode, resultCode, data);
        CustomerSupportImpl.getInstance().onActivityResult(requestCode, resultCode, data);
        UiViewImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    /**
     * This forward and the lifecycle forwards below go to SessionImpl alone and make no activity
     * check of their own.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Log.APICalled("void Session.onConfigurationChanged()", "Parameters\nnewConfig : " + newConfig);
        SessionImpl.getInstance().onConfigurationChanged(newConfig);
    }
    public void onDestroy() {
        Log.APICalled("void Session.onDestroy()", null);
        SessionImpl.getInstance().onDestroy();
    }
    public void onPause() {
        Log.APICalled("void Session.onPause()", null);
        SessionImpl.getInstance().onPause();
    }
    /**
     * The log string joins array entries with no separator. For example, permissions {"A", "B"}
     * with grantResults {0, -1} log as "permissions : AB, grantResults : 0-1". A null array is
     * skipped in the log but still reaches SessionImpl as null.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        StringBuilder logStringBuilder = new StringBuilder("Parameters\nrequestCode : ").append(requestCode).append(", permissions : ");
        if (permissions != null) {
            for (String perm : permissions) {
                logStringBuilder.append(perm);
            }
        }
        logStringBuilder.append(", grantResults : ");
        if (grantResults != null) {
            for (int res : grantResults) {
                logStringBuilder.append(res);
            }
        }
        Log.APICalled("void Session.onRequestPermissionsResult()", logStringBuilder.toString());
        Log.d(TAG, logStringBuilder.toString());
        SessionImpl.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    public void onResume() {
        Log.APICalled("void Session.onResume()", null);
        SessionImpl.getInstance().onResume();
    }
    public void onStop() {
        Log.APICalled("void Session.onStop()", null);
        SessionImpl.getInstance().onStop();
    }

    /**
     * World removal and session reset are plain forwards, with no activity guard and no callback.
     */
    public void removeWorld() {
        Log.APICalled("void Session.removeWorld()", null);
        SessionImpl.getInstance().removeWorld();
    }

    /**
     * On the no-activity path the listener gets an OTPInfo from the no-argument constructor, whose
     * strings and history list are all empty. It also gets a default RestrictOTPInput.
     */
    public void requestOTPInfo(String OTP, final RequestOTPInfoListener listener) {
        Log.APICalled("void Session.requestOTPInfo()", "Parameters\nOTP : " + OTP + ", listener : " + listener);
        Log.d(TAG, "Parameters\nOTP : " + OTP + ", listener : " + listener);
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            String callbackParametersString = result.toString();
            Log.d(TAG, "requestOTP_callback " + callbackParametersString);
            Log.APICallback("void Session.requestOTPInfo()", callbackParametersString);
            if (listener != null) {
                listener.onReceived(result, new OTPInfo(), new RestrictOTPInput());
            }
        } else {
            sessionImpl.requestOTPInfo(OTP, new RequestOTPInfoListener() {
                @Override
                public void onReceived(final Result result, final OTPInfo OTPInfo, final RestrictOTPInput restrictOTPInput) {
                    String callbackParametersString = result + " OTPInfo : " + OTPInfo + " RestrictOTPInput : " + restrictOTPInput;
                    Log.d(TAG, "requestOTPInfo_callback " + callbackParametersString);
                    Log.APICallback("void Session.requestOTPInfo()", callbackParametersString);
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReceived(result, OTPInfo, restrictOTPInput);
                            }
                        });
                    }
                }
            });
        }
    }

    public void resetSession() {
        Log.APICalled("void Session.resetSession()", null);
        SessionImpl.getInstance().resetSession();
    }

    /**
     * The channel is taken from the option itself and passed alongside it, so the two arguments
     * SessionImpl receives always agree. When an activity is bound, channelConnectOption must be
     * non-null, because getChannel() is called on it. On the no-activity path it is only logged.
     */
    public void selectChannelConnectOption(ChannelConnectOption channelConnectOption, final SelectChannelConnectOptionListener listener) {
        Log.APICalled("void Session.selectChannelConnectOption()", "Parameters\noption : " + channelConnectOption + "\nlistener : " + listener);
        Log.d(TAG, "Parameters\noption : " + channelConnectOption + "\nlistener : " + listener);
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            String callbackParametersString = result.toString();
            Log.d(TAG, "selectChannelConnectOption_callback " + callbackParametersString);
            Log.APICallback("void Session.selectChannelConnectOption()", callbackParametersString);
            if (listener != null) {
                listener.onSelect(result);
            }
        } else {
            // The wrapper is the same as in the other methods; it is built into a local before the
            // call only so the call line stays short.
            final SelectChannelConnectOptionListener selectChannelConnectOptionListener = new SelectChannelConnectOptionListener() {
                @Override
                public void onSelect(final Result result) {
                    String callbackParametersString = result.toString();
                    Log.d(TAG, "selectChannelConnectOption_callback " + callbackParametersString);
                    Log.APICallback("void Session.selectChannelConnectOption()", callbackParametersString);
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSelect(result);
                            }
                        });
                    }
                }
            };
            sessionImpl.selectChannelConnectOption(channelConnectOption.getChannel(), channelConnectOption, selectChannelConnectOptionListener);
        }
    }

    /**
     * Binds the activity without createSession's configuration checks or initialization. Binding
     * null makes getInstance return null again and sends later listener-based calls down their
     * no-activity path.
     */
    public void setActivity(Activity activity) {
        Log.APICalled("void Session.setActivity()", "Parameters\nactivity : " + activity);
        Log.d(TAG, "Parameters\nactivity : " + activity);
        SessionImpl.getInstance().setActivity(activity);
    }

    /**
     * Registers a wrapper with SessionImpl; the caller's listener is reached only through that
     * wrapper's closure. With no activity, the listener is called once, immediately, with a null
     * channel. Otherwise, each time SessionImpl calls the wrapper, the result is posted to the
     * activity captured here.
     */
    public void setChannelSignInListener(final ChannelSignInListener listener) {
        Log.APICalled("void Session.setChannelSignInListener()", "Parameters\nlistener : " + listener);
        Log.d(TAG, "Parameters\nlistener : " + listener);
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Channel channel = null;
            Result result = new Result(196610, "Activity is null");
            String callbackParametersString = result + "\nchannel : " + channel;
            Log.d(TAG, "setChannelSignInListener_callback " + callbackParametersString);
            Log.APICallback("void Session.setChannelSignInListener()", callbackParametersString);
            if (listener != null) {
                listener.onChannelSignIn(result, channel);
            }
        } else {
            sessionImpl.setChannelSignInListener(new ChannelSignInListener() {
                @Override
                public void onChannelSignIn(final Result result, final Channel channel) {
                    String callbackParametersString = result + "\nchannel : " + channel;
                    Log.d(TAG, "setChannelSignInListener_callback " + callbackParametersString);
                    Log.APICallback("void Session.setChannelSignInListener()", callbackParametersString);
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onChannelSignIn(result, channel);
                            }
                        });
                    }
                }
            });
        }
    }

    public void setWorld(String worldID) {
        Log.APICalled("void Session.setWorld()", "Parameters\nworldID : " + worldID);
        Log.d(TAG, "Parameters\nworldID : " + worldID);
        SessionImpl.getInstance().setWorld(worldID);
    }

    /**
     * Follows the same guard-and-wrap pattern as connectToChannel. This entry point always passes
     * false for both trailing arguments of SessionImpl.signIn.
     */
    public void signIn(final SignInListener listener) {
        Log.APICalled("void Session.signIn()", "Parameters\nlistener : " + listener);
        Log.d(TAG, "Parameters\nlistener : " + listener);
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, "Activity is null");
            // An empty list, not null, is given on the no-activity path, matching what
            // connectToChannel does.
            List<ChannelConnectOption> channelConnectOptionList = new ArrayList<>();
            String callbackParametersString = result + "\nchannelConnectOptionList : " + channelConnectOptionList;
            Log.d(TAG, "signIn_callback " + callbackParametersString);
            Log.APICallback("void Session.signIn()", callbackParametersString);
            if (listener != null) {
                listener.onSignIn(result, channelConnectOptionList);
            }
        } else {
            sessionImpl.signIn(new SignInListener() {
                @Override
                public void onSignIn(final Result result, final List<ChannelConnectOption> channelConnectOptionList) {
                    String callbackParametersString = result + "\nchannelConnectOptionList : " + channelConnectOptionList;
                    Log.d(TAG, "signIn_callback " + callbackParametersString);
                    Log.APICallback("void Session.signIn()", callbackParametersString);
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSignIn(result, channelConnectOptionList);
                            }
                        });
                    }
                }
            }, false, false);
        }
    }

    //----------------------------------------------------------------------------------------------
    // static classes
    //----------------------------------------------------------------------------------------------
    private static class SessionHolder {
        /**
         * Created the first time SessionHolder is accessed, which happens only inside getInstance
         * after its activity check passes.
         */
        static final Session instance = new Session();
    }

    //----------------------------------------------------------------------------------------------
    // classes
    //----------------------------------------------------------------------------------------------
    public static class ChannelConnectOption
    {
        /**
         * All five fields are set only by the constructor and have no setters, so an option cannot
         * change after it is built.
         */
        private ChannelConnectOptionType type;
        private String playerID;
        private Channel channel;
        private String channelID;
        private String region;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, Channel channel, String channelID, String region) {
            this.type = type;
            this.playerID = playerID;
            this.channel = channel;
            this.channelID = channelID;
            this.region = region;
        }

        public Channel getChannel()
        {
            return this.channel;
        }
        public String getChannelID()
        {
            return this.channelID;
        }
        public String getPlayerID()
        {
            return this.playerID;
        }
        public String getRegion()
        {
            return this.region;
        }
        public ChannelConnectOptionType getType()
        {
            return this.type;
        }

        /**
         * type.getName() and channel.getValue() are called directly, so toString throws
         * NullPointerException if type or channel is null. A null playerID, channelID or region
         * just prints as "null".
         */
        @Override
        public String toString() {
            return new StringBuilder()
                    .append("ChannelConnectOption{")
                    .append("Type=").append(type.getName()).append(", ")
                    .append("PlayerID=").append(playerID).append(", ")
                    .append("Channel=").append(channel.getValue()).append(", ")
                    .append("ChannelID=").append(channelID).append(", ")
                    .append("Region=").append(region)
                    .append("}")
                    .toString();
        }
    }

    /**
     * Each constant carries a number from 0 to 3 in declaration order and a name identical to its
     * identifier. For example, UpdateChannelConnection gives getValue() 1 and getName()
     * "UpdateChannelConnection".
     */
    public enum ChannelConnectOptionType
    {
        Cancel (0, "Cancel"), UpdateChannelConnection(1, "UpdateChannelConnection"), LoadChannelConnection(2, "LoadChannelConnection"), CreateChannelConnection(3, "CreateChannelConnection");
        private int value;
        private String optionName;
        private ChannelConnectOptionType(int value, String optionName) {
            this.value = value;
            this.optionName = optionName;
        }
        public String getName() {
            return this.optionName;
        }
        public int getValue() {
            return this.value;
        }
    }

    /**
     * A mutable holder for one history entry. creationDate is kept as a plain string and never
     * parsed, so its format is whatever the producer supplied.
     */
    public static class OTPAuthenticationHistory
    {
        private String gameCode;
        private String playerID;
        private String creationDate;

        public OTPAuthenticationHistory(String gameCode, String playerID, String creationDate)
        {
            this.gameCode = gameCode;
            this.playerID = playerID;
            this.creationDate = creationDate;
        }

        public String getCreationDate()
        {
            return this.creationDate;
        }
        public String getGameCode()
        {
            return this.gameCode;
        }
        public String getPlayerID()
        {
            return this.playerID;
        }
        public void setCreationDate(String creationDate)
        {
            this.creationDate = creationDate;
        }
        public void setGameCode(String gameCode)
        {
            this.gameCode = gameCode;
        }
        public void setPlayerID(String playerID)
        {
            this.playerID = playerID;
        }

        @Override
        public String toString(){
            return new StringBuilder()
                    .append("OTPAuthenticationHistory{")
                    .append("GameCode=").append(gameCode).append(", ")
                    .append("PlayerID=").append(playerID).append(", ")
                    .append("CreationDate=").append(creationDate)
                    .append("}")
                    .toString();
        }
    }

    public static class OTPInfo
    {
        private String OTP;
        private String playerID;
        private String region;
        private List<OTPAuthenticationHistory> OTPAuthenticationHistoryList;

        /**
         * Every field starts empty and non-null. This is the placeholder requestOTPInfo sends when
         * no activity is bound.
         */
        public OTPInfo()
        {
            this.OTP = new String();
            this.playerID = new String();
            this.region = new String();
            this.OTPAuthenticationHistoryList = new ArrayList<OTPAuthenticationHistory>();
        }
        /**
         * The given list reference is stored as is, so later changes to that list are visible
         * through getOTPAuthenticationHistoryList.
         */
        public OTPInfo(String OTP, String playerID, String region, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList)
        {
            this.OTP = OTP;
            this.playerID = playerID;
            this.region = region;
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        public String getOTP()
        {
            return this.OTP;
        }
        public List<OTPAuthenticationHistory> getOTPAuthenticationHistoryList()
        {
            return this.OTPAuthenticationHistoryList;
        }
        public String getPlayerID()
        {
            return this.playerID;
        }
        public String getRegion()
        {
            return this.region;
        }
        public void setOTP(String OTP)
        {
            this.OTP = OTP;
        }
        public void setOTPAuthenticationHistoryList(List<OTPAuthenticationHistory> OTPAuthenticationHistoryList)
        {
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }
        public void setPlayerID(String playerID)
        {
            this.playerID = playerID;
        }
        public void setRegion(String region)
        {
            this.region = region;
        }

        /**
         * The history list prints through its own toString. For an ArrayList, that gives each
         * entry's OTPAuthenticationHistory{...} text inside square brackets.
         */
        @Override
        public String toString(){
            return new StringBuilder()
                    .append("OTPInfo{")
                    .append("OTP=").append(OTP).append(", ")
                    .append("PlayerID=").append(playerID).append(", ")
                    .append("Region=").append(region).append(", ")
                    .append("OTPAuthenticationHistoryList=").append(OTPAuthenticationHistoryList)
                    .append("}")
                    .toString();
        }
    }

    public static class RestrictOTPInput
    {
        /**
         * These two fields have package access, so code in net.zalvovan can read and assign them
         * without the getters and setters.
         */
        int failCount;
        String retryDateTime;

        /**
         * The default state is a fail count of 0 and an empty, non-null retry time. The
         * no-activity paths in copyPlayerIDWithOTP and requestOTPInfo hand this out.
         */
        public RestrictOTPInput(){
            failCount = 0;
            retryDateTime = new String();
        }

        public RestrictOTPInput(int failCount, String retryDateTime)
        {
            this.failCount = failCount;
            this.retryDateTime = retryDateTime;
        }

        //----------------------------------------------------------------------------------------------
        // Getter/Setter
        //----------------------------------------------------------------------------------------------
        public int getFailCount()
        {
            return this.failCount;
        }
        public String getRetryDateTime()
        {
            return this.retryDateTime;
        }

        public void setFailCount(int failCount)
        {
            this.failCount = failCount;
        }
        public void setRetryDateTime(String retryDateTime)
        {
            this.retryDateTime = retryDateTime;
        }

        /**
         * For example, new RestrictOTPInput(3, "x") prints as RestrictOTPInput{FailCount=3,
         * RetryDateTime=x}.
         */
        @Override
        public String toString(){
            return new StringBuilder()
                    .append("RestrictOTPInput{")
                    .append("FailCount=").append(failCount)
                    .append(", RetryDateTime=").append(retryDateTime)
                    .append("}")
                    .toString();
        }
    }

    //----------------------------------------------------------------------------------------------
    // interfaces
    //----------------------------------------------------------------------------------------------
    public interface ChannelSignInListener
    {
        /**
         * Called on the UI thread once per sign-in the SessionImpl wrapper reports. On the
         * no-activity path it is called immediately, with a null channel.
         */
        void onChannelSignIn(Result result, Channel channel);
    }
    public interface ConnectToChannelListener
    {
        /**
         * On the no-activity path the option list is empty, not null; otherwise it is whatever
         * SessionImpl supplies.
         */
        void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList);
    }
    public interface CopyPlayerIDWithOTPListener
    {
        void onCopy(Result result, RestrictOTPInput restrictOTPInput);
    }
    public interface DisconnectFromChannelListener
    {
        void onDisconnect(Result result);
    }
    public interface IssueOTPListener
    {
        /**
         * On the no-activity path the OTP is an empty string and the history list is empty.
         */
        void onIssue(Result result, String OTP, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList);
    }
    public interface RequestOTPInfoListener
    {
        void onReceived(Result result, OTPInfo OTPInfo, RestrictOTPInput restrictOTPInput);
    }
    public interface SelectChannelConnectOptionListener
    {
        void onSelect(Result result);
    }
    public interface SignInListener
    {
        /**
         * On the no-activity path it is called synchronously with an empty option list; otherwise
         * it is posted to the UI thread of the activity bound when signIn was called.
         */
        void onSignIn(Result result, List<ChannelConnectOption> channelConnectOptionList);
    }
}
