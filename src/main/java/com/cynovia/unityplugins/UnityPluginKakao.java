/*
 * Registers this Activity class with Common's activity handling when the class is first loaded,
 * and exposes Kakao story posting, friend-list and profile requests to callers. Every request is
 * wrapped in a Runnable posted to Common's handler, so each method returns at once and the Kakao
 * call runs later. Posting results appear only as Toasts, while profile results go to the log
 * through WriteLogForKakaoProfile. onCreate stores the live instance in selfActivity.
 */
package com.cynovia.unityplugins;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.widget.Toast;

import com.zalvovan.Kakao;
import com.zalvovan.Result;
import com.cynovia.common.Common;
import com.cynovia.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class UnityPluginKakao extends Activity
{
	public static String TAG = "KAKAO"; 
	/**
	 * Set only in onCreate, so it stays null until an instance has been created.
	 */
	public static Activity selfActivity = null;
	
	/**
	 * The body is empty, but calling any static method loads the class and runs the static
	 * initializer below once.
	 */
	public static void create() 
    {
    }

    static {
        Log.Print("Created Kakao plugin.");
        
        // Runs once per class load, before create() or any other static member is used.
        Common.addActivityHandler(UnityPluginKakao.class);
    }
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// Stored statically. The post methods' Toast callbacks use Common's application context
    	// instead, so they do not rely on onCreate having run.
    	selfActivity = this;
    }
	
	//직접 호출 가능 함수
	public static void postNote(final String message)
	{		
		// post only queues the Runnable, so postNote returns before the story request is even
		// sent.
		Common.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				Kakao.postStory(     // 내 스토리에 포스팅
						"33", 
						message, 
			            new Kakao.PostStoryListener() {
			                @Override
			                public void onPost(Result result) {
			                    // The result string is shown whether the post succeeded or failed,
			                    // and nothing is returned to the caller.
			                    Toast.makeText(Common.getApplicationContext(), "postStory\n" + result.toString(), Toast.LENGTH_SHORT).show();
			                }
			            }
				);
			}
		});
	}
	
	//직접 호출 가능 함수
	public static void postPhoto(final String message, final String imagePath)
	{
		Common.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				Kakao.postStory(     // 내 스토리에 포스팅
						"33", 
						message, 
			            new Kakao.PostStoryListener() {
			                @Override
			                public void onPost(Result result) {
			                    Toast.makeText(Common.getApplicationContext(), "postStory\n" + result.toString(), Toast.LENGTH_SHORT).show();
			                }
			            }
				);
			}
		});
	}

	/**
	 * This is an instance method, so the caller needs an instance; the callbacks log through that
	 * instance's WriteLogForKakaoProfile.
	 */
	public void requestKakaoFriends()
	{
		Common.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				Kakao.requestFriends(new Kakao.RequestFriendsListener()
				{
					@Override
					public void onReceived(final Result result, final List<Kakao.KakaoProfile> kakaoProfiles, final List<Kakao.KakaoProfile> kakaoFriends)
					{
						// On success, the code logs every entry in kakaoProfiles first and then
						// every entry in kakaoFriends, each in list order. On failure, only the
						// result is logged.
						if(result.isSuccess())
						{
							com.zalvovan.Log.i(TAG, "requestMyProfile success.");

							for(Kakao.KakaoProfile i : kakaoProfiles)
							{	
								WriteLogForKakaoProfile(i);
							}
							for(Kakao.KakaoProfile i : kakaoFriends)
							{	
								WriteLogForKakaoProfile(i);
							}
						}
						else
						{
							com.zalvovan.Log.i(TAG, "requestKakaoBuddyList fail. "+result);
						}
					}
				});
			}
		});
	}

	public void requestKakaoProfile()
	{
		Common.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				Kakao.requestMyProfile(new Kakao.RequestMyProfileListener()
				{
					@Override
					public void onReceived(final Result result, final Kakao.KakaoProfile myKakaoProfile)
					{
						// On success, the single profile is written to the log. On failure, only
						// the result is logged.
						if(result.isSuccess())
						{
							com.zalvovan.Log.i(TAG, "requestMyProfile success.");

							WriteLogForKakaoProfile(myKakaoProfile);
						}
						else
						{
							com.zalvovan.Log.i(TAG, "requestMyKakaoProfile fail. "+result);
						}
					}
				});
			}
		});
	}

	//이미지를 assets에서 가져오는 로직
	private Bitmap getBitmapFromAssets(String strFileName)
	{
		// getAssets needs the Activity's context, so this only works on a created instance.
		AssetManager aManager = getAssets();
		Bitmap bitMap = null;
		try
		{
			InputStream is = aManager.open(strFileName);
			bitMap = BitmapFactory.decodeStream(is);
		}
		catch(IOException ie)
		{
			// After an IOException, the method returns null. BitmapFactory.decodeStream also
			// returns null for data it cannot decode, so callers must handle null.
			ie.printStackTrace();
		}

		return bitMap;
	}

	private void WriteLogForKakaoProfile(Kakao.KakaoProfile myKakaoProfile)
	{
		// Getters that return null are logged as the text "null" through string concatenation.
		String playerID = myKakaoProfile.getPlayerID();
		String kakaoID = myKakaoProfile.getKakaoID();
		String nickName = myKakaoProfile.getNickname();
		String profileURL = myKakaoProfile.getProfileImageURL();

		com.zalvovan.Log.i(TAG, "playerID : "+playerID);
		com.zalvovan.Log.i(TAG, "kakaoID : "+kakaoID);
		com.zalvovan.Log.i(TAG, "nickname : "+nickName);
		com.zalvovan.Log.i(TAG, "profileImageURL : "+profileURL);
	}
}
