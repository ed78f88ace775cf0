/*
 * Shows a list of plan options in a RecyclerView, one row per PlanOption, and passes a tapped row
 * to a PlanAdapterCallback. The activity context and the callback are picked up each time a view
 * holder is created. Each bind then sets the row's name, a price or status line, the name colour
 * and a tick image from the plan's flags.
 */
package com.pelterel.cloudstorage.UI.Plan

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity

class PlanListAdapter(private val planList: ArrayList<PlanOption>, private val fragment: PlanAdapterCallback? = null) : RecyclerView.Adapter<PlanListAdapter.ListViewHolder>() {
    private var callBack: PlanAdapterCallback? = null

    private var ctx: BaseActivity? = null

    interface PlanAdapterCallback {
        fun onPlanChosen(plan: PlanOption)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
        // onBindViewHolder depends on ctx being set here, since binding only happens after a
        // holder has been created.
        ctx = parent.context as BaseActivity
        if (ctx is PlanAdapterCallback) {
            callBack = ctx as PlanAdapterCallback
        }
        // A callback passed to the constructor takes priority over an activity that also
        // implements the interface.
        if (fragment != null) {
            callBack = fragment
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_plan_row, parent, false)
        return ListViewHolder(view)
    }

    override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
        val plan = planList[position]

        holder.planName.text = plan.planName
        // A plan priced 9.99 shows "$9.99 / month"; the current plan shows localized text instead.
        holder.planDesc.text = if (plan.isCurrentPlan) ctx!!.getTextByLang(R.array.plan_list_current_plan) else "$" + plan.price + " / month"

        // The deactivated wording replaces both the current-plan text and the price.
        if (plan.isDeactivatedPlan) holder.planDesc.text = ctx!!.getTextByLang(R.array.plan_list_de_activate)

        if (plan.isCurrentPlan || plan.isDeactivatedPlan) {
            holder.planName.setTextColor(Color.parseColor("#787878"))
        } else {
            holder.planName.setTextColor(Color.parseColor("#3FA18D"))
        }

        // A selected current plan gets a different checkbox from any other selected plan.
        if (plan.isSelected) {
            if (plan.isCurrentPlan) {
                holder.tickImg.setImageResource(R.mipmap.checkbox_current)
            } else {
                holder.tickImg.setImageResource(R.mipmap.checkbox_tick)
            }
        } else {
            holder.tickImg.setImageResource(R.mipmap.checkbox_empty)
        }

        holder.planListBg.setOnClickListener {
            // Taps on deactivated plans are ignored, and a tap does nothing when no callback was
            // found.
            if (!plan.isDeactivatedPlan) {
                callBack?.onPlanChosen(plan)
            }
        }
    }

    override fun getItemCount(): Int {
        return planList.size
    }

    inner class ListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tickImg = view.findViewById<ImageView>(R.id.tickImg)
        internal var planName = view.findViewById<TextView>(R.id.planName)
        internal var planDesc = view.findViewById<TextView>(R.id.planDesc)
        internal var planListBg = view.findViewById<RelativeLayout>(R.id.planListBg)
    }
}
