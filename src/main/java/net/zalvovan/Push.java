/*
 * Exposes the game's push-notification calls as static methods: reading and changing whether
 * pushes are received, reading and changing the per-category and per-world allow settings,
 * scheduling and cancelling local notifications, and sending pushes to other players. Most methods
 * log their arguments, fetch the current Activity from the SessionImpl singleton, check their
 * input and session state, then hand the work to the PushImpl singleton with the application
 * context. Asynchronous results pass through a wrapper listener that logs the outcome and posts it
 * to the caller's listener on the Activity's UI thread. Session.createSession must already have
 * stored an Activity, and the writing and sending calls also need a non-empty game token; when a
 * check fails, a failing Result is delivered and PushImpl is never called.
 */
package net.zalvovan;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.impl.SessionImpl;
import net.zalvovan.push.impl.PushImpl;
import net.zalvovan.util.Utils;

import org.json.JSONObject;

/**
 * Static facade with no instances. Its only shared state is two static fields, and every call
 * reads the Activity, token and player ID from SessionImpl.getInstance() at the moment it is made.
 */
public class Push {
    /**
     * Fully qualified class name, used as the log tag by every Log call in this class.
     */
    static final String TAG = Push.class.getName();
    /**
     * Lower bound for caller-supplied IDs. Every check is written as NOTICE_PUSH >= id, so 0 and
     * -5 are rejected and 1 is accepted; the error text reserves 0 for notice push.
     */
    private static int NOTICE_PUSH = 0;

    /**
     * Three-state value for each push category, so an unset category (NONE) stays distinct from an
     * explicit OFF. When no Activity exists, getAllowPushNotification reports OFF for all three
     * categories.
     */
    public enum AllowPushNotification {
        /** 설정이 없는 경우. No setting. */
        NONE,
        /** 푸시 알림 수신. Push notification is received. */
        ON,
        /** 푸시 알림 수신하지 않음. Push notification is not received. */
        OFF
    }

    /**
     * 수신 이벤트 정보
     */
    public static class UsePush {
        /**
         * The defaults make the no-argument constructor produce an event with ID 0 that is
         * enabled.
         */
        private int notificationID = 0;
        private boolean isUse = true;

        /**
         * 수신 이벤트 정보 객체 생성자 함수이다.<br>
         * Create UsePush object
         */
        public UsePush() {
        }

        /**
         * 수신 이벤트 정보 객체 생성자 함수이다.<br>
         * Create UsePush object
         */
        public UsePush(int notificationID, boolean isUse) {
            this.notificationID = notificationID;
            this.isUse = isUse;
        }

        /**
         * 수신 이벤트 ID를 반환한다.<br>
         * Returns notification event ID.
         */
        public int getNotificationID() {
            return notificationID;
        }

        /**
         * 수신 이벤트 ID에 해당하는 수신 여부<br>
         * Whether to receive notification from event ID.
         */
        public boolean isUse() {
            return isUse;
        }

        /**
         * 수신 이벤트 ID를 설정한다.<br> Set notification event ID.
         */
        public void setNotificationID(int notificationID) {
            this.notificationID = notificationID;
        }

        /**
         * 수신 이벤트 ID에 해당하는 수신 여부를 설정한다.<br>
         * Set notification event to receive or not.
         */
        public void setUse(boolean isUse) {
            this.isUse = isUse;
        }

        @Override
        public String toString() {
            // Produces text such as UsePush{notificationID=5, isUse=true}; it is used when a list
            // of these objects is concatenated into callback log strings.
            StringBuffer sb = new StringBuffer().append("UsePush{").append("notificationID=").append(notificationID)
                    .append(", isUse=").append(isUse)
                    .append("}");
            return sb.toString();
        }
    }

    /**
     * 월드별 수신 이벤트 정보
     */
    public static class WorldAllowPushNotification {
        /**
         * Groups one world's settings for the three categories, notice, game and nightNotice.
         * setWorldsAllowPushNotification sends a list of these objects, and
         * getWorldsAllowPushNotification returns one.
         */
        private String worldID;
        private AllowPushNotification notice;
        private AllowPushNotification game;
        private AllowPushNotification nightNotice;

        /**
         * 월드별 수신 이벤트 정보 객체 생성자 함수이다.<br>
         * Create WorldAllowPushNotification object using this constructor.
         */
        public WorldAllowPushNotification(String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
            this.worldID = worldID;
            this.notice = notice;
            this.game = game;
            this.nightNotice = nightNotice;
        }

        /**
         * 게임 수신 여부 정보를 반환한다.<br>
         * Returns game notices.
         */
        public AllowPushNotification getGame() {
            return game;
        }

        /**
         * 야간 수신 여부 정보를 반환한다.<br>
         * Return night notices.
         */
        public AllowPushNotification getNightNotice() {
            return nightNotice;
        }

        /**
         * 공지 수신 여부 정보를 반환한다.<br>
         * Return notices.
         */
        public AllowPushNotification getNotice() {
            return notice;
        }

