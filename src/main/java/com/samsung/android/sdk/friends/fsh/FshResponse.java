/*
 * Immutable result of an accessory request, holding the accessory id and a status code. The status
 * code decides isSuccessful.
 */
package com.samsung.android.sdk.friends.fsh;

public abstract class FshResponse
{
  private final String mAccessoryId;
  private final FshResponseDetail mResponseDetail;
  @FshResponseCode
  private final int mResponseStatus;
  
  FshResponse(String accessoryId, @FshResponseCode int responseStatus)
  {
    this.mAccessoryId = accessoryId;
    this.mResponseStatus = responseStatus;
    // This constructor always leaves the detail null, so getResponseDetail returns null for
    // instances created through it.
    this.mResponseDetail = null;
  }
  
  public String getAccessoryId()
  {
    return this.mAccessoryId;
  }
  
  @FshResponseCode
  public int getResponseCode()
  {
    return this.mResponseStatus;
  }
  
  public FshResponseDetail getResponseDetail()
  {
    return this.mResponseDetail;
  }
  
  public boolean isSuccessful()
  {
    // Only code 1 counts as success; any other code, such as the one AccessoryManager logs on
    // failure, is treated as a failure.
    return this.mResponseStatus == 1;
  }
}
