/*
 * Connects the game SDK's public Facebook calls to the Facebook Android SDK (Session, Request,
 * RequestBatch, WebDialog, AppLinkData). It posts feed stories and photos, shows the feed and
 * invite dialogs, reads the user's profile, friends and app requests, and deletes app requests.
 * Most public methods take the current Activity from the SessionImpl singleton and then run a
 * guard chain: Activity present, Facebook SDK present, sometimes a game token, and an open active
 * Facebook Session. A failed guard is reported to the listener as a Result. Graph calls are
 * started on the UI thread as single-request batches, and friend and inviter lookups go on to
 * SessionNetwork.profiles to map Facebook ids to player ids.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppLinkData;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Facebook;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state; each call gets what it needs from SessionImpl and the Facebook Session.
 * The only shared state is the static deep-link fields near the end.
 */
public class FacebookImpl {

	private final static String TAG = FacebookImpl.class.getName();
	
	/**
	 * Private, so the holder below is the only way to get an instance.
	 */
	private FacebookImpl() {
		super();
	}
	
	/**
	 * Uses the holder-class idiom: the JVM initializes FacebookImplHolder on the first call here,
	 * so the single instance is created lazily, once, without explicit locking.
	 */
	public static FacebookImpl getInstance() {
		return FacebookImplHolder.instance;
	}
	
	private static class FacebookImplHolder {
		static final FacebookImpl instance = new FacebookImpl();
	}

