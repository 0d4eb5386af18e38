package com.garmenix.android

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import java.net.ServerSocket
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in API (stubs/store_api.py) for one test and points the app at it. */
class StoreApi : ExternalResource() {
    private lateinit var process: Process

    override fun before() {
        process = ProcessBuilder("python3", "stubs/store_api.py", "--port", "0").redirectErrorStream(true).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stand-in API did not start")
        System.setProperty("store.base_url", line.substringAfter(" on "))
    }

    override fun after() {
        process.destroy()
        System.clearProperty("store.base_url")
    }

    /** Points the app at a port where nothing listens. */
    fun unreachable() {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("store.base_url", "http://127.0.0.1:$port/store/")
    }
}

/** Idles the main looper until the screens' background thread has posted what [done] waits for. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Starts the app from its launcher entry and submits the login form, as a user would. */
fun submitLogin(email: String, password: String): LoginActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
    login.findViewById<EditText>(R.id.emailInput).setText(email)
    login.findViewById<EditText>(R.id.passwordInput).setText(password)
    login.findViewById<Button>(R.id.loginButton).performClick()
    return login
}

/** Signs in and waits until the login screen has handed on to the dashboard. */
fun signIn(email: String, password: String): LoginActivity =
    submitLogin(email, password).also { login -> waitUntil { login.isFinishing } }

/** The class name of the screen that [activity] started last. */
fun nextStarted(activity: Activity): String = shadowOf(activity).nextStartedActivity.component!!.className
