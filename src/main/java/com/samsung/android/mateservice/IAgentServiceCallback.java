/*
 * Binder IPC contract for a callback with a single two-way call that takes an int action and an
 * optional Bundle and returns an optional Bundle. Stub dispatches incoming transaction 1 to
 * executeAction. Proxy writes the interface token, the action, a 1/0 presence flag and then the
 * Bundle, and reads back a reply in the same flag-then-Bundle shape.
 */
package com.samsung.android.mateservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IAgentServiceCallback extends IInterface
{
  public abstract Bundle executeAction(int action, Bundle args)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IAgentServiceCallback
  {
    public Stub()
    {
      // Lets asInterface hand back this object directly when caller and implementation share a
      // process.
      attachInterface(this, "com.samsung.android.mateservice.IAgentServiceCallback");
    }
    
    /**
     * Returns null for a null binder, the local object when one is registered under the
     * descriptor, and otherwise a Proxy.
     */
    public static IAgentServiceCallback asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.samsung.android.mateservice.IAgentServiceCallback");
      if ((localInterface != null) && ((localInterface instanceof IAgentServiceCallback))) {
        return (IAgentServiceCallback)localInterface;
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
        reply.writeString("com.samsung.android.mateservice.IAgentServiceCallback");
        return true;
      case 1:
      {
        data.enforceInterface("com.samsung.android.mateservice.IAgentServiceCallback");
        int action = data.readInt();
        // A flag of 0 means the caller passed a null Bundle, so args is null here.
        Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        Bundle result = executeAction(action, args);
        reply.writeNoException();
        if (result != null)
        {
          reply.writeInt(1);
          // Written with PARCELABLE_WRITE_RETURN_VALUE after the 1 flag, which the proxy's readInt
          // then createFromParcel expects.
          result.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        return true;
      }
      default: 
        return super.onTransact(code, data, reply, flags);
      }
    }
    
    private static class Proxy
      implements IAgentServiceCallback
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
          data.writeInterfaceToken("com.samsung.android.mateservice.IAgentServiceCallback");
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
          // Surfaces a remote exception before the result is parsed; the reads must follow the
          // order the stub writes.
          reply.readException();
          return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        }
        finally
        {
          // Recycles both Parcels whether the transaction succeeded or threw.
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.samsung.android.mateservice.IAgentServiceCallback";
      }
    }
  }
}
