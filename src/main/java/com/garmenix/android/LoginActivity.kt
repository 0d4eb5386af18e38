/*
 * Signs the user in and stores the session that DashboardActivity and HomeActivity read. An
 * existing token skips the form entirely. Otherwise a button click validates the input, calls
 * ApiClient.login on a background thread and, on success, saves every returned field and opens the
 * dashboard.
 */
package com.garmenix.android

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val emailInput = findViewById<EditText>(R.id.emailInput)
        val passwordInput = findViewById<EditText>(R.id.passwordInput)
        val loginButton = findViewById<Button>(R.id.loginButton)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val errorText = findViewById<TextView>(R.id.errorText)

        val prefs = getSharedPreferences("ora_auth", MODE_PRIVATE)
        // This check runs after the views are found but before the listener is set, so a stored
        // session never shows the form.
        if (!prefs.getString("token", null).isNullOrBlank()) {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
            return
        }

        loginButton.setOnClickListener {
            errorText.text = ""
            val email = emailInput.text.toString().trim()
            // Only the email is trimmed, and the password is sent exactly as typed.
            val password = passwordInput.text.toString()
            // With no ANDROID_ID the fallback "1" makes the device name "Mobile-1". Otherwise only
            // the last six characters of the id are kept.
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "1"
            val deviceName = "Mobile-${androidId.takeLast(6)}"

            if (email.isEmpty() || password.isEmpty()) {
                errorText.text = "Email and password are required"
                return@setOnClickListener
            }

            // Disabling the button stops a second request while one is in flight, and it is
            // re-enabled on both success and failure.
            loginButton.isEnabled = false
            progressBar.visibility = View.VISIBLE

            Thread {
                val result = ApiClient.login(email, password, deviceName)
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    loginButton.isEnabled = true
                    if (result.success) {
                        prefs.edit().apply {
                            putString("token", result.token)
                            putString("name", result.name)
                            putString("email", result.email)
                            putString("type", result.type)
                            // The list is joined with commas because DashboardActivity splits on
                            // commas to rebuild it.
                            putString("permissions", result.permissions.joinToString(","))
                            putInt("store_id", result.storeId)
                            putString("store_name", result.storeName)
                            putString("device_name", deviceName)
                            apply()
                        }
                        startActivity(Intent(this, DashboardActivity::class.java))
                        finish()
                    } else {
                        errorText.text = result.message
                    }
                }
            }.start()
        }
    }
}
