/*
 * Android activity that hosts a cocos2d-x GL view and gives native game code static entry points.
 * At startup it records the channel number, UI language code, Play services availability and a
 * device description, and it wraps SharedPreferences reads and writes. It also opens share and
 * browser intents and runs a Google Play in-app billing flow. onCreate must run before any static
 * method, because myHandler, sharedPrefs and s_instance are only set there. The billing calls
 * share static state (mHelper, strProductID, nNeedConsume, sRetMsg) and report outcomes as
 * caret-separated strings through JniHelperMT.SendInfo; query and consume requests are posted to
 * MyHandler and finish in the inventory and consume listeners.
 */
package com.renvevio.shuhanjap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * All state is static and per process, so the static entry points act on whichever activity
 * instance was created last.
 */
public class shuhanjap extends Cocos2dxActivity{
	
	// IAB:Helper object
    private static IabHelper mHelper = null;

    /**
     * Stays 0 if the meta-data is missing or its tail is not a number; a later onCreate that fails
     * to parse keeps the previous value.
     */
    private static int nMtChaNo = 0;
    private static int nLanguageCode = 0;
    /**
     * 1 only when Play services report SUCCESS, otherwise 0.
     */
    private static int nGooglePlayFlag = 0;
    /**
     * Underscore-joined device fields built in onCreate, or "cannotGet" if building it threw.
     */
    private static String strPhoneInfo = "";
    /**
     * SERIAL value alone, with the same character replacements as strPhoneInfo; empty if that
     * field was not reached.
     */
    private static String strSerialNo = "";
    /**
     * Context used by the static methods that start activities or build the billing helper; null
     * before the first onCreate.
     */
    private static shuhanjap s_instance = null;
    
     
	@Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.w("javalog", "start");

        // Set before anything else so the static methods have a context as soon as possible.
        s_instance = this;

