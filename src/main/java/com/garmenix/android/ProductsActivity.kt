/*
 * Lists a store's products as cards, each showing the product's name and price. onCreate sends the
 * user to login when no token is saved. Otherwise it fetches the products once on a background
 * thread and builds the cards on the UI thread, and nothing here refreshes them afterwards.
 */
package com.garmenix.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView

class ProductsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products)

        val prefs = getSharedPreferences("ora_auth", Context.MODE_PRIVATE)
        val token = prefs.getString("token", "") ?: ""
        // The early return stops the fetch from starting without a token.
        if (token.isBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // 0 is the default when no store id has been saved.
        val storeId = prefs.getInt("store_id", 0)

        val progress = findViewById<ProgressBar>(R.id.progressBar)
        val layout = findViewById<LinearLayout>(R.id.productsLayout)

        findViewById<Button>(R.id.menuButton).setOnClickListener {
            startActivity(Intent(this, DashboardActivity::class.java))
        }

        progress.visibility = View.VISIBLE
        // The request runs off the main thread, and the view changes are wrapped in runOnUiThread
        // because views may only be touched on the UI thread.
        Thread {
            val products = ApiClient.fetchProducts(token, storeId)
            runOnUiThread {
                progress.visibility = View.GONE
                // The layout is cleared, so it ends up holding only the fetched cards or the "No
                // products" label.
                layout.removeAllViews()
                if (products.isEmpty()) {
                    val tv = TextView(this)
                    tv.text = "No products"
                    layout.addView(tv)
                } else {
                    for (p in products) {
                        val card = MaterialCardView(this)
                        card.radius = 16f
                        card.cardElevation = 4f
                        card.useCompatPadding = true

                        val inner = LinearLayout(this)
                        inner.orientation = LinearLayout.VERTICAL
                        inner.setPadding(16, 12, 16, 12)

                        val nameView = TextView(this)
                        nameView.text = p.name
                        nameView.textSize = 16f
                        nameView.setTypeface(null, android.graphics.Typeface.BOLD)
                        inner.addView(nameView)

                        val priceView = TextView(this)
                        // Prices always show three decimals, so 1.5 becomes "KWD 1.500".
                        priceView.text = "KWD ${"%.3f".format(p.price)}"
                        inner.addView(priceView)

                        card.addView(inner)
                        layout.addView(card)
                    }
                }
            }
        }.start()
    }
}
