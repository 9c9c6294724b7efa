package app.wizard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.siemens.configapp.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Horizontal list of photo thumbnails over the caller's file list, which it keeps rather than
 * copies. After the photos come, in this order, a spinner tile while a photo is being loaded and
 * an "add" tile while the list is editable. Photo k is at position k, so a photo appended to the
 * list is announced with notifyItemInserted(size - 1).
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    /**
     * Receives taps on the tiles.
     */
    public interface ImageActionListener {
        void onAddImage();

        void onImageClicked(int index);
    }

    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_ADD = 2;
    /** longest side of a decoded thumbnail, in pixels */
    private static final int THUMBNAIL_SIZE = 256;

    private final ArrayList<File> files;
    private final Context context;
    private final ImageActionListener listener;
    private boolean loading = false;
    private boolean editable = true;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ProgressBar progress;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imThumbnail);
            progress = itemView.findViewById(R.id.pbThumbnail);
        }
    }

    public ImageAdapter(ArrayList<File> files, Context context, ImageActionListener listener) {
        this.files = files;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Shows or hides the spinner tile after the photos.
     */
    public void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            notifyDataSetChanged();
        }
    }

    /**
     * Shows or hides the "add" tile, which calls onAddImage.
     */
    public void setEditable(boolean editable) {
        if (this.editable != editable) {
            this.editable = editable;
            notifyDataSetChanged();
        }
    }

    /**
     * Redraws every tile, e.g. after the file list was changed by someone else.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return files.size() + (loading ? 1 : 0) + (editable ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < files.size()) {
            return TYPE_IMAGE;
        }
        if (loading && position == files.size()) {
            return TYPE_LOADING;
        }
        return TYPE_ADD;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.wizard_image_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int type = getItemViewType(position);
        holder.progress.setVisibility(type == TYPE_LOADING ? View.VISIBLE : View.GONE);
        holder.image.setVisibility(type == TYPE_LOADING ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(null);

        if (type == TYPE_IMAGE) {
            Bitmap thumbnail = decodeThumbnail(files.get(position));
            if (thumbnail != null) {
                holder.image.setImageBitmap(thumbnail);
            } else {
                holder.image.setImageResource(R.drawable.ic_image_placeholder);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = holder.getAdapterPosition();
                    if (listener != null && index != RecyclerView.NO_POSITION && index < files.size()) {
                        listener.onImageClicked(index);
                    }
                }
            });
        } else if (type == TYPE_ADD) {
            holder.image.setImageResource(R.drawable.ic_add_image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddImage();
                    }
                }
            });
        }
    }

    /**
     * Decodes the file scaled down by a power of two so its longest side is near THUMBNAIL_SIZE.
     * Returns null when the file is not a readable image.
     */
    private static Bitmap decodeThumbnail(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        if (longest <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longest / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
