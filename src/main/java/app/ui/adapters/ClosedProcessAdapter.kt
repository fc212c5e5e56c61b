/*
 * Shows closed processes in a list with three per row, each with its name, its icon and the memory
 * it released. The init block splits the RamItem list into ProcessGroup triples once, and the
 * adapter's count, items and ids all come from that groups list. getView reuses or inflates a
 * three-slot row, always fills the first slot, and fills the second and third slots only when the
 * group has them. Empty slots are hidden with INVISIBLE rather than GONE, so they keep their space
 * and the filled slots stay aligned across rows.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.device.StorageScanner
import models.ProcessGroup
import models.RamItem
import com.obneren.R
import com.obneren.obneRenApp

/**
 * The adapter reads pc only in init, so later changes to that list do not show until a new adapter
 * is built.
 */
class ClosedProcessAdapter(private val context: Context, pc: ArrayList<RamItem>) : BaseAdapter() {
    /**
     * Each group always has first set; second and third stay null when the input runs out.
     */
    private val groups: ArrayList<ProcessGroup> = ArrayList()

    override fun getItem(position: Int): ProcessGroup {
        return groups[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the group's hashCode, so it is only as stable as ProcessGroup's hashCode.
        return groups[position].hashCode().toLong()
    }

    override fun getCount(): Int {
        return groups.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is reused, and a new row is inflated only when none is passed.
        var v = convertView
        if (v == null) {
            val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = vi.inflate(R.layout.item_process_closed_x3, parent, false)
        }
        var tvsPc1 = v.findViewById<TextView>(R.id.tv_size_released_1)
        var tvnPc1 = v.findViewById<TextView>(R.id.tv_name_process_closed_1)
        var ivPc1 = v.findViewById<ImageView>(R.id.iv_icono_process_1)

        tvsPc1.typeface = obneRenApp.typeface
        tvnPc1.typeface = obneRenApp.typeface

        // The label "released" goes on one line and the formatted size on the next.
        var tx = context.getString(R.string.released) + "\n" + StorageScanner.formatSize(
                groups[position].first!!.size
            )
        tvsPc1.text = tx

        tvnPc1.text = groups[position].first!!.name
        // A process with no icon gets the launcher icon, so a recycled row never keeps the icon of
        // another process.
        if (groups[position].first!!.icon != null) {
            ivPc1.setImageDrawable(groups[position].first!!.icon)
        } else {
            ivPc1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
        }

        var rlPc2 = v.findViewById<RelativeLayout>(R.id.rl_pc2)
        var rlPc3 = v.findViewById<RelativeLayout>(R.id.rl_pc3)

        // The third slot is checked only inside this branch, because init never sets third without
        // also setting second.
        if (groups[position].second != null) {
            var tvsPc2 = v.findViewById<TextView>(R.id.tv_size_released_2)
            var tvnPc2 = v.findViewById<TextView>(R.id.tv_name_process_closed_2)
            var ivPc2 = v.findViewById<ImageView>(R.id.iv_icono_process_2)
            // Visibility is set again on every bind because a recycled row may have had this slot
            // hidden.
            rlPc2.visibility = View.VISIBLE
            tvsPc2.typeface = obneRenApp.typeface
            tvnPc2.typeface = obneRenApp.typeface
            tx = """
                ${context.getString(R.string.released)}
                ${StorageScanner.formatSize(groups[position].second!!.size)}
                """.trimIndent()
            tvsPc2.text = tx
            tvnPc2.text = groups[position].second!!.name
            if (groups[position].second!!.icon != null) {
                ivPc2.setImageDrawable(groups[position].second!!.icon)
            } else {
                ivPc2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
            }
            if (groups[position].third != null) {
                var tvsPc3 = v.findViewById<TextView>(R.id.tv_size_released_3)
                var tvnPc3 = v.findViewById<TextView>(R.id.tv_name_process_closed_3)
                var ivPc3 = v.findViewById<ImageView>(R.id.iv_icono_process_3)
                rlPc3.visibility = View.VISIBLE
                tvsPc3.typeface = obneRenApp.typeface
                tvnPc3.typeface = obneRenApp.typeface
                tx = """
                    ${context.getString(R.string.released)}
                    ${StorageScanner.formatSize(groups[position].third!!.size)}
                    """.trimIndent()
                tvsPc3.text = tx
                tvnPc3.text = groups[position].third!!.name
                if (groups[position].third!!.icon != null) {
                    ivPc3.setImageDrawable(groups[position].third!!.icon)
                } else {
                    ivPc3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                }
                // The early return skips the hiding below, so all three slots stay visible.
                return v
            }
        } else {
            // With no second item there is no third item either, and the third slot is hidden
            // below.
            rlPc2.visibility = View.INVISIBLE
        }
        // This is reached when the third item is missing, whether or not the second item exists.
        rlPc3.visibility = View.INVISIBLE
        return v
    }

    init {
        // For example, 7 items give groups [0,1,2], [3,4,5] and [6], so the last row shows only
        // its first slot.
        var i = 0
        while (i < pc.size) {
            val pg = ProcessGroup()
            pg.first = pc[i]
            if (i + 1 < pc.size) {
                pg.second = pc[i + 1]
                if (i + 2 < pc.size) {
                    pg.third = pc[i + 2]
                }
            }
            groups.add(pg)
            i += 3
        }
    }
}
