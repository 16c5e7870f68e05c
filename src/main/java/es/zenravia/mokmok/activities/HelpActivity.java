/*
 * Shows a help page in a WebView and swaps it for an error view when loading fails while the
 * device is offline. The page is loaded only on the first onResume. firstLoad is saved with the
 * WebView's own state, so a recreated activity restores the page instead of fetching it again.
 * lastURL works as a flag: onReceivedError sets it, and onPageFinished shows the WebView only
 * while it is empty. Retry clears it and reloads the page.
 */
package es.zenravia.mokmok.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.utils.NetworkUtil;

import java.lang.reflect.InvocationTargetException;

public class HelpActivity extends BaseFragmentActivity {
	private WebView myWebView;
	private View viewError;
	private Button btnRetry;
	/**
	 * Stays true until onResume has started the first load, and is carried across recreation
	 * through the saved instance state.
	 */
	private boolean firstLoad = true;
	/**
	 * Holds a value only after an offline load error, which keeps the WebView hidden when that
	 * failed page finishes loading.
	 */
	private String lastURL = "";
		
	@Override
	public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_help);
        
        MMApplication.getInstance().setActivityPositionSelected(10);

		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.help_title));
        
        this.myWebView = (WebView)findViewById(R.id.webView);
        this.viewError = findViewById(R.id.viewError);
        this.btnRetry = (Button)findViewById(R.id.btnRetry);
        this.btnRetry.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
    			// Vaciamos "lastURL" para que la vista web se muestre al terminar la carga
    			String previousUrl = lastURL;
    			lastURL = ""; 
    			// After the reload starts, the error view is hidden. The WebView becomes visible
    			// again only when onPageFinished sees lastURL empty.
    			myWebView.reload();
    				viewError.setVisibility(View.GONE);
    				
    				startLoading();
			}
		});
        
        
        this.myWebView.getSettings().setJavaScriptEnabled(true);
        final Activity activity = this;
        
        this.myWebView.setWebChromeClient(new WebChromeClient() {
        	   @Override
        	   public void onProgressChanged(WebView view, int progress) {
        	     // The WebView's progress range of 0–100 is scaled to the activity's range of
        	     // 0–10000. For example, 50 becomes 5000.
        	     activity.setProgress(progress * 100);
        	   }
        });
        
        this.myWebView.setWebViewClient(new WebViewClient() {
        	@Override 
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		// Errors that happen while the network is connected are ignored, so the WebView
        		// stays visible.
        		if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
        			// Sin conexión: ocultamos la página y mostramos la vista de error
        			myWebView.setVisibility(View.GONE);
        			lastURL = failingUrl;
        			viewError.setVisibility(View.VISIBLE);
        		}
        	}
        	
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		// Si no estamos intentando hacer un Reintentar que haya fallado, mostramos la vista web
        		if (lastURL == "")
        			myWebView.setVisibility(View.VISIBLE);
        		
    			stopLoading();
            }
        });
        
        
        MMApplication.getInstance().sendGoogleAnalyticsTrack("Ayuda");
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState); 
	
		outState.putBoolean("firstLoad", this.firstLoad);
	
		myWebView.saveState(outState); 
	} 
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState); 
	
		this.firstLoad = savedInstanceState.getBoolean("firstLoad");
	
		myWebView.restoreState(savedInstanceState); 
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// After a restore, firstLoad is false, so the page is not loaded again and only onResume
		// is passed on to the WebView.
		if (firstLoad) {
			startLoading();
			myWebView.loadUrl("http://www.helpdesk.example/ayuda.html");
			firstLoad = false;			
		} else
			myWebView.onResume();
	} 
	
	
	 @Override
     public void onPause()
     {
         super.onPause();
         try
         {   
             // The WebView is paused directly, then the same method is invoked again by
             // reflection. Any reflection failure is silently ignored.
             myWebView.onPause();
             Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(myWebView, (Object[]) null);    
         }
         catch(ClassNotFoundException cnfe)
         {}
         catch(NoSuchMethodException nsme)
         {}
         catch(InvocationTargetException ite)
         {}
         catch(IllegalAccessException iae)
         {}
     }
	
	@Override
	public void onBackPressed() {
		// With history available but no connection, the WebView is hidden instead of navigating,
		// and the activity stays open.
		if(myWebView.canGoBack()) {
			if (NetworkUtil.isNetworkConnected(getApplicationContext()))
				myWebView.goBack();
			else
				myWebView.setVisibility(View.GONE);
		} else
			closeApp();
	}
	
	private void startLoading() {
	}
	
	private void stopLoading() {
	}
}
