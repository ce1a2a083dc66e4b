/*
 * Stand-in for PhotoPicker (me.iwf.photopicker, not served): the preview screen, plain views built
 * in code. It shows the photos of the `photos` extra one at a time from `current_item`; a tap on the
 * photo shows the next one, the delete button drops the shown one. It always answers RESULT_OK with
 * the string list SELECTED_PHOTOS of the photos kept; dropping the last one closes it.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PhotoPagerActivity extends Activity {
    private ArrayList<String> photos;
    private int current;
    private ImageView image;
    private TextView position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photos = new ArrayList<>(getIntent().getStringArrayListExtra("photos"));
        current = getIntent().getIntExtra("current_item", 0);
        position = new TextView(this);
        Button drop = new Button(this);
        drop.setId(android.R.id.button1);
        drop.setText("删除");
        drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photos.remove(current);
                answer();
                if (photos.isEmpty()) {
                    finish();
                } else {
                    show(current % photos.size());
                }
            }
        });
        image = new ImageView(this);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show((current + 1) % photos.size());
            }
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(position);
        screen.addView(drop);
        screen.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);
        show(current);
        answer();
    }

    private void show(int index) {
        current = index;
        position.setText((index + 1) + "/" + photos.size());
        image.setImageBitmap(BitmapFactory.decodeFile(photos.get(index)));
    }

    private void answer() {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", photos));
    }
}
