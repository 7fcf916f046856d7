/*
 * Drives a banner pager: callers set callbacks, colours and the list, and the colour and list
 * setters rebind every page. Binding loads both images of either banner kind with Glide and wires
 * the image, button and skip controls to whichever callbacks are set when they are clicked. Only
 * Afterload banners carry button text, link and skip label.
 */
package core

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.presentation.banners.restrictions.BannerViewHolder
import model.BannerItem

/**
 * Pages of the after-load and event banners, on the preload banners' page layout. The counter
 * starts after the preload pages already shown: offset 2 with 3 banners gives "3 из 5" first.
 */
class BannersAdapter(private val offset: Int) : RecyclerView.Adapter<BannerViewHolder>() {
    private var banners: List<BannerItem> = emptyList()
    private var onButtonClick: ((String?) -> Unit)? = null
    private var onPageSelected: ((Int) -> Unit)? = null
    private var onNextClick: (() -> Unit)? = null
    /**
     * Strings for Color.parseColor, such as "#E91E63"; a string it cannot parse makes binding
     * throw, and null leaves the colour the view already has.
     */
    private var activeFont: String? = null
    private var background: String? = null

    fun setOnButtonClickListener(callback: (String?) -> Unit) {
        onButtonClick = callback
    }

    /**
     * Called with the page's position when its skip button is pressed.
     */
    fun setOnPageSelectedListener(callback: (Int) -> Unit) {
        onPageSelected = callback
    }

    /**
     * Called when the page's image is tapped.
     */
    fun setOnNextClickListener(callback: () -> Unit) {
        onNextClick = callback
    }

    fun applyColors(activeFont: String?, background: String?) {
        this.activeFont = activeFont
        this.background = background
        // Kept for later binds; the full rebind also recolours pages already on screen.
        notifyDataSetChanged()
    }

    fun submitList(list: List<BannerItem>) {
        // Keeps the given list itself, with no copy or diff; the counter's total follows its new
        // size.
        banners = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = banners.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder =
        BannerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.banner_item, parent, false))

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val banner = banners[position]
        val (bgImage, image) = when (banner) {
            is BannerItem.Afterload -> banner.bgImage to banner.image
            is BannerItem.Event -> banner.bgImage to banner.image
        }

        val ivImage = holder.itemView.findViewById<ImageView>(R.id.ivImage)
        Glide.with(holder.itemView.context)
            .load(bgImage)
            .placeholder(R.drawable.sakura)
            .into(holder.itemView.findViewById<ImageView>(R.id.ivBackground))
        Glide.with(holder.itemView.context)
            .load(image)
            .placeholder(R.drawable.sakura)
            .into(ivImage)
        ivImage.setOnClickListener { onNextClick?.invoke() }

        // Event banners have no button of their own, only the skip button.
        val button = holder.itemView.findViewById<Button>(R.id.tvAllow)
        // INVISIBLE, not GONE, keeps the button's space, so the layout stays the same for both
        // banner kinds.
        button.visibility = if (banner is BannerItem.Afterload) View.VISIBLE else View.INVISIBLE
        button.text = (banner as? BannerItem.Afterload)?.bannerButtonName
        button.setOnClickListener { onButtonClick?.invoke((banner as? BannerItem.Afterload)?.bannerButtonLink) }
        activeFont?.let { button.setTextColor(Color.parseColor(it)) }
        background?.let { button.setBackgroundColor(Color.parseColor(it)) }

        val tvSkip = holder.itemView.findViewById<Button>(R.id.tvSkip)
        // An Afterload banner may name its own skip label; a null name and every Event banner get
        // the default.
        tvSkip.text = (banner as? BannerItem.Afterload)?.skipButtonName ?: "Пропустить"
        // Reports the position captured when the page was bound.
        tvSkip.setOnClickListener { onPageSelected?.invoke(position) }

        // Example: offset 2, position 1 and three banners give 2 + 1 + 1 = 4 and 2 + 3 = 5, so the
        // second page's counter shows 4 over 5.
        holder.itemView.findViewById<TextView>(R.id.tvCounter).text =
            "${offset + position + 1} из ${offset + banners.size}"
    }
}
