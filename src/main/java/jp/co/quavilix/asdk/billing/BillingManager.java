/*
 * Bridges a Unity game to in-app billing through IabHelper, keeping one static instance that Unity
 * calls into and sending results back as JSON strings to the Unity object "Purchase", method
 * "Send". Calls are expected in this order: SetBillingPublicKey, CreateInstance, Initialize, then
 * ClearProductInfo/AddProductInfo and RequestProductInfo, then Payment and Consume. Setup and
 * product queries are posted to the main looper. Helper listener callbacks then update the shared
 * m_State, mPurchaseMap and m_SkuDetailList and push state, product and receipt messages. Unity
 * can also poll GetState, GetServiceState and IsConsuming instead of waiting for messages.
 */
package jp.co.quavilix.asdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavilix.asdk.Const;
import jp.co.quavilix.asdk.billing.core.IabHelper;
import jp.co.quavilix.asdk.billing.core.IabResult;
import jp.co.quavilix.asdk.billing.core.Inventory;
import jp.co.quavilix.asdk.billing.core.Purchase;
import jp.co.quavilix.asdk.billing.core.SkuDetails;

import org.json.JSONObject;

public class BillingManager {
	/**
	 * Tag used for every log line; mEnableLog gates all logging from this class.
	 */
	private static String mLogTag = "XEEN";
	private static boolean mEnableLog = true;
	public static void EnableLog(boolean flag)	{
		mEnableLog = flag;
	}
	public static void SetLogTag(String tagName){
		mLogTag = tagName;
	}
	private static void Log(String message){
		if (mEnableLog) {
			// Logs at error level whatever the message; nothing is written when mEnableLog is
			// false.
			Log.e(mLogTag,
					"BillingManager : " + message);
		}
	}

	//Unityとやり取りするときに使うコマンド
	enum UnityAppCommand {
		/**
		 * Numbers placed in the "cmd" field of each JSON message to Unity; Invalid is never sent
		 * by this class.
		 */
		Invalid(-1),
		State( 0 ),
		Receipt( 1 ),
		Product( 2 ),
		Error( 3 );
		
		private int mValue;
		UnityAppCommand(int initValue) {
			mValue = initValue;
		}
		public int getValue() {
			return mValue;
		}
	};

	//Unityとやり取りするときに使う状態
	enum UnityState {
		/**
		 * Sent as the nested "state" value. Only Initialized, Failed, GotProductList and Canceled
		 * are ever sent from this class.
		 */
		None( 0 ),
		Initialized( 1 ),
		Purchasing( 2 ),
		Purchased( 3 ),
		Failed( 4 ),
		GettingProductList( 5 ),
		GotProductList( 6 ),
		Consuming( 7 ),
		Consumed( 8 ),
		Canceled( 9 );

		private int mValue;
		UnityState( int _value ){
			this.mValue = _value;
		}
		public int getValue(){
			return this.mValue;
		}
	};

	//UnityでやりとりするときのError状態
	enum UnityErrorCode {
		/**
		 * Sent as "errorcode"; this class only sends None, ServiceStart and Other.
		 */
		None( 0 ),
		Uninitialize( 1 ),
		Disable( 2 ),
		ServiceStart( 3 ),
		ReceivedReceipt( 4 ),
		IllegalProduct( 5 ),
		Other( 6 );

		private int mValue;
		UnityErrorCode( int _value ){
			this.mValue = _value;
		}
		public int getValue(){
			return this.mValue;
		}
	}

	//実行処理側の状態
	final static int StateBuyOk = 2;
	/**
	 * Values returned by GetState: m_State starts at StateWait and each async callback moves it to
	 * StateOK, StateBuyOk, StateCancel or StateError.
	 */
	final static int StateCancel = 3;
	final static int StateError = -1;
	final static int StateOK = 1;
	final static int StateWait = 0;

