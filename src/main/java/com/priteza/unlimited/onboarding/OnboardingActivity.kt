/*
 * Shows a create-account button that opens RegisterActivity and a sign-in text that opens
 * LoginActivity. Each time the screen returns to the foreground it asks Firebase Auth for the
 * current user and finishes itself if one is signed in.
 */
package com.priteza.unlimited.onboarding

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.priteza.unlimited.R

class OnboardingActivity : AppCompatActivity() {

    private lateinit var btnCreateAccount: Button
    private lateinit var txtSignIn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        btnCreateAccount = findViewById(R.id.btnCreateAccount)
        txtSignIn = findViewById(R.id.txtsignin)



            btnCreateAccount.setOnClickListener ({
                val intent = Intent(this@OnboardingActivity, RegisterActivity::class.java)
                startActivity(intent)
            })

        txtSignIn.setOnClickListener {
            val intent = Intent(this@OnboardingActivity, LoginActivity::class.java)
            startActivity(intent)

        }
    }

    /**
     * onResume also runs when the user comes back here from the login or register screen, so a
     * sign-in made there closes this screen.
     */
    override fun onResume() {
        super.onResume()

        val auth =  FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            finish()
        }
    }

}
