/*
 * Bridges Unity calls to Google Play Games leaderboards and achievements, and adds a Play services
 * availability check. Score and achievement reports go straight to the clients for
 * UnityPlayer.currentActivity. The two show methods switch to the UI thread through
 * Common.runOnUiThred, ask for an intent asynchronously and launch it with RC_LEADERBOARD or
 * RC_ACHIEVEMENT. onActivityResult uses those same request codes to recognise results coming back
 * from these screens. Exceptions in the report and show paths are swallowed without logging.
 */
package com.cynovia.unityplugins;

import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.unity3d.player.UnityPlayer;

public class UnityPluginGooglePlus {
	public static int RC_LEADERBOARD = 5005;
	public static int RC_ACHIEVEMENT = 5007;
	
	static {
		Log.Print("Created UnityPluginGooglePlus.");
		Common.addActivityHandler(UnityPluginGooglePlus.class);
	}

	public static void onActivityResult(int requestCode, int resultCode) {
		// Only a result code of 10001 from one of the two screens opened here triggers
		// disconnectFromChannel(2); every other result is ignored.
		if(10001 == resultCode){
			if(RC_LEADERBOARD == requestCode || RC_ACHIEVEMENT == requestCode){
				UnityPluginZalvovanS.disconnectFromChannel(2);
			}
		}
	}

	public static void create() {
	}

	public static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static void init(){
		Log.Print("init UnityPluginGooglePlus.");
	}

	public static void reportScore(final String leaderboard, final long score){
		try{
			LeaderboardsClient client = PlayGames.getLeaderboardsClient(UnityPlayer.currentActivity);
			
			if(client == null){
				Log.Print("leaderboardsClient is null");
				return;
			}
			
			// The caller gets no result either way, and an exception from submitScore ends in the
			// empty catch below.
			client.submitScore( leaderboard, score );
		}catch(Exception e){
		}
	}

	public static void showLeaderboards(){
		Common.runOnUiThred(new Runnable() {
			@Override
			public void run() {
				try{
					PlayGames.getLeaderboardsClient(UnityPlayer.currentActivity)
							.getAllLeaderboardsIntent()
							.addOnCompleteListener(new OnCompleteListener<Intent>() {
								@Override
								public void onComplete(Task<Intent> task) {
									if (task.isSuccessful()) {
										Intent i = task.getResult();
										// Launched for a result so that onActivityResult can match
										// RC_LEADERBOARD when the screen closes.
										UnityPlayer.currentActivity.startActivityForResult(i, RC_LEADERBOARD);
									}
									else {
										Log.Print("task.isSuccessful() is false : " + task.getException().toString());
									}
								}
							});
				}catch(Exception e){
				}
			}
		});
	}
	
	public static void reportAchivement(String achivement){
		try{
			// Unlock is requested with no completion check; an exception ends in the empty catch.
			PlayGames.getAchievementsClient(UnityPlayer.currentActivity).unlock(achivement);
		}catch(Exception e){
		}
	}
	
	public static void showAchievements(){
		Common.runOnUiThred(new Runnable() {
			@Override
			public void run() {
				try{
					PlayGames.getAchievementsClient(UnityPlayer.currentActivity)
						.getAchievementsIntent()
						.addOnCompleteListener(new OnCompleteListener<Intent>() {
							@Override
							public void onComplete(Task<Intent> task) {
								if(task.isSuccessful())
								{
									Intent i = task.getResult();
									UnityPlayer.currentActivity.startActivityForResult( i, RC_ACHIEVEMENT );
								}
								else
								{
									Log.Print("task.isSuccessful() is false : " + task.getException().toString() );
								}
							}
						} );
				}catch(Exception e){
				}
			}
		});
	}
	
	/**
	 * Google Play 서비스 사용 가능 여부 확인, 사용자가 해결 가능한 오류면 에러 다이얼로그 표시
	 * @return 다이얼로그를 띄웠으면 true
	 */
	public static boolean showErrorDialog(){
		try{
			final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			// The availability check runs on the calling thread; only the dialog is posted to the
			// UI thread.
			final int resultCode = googleAPI.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
			Log.Print("CheckGooglePlayServiceAvailable resultCode:" + resultCode);

			// Returns false both when services are available and when the error is not
			// user-resolvable, so true means only that a dialog was scheduled, not that it is
			// already showing.
			if (resultCode == ConnectionResult.SUCCESS) return false;
			if (googleAPI.isUserResolvableError(resultCode)) {

				Common.runOnUiThred(new Runnable() {
					public void run() {
						Dialog dlg = googleAPI.getErrorDialog(UnityPlayer.currentActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
						dlg.show();
					}
				});

				return true;
			}
		}catch(Exception e){
			Log.PrintStackTrace(e);
		}

		return false;
	}


}
