/*
 * Static factory for the Friends SDK manager, returning an instance or null. It wires the caller's
 * listener and service ids into the manager, then returns it only if the final initialization call
 * reports true. Any NullPointerException during setup, including one thrown on purpose for a null
 * or empty id list, is caught: the callback's b() is called, the stack trace is printed and null
 * is returned.
 */
package com.samsung.android.sdk.friends;

import android.content.Context;

import androidx.annotation.NonNull;

import com.samsung.android.sdk.friends.b.c;
import com.samsung.android.sdk.friends.b.l;
import com.samsung.android.sdk.friends.b.t;
import com.samsung.android.sdk.friends.d.b;
import com.samsung.android.sdk.friends.f.d;
import com.samsung.android.sdk.friends.fsh.FshAccessory;

import java.util.List;

public abstract class FsManager
{
  protected FsManager()
  {
  }

  public static FsManager createInstance(@NonNull Context context, @NonNull List<String> cpServiceIds, @NonNull FsListener<FshAccessory> listener)
  {
    c result = null;
    a_2 callback = null;
    try
    {
      callback = new a_2<>(listener, b.b(), com.samsung.android.sdk.friends.d.c.b());
      c manager = new c(callback);
      t connection = new t(context, callback, com.samsung.android.sdk.friends.a.b.a(manager).asBinder());
      d.d("MgrFshImpl", "[start] initialize");
      // a missing or empty service id list is handled like a null argument
      if ((cpServiceIds == null) || (cpServiceIds.isEmpty())) {
        throw new NullPointerException();
      }
      manager.b_3 = connection;
      manager.c = cpServiceIds;
      manager.a.b = com.samsung.android.sdk.friends.b.d.a(manager);
      manager.a.c = value -> c.access$2900(manager, value);
      boolean initialized = manager.a.a(l.a(manager));
      d.d("MgrFshImpl", "[end] initialize " + initialized);
      // A false result returns null without calling callback.b(), unlike the exception path.
      if (initialized) {
        result = manager;
      }
    }
    catch (NullPointerException e)
    {
      if (callback != null) {
        callback.b();
      }
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Callers such as AccessoryManager.Destroy call this once and then drop their reference.
   */
  public abstract void close();
}
