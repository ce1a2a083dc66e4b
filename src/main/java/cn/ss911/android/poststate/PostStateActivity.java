/*
 * Shows a button that opens a photo picker limited to nine photos, with the camera and GIFs
 * offered, and a four-column staggered grid of the picked photos. Picked paths come back in the
 * "SELECTED_PHOTOS" extra of an OK result. They replace the contents of selectedPhotos, the list
 * PhotoAdapter was built on, and then the adapter is told to redraw. previewPhoto starts any given
 * intent under the same request code, so its OK result goes through the same replace-and-refresh
 * path.
 */
package cn.ss911.android.poststate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;

import cn.ss911.android.Logger;
import cn.ss911.android.R;
import cn.ss911.android.MainActivity;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.utils.PhotoPickerIntent;

public class PostStateActivity extends Activity {
    public static final int REQUEST_CODE = 1;
    private RecyclerView  recyclerView ;
    private PhotoAdapter photoAdapter;
    /**
     * Filled in place and never reassigned, because PhotoAdapter received this instance in
     * onCreate.
     */
    private ArrayList<String> selectedPhotos = new ArrayList<>();
    private Button            btnTakePhoto;

    /**
     * Starts this activity from any thread by posting the launch onto the UI thread of the shared
     * MainActivity.mSelf activity.
     */
    public static void showPostStateActivity() {
        MainActivity.mSelf.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.mSelf, PostStateActivity.class);
                MainActivity.mSelf.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss_poststate);
        btnTakePhoto = (Button) findViewById(R.id.ssbtn_take_photo);
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerIntent intent = new PhotoPickerIntent(PostStateActivity.this);
                intent.setPhotoCount(9);
                intent.setShowCamera(true);
                intent.setShowGif(true);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.ssview_recycler);
        photoAdapter = new PhotoAdapter(this,selectedPhotos);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(photoAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<String> photos = null;
        // A cancelled result, or one for another request code, leaves the current selection
        // untouched.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data != null) {
                photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
            }
            // The list is cleared before the null checks, so an OK result with no data or no extra
            // empties the grid.
            selectedPhotos.clear();

            if (photos != null) {
                for (String photo : photos) Logger.e("photo path:" + photo);
                selectedPhotos.addAll(photos);
            }
            // The whole grid is redrawn, since the list may have shrunk or grown by any amount.
            photoAdapter.notifyDataSetChanged();
        }
    }

    public void previewPhoto(Intent intent) {
        startActivityForResult(intent, REQUEST_CODE);
    }
}
