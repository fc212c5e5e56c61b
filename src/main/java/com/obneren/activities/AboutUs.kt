/*
 * Shows the about layout in the app's regular typeface. The back arrow and every other finish
 * leave with a fade-in under a left-to-right slide-out.
 */
package com.obneren.activities

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.obneren.R
import com.obneren.obneRenApp

/**
 * The about screen opened from the right drawer.
 */
class AboutUs : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_us)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_about_us_text).typeface = obneRenApp.typeface
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so that it sets this screen's exit animation.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.left_to_right_out)
    }
}
