/*
 * Stand-in for PhotoPicker (me.iwf.photopicker, not served): the picker screen, plain views built in
 * code. It lists the device's images (MediaStore's external images, newest first), asking for the
 * read permission if missing. The user ticks up to MAX_COUNT of them and the done button answers
 * the string list SELECTED_PHOTOS of their paths; with HEAD_PIC set, a tap answers that image's path
 * as the string SELECTED_HEAD_PIC. Back answers RESULT_CANCELED. SHOW_CAMERA and SHOW_GIF are
 * ignored: there is no camera here, and GIFs are listed like any other image.
 */
package me.iwf.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PhotoPickerActivity extends Activity {
    private static final String PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    private final ArrayList<String> photos = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean headPic = getIntent().getBooleanExtra("HEAD_PIC", false);
        final int maxCount = getIntent().getIntExtra("MAX_COUNT", 9);
        list = new ListView(this);
        list.setId(android.R.id.list);
        list.setChoiceMode(headPic ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, headPic ? android.R.layout.simple_list_item_1
                : android.R.layout.simple_list_item_multiple_choice, photos);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (headPic) {
                    setResult(RESULT_OK, new Intent().putExtra("SELECTED_HEAD_PIC", photos.get(position)));
                    finish();
                } else if (list.getCheckedItemCount() > maxCount) {
                    list.setItemChecked(position, false);
                }
            }
        });
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("完成");
        done.setVisibility(headPic ? View.GONE : View.VISIBLE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) selected.add(photos.get(checked.keyAt(i)));
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", selected));
                finish();
            }
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(done);
        screen.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);
        if (ActivityCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            load();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {PERMISSION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) load();
    }

    private void load() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) return;
        while (cursor.moveToNext()) photos.add(cursor.getString(0));
        cursor.close();
        adapter.notifyDataSetChanged();
    }
}