	//サービス側の状態
	final static int ServiceStateOk = 1;
	/**
	 * Values returned by GetServiceState.
	 */
	final static int ServiceStateSetupError = -1;
	final static int ServiceStateStartError = -2;
	final static int ServiceStateNotInit = 0;

	//GooglePlay購入時のレスポンスコード
	private final static int BILLING_RESPONSE_USER_CANCELED   = IabHelper.HELPER_USER_CANCELLED;
	/**
	 * Used as case labels in the purchase listener's switch, so they must be compile-time
	 * constants in IabHelper.
	 */
	private final static int BILLING_RESPONSE_RESULT_OK = IabHelper.RESPONSE_OK;
	private IabHelper mHelper;

	/**
	 * Must be set before Initialize, because the posted Runnable reads it when it creates the
	 * helper.
	 */
	static public String BILLING_PUBLIC_KEY = "";
	private int m_State = StateWait;
	private boolean mIsConsuming;
	/**
	 * Set true in the constructor and never changed, so IsBillingCompleted always returns true.
	 */
	private boolean mIsBillingCompleted;
	/**
	 * Snapshot of mRequestSkuList taken on the main thread; inventory parsing walks this array,
	 * not the request list.
	 */
	private String[] mSkuTable;
	private List<SkuDetails> m_SkuDetailList;
	/**
	 * Owned but unconsumed purchases keyed by SKU; a later purchase of the same SKU replaces the
	 * entry.
	 */
	private Map<String, Purchase> mPurchaseMap;
	private List<String> mRequestSkuList;
	/**
	 * Kept so dispose can finish the purchase activity that is still waiting for a result.
	 */
	private Activity m_PaymentParentActivity = null;

	private static BillingManager m_Instance = null;

	public static void SetBillingPublicKey(String key){
		BILLING_PUBLIC_KEY = key;
	}

	private BillingManager(){
		Log("BillingManager.ctor");
		mIsBillingCompleted = true;
		m_SkuDetailList = new ArrayList<SkuDetails>();
		mPurchaseMap = new HashMap<String, Purchase>();
	}
	public static BillingManager CreateInstance(){
		Log("BillingManager.CreateInstance");
		// Each call replaces the static reference without disposing the previous instance.
		m_Instance = new BillingManager();
		return m_Instance;
	}
	public static void DeleteInstance(){
		Log("BillingManager.DeleteInstance");
		if( m_Instance != null ){
			// Disposes the helper but keeps the reference, so GetInstance still returns this
			// instance afterwards.
			m_Instance.dispose();
		}
	}
	public static BillingManager GetInstance(){
		return m_Instance;
	}

