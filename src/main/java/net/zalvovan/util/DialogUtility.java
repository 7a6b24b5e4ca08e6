/*
 * Shows a two-button confirm dialog and decides whether to launch an installed game or open a
 * store page for it. The static isShowPopup flag is shared by every entry point: it is set when a
 * popup flow begins, and each flow clears it when its dialog is dismissed or when it ends without
 * showing one. The flow that starts with a game id makes an asynchronous game-info request and
 * reads the package name and store URLs from the JSON reply. It then either routes through
 * showStartGameDialog and showAskDialog, or opens the store page with a referral added.
 */
package net.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.analytics.ReferralReceiver;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.uiview.UiViewNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtility
{
	private static final String TAG = DialogUtility.class.getName();
	/**
	 * While this is true, the public entry points only log and return, so at most one popup flow
	 * runs at a time. It is cleared in every dismiss listener and on each path that finishes
	 * without a dialog.
	 */
	public static volatile boolean isShowPopup = false;
	/**
	 * Set by the button click handlers just before cancel(). The dismiss listener reads it to
	 * choose the listener and then resets it to false, so a dismissal with no button press, such
	 * as the back key, is treated as negative.
	 */
	public static volatile boolean isPositive = false;
	
	private static final String GOOGLE_MARKET_BASE_URL = "market://details?id=";

	/**
	 * AlertDialog를 보여준다.
	 * 
	 * @param activity
	 * @param message
	 * @param rightButtonText
	 * @param leftButtonText
	 * @param onClickListenerPossitive
	 * @param onClickListenerNegative
	 */
	public static void showAlertDialog(Activity activity, String message,
			String rightButtonText, String leftButtonText,
			final DialogInterface.OnClickListener onClickListenerPossitive,
			final DialogInterface.OnClickListener onClickListenerNegative)
	{
		if (isShowPopup)
		{
			Log.d(TAG, "Already popup is showing");
		}
		else
		{
			isShowPopup = true;
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar"));
			// The ARGB value has alpha 0, so the window background is fully transparent and only
			// the layout's own drawing shows.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

			// 메시지 텍스트
			((TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"))).setText(message);

			// 오른쪽 버튼
			Button rightButton = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
			rightButton.setText(rightButtonText);
			rightButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					isPositive = true;
					// Both buttons cancel instead of calling a listener themselves, because cancel
					// leads to dismiss and the dismiss listener is the one place that dispatches
					// to a listener for buttons and back key alike.
					dialog.cancel();
				}
			});

			// 왼쪽 버튼
			Button leftButton = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
			leftButton.setText(leftButtonText);
			leftButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					isPositive = false;
					dialog.cancel();
				}
			});

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (isPositive)
					{
						// The which argument passed to both listeners is always 0; listeners must
						// rely on which one is called, not on that value.
						onClickListenerPossitive.onClick(dialog, 0);
					}
					else
					{
						onClickListenerNegative.onClick(dialog, 0);
					}

					// Gets called on dialog dismiss
					isPositive = false;
					isShowPopup = false;
				}
			});

			dialog.show();
		}
	}
	
	/**
	 * Unlike showAlertDialog, this neither checks nor sets isShowPopup; callers set it, and the
	 * dismiss listener below clears it.
	 */
	private static void showAskDialog(Activity activity, String message, String okButtonText, String cancelButtonText,
			final DialogInterface.OnClickListener okListener,
			final DialogInterface.OnClickListener cancelListener)
	{
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar"));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

		// 메시지 텍스트
		((TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"))).setText(message);

		// 오른쪽 버튼
		Button rightButton = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
		rightButton.setText(okButtonText);
		rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				isPositive = true;
				dialog.cancel();
			}
		});

		// 왼쪽 버튼
		Button leftButton = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
		leftButton.setText(cancelButtonText);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				isPositive = false;
				dialog.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (isPositive)
				{
					okListener.onClick(dialog, 0);
				}
				else
				{
					cancelListener.onClick(dialog, 0);
				}

				// Gets called on dialog dismiss
				isPositive = false;
				isShowPopup = false;
			}
		});

		dialog.show();
	}	
	
	/**
	 * 네트워크 오류 메시지를 토스트로 보여준다.
	 * 
	 * @param activity
	 */
	private static void showErrorToast(final Activity activity) 
	{
		// Posted to the UI thread so the toast is shown there, whichever thread calls this method.
		activity.runOnUiThread(new Runnable()
        {
        	@Override
			public void run()
			{
				int messageResId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_network_error");
				String errorMessage = activity.getApplicationContext().getResources().getString(messageResId);
				Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
			}
        });
	}

	/**
	 * 이미 인스톨 된 게임의 경우 패키지 네임을 알고 있어 처리 간단 
	 * 실행할거냐고 물어보고 실행을 시켜주고, 패키지가 없는 경우는 바로 인스톨 시킨다.
	 * @param activity
	 * @param packageName         
	 */
	public static void showRunOrInstallGame(final Activity activity, final String packageName, final int siteCode)
	{
		if (isShowPopup)
		{
			Log.d(TAG, "Already popup is showing");
		}
		else
		{
			isShowPopup = true;

			// An installed package goes to the start-game dialog, and isShowPopup stays true until
			// that dialog is dismissed.
			if (Utils.isInstalledPackage(activity.getApplicationContext(), packageName)) 
			{				
				showStartGameDialog(activity, packageName, null);
			}
			else
			{
				try
				{
					//referrer 작업
					String referralUrl = ReferralReceiver.makeReferralUrl(GOOGLE_MARKET_BASE_URL+packageName, siteCode);
					// The referral is built with siteCode before the view intent is fired; any
					// failure, such as no activity handling market: URIs, is only printed.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(referralUrl)));
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				// No dialog is shown on this path, so the flag is cleared here whether or not the
				// store activity started.
				isShowPopup = false;
			}
		}
	}
	
	/**
	 * 게임 정보를 요청해 해당 패키지가 이미 인스톨 되어 있다면 그 패키지를 실행할 건지 여부를 확인하고,
	 * 인스톨 되어 있지 않은 경우는 바로 마켓 인스톨로 진행한다.
	 * @param activity 
	 * @param gameId  게임아이디
	 * @param packageNames 기본 패키지 리스트 - 상위에서 가지고 있는 패키지 리스트
	 * @param siteCode      사이트 코드 - 상위에서 가지고 있는 사이트 코드를 전달
	 * @param updateCallback 실행 확인창에서 취소했을 때 실행할 콜백
	 */
	public static void showRunorInstallGame(final Activity activity, final String gameId, final String packageNames, final int siteCode,
			final Runnable updateCallback)
	{
		if (isShowPopup)
		{
			Log.d(TAG, "Already popup is showing");
		}
		else
		{
			isShowPopup = true;

			// The request is asynchronous, so this method returns with isShowPopup still true;
			// each branch of onReceive is responsible for clearing it or handing it to a dialog.
			UiViewNetwork.requestGameInfo(gameId, packageNames, new HttpAsyncTask.HttpAsyncTaskListener()
			{
				@Override
				public void onReceive(Result result, String message)
				{
					if (!result.isSuccess()) 
					{
						showErrorToast(activity);
						isShowPopup = false;
						return;
					}
					
					try
					{
						JSONObject json = new JSONObject(message);
						
						JSONArray gameArray = json.getJSONArray("games");	
						
						// Only the first game is used; an empty "games" array throws
						// JSONException, which goes to the catch below.
						JSONObject gameinfo = gameArray.getJSONObject(0);// 첫 번째 게임 정보
						
						String market = Configuration.getMarket();
						/** 패키지명 확인하기 - 필요한 정보가 없으면 오류로 처리할 것 */
						String packageName=null;
						JSONObject packageObject = gameinfo.getJSONObject("packageName");
						// The key is built from the market name. For example, a market of "tStore"
						// looks up "tStorePackage", and if that is absent or empty,
						// "googlePackage" is used instead.
						String packageType = market+"Package";
						if(packageObject.has(packageType))
						{
							packageName = packageObject.getString(packageType);
						}
						
						if(TextUtils.isEmpty(packageName))
						{
							// getString throws JSONException if "googlePackage" is also missing,
							// so that case ends in the error toast.
							packageName= packageObject.getString("googlePackage");
						}

						boolean bIsInstalledPackage = Utils.isInstalledPackage(activity.getApplicationContext(), packageName);

						//앱스토어 URL 확보
						String specialInstallAppUrl = null;
						JSONArray appStores = gameinfo.getJSONArray("appStores");
						
						//t스토어 명칭은 소문자로 맞춘다.
						String _temp = market;
						// The store type entries are matched against the lowercase form "tstore",
						// so only this market name is rewritten.
						if(!TextUtils.isEmpty(_temp) && _temp.equals("tStore")){
							_temp = "tstore";
						}
						
						for(int i=0; i < appStores.length();i++)
						{
							JSONObject appInfo = appStores.getJSONObject(i);
							
							String appTypeInfo = appInfo.getString("appStoreType");
							String appUrlInfo = appInfo.getString("appStoreUrl");
							// The first entry whose type contains both the market name and
							// "Mobile" wins. For example, with market "tStore", a type
							// "tstoreMobile" matches. An empty market name matches the first entry
							// containing "Mobile", because every string contains "".
							if(appTypeInfo.contains(_temp)&& appTypeInfo.contains("Mobile"))
							{
								specialInstallAppUrl =appUrlInfo;
								break;
							}
						}
						
						// A package name that is still empty after both lookups is reported as a
						// network error.
						if(TextUtils.isEmpty(packageName))
						{
							showErrorToast(activity);
							isShowPopup = false;
							return;
						}
						
						//dialog 형태로 보여줌.
						if(bIsInstalledPackage)
						{
							//설치 되어 있으면 Ask 묻고.
							showStartGameDialog(activity, packageName, updateCallback);
						}
						else
						{
							// With no matching store entry, the Google market URL for the package
							// is used.
							if(TextUtils.isEmpty(specialInstallAppUrl)) //없으면 구글스토어를 찾는다.
							{
								specialInstallAppUrl = String.format(GOOGLE_MARKET_BASE_URL+"%s", packageName);
							}
							
							//referrer 작업
							try
							{
								specialInstallAppUrl = ReferralReceiver.makeReferralUrl(specialInstallAppUrl, siteCode);
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(specialInstallAppUrl));
								activity.startActivity(intent);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							// The store page is opened without a dialog, so the guard is released
							// immediately.
							isShowPopup = false;
						}
					}
					catch (JSONException e) 
					{
						// Any missing key or malformed reply ends here with a toast and the guard
						// cleared.
						e.printStackTrace();
						showErrorToast(activity);
						isShowPopup = false;
						return;
					}
				}
			});	
		}
	}

	/**
	 * 설치된 게임을 실행할지 묻는 다이얼로그를 보여준다.
	 * @param activity
	 * @param packageName
	 * @param updateCallback
	 */
	private static void showStartGameDialog(final Activity activity, final String packageName, final Runnable updateCallback)
	{
		//완료 클릭
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// These listeners are invoked from the ask dialog's dismiss listener, so the
				// dialog is already being dismissed when this runs.
				dialog.dismiss();

				// getLaunchIntentForPackage returns null when the package has no launchable
				// activity; in that case nothing starts, but the guard is still cleared.
				final Intent startIntent = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
				if (startIntent != null)
				{
					activity.startActivity(startIntent);
				}

				isShowPopup = false;
			}
		};

		//취소 클릭 
		final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int pos)
			{
				dialog.dismiss();
				//취소 시 콜백을 실행한다.
				if(updateCallback != null)
				{
					// The update callback runs only when the user declines to start the game, not
					// when they accept.
					updateCallback.run();
				}

				isShowPopup = false;
			}
		};
		
		// The dialog and its strings are created on the UI thread, because this can be reached
		// from the network callback in showRunorInstallGame.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				int messageResId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_desc");
				String message = activity.getApplicationContext().getResources().getString(messageResId);

				int okButtonResId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_confirm");
				String okButtonText = activity.getApplicationContext().getResources().getString(okButtonResId);

				int cancelButtonResId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_cancle");
				String cancelButtonText = activity.getApplicationContext().getResources().getString(cancelButtonResId);

				showAskDialog(activity, message, okButtonText, cancelButtonText, okListener, cancelListener);

				//다이얼로그가 떠 있는 동안 팝업 표시 상태를 유지한다.
				isShowPopup = true;

			}
		});
	}
}