	/**
	 * Posts a story straight to the user's feed through the Graph API, without a dialog. After the
	 * guards it checks the open session for publish_actions. If the permission is held, it posts
	 * at once through meFeed. Otherwise it asks for the permission and posts from the status
	 * callback once the permission is granted. Failures after the Activity check reach the
	 * listener through runOnUiThread.
	 */
	public void postStatusUpdate(final String message, final String name,
			final String picture, final String link, final String caption,
			final String description,
			final Facebook.PostStatusUpdateListener postFeedListener) {
		
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		// With no Activity there is no UI thread to post to, so this first failure calls the
		// listener directly on the caller's thread.
		if(activity == null) {
			Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
			postFeedListener.onPost(new Result(196609, "Session is not created. call API\nboolean Session.createSession(Activity activity)"));
			
			return;
		}
		
		// When Utils.checkSDK rejects the Facebook channel, the call ends before any Session
		// method is touched.
		if(!Utils.checkSDK(Channel.Facebook)) {
			Log.e(TAG, "Facebook SDK not found");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					postFeedListener.onPost(new Result(196611, "Facebook SDK not found"));
				}
			});
			
			return;
		}
		
		Session session = Session.getActiveSession();

		// Only an already-open active session is used. This method never opens a session or starts
		// a login.
		if(session == null || !session.isOpened()) {
			Log.e(TAG, "Facebook session is null or not opened");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					postFeedListener.onPost(new Result(196609, "Facebook session is null or not opened"));
				}
			});
			
			return;
		}

		List<String> permissions = session.getPermissions();
		
		// Without publish_actions the post waits for a permission prompt. With it, meFeed runs at
		// once on the current thread.
		if(!permissions.contains("publish_actions")) {
			Log.d(TAG, "permisssion check fail. request permmision : publish_actions");
			
			// Both names point to the same new list, so the request asks for publish_actions alone
			// rather than repeating the permissions already granted.
			List<String> permissionList = permissions = new ArrayList<String>();
			permissions.add("publish_actions");
			
			Session.NewPermissionsRequest newPermissionRequest = new Session.NewPermissionsRequest(activity, permissionList);
			
			// The callback may fire for several state changes, and it removes itself on the first
			// call it gets. If that first call has no exception and is neither an opened session
			// nor CLOSED_LOGIN_FAILED, the listener is never called.
			Session.StatusCallback statusCallback = new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					if(session != null) {
						session.removeCallback(this);
					}
					
					// Exceptions other than a cancel are reported as a Facebook error.
					if(exception != null) {
						if(exception instanceof FacebookOperationCanceledException) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									postFeedListener.onPost(new Result(131073, "request permission. but user canceled"));
								}
							});
							
							return;
						}
						activity.runOnUiThread(new Runnable() {
							public void run() {
								postFeedListener.onPost(new Result(65538, "facebook error " + String.valueOf(exception)));
							}
						});
					} else {
						
						
						// Even when the prompt ends with an open session, the permission list is
						// checked again. A still-missing publish_actions gets the cancel message
						// and no post is made.
						if(session != null && session.isOpened()) {
							List<String> permissions = session.getPermissions();
							
							if(!permissions.contains("publish_actions")) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										postFeedListener.onPost(new Result(131073, "request permission. but user canceled"));
									}
								});
								
								return;
							} else {
								// meFeed runs from inside the session callback and hands its Graph
								// request to the UI thread itself.
								meFeed(session, message, name, picture, link, caption, description, postFeedListener);
							}
							
						} else {
	
							// Only this closed state gets a listener call. Every other non-open
							// state is just logged.
							if(SessionState.CLOSED_LOGIN_FAILED == state) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										postFeedListener.onPost(new Result(131073, "request permission. but user canceled"));
									}
								});
							}
							
							Log.v(TAG, "facebook state : " + state);
						}
					}

				}
			};
			
			// The callback is added before the request is made, so it is in place for the state
			// change that the request triggers.
			session.addCallback(statusCallback);
			
			session.requestNewPublishPermissions(newPermissionRequest);
		} else {
			meFeed(session, message, name, picture, link, caption, description, postFeedListener);
		}
	}

	/**
	 * Sends POST /me/feed and turns the reply into a Result. It reads the Activity again without
	 * checking it, so it relies on the guards that postStatusUpdate already passed.
	 */
	private void meFeed(final Session session, final String message, final String name,
			final String picture, final String link, final String caption,
			final String description,
			final Facebook.PostStatusUpdateListener postFeedListener) {
		final Activity activity = SessionImpl.getInstance().getActivity();
		
		final Request.Callback callback = new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/feed callback " + response);
				
				// A null GraphObject counts as a failure, and the whole response text goes into
				// the error message.
				GraphObject graphObject = response.getGraphObject();
				
				if(graphObject == null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							postFeedListener.onPost(new Result(65538, "facebook error " + String.valueOf(response)));
						}
					});
					
					return;
				}
				
				JSONObject jObj = graphObject.getInnerJSONObject();
				
				Log.d(TAG, jObj.toString());
				
				try {
					// getString throws when id is absent, so a reply without an id lands in the
					// catch block instead of counting as a success.
					String id = jObj.getString("id");
					
					Log.d(TAG, "id : " + id);
					
					// The story is logged only after an id confirms the post.
					ZalvovanLog.postStory(Channel.Facebook);
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							postFeedListener.onPost(new Result(0, "Success"));
						}
					});
				} catch(JSONException jsonException) {
					jsonException.printStackTrace();
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							postFeedListener.onPost(new Result(196613, jsonException.getMessage()));
						}
					});
				}
			}
		};
		
		final Bundle paramters = new Bundle();
		// message is always put in, even when null or empty. Each optional field below is added
		// only when non-empty, so blank values are left out of the request.
		paramters.putString("message", message);
		
		if(!TextUtils.isEmpty(name)) {
			paramters.putString("name", name);	
		}
		
		if(!TextUtils.isEmpty(picture)) {
			paramters.putString("picture", picture);	
		}
		
		if(!TextUtils.isEmpty(link)) {
			paramters.putString("link", link);	
		}
		
		if(!TextUtils.isEmpty(caption)) {
			paramters.putString("caption", caption);	
		}
		
		if(!TextUtils.isEmpty(description)) {
			paramters.putString("description", description);	
		}

		
		// The batch is built and started on the UI thread. executeAsync returns at once, and the
		// callback above runs when the reply arrives.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();
				
				// The configured timeout is in seconds, while RequestBatch takes milliseconds, so
				// a setting of 30 becomes 30000.
				requestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
				
				Request request = new Request(session, "/me/feed", paramters, HttpMethod.POST, callback);
				
				requestBatch.add(request);
				
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Shows the Facebook feed dialog instead of posting directly, so this path asks for no
	 * permission. The dialog's outcome decides the Result. A post_id means success. A missing
	 * post_id, a cancel exception or service error 4201 give the cancel result. Any other error
	 * gives the network error result.
	 */
	public void postStatusUpdate(final String name,
			final String picture, final String link, final String caption,
			final String description, final Map<String, String> params,
			final Facebook.PostStatusUpdateListener postStatusUpdateListener) {
		
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		if(activity == null) {
			Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
			postStatusUpdateListener.onPost(new Result(196609, "Session is not created. call API\nboolean Session.createSession(Activity activity)"));
			
			return;
		}
		
		if(!Utils.checkSDK(Channel.Facebook)) {
			Log.e(TAG, "Facebook SDK not found");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					postStatusUpdateListener.onPost(new Result(196611, "Facebook SDK not found"));
				}
			});
			
			return;
		}
		
		Session session = Session.getActiveSession();
		
		if(session == null || !session.isOpened()) {
			Log.e(TAG, "Facebook session is null or not opened");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					postStatusUpdateListener.onPost(new Result(196609, "Facebook session is null or not opened"));
				}
			});
			
			return;
		}
		
		// Named fields go in first and then every entry of params. A params key equal to one of
		// them, for example "link", overwrites that field.
		final Bundle parameters = new Bundle();
		
		if(!TextUtils.isEmpty(name)) {
			parameters.putString("name", name);	
		}
		
		if(!TextUtils.isEmpty(picture)) {
			parameters.putString("picture", picture);	
		}
		
		if(!TextUtils.isEmpty(link)) {
			parameters.putString("link", link);	
		}
		
		if(!TextUtils.isEmpty(caption)) {
			parameters.putString("caption", caption);	
		}
		
		if(!TextUtils.isEmpty(description)) {
			parameters.putString("description", description);	
		}

		// A null params map is allowed and adds nothing.
		if(params != null) {
			for(String key : params.keySet()) {
				parameters.putString(key, params.get(key));
			}
		}

		// The builder is created here but built and shown on the UI thread below.
		final WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(activity, session, parameters);
		
		builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				Result postStatusUpdateResult;
				
				if(error != null) {
					if(error instanceof FacebookOperationCanceledException) {
						postStatusUpdateResult = new Result(131073, "Request cancelled");
					} else if(error instanceof FacebookServiceException) {
						FacebookRequestError requestError =  ((FacebookServiceException) error).getRequestError(); 
						// A service exception without a request error yields code 0 here, which
						// falls to the network error branch.
						int errorCode = requestError != null ? requestError.getErrorCode() : 0 ;
						if(4201 == errorCode) {
							postStatusUpdateResult = new Result(131073, "Request cancelled");
						} else {
							postStatusUpdateResult = new Result(65539, "Network Error");
						}
					} else {
						postStatusUpdateResult = new Result(65539, "Network Error");
					}
				} else {
					// Without a post_id the dialog is treated as cancelled, even though no error
					// came back.
					String profileID = values.getString("post_id");
					
					if(profileID != null) {
						postStatusUpdateResult = new Result(0, "Success");
					} else {
						postStatusUpdateResult = new Result(131073, "Request cancelled");
					}
				}
				
				// Copied into a final local, because the branches above assign
				// postStatusUpdateResult more than once and the Runnable can only capture a final
				// value.
				final Result result = postStatusUpdateResult;
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						postStatusUpdateListener.onPost(result);
					}
				});
			}
		});
		
		
		// build() and show() run on the UI thread because they create and display a dialog.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				WebDialog webDialog = builder.build();
				
				webDialog.show();
			}
		});
	}

	/**
	 * Opens the app request dialog for friends who do not use the app yet and returns the Facebook
	 * ids of the friends the request went to. It asks for no extra permission. Every listener call
	 * passes a list, and the list is empty on any failure or cancel.
	 */
	public void inviteFriends(final String message, final String title,
			final Facebook.InviteFriendsListener inviteFriendsListener) {
		
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		if(activity == null) {
			Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
			inviteFriendsListener.onInvite(new Result(196609, "Session is not created. call API\nboolean Session.createSession(Activity activity)"), new ArrayList<String>());
			
			return;
		}
		
		if(!Utils.checkSDK(Channel.Facebook)) {
			Log.e(TAG, "Facebook SDK not found");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					inviteFriendsListener.onInvite(new Result(196611, "Facebook SDK not found"), new ArrayList<String>());
				}
			});
			
			return;
		}
		
		// message is required by this method. title is optional and is left out when empty.
		if(TextUtils.isEmpty(message)) {
			Log.e(TAG, "message is null or empty");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					inviteFriendsListener.onInvite(new Result(196610, "message is null or empty"), new ArrayList<String>());
				}
			});
			
			return;
		}
		
		// Declared final because both the UI Runnable and the dialog listener use it.
		final Session session = Session.getActiveSession();
		
		if(session == null || !session.isOpened()) {
			Log.d(TAG, "Facebook session is null or not opened");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					inviteFriendsListener.onInvite(new Result(196609, "Facebook session is null or not opened"), new ArrayList<String>());
				}
			});
			
			return;
		}
			
		// The parameters and the dialog are all built on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Bundle parameters = new Bundle();;

				if(!TextUtils.isEmpty(title)) {
					parameters.putString("title", title);	
				}
				
				parameters.putString("message", message);
				// The app_non_users filter limits the dialog to friends who have not installed the
				// app.
				parameters.putString("filters", "app_non_users");

				WebDialog.RequestsDialogBuilder requestsDialogBuilder = new WebDialog.RequestsDialogBuilder(activity, session, parameters).setOnCompleteListener(new WebDialog.OnCompleteListener() {

				    @Override
				    public void onComplete(Bundle values, FacebookException error) {
				        Log.d(TAG, "values : " + values);
				        
				        // Errors are split three ways: a cancel, a service error, and anything
				        // else as a network error.
				        if (error != null) {
				        	
				        	Log.d(TAG, "error : " + error);
				        	
				            if (error instanceof FacebookOperationCanceledException) {
				            	activity.runOnUiThread(new Runnable() {
									public void run() {
										inviteFriendsListener.onInvite(new Result(131073, "Request cancelled"), new ArrayList<String>());
									}
								});
				            	
				            	return;
				            } else if(error instanceof FacebookServiceException) {
				            	FacebookRequestError fbRequestError = ( (FacebookServiceException) error).getRequestError();
				            	
				            	final int errorCode = fbRequestError.getErrorCode();
				            	
				            	// Unlike the feed dialog, code 4201 here is returned as a Result
				            	// built with the "FACEBOOK_DOMAIN" domain and the raw code, not as
				            	// the cancel result.
				            	if(4201 == errorCode) {
				            		activity.runOnUiThread(new Runnable() {
										public void run() {
											inviteFriendsListener.onInvite(new Result("FACEBOOK_DOMAIN", errorCode ,"Facebook service error:" + errorCode), new ArrayList<String>());
										}
									});
				            	} else {
				            		activity.runOnUiThread(new Runnable() {
										public void run() {
											inviteFriendsListener.onInvite(new Result(65539, "Facebook network Error"), new ArrayList<String>());
										}
									});
				            	}
				            	
				            	return;
				            } else {
				            	activity.runOnUiThread(new Runnable() {
									public void run() {
										inviteFriendsListener.onInvite(new Result(65539, "Facebook network Error"), new ArrayList<String>());
									}
								});
				            }
				        } else {
				            // A request id in the returned values means the requests were sent.
				            final String request = values.getString("request");
				            
				            if (request != null) {
				            	final Result result = new Result(0, "Success");
				            	
				            	List<String> invitedFacebookIDList = new ArrayList<String>();
				            	
				            	// The dialog returns recipients under keys to[0], to[1] and so on.
				            	// The loop reads them in order and stops at the first missing
				            	// index. With to[0] and to[1] present it collects two ids and
				            	// stops at to[2], so keys after a gap are not read.
				            	int i = 0;
				            	while(true) {
				            		
				            		String key = "to[" + i + "]";
				            		
				            		if(values.containsKey(key)) {
				            			
				            			String friendID = values.getString(key);
				            			
				            			invitedFacebookIDList.add(friendID);
				            			
				            			i++;
				            		} else {
				            			break;
				            		}
				            	}
				            	
				            	Log.v(TAG, "invitedFacebookIDList : " + invitedFacebookIDList);

				            	final List<String> friendFacebookIDList = invitedFacebookIDList;
				            	
				            	// The listener gets the list before the invite count is logged.
				            	// Nothing is logged when there are zero recipients.
				            	activity.runOnUiThread(new Runnable() {
									public void run() {
										inviteFriendsListener.onInvite(result, friendFacebookIDList);
									}
								});
				            	
							    Log.v(TAG, "invitedFacebookIDList.size() : " + invitedFacebookIDList.size());
							    
							    if(invitedFacebookIDList.size() > 0) {
							    	ZalvovanLog.getInviteList(Channel.Facebook, invitedFacebookIDList.size());
							    }
				            } else {
				            	
				            	// No request id and no error is treated as the user cancelling.
				            	activity.runOnUiThread(new Runnable() {
									public void run() {
										inviteFriendsListener.onInvite(new Result(131073, "Request cancelled"), new ArrayList<String>());
									}
								});
				            	
				            	return;
				            }
				        }   
				    }
				});
				
				WebDialog webDialog = requestsDialogBuilder.build();
				
				webDialog.show();
			}
		});
	}
	
	/**
	 * Reads the signed-in user's Facebook id and name with GET /me. It returns them as one
	 * FacebookProfile together with the player id held by SessionImpl.
	 */
	public void requestMyProfile(final Facebook.RequestMyProfileListener requestMyProfileListener) {
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		
		if(activity == null)  {
			Log.e(TAG, "Session is not created. call API\nboolean session.createSession(Activity activity)");
			requestMyProfileListener.onReceived(new Result(196609, "Session is not created. call API\nboolean session.createSession(Activity activity)"), null);
			
			return;
		}
		
		// The game token is checked before the SDK and the Facebook session. Without it the call
		// stops even though /me itself needs only the Facebook session.
		if(TextUtils.isEmpty(sessionImpl.getGameToken())) {
			Log.e(TAG, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);");
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					requestMyProfileListener.onReceived(new Result(196609, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);"), null);
				}
			});
			
			return;
		}
		
		if(!Utils.checkSDK(Channel.Facebook)) {
			Log.e(TAG, "Facebook SDK not found");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					requestMyProfileListener.onReceived(new Result(196611, "Facebook SDK not found"), null);
				}
			});
			
			return;
		}
		
		Session session = Session.getActiveSession();
		
		if(session == null || !session.isOpened()) {
			Log.w(TAG, "Facebook session is null or not opened");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					requestMyProfileListener.onReceived(new Result(196609, "Facebook session is null or not opened"), null);
				}
			});
			
			return;
		}
		
		final Request.Callback callback = new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me callback" + response);
				
				GraphObject graphObject = response.getGraphObject();
				
				// A null GraphObject is reported with the response text, and the profile passed is
				// null.
				if(graphObject == null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							requestMyProfileListener.onReceived(new Result(65538, "facebook error" + String.valueOf(response)), null);
						}
					});
					
					return;
				}
				
				JSONObject jObj = graphObject.getInnerJSONObject();
				
				// optString returns an empty string instead of throwing when id or name is
				// missing, so the profile can hold empty fields and still be reported as a
				// success.
				String facebookID = jObj.optString("id");
				String facebookName = jObj.optString("name");
				// The player id comes from the local session, not from the Graph reply.
				String playerID = sessionImpl.getPlayerID();
				
				final Facebook.FacebookProfile facebookProfile = new Facebook.FacebookProfile(playerID, facebookID, facebookName);
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The profile is logged and the listener is called in the same UI-thread
						// Runnable.
						ZalvovanLog.getMyProfile(Channel.Facebook);
						
						requestMyProfileListener.onReceived(new Result(0, "Success"), facebookProfile);
					}
				});
			}
		}; 

		
		// Uses the same single-request batch pattern and timeout as meFeed.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				RequestBatch requestBatch = new RequestBatch();
				
				requestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
				
				Request meRequest = new Request(session, "/me", null, HttpMethod.GET, callback);
				
				requestBatch.add(meRequest);
				
				requestBatch.executeAsync(); 
			}
		});
	}
	
	/**
	 * Builds the list of Facebook friends who are also players, in two steps. GET /me/friends
	 * gathers distinct friend ids and names. Then requestProfiles asks the auth server which of
	 * those ids have player ids and joins the names back in. Every outcome, failures included,
	 * goes through responseRequestFriends.
	 */
	public void requestFBFriends(final Facebook.RequestFriendsListener requestFriendsListener) {
		
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		
		if(activity == null)  {
			Log.e(TAG, "Session is not created. call API\nboolean session.createSession(Activity activity)");
			responseRequestFriends(requestFriendsListener, new Result(196609, "Session is not created. call API\nboolean session.createSession(Activity activity)"), null);
			
			return;
		}
		
		// A signed-in game session is needed because the second step calls the auth server with
		// the game token.
		if(TextUtils.isEmpty(sessionImpl.getGameToken())) {
			Log.e(TAG, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);");
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196609, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);");
					responseRequestFriends(requestFriendsListener, result, null);
				}
			});
			
			return;
		}
		
		if(!Utils.checkSDK(Channel.Facebook)) {
			Log.e(TAG, "Facebook SDK not found");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					responseRequestFriends(requestFriendsListener, result, null);
				}
			});
			
			return;
		}
		
		Session session = Session.getActiveSession();
		
		if(session == null || !session.isOpened()) {
			Log.w(TAG, "Facebook session is null or not opened");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196609, "Facebook session is null or not opened");
					responseRequestFriends(requestFriendsListener, result, null);
				}
			});
			
			return;
		}
		
		final Request.Callback callback = new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/friends callback" + response);
				
				GraphObject graphObject = response.getGraphObject();
				
				if(graphObject == null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Result result = new Result(65538, "facebook error" + String.valueOf(response));
							responseRequestFriends(requestFriendsListener, result, null);
						}
					});
					
					return;
				}
				
				JSONObject jObj = graphObject.getInnerJSONObject();
				
				try {
					// getJSONArray throws when data is missing, and getString throws when a friend
					// has no id. Both end in the JSON error result, with no partial list.
					JSONArray dataArray = jObj.getJSONArray("data");
					
					List<String> facebookIdList = new ArrayList<String>();
					Map<String, String> facebookNameMap = new HashMap<String, String>();

					for(int idx = 0; idx < dataArray.length(); idx++) {
						JSONObject friendObject = dataArray.getJSONObject(idx);
						
						String facebookID = friendObject.getString("id");

						// Duplicates keep their first name. Data with ids A, B, A gives the list
						// [A, B]. The check uses List.contains on the growing list.
						if(!facebookIdList.contains(facebookID)) {
							facebookIdList.add(facebookID);
							
							String facebookName = friendObject.optString("name");
							facebookNameMap.put(facebookID, facebookName);
						}
					}		
					
					Log.v(TAG, "facebookIdList : " + facebookIdList);
					
					// With no friends the auth server is skipped, a zero buddy count is logged,
					// and an empty list is returned as a success.
					if(facebookIdList.size() == 0) {
						
						activity.runOnUiThread(new Runnable() {
							public void run() {
								ZalvovanLog.getBuddyList(0, 0, Channel.Facebook);
								
								Result result = new Result(0, "Success");
								responseRequestFriends(requestFriendsListener, result, new ArrayList<Facebook.FacebookProfile>());
							}
						});
						
						return;
					}
					
					// The name map travels with the ids so that the auth server's results can be
					// joined to names by Facebook id.
					requestProfiles(facebookIdList, facebookNameMap, requestFriendsListener);
					
				} catch(JSONException josnException) {
					josnException.printStackTrace();
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Result result = new Result(196613, josnException.getMessage());
							responseRequestFriends(requestFriendsListener, result, null);
						}
					});
				}
			}
		}; 

		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Bundle parameters = new Bundle();
				// Asks for up to 5000 friends in one request. No further pages are fetched.
				parameters.putString("limit", "5000");
				
				final RequestBatch requestBatch = new RequestBatch();
				
				requestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
				
				Request meFriendsRequest = new Request(session, "/me/friends", parameters, HttpMethod.GET, callback);
				
				requestBatch.add(meFriendsRequest);
				
				requestBatch.executeAsync(); 

			}
		});
	}

	/**
	 * The players of the given Facebook ids (facebook id to player id), by the same auth server
	 * lookup the friend list uses. Like it, this needs a signed-in player.
	 */
	public void requestProfiles(List<String> facebookIdList, final Facebook.RequestProfilesListener requestProfilesListener) {
		// Adapts the friend-list listener to a map. Each returned profile becomes facebookID ->
		// playerID, so a repeated Facebook id keeps the last player id. On failure the map is
		// empty, not null.
		final Facebook.RequestFriendsListener requestFriendsListener = new Facebook.RequestFriendsListener() {
			public void onReceived(Result result, List<Facebook.FacebookProfile> facebookProfileList) {
				Map<String, String> playerIDMap = new HashMap<String, String>();
				if (facebookProfileList != null) {
					for (Facebook.FacebookProfile facebookProfile : facebookProfileList) {
						playerIDMap.put(facebookProfile.getFacebookID(), facebookProfile.getPlayerID());
					}
				}
				requestProfilesListener.onReceived(result, playerIDMap);
			}
		};

		// Only the game token is checked here. No Activity or Facebook session check is made
		// before the lookup below.
		if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
			Log.e(TAG, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);");
			responseRequestFriends(requestFriendsListener, new Result(196609, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);"), null);
			return;
		}

		// The empty name map means every profile built from the reply has a null name. The
		// RequestFriendsListener argument selects the private overload below.
		requestProfiles(facebookIdList, new HashMap<String, String>(), requestFriendsListener);
	}

	/**
	 * Sends the Facebook ids to the auth server through SessionNetwork.profiles, along with the
	 * device key, player id, channel code, game code and game token from the session. On an HTTP
	 * success the JSON must carry resultCode 200. Each player with both playerId and facebookKey
	 * then becomes a FacebookProfile, with its name taken from facebookNameMap when present.
	 * Players missing either key are dropped.
	 */
	private void requestProfiles(List<String> facebookIdList, final Map<String, String> facebookNameMap, final Facebook.RequestFriendsListener requestFriendsListener) {
		
		SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		
		String authUrl = sessionImpl.getUrl("authUrl");
		
		String deviceKey = sessionImpl.getDeviceKey();
		final String playerID = sessionImpl.getPlayerID();
		String channelCode = Channel.Facebook.getChannelCode();
		String gameCode = Configuration.getGameCode();
		String gameToken = sessionImpl.getGameToken();

		
		
		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			
			@Override
			public void onReceive(Result result, String resultJSON) {
				
				if(result.isSuccess()) {
					
					try {
						JSONObject resultObject = new JSONObject(resultJSON);
						
						// optInt with -1 sends a missing resultCode to the auth server error
						// branch. A missing resultMessage makes getString throw, which gives the
						// JSON error result instead.
						int resultCode = resultObject.optInt("resultCode", -1);
						String resultMessage = resultObject.getString("resultMessage");
						
						if(200 == resultCode) {
							JSONObject resultDataObject = resultObject.getJSONObject("resultData");
							// count is only logged. The length of the players array decides how
							// many profiles are built.
							int count = resultDataObject.optInt("count", -1);
							Log.v(TAG, "player count : " + count);
							JSONArray playerArray = resultDataObject.getJSONArray("players");
							
							List<Facebook.FacebookProfile> facebookProfileList = new ArrayList<Facebook.FacebookProfile>();
							
							for(int idx = 0; idx < playerArray.length(); idx++) {
								JSONObject playerObject  = playerArray.getJSONObject(idx);
								
								
								String playerID = playerObject.optString("playerId");
								String facebookID = playerObject.optString("facebookKey");
								if(!TextUtils.isEmpty(playerID) && !TextUtils.isEmpty(facebookID)) {
									// Facebook ids that are not in the map get a null name instead
									// of failing the lookup.
									String facebookName = facebookNameMap.containsKey(facebookID) ? facebookNameMap.get(facebookID) : null;
									Facebook.FacebookProfile facebookProfile = new Facebook.FacebookProfile(playerID, facebookID, facebookName);
									
									facebookProfileList.add(facebookProfile);
								}
							}
							
							Log.v(TAG, "facebookProfileList : " + facebookProfileList);
							
							// Logs how many friends are players. The second argument is 0 at both
							// calls in this class.
							ZalvovanLog.getBuddyList(facebookProfileList.size(), 0, Channel.Facebook);
							
							Result resultFriend = new Result(0, "Success");
							responseRequestFriends(requestFriendsListener, resultFriend, facebookProfileList);
						} else {
							// Both the code and the message from the server are kept in the text,
							// and the list passed is null.
							Result resultFriend = new Result(65538, "auth server error. resultCode : "  + resultCode +", resultMessage : " + resultMessage);
							responseRequestFriends(requestFriendsListener, resultFriend, null);
						}
						
						
						
					} catch (JSONException jsonException) {
						
						jsonException.printStackTrace();
						Result resultFriend = new Result(196613, jsonException.getMessage());
						responseRequestFriends(requestFriendsListener, resultFriend, null);
					}
				
				} else {
					// A failure Result from the HTTP layer is passed on unchanged.
					responseRequestFriends(requestFriendsListener, result, null);
				}

			}
		};



		SessionNetwork.profiles(activity.getApplicationContext(), authUrl, deviceKey, playerID, channelCode, gameCode, facebookIdList, gameToken, httpAsyncTaskListener);
	}
	
	/**
	 * The single exit for friend lookups. A null listener is only logged. A missing Activity gets
	 * a direct call on the current thread. Otherwise the call is posted with runOnUiThread, which
	 * runs at once when already on the UI thread, so callers already inside a UI Runnable are not
	 * delayed.
	 */
	private void responseRequestFriends(final Facebook.RequestFriendsListener listener, final Result result, final List<Facebook.FacebookProfile> facebookProfileList) {
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();

		if (listener == null) {
			Log.v(TAG, "listener is null");
		} else if (activity == null) {
			Log.w(TAG, "activity is null");
			listener.onReceived(result, facebookProfileList);
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.onReceived(result, facebookProfileList);
				}
			});
		}
	}

	/**
	 * Lists the players who sent this user app requests. GET /me/apprequests gives each request's
	 * from object. The sender ids are kept distinct with their names, and the inviter overload of
	 * requestProfiles maps them to player ids. The checks run in the order Activity, SDK, game
	 * token, session, while requestFBFriends checks the token before the SDK.
	 */
	public void requestInviters(final Facebook.RequestInvitersListener requestInvitersListener) {
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		
		if(activity == null)  {
			Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
			requestInvitersListener.onReceived(new Result(196609, "Session is not created. call API\nboolean Session.createSession(Activity activity)"), null);
			
			return;
		}
		
		if(!Utils.checkSDK(Channel.Facebook)) {
			Log.e(TAG, "Facebook SDK not found");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					requestInvitersListener.onReceived(result, null);
				}
			});
			
			return;
		}
		
		if(TextUtils.isEmpty(sessionImpl.getGameToken())) {
			Log.e(TAG, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);");
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196609, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);");
					requestInvitersListener.onReceived(result, null);
				}
			});
			
			return;
		}
		
		final Session session = Session.getActiveSession();
		
		if(session == null || !session.isOpened()) {
			Log.e(TAG, "Facebook session is null or not opened");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196609, "Facebook session is null or not opened");
					requestInvitersListener.onReceived(result, null);
				}
			});
			
			return;
		}
		
		// Not declared final, which is fine because only the Runnable below uses it and the
		// variable is effectively final.
		Request.Callback callback = new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/apprequests callback" + response);
				
				GraphObject graphObject = response.getGraphObject();
				
				if(graphObject == null) {
					// This failure path calls the listener on the Graph callback's thread, not
					// through runOnUiThread.
					Result result = new Result(65538, "facebook error" + response);
					
					requestInvitersListener.onReceived(result, null);
					
					return;
				}
				
				JSONObject jObj = graphObject.getInnerJSONObject();
				
				List<String> inviterFacebbokIDList = new ArrayList<String>();
				Map<String, String> facebookNameMap = new HashMap<String, String>();
				
				try {
					JSONArray datasArray = jObj.getJSONArray("data");
					
					for(int idx = 0; idx < datasArray.length(); idx++) {
						JSONObject dataObject = datasArray.getJSONObject(idx);
						
						// getJSONObject throws when a request has no from object, so a single such
						// entry fails the whole lookup with the JSON error result.
						JSONObject fromObject = dataObject.getJSONObject("from");

						String facebookID = fromObject.getString("id");
						
						if(!inviterFacebbokIDList.contains(facebookID)) {
							inviterFacebbokIDList.add(facebookID);
							
							String facebookName = fromObject.optString("name");
							facebookNameMap.put(facebookID, facebookName);
						}
					}
					
					Log.v(TAG, "inviterFacebbokIDList : " + inviterFacebbokIDList);
					
					// With no inviters the auth server is skipped, and an empty list is returned
					// as a success after the inviter log call.
					if(inviterFacebbokIDList.size() == 0) {
						
						activity.runOnUiThread(new Runnable() {
							public void run() {
								ZalvovanLog.getInviterList(Channel.Facebook);
								Result result = new Result(0, "Success");
								requestInvitersListener.onReceived(result, new ArrayList<Facebook.FacebookProfile>());
							}
						});
						
						return;
					}
					
					// The RequestInvitersListener argument selects the inviter overload below.
					requestProfiles(inviterFacebbokIDList, facebookNameMap, requestInvitersListener);
					
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Result result = new Result(196613, jsonException.getMessage());
							requestInvitersListener.onReceived(result, null);
						}
					});
				}
			}
		};

		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				RequestBatch requestBatch = new RequestBatch();
				
				requestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
				
				// Only this one page of requests is read. No paging follows.
				Request app_Request = new Request(session, "/me/apprequests", null, HttpMethod.GET, callback);
				
				requestBatch.add(app_Request);
				
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Does the same auth server lookup as the friend overload, with three differences. Results go
	 * straight to the listener on the HTTP callback's thread. The channel code is the literal "1".
	 * A success logs getInviterList instead of a buddy count.
	 */
	private void requestProfiles(List<String> inviterFacebbokIDList, final Map<String, String> facebookNameMap, final Facebook.RequestInvitersListener requestInvitersListener) {
		
		SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		
		String gameToken = sessionImpl.getGameToken();
		String authUrl = sessionImpl.getUrl("authUrl");
		String deviceKey = sessionImpl.getDeviceKey();
		String playerID = sessionImpl.getPlayerID();
		String channelCode = "1";
		String gameCode = Configuration.getGameCode();

		

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			
			@Override
			public void onReceive(Result result, String resultJSON) {
				
				if(result.isSuccess()) {
					try {
						JSONObject resultObject = new JSONObject(resultJSON);
						
						// The resultCode and resultMessage rules are the same as in the friend
						// lookup: a missing code gives the server error, and a missing message
						// gives the JSON error.
						int resultCode = resultObject.optInt("resultCode", -1);
						String resultMessage = resultObject.getString("resultMessage");
						
						if(200 == resultCode) {
							JSONObject resultDataObject = resultObject.getJSONObject("resultData");
							int count = resultDataObject.optInt("count", -1);
							Log.v(TAG, "player count : " + count);
							JSONArray playerArray = resultDataObject.getJSONArray("players");
							
							
							List<Facebook.FacebookProfile> facebookProfileList = new ArrayList<Facebook.FacebookProfile>();
							
							for(int idx = 0; idx < playerArray.length(); idx++) {
									JSONObject playerObject  = playerArray.getJSONObject(idx);
								
								
								String playerID = playerObject.optString("playerId");
								String facebookID = playerObject.optString("facebookKey");
								
								// Players need both ids to be returned, and names come from the
								// map built from the app requests.
								if(!TextUtils.isEmpty(playerID) && !TextUtils.isEmpty(facebookID)) {
									String facebookName = facebookNameMap.containsKey(facebookID) ? facebookNameMap.get(facebookID) : null;
									
									Facebook.FacebookProfile facebookProfile = new Facebook.FacebookProfile(playerID, facebookID, facebookName);
									
									facebookProfileList.add(facebookProfile);
								}
							}
							
							Log.v(TAG, "facebookProfileList : " + facebookProfileList);
							
							ZalvovanLog.getInviterList(Channel.Facebook);
							Result resultFriend = new Result(0, "Success");
							requestInvitersListener.onReceived(resultFriend, facebookProfileList);
						} else {
							Result resultFriend = new Result(65538, "auth server error. resultCode : "  + resultCode +", resultMessage : " + resultMessage);
							requestInvitersListener.onReceived(resultFriend, null);
						}
						
						
						
					} catch (JSONException jsonException) {
						
						jsonException.printStackTrace();
						Result resultFriend = new Result(196613, jsonException.getMessage());
						requestInvitersListener.onReceived(resultFriend, null);
					}
				
				} else {
					requestInvitersListener.onReceived(result, null);
				}

			}
		};

		SessionNetwork.profiles(activity.getApplicationContext(), authUrl, deviceKey, playerID, channelCode, gameCode, inviterFacebbokIDList, gameToken, httpAsyncTaskListener);
	}

	/**
	 * Removes the app requests sent by the given players in three steps. The player ids go to the
	 * auth server to get their Facebook keys. The user's /me/apprequests are fetched. Every
	 * request from one of those keys is deleted. From the list check onward, each listener call is
	 * guarded by a null check.
	 */
	public void deleteInviters(List<String> inviterPlayerIDList, Facebook.DeleteInvitersListener deleteInvitersListener) {
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		
		if(activity == null)  {
			Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
			
			
			deleteInvitersListener.onDelete(new Result(196609, "Session is not created. call API\nboolean Session.createSession(Activity activity)"));
			
			return;
		}
		
		if(!Utils.checkSDK(Channel.Facebook)) {
			Log.e(TAG, "Facebook SDK not found");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					deleteInvitersListener.onDelete(result);
				}
			});
			
			return;
		}
		
		
		if(TextUtils.isEmpty(sessionImpl.getGameToken())) {
			Log.e(TAG, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);");
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					deleteInvitersListener.onDelete(new Result(196609, "GameToken is null. call API\nvoid session.SignIn(SignInListener listener);"));
				}
			});
			
			return;
		}
		
		// A null or empty id list is rejected with an argument error, not treated as nothing to
		// delete.
		if(inviterPlayerIDList == null || inviterPlayerIDList.size() == 0) {
			Log.e(TAG, "inviterPlayerIDList is null or size 0");
			
			if(deleteInvitersListener != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						deleteInvitersListener.onDelete(new Result(196610, "inviterPlayerIDList is null or size 0"));
					}
				});
			}
			
			return;
		}
		
		// Checked here even though it is read again in requestAppRequests, where it is used
		// without a check.
		final Session session = Session.getActiveSession();
		
		if(session == null || !session.isOpened()) {
			Log.w(TAG, "Facebook session is null or not opened");
			
			if(deleteInvitersListener != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						deleteInvitersListener.onDelete(new Result(196609, "Facebook session is null or not opened"));
					}
				});
			}
			
			return;
		}
		
		// The DeleteInvitersListener argument selects the overload below. Here the list holds
		// player ids, not Facebook ids.
		requestProfiles(inviterPlayerIDList, deleteInvitersListener);
	}

	/**
	 * Sends player ids to the same profiles endpoint and keeps the facebookKey of every returned
	 * player that has one. Unlike the friend lookups, it does not require a playerId.
	 */
	private void requestProfiles(List<String> inviterPlayerIDList, final Facebook.DeleteInvitersListener deleteInvitersListener) {
		
		SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		
		String authUrl = sessionImpl.getUrl("authUrl");
		
		String deviceKey = sessionImpl.getDeviceKey();
		final String playerID = sessionImpl.getPlayerID();
		String channelCode = Channel.Facebook.getChannelCode();
		String gameCode = Configuration.getGameCode();
		String gameToken = sessionImpl.getGameToken();

		

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			
			@Override
			public void onReceive(Result result, String resultJSON) {
				
				if(result.isSuccess()) {
					
					try {
						JSONObject resultObject = new JSONObject(resultJSON);
						
						int resultCode = resultObject.optInt("resultCode", -1);
						String resultMessage = resultObject.getString("resultMessage");
						
						// On resultCode 200 the keys go on to the Graph step. Any other code
						// becomes an auth server error on the UI thread.
						if(200 == resultCode) {
							JSONObject resultDataObject = resultObject.getJSONObject("resultData");
							int count = resultDataObject.optInt("count", -1);
							Log.v(TAG, "player count : " + count);
							JSONArray playerArray = resultDataObject.getJSONArray("players");
							
							List<String> facebookKeyList = new ArrayList<String>();
							
							for(int idx = 0; idx < playerArray.length(); idx++) {
								JSONObject playerObject  = playerArray.getJSONObject(idx);
								
								if(playerObject.has("facebookKey")) {
									String facebookKey = playerObject.getString("facebookKey");
									
									facebookKeyList.add(facebookKey);
								}
							}
							
							Log.v(TAG, "facebookKeyList : " + facebookKeyList);
							
							// No keys means there is nothing to delete. The delete is logged and
							// reported as a success without calling the Graph API.
							if(facebookKeyList.size() == 0) {
								ZalvovanLog.deleteInviters(Channel.Facebook);
								
								if(deleteInvitersListener != null) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											deleteInvitersListener.onDelete(new Result(0, "Success"));
										}
									});
								}
								
								return;
							}
							
							// Only keys returned by the auth server are passed on to the Graph
							// step.
							requestAppRequests(facebookKeyList, deleteInvitersListener);
							
						} else {
							if(deleteInvitersListener != null) {
								activity.runOnUiThread( new Runnable() {
									public void run() {
										Result resultFriend = new Result(65538, "auth server error. resultCode : "  + resultCode +", resultMessage : " + resultMessage);
										deleteInvitersListener.onDelete(resultFriend);
									}
								});
							}
						}						
					} catch (JSONException jsonException) {
						
						jsonException.printStackTrace();
						if(deleteInvitersListener != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Result resultFriend = new Result(196613, jsonException.getMessage());
									deleteInvitersListener.onDelete(resultFriend);
								}
							});
						}
					}
				
				} else {
					if(deleteInvitersListener != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								deleteInvitersListener.onDelete(result);
							}
						});
					}
				}

			}
		};



		SessionNetwork.profiles(activity.getApplicationContext(), authUrl, deviceKey, playerID, channelCode, gameCode, inviterPlayerIDList, gameToken, httpAsyncTaskListener);
	}
	
	/**
	 * Fetches the user's app requests and deletes each one whose sender id is in facebookKeyList.
	 * Matching request ids are kept distinct and sent as DELETE requests in one batch. Success is
	 * reported as soon as that batch is started. The callbacks for each request only log, so a
	 * failed delete does not reach the listener.
	 */
	private void requestAppRequests(final List<String> facebookKeyList, final Facebook.DeleteInvitersListener deleteInvitersListener) {
		
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();

		// Taken from the Facebook SDK again. deleteInviters checked that it was open before the
		// auth server step.
		final Session session = Session.getActiveSession();

		
		Request.Callback callback = new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/apprequests callback " + response);
				
				GraphObject graphObject = response.getGraphObject();
				
				if(graphObject == null) {
					if(deleteInvitersListener != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Result result = new Result(65538, "facebook error " + String.valueOf(response));
								deleteInvitersListener.onDelete(result);
							}
						});
					}
					
					return;
				}
				
				JSONObject jObj = graphObject.getInnerJSONObject();
				
				try {
					// A missing data array, from object or id throws, giving the JSON error result
					// before any delete is sent.
					JSONArray datasArray = jObj.getJSONArray("data");
					
					List<String> idList = new ArrayList<String>();
					
					for(int idx = 0; idx < datasArray.length(); idx++) {
						JSONObject dataObject = datasArray.getJSONObject(idx);

						JSONObject fromObject = dataObject.getJSONObject("from");
						
						String facebookID = fromObject.getString("id");
						
						// Only requests whose sender is in facebookKeyList are kept. Requests from
						// other senders are left alone.
						if(facebookKeyList.contains(facebookID)) {
							String id = dataObject.getString("id");
						
							if(!idList.contains(id)) {
								idList.add(id);
							}
						}
					}
					
					Log.v(TAG, "count : " + idList.size() + ", idList : " + idList);
					
					// No matching request still counts as a success and is logged the same way as
					// a real delete.
					if(idList.size() == 0) {
						ZalvovanLog.deleteInviters(Channel.Facebook);
						if(deleteInvitersListener != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									deleteInvitersListener.onDelete(new Result(0, "Success"));
								}
							});
						}
						
						return;
					}
					
					RequestBatch requestBatch = new RequestBatch();
					requestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
					// Each request id is used directly as the Graph path. Because id is final in
					// the loop, each callback logs its own id.
					for(final String id : idList) {
						
						Request request = new Request(session, id, null, HttpMethod.DELETE, new Request.Callback() {
							
							@Override
							public void onCompleted(Response response) {
								Log.d(TAG, "facebook " + id + " delete callback" + response);
							}
						});
						
						requestBatch.add(request);
					}
					// This batch starts from the Graph callback, not through runOnUiThread like
					// the other batches in this class.
					requestBatch.executeAsync();
					
					// Logged and reported without waiting for the DELETE replies.
					ZalvovanLog.deleteInviters(Channel.Facebook);
					if(deleteInvitersListener != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								deleteInvitersListener.onDelete(new Result(0, "Success"));
							}
						});
					}
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					
					if(deleteInvitersListener != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Result result = new Result(196613, jsonException.getMessage());
								deleteInvitersListener.onDelete(result);
							}
						});
					}
				}
			}
		};

		
		// The first Graph step is started on the UI thread, like the other batches.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				RequestBatch requestBatch = new RequestBatch();
				
				requestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
				
				Request app_Request = new Request(session, "/me/apprequests", null, HttpMethod.GET, callback);
				
				requestBatch.add(app_Request);
				
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Uploads a bitmap with a caption to /me/photos. It uses the same guard chain and
	 * publish_actions flow as the direct feed post, and mePhoto does the upload once the
	 * permission is held.
	 */
	public void postPhoto(final String message, final Bitmap bitmap,
			final Facebook.PostPhotoListener postPhotoListener) {
		
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		if(activity == null) {
			Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
			postPhotoListener.onPost(new Result(196609, "Session is not created. call API\nboolean Session.createSession(Activity activity)"));
			
			return;
		}
		
		if(!Utils.checkSDK(Channel.Facebook)) {
			Log.e(TAG, "Facebook SDK not found");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					postPhotoListener.onPost(result);
				}
			});
			
			return;
		}
		
		Session session = Session.getActiveSession();

		if(session == null || !session.isOpened()) {
			Log.e(TAG, "Facebook session is null or not opened");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196609, "Facebook session is null or not opened");
					postPhotoListener.onPost(result);
				}
			});
			
			return;
		}

		List<String> permissions = session.getPermissions();
		
		// The upload starts at once only when publish_actions is already granted. Otherwise it
		// starts from the callback below.
		if(!permissions.contains("publish_actions")) {
			Log.d(TAG, "permisssion check fail. request permmision : publish_actions");
			
			List<String> permissionList = permissions = new ArrayList<String>();
			permissions.add("publish_actions");
			
			Session.NewPermissionsRequest newPermissionRequest = new Session.NewPermissionsRequest(activity, permissionList);
			
			// Works like the permission callback of the direct feed post, but ends in mePhoto
			// instead of meFeed.
			Session.StatusCallback statusCallback = new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if(session != null) {
						session.removeCallback(this);
					}
					
					if(exception != null) {
						if(exception instanceof FacebookOperationCanceledException) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Result result = new Result(131073, "request permission. but user canceled");
									postPhotoListener.onPost(result);
								}
							});
							return;
						}
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Result result = new Result(65538, "facebook error " + String.valueOf(exception));
								postPhotoListener.onPost(result);
							}
						});
					} else {
						if(session != null && session.isOpened()) {
							List<String> permissions = session.getPermissions();
							
							if(!permissions.contains("publish_actions")) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Result result = new Result(131073, "request permission. but user canceled");
										postPhotoListener.onPost(result);
									}
								});
								
								return;
							} else {
								mePhoto(session, message, bitmap, postPhotoListener);
							}
							
						} else {
	
							if(SessionState.CLOSED_LOGIN_FAILED == state) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Result result = new Result(131073, "request permission. but user canceled");
										postPhotoListener.onPost(result);
									}
								});
							}
							
							Log.v(TAG, "facebook state  : " + state);
						}
					}
				};
			};
			
			session.addCallback(statusCallback);
			
			session.requestNewPublishPermissions(newPermissionRequest);
		} else {
			mePhoto(session, message, bitmap, postPhotoListener);
		}
	}
	
	/**
	 * Checks the caption and image, encodes the image and sends POST /me/photos. These arguments
	 * are checked only here, so a missing bitmap is reported after any permission prompt has run.
	 */
	private void mePhoto(final Session session, final String message, final Bitmap bitmap,
			final Facebook.PostPhotoListener postPhotoListener) {
		final Activity activity = SessionImpl.getInstance().getActivity();
		
		// An empty message is rejected here, while meFeed sends it as given.
		if(TextUtils.isEmpty(message)) {
			Log.e(TAG, "message is null.");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196610, "message is null.");
					postPhotoListener.onPost(result);
				}
			});
			
			return;
		}
		
		if(bitmap == null) {
			Log.e(TAG, "image is null.");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Result result = new Result(196610, "image is null.");
					postPhotoListener.onPost(result);
				}
			});
			
			return;
		}
		
		final Request.Callback callback = new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/photos callback " + response);
				
				GraphObject graphObject = response.getGraphObject();
				
				if(graphObject == null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Result result = new Result(65538, "facebook error " + String.valueOf(response));
							postPhotoListener.onPost(result);
						}
					});
					
					return;
				}
				
				JSONObject jObj = graphObject.getInnerJSONObject();
				
				Log.d(TAG, jObj.toString());
				
				try {
					// As with the feed post, only an id in the reply counts as a success.
					String id = jObj.getString("id");
					
					Log.d(TAG, "id : " + id);
					
					ZalvovanLog.postStory(Channel.Facebook);
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Result result = new Result(0, "Success");
							postPhotoListener.onPost(result);
						}
					});
				} catch(JSONException jsonException) {
					jsonException.printStackTrace();
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Result result = new Result(196613, jsonException.getMessage());
							postPhotoListener.onPost(result);
						}
					});
				}
			}
		};
		
		final Bundle paramters = new Bundle();
		paramters.putString("message", message);
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect. The whole encoded image is held
		// in memory and sent as the picture bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

		paramters.putByteArray("picture", byteArrayOutputStream.toByteArray());
		
		
		// The upload uses the same single-request batch pattern and timeout as the other Graph
		// calls.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();
				
				requestBatch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
				
				Request request = new Request(session, "/me/photos", paramters, HttpMethod.POST, callback);
				
				requestBatch.add(request);
				
				requestBatch.executeAsync();
			}
		});
	}
	
	/**
	 * Asks the Facebook SDK for deferred app link data for this install. When a target URI comes
	 * back, it stores the link and its campaignName, adSetName and adName query parameters in the
	 * static fields below and sends them as one log.
	 */
	public void fetchDeferredAppLinkData() {
        // Uses the application context from SessionImpl, so no Activity is needed. With no context
        // the call only logs.
        final Context context  = SessionImpl.getInstance().getApplicationContext();

        if(context == null) {
        	Log.e(TAG, "context is null");
        	
        	return;
        }

		AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                // With no data or no target URI, nothing is stored or sent.
                if (appLinkData != null) {
                	Uri uri = appLinkData.getTargetUri();

                	if(uri != null) {
                		deepLink = uri.toString();
                		try {
							// getQueryParameter throws UnsupportedOperationException for a
							// non-hierarchical URI. The catch keeps deepLink set and still sends
							// the log, with any parameters read before the throw or those left
							// over from an earlier fetch.
							campaignName = uri.getQueryParameter("campaignName");
							adSetName = uri.getQueryParameter("adSetName");
							adName = uri.getQueryParameter("adName");
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
                		sendLog(context);
                	}
                }

            }
        });  
	}
	
	/**
	 * These fields are static, so every fetch shares them and each value stays until a later fetch
	 * overwrites it. sendLog reads them instead of taking arguments.
	 */
	private static String campaignName;
	private static String adSetName;
	private static String adName;
	private static String deepLink;
	/**
	 * Builds the deep link log map from the static fields and the app's version and package name.
	 * A query parameter that is missing goes in as a null value, which HashMap allows.
	 */
	private static void sendLog(final Context context) {

		Map<String, Object> logParams = new HashMap<String, Object>();
        logParams.put("Campaign_Name", campaignName);
        logParams.put("ADSet_Name", adSetName);
        logParams.put("AD_Name", adName);
        logParams.put("match_type", "DeepLink");
		logParams.put("app_version", Utils.getAppVersion(context));
        logParams.put("app_name", context.getPackageName());
        logParams.put("DeepLink", deepLink);
        logParams.put("src_sdk", "Facebook");
        
        // google_ad_tracking is 1 when SessionDataManager reports that limit ad tracking is
        // enabled, and 0 otherwise.
        if(net.zalvovan.impl.SessionDataManager.getIsLimitAdTrackingEnabled(context)) {
        	logParams.put("google_ad_tracking", 1);
        } else {
        	logParams.put("google_ad_tracking", 0);
        }
        
        ZalvovanLog.sendFacebookDeepLinkLog(logParams);
	}
}
