/*
 * Runs a point-of-sale screen that loads a store's categories and products, shows the products in
 * a grid that can be narrowed to one category, and collects tapped products into a cart that
 * checkout sends as an order. onCreate checks for a saved token, wires the grid, menu and checkout
 * buttons, and starts load. load fills both lists, then rebuilds the category buttons, the grid
 * and the cart line. applyFilter pushes a filtered list into ProductAdapter, and grid taps index
 * that list. The cart map is shared by taps, updateCart and checkout, and checkingOut keeps only
 * one order request in flight at a time.
 */
package com.garmenix.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class PosActivity : AppCompatActivity() {

    private lateinit var progress: ProgressBar
    private lateinit var productsGrid: GridView
    private lateinit var categoriesLayout: LinearLayout
    private lateinit var cartText: TextView

    private lateinit var prefs: SharedPreferences

    /**
     * Filled only by load's UI-thread callback; updateCart looks product names up in products.
     */
    private val categories = mutableListOf<ApiClient.Category>()
    private val products = mutableListOf<ApiClient.Product>()
    /**
     * Keys are unique product ids. A tap only increments a quantity, and quantities are taken out
     * only by a successful checkout, which takes out what it ordered.
     */
    private val cart = mutableMapOf<Int, Int>() // product_id -> qty
    private var checkingOut = false // true while an order request is in flight

    /**
     * Nullable only because it is created in onCreate, which sets it before wiring the grid
     * listener that dereferences it.
     */
    private var adapter: ProductAdapter? = null
    /**
     * null means "All"; otherwise only products with this categoryId are shown.
     */
    private var selectedCategoryId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pos)

        prefs = getSharedPreferences("ora_auth", Context.MODE_PRIVATE)
        val token = prefs.getString("token", "") ?: ""
        if (token.isBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        val storeId = prefs.getInt("store_id", 0)
        val storeName = prefs.getString("store_name", "") ?: ""
        findViewById<TextView>(R.id.storeText).text = "POS - $storeName (store $storeId)"

        progress = findViewById(R.id.progressBar)
        productsGrid = findViewById(R.id.productsGrid)
        categoriesLayout = findViewById(R.id.categoriesLayout)
        cartText = findViewById(R.id.cartText)

        adapter = ProductAdapter()
        productsGrid.adapter = adapter

        productsGrid.setOnItemClickListener { _, _, position, _ ->
            val p = adapter!!.items[position]
            cart[p.id] = (cart[p.id] ?: 0) + 1
            updateCart()
        }

        findViewById<Button>(R.id.menuButton).setOnClickListener {
            startActivity(Intent(this, DashboardActivity::class.java))
        }

        findViewById<Button>(R.id.checkoutButton).setOnClickListener {
            checkout(token, storeId)
        }

        load(token, storeId)
    }

    private fun load(token: String, storeId: Int) {
        progress.visibility = View.VISIBLE
        // Both requests run one after the other on the same background thread, and the UI is
        // updated once, after both have returned.
        Thread {
            val cats = ApiClient.fetchCategories(token, storeId)
            val prods = ApiClient.fetchProducts(token, storeId)

            runOnUiThread {
                progress.visibility = View.GONE
                categories.clear()
                categories.addAll(cats)
                products.clear()
                products.addAll(prods)

                // The selection goes back to All because the category buttons are rebuilt from
                // scratch and the old id may no longer have a button.
                selectedCategoryId = null
                buildCategoryButtons()
                applyFilter()
                // Refreshes the cart line so it shows names from the newly loaded products.
                updateCart()
            }
        }.start()
    }

    private fun buildCategoryButtons() {
        categoriesLayout.removeAllViews()

        // Each button captures its own id; "All" passes null, which applyFilter treats as no
        // filter.
        fun addButton(label: String, id: Int?) {
            val btn = Button(this)
            btn.text = label
            btn.setOnClickListener {
                selectedCategoryId = id
                applyFilter()
            }
            categoriesLayout.addView(btn)
        }

        addButton("All", null)
        for (c in categories) addButton(c.name, c.id)
    }

    private fun applyFilter() {
        val filtered = if (selectedCategoryId == null) {
            // In the unfiltered case the adapter gets the products list itself, not a copy.
            products
        } else {
            products.filter { it.categoryId == selectedCategoryId }
        }
        adapter?.items = filtered
        adapter?.notifyDataSetChanged()
    }

    private fun updateCart() {
        if (cart.isEmpty()) {
            cartText.text = "Cart: empty"
            return
        }
        // Names come from the loaded products, and an id with no match shows as "Product #7". A
        // cart of {3 to 2}, where product 3 is named Tea, gives "Cart: Tea x2".
        val parts = cart.map { (id, qty) ->
            val name = products.firstOrNull { it.id == id }?.name ?: "Product #$id"
            "$name x$qty"
        }
        cartText.text = "Cart: " + parts.joinToString(", ")
    }

    private fun checkout(token: String, storeId: Int) {
        if (cart.isEmpty()) {
            Toast.makeText(this, "Cart is empty", Toast.LENGTH_SHORT).show()
            return
        }
        // The empty-cart check runs first, so an empty cart shows its toast even while an order is
        // in flight.
        if (checkingOut) return
        checkingOut = true

        progress.visibility = View.VISIBLE
        // This snapshot fixes what is sent and what is later subtracted, so taps during the
        // request change neither.
        val items = cart.map { it.key to it.value }

        Thread {
            val res = ApiClient.createOrder(token, storeId, items)
            runOnUiThread {
                checkingOut = false
                progress.visibility = View.GONE
                if (res.success) {
                    Toast.makeText(this, "Order #${res.orderId} total ${res.total}", Toast.LENGTH_LONG).show()
                    // Only the ordered quantities are taken out, and only on success; taps made
                    // while the order was in flight stay. After a failure the cart stays intact.
                    for ((id, qty) in items) {
                        // If 2 were ordered and one more tap came in during the request, the cart
                        // holds 3 and 1 stays. With no extra taps, left is 0 and the entry is
                        // removed.
                        val left = (cart[id] ?: 0) - qty
                        if (left > 0) cart[id] = left else cart.remove(id)
                    }
                    updateCart()
                } else {
                    Toast.makeText(this, res.message, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Declared inner so it can use the activity's layoutInflater.
     */
    inner class ProductAdapter : BaseAdapter() {
        var items: List<ApiClient.Product> = emptyList()

        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        /**
         * The product id serves as the row id.
         */
        override fun getItemId(position: Int): Long = items[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused when one is given, and a new one is inflated only
            // otherwise. Both text fields are rewritten each time, so a recycled row shows no
            // stale product.
            val view = convertView ?: layoutInflater.inflate(R.layout.item_product, parent, false)
            val p = items[position]
            view.findViewById<TextView>(R.id.nameText).text = p.name
            view.findViewById<TextView>(R.id.priceText).text = "%.3f".format(p.price)
            return view
        }
    }
}