        // Channel number from the "Mt_UseFlag" meta-data (first character skipped)
        try {
			// Example: a value of "C12" gives 12. A null metaData bundle, a missing key or a
			// non-numeric tail throws, and the catch leaves nMtChaNo unchanged.
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			String strUseFlag = appInfo.metaData.getString("Mt_UseFlag");
			nMtChaNo = Integer.parseInt(strUseFlag.substring(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
        Log.w("javalog","" + nMtChaNo);
        
        // language    0:default, 1:简体中文, 2:繁体中文, 3:日本语
        this.nLanguageCode = 0;
        // Only language and country are compared: ja gives 3, zh with TW gives 2, zh with CN gives
        // 1. zh with any other country (such as HK), like every other language, stays 0.
        Locale curLocale = getResources().getConfiguration().locale;
        String language = curLocale.getLanguage();
        if (Locale.JAPAN.getLanguage().equals(language)) {
        	this.nLanguageCode = 3;
        } else if (Locale.CHINESE.getLanguage().equals(language)) {
        	if (Locale.TRADITIONAL_CHINESE.getCountry().equals(curLocale.getCountry())) {
        		this.nLanguageCode = 2;
        	} else if (Locale.SIMPLIFIED_CHINESE.getCountry().equals(curLocale.getCountry())) {
        		this.nLanguageCode = 1;
        	}
        }
        
        // GooglePlay
        this.nGooglePlayFlag = 0;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS gives 0, including results the user could resolve by
        // updating Play services.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            this.nGooglePlayFlag = 0;
        } else {
            this.nGooglePlayFlag = 1;
        }
        
        // Every getter and setter below goes through this instance; before onCreate it is null and
        // those methods fall into their catch blocks.
        sharedPrefs = this.getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
        
        // Device info, fields joined with "_"
        this.strPhoneInfo = "";
        this.strSerialNo = "";
        try {
	        // In each Build field '_' becomes '-', ',' becomes '.' and '^' becomes '-', so '_'
	        // stays a clean field separator and '^' (the SendInfo separator) never appears.
	        // Example: "Pixel_7,a^b" becomes "Pixel-7.a-b". A null field throws on replace, and
	        // the catch then sets the whole string to "cannotGet".
	        String strInfoTemp = android.os.Build.PRODUCT.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += strInfoTemp;
        
	        strInfoTemp = android.os.Build.TAGS.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        // A fixed "1" fills the third position, so the field order is product, tags, 1, model,
	        // release, device, display, brand, board, fingerprint, id, manufacturer, user, serial.
	        this.strPhoneInfo += "_1";
	        
	        strInfoTemp = android.os.Build.MODEL.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.VERSION.RELEASE.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.DEVICE.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.DISPLAY.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.BRAND.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.BOARD.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.FINGERPRINT.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.ID.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.MANUFACTURER.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.USER.replace("_", "-").replace(",", ".").replace("^", "-");
	        this.strPhoneInfo += "_" + strInfoTemp;
	        
	        strInfoTemp = android.os.Build.SERIAL.replace("_", "-").replace(",", ".").replace("^", "-");
	        // The serial is stored twice: alone for getSerialNo and as the last field of
	        // strPhoneInfo.
	        this.strSerialNo = strInfoTemp;
	        this.strPhoneInfo += "_" + strInfoTemp;
        } catch (Exception ex) {
        	this.strPhoneInfo = "cannotGet";
        }
        
        // Keep the screen on
   		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   		
   		// In-App Payment Support Code For Google Play
   		nPayInited = 0;
   		// Billing state is reset on every onCreate, which drops any product ID left from an
   		// earlier instance; mHelper is static and is not reset here.
   		strProductID = "";
   		sRetMsg = "";
   		nNeedConsume = 0;
   		
   		// MYHANDLER
   		myHandler = new MyHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // Asks for RGB565 color with no alpha and a 16-bit depth buffer, in addition to the
        // stencil bits.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }
    
    static {
        // Runs in the static initializer, so the native library is loaded before the activity or
        // cocos2d-x calls any native method.
        System.loadLibrary("cocos2dcpp");
    }
    
    //------------------------------------------------------------------------
    // MYHANDLER
    //------------------------------------------------------------------------
    private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The handler is built in onCreate, so it runs on the main thread's looper. That means
			// messages 21 and 23 drive the billing helper from that thread whichever thread posted
			// them. Cases 0, 1 and 2 do nothing.
			switch(msg.what) {
			case 0:
				break;
			case 1:		// hide banner
				break;
			case 2:		// show banner
				break;
			case 21:	// asyncPaymentMT
				{
					// With no helper, a failure code and the product ID are reported, and the
					// product is cleared without any query.
					if (mHelper == null) {
				        Log.d("IAB", "asyncPaymentMT failed");
			            sRetMsg = "-1151";
			            sRetMsg += "^" + strProductID;
			            strProductID = "";
			            JniHelperMT.SendInfo(sRetMsg);
			            break;
				    }
					
					// nNeedConsume is 0 here (set by asyncPaymentMT), so mGotInventoryListener
					// only reports whether the product is owned.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
				break;
			case 23:	// consumePaymentMT
				{
					if (mHelper == null) {
			            // nNeedConsume is 1 or 2 here (set by consumePaymentMT), and the failure
			            // code differs between the two.
			            if (nNeedConsume == 2) {
			            	sRetMsg = "-1852";
			            } else {
				            sRetMsg = "-1751";
			            }
			            sRetMsg += "^" + strProductID;
			            strProductID = "";
			            JniHelperMT.SendInfo(sRetMsg);
			            break;
				    }
					
					// This uses the same inventory query as case 21; consumption is chosen later,
					// inside the listener, from nNeedConsume.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
				break;
			default:
				break;
			}
		}
    }
    
    /**
     * Null until onCreate; every static method that posts a message dereferences it.
     */
    static private MyHandler myHandler;
    
    //------------------------------------------------------------------------
    // Paint: initBannerStatic
    //------------------------------------------------------------------------
    static private int nAdInited = 0;
    static public void initBannerStatic() {
    	Log.w("javalog","initBannerStatic0");
    	
    	
    	// nAdInited is never changed in this class, so it stays 0: this posts message 0, and the
    	// hide and show guards below post nothing.
    	if (nAdInited != 1) {
    		
        	Message message = myHandler.obtainMessage();
        	message.what = 0;
        	myHandler.sendMessage(message);
        	
        	Log.w("javalog","initBannerStatic1");
    	}
    }

    //------------------------------------------------------------------------
    // Paint: hideBannerStatic
    //------------------------------------------------------------------------
    static public void hideBannerStatic() {
    	Log.w("javalog","hideBannerStatic1");
    	
    	if (nAdInited != 0) {
    		Message message = myHandler.obtainMessage();
            message.what = 1;
            myHandler.sendMessage(message);
    	}
    }
    
    //------------------------------------------------------------------------
    // Paint: showBannerStatic
    //------------------------------------------------------------------------
    static public void showBannerStatic() {
    	Log.w("javalog","showBannerStatic2");
    	
    	if (nAdInited != 0) {
    		Message message = myHandler.obtainMessage();
            message.what = 2;
            myHandler.sendMessage(message);
    	}
    }

    //------------------------------------------------------------------------
    // Paint: getChaNo
    //------------------------------------------------------------------------
    static public int getChaNo() {
    	// These getters return values fixed during onCreate; called before that, they return the
    	// initial 0 or empty string.
    	Log.w("javalog","getChaNo:" + nMtChaNo);
    	return nMtChaNo;
    }
    
    //------------------------------------------------------------------------
    // Paint: getLanguageCode
    //------------------------------------------------------------------------
    static public int getLanguageCode() {
    	Log.w("javalog","getLanguageCode:" + nLanguageCode);
    	return nLanguageCode;
    }
    
    //------------------------------------------------------------------------
    // Paint: getGooglePlayFlag
    //------------------------------------------------------------------------
    static public int getGooglePlayFlag() {
    	Log.w("javalog","getGooglePlayFlag:" + nGooglePlayFlag);
    	return nGooglePlayFlag;
    }
    
    //------------------------------------------------------------------------
    // Paint: getPhoneInfo
    //------------------------------------------------------------------------
    static public String getPhoneInfo() {
    	Log.w("javalog","phoneInfo:" + strPhoneInfo);
    	return strPhoneInfo;
    }
    
    //------------------------------------------------------------------------
    // Paint: getSerialNo
    //------------------------------------------------------------------------
    static public String getSerialNo() {
    	Log.w("javalog","SerialNo:" + strSerialNo);
		return strSerialNo;
	}
    
    //------------------------------------------------------------------------
    // Paint: shareToSNS
    //------------------------------------------------------------------------
    static public void shareToSNS(String sMsg) {
    	// The subject and chooser title are a fixed Chinese word for "share". The chooser is
    	// started from s_instance, so calling this before any onCreate throws a
    	// NullPointerException.
    	Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        intent.putExtra(Intent.EXTRA_TEXT, sMsg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        s_instance.startActivity(Intent.createChooser(intent, "分享"));
    }
    
    //------------------------------------------------------------------------
    // In-App Payment Support Code For Google Play
    //------------------------------------------------------------------------
    
    private static int nPayInited;      // 1: setup finished
    /**
     * Only one product is tracked at a time: each request overwrites it, and report paths clear it
     * after appending it to the message.
     */
    private static String strProductID; // current payment
    /**
     * Built as status^field^field..., with the product ID usually second. Each sender overwrites
     * it before passing it to SendInfo.
     */
    private static String sRetMsg;      // return msg
    private static int nNeedConsume;    // need to do consumption: 0:nothing; 1:now; 2:behind
    
    // ====>> Callback Consume-finished
    // Callback for when a consumption is finished
    static private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reached only after consumeAsync from the inventory listener, so nNeedConsume is 1 or 2
        // and chooses the code family for every branch.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("IAB", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            
            // The helper was disposed while consumption ran: a failure code with the product ID is
            // reported and nothing is consumed.
            if (mHelper == null) {
            	// mHelper has been destroyed
            	if (nNeedConsume == 1) {
            		sRetMsg = "-1755";
            	} else {
            		sRetMsg = "-1855";
            	}
            	sRetMsg += "^" + strProductID;
                strProductID = "";
                JniHelperMT.SendInfo(sRetMsg);
                
                return;
            }

            if (result.isSuccess()) {
                Log.d("IAB", "成功消费.");
                if (nNeedConsume == 1) {
            		sRetMsg = "1701";
            	} else {
            		sRetMsg = "1801";
            	}
            	sRetMsg += "^" + strProductID;
            	// Example: with nNeedConsume 1 and product "gem100", the message is "1701^gem100^"
            	// followed by payload, order ID and original JSON.
            	sRetMsg += "^" + purchase.getDeveloperPayload();
            	sRetMsg += "^" + purchase.getOrderId();
            	sRetMsg += "^" + purchase.getOriginalJson();
                strProductID = "";
                JniHelperMT.SendInfo(sRetMsg);
            }
            else {
                Log.d("IAB", "Error while consuming: " + result);
                if (nNeedConsume == 1) {
            		sRetMsg = "-1756";
            	} else {
            		sRetMsg = "-1856";
            	}
            	sRetMsg += "^" + strProductID;
            	// Failure messages append the IabResult's string form instead of purchase data.
            	sRetMsg += "^" + result;
                strProductID = "";
                JniHelperMT.SendInfo(sRetMsg);
            }
            Log.d("IAB", "End consumption flow.");
        }
    };
    // ====<< Callback Consume-finished
    
    static private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Shared by the query request (nNeedConsume 0) and the consume request (1 or 2), so every
        // branch picks its code from nNeedConsume.
        public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
            Log.d("IAB", "購入済みアイテムの取得完了");
            
            if (mHelper == null) {
            	if (nNeedConsume == 0) {
            		sRetMsg = "-1152";
            	} else if (nNeedConsume == 2) {
            		sRetMsg = "-1852";
            	} else {
            		sRetMsg = "-1752";
            	}
            	sRetMsg += "^" + strProductID;
            	strProductID = "";
            	JniHelperMT.SendInfo(sRetMsg);
            	return;
            }
            
            // A failed inventory query reports the product ID and the IabResult text, with a code
            // chosen by nNeedConsume.
            if (result.isFailure()) {
            	Log.d("IAB", "購入済みアイテムの取得失敗");
            	if (nNeedConsume == 0) {
            		sRetMsg = "-1153";
            	} else if (nNeedConsume == 2) {
            		sRetMsg = "-1853";
            	} else {
            		sRetMsg = "-1753";
            	}
            	sRetMsg += "^" + strProductID;
            	sRetMsg += "^" + result;
            	strProductID = "";
            	JniHelperMT.SendInfo(sRetMsg);
            	
            	return;
            }
            else {
            	Log.d("IAB", "購入済みアイテムの取得成功");
                // Looks up only the tracked product; null means the inventory holds no owned
                // purchase for it.
                Purchase DIAMOND = inventory.getPurchase(strProductID);
                
                if (DIAMOND != null && verifyDeveloperPayload(DIAMOND)){
                	if (nNeedConsume == 1) { // Consume: NOW
                		Log.d("IAB", "存在已购入商品，开始消费(前)。");
                		// The result message comes later from mConsumeFinishedListener, which
                		// still needs strProductID and nNeedConsume, so neither is cleared on this
                		// path.
                		mHelper.consumeAsync(inventory.getPurchase(strProductID), mConsumeFinishedListener);  
            		} else if (nNeedConsume == 2) { // Consume: Behind
            			Log.d("IAB", "存在已购入商品，开始消费（后）。");
            			mHelper.consumeAsync(inventory.getPurchase(strProductID), mConsumeFinishedListener);
            		} else { // NO Consume
            			Log.d("IAB", "存在已购入商品，不消费。");
            			// For a report-only query of an owned product, the message carries the
            			// same purchase fields as a successful purchase, under its own code.
            			sRetMsg = "1101";
            			sRetMsg += "^" + strProductID;
                    	sRetMsg += "^" + DIAMOND.getDeveloperPayload();
                    	sRetMsg += "^" + DIAMOND.getOrderId();
                    	sRetMsg += "^" + DIAMOND.getOriginalJson();
                    	
                    	Log.d("IAB", sRetMsg);
                    	strProductID = "";
                    	JniHelperMT.SendInfo(sRetMsg);
            		}
                }
                else {
                	// A product that is not owned is reported as a normal status rather than a
                	// failure, with a code chosen by nNeedConsume.
                	if (nNeedConsume == 1) {
                		Log.d("IAB", "未购入商品，无法消费");
                		sRetMsg = "1702";
                		sRetMsg += "^" + strProductID;
                		strProductID = "";
                        JniHelperMT.SendInfo(sRetMsg);
                	} else if (nNeedConsume == 2) {
                		Log.d("IAB", "未购入商品，无法消费（后）");
                		sRetMsg = "1802";
                		sRetMsg += "^" + strProductID;
                		strProductID = "";
                        JniHelperMT.SendInfo(sRetMsg);
                	} else {
                		Log.d("IAB", "未购入商品。");
                        sRetMsg = "1102";
                        sRetMsg += "^" + strProductID;
                        strProductID = "";
                        JniHelperMT.SendInfo(sRetMsg);
                	}
                }
            }
        }
    };

    // ====>> Callback Purchase-finished
    // Callback for when a purchase is finished
    static private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("IAB", "購入完了 result:" + result + ", purchase: " + purchase);
            
            // The helper was disposed before the purchase result arrived: a failure code with the
            // product ID is reported.
            if (mHelper == null) {
            	// -1254: mHelper has been stopped
            	sRetMsg = "-1254";
            	sRetMsg += "^" + strProductID;
            	strProductID = "";
            	JniHelperMT.SendInfo(sRetMsg);
            	
            	return;
            }
            
            if (result.isFailure()) {
            	Log.d("IAB", "購入失敗");
            	
            	// Only a user cancel gets its own code; every other failure response becomes one
            	// shared code. Both append the product ID and the IabResult text.
            	switch (result.getResponse()) {
            	case IabHelper.IABHELPER_USER_CANCELLED: // User pressed back or canceled a dialog.
            		sRetMsg = "1202";
            		break;
            	default: // Others
            		sRetMsg = "-1255";
            		break;
            	}
            	
            	sRetMsg += "^" + strProductID;
            	sRetMsg += "^" + result;
            	strProductID = "";
            	JniHelperMT.SendInfo(sRetMsg);
            	
            	return;
            }
            else {
            	Log.d("IAB", "購入成功");
            	
            	// A report is sent only when the purchased SKU equals the tracked product;
            	// otherwise no message is sent and strProductID keeps its value.
            	if (purchase.getSku().equals(strProductID)) {
            		Log.d("IAB", "あなたの商品：" + strProductID + "を購入しました。");
            		Log.d("IAB", "orderIdは：" + purchase.getOrderId());
            		Log.d("IAB", "INAPP_PURCHASE_DATAのJSONは：" + purchase.getOriginalJson());
            		
            		sRetMsg = "1201";
            		sRetMsg += "^" + strProductID;
            		sRetMsg += "^" + purchase.getDeveloperPayload();
            		sRetMsg += "^" + purchase.getOrderId();
            		sRetMsg += "^" + purchase.getOriginalJson();
            		Log.d("IAB", sRetMsg);
                    strProductID = "";
                    JniHelperMT.SendInfo(sRetMsg);
            	}
            }
        }
    };
    // ====<< Callback Purchase-finished
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // The helper gets the activity result first. The activity's normal handling runs only when
        // there is no helper or the helper does not claim the request.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After a successful setup, a repeat call reports success at once and reuses the helper.
     * Otherwise a new helper replaces mHelper, and the outcome arrives later in the setup
     * listener.
     */
    static public void setupPaymentMT(String sMsg) {
    	// Resets the consume mode so that a pending consume request does not carry over into later
    	// queries.
    	nNeedConsume = 0;
    	
    	if (nPayInited == 1) {
    		sRetMsg = "1001";
        	sRetMsg += "^" + "payment_setup_success_1";
            JniHelperMT.SendInfo(sRetMsg);
    	} else {
    		// sMsg carries the base64 encoded public key
    		String base64EncodedPublicKey = sMsg;
    		
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(s_instance, base64EncodedPublicKey);
            
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
               public void onIabSetupFinished(IabResult result) {
                    Log.d("IAB", "setup finished！");

                    // A failed setup leaves nPayInited at 0, so the next call builds a new helper
                    // and retries.
                    if (!result.isSuccess()) {
                    	Log.d("IAB", "setup failed！");
                        sRetMsg = "-1051";
                    	sRetMsg += "^" + "payment_setup_failed_1";
                    	sRetMsg += "^" + result;
                        JniHelperMT.SendInfo(sRetMsg);
                        
                        return;
                    }
                    
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) {
                    	sRetMsg = "-1052";
                    	sRetMsg += "^" + "payment_setup_failed_2";
                    	JniHelperMT.SendInfo(sRetMsg);

                    	return;
                    }

                    // IAB is fully set up.
                    Log.d("IAB", "setup successed!");
                    // Marks setup as done so later setupPaymentMT calls take the immediate-success
                    // branch.
                    nPayInited = 1;
                    sRetMsg = "1002";
                	sRetMsg += "^" + "payment_setup_success_2";
                    JniHelperMT.SendInfo(sRetMsg);
                }
            });
    	}
    }
    
    @SuppressWarnings("deprecation")
	static public void asyncPaymentMT(String sProductID) {
    	// The product and nNeedConsume 0 are stored before posting, so the inventory listener
    	// takes its report-only branch.
    	strProductID = sProductID;
    	nNeedConsume = 0;
    	
    	Log.d("IAB", "asyncPaymentMT:" + sProductID);
    	
    	Message message = myHandler.obtainMessage();
        message.what = 21;
        myHandler.sendMessage(message);
    }
    
    @SuppressWarnings("deprecation")
	static public void buyPaymentMT(String sProductID, int nRequestCode, String sPayload) {
    	// Unlike the query and consume requests, this runs on the caller's thread rather than
    	// through MyHandler.
    	strProductID = sProductID;
    	nNeedConsume = 0;
    	
    	Log.d("IAB", "sProductID:" + sProductID);
    	Log.d("IAB", "nRequestCode:" + nRequestCode);
    	Log.d("IAB", "sPayload:" + sPayload);
    	
    	if (mHelper == null) {
        	sRetMsg = "-1251";
        	sRetMsg += "^" + strProductID;
        	strProductID = "";
        	JniHelperMT.SendInfo(sRetMsg);
        	
        	return;
        }
    	
    	// The helper must report subscription support; otherwise a failure is reported before any
    	// purchase flow starts.
    	if (!mHelper.subscriptionsSupported()) {
            Log.d("IAB", "あなたの端末ではサブスクリプション購入はできません。");
            sRetMsg = "-1252";
        	sRetMsg += "^" + strProductID;
        	strProductID = "";
        	JniHelperMT.SendInfo(sRetMsg);
        	
        	return;
        }
    	
    	Log.d("IAB", "購入処理を開始");
        
    	try {
        	// The purchase result returns through onActivityResult into mPurchaseFinishedListener.
        	// An IllegalStateException thrown here is reported at once with its own code.
        	mHelper.launchPurchaseFlow(s_instance, strProductID, nRequestCode, mPurchaseFinishedListener, sPayload);
        } catch (IllegalStateException e) {
        	Log.d("IAB", "例外：購入処理中です。");
        	
        	sRetMsg = "-1253";
        	sRetMsg += "^" + strProductID;
        	strProductID = "";
        	JniHelperMT.SendInfo(sRetMsg);
        	
        	return;
        }
    }
    
    static public void consumePaymentMT(String sProductID, int nBAFlag) {
    	strProductID = sProductID;
    	// Example: nBAFlag 1 gives nNeedConsume 2; any other value, including 0, gives 1.
    	if (nBAFlag == 1) {
    		nNeedConsume = 2; // behind
    	} else {
    		nNeedConsume = 1; // now
    	}
    	
    	Message message = myHandler.obtainMessage();
        message.what = 23;
        myHandler.sendMessage(message);
    }
    
    /** Developer payload check; every purchase is accepted. */
    static private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }
    
    /**
     * Public and set in onCreate; the key-value methods below throw into their catch blocks while
     * it is null.
     */
    public static SharedPreferences sharedPrefs = null;
    
    
    /**
     * Any exception yields defValue, whether a NullPointerException before onCreate or a
     * ClassCastException when the key holds a different type.
     */
    static public String getStringForKeyMT(String key, String defValue) {
    	String ret = null;
    	try {
    		ret = sharedPrefs.getString(key, defValue);
    		Log.w("javalog", "getStringForKeyMT:" + ret);
    		
    	} catch (Exception e) {
    		ret = defValue;
    	}
    	return ret;
    }
    
    /**
     * Returns 0 on success, -1 when commit reports a failed write, and -2 on any exception; commit
     * writes synchronously on the calling thread.
     */
    static public int setStringForKeyMT(String key, String value) {
    	int nRet = 0;
    	try {
    		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    		prefsEditor.putString(key, value);
    		boolean bRet = prefsEditor.commit();
    		if (bRet == false) {
    			nRet = -1;
    		}
    		Log.w("javalog", "setStringForKeyMT:" + value);
    		
    	} catch (Exception e) {
    		nRet = -2;
    	}
    	
    	return nRet;
    }
    
    /**
     * A key stored as another type throws ClassCastException, and the catch returns defValue.
     */
    static public int getIntegerForKeyMT(String key, int defValue) {
    	int ret = 0;
    	try {
    		ret = sharedPrefs.getInt(key, defValue);
    		Log.w("javalog", "getIntegerForKeyMT:" + ret);
    		
    	} catch (Exception e) {
    		ret = defValue;
    	}
    	return ret;
    }
    
    /**
     * Same return codes as setStringForKeyMT: 0, -1 or -2.
     */
    static public int setIntegerForKeyMT(String key, int value) {
    	int nRet = 0;
    	try {
    		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    		prefsEditor.putInt(key, value);
    		boolean bRet = prefsEditor.commit();
    		if (bRet == false) {
    			nRet = -1;
    		}
    		Log.w("javalog", "setIntegerForKeyMT:" + value);
    		
    	} catch (Exception e) {
    		nRet = -2;
    	}
    	
    	return nRet;
    }
    
    static public boolean getBoolForKeyMT(String key, boolean defValue) {
    	boolean ret = false;
    	try {
    		ret = sharedPrefs.getBoolean(key, defValue);
    		Log.w("javalog", "getBoolForKeyMT:" + ret);
    		
    	} catch (Exception e) {
    		ret = defValue;
    	}
    	return ret;
    }
    
    static public int setBoolForKeyMT(String key, boolean value) {
    	int nRet = 0;
    	try {
    		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    		prefsEditor.putBoolean(key, value);
    		boolean bRet = prefsEditor.commit();
    		if (bRet == false) {
    			nRet = -1;
    		}
    		Log.w("javalog", "setBoolForKeyMT:" + value);
    		
    	} catch (Exception e) {
    		nRet = -2;
    	}
    	
    	return nRet;
    }
    
    /**
     * Values are stored as float, so precision is lost: 0.1 comes back as about 0.10000000149, and
     * doubles beyond float range read back as infinity.
     */
    static public double getDoubleForKeyMT(String key, double defValue) {
    	double ret = 0;
    	try {
    		ret = sharedPrefs.getFloat(key, (float)defValue);
    		Log.w("javalog", "getDoubleForKeyMT:" + ret);
    		
    	} catch (Exception e) {
    		ret = defValue;
    	}
    	return ret;
    }
    
    /**
     * The double is narrowed to float before storing, and reading it back widens it again.
     */
    static public int setDoubleForKeyMT(String key, double value) {
    	int nRet = 0;
    	try {
    		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    		prefsEditor.putFloat(key, (float)value);
    		boolean bRet = prefsEditor.commit();
    		if (bRet == false) {
    			nRet = -1;
    		}
    		Log.w("javalog", "setDoubleForKeyMT:" + value);
    		
    	} catch (Exception e) {
    		nRet = -2;
    	}
    	
    	return nRet;
    }
    
    /**
     * Removes every key in the shared preferences file, including keys written by other code that
     * uses the same file name.
     */
    static public int clearAllKeyMT() {
    	int nRet = 0;
    	try {
    		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    		prefsEditor.clear();
    		boolean bRet = prefsEditor.commit();
    		if (bRet == false) {
    			nRet = -1;
    		}
    		Log.w("javalog", "clearAllKeyMT");
    		
    	} catch (Exception e) {
    		nRet = -2;
    	}
    	
    	return nRet;
    }
    
    /**
     * Uri.parse does not check the string. If no app handles the resulting intent, startActivity
     * throws ActivityNotFoundException, which is not caught here.
     */
    static public void openUrlMT(String url) {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	Uri uri = Uri.parse(url);
    	intent.setData(uri);
    	s_instance.startActivity(intent);
    }
}
