package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.card2.RegisterEmailAddressFragment
import app.card2.RegistrationFragment
import app.util.LanguageHelper
import io.id123.professionalid.R

/**
 * Signs up a new user. The steps are fragments in R.id.FragmentContainer, starting with the email
 * address (RegisterEmailAddressFragment), which moves on to the code. A caller that already holds
 * the address (EMAIL_ID_REGISTRATION) starts at the profile form (RegistrationFragment).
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
            val first = if (intent.hasExtra("EMAIL_ID_REGISTRATION")) {
                RegistrationFragment().apply { arguments = intent.extras }
            } else {
                RegisterEmailAddressFragment()
            }
            supportFragmentManager.beginTransaction()
                .add(R.id.FragmentContainer, first)
                .commit()
        }
    }

    /** Results of the screens the steps start (camera, cropper, country list, code) go to the steps. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }
}
