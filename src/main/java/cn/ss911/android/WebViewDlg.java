/*
 * Shows a URL in an overlay inflated from the ss_webviewdlg layout and lets its close button
 * remove it. showDlg posts all view work to the UI thread: it wires the WebView clients, starts
 * the load, adds the overlay to the activity's root view, and then binds the close button to
 * remove that overlay and destroy its WebView. No tag or field records the overlay, so each call
 * adds a separate one that only its own close button removes.
 */
package cn.ss911.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

public class WebViewDlg {
	
	
	public static void showDlg(final String url) {
		
		final Activity activity = MainActivity.mSelf;

		activity.runOnUiThread(new Runnable() {
			@SuppressLint("SetJavaScriptEnabled") 
			public void run() {
				LayoutInflater lfi = LayoutInflater.from(activity);
				final View webViewDlg = lfi.inflate(R.layout.ss_webviewdlg, null);
				final WebView webView = (WebView) webViewDlg.findViewById(R.id.ss_webview);
				ImageButton closeButton = (ImageButton) webViewDlg.findViewById(R.id.ss_web_close_btn);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// A load error only shows a short toast; the dialog stays open.
						Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onPageFinished(WebView view, String _url) {
						Log.d("--", "onPageFinished... url:" + _url);
						super.onPageFinished(view, _url);
					}
				});

				webView.setWebChromeClient(new WebChromeClient() {
					
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						webView.requestFocus();
						super.onProgressChanged(view, newProgress);
					}
				});
				webView.loadUrl(url);
				final ViewGroup rootView = (ViewGroup) activity.findViewById(
						android.R.id.content).getRootView();
				rootView.addView(webViewDlg, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The listener captures this call's rootView, webViewDlg and webView, so
						// it closes only the overlay it was created with.
						rootView.removeView(webViewDlg);
						webView.destroy();
					}
				});
			}
		});

	}

}
