/*
 * Gates the app behind a privacy consent screen stored in the ss911_sp preferences. When
 * isAgreePrivate is already true, showPrivate moves on at once; otherwise it inflates a layout
 * found by name and wires its buttons. Agreeing records isAgreePrivateReal and then runs the
 * SS9P_FkLogin button's handler, which records isAgreePrivate, calls MainApplication's
 * realdInitApp and moves on. Moving on means calling the given callback or, when it is null,
 * starting MainActivity and finishing the current activity. Two links in the content text open the
 * agreement and privacy pages in an embedded WebView.
 */
package cn.ss911.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class PrivateShow {
    private static final String PREFS_NAME = "ss911_sp";

    static String agreeUrl="http://docs.example/mobile/agreement.html";
    static String privacyUrl="http://docs.example/mobile/privacy.html";
    /**
     * Lets a caller replace the default step of starting MainActivity once consent exists.
     */
    interface PrivateShowInterface {
        void goToNext();
    }

    static void showPrivate(final Activity activity,final PrivateShowInterface goNext) {
        // A non-root activity is finished with no consent UI and no callback.
        if (!activity.isTaskRoot()) {
            activity.finish();
            Log.w("ss911", "[Workaround] Ignore the activity started from icon!");
            return;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        |View.SYSTEM_UI_FLAG_FULLSCREEN
                                    );

        final SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // When consent is already stored, no layout is shown at all.
        if(settings.getBoolean("isAgreePrivate",false)){
            if(goNext!=null){
                goNext.goToNext();
            }else {
                Intent intent = new Intent();
                intent.setClass(activity, MainActivity.class);
                activity.startActivity(intent);
                //noinspection ConstantConditions
                activity.finish();
            }
        }else {
            HookUtils.hookMacAddress("ss_Activity", activity);

            String package_name =activity.getPackageName();
            // The layout and view ids are looked up by name at run time, so renaming any of these
            // resources breaks the screen without a compile error; getIdentifier returns 0 for a
            // missing name.
            activity.setContentView(activity.getResources().getIdentifier("ss911_privatedetail_activiety", "layout", package_name));
            Button agree = (Button) activity.findViewById(activity.getResources().getIdentifier("SS9P_agree", "id", package_name));
            Button cancel = (Button) activity.findViewById(activity.getResources().getIdentifier("SS9P_Cancel", "id", package_name));
            Button back = (Button) activity.findViewById(activity.getResources().getIdentifier("SS9P_Back", "id", package_name));
            View cPrivate = activity.findViewById(activity.getResources().getIdentifier("SS9P_Private", "id", package_name));

            View cWeb = activity.findViewById(activity.getResources().getIdentifier("SS9P_WebContainer", "id", package_name));
            final WebView webView = (WebView) activity.findViewById(activity.getResources().getIdentifier("SS9P_Webview", "id", package_name));
            // The web container and the SS9P_FkLogin button start hidden, so only the content
            // panel is visible at first.
            cWeb.setVisibility(View.GONE);

            final Button fkLogin = (Button) activity.findViewById(activity.getResources().getIdentifier("SS9P_FkLogin", "id", package_name));
            fkLogin.setVisibility(View.GONE);
            fkLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SharedPreferences.Editor ed = settings.edit();
                    ed.putBoolean("isAgreePrivate", true);
                    // commit writes synchronously, so the flag is stored before realdInitApp runs
                    // and before the next activity starts; MainApplication checks the same key on
                    // the next process start.
                    ed.commit();
                    // Relies on MainApplication.onCreate having set ctx, which happens before any
                    // activity is created.
                    MainApplication.ctx.realdInitApp();
                    if(goNext!=null){
                        goNext.goToNext();
                    }else {
                        Intent intent = new Intent();
                        intent.setClass(activity, MainActivity.class);
                        activity.startActivity(intent);
                        //noinspection ConstantConditions
                        activity.finish();
                    }
                }
            });
            agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor ed = settings.edit();
                    // Agree writes an extra isAgreePrivateReal flag and then reuses the
                    // SS9P_FkLogin handler for the shared steps, so both paths set isAgreePrivate.
                    ed.putBoolean("isAgreePrivateReal", true);
                    ed.commit();
                    fkLogin.performClick();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel does not leave the screen; it swaps the content panel for the
                    // SS9P_FkLogin button.
                    fkLogin.setVisibility(View.VISIBLE);
                    cPrivate.setVisibility(View.GONE);

                }
            });

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back closes the web view container and returns to the content panel.
                    cPrivate.setVisibility(View.VISIBLE);
                    cWeb.setVisibility(View.GONE);
                }
            });

            TextView tv = (TextView) activity.findViewById(activity.getResources().getIdentifier("SS9P_content", "id", package_name));
            String content = tv.getText().toString();
            SpannableStringBuilder style=new SpannableStringBuilder();
            style.append(content);



            // Each link covers the 8 characters starting at a 《 mark, so a 《 at index 12 gives the
            // span 12 to 20, end exclusive. The text must contain two such marks with 8 characters
            // available from each, or setSpan gets an invalid range and throws.
            int startIndex = content.indexOf("《");

            int endIndex = startIndex + 8;

// 把书名号标出的协议名做成可点击的链接
            style.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(@NonNull View widget) {
                                  Log.d("ss911", "click text");
                                  cWeb.setVisibility(View.VISIBLE);
                                  webView.loadUrl(agreeUrl);
                              }

                              @Override
                              public void updateDrawState(@NonNull TextPaint ds) {
                                  super.updateDrawState(ds);
                                  ds.setColor(Color.parseColor("#FCDE13"));
                              }
                          },
                    startIndex,   //起始位置
                    endIndex,   //结束位置
                    0);
            // The second search starts at the first span's end, so it finds the next 《 and links
            // the privacy page.
            startIndex = content.indexOf("《",endIndex);
            endIndex = startIndex+8;
            style.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(@NonNull View widget) {
                                  Log.d("ss911", "click text");
                                  cWeb.setVisibility(View.VISIBLE);
                                  webView.loadUrl(privacyUrl);
                              }

                              @Override
                              public void updateDrawState(@NonNull TextPaint ds) {
                                  super.updateDrawState(ds);
                                  ds.setColor(Color.parseColor("#FCDE13"));
                              }
                          },
                    startIndex,   //起始位置
                    endIndex,   //结束位置
                    0);

            // LinkMovementMethod is what makes the ClickableSpans respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            tv.setText(style, TextView.BufferType.SPANNABLE);
        }
    }
}
