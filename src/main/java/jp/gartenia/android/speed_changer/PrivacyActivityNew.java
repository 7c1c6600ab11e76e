/*
 * Full-screen page that loads the URL from AppHelper.getSupportUrl into a WebView, with an arrow
 * button that closes it. The plain WebViewClient keeps link navigation inside the WebView instead
 * of passing it to a browser. A failure while setting up the load is caught, so the screen still
 * opens.
 */
package jp.gartenia.android.speed_changer;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.AppHelper;

import jp.gartenia.android.speed_changer_trial.R;

public class PrivacyActivityNew extends AppCompatActivity{
	public WebView webView ;
	public ImageButton backButton;
	
	private void onBackClicked(View view) {
		finish();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.hideSystemUi(getApplicationContext(), this);
		setContentView(R.layout.privacy_activity_new);
		webView= findViewById(R.id.webview);

		backButton = findViewById(R.id.arrow_back);
		backButton.setOnClickListener(v -> onBackClicked(v));
		
		try {
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(AppHelper.getSupportUrl());
		} catch(Exception e12) {
			e12.getStackTrace();
		}
    }

    @Override
    public void onResume() {
		super.onResume();
		
    }
    
}
