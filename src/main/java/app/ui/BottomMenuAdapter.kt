/*
 * Shows the config's bottom menu buttons in a RecyclerView, coloring text and icons with the
 * config's active and inactive font colors. setListener must run before the first view holder is
 * created, and applyConfig supplies the buttons and the current URL. A full bind highlights a
 * button whose url equals pendingUrl or currentUrl. Later selection changes go through selectByUrl
 * or selectByName, which post a Boolean payload to every item, and onBindViewHolder turns that
 * payload into highlight or unhighlight without rebinding the item.
 */
package app.ui

import app.databinding.ButtonBinding
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.data.local.entity.ButtonEntity
import com.solvivel.demobitrix.data.local.entity.ConfigEntity

class BottomMenuAdapter: RecyclerView.Adapter<BottomMenuAdapter.ButtonViewHolder>() {

    interface OnButtonClickListener {
        fun onButtonClick(button: ButtonEntity)
    }

    inner class ButtonViewHolder(
        private val binding: ButtonBinding,
        private val listener: OnButtonClickListener
    ): RecyclerView.ViewHolder(binding.root) {

        fun bind(button: ButtonEntity) {
            binding.btnText.text = button.name
            // Each button starts in the inactive color. Color.parseColor throws
            // IllegalArgumentException on a color string it cannot parse.
            binding.btnText.setTextColor(ColorStateList.valueOf(Color.parseColor(inactiveColor)))

            if (pendingUrl == button.url) {
                highlight()
            }

            button.icon?.let {
                // Any icon URL containing "svg" goes to the Coil loader, which has an SVG decoder,
                // and other icons go through Glide.
                if (it.contains("svg")) {
                    binding.btnIcon.loadImage(button.icon!!)
                } else {
                    Glide.with(itemView.context)
                        .load(button.icon)
                        .placeholder(R.drawable.ic_loading)
                        .into(binding.btnIcon)
                }
            }

            with(binding.root) {
                setOnClickListener {
                    listener.onButtonClick(button)
                    // Phone buttons still report the click but leave the highlight where it was.
                    if (button.type != "phone")
                        selectByName(button)
                }
            }

            if (currentUrl == button.url)
                highlight()
        }

        fun highlight() {
            binding.btnIcon.setColorFilter(Color.parseColor(activeColor), PorterDuff.Mode.SRC_ATOP)
            binding.btnText.setTextColor(ColorStateList.valueOf(Color.parseColor(activeColor)))
        }

        /**
         * ImageView.setColorFilter(int) also uses SRC_ATOP, so the icon is tinted the inactive
         * color rather than left untinted.
         */
        fun unhighlight() {
            binding.btnIcon.setColorFilter(Color.parseColor(inactiveColor))
            binding.btnText.setTextColor(ColorStateList.valueOf(Color.parseColor(inactiveColor)))
        }
    }

    private var activeColor = "#FFFFFF"
    private var inactiveColor = "#000000"

    private var currentUrl: String? = null
    private var pendingUrl: String? = null

    private var buttons = emptyList<ButtonEntity>()
    private lateinit var listener: OnButtonClickListener

    /**
     * A null active or inactive font color keeps the previous color, or the default white or
     * black. A null menu throws here. Every item is then rebound against the new currentUrl.
     */
    fun applyConfig(configEntity: ConfigEntity, url: String?) {
        configEntity.colors?.bottomMenu?.activeFont?.let {
            activeColor = configEntity.colors?.bottomMenu?.activeFont ?: activeColor
        }

        configEntity.colors?.bottomMenu?.font?.let {
            inactiveColor = configEntity.colors?.bottomMenu?.font ?: inactiveColor
        }

        buttons = configEntity.menu!!.bottom
        currentUrl = url

        notifyDataSetChanged()
    }

    fun setListener(listener: OnButtonClickListener) {
        this.listener = listener
    }

    /**
     * A null url is ignored, so a pending URL stays until another non-null URL replaces it.
     */
    fun setPendingUrl(url: String?) {
        if (url != null) {
            pendingUrl = url
        }
    }

    // The Boolean payload tells onBindViewHolder to only toggle the highlight
    private fun selectItem(position: Int) {
        notifyItemChanged(position, true)
    }

    private fun deselectItem(position: Int) {
        notifyItemChanged(position, false)
    }

    /**
     * Every position gets a payload, so only buttons whose url equals the given one end up
     * highlighted. Given null, only buttons with a null url match.
     */
    fun selectByUrl(url: String?) {
        buttons.forEachIndexed { index, button ->
            if (button.url == url)
                selectItem(index)
            else
                deselectItem(index)
        }
    }

    /**
     * The match is by name, so all buttons that share a name are highlighted together.
     */
    fun selectByName(buttonEnt: ButtonEntity) {
        buttons.forEachIndexed { index, button ->
            if (button.name == buttonEnt.name)
                selectItem(index)
            else
                deselectItem(index)
        }
    }

    override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
        // An empty payload list makes the three-argument overload do a full bind.
        onBindViewHolder(holder, position, ArrayList())
    }

    override fun onBindViewHolder(holder: ButtonViewHolder, position: Int, payloads: MutableList<Any>) {
        val button = buttons[position]

        // Only the first payload is read, and a payload that is not a Boolean leaves the view as
        // it is.
        if (payloads.size == 0)
            holder.bind(button)
        else if (payloads[0] is Boolean)
            if (payloads[0] == true)
                holder.highlight()
            else if (payloads[0] == false)
                holder.unhighlight()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
        return with (LayoutInflater.from(parent.context)) {
            ButtonBinding.inflate(this, parent, false)
        }.let { binding -> ButtonViewHolder(binding, listener).apply { setIsRecyclable(false) } }
    }

    override fun getItemCount(): Int {
        return buttons.size
    }
}
