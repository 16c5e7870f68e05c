/*
 * Hosts a WebView that posts a signed payment form to the card payment gateway and closes itself
 * when the page signals it is done. onCreate reads the order data and signature from intent extras
 * and configures the browser. It then POSTs the three gateway fields as a URL-encoded body. Three
 * signals end the screen: a console message containing "close", a page closing its window, or a
 * navigation to a URL starting with "mokmok".
 */
package es.zenravia.mokmok.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import es.zenravia.mokmok.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SermepaActivity extends Activity {

    private WebView browser;
    private int opId;
    private String description;
    private String order;
    private String signature;
    private String merchant_params;
    private String amount;
    private ImageView btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sermepa);

        btnClose = (ImageView) findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        description = getIntent().getStringExtra("description");
        order = getIntent().getStringExtra("order");
        signature = getIntent().getStringExtra("signature");
        merchant_params = getIntent().getStringExtra("params");
        // -1 is used when no operation id was passed.
        opId = getIntent().getIntExtra("opId", -1);
        // Removes every dot from the amount, so "12.50" becomes "1250".
        amount = getIntent().getStringExtra("amount").replace(".", "");

        browser = (WebView) findViewById(R.id.webview);
        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setAppCacheEnabled(true);
        browser.setClickable(true);
        browser.getSettings().setDomStorageEnabled(true);
        WebChromeClient webClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Any console message containing "close", anywhere in its text, ends the activity.
                if (consoleMessage.message().contains("close"))
                    onBackPressed();

                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onCloseWindow(WebView w) {
                onBackPressed();
            }
        };

        browser.setWebChromeClient(webClient);

        browser.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A page starting to load with this scheme prefix is treated as the return signal,
                // and the activity closes.
                if (url.startsWith("mokmok"))
                    onBackPressed();
            }
        });

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // These three fields make up the signed request. The gateway checks Ds_Signature against
        // Ds_MerchantParameters using the version named here.
        params.add(new BasicNameValuePair("Ds_SignatureVersion", "HMAC_SHA256_V1"));
        params.add(new BasicNameValuePair("Ds_MerchantParameters", merchant_params));
        params.add(new BasicNameValuePair("Ds_Signature", signature));
        Log.d("PARAMS", merchant_params);
        Log.d("SIGNATURE", signature);
        Log.d("ORDER",order);
        // postUrl takes the request body as raw bytes, so the fields are URL-encoded into a form
        // string first.
        String paramString = URLEncodedUtils.format(params, "UTF-8");
        browser.postUrl("https://sis.redsys.es/sis/realizarPago", paramString.getBytes());

    }

    /**
     * Back closes the screen at once instead of stepping back through the WebView's page history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


}
