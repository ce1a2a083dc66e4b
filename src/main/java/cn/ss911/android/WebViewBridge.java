/*
 * Shows a URL in a full-window overlay above the game and reports each loaded page's title to a
 * Lua function. openWebView records the button caption and posts showWebView to the UI thread.
 * showWebView builds a vertical layout with a title bar (close button and title) above a WebView
 * and a centred spinner, tags it with TAG, and adds it to the activity's root view. When a page
 * finishes, the client injects a script that passes document.title back through the HtmlViewer
 * interface, which forwards it on the GL thread as {"cmd":"WebViewCallBack","obj":title}. The
 * close button and closeWebView both go through removeWebView, which finds the overlay by TAG,
 * detaches it and destroys its WebView.
 */
package cn.ss911.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewBridge {

	public static final String TAG = "tag_web_layout";
	/**
	 * Caption for the close button; showWebView reads it when it builds the title bar.
	 */
	private static String buttonName = "返回";

	public static void openWebView(final int listener, final String url, final String title,
			final String btnName) {
		Log.d("--", "openview: " + url);
		// Stored in a static field rather than passed along; showWebView reads it only when the
		// posted task runs.
		buttonName = btnName;
		final MainActivity activity = (MainActivity) MainActivity
				.getContext();
		// The views must be created on the UI thread, while openWebView may be called from any
		// thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				showWebView(activity, listener, url, title);
			}
		});
	}

	public static void closeWebView() {
		removeWebView();
	}

	private static void showWebView(final MainActivity activity,
			final int listener, final String url, String title) {
		
		LinearLayout lay = new LinearLayout(activity);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setBackgroundColor(android.graphics.Color.BLACK);
		
		FrameLayout titleLay = new FrameLayout(activity);
		lay.addView(titleLay, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		Button closeBtn = new Button(activity);
		closeBtn.setText(buttonName);
		closeBtn.setTextSize(21.0f);
		closeBtn.setTextColor(android.graphics.Color.parseColor("#1D50D5"));
		// Setting alpha to 0 hides the button's background, leaving only the coloured caption.
		closeBtn.getBackground().setAlpha(0);
		FrameLayout.LayoutParams btnLP = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnLP.leftMargin = convertDipToPix(activity, 8);
		btnLP.topMargin = btnLP.bottomMargin = convertDipToPix(activity, 4);
		closeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							removeWebView();
					}
				});
		titleLay.addView(closeBtn, btnLP);
		TextView viewTitle = new TextView(activity);
		viewTitle.setTextSize(24);
		// Titles longer than 10 characters are cut to their first 9 plus "...". For example, a
		// 12-character title shows 9 characters and the dots, while a title of exactly 10
		// characters shows whole.
		if (title.length() > 10) {
			viewTitle.setText(title.substring(0, 9) + "...");
		} else {			
			viewTitle.setText(title);
		}
		viewTitle.setTextColor(Color.WHITE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		titleLay.addView(viewTitle,lp);

		// removeWebView finds the overlay through this tag.
		lay.setTag(TAG);
		final WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setSavePassword(false);
		// The page shown now, set as each page starts loading.
		final AtomicReference<String> shownUrl = new AtomicReference<String>(url);
		// The page can call these methods as "HtmlViewer"; they run on a WebView thread, so
		// onPageLoad hops to the GL thread before calling Lua. Lua is called only while the page
		// shown is of the origin that was opened, not after a link to another site.
		webView.addJavascriptInterface(new WebJSInterfaceListener() {

			@JavascriptInterface
			@Override
			public void onPageLoad(final String title) {
				Log.d("--", "title:" + title);
				if (!origin(url).equalsIgnoreCase(origin(shownUrl.get()))) {
					return;
				}
				activity.runOnGLThread(new Runnable() {
					public void run() {
						JSONObject jObj = new JSONObject();
						try {
							jObj.put("cmd", "WebViewCallBack");
							jObj.put("obj", title);
							Cocos2dxLuaJavaBridge
									.callLuaFunctionWithString(listener,
											jObj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			@JavascriptInterface
			@Override
			public void scriptResult(final String result) {
			}

			@JavascriptInterface
			@Override
			public void showHtml(String html) {
				Log.d("html", html);
			}

		}, "HtmlViewer");
		webView.loadUrl(url);


		LinearLayout.LayoutParams contentLP = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		RelativeLayout rl = new RelativeLayout(activity);
		lay.addView(rl, contentLP);
		RelativeLayout.LayoutParams reContentLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rl.addView(webView, reContentLP);
		final ProgressBar pb = new ProgressBar(activity);
		pb.setIndeterminate(true);
		RelativeLayout.LayoutParams pbLP = new RelativeLayout.LayoutParams(
				 ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
		pbLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(pb, pbLP);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this same WebView and default handling is refused, so
				// navigation stays inside the overlay.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String _url, Bitmap favicon) {
				// javascript: loads are skipped so that shownUrl keeps the last real page for the
				// origin check.
				if (!_url.startsWith("javascript:")) {
					shownUrl.set(_url);
				}
				super.onPageStarted(view, _url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(activity, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPageFinished(WebView view, final String _url) {
				Log.d("--", "onPageFinished... url:" + _url);
				// The spinner is hidden when the first load finishes and is not shown again for
				// later pages.
				pb.setVisibility(View.GONE);
				// report the page title back to Lua once a real page has loaded
				if (!_url.startsWith("javascript:")) {
					view.loadUrl("javascript:HtmlViewer.onPageLoad(document.title)");
				}
				super.onPageFinished(view, _url);
			}
		});		

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Focus is requested on every progress update, so input goes to the page.
				webView.requestFocus();
				super.onProgressChanged(view, newProgress);
			}
		});
		

		ViewGroup rootView = (ViewGroup) activity
				.findViewById(android.R.id.content).getRootView();
		// The overlay is added to the window's root view, so it covers the whole window, game view
		// included.
		rootView.addView(lay, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private static void removeWebView() {
		final MainActivity activity = (MainActivity) MainActivity
				.getContext();
		// Posted to the UI thread because closeWebView may be called from another thread. Nothing
		// happens if no tagged overlay is attached.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup rootView = (ViewGroup) activity.findViewById(
						android.R.id.content).getRootView();
				ViewGroup self = (ViewGroup) rootView.findViewWithTag(TAG);
				if (self != null) {
					rootView.removeView(self);
					// Child 1 of the overlay is the RelativeLayout built in showWebView, and its
					// child 0 is the WebView. The order of the addView calls there must stay as it
					// is for this lookup to reach the WebView.
					self.destroyDrawingCache();
					((WebView) ((ViewGroup) self.getChildAt(1)).getChildAt(0)).destroy();
					activity.focus();
				}
			}
		});
	}

	/** Scheme, host and port of url. */
	private static String origin(String url) {
		Uri uri = Uri.parse(url);
		return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
	}

	private static int convertDipToPix(Context context, int dip) {
		float d = context.getResources().getDisplayMetrics().density;
		// The product is truncated to an int: 8 dip at density 2.0 is 16 px, and 3 dip at density
		// 1.5 is 4 px.
		return (int) (dip * d);
	}

	/**
	 * Methods that the page's script reaches through the HtmlViewer object; the WebView calls them
	 * off the UI thread.
	 */
	public interface WebJSInterfaceListener {
		void showHtml(String html);

		void scriptResult(String result);

		void onPageLoad(String title);
	}
}
