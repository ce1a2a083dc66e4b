/* Stand-in for uCrop (not served): the crop options PictureUtil builds, kept in a Bundle. */
package com.yalantis.ucrop;

import android.os.Bundle;

public class UCrop {

    public static class Options {
        private final Bundle optionBundle = new Bundle();

        public void setMaxScaleMultiplier(float maxScaleMultiplier) {
            // Bundle keys here lack the package prefix that uCrop's own option keys carry.
            optionBundle.putFloat("MaxScaleMultiplier", maxScaleMultiplier);
        }

        public void setStatusBarColor(int color) {
            optionBundle.putInt("StatusBarColor", color);
        }

        public void setToolbarColor(int color) {
            optionBundle.putInt("ToolbarColor", color);
        }

        public void setToolbarWidgetColor(int color) {
            optionBundle.putInt("ToolbarWidgetColor", color);
        }
    }
}
