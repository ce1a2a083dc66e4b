package cn.ss911.android.poststate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import me.iwf.photopicker.utils.PhotoPreviewIntent;

/**
 * Shows the selected photos in the grid; a tap on a photo opens their preview at that photo.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    private final PostStateActivity activity;
    /**
     * Held by reference, not copied.
     */
    private final ArrayList<String> photoPaths;

    public PhotoAdapter(PostStateActivity activity, ArrayList<String> photoPaths) {
        this.activity = activity;
        this.photoPaths = photoPaths;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // one square cell of the 4-column grid
        int size = parent.getWidth() / 4;
        ImageView image = new ImageView(activity);
        // Full column width and height size make each cell square. Before layout the parent width
        // is 0, so size is 0 and decode does no subsampling.
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new PhotoViewHolder(image, size);
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, int position) {
        // Decoded on every bind; an unreadable file gives null and clears the cell.
        holder.image.setImageBitmap(decode(photoPaths.get(position), holder.size));
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPreviewIntent intent = new PhotoPreviewIntent(activity);
                // The position is read at tap time, so it stays right after items move. It is
                // NO_POSITION (-1) if the item is gone.
                intent.setCurrentItem(holder.getAdapterPosition());
                intent.setPhotoPaths(photoPaths);
                activity.previewPhoto(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }

    /** Decodes the photo halved as often as it stays at least size wide and high; null if unreadable. */
    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds only: returns null and just fills outWidth and outHeight.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // E.g. a 4000x3000 photo with size 270: 2000/1500 gives 2, 1000/750 gives 4, 500/375 gives
        // 8, and 250 < 270 stops, so 500x375 is decoded.
        while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size
                && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final int size;

        PhotoViewHolder(ImageView image, int size) {
            super(image);
            this.image = image;
            this.size = size;
        }
    }
}
