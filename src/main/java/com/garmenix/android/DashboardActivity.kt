/*
 * Builds the main screen for a signed-in user from the values LoginActivity saved in the
 * "ora_auth" preferences, and sends anyone without a token back to login. It fills a navigation
 * drawer with buttons chosen by the saved permissions. It then fetches a sales summary on a
 * background thread and posts the figures and a list of recent orders back to the UI thread. Every
 * drawer button goes through addSidebarButton, so each one closes the drawer before running its
 * action.
 */
package com.garmenix.android

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.card.MaterialCardView

class DashboardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        val prefs = getSharedPreferences("ora_auth", MODE_PRIVATE)
        val token = prefs.getString("token", "") ?: ""
        // A blank or missing token means there is no session, and finish() plus return keep the
        // rest of onCreate from reading prefs or starting the fetch.
        if (token.isBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        val name = prefs.getString("name", "") ?: ""
        val permissions = prefs.getString("permissions", "") ?: ""
        val storeName = prefs.getString("store_name", "") ?: ""
        // Falls back to 0 when no store id was stored, and that 0 is passed to fetchSummary as is.
        val storeId = prefs.getInt("store_id", 0)

        findViewById<TextView>(R.id.welcomeText).text = "Welcome, $name"
        findViewById<TextView>(R.id.permText).text =
            "Manage your store, orders, products and reports"

        // LoginActivity stores permissions comma-joined. Blank entries are dropped, so
        // "orders_view, ,all" gives [orders_view, all] and an empty string gives no entries.
        val perms = permissions.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // "all" grants every gated button below, so a user whose only permission is "all" still
        // sees POS, Orders and Products.
        val allowAll = perms.contains("all")

        val sidebar = findViewById<LinearLayout>(R.id.sidebar)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)

        // Buttons are added in call order, so for a user with every permission the drawer reads
        // POS, Orders, Products, Profile, Logout.
        if (allowAll || perms.contains("orders_create")) {
            addSidebarButton(sidebar, drawerLayout, "POS") {
                startActivity(Intent(this, PosActivity::class.java))
            }
        }
        if (allowAll || perms.contains("orders_view")) {
            addSidebarButton(sidebar, drawerLayout, "Orders") {
                startActivity(Intent(this, OrdersActivity::class.java))
            }
        }
        if (allowAll || perms.contains("products_view")) {
            addSidebarButton(sidebar, drawerLayout, "Products") {
                startActivity(Intent(this, ProductsActivity::class.java))
            }
        }

        // Profile and Logout are always shown.
        addSidebarButton(sidebar, drawerLayout, "Profile") {
            startActivity(Intent(this, HomeActivity::class.java))
        }
        // Logout is always last. Clearing the whole file removes the token, so LoginActivity will
        // not bounce back here.
        addSidebarButton(sidebar, drawerLayout, "Logout") {
            prefs.edit().clear().apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        findViewById<Button>(R.id.menuButton).setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }

        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.VISIBLE
        val latestLayout = findViewById<LinearLayout>(R.id.latestLayout)

        // The network call runs off the main thread, and only the runOnUiThread block touches
        // views.
        Thread {
            val s = ApiClient.fetchSummary(token, storeId)
            runOnUiThread {
                progress.visibility = View.GONE
                // A null summary leaves the counters as the layout defines them and reuses
                // permText to show the error.
                if (s == null) {
                    findViewById<TextView>(R.id.permText).text = "Unable to load dashboard summary"
                    return@runOnUiThread
                }
                findViewById<TextView>(R.id.todayCount).text = s.todayCount.toString()
                // Kotlin's String.format uses the default locale, so 12.5 shows as "12.500" or
                // "12,500" depending on the device.
                findViewById<TextView>(R.id.todayTotal).text = "%.3f".format(s.todayTotal)
                findViewById<TextView>(R.id.allCount).text = s.allCount.toString()
                findViewById<TextView>(R.id.allTotal).text = "%.3f".format(s.allTotal)
                findViewById<TextView>(R.id.mobileCount).text = s.mobileCount.toString()
                findViewById<TextView>(R.id.mobileTotal).text = "%.3f".format(s.mobileTotal)
                findViewById<TextView>(R.id.webCount).text = s.webCount.toString()
                findViewById<TextView>(R.id.webTotal).text = "%.3f".format(s.webTotal)

                // Clears earlier cards so the list holds only the orders from this response.
                latestLayout.removeAllViews()
                s.latest.forEach { o ->
                    val card = MaterialCardView(this).apply {
                        radius = 12f
                        cardElevation = 2f
                        useCompatPadding = true
                    }
                    val inner = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        // These padding values are raw pixels, not dp.
                        setPadding(12, 8, 12, 8)
                    }
                    inner.addView(TextView(this).apply {
                        text = "Order #${o.id}  |  ${o.status.uppercase()}"
                        setTypeface(null, Typeface.BOLD)
                    })
                    inner.addView(TextView(this).apply {
                        // Amounts keep three decimals, matching the summary figures above.
                        text = "%.3f".format(o.total) + "  |  ${o.source}  |  ${o.createdAt}"
                        textSize = 12f
                    })
                    card.addView(inner)
                    latestLayout.addView(card)
                }
            }
        }.start()
    }

    /**
     * Appends a labelled button to the sidebar. Its click closes every open drawer first and then
     * runs onClick, so a caller's action never has to manage the drawer.
     */
    private fun addSidebarButton(
        sidebar: LinearLayout,
        drawer: DrawerLayout,
        label: String,
        onClick: () -> Unit
    ) {
        sidebar.addView(Button(this).apply {
            text = label
            setOnClickListener {
                drawer.closeDrawers()
                onClick()
            }
        })
    }
}
