/*
 * Stand-in for PhotoPicker (me.iwf.photopicker, not served): the picker's intent, an explicit intent
 * for the picker's activity carrying the settings. The picker answers with the string list
 * SELECTED_PHOTOS, or in head-picture mode with the string SELECTED_HEAD_PIC.
 */
package me.iwf.photopicker.utils;

import android.content.Context;
import android.content.Intent;

public class PhotoPickerIntent extends Intent {

    public PhotoPickerIntent(Context packageContext) {
        setClassName(packageContext, "me.iwf.photopicker.PhotoPickerActivity");
    }

    public void setPhotoCount(int photoCount) {
        putExtra("MAX_COUNT", photoCount);
    }

    public void setShowCamera(boolean showCamera) {
        putExtra("SHOW_CAMERA", showCamera);
    }

    public void setShowGif(boolean showGif) {
        putExtra("SHOW_GIF", showGif);
    }

    public void setHeadPic() {
        putExtra("HEAD_PIC", true);
    }
}
