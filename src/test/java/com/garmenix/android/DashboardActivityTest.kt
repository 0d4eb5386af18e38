/*
 * Drives DashboardActivity under Robolectric against an API process that the StoreApi rule starts
 * for each test, after signIn has stored an account in the "ora_auth" preferences. Each test
 * builds its own dashboard, waits with waitUntil for what the background load posts, then checks
 * the counters, the permission-dependent drawer menu, the screens its entries start, and logout.
 * Started screens are only recorded and read back through nextStarted, so a test that needs the
 * next screen builds it itself.
 */
package com.garmenix.android

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    @get:Rule val api = StoreApi()

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("ora_auth", Context.MODE_PRIVATE)

    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    private fun text(activity: DashboardActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun sidebarButtons(activity: DashboardActivity): List<Button> {
        val sidebar = activity.findViewById<LinearLayout>(R.id.sidebar)
        return (0 until sidebar.childCount).map { sidebar.getChildAt(it) as Button }
    }

    @Test
    fun showsTheStoreSummaryAndACardPerLatestOrder() {
        signIn("admin@example.com", "admin123")
        val dash = dashboard()
        // The summary arrives from a background thread, so the counters still show "0" until it
        // posts.
        waitUntil { text(dash, R.id.allCount) != "0" }

        assertEquals("Welcome, Amal Admin", text(dash, R.id.welcomeText))
        // Order is today, all, mobile, web, each as count then total with three decimals; all
        // three orders are web orders totalling 43.750 and none is from today.
        assertEquals(listOf("0", "0.000", "3", "43.750", "0", "0.000", "3", "43.750"),
            listOf(R.id.todayCount, R.id.todayTotal, R.id.allCount, R.id.allTotal,
                R.id.mobileCount, R.id.mobileTotal, R.id.webCount, R.id.webTotal).map { text(dash, it) })
        assertEquals(3, dash.findViewById<LinearLayout>(R.id.latestLayout).childCount)
    }

    @Test
    fun anUnreachableApiKeepsTheDefaultsAndSaysSo() {
        signIn("admin@example.com", "admin123")
        // Set after signing in, so login succeeds and only the dashboard's summary request fails.
        api.unreachable()
        val dash = dashboard()
        waitUntil { text(dash, R.id.permText) == "Unable to load dashboard summary" }

        assertEquals("0", text(dash, R.id.allCount))
        assertEquals("0.000", text(dash, R.id.allTotal))
    }

    @Test
    fun theMenuOpensADrawerWithTheUsersScreens() {
        signIn("admin@example.com", "admin123")
        val dash = dashboard()
        dash.findViewById<Button>(R.id.menuButton).performClick()
        val drawer = dash.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer opens by settling a scroll; 50 steps of 20 ms idle the looper through one
        // second of clock, and computeScroll advances the animation at each step.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        val buttons = sidebarButtons(dash)
        assertEquals(listOf("POS", "Orders", "Products", "Profile", "Logout"), buttons.map { it.text.toString() })
        // Only the first four entries are clicked; Profile leads to HomeActivity, and the fifth,
        // Logout, has its own test.
        listOf(PosActivity::class, OrdersActivity::class, ProductsActivity::class, HomeActivity::class)
            .forEachIndexed { i, screen ->
                buttons[i].performClick()
                assertEquals(screen.java.name, nextStarted(dash))
            }

        // Cleared first, otherwise LoginActivity would find the stored token and skip the form.
        prefs.edit().clear().commit()
        signIn("cashier@example.com", "cashier123")
        // The cashier's permissions leave out Products, so the menu has four entries.
        assertEquals(listOf("POS", "Orders", "Profile", "Logout"), sidebarButtons(dashboard()).map { it.text.toString() })
    }

    @Test
    fun logoutClearsTheAccountAndShowsTheLoginForm() {
        signIn("admin@example.com", "admin123")
        val dash = dashboard()
        sidebarButtons(dash).last().performClick()

        assertTrue(prefs.all.isEmpty())
        assertTrue(dash.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextStarted(dash))
        // With the token gone, a new login screen stays open instead of forwarding to the
        // dashboard.
        assertFalse(Robolectric.buildActivity(LoginActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun profileShowsTheAccountAndLogsOut() {
        signIn("cashier@example.com", "cashier123")
        sidebarButtons(dashboard()).first { it.text == "Profile" }.performClick()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        assertEquals("Welcome, Karim Cashier", home.findViewById<TextView>(R.id.welcomeText).text.toString())
        // Details are the type, the email and the comma-joined permissions, one per line.
        assertEquals("Type: staff\nEmail: cashier@example.com\nPermissions: orders_create,orders_view",
            home.findViewById<TextView>(R.id.detailsText).text.toString())

        home.findViewById<Button>(R.id.logoutButton).performClick()
        assertTrue(prefs.all.isEmpty())
        assertEquals(LoginActivity::class.java.name, nextStarted(home))
    }

    @Test
    fun withoutATokenTheScreenOpensLogin() {
        val dash = dashboard()

        // Without a sign-in there is no token, so the dashboard finishes during setup and hands
        // over to LoginActivity.
        assertTrue(dash.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextStarted(dash))
    }
}
