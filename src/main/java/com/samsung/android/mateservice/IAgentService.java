/*
 * Hand-written Binder IPC contract with two calls, both sending an int action and an optional
 * Bundle. Stub runs on the service side and unpacks each transaction into a call on the
 * implementation. Proxy runs on the client side and packs the arguments. Each optional Bundle is
 * written as an int flag, 1 or 0, followed by the Bundle only when the flag is 1, and both sides
 * must keep this order. Transaction 1, executeAction, waits for a reply Bundle. Transaction 2,
 * executeSysAction, is sent one-way and returns at once.
 */
package com.samsung.android.mateservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IAgentService extends IInterface
{
  public abstract Bundle executeAction(int action, Bundle args)
    throws RemoteException;
  
  public abstract void executeSysAction(int action, Bundle args)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IAgentService
  {
    public Stub()
    {
      // Registers the descriptor so that queryLocalInterface in the same process returns this
      // object instead of a proxy.
      attachInterface(this, "com.samsung.android.mateservice.IAgentService");
    }
    
    /**
     * A null binder gives null, a same-process binder is cast and called directly without
     * parcelling, and anything else is wrapped in a Proxy.
     */
    public static IAgentService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.samsung.android.mateservice.IAgentService");
      if ((localInterface != null) && ((localInterface instanceof IAgentService))) {
        return (IAgentService)localInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // INTERFACE_TRANSACTION
      case 1598968902:
        reply.writeString("com.samsung.android.mateservice.IAgentService");
        return true;
      case 1:
      {
        data.enforceInterface("com.samsung.android.mateservice.IAgentService");
        int action = data.readInt();
        // Reads the 1/0 presence flag that Proxy writes before the Bundle.
        Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        Bundle result = executeAction(action, args);
        // Must precede the result, because Proxy calls readException before it reads the flag.
        reply.writeNoException();
        if (result != null)
        {
          reply.writeInt(1);
          // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the Bundle as a return
          // value.
          result.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        return true;
      }
      case 2:
      {
        data.enforceInterface("com.samsung.android.mateservice.IAgentService");
        int action = data.readInt();
        Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        // Nothing is written to reply, because the proxy sends this transaction one-way.
        executeSysAction(action, args);
        return true;
      }
      default: 
        return super.onTransact(code, data, reply, flags);
      }
    }
    
    private static class Proxy
      implements IAgentService
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public Bundle executeAction(int action, Bundle args)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.android.mateservice.IAgentService");
          data.writeInt(action);
          if (args != null)
          {
            data.writeInt(1);
            args.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.mRemote.transact(1, data, reply, 0);
          // Rethrows any exception the service reported, before the result flag is read.
          reply.readException();
          return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        }
        finally
        {
          // Runs on success and on exception, so pooled Parcels are always returned.
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.samsung.android.mateservice.IAgentService";
      }
      
      public void executeSysAction(int action, Bundle args)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.android.mateservice.IAgentService");
          data.writeInt(action);
          if (args != null)
          {
            data.writeInt(1);
            args.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // one-way call, no reply
          this.mRemote.transact(2, data, null, 1);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
