/*
 * Builds the picture selector's look and the matching crop options. getStyle assembles a main, a
 * title bar and a bottom bar style from the library's own drawables, colours and strings.
 * buildCropOptions reads a style back to colour the crop screen's status bar, toolbar and toolbar
 * widgets, falling back to grey and white. Both methods use the Context only to resolve colours
 * and convert dp to pixels.
 */
package cn.ss911.android;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.luck.lib.camerax.utils.DensityUtil;
import com.luck.picture.lib.R;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.luck.picture.lib.utils.StyleUtils;
import com.yalantis.ucrop.UCrop;

/**
 * 加工一下，符合我们自己的风格
 */

public class PictureUtil {

    /**
     * 构建图片选择器的界面样式
     */
    public static PictureSelectorStyle getStyle(Context ctx) {
        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();

        SelectMainStyle selectMainStyle = new SelectMainStyle();
        // Numbered selection badges show in the grid but not on the preview screen, and the
        // preview shows a gallery strip of the selected items.
        selectMainStyle.setSelectNumberStyle(true);
        selectMainStyle.setPreviewSelectNumberStyle(false);
        selectMainStyle.setPreviewDisplaySelectGallery(true);
        selectMainStyle.setSelectBackground(R.drawable.ps_default_num_selector);
        selectMainStyle.setPreviewSelectBackground(R.drawable.ps_preview_checkbox_selector);
        selectMainStyle.setSelectNormalBackgroundResources(R.drawable.ps_select_complete_normal_bg);
        selectMainStyle.setSelectNormalTextColor(ContextCompat.getColor(ctx, R.color.ps_color_53575e));
        selectMainStyle.setSelectNormalText(R.string.ps_send);
        selectMainStyle.setAdapterPreviewGalleryBackgroundResource(R.drawable.ps_preview_gallery_bg);
        // The gallery item size and the right margin are given in dp and converted to pixels with
        // DensityUtil, so they scale with screen density.
        selectMainStyle.setAdapterPreviewGalleryItemSize(DensityUtil.dip2px(ctx, 52));
        selectMainStyle.setPreviewSelectText(R.string.ps_select);
        // Text sizes, such as 14 here and 16 in the bottom bar, are passed as plain numbers and
        // not converted through DensityUtil.
        selectMainStyle.setPreviewSelectTextSize(14);
        selectMainStyle.setPreviewSelectTextColor(ContextCompat.getColor(ctx, R.color.ps_color_white));
        selectMainStyle.setPreviewSelectMarginRight(DensityUtil.dip2px(ctx, 6));
        selectMainStyle.setSelectBackgroundResources(R.drawable.ps_select_complete_bg);
        selectMainStyle.setSelectText(R.string.ps_send_num);
        selectMainStyle.setSelectTextColor(ContextCompat.getColor(ctx, R.color.ps_color_white));
        selectMainStyle.setMainListBackgroundColor(ContextCompat.getColor(ctx, R.color.ps_color_black));
        selectMainStyle.setCompleteSelectRelativeTop(true);
        selectMainStyle.setPreviewSelectRelativeBottom(true);
        selectMainStyle.setAdapterItemIncludeEdge(false);

        
        TitleBarStyle titleBarStyle = new TitleBarStyle();
        // The title bar hides the cancel button and puts the album title on the left, with a grey
        // arrow beside it.
        titleBarStyle.setHideCancelButton(true);
        titleBarStyle.setAlbumTitleRelativeLeft(true);
        titleBarStyle.setTitleAlbumBackgroundResource(R.drawable.ps_album_bg);
        titleBarStyle.setTitleDrawableRightResource(R.drawable.ps_ic_grey_arrow);
        titleBarStyle.setPreviewTitleLeftBackResource(R.drawable.ps_ic_normal_back);

        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        // Bottom bar for the preview screen: a half-grey background, a grey ps_preview label, a
        // white ps_preview_num label, and no completion count tips.
        bottomNavBarStyle.setBottomPreviewNarBarBackgroundColor(ContextCompat.getColor(ctx, R.color.ps_color_half_grey));
        bottomNavBarStyle.setBottomPreviewNormalText(R.string.ps_preview);
        bottomNavBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(ctx, R.color.ps_color_9b));
        bottomNavBarStyle.setBottomPreviewNormalTextSize(16);
        bottomNavBarStyle.setCompleteCountTips(false);
        bottomNavBarStyle.setBottomPreviewSelectText(R.string.ps_preview_num);
        bottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(ctx, R.color.ps_color_white));

        // All three parts must be attached before returning, because callers get only the outer
        // style object.
        selectorStyle.setTitleBarStyle(titleBarStyle);
        selectorStyle.setBottomBarStyle(bottomNavBarStyle);
        selectorStyle.setSelectMainStyle(selectMainStyle);
        return selectorStyle;
    }

    /**
     * 配置裁剪样式 参考风格
     */
    public static UCrop.Options buildCropOptions(Context ctx, PictureSelectorStyle selectorStyle) {
        UCrop.Options options = new UCrop.Options();
        // Lets the user zoom up to 100 times the initial scale in the crop view.
        options.setMaxScaleMultiplier(100);

        // Custom colours are read only when a style is given and its status bar colour is
        // non-zero; otherwise the crop screen gets grey bars and white widgets.
        if (selectorStyle != null && selectorStyle.getSelectMainStyle().getStatusBarColor() != 0) {
            SelectMainStyle mainStyle = selectorStyle.getSelectMainStyle();
            boolean isDarkStatusBarBlack =mainStyle.isDarkStatusBarBlack();
            int statusBarColor = mainStyle.getStatusBarColor();
            if (StyleUtils.checkStyleValidity(statusBarColor)) {
                options.setStatusBarColor(statusBarColor);
                options.setToolbarColor(statusBarColor);
            } else {
                options.setStatusBarColor(ContextCompat.getColor(ctx, R.color.ps_color_grey));
                options.setToolbarColor(ContextCompat.getColor(ctx, R.color.ps_color_grey));
            }
            TitleBarStyle titleBarStyle = selectorStyle.getTitleBarStyle();
            if (StyleUtils.checkStyleValidity(titleBarStyle.getTitleTextColor())) {
                options.setToolbarWidgetColor(titleBarStyle.getTitleTextColor());
            } else {
                options.setToolbarWidgetColor(ContextCompat.getColor(ctx, R.color.ps_color_white));
            }
        } else {
            options.setStatusBarColor(ContextCompat.getColor(ctx, R.color.ps_color_grey));
            options.setToolbarColor(ContextCompat.getColor(ctx, R.color.ps_color_grey));
            options.setToolbarWidgetColor(ContextCompat.getColor(ctx, R.color.ps_color_white));
        }

        return options;
    }

}
