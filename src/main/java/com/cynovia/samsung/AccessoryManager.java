/*
 * Tracks the accessories that the Friends SDK reports, fetches a token for each attached one, and
 * turns the attached accessories that have tokens into a JSON array string. Initialize creates the
 * FsManager and passes it mListener. The listener's callbacks fill mAccessoryList and call
 * AddToken. Token replies arrive later and fill mTokenTable. GetJson reads both collections, so an
 * accessory appears only after its token reply has arrived. Destroy closes the manager. Initialize
 * and GetJson do nothing on API levels below 24.
 */
package com.cynovia.samsung;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.friends.FsError;
import com.samsung.android.sdk.friends.FsListener;
import com.samsung.android.sdk.friends.FsManager;
import com.samsung.android.sdk.friends.FsState;
import com.samsung.android.sdk.friends.fsh.FshAccessory;
import com.samsung.android.sdk.friends.fsh.FshRequest;
import com.samsung.android.sdk.friends.fsh.FshResponseToken;
import com.cynovia.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessoryManager
{
  /**
   * onInitialized replaces this list outright, state changes append to it, and onError clears it;
   * GetJson iterates it.
   */
  private List<FshAccessory> mAccessoryList = new ArrayList<>();
  private FsManager mFsMgr;
  /**
   * Maps accessory id to token. Entries are overwritten by new replies but never removed, so a
   * cached id stops AddToken from asking again, even after a detach and re-attach.
   */
  private HashMap<String,String> mTokenTable = new HashMap<String,String>();

  private final FsListener<FshAccessory> mListener = new FsListener<FshAccessory>()
  {
    @Override
    public void onInitialized(List<FshAccessory> accessoryList)
    {
      // Replaces, rather than merges with, any accessories added earlier by state-change
      // callbacks.
      mAccessoryList = accessoryList;
      Log.Print("[AccessoryManager] onInitialized count:" + accessoryList.size());

      for (FshAccessory accessory : mAccessoryList)
      {
        if (accessory != null)
        {
          Log.Print(String.format("[AccessoryManager] - accessory: cpServiceId[%s] accessoryId[%s] attached[%s]",
                  accessory.getCpServiceId(), accessory.getAccessoryId(), accessory.isAttached()));
          AddToken(accessory);
        }
      }
    }

    @Override
    public void onError(@FsError int errorCode)
    {
      Log.Print("[AccessoryManager] onError " + GetErrorStr(errorCode));
      // Only the list is cleared; cached tokens in mTokenTable survive, so a later re-report of
      // the same accessory will not fetch a new token.
      mAccessoryList.clear();
    }

    @Override
    public void onAccessoryStateChanged(FshAccessory changedAccessory, @FsState int state)
    {
      Log.Print(String.format("[AccessoryManager] onAccessoryStateChanged cpServiceId[%s] accessory[%s] " + GetStateStr(state),
              changedAccessory.getCpServiceId(), changedAccessory.getAccessoryId()));

      // Membership depends on FshAccessory equality; a changed accessory that compares equal to
      // one already held is not added twice.
      if (!mAccessoryList.contains(changedAccessory))
        mAccessoryList.add(changedAccessory);
      // Called on every state change, including detach; AddToken itself skips detached or
      // already-tokened accessories.
      AddToken(changedAccessory);
    }
  };

  /**
   * Gate for API level 24 and up; Initialize and GetJson both return early when it is false.
   */
  private boolean Enable()
  {
    if (Build.VERSION.SDK_INT >= 24)
      return true;
    return false;
  }

  public void Initialize(Context context, String cpServices)
  {
    if (!Enable()) return;

    Log.Print("[AccessoryManager] Initialize :"+ cpServices);

    // The split does not trim, so "a, b" yields the ids "a" and " b" with a leading space.
    List<String> cpServiceIdList = Arrays.asList(cpServices.split(","));
    for (String id : cpServiceIdList)
      Log.Print("[AccessoryManager] cpServiceId:" +id);

    // Null means setup failed; Destroy and the null check below tolerate that, and no callbacks
    // will arrive.
    mFsMgr = FsManager.createInstance(context, cpServiceIdList, mListener);
    if (mFsMgr == null)
      Log.PrintError("[AccessoryManager] Initialize Fail.");
  }

  public void Destroy()
  {
    if (mFsMgr != null)
    {
      mFsMgr.close();
      mFsMgr = null;
    }
  }

  public void AddToken(FshAccessory accessory)
  {
    // The request object is built before the guards, but it is only enqueued when both checks
    // pass.
    FshRequest<FshResponseToken> request = accessory.getToken();

    if (!accessory.isAttached()) return;
    // Gives each accessory id at most one token request while its token is cached, which prevents
    // duplicate requests from repeated state changes.
    if (mTokenTable.containsKey(accessory.getAccessoryId())) return;

    request.enqueue(new FshAccessory.FshAccessoryListener<FshResponseToken>()
    {
      @Override
      public void onResponse(FshResponseToken fshResponseToken)
      {
        if (fshResponseToken.isSuccessful())
        {
          // Keyed by the id in the reply, which is the same id GetJson later looks up.
          String accessoryId = fshResponseToken.getAccessoryId();
          if (mTokenTable.containsKey(accessoryId))
            mTokenTable.remove(accessoryId);
          mTokenTable.put(accessoryId, fshResponseToken.getToken());

          Log.Print(String.format("[AccessoryManager] token onResponse is successful. accessoryId[%s], expirationTime[%d]",
                  accessoryId, fshResponseToken.getExpirationTime()));
        }
        else
        {
          Log.PrintError("[AccessoryManager] token fail resposeCode:" + fshResponseToken.getResponseCode());
        }
      }
    });
  }

  /**
   * Builds, for example, [{"CpServiceId":"s1","AccessoryId":"a1","Token":"t1"}]. Returns "" when
   * disabled or when no attached accessory has a token yet, never "[]".
   */
  public String GetJson()
  {
    if (!Enable()) return "";

    Log.Print("[AccessoryManager] GetJson");

    JSONArray json = null;
    if (mAccessoryList != null) {
      for (FshAccessory accessory : mAccessoryList) {
        // Detached accessories are skipped, even if a token is cached for them.
        if (!accessory.isAttached()) continue;
        String accessoryId = accessory.getAccessoryId();
        if (!mTokenTable.containsKey(accessoryId))
        {
          Log.PrintError("[AccessoryManager] TokenNotFound :"+accessoryId);
          continue;
        }
        try {
          // Created lazily so that an empty result falls through to "" instead of "[]".
          if (json == null)
            json = new JSONArray();

          JSONObject data = new JSONObject();
          data.put("CpServiceId", accessory.getCpServiceId());
          data.put("AccessoryId", accessoryId);
          data.put("Token", mTokenTable.get(accessoryId));
          json.put(data);
        } catch (JSONException e) {
          Log.PrintStackTrace(e);
        }
      }
    }

    if (json != null)
      return json.toString();

    return "";
  }

  /**
   * Maps error codes 1 to 9 to names for logging; any other code gives "".
   */
  private String GetErrorStr(@FsError int s)
  {
    String name = "";
    switch (s)
    {
      case 1:
        name = "NOT_SUPPORTED_DEVICE";
        break;
      case 2:
        name = "NOT_GRANTED";
        break;
      case 3:
        name = "NOT_SUPPORTED_SDK_VERSION";
        break;
      case 4:
        name = "SERVICE_RECONNECT_TIMEOUT";
        break;
      case 5:
        name = "SERVICE_DATA_CLEARED";
        break;
      case 6:
        name = "ILLEGAL_STATE";
        break;
      case 7:
        name = "EXCEED_MAX_CONNECTIONS";
        break;
      case 8:
        name = "SERVICE_REINSTALL_REQUIRED";
        break;
      case 9:
        name = "LEGAL_AGREEMENT_REQUIRED";
        break;
    }
    return name;
  }

  /**
   * Only single state values 1, 2, 4, 8 and 16 match; a combined value such as 3 gives "".
   */
  private String GetStateStr(@FsState int state)
  {
    String name = "";
    switch (state)
    {
      case 1:
        name = "ATTACHED_ACCESSORY";
        break;
      case 2:
        name = "DETACHED_ACCESSORY";
        break;
      case 4:
        name = "ACCESSORY_SETUP_COMPLETED";
        break;
      case 8:
        name = "EXPIRED_ACCESSORY";
        break;
      case 16:
        name = "SERVICE_REMOVED";
        break;
    }
    return name;
  }
}
