/*
 * Shows the privacy consent screen at launch; because the callback is null, agreeing opens
 * MainActivity and finishes this activity.
 */
package cn.ss911.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PrivateActiviety  extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //隐私
        PrivateShow.showPrivate(this,null);
    }
}
