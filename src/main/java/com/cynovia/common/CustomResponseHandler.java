/*
 * Callback contract that reports a success flag, an integer ID and a text buffer.
 */
package com.cynovia.common;

public interface CustomResponseHandler
{
	public void onResult(boolean pSuccess, int pID, String pBuff);
}
