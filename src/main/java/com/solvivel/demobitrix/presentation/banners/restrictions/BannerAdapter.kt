/*
 * Shows banner items as pages, each with a background image, a foreground image, an optional skip
 * button, an allow button and an "N of total" counter. The caller passes in the list, the two
 * click callbacks and the total through separate setters. Only setBanners triggers a rebind. A new
 * total or new callbacks therefore show up only when rows are bound again.
 */
package com.solvivel.demobitrix.presentation.banners.restrictions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.mapping.BannerItem
import com.bumptech.glide.Glide
import com.solvivel.demobitrix.R

class BannerAdapter :
    RecyclerView.Adapter<BannerViewHolder>() {
    /**
     * Replaced as a whole by setBanners, and click positions index into this list.
     */
    private var banners: List<BannerItem> = emptyList()
    private var onAllowClick: ((BannerItem, Int) -> Unit)? = null
    private var onSkipClick: ((Int) -> Unit)? = null
    /**
     * Kept apart from banners.size, so the counter total can differ from the number of pages
     * shown.
     */
    private var totalCount = 0

    fun setBanners(bannersList: List<BannerItem>) {
        this.banners = bannersList
        notifyDataSetChanged()
    }

    fun setOnSkipClick(callback: ((Int) -> Unit)?) {
        this.onSkipClick = callback
    }

    fun setOnAllowClick(callback: ((BannerItem, Int) -> Unit)?) {
        this.onAllowClick = callback
    }

    fun setTotalCount(total: Int?) {
        // A null total becomes 0, so the first page reads "1 из 0".
        this.totalCount = total ?: 0

    }

    override fun getItemCount(): Int = banners.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.banner_item, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: BannerViewHolder,
        position: Int
    ) {
        val banner = banners[position]

        // The when is an expression, so it must cover every BannerItem subtype. Both variants give
        // an entity with the same fields.
        val entity = when (banner) {
            is BannerItem.PushPreloadItem -> banner.entity
            is BannerItem.GeoPreloadItem -> banner.entity
        }

        val ivBackground = holder.itemView.findViewById<ImageView>(R.id.ivBackground)
        val ivImage = holder.itemView.findViewById<ImageView>(R.id.ivImage)
        Glide.with(holder.itemView.context)
            .load(entity.bgImage)
            .placeholder(R.drawable.sakura)
            .into(ivBackground)

        Glide.with(holder.itemView.context)
            .load(entity.image)
            .placeholder(R.drawable.sakura)
            .into(ivImage)

        val tvSkip = holder.itemView.findViewById<Button>(R.id.tvSkip)
        // INVISIBLE keeps the button's space, so the layout does not shift when there is no skip
        // label.
        tvSkip.visibility = if (entity.skipButtonName != null) View.VISIBLE else View.INVISIBLE
        tvSkip.text = entity.skipButtonName
        tvSkip.setOnClickListener {
            // The position is captured when the row is bound, not when it is clicked.
            onSkipClick?.invoke(position)
        }

        val tvAllow = holder.itemView.findViewById<Button>(R.id.tvAllow)
        tvAllow.text = entity.allowButtonName
        tvAllow.setOnClickListener {
            // The item is read from banners again at click time, using the bound position.
            onAllowClick?.invoke(banners[position], position)
        }

        val tvCounter = holder.itemView.findViewById<TextView>(R.id.tvCounter)
        // For example, position 0 with totalCount 5 gives "1 из 5".
        tvCounter.text = "${position + 1} из $totalCount"
    }
}
