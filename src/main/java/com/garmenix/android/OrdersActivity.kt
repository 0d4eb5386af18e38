/*
 * Shows a store's orders as cards, filtered by an optional date range and by a status picked from
 * a spinner. onCreate reads the saved token and store id, sends the user to login when no token is
 * saved, wires the spinner and buttons, then runs a first load through applyFilter using the
 * form's starting values. applyFilter turns the form fields into a filter map and hands it to
 * load. load fetches on a background thread and rebuilds the card list on the UI thread, and
 * statusColor picks the colour of each card's status line.
 */
package com.garmenix.android

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView

class OrdersActivity : AppCompatActivity() {

    private lateinit var progress: ProgressBar
    private lateinit var ordersLayout: LinearLayout

    private lateinit var prefs: SharedPreferences
    /**
     * Stays empty until onCreate reads it; load passes it to every fetch.
     */
    private var token: String = ""
    /**
     * 0 is the default when no store id has been saved.
     */
    private var storeId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)

        prefs = getSharedPreferences("ora_auth", MODE_PRIVATE)
        token = prefs.getString("token", "") ?: ""
        // A whitespace-only token counts as missing. The early return leaves progress and
        // ordersLayout uninitialised, so nothing after it may run for a logged-out user.
        if (token.isBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        storeId = prefs.getInt("store_id", 0)

        ordersLayout = findViewById(R.id.ordersLayout)
        progress = findViewById(R.id.progressBar)

        findViewById<Button>(R.id.menuButton).setOnClickListener {
            startActivity(Intent(this, DashboardActivity::class.java))
        }

        val statusSpinner = findViewById<Spinner>(R.id.statusSpinner)
        // "All" comes first, so it is the spinner's starting selection, and applyFilter treats it
        // as no status filter. The other entries are sent as the status value exactly as written.
        val statuses = arrayOf("All", "accepted", "preparing", "ready", "completed", "cancelled")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, statuses)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        statusSpinner.adapter = adapter

        findViewById<Button>(R.id.applyFilterButton).setOnClickListener { applyFilter() }

        // Loads once at start, so the list is filled before the first tap on the apply button.
        applyFilter()
    }

    /**
     * Reads the fields at call time and leaves out any that are empty. For example, blank dates
     * with "ready" selected give only {status=ready}, and with "All" selected the map is empty.
     */
    private fun applyFilter() {
        val from = findViewById<EditText>(R.id.fromDate).text.toString().trim()
        val to = findViewById<EditText>(R.id.toDate).text.toString().trim()
        val status = findViewById<Spinner>(R.id.statusSpinner).selectedItem.toString()

        val filters = mutableMapOf<String, String>()
        if (from.isNotBlank()) filters["start_date"] = from
        if (to.isNotBlank()) filters["end_date"] = to
        if (status != "All") filters["status"] = status

        load(filters)
    }

    /**
     * Old cards are cleared and the progress bar shown before the fetch starts, so stale results
     * never sit beside it. The request runs off the main thread, and every view change goes
     * through runOnUiThread because Android views may only be touched on the UI thread.
     */
    private fun load(filters: Map<String, String>) {
        progress.visibility = View.VISIBLE
        ordersLayout.removeAllViews()
        Thread {
            val orders = ApiClient.fetchOrders(token, storeId, filters)
            runOnUiThread {
                progress.visibility = View.GONE
                // An empty result shows a single "No orders" label instead of cards.
                if (orders.isEmpty()) {
                    val tv = TextView(this)
                    tv.text = "No orders"
                    ordersLayout.addView(tv)
                } else {
                    for (o in orders) {
                        val card = MaterialCardView(this)
                        card.radius = 16f
                        card.cardElevation = 4f
                        card.useCompatPadding = true

                        val inner = LinearLayout(this)
                        inner.orientation = LinearLayout.VERTICAL
                        inner.setPadding(16, 12, 16, 12)

                        val idView = TextView(this)
                        idView.text = "Order #${o.id}"
                        idView.textSize = 16f
                        idView.setTypeface(null, android.graphics.Typeface.BOLD)
                        inner.addView(idView)

                        val statusView = TextView(this)
                        // The status is upper-cased for display only; statusColor still gets the
                        // raw value.
                        val statusText = o.status.uppercase()
                        statusView.text = "Status: $statusText  |  Source: ${o.source}"
                        statusView.setTextColor(statusColor(o.status))
                        inner.addView(statusView)

                        val totalView = TextView(this)
                        // Always three decimals, so a total of 12.5 shows as "Total: 12.500".
                        totalView.text = "Total: ${"%.3f".format(o.total)}"
                        inner.addView(totalView)

                        val dateView = TextView(this)
                        dateView.text = o.createdAt
                        dateView.textSize = 12f
                        inner.addView(dateView)

                        card.addView(inner)
                        ordersLayout.addView(card)
                    }
                }
            }
        }.start()
    }

    /**
     * The status is lower-cased first, so "READY" and "ready" get the same colour. Any value not
     * listed, such as "refunded", falls back to black.
     */
    private fun statusColor(status: String): Int {
        return when (status.lowercase()) {
            "accepted" -> android.graphics.Color.parseColor("#6B7280")
            "preparing" -> android.graphics.Color.parseColor("#D97706")
            "ready" -> android.graphics.Color.parseColor("#2563EB")
            "completed" -> android.graphics.Color.parseColor("#16A34A")
            "cancelled" -> android.graphics.Color.parseColor("#DC2626")
            else -> android.graphics.Color.BLACK
        }
    }
}
