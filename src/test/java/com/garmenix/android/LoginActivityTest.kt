/*
 * Checks LoginActivity under Robolectric against an API process started by the StoreApi rule:
 * refusal of an empty field, a sign-in that fills the "ora_auth" preferences and opens the
 * dashboard, an API rejection, and a stored token that skips the form. Forms are filled through
 * submitLogin, which launches the screen from the app's launcher intent.
 */
package com.garmenix.android

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule val api = StoreApi()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("ora_auth", Context.MODE_PRIVATE)

    @Test
    fun appStartsOnLoginAndAnEmptyPasswordIsRefusedWithoutARequest() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The launcher intent must resolve to LoginActivity, as submitLogin relies on it.
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        val login = submitLogin("admin@example.com", "")
        assertEquals("Email and password are required", login.findViewById<TextView>(R.id.errorText).text.toString())
        // Refused before anything starts: no progress bar, the button stays enabled and no screen
        // is started.
        assertEquals(View.GONE, login.findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun signInSavesTheAccountAndOpensTheDashboard() {
        val login = signIn("cashier@example.com", "cashier123")

        assertEquals(DashboardActivity::class.java.name, nextStarted(login))
        // The token's value comes from the API, so only its presence is checked.
        assertFalse(prefs.getString("token", "").isNullOrBlank())
        assertEquals("Karim Cashier", prefs.getString("name", null))
        assertEquals("cashier@example.com", prefs.getString("email", null))
        assertEquals("staff", prefs.getString("type", null))
        assertEquals("orders_create,orders_view", prefs.getString("permissions", null))
        // Store fields come from the signed-in account; the cashier belongs to store 2.
        assertEquals(2, prefs.getInt("store_id", 0))
        assertEquals("Harbour Mall", prefs.getString("store_name", null))
        assertTrue(prefs.getString("device_name", "")!!.startsWith("Mobile-"))
    }

    @Test
    fun aWrongPasswordShowsTheApiMessageAndKeepsTheForm() {
        val login = submitLogin("admin@example.com", "wrong")
        val error = login.findViewById<TextView>(R.id.errorText)
        // The rejection is posted from a background thread, so the error text stays empty until
        // then.
        waitUntil { error.text.isNotEmpty() }

        assertEquals("Invalid email or password", error.text.toString())
        assertFalse(login.isFinishing)
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
        assertFalse(prefs.contains("token"))
    }

    @Test
    fun aStoredTokenGoesStraightToTheDashboard() {
        // commit writes synchronously, so the token is there before the activity is created.
        prefs.edit().putString("token", "saved").commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // The redirect happens during setup; the token's value is not checked against the API
        // here.
        assertTrue(login.isFinishing)
        assertEquals(DashboardActivity::class.java.name, nextStarted(login))
    }
}
