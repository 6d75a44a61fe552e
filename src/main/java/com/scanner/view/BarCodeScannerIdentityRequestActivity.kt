package com.scanner.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.card2.IdentityRequestFragment
import io.id123.professionalid.R

/**
 * Hosts the identity-request screen for a scanned code. The QR invite screen starts it for result
 * (request 34) with SCANNER_CARD_ID, IS_FROM_VALID_SIGNATURE and IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT;
 * they are handed on as the fragment's arguments, and the fragment finishes this screen with OK.
 */
class BarCodeScannerIdentityRequestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner_identity_request)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (savedInstanceState == null) {
            val fragment = IdentityRequestFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(R.id.FragmentContainer, fragment, IdentityRequestFragment.tag)
                .commit()
        }
    }
}
