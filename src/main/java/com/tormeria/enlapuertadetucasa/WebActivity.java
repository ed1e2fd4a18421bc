/*
 * Shows the web page named by the launching intent's data URI in a WebView, with a spinner while
 * it loads and a no-connection screen (logo, text and refresh button) when it fails. The inner
 * client drives the screen. A load error swaps in an inline data: page, and onPageFinished spots
 * its data: URL, shows the error screen and sets isEmpty. The next real page then clears the
 * history so back never returns to the blank page. Refresh reloads the original address from the
 * error screen, or the current page otherwise.
 */
package com.tormeria.enlapuertadetucasa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class WebActivity extends Activity implements OnClickListener{
	
	private WebView webView;
	private Animation spinnerAnimation;
	private View customSpinner;
	private View spinnerBg;
	/**
	 * Set while the blank error page is showing, so the next real page can drop that page from the
	 * back history.
	 */
	private boolean isEmpty;
	private ImageButton imageButtonRefresc;
	private TextView textNoConnection;
	private ImageView logo;
	private String originalUrl;
	

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		
		// Kept because after an error getUrl returns a data: URL, and the refresh button needs
		// this address to try again.
		originalUrl= getIntent().getDataString();
		imageButtonRefresc= (ImageButton) findViewById(R.id.imageButtonRefresc);
		imageButtonRefresc.setOnClickListener(this);
		logo= (ImageView) findViewById(R.id.logo);
		
		customSpinner = findViewById(R.id.spinner);
		spinnerBg = findViewById(R.id.customSpinnerBg);
		spinnerAnimation = AnimationUtils.loadAnimation(WebActivity.this, R.anim.spinner_animation);
		
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		
		// Client callbacks come on the main thread after onCreate returns, so textNoConnection,
		// looked up on the next line, is set before onPageStarted uses it.
		webView.loadUrl(originalUrl);
		textNoConnection= (TextView) findViewById(R.id.textNoConnection);
		 
	}
	
	@Override
	public void onBackPressed(){
		if(webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
	
	private class MyWebViewClient extends WebViewClient {
		
		

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			customSpinner.startAnimation(spinnerAnimation);
			customSpinner.setVisibility(View.VISIBLE);
			textNoConnection.setVisibility(View.INVISIBLE);
			logo.setVisibility(View.INVISIBLE);
			imageButtonRefresc.setVisibility(View.GONE);
			spinnerBg.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	webView.setVisibility(View.VISIBLE);
    		customSpinner.clearAnimation();
    		customSpinner.setVisibility(View.INVISIBLE);
    		spinnerBg.setVisibility(View.INVISIBLE);
    		
    		// A data: URL means this is the blank page loaded by onReceivedError, so the error
    		// screen takes the web view's place.
    		if(url.startsWith("data:")){
    			isEmpty= true;
    			webView.setVisibility(View.INVISIBLE);
        		textNoConnection.setVisibility(View.VISIBLE);
            	logo.setVisibility(View.VISIBLE);
            	imageButtonRefresc.setVisibility(View.VISIBLE);
            	// Clearing history here keeps back from stepping into the failed load.
            	webView.clearHistory();
    		}
    		else{
    			// This is the first real page after an error, so history is cleared again to stop
    			// the blank data page being a back step.
    			if(isEmpty){
            		webView.clearHistory();
            		isEmpty= false;
            	}
    			webView.setVisibility(View.VISIBLE);
    		}
    		
           	
        }
        
        /**
         * Each step is wrapped so that an exception from stopping or clearing cannot prevent the
         * inline data load that onPageFinished recognises as the error marker.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
              view.stopLoading();
            } catch (Exception e) {
            }
            
            try {
              view.clearView();
            } catch (Exception e) {
            }
            
            view.loadData(Uri.encode(""), "", "");
          }
		
	}

	@Override
	public void onClick(View v) {
		
		
		// On the error screen the current URL is the blank data page, so a reload would only show
		// it again; the original address is loaded instead.
		if(webView.getUrl().startsWith("data:"))
			webView.loadUrl(originalUrl);
		else
			webView.reload();
		
	}

}