	public void Initialize(){
		Log( "Initialize" );
		// Until this Runnable runs, mHelper is null, so GetServiceState reports
		// ServiceStateNotInit and methods that use mHelper cannot run yet.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(
			new Runnable(){
				@Override
				public void run(){
					Log("Initialize public key["+ BillingManager.BILLING_PUBLIC_KEY+"]");
					mHelper = new IabHelper(UnityPlayer.currentActivity, BILLING_PUBLIC_KEY);
					mHelper.startSetup(
						new IabHelper.OnIabSetupFinishedListener() {
							public void onIabSetupFinished(IabResult result) {
								if (!result.isSuccess()) {
									Log( "onIabSetupFinished : FAILED");
									SendStateToUnity(UnityState.Failed, UnityErrorCode.ServiceStart);
									// The success branch leaves m_State unchanged, so it stays
									// StateWait from construction.
									m_State = StateError;
								}
								else{
									Log( "onIabSetupFinished : SUCCESS");
									SendStateToUnity(UnityState.Initialized, UnityErrorCode.None);
								}
							}
						}
					);
				}
			}
		);
	}

	public void ClearProductInfo(){
		Log("ClearProductInfo");
		if( mRequestSkuList != null ){
			mRequestSkuList.clear();
			mRequestSkuList = null;
		}
		// Always ends with a fresh empty list, ready for AddProductInfo.
		mRequestSkuList = new ArrayList<String>();
	}
	public void AddProductInfo( String skuId ){
		// Created on demand so products can be added without calling ClearProductInfo first.
		if (mRequestSkuList == null) {
			mRequestSkuList = new ArrayList<String>();
		}
		Log( "AddProductInfo : " + skuId );
		mRequestSkuList.add( skuId );
	}

	public void RequestProductInfo(){
		// Reads the list size before the Runnable's null check, so the list must exist (via
		// ClearProductInfo or AddProductInfo) before this call.
		Log("RequestProductInfo skulen["+mRequestSkuList.size()+"]");
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(
			new Runnable(){
				@Override
				public void run(){
					if( mRequestSkuList != null ){
						Log("RequestProductInfo : setup skuTable");
						int skuLen = mRequestSkuList.size();
						// The copy happens when the Runnable runs, so SKUs added after the post
						// but before then are included.
						mSkuTable = new String[skuLen];
						for(int i = 0; i < skuLen; ++i) {
							Log("  Sku["+i+"] = " + mRequestSkuList.get(i));
							mSkuTable[i] = mRequestSkuList.get(i);
						}
					}
					// Runs even when the request list is null; mSkuTable then keeps its previous
					// contents.
					queryInventoryAsync();
				}
			}
		);
	}
	
	public void queryInventoryAsync() {
		// Needs mHelper, i.e. Initialize's Runnable must already have run.
		if( mHelper.IsSuccessBindService() ){
			Log("queryInventoryAsync : SUCCESS");
			m_State = StateWait;
			List<String> itemList = new ArrayList<String>(Arrays.asList(mSkuTable));
			// The true flag asks for SKU details along with owned purchases; SetupProductList
			// reads those details.
			mHelper.queryInventoryAsync(true, itemList, mGotInventoryListener);
		}
		else{
			SendStateToUnity(UnityState.Failed, UnityErrorCode.Other);
			Log("queryInventoryAsync : FAILED");
			m_State = StateError;
		}
	}

	private void SendMessageToUnity( String msg ){
		// Example message: {"cmd":0,"state":{"state":6,"errorcode":0}} for GotProductList.
		UnityPlayer.UnitySendMessage("Purchase", "Send", msg);
	}

	private void SendStateToUnity( UnityState state, UnityErrorCode errorCode ){
		JSONObject jo = new JSONObject();
		JSONObject valObj = new JSONObject();
		try {
			valObj.put( "state",state.getValue() );
			valObj.put( "errorcode",errorCode.getValue() );
			jo.put( "cmd", UnityAppCommand.State.getValue() );
			jo.put( "state", valObj );
			SendMessageToUnity(jo.toString());
		} catch( Exception e ){
			e.printStackTrace();
		}
	}

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
		new IabHelper.QueryInventoryFinishedListener() {
			// StateOK is set only after SetInventory has sent every product, receipt and state
			// message.
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log("onQueryInventoryFinished : FAILED ["+result.getMessage()+"]");
					SendStateToUnity(UnityState.Failed, UnityErrorCode.Other);
					m_State = StateError;
				} else {
					Log("onQueryInventoryFinished : SUCCESS");
					SetInventory(inventory);
					m_State = StateOK;
				}
			}
		};

	private void SetInventory(Inventory inventory) {
		Log("SetInventory");
		// Order matters: product messages, then receipts for owned items, then the GotProductList
		// state, so Unity has all data when the state arrives.
		SetupProductList(inventory);
		SetupUnconsumeList(inventory);
		SendStateToUnity(UnityState.GotProductList, UnityErrorCode.None);
	}

	private void SetupUnconsumeList(Inventory inventory) {
		Log("=== SetupUnconsumeList ===");
		// Rebuilt from scratch on every query; only SKUs listed in mSkuTable are checked for
		// ownership.
		mPurchaseMap.clear();
		for( int i = 0; i < mSkuTable.length; i++ ) {
			Purchase purchase = inventory.getPurchase(mSkuTable[i]);
			if(purchase != null) {
				AddUnconsumeList(purchase);
			}
		}

		if (mPurchaseMap.isEmpty()) {
			Log("未消費商品無し");
		}
	}

	private void AddUnconsumeList( Purchase purchase ){
		Log( "未処理商品  sku["+purchase.getSku()+"] orderId["+purchase.getOrderId()+"]");
		// A receipt goes to Unity every time an entry is added, so owned items are re-reported
		// after each inventory query as well as after a purchase.
		SendReceiptToUnity(purchase);
		mPurchaseMap.put( purchase.getSku(), purchase );
	}

	private void RemoveUnconsumeList(Purchase purchase){
		Log("RemoveUnconsumeList : sku["+purchase.getSku()+"]");
		mPurchaseMap.remove(purchase.getSku());
	}

	private void SendReceiptToUnity( Purchase purchase ){
		JSONObject jo = new JSONObject();
		JSONObject valObj = new JSONObject();
		try {
			// The purchase JSON is stored as a string, so Unity receives it escaped inside
			// receipt.purchase rather than as a nested object.
			valObj.put( "purchase", purchase.getOriginalJson() );
			valObj.put( "signature", purchase.getSignature() );
			jo.put( "receipt", valObj );
			jo.put( "cmd", UnityAppCommand.Receipt.getValue() );
			SendMessageToUnity(jo.toString());
		} catch( Exception e ){
			e.printStackTrace();
		}
	}

	private void SetupProductList(Inventory inventory) {
		Log("=== SetupProductList ===");
		m_SkuDetailList.clear();
		for( int i = 0; i < mSkuTable.length; i++ ) {
			// SKUs without details are only logged; no product message is sent for them.
			SkuDetails skuDetail = inventory.getSkuDetails( mSkuTable[i] );
			if( skuDetail == null ) {
				Log("SetupProductList : SkuDeital["+mSkuTable[i]+"] is null");
			}
			else{
				Log("SetupProductList : SkuDeital["+mSkuTable[i]+"] title["+skuDetail.getTitle()+"]");
				JSONObject jo = new JSONObject();
				JSONObject product = new JSONObject();
				try {
					product.put( "id", skuDetail.getSku() );
					product.put( "title", skuDetail.getTitle() );
					product.put( "desc", skuDetail.getDescription() );
					product.put( "price", skuDetail.getPrice() );
					product.put( "currency", skuDetail.getCurrency() );
					jo.put( "product", product );
					jo.put( "cmd", UnityAppCommand.Product.getValue() );
					SendMessageToUnity(jo.toString());
				} catch( Exception e ){
					e.printStackTrace();
				}
			}
			// Null details are added too, keeping list indices aligned with mSkuTable.
			m_SkuDetailList.add(skuDetail);
		}
	}
	private final static int BILLING_REQUEST_CODE = Const.ACTIVITY_RESULT_REQUEST_CODE_PURCHASE;

	//課金処理
	public void Payment( String skuId, String externalId ){
		Log("Payment skuId[" + skuId + "] exdata[" + externalId + "]");
		m_State = StateWait;
		m_PaymentParentActivity = UnityPlayer.currentActivity;
		// The outcome arrives only after the host Activity forwards its result to
		// onActivityResult, which hands it to mPurchaseFinishedListener.
		mHelper.launchPurchaseFlow(m_PaymentParentActivity, skuId, BILLING_REQUEST_CODE, mPurchaseFinishedListener, externalId);
		
	}

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
		= new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log("onIabPurchaseFinished : response[" + result.getResponse() + "]");
				// Success sends no state message; Unity learns of the purchase from the receipt
				// sent by AddUnconsumeList. Every response other than cancel or OK falls to
				// default.
				switch (result.getResponse()) {
				case BILLING_RESPONSE_USER_CANCELED:
					Log("onIabPurchaseFinished : CANCELED");
					SendStateToUnity(UnityState.Canceled, UnityErrorCode.None);
					m_State = StateCancel;
					break;
				case BILLING_RESPONSE_RESULT_OK:
					Log("onIabPurchaseFinished : SUCCESS");
					AddUnconsumeList(purchase);
					m_State = StateBuyOk;
					break;
				default:
					Log("onIabPurchaseFinished : FAILURE");
					SendStateToUnity(UnityState.Failed, UnityErrorCode.Other);
					m_State = StateError;
					break;
				}
			}
		};

	//消費
	public boolean Consume( String skuId ){
		boolean ret = true;

		// Only SKUs in mPurchaseMap, filled by an inventory query or a successful purchase, can be
		// consumed; otherwise false returns at once and no callback follows.
		if( mPurchaseMap.containsKey( skuId ) == false ){
			ret = false;
			Log( "Consume : skuId["+skuId+"] is not exist" );
		}
		else{
			// Cleared by the consume listener on both success and failure; IsConsuming exposes it
			// for polling.
			mIsConsuming = true;
			Purchase purchase = mPurchaseMap.get(skuId);
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
		return ret;
	}

	public boolean IsConsuming(){
		return mIsConsuming;
	}

	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
		new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				mIsConsuming = false;
				if (result.isSuccess()) {
					Log("onConsumeFinished : SUCCESS");
					// Success sends no message to Unity; callers see it through IsConsuming
					// turning false and GetState returning StateOK.
					RemoveUnconsumeList(purchase);
					m_State = StateOK;
				}
				else {
					Log("onConsumeFinished : FAILURE");
					SendStateToUnity(UnityState.Failed, UnityErrorCode.Other);
					m_State = StateError;
				}
			}
		};

	/**
	 * Returns false when no helper exists yet; otherwise it returns whatever the helper reports
	 * for this request.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ret = false;
		if( mHelper != null ){
			ret = mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return ret;
	}

	public void dispose() {
		if( mHelper != null ){
			//非同期処理中(ApiでWait中)は応答待ちのActivityを終わらせてからHelperの後始末をする
			if( m_PaymentParentActivity != null && mHelper.IsAsyncInProgress() == true ){
				m_PaymentParentActivity.finishActivity(BILLING_REQUEST_CODE);
			}
			mHelper.dispose();
		}
	}

	public int GetState(){
		return m_State;
	}

	public boolean IsBillingCompleted(){
		return mIsBillingCompleted;
	}

	public int GetServiceState(){
		int ret = 0;
		// Checked in order: no helper (0), bind failed (-2), setup not done (-1), else ok (1). A
		// helper that bound but has not finished setup reports -1.
		if( mHelper == null ){
			ret = ServiceStateNotInit;
		}
		else if(mHelper.IsSuccessBindService() ==  false) {
		    ret = ServiceStateStartError;
		} else if( mHelper.IsSetupDone() == false ){
			ret = ServiceStateSetupError;
		} else {
			ret = ServiceStateOk;
		}
		Log("GetServiceState["+ret+"]");
		return ret;
	}

	//Unity疎通用

	public void Test1( String val ){
		// The Test methods only log the values they receive, so Unity can check that its calls
		// reach Java with each argument type.
		Log("Test1 : "+val);
	}

	public void Test2( Object[] vals ){
		// Casts the first element to String, so an empty array or a non-String first element
		// throws.
		Log("Test2 object[] : "+(String)vals[0]);
	}

	public void Test2( String[] vals ){
		Log("Test2 string[] : "+vals[0]);
	}

	public void Test3( Object v1, Object[] vals ){
		Log("Test3 Object : a1="+(String)v1+" a2.len="+vals.length);
	}

	public void Test3( String v1, String[] vals ){
		Log("Test3 String : a1="+v1+" a2.len="+vals.length);
	}
	
}