        public void setGame(AllowPushNotification game) {
            this.game = game;
        }

        public void setNightNotice(AllowPushNotification nightNotice) {
            this.nightNotice = nightNotice;
        }

        public void setNotice(AllowPushNotification notice) {
            this.notice = notice;
        }

        public void setWorldID(String worldID) {
            this.worldID = worldID;
        }

        public String getWorldID() {
            return worldID;
        }

        @Override
        public String toString() {
            // Calls name() on each enum field, so notice, game and nightNotice must all be
            // non-null when an object is logged or printed. The output looks like
            // WorldAllowPushNotification{worldID=w1, notice=ON, game=OFF, nightNotice=NONE}.
            StringBuffer sb = new StringBuffer().append("WorldAllowPushNotification{").append("worldID=").append(worldID)
                    .append(", notice=").append(notice.name())
                    .append(", game=").append(game.name())
                    .append(", nightNotice=").append(nightNotice.name())
                    .append("}");
            return sb.toString();
        }
    }

    /**
     * Returns the push use status for each notification ID.
     *
     * @param listener Called with the result and the list of push use status.
     */

    public static void getUsePushNotificationList(GetUsePushNotificationListListener listener) {
        // The listener is logged through its own toString, so the log line shows its class and
        // identity rather than its contents.
        String args = "Parameters" +
                "\nlistener : " + listener;
        Log.APICalled("void Push.getUsePushNotificationList()", args);
        Log.d(TAG, args);
        // A null Activity means no session was created, and no PushImpl request can be made
        // because every request needs a Context.
        final Activity activity = SessionImpl.getInstance().getActivity();

        // Failure path: the listener is called right away on the caller's thread, because there is
        // no Activity whose UI thread could be used. It receives code 196610 and an empty,
        // non-null list.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            final List<UsePush> usePushList1 = new ArrayList<UsePush>();
            final GetUsePushNotificationListListener listener1 = listener;

            String callbackLog = result1 + "\nusePushList : " + usePushList1;
            Log.d(TAG, "getUsePushNotificationList_callback " + callbackLog);
            Log.APICallback("void Push.getUsePushNotificationList()", callbackLog);

            if (listener1 != null) {
                listener1.onGet(result1, usePushList1);
            }
            return;
        }

