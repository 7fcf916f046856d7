/*
 * Plain holder, and the adapter finds child views itself on each bind.
 */
package com.solvivel.demobitrix.presentation.banners.restrictions

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
