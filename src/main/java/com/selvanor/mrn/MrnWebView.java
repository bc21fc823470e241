package com.selvanor.mrn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selvanor.age.WebViewBridge;
import com.selvanor.mrn.utils.CryptString;
import com.selvanor.mrn.utils.MrnUtils;
import com.selvanor.mrn.utils.OwnerInfo;

public class MrnWebView extends Activity {
	private final static boolean D = true;
	private final static String OFFER_WALL_URL = "https://offers.example/service/install/ow/";
	private WebView mWebView;
	private String appKey;
	private String secret;
	private String installKey;
	
	// 0: offerwall, 1: interstitial
	private int adType = 1;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp=getSharedPreferences("mrn_preferences",
        		Activity.MODE_PRIVATE);
		appKey=sp.getString("p_app_key", null);
		secret=sp.getString("p_secret", null);
		installKey=sp.getString("p_install_key", null);
		boolean useVirtualNumber = sp.getBoolean("p_use_virtual_number", true);
		
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mWebView=new WebView(this);
		mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setUseWideViewPort(true);
		
		WebViewBridge webViewBridge = new WebViewBridge(this, mWebView, appKey);
		webViewBridge.setUseVirtualNumber(useVirtualNumber);
		
		// set the sender name from the device owner
		OwnerInfo ownerInfo = new OwnerInfo(this);
		webViewBridge.setSenderName(ownerInfo.getName());
        mWebView.addJavascriptInterface(webViewBridge,"agesdk");
        
		setContentView(mWebView);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String clickURL){
				boolean rtn=true;
				Uri uri=Uri.parse(clickURL);
				
				if (uri.getSchemeSpecificPart().startsWith("//play.google.com")) {
					String id=uri.getQueryParameter("id");
					if (id!=null && id.length()!=0) {
						if (D) Log.d("Hook","Launching Android Market: market://details?id="+id);
						Intent marketIntent=new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id="+id));
						marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(marketIntent);
					}
					else {
						rtn=super.shouldOverrideUrlLoading(view, clickURL);
					}
				}
				else if (clickURL.startsWith("market://")) {
					if (D) Log.d("Hook","Launching Android Market: "+clickURL);
					Intent marketIntent=new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(uri);
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(marketIntent);
				}
				else if (clickURL.startsWith("http") && !Uri.parse(OFFER_WALL_URL).getHost().equalsIgnoreCase(uri.getHost())) {
					// other sites open in the browser, out of reach of the agesdk bridge
					Intent browserIntent=new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(uri);
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(browserIntent);
				}
				else {
					rtn=super.shouldOverrideUrlLoading(view, clickURL);
				}
				return rtn;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
			@Override 
			public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
				String offerWallHost=Uri.parse(OFFER_WALL_URL).getHost();
				if (host==null || offerWallHost==null || !host.equalsIgnoreCase(offerWallHost)) {
					if (D) Log.d("Hook","on Received Http Auth Request from unknown host: " + host);
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
					return;
				}
				if (D) Log.d("Hook","on Received Http Auth Request: appKey: " + appKey);
				handler.proceed(appKey,secret);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (D) Log.d("Hook","Unable to load page, errorcode="+errorCode+", desc="+description);
	        }
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged (WebView view, int newProgress) {
				setProgress(newProgress * 100);
			}
		});
		
		// determine the ad type
		adType = getIntent().getIntExtra("ad_type", 0);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		switch (adType) {
		case 1:
			loadInterstitial();
			break;
		case 0:
		default:
			loadOfferWall();
			break;
		}
	}
	
	private void loadOfferWall() {
		if (D) Log.d("Hook","WebView is resumed: reload offerwall");
		installKey=getSharedPreferences("mrn_preferences",
				Activity.MODE_PRIVATE).getString("p_install_key", null);
		Location coordinates=MrnUtils.getLastKnownLocation(this);
		String geoLoc=coordinates!=null?(coordinates.getLatitude()+","+coordinates.getLongitude()):"";
		
		String queryString="installKey="+installKey+"&location="+geoLoc;
		try {
			CryptString c=new CryptString(appKey);
			String url=OFFER_WALL_URL+c.encryptBase64(queryString)+"?fr=0&size=10";
			mWebView.loadUrl(url);
			if (D) Log.d("Hook",url);
		} catch (Exception e) {
			Log.e("Hook", e.getMessage());
		}
	}
	
	private void loadInterstitial() {
		mWebView.loadUrl("file:///android_asset/Invite.html");
	}
}
