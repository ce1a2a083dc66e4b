/*
 * Stand-in for PhotoPicker (me.iwf.photopicker, not served): the preview intent, an explicit intent
 * for the picker's pager activity with the photos and the one shown first. The pager answers with
 * the string list SELECTED_PHOTOS (the photos kept).
 */
package me.iwf.photopicker.utils;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class PhotoPreviewIntent extends Intent {

    public PhotoPreviewIntent(Context packageContext) {
        setClassName(packageContext, "me.iwf.photopicker.PhotoPagerActivity");
    }

    public void setCurrentItem(int currentItem) {
        putExtra("current_item", currentItem);
    }

    public void setPhotoPaths(ArrayList<String> photoPaths) {
        putStringArrayListExtra("photos", photoPaths);
    }
}
