/*
 * Runs a head-picture flow with no screen of its own. onCreate opens the photo picker in
 * head-picture mode. An OK result carrying "SELECTED_HEAD_PIC" goes to the Crop library with a
 * fixed output file in the app's files directory. The crop's OK result passes that file's absolute
 * path to Lua under "cropedPath" through Utils.sendToLua, and the activity finishes. A non-OK
 * result at either step finishes the activity without notifying Lua.
 */
package cn.ss911.android.poststate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.ss911.android.Utils;
import cn.ss911.android.MainActivity;

import com.soundcloud.android.crop.Crop;

import java.io.File;

import me.iwf.photopicker.utils.PhotoPickerIntent;

/**
 * 进行头像截取
 */
public class TakeHeadActivity extends Activity {
  public static final int PIC_SELECT = 2;

  /**
   * Starts the head-picture flow from any thread by posting the launch onto the UI thread of
   * MainActivity.mSelf.
   */
  public static void takeHeadPic() {
    MainActivity.mSelf.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(MainActivity.mSelf, TakeHeadActivity.class);
        MainActivity.mSelf.startActivity(intent);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PhotoPickerIntent intent = new PhotoPickerIntent(this);
    intent.setPhotoCount(9);
    intent.setShowCamera(true);
    intent.setShowGif(true);
    intent.setHeadPic();
    startActivityForResult(intent, PIC_SELECT);
  }

  /**
   * Every crop writes to this same file name, so Lua always receives the same path.
   */
  public static final String CROP_NAME = "cropedHeadPic.png";

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      if (requestCode == PIC_SELECT) {
        if (data != null) {
          String headPic = data.getStringExtra("SELECTED_HEAD_PIC");
          if (headPic != null) {
            Uri outUri = Uri.fromFile(new File(getFilesDir(), CROP_NAME));
            Crop.of(Uri.fromFile(new File(headPic)), outUri).start(this);
          } else {
            this.finish();
          }
        }
      }
      // Crop.start was given this activity, so the crop's result arrives here under Crop's own
      // request code.
      if (requestCode == Crop.REQUEST_CROP) {
        Utils.sendToLua(0,"cropedPath",new File(getFilesDir(),CROP_NAME).getAbsolutePath());
        this.finish();
      }
    } else {
      this.finish();
    }
  }
}
