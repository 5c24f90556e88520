/*
 * Holds a footer row whose view is inflated from list_layout_item_footer into the parent; it binds
 * no data.
 */
package com.drareren.screenrecorder.taskallvideo

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.inflate

class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        fun create(parent: ViewGroup): FooterViewHolder {
            return FooterViewHolder(parent.inflate(R.layout.list_layout_item_footer))
        }
    }
}
