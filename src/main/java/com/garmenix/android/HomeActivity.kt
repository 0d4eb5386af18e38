/*
 * Shows the saved profile (name, type, email and the raw comma-joined permissions) from the shared
 * auth preferences and offers a logout that wipes them.
 */
package com.garmenix.android

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class HomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val prefs = getSharedPreferences("ora_auth", MODE_PRIVATE)
        val name = prefs.getString("name", "") ?: ""
        val email = prefs.getString("email", "") ?: ""
        val type = prefs.getString("type", "") ?: ""
        val permissions = prefs.getString("permissions", "") ?: ""

        findViewById<TextView>(R.id.welcomeText).text = "Welcome, $name"
        findViewById<TextView>(R.id.detailsText).text =
            "Type: $type\nEmail: $email\nPermissions: $permissions"

        findViewById<Button>(R.id.logoutButton).setOnClickListener {
            // This clears every key, not just the token, matching the dashboard's logout, so
            // LoginActivity shows its form instead of redirecting.
            prefs.edit().clear().apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }
}
