package com.dorbedex.dorbedex

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.card2.RegisterEmailAddressFragment
import app.util.LanguageHelper
import io.id123.professionalid.R

/**
 * Signs up a new user. The steps are fragments in R.id.FragmentContainer, starting with the email
 * address (RegisterEmailAddressFragment), which moves on to the code and the profile form itself.
 */
class RegistrationActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageHelper.wrap(newBase, LanguageHelper.getLanguage(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.FragmentContainer, RegisterEmailAddressFragment())
                .commit()
        }
    }
}
