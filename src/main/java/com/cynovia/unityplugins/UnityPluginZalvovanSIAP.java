/*
 * Bridges Unity calls to a billing SDK reached through the IAP class. Entry points such as
 * RequestSkuList, Purchase, GetRemainTransactions and Consume start SDK calls with one of five
 * static listeners, and the listeners report back by sending named messages to Unity through
 * Common.SendMessageToUnity, mostly as JSON strings. Purchases and pending transactions share
 * purchasedItems_: the purchase and remain-transaction callbacks replace it,
 * processRemainTransactions serializes it for Unity, and a successful consume callback reads its
 * transaction IDs and then nulls it. The expected order is a purchase or GetRemainTransactions
 * first, then Consume with the IDs Unity received.
 */
package com.cynovia.unityplugins;

import com.cynovia.common.Common;
import com.cynovia.common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityPluginZalvovanSIAP
{
	private static boolean m_isInit = false;
	private static boolean m_isSkuListRequested = false;
	private static PurchaseData m_purchaseData;
	private static List<Purchase> purchasedItems_ = new ArrayList<Purchase>();
	
	private static OnSkuListener skuListener = new OnSkuListener() {
		public void onSkuList(IAPResult result, List<IAPSku> skus) {
			// Failure or a null list sends nothing to Unity.
			if (result.isSuccess()) {
				if (skus != null) {
					JSONArray jArr = new JSONArray();

					for (int i=0; i<skus.size(); i++) {
						IAPSku sku = skus.get(i);
						JSONObject skuDatas = new JSONObject();
						try {
							// A sku whose fields fail to serialize is logged and left out; the
							// rest are still sent in OnGetProducts.
							skuDatas.put("itemid", sku.getItemId());
							skuDatas.put("localcurrency", sku.getCurrencyCd());
							skuDatas.put("price", sku.getAmount());
							skuDatas.put("formattedPrice", sku.getDispAmount());
							jArr.put(skuDatas);
						} catch (JSONException e) {
							Log.PrintError(e.toString());
						}
					}
					Log.Print("[IAPSDK] RequestSkuList Ok");
					Common.SendMessageToUnity("OnGetProducts", jArr.toString());
				}
			}
		}
	};
	
	private static OnGetRemainTransactionsListener remainListener = new OnGetRemainTransactionsListener() {
		public void onGetRemainTransactions(IAPResult result, List<Purchase> transactionItems) {			
			if (result.isSuccess()) {
				// The list is replaced rather than appended to, so items from an earlier purchase
				// that were not yet consumed drop out of local tracking.
				purchasedItems_ = null;
				purchasedItems_ = new ArrayList<Purchase>();
				if (transactionItems != null) {
					purchasedItems_.addAll(transactionItems);
					Log.Print("[IAPSDK] GetRemainTransactions Ok : Count="+purchasedItems_.size());
					
					// With a non-empty list this sends OnGetRemainTransactions with the JSON
					// array, and the line after it sends OnGetRemainTransactions again with an
					// empty string; an empty but non-null list produces two empty messages.
					processRemainTransactions(false);
					
				} else {
					Log.Print("[IAPSDK] GetRemainTransactions Ok : Count=0");
				}

				Common.SendMessageToUnity("OnGetRemainTransactions", "");
			}
			else {
				Log.Print("[IAPSDK] GetRemainTransactions Fail");
				Common.SendMessageToUnity("OnGetRemainTransactions", "");
			}
		}
	};
	
	private static OnFraudListener fraudListener = new OnFraudListener() {
		public void onFraud(IAPResult result) 
		{
			Log.Print("[IAPSDK] AntiFraud Ok : "+result.getResponse()+" msg:"+result.getMessage());	
			// Success forwards the SDK message text; failure forwards only the numeric response
			// code as a string.
			if(result.isSuccess()){
				Common.SendMessageToUnity("OnAntiFraud", result.getMessage());
			}
			else {
				Common.SendMessageToUnity("OnAntiFraudFailed", String.valueOf(result.getResponse()));
			}
		}
	};
	
	private static OnPurchaseListener purchaseListener = new OnPurchaseListener() {
		public void onPurchase(IAPResult result, Purchase purchaseItem) 
		{			
			if (result.isSuccess()) 
			{
				// A success with a null item leaves the list empty, so processRemainTransactions
				// sends an empty OnGetRemainTransactions instead of OnPurchase.
				purchasedItems_ = null;
				purchasedItems_ = new ArrayList<Purchase>();
				if (purchaseItem != null) {
					purchasedItems_.add(purchaseItem);
				}
				
				Log.Print("[IAPSDK] Purchase Ok");
				 
				processRemainTransactions(true);

			}
			else {
				JSONObject jObj = new JSONObject();
				try {
					// The failure payload uses m_purchaseData from the most recent Purchase call,
					// so it describes that request.
					jObj.put("transactionId", m_purchaseData.getTransactionId());
					jObj.put("error", result.getResponse());
					jObj.put("detail", result.getDetailCode());
				} catch (JSONException e) {
				}
				Log.Print("[IAPSDK] Purchase Fail :" +  result.getMessage());
				Common.SendMessageToUnity("OnPurchaseFailed", jObj.toString());
			}
		}
	};
	

	private static OnConsumeItemsListener consumeListener = new OnConsumeItemsListener(){
		public void onConsumeItems(IAPResult result) 
		{
			String message = "";
			
			// Transaction IDs are collected from purchasedItems_, not from the IDs passed to
			// Consume, and each is sent as a string inside an object such as
			// {"transactionId":"123"}.
			if (result.getMessage() != null)
				message = result.getMessage();
			JSONArray tsIds  = new JSONArray();
			if(purchasedItems_ != null){
				for (int i=0; i<purchasedItems_.size(); i++) {
					JSONObject tsId = new JSONObject();
					Purchase item = purchasedItems_.get(i);			
					try {
						tsId.put("transactionId", Long.toString(item.getTransactionId()));
					} catch (JSONException e1) {
					}
					tsIds.put(tsId);
				}
			}	
			// A success while purchasedItems_ is null, such as a second consume after one has
			// already succeeded, is reported as OnConsumeFailed with an empty transactionIds
			// array.
			if (result.isSuccess() && purchasedItems_!= null) 
			{
				Log.Print("[IAPSDK] Consume Ok :" +  message );
				Common.SendMessageToUnity("OnConsume", tsIds.toString());
				purchasedItems_ = null;
			}
			else 
			{
				Log.Print("[IAPSDK] Consume Fail:" +  message );
				JSONObject errObj = new JSONObject();
				try {
					errObj.put("error", Integer.toString(result.getResponse()));
					errObj.put("detail", Integer.toString(result.getDetailCode()));
					errObj.put("transactionIds", tsIds );
				} catch (JSONException e) {
				}
				Common.SendMessageToUnity("OnConsumeFailed", errObj.toString());
			}						
		}
	};


	static {
		Log.Print("[IAPSDK] Created");
		Common.addActivityHandler(UnityPluginZalvovanSIAP.class);
	}
	
	// 더 이상 초기화 작업을 하지 않으며, 최초 1회 로그만 남긴다.
	public static void InitIAP(boolean TestPhase) {
		// Only the first call logs anything.
		if (m_isInit) return;
		
		m_isInit = true;
		Log.Print("[IAPSDK] InitIAP but obsolete");
		
	}
	
	//설정된 SkuList를 요청
	public static void RequestSkuList(String param) {
		//최초 1회만 실행
		if (m_isSkuListRequested !=  true) {
			// The flag is set before the SDK replies, so a failed or empty sku query is never
			// repeated in this process.
			m_isSkuListRequested = true;
			Log.Print("[IAPSDK] RequestSkuList");
			IAP.skuList(skuListener); 
		}
	}
	
	//미처리 거래내역을 조회
	public static void GetRemainTransactions() {

		Log.Print("[IAPSDK] GetRemainTransactions");

		try {
			IAP.getRemainTransactions(remainListener);
		} catch (Exception e) {
		}
	}
	
	//이상결제여부를 조회
	public static void AntiFraud(String param) {
		Log.Print("[IAPSDK] AntiFraud");

		try {
			IAP.antiFraud(fraudListener);
		} catch (Exception e) {
			Log.PrintError(e.toString());
		}
	}	
	
	//구매요청. 파라미터는 JSON포맷의 String
	public static void Purchase( String id, String parameter) {
	
		try {
			JSONObject purchasedObj = new JSONObject(parameter);
			// parameter must be a JSON object with a desc field, whose string form is handed to
			// PurchaseData; a parse failure is reported as OnPurchaseFailed with the raw parameter
			// as detail.
			String _strInfo = purchasedObj.get("desc").toString();
		
			m_purchaseData = new PurchaseData(_strInfo);		
			
			Log.Print("[IAPSDK] Purchase : "+m_purchaseData.toJSONString() + " ret:" + _strInfo.toString());
			IAP.purchase(m_purchaseData, purchaseListener); 			
		} catch (Exception e) {
			Log.Print("[IAPSDK] Purchase Exception :" +  e.toString()  );
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("error", e);
				jObj.put("detail", parameter);
			} catch (JSONException e1) {
			}
			Common.SendMessageToUnity("OnPurchaseFailed", jObj.toString());
		}
	}
	
	//구매 처리가 완료된 것에 대해 상품 소비처리를 요청한다.
	public static void Consume(String transactionIds, boolean isSuccess) {
		try {			
			// transactionIds is passed unparsed to ConsumeData; any exception from it or from the
			// SDK call becomes OnConsumeFailed carrying the exception text instead of the JSON
			// shape that the listener uses.
			ConsumeData consumdData = new ConsumeData(isSuccess, transactionIds);
            Log.Print("[IAPSDK] Consume : size("+ consumdData.getConsumeData().size() +") param:" + transactionIds);
            
			IAP.consumeItems(consumdData,consumeListener);
		} catch (Exception e) {
			Log.Print("[IAPSDK] Consume Exception :" +  e.toString()  );
			Common.SendMessageToUnity("OnConsumeFailed", e.toString());
		}			
	}	
	
	
	/**
	 * Searches purchasedItems_ linearly by transaction ID and returns null when nothing matches.
	 */
	private static Purchase findPurchaseData(long tsId) {
		for (int i=0; i<purchasedItems_.size(); i++) {
			Purchase item = purchasedItems_.get(i);
			if (item.getTransactionId() == tsId) {
				return item;
			}
		}
		return null;
	}
	
	
	private static void processRemainTransactions(boolean bPurchase) {
		
		// Assumes purchasedItems_ is non-null, which holds on both callers' paths because each
		// assigns a fresh list just before calling.
		if(purchasedItems_.isEmpty()){
			Log.Print("[IAPSDK] Send Transaction Empty");
			Common.SendMessageToUnity("OnGetRemainTransactions", "");
			return;
		}
		
		// Builds the array by joining each item's toJSONString with commas, so two items a and b
		// give [a,b]; bPurchase picks OnPurchase or OnGetRemainTransactions as the message name.
		String _maplist="[";
		
		for(int i=0;i<purchasedItems_.size();i++) {
			if( i != 0 ) {
				_maplist += ",";
			}
			_maplist += purchasedItems_.get(i).toJSONString();
		}
		
		_maplist +="]";
		
		Log.Print("[IAPSDK] Send Transaction :"+_maplist.toString());

		if (bPurchase) {
			Common.SendMessageToUnity("OnPurchase", _maplist);
		}
		else {
			Common.SendMessageToUnity("OnGetRemainTransactions", _maplist);
		}
	}
	
	/**
	 * Turns each map into a JSON object whose values all become strings through toString; a map
	 * that fails to serialize is logged and left out.
	 */
	private static JSONArray parseSubscriptionDatas(List<Map<String, Object>> subscriptionDatas) {
		JSONArray jArr = new JSONArray();
		for (int i = 0; i < subscriptionDatas.size(); i++) {
			JSONObject subscriptionJSONData = new JSONObject();
			Map<String, Object> subscription = subscriptionDatas.get(i);
			try {
				for (String key : subscription.keySet()) {
					subscriptionJSONData.put(key, subscription.get(key).toString());
				}
				jArr.put(subscriptionJSONData);
			} catch (JSONException e) {
				Log.PrintError(e.toString());
			}
		}
		return jArr;
	}
	
	
	// ******* 구독관련  *****************//
	public static void getSubscriptionStatus(  )
	{
	}
	
	public static void restoreSubscriptions(  )
	{
	}
	
	

}
