/*
 * Posts a photo or a text note to KakaoStory on behalf of Unity, using a short-lived activity that
 * hosts the Kakao login flow. postPhoto and postNote store the command and its arguments in static
 * fields, then start this activity. onCreate initializes KakaoSDK, registers a session callback
 * and dispatches on the stored command. Each post runs a chain of asynchronous steps: session
 * open, signup, story-user check, then upload. Every step hands its outcome to the next handler,
 * and any failure goes straight to sendPhotoResult or sendNoteResult. Those send a JSON result to
 * a Unity object and finish the activity, and the static fields carry state between these calls.
 */
package com.cynovia.unityplugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.ErrorCode;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.kakaostory.KakaoStoryService;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.response.model.MyStoryInfo;
import com.kakao.network.ErrorResult;
import com.kakao.sdk.R;
import com.kakao.usermgmt.UserManagement;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.StoryProtocol;
import com.kakao.util.helper.TalkProtocol;
import com.cynovia.common.Common;
import com.cynovia.common.CustomResponseHandler;
import com.cynovia.common.Log;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UnityPluginKakaoStoryActivity extends Activity {
	/**
	 * Values of paramCommand. Zero, the initial value, matches neither and is reported as
	 * malformed in onCreate.
	 */
	static final int CMD_POST_PHOTO = 1;
	static final int CMD_POST_NOTE = 2;
	/**
	 * Result codes sent to Unity in the "errorCode" field. Codes from Kakao ErrorResult objects
	 * are passed through alongside these.
	 */
	static final int SUCCESS_CODE = 0;
	static final int SIGNUP_FAIL_CODE = -94;
	static final int POST_FAIL_CODE = -95;
	static final int IMAGE_URL_INVALIED = -96;
	static final int NOT_KAKAOSTORY_USER = -97;
	static final int LOGIN_FAIL_CODE = -98;
	static final int EXCEPTION_CODE = -99;
	
	/**
	 * Set by postPhoto and postNote before the activity starts. The adapter's
	 * getApplicationContext depends on it being set.
	 */
	public static Context packageContext = null;
	/**
	 * Set in onCreate and cleared by sendResult. sessionOpen and getAuthTypes use it as the
	 * activity for login.
	 */
	public static Activity selfActivity = null;
	private static int paramCommand = 0;
	private static String paramMessage;
	private static String paramImageBase64;
	
	/**
	 * Registered in onCreate and removed in onDestroy. It is static, so it is nulled there to
	 * avoid removing a stale callback later.
	 */
	private static ISessionCallback sessionCallback = null;
	/**
	 * A one-shot pending handler for the session step. onSessionOpened and onSessionClosed clear
	 * it after the first delivery, so later state checks, such as in onResume, do not deliver
	 * twice.
	 */
	private static CustomResponseHandler customSessionCallback = null;
	
	/**
	 * Configuration handed to KakaoSDK.init in onCreate. It requests KAKAO_STORY as the only auth
	 * type and individual approval, and reports Unity's current activity as the top activity.
	 */
	private class MyKakaoAdapter extends KakaoAdapter {

		@Override
	    public ISessionConfig getSessionConfig() {
	        return new ISessionConfig() {
	            @Override
	            public AuthType[] getAuthTypes() {
	                return new AuthType[] {AuthType.KAKAO_STORY};
	            }
	
	            @Override
	            public boolean isUsingWebviewTimer() {
	                return false;
	            }
	
	            @Override
	            public boolean isSaveFormData() {
	                return true;
	            }
	
	            @Override
	            public ApprovalType getApprovalType() {
	                return ApprovalType.INDIVIDUAL;
	            }
	        };
	    }
		
	    @Override
	    public IApplicationConfig getApplicationConfig() {
	        return new IApplicationConfig() {
	            @Override
	            public Context getApplicationContext() {
	                return packageContext.getApplicationContext();
	            }

				@Override
				public Activity getTopActivity() {
					// UnityPlayer 저장 변수 사용.
					return UnityPlayer.currentActivity;
				}
	        };
	    }
	}

	/**
	 * Forwards Kakao session events to the static handlers, which deliver to any pending
	 * customSessionCallback.
	 */
	private class SessionCallback implements ISessionCallback {
		
		@Override
		public void onSessionOpened() {
			Log.Print("SessionCallback.onSessionOpened");
			UnityPluginKakaoStoryActivity.onSessionOpened();
		}

		@Override
		public void onSessionOpenFailed(KakaoException exception) {
			// A failure with a null exception is ignored here, so nothing is delivered for it.
			if(exception != null) {
				Log.Print("SessionCallback.onSessionOpenFailed");
				UnityPluginKakaoStoryActivity.onSessionClosed(exception);
			}
		}
	}
	
	/**
	 * Resources.getIdentifier returns 0 when no id resource with that name exists in this package.
	 */
	protected int getResourceId( String name ) {
		return this.getResources().getIdentifier(name, "id", this.getPackageName());
	}
	
	/**
	 * selfActivity is assigned before dispatch because sessionOpen logs in with it. The SDK is
	 * initialized and the callback added before either post starts, so session events can reach
	 * the chain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.Print("onCreate");
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			selfActivity = this;
			super.onCreate(savedInstanceState);
			setContentView(R.layout.seed9_empty_activity);
			
			Log.Print("Session.initialize");
			KakaoSDK.init(new UnityPluginKakaoStoryActivity.MyKakaoAdapter());
			
			sessionCallback = new UnityPluginKakaoStoryActivity.SessionCallback();
			Log.Print("Session.addCallback");
			Session.getCurrentSession().addCallback(sessionCallback);
			
			if (paramCommand == CMD_POST_PHOTO) {
				Log.Print("UnityPluginKakaoStoryActivity: CMD_POST_PHOTO");
				internalPostPhoto(paramMessage, paramImageBase64);
			} else if (paramCommand == CMD_POST_NOTE) {
				Log.Print("UnityPluginKakaoStoryActivity: CMD_POST_NOTE");
				internalPostNote(paramMessage);
			} else {
				Log.PrintError("Malformed command and parameters");
				onSessionClosed(new KakaoException("Malformed command and parameters"));
			}
		} catch ( Exception e ) {
			// When an exception occurs, anything other than a photo command, including a malformed
			// one, is reported through the note result methods.
			UnityPluginWebViewActivity.Log(e.toString());
			if (paramCommand == CMD_POST_PHOTO) {
				sendPhotoResult(false, EXCEPTION_CODE, e.toString());
			} else {
				sendNoteResult(false, EXCEPTION_CODE, e.toString());
			}
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// removeCallback is guarded separately so a failure there still lets the field be cleared.
		if (sessionCallback != null) {
			try {
				Session.getCurrentSession().removeCallback(sessionCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sessionCallback = null;
		}
	}

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
		Log.Print("onKeyDown : keycode=" + iKeyCode);
		
        // Returning true consumes Back, so the user cannot leave while a post is in progress.
        // Every other key returns false without calling super.
        if(iKeyCode == KeyEvent.KEYCODE_BACK) {
        	return true; // back key Ignore.
        }
        
        return false;
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Re-checks the session whenever the activity returns to the foreground, for example after
		// a login screen. An opened session delivers success. A closed or openable one reports
		// failure with EXCEPTION_CODE, since no exception is passed. If no handler is pending,
		// these calls do nothing.
		try {
			if(Session.getCurrentSession().isClosed()) {
				Log.Print("onResume() Session.isClosed");
				onSessionClosed(null);
			} else if (Session.getCurrentSession().isOpened()) {
				Log.Print("onResume() Session.isOpened");
				onSessionOpened();
			} else if (Session.getCurrentSession().isOpenable()) {
				Log.Print("onResume() Session.isOpenable");
				onSessionClosed(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Common.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common.onStop();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
        	// Passes login activity results to the Kakao session so it can finish opening and fire
        	// SessionCallback.
        	Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * The statics must be set before the activity starts, because onCreate reads them. A second
	 * call before the first post finishes overwrites them.
	 */
	static void postPhoto(Context packageContext, String message, String imageBase64) {
		UnityPluginKakaoStoryActivity.packageContext = packageContext;
		UnityPluginKakaoStoryActivity.paramCommand = CMD_POST_PHOTO;
		UnityPluginKakaoStoryActivity.paramMessage = message;
		UnityPluginKakaoStoryActivity.paramImageBase64 = imageBase64;
		
		internalStartActivity(packageContext);
	}
	
	/**
	 * paramImageBase64 is cleared so a note never carries an image from an earlier photo call.
	 */
	static void postNote(Context packageContext, String message) {
		UnityPluginKakaoStoryActivity.packageContext = packageContext;
		UnityPluginKakaoStoryActivity.paramCommand = CMD_POST_NOTE;
		UnityPluginKakaoStoryActivity.paramMessage = message;
		UnityPluginKakaoStoryActivity.paramImageBase64 = null;
		
		internalStartActivity(packageContext);
	}
	
	protected static void internalStartActivity(Context packageContext) {
		Intent intent = new Intent(packageContext, UnityPluginKakaoStoryActivity.class);
		packageContext.startActivity(intent);
	}
	
	/**
	 * Builds candidate auth types and keeps only those the current session reports. Talk and Story
	 * are added if their login activities exist, and the account type is always added. For
	 * example, with Story installed, [KAKAO_STORY, KAKAO_ACCOUNT] kept against [KAKAO_STORY]
	 * leaves [KAKAO_STORY]. Without Story, [KAKAO_ACCOUNT] becomes empty and falls back to
	 * [KAKAO_ACCOUNT]. An exception returns whatever was collected so far.
	 */
	protected static List<AuthType> getAuthTypes() {
		List<AuthType> authTypes = new ArrayList<AuthType>();
		try {
			if (TalkProtocol.existCapriLoginActivityInTalk(selfActivity, Session.getCurrentSession().isProjectLogin())) {
				authTypes.add(AuthType.KAKAO_TALK);
			}
	
			if (StoryProtocol.existCapriLoginActivityInStory(selfActivity, Session.getCurrentSession().isProjectLogin())) {
				authTypes.add(AuthType.KAKAO_STORY);
			}
			
			authTypes.add(AuthType.KAKAO_ACCOUNT);
			authTypes.retainAll(Arrays.asList(Session.getCurrentSession().getAuthTypes()));
			
			if (authTypes.size() == 0) {
				authTypes.add(AuthType.KAKAO_ACCOUNT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return authTypes;
	}
	
	/**
	 * Delivers success with code 0 to the pending handler once, then clears it.
	 */
	protected static void onSessionOpened() {
		if (customSessionCallback != null) {
			customSessionCallback.onResult(true, 0, "");
			customSessionCallback = null;
		}
	}
	
	/**
	 * A null exception is reported as EXCEPTION_CODE. A real one is reported as LOGIN_FAIL_CODE
	 * with its message.
	 */
	protected static void onSessionClosed(KakaoException exception) {
		if (customSessionCallback != null) {
			if (exception != null) {
				customSessionCallback.onResult(false, LOGIN_FAIL_CODE, exception.getMessage());
			} else {
				customSessionCallback.onResult(false, EXCEPTION_CODE, "session closed without exception");
			}
			customSessionCallback = null;
		}
	}
	
	/**
	 * The handler is stored first because most branches finish later through SessionCallback or
	 * onResume rather than here. An already opened session calls back synchronously. A closed
	 * session starts login with the first auth type. An openable one uses implicitOpen. A session
	 * that is still opening just waits.
	 */
	protected static void sessionOpen(final CustomResponseHandler callback) {
		customSessionCallback = callback;
		try {
			if(Session.getCurrentSession().isClosed()) {
				Log.Print("Session.isClosed");
				try {
					List<AuthType> authTypes = UnityPluginKakaoStoryActivity.getAuthTypes();
					if (authTypes.size() == 1) {
						Session.getCurrentSession().open(authTypes.get(0), selfActivity);
					} else {
						Session.getCurrentSession().open(authTypes.get(0), selfActivity);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			} else if (Session.getCurrentSession().isOpened()) {
				Log.Print("Session.isOpened");
				onSessionOpened();
			} else if (Session.getCurrentSession().isOpenable()) {
				Log.Print("Session.isOpenable");
				Session.getCurrentSession().implicitOpen();
			} else {
				Log.Print("Session.isOpening");
			}	
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An empty property map is sent with the signup request.
	 */
	protected static void requestSignup(final CustomResponseHandler handler) {
        final HashMap<String, String> properties = new HashMap<String, String>();
        UserManagement.requestSignup(new ApiResponseCallback<Long>() {
            @Override
            public void onSessionClosed(final ErrorResult errorResult) {
            	handler.onResult(false, SIGNUP_FAIL_CODE, errorResult.toString());
            }

            @Override
            public void onNotSignedUp() {}

            @Override
            public void onFailure(final ErrorResult errorResult) {
            	// An already registered user counts as a successful signup. The else branch uses
            	// String.valueOf, so a null error becomes the text "null".
            	if (errorResult != null && ErrorCode.valueOf(errorResult.getErrorCode()) == ErrorCode.ALREADY_REGISTERED_USER_CODE) {
            		handler.onResult(true, SUCCESS_CODE, "");
            	} else {
                	handler.onResult(false, SIGNUP_FAIL_CODE, String.valueOf(errorResult));
            	}
            }

            @Override
            public void onSuccess(final Long result) {
            	Log.Print("Signup success!");
            	handler.onResult(true, SUCCESS_CODE, "");
            }
        }, properties);
	}
	
	/**
	 * Maps the story-user check onto the handler. Not being a story user, or not being signed up,
	 * gives NOT_KAKAOSTORY_USER. Session-closed and failure results pass Kakao's own code and
	 * message through.
	 */
	protected static void requestIsStoryUser(final CustomResponseHandler handler) {
        KakaoStoryService.requestIsStoryUser(new StoryResponseCallback<Boolean>() {
            @Override
            public void onNotKakaoStoryUser() {
            	handler.onResult(false, NOT_KAKAOSTORY_USER, "onNotKakaoStoryUser");
            }

            @Override
            public void onSessionClosed(final ErrorResult errorResult) {
            	handler.onResult(false, errorResult.getErrorCode(), errorResult.getErrorMessage());
            }

            @Override
            public void onNotSignedUp() {
            	handler.onResult(false, NOT_KAKAOSTORY_USER, "onNotSignedUp");
            }

            @Override
            public void onSuccess(final Boolean isStoryUser) {
                if (isStoryUser) {
                	handler.onResult(true, SUCCESS_CODE, "");
                } else {
                	handler.onResult(false, NOT_KAKAOSTORY_USER, "onNotKakaoStoryUser");
                }
            }

            @Override
            public void onFailure(final ErrorResult errorResult) {
            	handler.onResult(false, errorResult.getErrorCode(), errorResult.getErrorMessage());
            }
        });
	}
	
	/**
	 * The toast uses the web-view activity's selfActivity, not this class's, and prefixes the text
	 * with "Loading failed : ".
	 */
	protected static void ShowToast(String text) {
		Toast.makeText(UnityPluginWebViewActivity.selfActivity, "Loading failed : " + text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The handlers are declared innermost first because each one is captured by the one declared
	 * before it. At run time they execute in the reverse order: session, signup, story check, then
	 * decode and upload.
	 */
	protected static void internalPostPhoto(final String message, final String base64Image) {

		Log.Print("postPhoto");
		try {
			final CustomResponseHandler isStroyHandler = new CustomResponseHandler() {
				@Override
				public void onResult(boolean isPosted, int errorCode,
						String errorMessage) {
					if (isPosted == false) {
						sendPhotoResult(isPosted, errorCode, errorMessage);
						return;
					}
					
					try {
						Log.Print("isStoryUser success!");
						// Bad input throws, and the catch below reports it.
						byte[] bytearray = Base64.decode(base64Image, Base64.DEFAULT);
						List<File> imageList = new ArrayList<File>();
					
						// The image is written to a fixed temporary path, overwriting any earlier
						// one. sendPhotoResult deletes it once the post ends.
						File image = byteArrayToFile(bytearray, getTemporaryFileName());
		            	imageList.add(image);
		                uploadImage(imageList, message);
					} catch ( Exception e ) {
						e.printStackTrace();
						sendPhotoResult(false, EXCEPTION_CODE, e.toString());
					}
				}
			};
			
			final CustomResponseHandler signupHandler = new CustomResponseHandler() {
				@Override
				public void onResult(boolean isSignuped, int errorCode, String errorMessage) {
					if (isSignuped == true) {
						Log.Print("Signup success!");
						requestIsStoryUser(isStroyHandler);
					} else {
						sendPhotoResult(isSignuped, errorCode, errorMessage);
					}
				}
			};
			
			// Each stage reports failure through sendPhotoResult, which also finishes the
			// activity, so a failed step ends the whole chain.
			sessionOpen(new CustomResponseHandler() {
				@Override
				public void onResult(boolean isOpened, int errorCode,
						String errorMessage) {
					if (isOpened == true) {
						Log.Print("Session success!");
						requestSignup(signupHandler);
					} else {
						sendPhotoResult(isOpened, errorCode, errorMessage);
					}
				}
			});
		} catch ( Exception e ) {
			e.printStackTrace();
			sendPhotoResult(false, EXCEPTION_CODE, e.toString());
		}
	}
	
	/**
	 * The same session, signup and story-check chain as internalPostPhoto, but the final step
	 * posts text and no file is involved.
	 */
	protected static void internalPostNote(final String storyContent) {
		Log.Print("postNote");
		try {
			final CustomResponseHandler isStroyHandler = new CustomResponseHandler() {
				@Override
				public void onResult(boolean isPosted, int errorCode,
						String errorMessage) {
					if (isPosted == false) {
						sendNoteResult(isPosted, errorCode, errorMessage);
						return;
					}
					
					try {
						uploadNote(storyContent);
					} catch ( Exception e ) {
						e.printStackTrace();
						sendNoteResult(false, EXCEPTION_CODE, e.toString());
					}
				}
			};
			
			final CustomResponseHandler signupHandler = new CustomResponseHandler() {
				@Override
				public void onResult(boolean isSignuped, int errorCode,
						String errorMessage) {
					if (isSignuped == true) {
						Log.Print("Signup success!");
						requestIsStoryUser(isStroyHandler);
					} else {
						sendNoteResult(isSignuped, errorCode, errorMessage);
					}
				}
			};
			
			sessionOpen(new CustomResponseHandler() {
				@Override
				public void onResult(boolean isOpened, int errorCode,
						String errorMessage) {
					if (isOpened == true) {
						Log.Print("Session success!");
						requestSignup(signupHandler);
					} else {
						sendNoteResult(isOpened, errorCode, errorMessage);
					}
				}
			});
		} catch ( Exception e ) {
			e.printStackTrace();
			sendNoteResult(false, EXCEPTION_CODE, e.toString());
		}
	}
	
	/**
	 * Sends a JSON object to the fixed Unity object "Plugin Callback Object", picking the method
	 * by isSuccess. For example, a non-story user produces
	 * {"errorCode":-97,"errorMessage":"onNotKakaoStoryUser"} on the fail method.
	 */
	protected static void sendResult(boolean isSuccess, int errorCode, String errorMessage, String successMethod, String failMethod) { 
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("errorCode", errorCode);
			jsonObj.put("errorMessage", errorMessage);
			
			if (isSuccess) {
				UnityPlayer.UnitySendMessage("Plugin Callback Object", successMethod, jsonObj.toString());
			} else {
				UnityPlayer.UnitySendMessage("Plugin Callback Object", failMethod, jsonObj.toString());
			}
			Log.Print(jsonObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even if building or sending the JSON failed, so the activity is always closed.
		// After selfActivity is nulled, later calls skip the finish.
		if (selfActivity != null) {
			selfActivity.finish();
		}
		selfActivity = null;
	}
	
	/**
	 * The temp image is deleted after every photo result, success or failure. If no file was
	 * written, the delete simply has nothing to remove.
	 */
	protected static void sendPhotoResult(boolean isSuccess, int errorCode, String errorMessage) {
		sendResult(isSuccess, errorCode, errorMessage, "OnPostKakaoStoryPhoto", "OnPostKakaoStoryPhotoFail");
		
		try {
			File temporaryFile = new File(getTemporaryFileName());
			temporaryFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Notes write no temporary file, so there is nothing to clean up.
	 */
	protected static void sendNoteResult(boolean isSuccess, int errorCode, String errorMessage) {
		sendResult(isSuccess, errorCode, errorMessage, "OnPostKakaoStoryNote", "OnPostKakaoStoryNoteFail");
	}
	
	/**
	 * This is the final photo step. Every callback branch ends in sendPhotoResult, and so does an
	 * exception thrown while submitting the request.
	 */
	protected static void uploadImage(final List<File> imageList, final String message) {
		try {
			KakaoStoryService.requestPostPhoto(new StoryResponseCallback<MyStoryInfo>() {
	            @Override
	            public void onNotKakaoStoryUser() {
	            	sendPhotoResult(false, NOT_KAKAOSTORY_USER, "onNotKakaoStoryUser");
	            }
	
	            @Override
	            public void onSessionClosed(final ErrorResult errorResult) {
	            	sendPhotoResult(false, errorResult.getErrorCode(), errorResult.getErrorMessage());
	            }
	
	            @Override
	            public void onNotSignedUp() {
	            	sendPhotoResult(false, NOT_KAKAOSTORY_USER, "onNotSignedUp");
	            }
	
	            @Override
	            public void onSuccess(final MyStoryInfo storyInfo) {
	            	Log.Print("Post success!");
	                // A post counts as successful only if the returned story has an id. Without
	                // one, the result is POST_FAIL_CODE with "onUploadFail".
	                if (storyInfo.getId() != null) {
	                	sendPhotoResult(true, SUCCESS_CODE, "");
	                } else {
	                	sendPhotoResult(false, POST_FAIL_CODE, "onUploadFail");
	                }
	            }
	
	            @Override
	            public void onFailure(final ErrorResult errorResult) {
	            	sendPhotoResult(false, errorResult.getErrorCode(), errorResult.getErrorMessage());
	            }
	        }, imageList, message);
		} catch (Exception e) {
			e.printStackTrace();
			sendPhotoResult(false, EXCEPTION_CODE, e.toString());
		}
	}

	protected static void uploadNote(final String storyContent) {
		try {
			KakaoStoryService.requestPostNote(new StoryResponseCallback<MyStoryInfo>() {
	            @Override
	            public void onNotKakaoStoryUser() {
	            	// The note path reports -1 for not-story-user and not-signed-up, and -2 for a
	            	// missing story id, rather than the named constants the photo path uses.
	            	sendNoteResult(false, -1, "onNotKakaoStoryUser");
	            }
	
	            @Override
	            public void onSessionClosed(final ErrorResult errorResult) {
	            	sendNoteResult(false, errorResult.getErrorCode(), errorResult.getErrorMessage());
	            }
	
	            @Override
	            public void onNotSignedUp() {
	            	sendNoteResult(false, -1, "onNotSignedUp");
	            }
	
	            @Override
	            public void onSuccess(final MyStoryInfo storyInfo) {
	            	Log.Print("Post success!");
	                if (storyInfo.getId() != null) {
	                	sendNoteResult(true, SUCCESS_CODE, "");
	                } else {
	                	sendNoteResult(false, -2, "onUploadFail");
	                }
	            }
	
	            @Override
	            public void onFailure(final ErrorResult errorResult) {
	            	sendNoteResult(false, errorResult.getErrorCode(), errorResult.getErrorMessage());
	            }
	        }, storyContent);
		} catch (Exception e) {
			e.printStackTrace();
			sendNoteResult(false, EXCEPTION_CODE, e.toString());
		}
	}
	
	/**
	 * createNewFile does nothing if the file already exists. FileOutputStream then truncates it,
	 * so the file holds exactly fileData.
	 */
	protected static File byteArrayToFile(byte[] fileData, String toFilePath) throws IOException {
        File f = new File(toFilePath);
        f.createNewFile();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(fileData);
        fos.close();
        return f;
    }

	/**
	 * Both the writer and the cleanup in sendPhotoResult use this one path under
	 * UnityPluginCommon's external files directory.
	 */
	protected static String getTemporaryFileName() {
		return UnityPluginCommon.getExternalFilesDir() + "/temp_kakao_upload.png";
	}
}
