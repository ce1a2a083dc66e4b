/*
 * Blank activity: onCreate only calls the superclass and sets no content.
 */
package cn.ss911.android.poststate;

import android.app.Activity;
import android.os.Bundle;

public class StateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }
}
