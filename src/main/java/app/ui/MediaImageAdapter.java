/*
 * Lists card media items in a RecyclerView, each row showing an image loaded from the item's URL
 * with an optional title and details area. The constructor sorts the given list in place, so
 * positions follow MediaItem's natural order. Binding posts the image load to the view, so the
 * load sees the view's laid-out size. A title, when present, shows the title and details area
 * together.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.id123.professionalid.R;

import java.util.Collections;
import java.util.List;

import app.card.MediaItem;
import app.image.ImageLoader;
import app.util.AppUtils;

public class MediaImageAdapter extends RecyclerView.Adapter<MediaImageAdapter.ImageHolder> {
    private final List<MediaItem> mediaItems;
    private Context context;

    public MediaImageAdapter(Context context, List<MediaItem> mediaItems) {
        super();
        this.mediaItems = mediaItems;
        this.context = context;
        // The same list object is sorted, so the caller's list is reordered as well.
        Collections.sort(this.mediaItems);
    }

    /**
     * Loads the item's image into the holder's ImageView at the view's current
     * size, without a placeholder.
     */

    private void loadImage(int position, ImageHolder holder) {
        // EmptyImageCallback ignores both start and completion, so this adapter does no extra work
        // around the load.
        ImageLoader.getInstance().loadInto(
                mediaItems.get(position).getUrl(),
                holder.image,
                holder.image.getHeight(),
                holder.image.getWidth(),
                0,
                new EmptyImageCallback(this));
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        if (mediaItems.size() > 0 && !AppUtils.isNullOrEmpty(mediaItems.get(position).getUrl())) {
            // Posting defers the load until after layout, so getHeight and getWidth in loadImage
            // report the measured size of a newly created row. The posted task uses the position
            // captured at bind time.
            holder.image.post(() -> loadImage(position, holder));
        }

        // The title decides the visibility of both the title text and the whole details layout;
        // with no title, both are gone.
        if (!AppUtils.isNullOrEmpty(mediaItems.get(position).getTitle())) {
            holder.title.setVisibility(View.VISIBLE);
            holder.details.setVisibility(View.VISIBLE);
            holder.title.setText(mediaItems.get(position).getTitle());
        } else {
            holder.title.setVisibility(View.GONE);
            holder.details.setVisibility(View.GONE);
        }

        // Details text is used only as the image's accessibility description and is not put in any
        // TextView here.
        if (!AppUtils.isNullOrEmpty(mediaItems.get(position).getDetails())) {
            holder.image.setContentDescription(mediaItems.get(position).getDetails());
        }
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_card_media_image, parent, false);
        return new ImageHolder(view);
    }

    class ImageHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView title;
        private final TextView url;
        private final ConstraintLayout details;

        ImageHolder(View v) {
            super(v);
            image = v.findViewById(R.id.iv_image);
            title = v.findViewById(R.id.tv_title);
            url = v.findViewById(R.id.tv_url);
            details = v.findViewById(R.id.layout_media_details);
        }
    }
}