        // Wrapper given to PushImpl. It logs every result even when the caller passed no listener,
        // because the null check happens later inside the Runnable that runs on the UI thread.
        GetUsePushNotificationListListener listener1 = new GetUsePushNotificationListListener() {
            @Override
            public void onGet(final Result result, final List<UsePush> usePushList) {
                String callbackLog = result + "\nusePushList : " + usePushList;
                Log.d(TAG, "getUsePushNotificationList_callback " + callbackLog);
                Log.APICallback("void Push.getUsePushNotificationList()", callbackLog);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGet(result, usePushList);
                        }
                    }
                });
            }
        };

        // Passes the application context instead of the Activity, so PushImpl holds no reference
        // to the Activity itself.
        PushImpl.getInstance().getUsePushNotificationList(activity.getApplicationContext(), listener1);
    }

    public interface GetUsePushNotificationListListener {
        /**
         * getUsePushNotificationList() 함수 호출 이후 결과를 반환한다.<br>
         * Returns a resulting callback from getUsePushNotificationList() .<br>
         * @param result 작업의 결과 객체이다. 값이 SUCCESS는 성공, 그 외에는 실패이다.<br>
         * Result object of the operation. SUCCESS means success, else fail.<br>
         * @param usePushList 수신 이벤트 정보
         */
        void onGet(Result result, List<UsePush> usePushList);
    }

    /**
     * Gets whether push notifications are used.
     */

    public static void getUsePushNotification(GetUsePushNotificationListener listener) {
        String args = "Parameters" +
                "\nlistener : " + listener;
        Log.APICalled("void Push.getUsePushNotification()", args);
        Log.d(TAG, args);
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            // On failure the caller receives false, which matches the promise in
            // GetUsePushNotificationListener that isUse is false whenever the operation fails.
            final boolean isUser = false;
            final GetUsePushNotificationListener listener1 = listener;

            String callbackLog = result1 + "\nisUse : " + isUser;
            Log.d(TAG, "getUsePushNotification_callback " + callbackLog);
            Log.APICallback("void Push.getUsePushNotification()", callbackLog);

            if (listener1 != null) {
                listener1.onGet(result1, isUser);
            }

            return;
        }

        // Final stage of the chain: it receives the boolean computed by listener1, logs it, and
        // posts it to the caller's listener on the UI thread.
        final GetUsePushNotificationListener parentListener = new GetUsePushNotificationListener() {
            @Override
            public void onGet(final Result result, final boolean isUse) {
                String callbackLog = result + "\nisUse : " + isUse;
                Log.d(TAG, "getUsePushNotification_callback " + callbackLog);
                Log.APICallback("void Push.getUsePushNotification()", callbackLog);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGet(result, isUse);
                        }
                    }
                });
            }
        };

        // First stage of the chain: it turns the raw registered-data JSON from PushImpl into a
        // single boolean before passing it to parentListener.
        final PushImpl.GetRegistedDataListener listener1 = new PushImpl.GetRegistedDataListener() {
            @Override
            public void onReceived(Result result, JSONObject data) {
                Log.d(TAG, "getRegistedDataListener_callback " + result + ", registedData : " + data);
                // isUse is true only when the request succeeded and PushAllowFlag equals 0. A flag
                // of 1 gives false, and a missing key defaults to -1, which also gives false.
                // Because && short-circuits, data is not read when the result is a failure.
                boolean isUse = result.isSuccess()
                        && data.optInt("PushAllowFlag", -1) == 0;
                parentListener.onGet(result, isUse);
            }
        };

        // getPushInfo fetches the device's registered push data. The result flows from listener1
        // to parentListener and then to the caller on the UI thread.
        PushImpl.getInstance().getPushInfo(activity.getApplicationContext(), listener1);
    }

    public interface GetUsePushNotificationListener {
        /**
         * getUsePushNotification() 함수 호출 이후 결과를 반환한다.<br>Returns a resulting callback from getUsePushNotification().<br>
         * @param result 작업의 결과 객체이다. 값이 SUCCESS는 성공, 그 외에는 실패이다.<br>Result object of the operation. SUCCESS means success, else fail.<br>
         * @param isUse isUser==true이면 푸시알림을 수신한다. 작업이 실패한 경우 항상 false이다.<br>Accepts to push notifications when isUser==true and it is always false in case the operation fails<br>
         */
        void onGet(Result result, boolean isUse);
    }

    /**
     * Set to show all push notifications or not.
     */

    public static void setUsePushNotification(boolean isUse, SetUsePushNotificationListener listener) {
        String args = "Parameters" +
                "\nuse : " + isUse +
                "\nlistener : " + listener;
        Log.APICalled("void Push.setUsePushNotification()", args);
        Log.d(TAG, args);
        // The session instance is kept because this method later needs the player ID, the game
        // token and, as a fallback, the device key.
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            final SetUsePushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "setUsePushNotification_callback " + callbackLog);
            Log.APICallback("void Push.setUsePushNotification()", callbackLog);

            if (listener1 != null) {
                listener1.onSet(result1);
            }

            return;
        }

        // An empty or null game token means the player is not logged in. In that case the call
        // fails with code 196609 before any request is made.
        final String token = SessionImpl.getInstance().getGameToken();

        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "Not authenticated");
            final Result result1 = new Result(196609, "Not authenticated");
            final SetUsePushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "setUsePushNotification_callback " + callbackLog);
            Log.APICallback("void Push.setUsePushNotification()", callbackLog);

            if (listener1 != null) {
                // Unlike the Activity-null path, this failure is posted to the UI thread, because
                // an Activity is now available and callers can expect UI-thread delivery.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSet(result1);
                    }
                });
            }

            return;
        }

        // The call chain is: PushImpl notifies updateListener, updateListener calls listener1, and
        // listener1 posts to this parentListener on the UI thread.
        final SetUsePushNotificationListener parentListener = listener;
        final SetUsePushNotificationListener listener1 = new SetUsePushNotificationListener() {
            @Override
            public void onSet(Result result) {
                String callbackLog = result.toString();
                Log.d(TAG, "setUsePushNotification_callback " + callbackLog);
                Log.APICallback("void Push.setUsePushNotification()", callbackLog);

                // With no caller listener, the result is still logged above, and then dropped.
                if (parentListener == null) {
                    return;
                }

                final Result callbackResult = result;
                final SetUsePushNotificationListener intParentListener = parentListener;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        intParentListener.onSet(callbackResult);
                    }
                });
            }
        };

        // PushImpl reports through its own UpdatePushListener type. This adapter changes it into
        // the public SetUsePushNotificationListener callback.
        final PushImpl.UpdatePushListener updateListener = new PushImpl.UpdatePushListener() {
            @Override
            public void onUpdated(final Result result) {
                Log.d(TAG, "updatePushInfo_callback " + result);
                listener1.onSet(result);
            }
        };

        // The player ID, device ID and token all come from the current session and are sent
        // together in the update request.
        final String playerID = sessionImpl.getPlayerID();
        // The Android ID is preferred. When it is empty, the session's device key is used instead,
        // so that some device identifier is always sent.
        String andId = Utils.getAndroidID(activity.getApplicationContext());
        if (TextUtils.isEmpty(andId)) {
            Log.w(TAG, "setUsePushNotification. AndroidID is null");
            andId = sessionImpl.getDeviceKey();
        }

        final String androidID = andId;
        final boolean use = isUse;

        // notification ID sent for push on / push off
        int notificationID = 1000000;
        // The on/off choice is encoded in the ID instead of a flag: isUse=false sends 1000000, and
        // isUse=true replaces it with 1000111.
        if (use) {
            notificationID = 1000111;
        }

        final int u_notificationID = notificationID;

        // This overload sends player ID, encoded ID, device ID and token in that order. The other
        // overload sends a boolean and a caller-chosen ID.
        PushImpl.getInstance().setUsePushNotification(activity.getApplicationContext(), playerID, u_notificationID, androidID, token, updateListener);
    }

    /**
     * One callback type serves both setUsePushNotification overloads. It is invoked once per call
     * with the final Result.
     */
    public interface SetUsePushNotificationListener {
        void onSet(Result retult);
    }

    /**
     * 수신 이벤트 ID에 대해 푸시 수신 여부를 설정한다.<br>
     * Set to receive or not the push of the given notification ID.<br>
     *
     * @param use Receive Y
     * @param notificationID
     * @param listener
     */

    public static void setUsePushNotification(boolean use, int notificationID, SetUsePushNotificationListener listener) {
        // This overload checks only the Activity and the ID range. It makes no game-token check,
        // unlike the single-argument overload.
        String args = new StringBuilder().append("Parameters").append("\nuse : ").append(use)
                .append("\nnotificationID : ").append(notificationID)
                .append("\nlistener : ").append(listener)
                .toString();
        Log.APICalled("void Push.setUsePushNotification()", args);
        Log.d(TAG, args);
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            final SetUsePushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "setUsePushNotification_callback " + callbackLog);
            Log.APICallback("void Push.setUsePushNotification()", callbackLog);

            if (listener1 != null) {
                listener1.onSet(result1);
            }

            return;
        }

        // Rejects any notificationID of 0 or below. For example, 0 fails with code 196610, and 3
        // is passed on to PushImpl.
        if (NOTICE_PUSH >= notificationID) {

            StringBuffer sb = new StringBuffer();
            sb.append("notificationId is wrong.");
            sb.append("\n 0 : notice push");
            sb.append("\n can not be less than 1.");
            sb.append("\n notificationId : " + notificationID);

            Log.e(TAG, sb.toString());

            Log.d(TAG, "setUsePushNotification_callback notificationID <= 0");
            Log.APICallback("void Push.setUsePushNotification()", "notificationID <= 0");

            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failing Result is created inside the Runnable, so it is only built
                        // when a listener exists to receive it.
                        final Result result = new Result(196610, "notificationID <= 0");
                        listener.onSet(result);
                    }
                });
            }
            return;
        }

        // Logs the PushImpl result, then posts it to the caller's listener on the UI thread. When
        // there is no listener, it stops after logging.
        SetUsePushNotificationListener listener1 = new SetUsePushNotificationListener() {
            @Override
            public void onSet(Result result) {
                String callbackLog = result.toString();
                Log.d(TAG, "setUsePushNotification_callback " + callbackLog);
                Log.APICallback("void Push.setUsePushNotification()", callbackLog);

                if (listener == null) {
                    return;
                }

                final Result callbackResult = result;
                final SetUsePushNotificationListener intParentListener = listener;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        intParentListener.onSet(callbackResult);
                    }
                });
            }
        };
        // The use flag and the caller's notificationID are passed through unchanged, with no
        // on/off encoding into the ID.
        PushImpl.getInstance().setUsePushNotification(activity.getApplicationContext(), use, notificationID, listener1);
    }

    /**
     * Gets the allowed push notification settings.
     */

    public static void getAllowPushNotification(GetAllowPushNotificationListener listener) {
        String args = "Parameters" +
                "\nlistener : " + listener;
        Log.APICalled("void Push.getAllowPushNotification()", args);
        Log.d(TAG, args);
        // The session supplies both the Activity and the player ID that is sent in the request.
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();

        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            // All three categories are reported as OFF, not NONE, when the call fails for lack of
            // an Activity.
            final AllowPushNotification notice = AllowPushNotification.OFF;
            final AllowPushNotification game = AllowPushNotification.OFF;
            final AllowPushNotification nightNotice = AllowPushNotification.OFF;
            final GetAllowPushNotificationListener listener1 = listener;

            String callbackLog = result1 + "\nNotice : " + notice + "\nGame : " + game + "\nNightNotice : " + nightNotice;
            Log.d(TAG, "getAllowPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.getAllowPushNotification()", callbackLog);
            // The failure is delivered synchronously on the caller's thread, as in the other
            // Activity-null paths.
            if (listener1 != null) listener1.onGet(result1, notice, game, nightNotice);

            return;
        }

        // Logs all three category values together with the Result, then posts them unchanged to
        // the caller on the UI thread.
        GetAllowPushNotificationListener listener1 =  new GetAllowPushNotificationListener() {
            @Override
            public void onGet(final Result result,
                              final AllowPushNotification notice,
                              final AllowPushNotification game,
                              final AllowPushNotification nightNotice) {
                String callbackLog = result + "\nNotice : " + notice + "\nGame : " + game + "\nNightNotice : " + nightNotice;
                Log.d(TAG, "getAllowPushNotification_callback " + callbackLog);
                Log.APICallback("void Push.getAllowPushNotification()", callbackLog);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGet(result, notice, game, nightNotice);
                        }
                    }
                });
            }
        };

        // The settings are requested by player ID. This read path makes no game-token check.
        String userId = sessionImpl.getPlayerID();
        PushImpl.getInstance().requestAllowPush(activity.getApplicationContext(), userId, listener1);
    }

    /**
     * Receives the Result together with the notice, game and nightNotice values, in that order.
     */
    public interface GetAllowPushNotificationListener {
        /**
         * Returns a resulting callback from getAllowPushNotification().<br>
         * @param result Result object of the operation. SUCCESS means success, else fail.<br>
         */
        void onGet(Result result, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice);
    }

    /**
     * Sets the allowed push notification settings.
     */

    public static void setAllowPushNotification(AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice, SetAllowPushNotificationListener listener) {
        String args = "Parameters" +
                "\nnotice : " + notice +
                "\ngame" + game +
                "\nnightNotice" + nightNotice +
                "\nlistener : " + listener;
        Log.APICalled("void Push.setAllowPushNotification()", args);
        Log.d(TAG, args);
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();

        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            final SetAllowPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "setAllowPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.setAllowPushNotification()", callbackLog);

            if (listener1 != null) {
                listener1.onSet(result1);
            }

            return;
        }

        // Changing the allow settings requires a game token. When the token is empty, code 196609
        // is posted to the UI thread.
        final String token = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "Not authenticated");
            final Result result1 = new Result(196609, "Not authenticated");
            final SetAllowPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "setAllowPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.setAllowPushNotification()", callbackLog);

            if (listener1 != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSet(result1);
                    }
                });
            }

            return;
        }

        // Logs the outcome of requestUpdateAllowPush and posts it to the caller on the UI thread.
        // With no listener, the result is only logged.
        SetAllowPushNotificationListener listener1 = new SetAllowPushNotificationListener() {
            @Override
            public void onSet(Result result) {
                String callbackLog = result.toString();
                Log.d(TAG, "setAllowPushNotification_callback " + callbackLog);
                Log.APICallback("void Push.setAllowPushNotification()", callbackLog);
                if (listener == null) {
                    return;
                }

                final Result callbackResult = result;
                final SetAllowPushNotificationListener intParentListener = listener;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        intParentListener.onSet(callbackResult);
                    }
                });
            }
        };

        // The player ID identifies whose settings are changed. It is sent together with the token
        // and the three category values.
        final String playerID = sessionImpl.getPlayerID();
        if (TextUtils.isEmpty(Utils.getAndroidID(activity.getApplicationContext()))) {
            Log.w(TAG, "setUsePushNotification. AndroidID is null");
            sessionImpl.getDeviceKey();
        }

        // The three AllowPushNotification values are passed as given, so NONE, ON and OFF all
        // reach PushImpl unchanged.
        PushImpl.getInstance().requestUpdateAllowPush(activity.getApplicationContext(), playerID, notice, game, nightNotice, token, listener1);
    }

    /**
     * Invoked once with the outcome of setAllowPushNotification, either the local validation
     * failure or PushImpl's result.
     */
    public interface SetAllowPushNotificationListener {
        /**
         * Returns a resulting callback from setAllowPushNotification().<br>
         * @param result Result object of the operation. SUCCESS means success, else fail.<br>
         */
        void onSet(Result result);
    }

    /**
     * Set Local Notification
     */

    public static int setLocalNotification(int sec, String message, int notificationID, String soundFileName, Map<String, Object> extras) {
        // StringBuilder formats all five arguments, including the extras map, for the API log.
        String args = new StringBuilder().append("Parameters")
                .append("\nsec : ").append(sec)
                .append("\nmessage : ").append(message)
                .append("\nnotificationID : ").append(notificationID)
                .append("\nsoundFileName: ").append(soundFileName)
                .append("\nextras: ").append(extras)
                .toString();
        Log.APICalled("void Push.setLocalNotification()", args);
        Log.d(TAG, args);

        // -1 is the failure value. It is returned unchanged by every early-exit path below, so
        // callers test for -1 and not for an exception.
        int localNotificationID = -1;

        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            String callbackLog = new StringBuilder().append("Activity is null\nlocalNotificationID : ").append(localNotificationID).toString();
            Log.d(TAG, callbackLog);
            Log.APIReturn("void Push.setLocalNotification()", callbackLog);

            return localNotificationID;
        }

        // The delay in seconds must be at least 1. A value of 0 or below returns -1 without
        // scheduling anything.
        if (1 > sec) {
            String errMsg = "sec is less than 1";
            Log.e(TAG, errMsg);

            String callbackLog =  new StringBuilder().append(errMsg).append("\nlocalNotificationID : ").append(localNotificationID).toString();
            Log.d(TAG, callbackLog);
            Log.APIReturn("void Push.setLocalNotification()", callbackLog);

            return localNotificationID;
        }

        // A null or empty message also returns -1. The checks run in this order: Activity, sec,
        // message, notificationID.
        if (TextUtils.isEmpty(message)) {
            String errMsg = "message is null or empty";
            Log.e(TAG, errMsg);

            String callbackLog = new StringBuilder().append(errMsg).append("\nlocalNotificationID : ").append(localNotificationID).toString();
            Log.d(TAG, callbackLog);
            Log.APIReturn("void Push.setLocalNotification()", callbackLog);

            return localNotificationID;
        }

        // Same ID rule as elsewhere: an ID of 0 or below returns -1, so 1 is the smallest accepted
        // notificationID.
        if (NOTICE_PUSH >= notificationID) {
            StringBuffer sb = new StringBuffer();
            sb.append("notificationId is wrong.");
            sb.append("\n 0 : notice push");
            sb.append("\n can not be less than 1.");
            sb.append("\n notificationId : " + notificationID);

            Log.e(TAG, sb.toString());

            String callbackLog = new StringBuilder().append("notificationID is less than 0\nlocalNotificationID: ").append(localNotificationID).toString();
            Log.d(TAG, callbackLog);
            Log.APIReturn("void Push.setLocalNotification()", callbackLog);

            return localNotificationID;
        }

        // The value PushImpl returns replaces the -1 failure value and is passed straight back to
        // the caller. soundFileName and extras are forwarded without any checks.
        localNotificationID = PushImpl.getInstance().setLocalNotification(activity.getApplicationContext(), sec, message, notificationID, soundFileName, extras);
        String callbackLog = "localNotificationID : " + localNotificationID;
        Log.d(TAG, callbackLog);
        Log.APIReturn("void Push.setLocalNotification()", callbackLog);

        return localNotificationID;
    }

    /**
     * Cancel Local Notification<br>
     * Same as cancelLocalNotification(localPushID).
     */

    public static boolean cancleLocalNotification(int localPushID) {
        // Alias with a different spelling. It forwards directly, so both names behave identically,
        // including all logging.
        return cancelLocalNotification(localPushID);
    }

    /**
     * Cancel Local Notification
     */

    public static boolean cancelLocalNotification(int localPushID) {
        String args = "Parameters"
                + "\nlocalPushID : " + localPushID;
        Log.APICalled("boolean Push.cancelLocalNotification()", args);
        Log.d(TAG, args);
        // Starts as false, so every early exit reports failure.
        boolean isSuccess = false;

        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called.\n activity is null");

            Log.d(TAG, "Activity is null" + "\nreturn : " + isSuccess);
            Log.APIReturn("boolean Push.cancelLocalNotification()", "Activity is null" + "\nreturn : " + isSuccess);

            return isSuccess;
        }

        // IDs of 0 or below are rejected with false before PushImpl is called. For example,
        // cancelLocalNotification(0) returns false.
        if (NOTICE_PUSH >= localPushID) {

            StringBuffer sb = new StringBuffer();
            sb.append("localNotificationID is wrong.");
            sb.append("\n 0 : notice push");
            sb.append("\n can not be less than 1.");
            sb.append("\n localNotificationID : " + localPushID);

            Log.e(TAG, sb.toString());

            Log.d(TAG, "localPushID less than 1" + "\nreturn : " + isSuccess);
            Log.APIReturn("boolean Push.cancelLocalNotification()", "localPushID less than 1" + "\nreturn : " + isSuccess);

            return isSuccess;
        }

        // The return value comes only from PushImpl once both checks have passed.
        isSuccess = PushImpl.getInstance().cancelLocalNotification(activity.getApplicationContext(), localPushID);

        String callbackLog = "return : "+ isSuccess;
        Log.d(TAG, callbackLog);
        Log.APIReturn("boolean Push.cancelLocalNotification()", callbackLog);

        return isSuccess;
    }

    /**
     * Delete all the notifications generated by the game.
     */
    public static void deleteAllNotification() {
        // Logs with null arguments because this call takes none. It has no callback or return
        // value, so the caller cannot observe failure.
        Log.APICalled("void Push.deleteAllNotification()", null);
        final Activity activity = SessionImpl.getInstance().getActivity();
        final String tag = TAG;

        // Without an Activity, the only effect is an error log entry.
        if (activity == null) {
            Log.e(tag, "Session.createSession(Activity activity) not called.\n activity is null");
            return;
        }

        // Removes every notification the game has created, using the application context.
        PushImpl.getInstance().deleteAllNotification(activity.getApplicationContext());
    }

    /**
     * Sets the allowed push notification settings for each world.
     */

    public static void setWorldsAllowPushNotification(List<WorldAllowPushNotification> worldAllowPushNotifications, SetWorldsAllowPushNotificationListener listener) {
        // The world list is logged through each WorldAllowPushNotification.toString, which calls
        // name() on all three categories of each entry.
        String args = "Parameters"
                + "\nworldAllowPushNotifications : " + worldAllowPushNotifications
                + "\nlistener" + listener;
        Log.APICalled("void Push.setWorldsAllowPushNotification()", args);
        Log.d(TAG, args);
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            final SetWorldsAllowPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.setWorldsAllowPushNotification()", callbackLog);

            if (listener1 != null) {
                listener1.onSet(result1);
            }

            return;
        }

        // The session is fetched again here, only to read the game token.
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final String token = sessionImpl.getGameToken();

        // Updating per-world settings requires login. When the token is empty, code 196609 is
        // posted to the UI thread.
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "Not authenticated");
            final Result result1 = new Result(196609, "Not authenticated");
            final SetWorldsAllowPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.setWorldsAllowPushNotification()", callbackLog);

            if (listener1 != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSet(result1);
                    }
                });
            }

            return;
        }

        // Logs PushImpl's result and posts it on the UI thread. When there is no caller listener,
        // it returns after logging.
        SetWorldsAllowPushNotificationListener listener1 = new SetWorldsAllowPushNotificationListener() {
            @Override
            public void onSet(Result result) {
                String callbackLog = result.toString();
                Log.d(TAG, "setWorldsAllowPushNotification_callback " + callbackLog);
                Log.APICallback("void Push.setWorldsAllowPushNotification()", callbackLog);

                if (listener == null) {
                    return;
                }

                final Result callbackResult = result;
                final SetWorldsAllowPushNotificationListener intParentListener = listener;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        intParentListener.onSet(callbackResult);
                    }
                });
            }
        };

        // The world list is passed as given, with no null or empty check here. The token is only
        // checked above and is not passed to PushImpl.
        PushImpl.getInstance().requestUpdateWorldsAllowPush(activity.getApplicationContext(), worldAllowPushNotifications, listener1);
    }

    public interface SetWorldsAllowPushNotificationListener {
        /**
         * Returns a resulting callback from setWorldAllowPushNotification().<br>
         * @param result Result object of the operation. SUCCESS means success, else fail.<br>
         */
        void onSet(Result result);
    }

    /**
     * Gets the allowed push notification settings for each world.
     */

    public static void getWorldsAllowPushNotification(GetWorldsAllowPushNotificationListener listener) {
        String args = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getWorldsAllowPushNotification()", args);
        Log.d(TAG, args);
        // Only the Activity is checked. No token is needed to read per-world settings.
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            final GetWorldsAllowPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "getWorldsAllowPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.getWorldsAllowPushNotification()", callbackLog);

            if (listener1 != null) {
                // The failure path passes a null list, unlike getUsePushNotificationList, which
                // passes an empty list, so callers must null-check it.
                listener1.onGet(result1, null);
            }

            return;
        }

        // Logs the result and the world list, then posts both unchanged to the caller on the UI
        // thread.
        GetWorldsAllowPushNotificationListener listener1 = new GetWorldsAllowPushNotificationListener() {
            @Override
            public void onGet(final Result result, final List<WorldAllowPushNotification> worldAllowPushNotifications) {
                String callbackLog = result
                        + "\nworldAllowPushNotification : " + worldAllowPushNotifications;
                Log.d(TAG, "getWorldsAllowPushNotification_callback " + callbackLog);
                Log.APICallback("void Push.getWorldsAllowPushNotification()", callbackLog);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGet(result, worldAllowPushNotifications);
                        }
                    }
                });
            }
        };

        // PushImpl supplies both the Result and the list through listener1.
        PushImpl.getInstance().requestWorldsAllowPush(activity.getApplicationContext(), listener1);
    }

    /**
     * The list may be null when the call fails for lack of an Activity.
     */
    public interface GetWorldsAllowPushNotificationListener {
        /**
         * Returns a resulting callback for request from getWorldsAllowPushNotification().<br>
         * @param result Result object of the operation. SUCCESS means success, else fail.<br>
         */
        void onGet(Result result, List<WorldAllowPushNotification> worldAllowPushNotifications);
    }

    /**
     * Sends Push Notification with a notification ID.
     */

    public static void sendPushNotification(String message, int notificationID, List<String> playerIDList, SendPushNotificationListener listener) {
        // Checks run in this order: Activity, message, notificationID, playerIDList, then game
        // token. The first check that fails decides the Result.
        String args = "Parameters"
                + "\nmessage : " + message
                + "\nnotificationID : " + notificationID
                + "\nplayerIDList : " + playerIDList
                + "\nlistener : " + listener;
        Log.APICalled("void Push.sendPushNotification()", args);
        Log.d(TAG, args);
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            final SendPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "sendPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.sendPushNotification()", callbackLog);

            if (listener1 != null) {
                listener1.onSend(result1);
            }

            return;
        }

        // An empty or null message fails with code 196610, posted to the UI thread.
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "message is null");
            final Result result1 = new Result(196610, "message is null");
            final SendPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "sendPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.sendPushNotification()", callbackLog);

            if (listener1 != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSend(result1);
                    }
                });
            }

            return;
        }

        // IDs of 0 or below fail with code 196610. For example, 0 is rejected and 1 is sent.
        if (NOTICE_PUSH >= notificationID) {
            final String errMsg = "notificationId is wrong.\n 0 : notice push\n can not be less than 0.\n notificationId : " + notificationID;
            Log.e(TAG, errMsg);

            final Result result1 = new Result(196610, "notificationID is wrong");
            final SendPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "sendPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.sendPushNotification()", callbackLog);

            if (listener1 != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSend(result1);
                    }
                });
            }

            return;
        }

        // A null or empty recipient list fails with code 196610 before the token is examined.
        if (playerIDList == null || playerIDList.size() == 0) {
            Log.e(TAG, "playerIDList is null or empty");
            final Result result1 = new Result(196610, "playerIDList is null or empty");
            final SendPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "sendPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.sendPushNotification()", callbackLog);

            if (listener1 != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSend(result1);
                    }
                });
            }

            return;
        }

        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final String token = sessionImpl.getGameToken();

        // Sending requires a logged-in player. When the token is empty, code 196609 is posted to
        // the UI thread.
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "Not authenticated");
            final Result result1 = new Result(196609, "Not authenticated");
            final SendPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "sendPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.sendPushNotification()", callbackLog);

            if (listener1 != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSend(result1);
                    }
                });
            }

            return;
        }

        // Logs the send outcome and posts it to the caller on the UI thread. When there is no
        // listener, it stops after logging.
        SendPushNotificationListener listener1 = new SendPushNotificationListener() {
            @Override
            public void onSend(Result result) {
                String callbackLog = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + callbackLog);
                Log.APICallback("void Push.sendPushNotification()", callbackLog);

                if (listener == null) {
                    return;
                }

                final Result callbackResult = result;
                final SendPushNotificationListener intParentListener = listener;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        intParentListener.onSend(callbackResult);
                    }
                });
            }
        };

        // The ID travels in the extras map under the key "notificationID" as a boxed Integer; this
        // is the only extra this overload sends.
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("notificationID", notificationID);

        // The recipient list is passed as given. PushImpl reports through listener1.
        PushImpl.getInstance().sendPush(activity.getApplicationContext(), message, playerIDList, extras, listener1);
    }

    /**
     * Invoked once per send call with either a validation failure or PushImpl's result.
     */
    public interface SendPushNotificationListener {
        void onSend(Result result);
    }

    /**
     * 전송 푸시 메시지 서버로 전송<br>
     * Sends Push Notification without extras.
     */

    public static void sendPushNotification(String message, List<String> playerIDList, SendPushNotificationListener listener) {
        // Same checks as the overload with an ID, except that there is no notificationID check.
        String args = "Parameters"
                + "\nmessage : " + message
                + "\nplayerIDList : " + playerIDList
                + "\nlistener : " + listener;
        Log.APICalled("void Push.sendPushNotification()", args);
        Log.d(TAG, args);
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result1 = new Result(196610, "Activity is null");
            final SendPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "sendPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.sendPushNotification()", callbackLog);

            if (listener1 != null) {
                listener1.onSend(result1);
            }

            return;
        }

        // An empty or null message fails with code 196610, posted to the UI thread.
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "message is null");
            final Result result1 = new Result(196610, "message is null");
            final SendPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "sendPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.sendPushNotification()", callbackLog);

            if (listener1 != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSend(result1);
                    }
                });
            }

            return;
        }

        // A null or empty recipient list fails before the token check, in the same order as the
        // other overload.
        if (playerIDList == null || playerIDList.size() == 0) {
            Log.e(TAG, "playerIDList is null or empty");
            final Result result1 = new Result(196610, "playerIDList is null or empty");
            final SendPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "sendPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.sendPushNotification()", callbackLog);

            if (listener1 != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSend(result1);
                    }
                });
            }

            return;
        }

        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final String token = sessionImpl.getGameToken();

        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "Not authenticated");
            final Result result1 = new Result(196609, "Not authenticated");
            final SendPushNotificationListener listener1 = listener;

            String callbackLog = result1.toString();
            Log.d(TAG, "sendPushNotification_callback " + callbackLog);
            Log.APICallback("void Push.sendPushNotification()", callbackLog);

            if (listener1 != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener1.onSend(result1);
                    }
                });
            }

            return;
        }

        SendPushNotificationListener listener1 = new SendPushNotificationListener() {
            @Override
            public void onSend(Result result) {
                String callbackLog = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + callbackLog);
                Log.APICallback("void Push.sendPushNotification()", callbackLog);

                if (listener == null) {
                    return;
                }

                final Result callbackResult = result;
                final SendPushNotificationListener intParentListener = listener;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        intParentListener.onSend(callbackResult);
                    }
                });
            }
        };

        // Passes null extras, so no notificationID is attached, unlike the overload that builds an
        // extras map.
        PushImpl.getInstance().sendPush(activity.getApplicationContext(), message, playerIDList, null, listener1);
    }
}
