/*
 * Exercises the screens reached after login: the point of sale with its category filter, cart and
 * checkout, the orders list and its filters, the products list, and each screen's menu button. A
 * new API process from the StoreApi rule backs every test, and signInAsAdmin runs after it, so
 * each test starts signed in as the admin of store 1. Screens load data on a background thread, so
 * reads first wait with waitUntil; cards and grid turn built views back into text for plain string
 * comparisons.
 */
package com.garmenix.android

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreScreensTest {
    @get:Rule val api = StoreApi()

    @Before
    fun signInAsAdmin() {
        signIn("admin@example.com", "admin123")
    }

    /**
     * Builds and resumes the screen directly rather than through an intent from another screen.
     */
    private fun <T : Activity> open(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().get()

    /** The texts of each card in [layout], one list per card; a plain line such as "No orders" is a list of one. */
    private fun cards(layout: LinearLayout) = (0 until layout.childCount).map { i ->
        when (val child = layout.getChildAt(i)) {
            is TextView -> listOf(child.text.toString())
            else -> ((child as ViewGroup).getChildAt(0) as LinearLayout).let { inner ->
                (0 until inner.childCount).map { (inner.getChildAt(it) as TextView).text.toString() }
            }
        }
    }

    private fun openPos(): PosActivity {
        val pos = open(PosActivity::class.java)
        // Products load asynchronously; an empty adapter means the grid is not filled yet.
        waitUntil { pos.findViewById<GridView>(R.id.productsGrid).adapter.count > 0 }
        return pos
    }

    private fun grid(pos: PosActivity): List<String> {
        val grid = pos.findViewById<GridView>(R.id.productsGrid)
        return (0 until grid.adapter.count).map {
            // Each item view is built anew with no view to reuse, so its texts reflect the current
            // adapter data.
            val item = grid.adapter.getView(it, null, grid)
            item.findViewById<TextView>(R.id.nameText).text.toString() + " " + item.findViewById<TextView>(R.id.priceText).text
        }
    }

    private fun tap(pos: PosActivity, name: String) {
        val grid = pos.findViewById<GridView>(R.id.productsGrid)
        // Picks the first product with exactly that name; an unknown name throws
        // NoSuchElementException.
        val position = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as ApiClient.Product).name == name }
        grid.performItemClick(null, position, grid.adapter.getItemId(position))
    }

    private fun cartText(pos: PosActivity) = pos.findViewById<TextView>(R.id.cartText).text.toString()

    @Test
    fun pointOfSaleSellsTheCartAsOneOrder() {
        val pos = openPos()
        assertEquals("POS - Main Street (store 1)", pos.findViewById<TextView>(R.id.storeText).text.toString())
        val categories = pos.findViewById<LinearLayout>(R.id.categoriesLayout)
        val buttons = (0 until categories.childCount).map { categories.getChildAt(it) as Button }
        assertEquals(listOf("All", "Shirts", "Trousers"), buttons.map { it.text.toString() })
        assertEquals(listOf("Oxford Shirt 7.500", "Linen Shirt 9.250", "Chino Trousers 12.000"), grid(pos))
        // Index 2 is Trousers, narrowing the grid to one product; index 0, All, restores the full
        // list before the cart is filled.
        buttons[2].performClick()
        assertEquals(listOf("Chino Trousers 12.000"), grid(pos))
        buttons[0].performClick()

        tap(pos, "Oxford Shirt")
        tap(pos, "Linen Shirt")
        tap(pos, "Oxford Shirt")
        // Repeated taps raise the count of an existing line, which keeps the order of first tap.
        assertEquals("Cart: Oxford Shirt x2, Linen Shirt x1", cartText(pos))
        pos.findViewById<Button>(R.id.checkoutButton).performClick()
        waitUntil { cartText(pos) == "Cart: empty" }
        // 2 x 7.500 + 9.250 = 24.25; the toast prints the total without padding, while the
        // dashboard pads it to 24.250.
        assertEquals("Order #5 total 24.25", ShadowToast.getTextOfLatestToast())

        val orders = open(OrdersActivity::class.java)
        val ordersLayout = orders.findViewById<LinearLayout>(R.id.ordersLayout)
        waitUntil { ordersLayout.childCount > 0 }
        // The new order comes first, as the list is newest first.
        assertEquals("Order #5", cards(ordersLayout)[0][0])
        val dash = open(DashboardActivity::class.java)
        // The order placed from the POS counts as today's and as a mobile sale.
        waitUntil { dash.findViewById<TextView>(R.id.todayCount).text.toString() == "1" }
        assertEquals("24.250", dash.findViewById<TextView>(R.id.mobileTotal).text.toString())
    }

    @Test
    fun checkoutWithAnEmptyCartSendsNothing() {
        val pos = openPos()
        pos.findViewById<Button>(R.id.checkoutButton).performClick()

        assertEquals("Cart is empty", ShadowToast.getTextOfLatestToast())
        // Only the one message is shown, with no order response following it.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun aFailedOrderShowsTheErrorAndKeepsTheCart() {
        val pos = openPos()
        tap(pos, "Chino Trousers")
        // Switched after the products loaded, so only the checkout request fails.
        api.unreachable()
        pos.findViewById<Button>(R.id.checkoutButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertNotEquals("", ShadowToast.getTextOfLatestToast())
        assertEquals("Cart: Chino Trousers x1", cartText(pos))
    }

    @Test
    fun aCheckoutInFlightIsSentOnceAndKeepsLaterTaps() {
        val pos = openPos()
        tap(pos, "Oxford Shirt")
        pos.findViewById<Button>(R.id.checkoutButton).performClick()
        // The second click comes while the first request is still in flight.
        pos.findViewById<Button>(R.id.checkoutButton).performClick()
        tap(pos, "Oxford Shirt")
        tap(pos, "Linen Shirt")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        // Only the first Oxford Shirt was sent, so the total is 7.5.
        assertEquals("Order #5 total 7.5", ShadowToast.getTextOfLatestToast())
        // Items tapped after checkout survive the successful response; only what was sent is
        // removed.
        assertEquals("Cart: Oxford Shirt x1, Linen Shirt x1", cartText(pos))
        val orders = open(OrdersActivity::class.java)
        val ordersLayout = orders.findViewById<LinearLayout>(R.id.ordersLayout)
        waitUntil { ordersLayout.childCount > 0 }
        // A single new order, #5; the repeated click created no second one.
        assertEquals(listOf("Order #5", "Order #3", "Order #2", "Order #1"), cards(ordersLayout).map { it[0] })
    }

    @Test
    fun ordersListsTheStoresOrdersAndFiltersThem() {
        val orders = open(OrdersActivity::class.java)
        val layout = orders.findViewById<LinearLayout>(R.id.ordersLayout)
        fun apply(status: Int, from: String, to: String): List<List<String>> {
            orders.findViewById<Spinner>(R.id.statusSpinner).setSelection(status)
            orders.findViewById<EditText>(R.id.fromDate).setText(from)
            orders.findViewById<EditText>(R.id.toDate).setText(to)
            orders.findViewById<Button>(R.id.applyFilterButton).performClick()
            waitUntil { layout.childCount > 0 }
            return cards(layout)
        }
        waitUntil { layout.childCount > 0 }

        val all = cards(layout)
        assertEquals(listOf("Order #3", "Order #2", "Order #1"), all.map { it[0] })
        // A card holds the order number, the status and source, the total with three decimals, and
        // the creation time.
        assertEquals(listOf("Order #3", "Status: PREPARING  |  Source: web", "Total: 15.000", "2026-12-01 12:05:00"), all[0])
        val status = ((layout.getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout).getChildAt(1) as TextView
        // The status line's color depends on the status; this is the one expected for PREPARING.
        assertEquals(Color.parseColor("#D97706"), status.currentTextColor)

        // Arguments are the status spinner position and the from and to dates; empty dates leave
        // the range open.
        assertEquals(listOf("Order #1"), apply(4, "", "").map { it[0] })
        assertEquals(listOf("Order #2"), apply(0, "2026-11-15", "2026-11-20").map { it[0] })
        // A filter with no match leaves a single plain line instead of cards.
        assertEquals(listOf(listOf("No orders")), apply(3, "", ""))
    }

    @Test
    fun productsShowsACardPerProductWithItsPrice() {
        val products = open(ProductsActivity::class.java)
        val layout = products.findViewById<LinearLayout>(R.id.productsLayout)
        waitUntil { layout.childCount > 0 }

        assertEquals(listOf(listOf("Oxford Shirt", "KWD 7.500"), listOf("Linen Shirt", "KWD 9.250"),
            listOf("Chino Trousers", "KWD 12.000")), cards(layout))
    }

    @Test
    fun eachScreensMenuOpensTheDashboard() {
        for (screen in listOf(PosActivity::class.java, OrdersActivity::class.java, ProductsActivity::class.java)) {
            val activity = open(screen)
            activity.findViewById<Button>(R.id.menuButton).performClick()
            // For every screen listed, the menu button starts DashboardActivity.
            assertEquals(DashboardActivity::class.java.name, nextStarted(activity))
        }
    }
}
