/*
 * Shows media items as image cards, loading a placeholder image from each item's path. A tap
 * reports the position and the whole list to a FileSelectListener. The list is sorted once in
 * init, so every position, tap and accessibility label refers to the sorted order.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.card.MediaItem
import app.databinding.MediaFileCardBinding
import app.util.AppUtils
import app.util.AppUtils2
import io.id123.professionalid.R
import java.util.Collections

class FileListAdapter(
    private val context: Context,
    private val fileArrayList: List<MediaItem>,
    private val iItemSelectedListener: FileSelectListener
) : RecyclerView.Adapter<FileListAdapter.ImageViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        // Sorts the passed list in place by MediaItem's natural order, so the caller's list is
        // reordered as well.
        Collections.sort(fileArrayList)
    }
    override fun getItemCount(): Int {
        return fileArrayList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val binding = MediaFileCardBinding.inflate(inflater, parent, false)
        return ImageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // If the item is missing or its path is null, the method returns before any view is
        // touched.
        val path = fileArrayList.getOrNull(position)?.path ?: return

        holder.binding.viewBgImageMedia.visibility = View.GONE
        AppUtils2.loadPlaceholderImage(holder.binding.imageView, path)

        holder.binding.imageView.setOnClickListener {
            // The listener gets the position captured at bind time together with the full sorted
            // list.
            iItemSelectedListener.onFileSelected(position, fileArrayList)
        }

        // Announces a one-based position, so the third of five items reads with the values 3 and
        // 5.
        AppUtils.setAccessibilityDescription(holder.binding.imageView, context.getString(R.string.media_card_position, position + 1, itemCount))
    }

    interface FileSelectListener {
        fun onFileSelected(position: Int, data: List<MediaItem>)
    }

    class ImageViewHolder (val binding: MediaFileCardBinding) : RecyclerView.ViewHolder(binding.root)
}
