/*
 * Lists the ranks defined in app resources as expandable rows, each with a badge image loaded from
 * a URL, a name and a description, and offers a dialog that shows this list. The three resource
 * arrays are read once in the constructor. The display order array maps each row position to a
 * 1-based rank number that selects both the badge URL and the name and description entries.
 * expandedRankPosition names the row opened without animation when bound.
 */
package io.utk.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.florent37.expansionpanel.ExpansionLayout
import com.github.florent37.expansionpanel.viewgroup.ExpansionLayoutCollection
import com.squareup.picasso.Picasso

import io.utk.Constants
import io.utk.android.R
import io.utk.util.API

class RanksAdapter(context: Context, private var expandedRankPosition: Int) : RecyclerView.Adapter<RanksAdapter.ViewHolder>() {
    private val expansionLayoutCollection = ExpansionLayoutCollection()
    private val names: Array<String> = context.resources.getStringArray(R.array.ranks_names)
    private val descriptions: Array<String> = context.resources.getStringArray(R.array.ranks_descriptions)
    private val order: IntArray = context.resources.getIntArray(R.array.ranks_display_order)

    init {
        // The list is fixed by resources, so the row position itself serves as the stable id in
        // getItemId.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return names.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_rank, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every bind adds the holder's layout to the shared collection, so all bound rows are
        // grouped in it.
        expansionLayoutCollection.add(holder.expansionLayout)

        // Only the matching position is expanded, with animation off; other rows are left in
        // whatever state they already have.
        if (expandedRankPosition == position) {
            holder.expansionLayout.expand(false)
        }

        // Order entries are 1-based rank numbers: if order[position] is 3, the badge URL is
        // formatted with 3 and index 2 selects the third name and description.
        val index = order[position] - 1
        Picasso.get()
                .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_RANK_BADGE, order[position]))
                .placeholder(R.drawable.ic_launcher_actionbar)
                .centerInside()
                .fit()
                .into(holder.ivBadge)
        holder.tvName.text = names[index]
        holder.tvDescription.text = descriptions[index]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val expansionLayout: ExpansionLayout = itemView.findViewById(R.id.list_item_rank_expansion_layout)
        val ivBadge: ImageView = itemView.findViewById(R.id.list_item_rank_badge)
        val tvName: TextView = itemView.findViewById(R.id.list_item_rank_name)
        val tvDescription: TextView = itemView.findViewById(R.id.list_item_rank_description)

        init {
            expansionLayout.addListener { _, _ -> }
        }
    }

    companion object {
        @JvmStatic
        fun showRanksDialog(context: Context, i: Int) {
            val ranksView = RecyclerView(context)
            ranksView.apply {
                layoutManager = LinearLayoutManager(context)
                layoutManager = LinearLayoutManager(context)
                // Turns the 1-based rank i into a 0-based row position; i = 1 opens the first row,
                // and i = 0 gives -1, which matches no row, so nothing opens.
                adapter = RanksAdapter(context, i - 1)
                setHasFixedSize(false)
                setPadding(0, 8, 0, 8)
            }

            // The dialog closes on back or on a touch outside it.
            AlertDialog.Builder(context)
                    .setTitle("Ranks")
                    .setCancelable(true)
                    .setView(ranksView)
                    .show()
                    .setCanceledOnTouchOutside(true)
        }
    }
}
