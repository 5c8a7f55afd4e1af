/*
 * Adapter that shows one row per store transaction from a nullable list shared with the caller,
 * treating a null list as empty. Rows whose original transaction id equals the "none" string show
 * only that text. Other rows show a UTC-formatted purchase date, the id, and a button that passes
 * the row's transaction to the listener. addItems replaces the list contents in place and
 * refreshes the view, while clearItems empties the list without notifying the adapter.
 */
package com.elvalio.app.adapter.upgrade

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvalio.app.R
import com.elvalio.app.fragment.upgrades.MyUpgradeDetailActivity
import com.elvalio.kit.util.DateUtil

class SubscriptionAdapter(private val context: Context, var onCheckGoogleClickListener: SubscriptionAdapter.OnCheckGoogleClickListener, val arrayUpcomingEventDates: ArrayList<MyUpgradeDetailActivity.StoreTransaction>?) : RecyclerView.Adapter<SubscriptionAdapter.NewsViewHolder>() {


  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
    val viewItem = LayoutInflater.from(context).inflate(R.layout.item_google_transaction, parent, false)
    return NewsViewHolder(viewItem)
  }

  override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
    val transaction = arrayUpcomingEventDates?.get(position)
    // If the transaction or its id is null, this comparison is false and the row takes the else
    // branch.
    if (transaction?.originalTransactionId.equals(context.getString(R.string.none))) {
      holder.txtTransactionDate.text = context.getString(R.string.none)
      holder.txtTransactionId.visibility = View.GONE
      holder.btnCheckGoogle.visibility = View.GONE
    } else {
      holder.txtTransactionId.visibility = View.VISIBLE
      holder.btnCheckGoogle.visibility = View.VISIBLE
      // The pattern yields the weekday, day of month and year, with no month.
      holder.txtTransactionDate.text= DateUtil.formatDateUTC(transaction?.purchaseDate,"EEEE,dd yyyy")
      holder.txtTransactionId.text = "id: "+ transaction?.originalTransactionId
      // The listener is set again on each bind, so a recycled row reports the transaction it now
      // shows.
      holder.btnCheckGoogle.setOnClickListener {
        onCheckGoogleClickListener.onCheckGoogleClickListener(transaction)
      }
    }
  }


  override fun getItemCount(): Int {
    return arrayUpcomingEventDates?.size ?: 0;
  }

  fun addItems(upcomingEventDates: ArrayList<MyUpgradeDetailActivity.StoreTransaction>) {
    // Changes the list given to the constructor, so the caller's list changes too; if that list
    // was null, nothing is stored and the count stays 0.
    arrayUpcomingEventDates?.clear()
    arrayUpcomingEventDates?.addAll(upcomingEventDates)
    notifyDataSetChanged()
  }

  fun clearItems() {
    arrayUpcomingEventDates?.clear()
  }

  class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val txtTransactionDate: TextView = itemView.findViewById(R.id.txt_transaction_date)
    val txtTransactionId: TextView = itemView.findViewById(R.id.txt_transaction_id)
    val btnCheckGoogle: Button = itemView.findViewById(R.id.btn_check_google)
  }

  interface OnCheckGoogleClickListener {
    /**
     * The empty default body means implementers need not override this method.
     */
    fun onCheckGoogleClickListener(storeTransaction: MyUpgradeDetailActivity.StoreTransaction?) {

    }
  }
}
