/*
 * Builds the four system sans-serif faces once in onCreate and publishes them, plus monospace,
 * through companion fields under many role names, with several roles sharing one face. Screens
 * read these fields directly, as AboutUs does, so the fields stay null until Application.onCreate
 * has run, which Android does before any activity starts.
 */
package com.obneren

import android.app.Application
import android.graphics.Typeface

/**
 * The application. Holds the typefaces the screens read; no font files ship, so they are the
 * system faces.
 */
class obneRenApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // A family name with a style returns a system font, and no asset is loaded.
        val regular = Typeface.create("sans-serif", Typeface.NORMAL)
        val bold = Typeface.create("sans-serif", Typeface.BOLD)
        val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val light = Typeface.create("sans-serif-light", Typeface.NORMAL)

        typeface = regular
        labelTypeface = medium
        textTypeface = regular
        hashTypeface = Typeface.MONOSPACE
        sizeTypeface = medium
        fontRegular = regular
        fontBold = bold
        fontMedium = medium
        typefaceButton = medium
        typefaceDescription = regular
        typefaceMessage = regular
        primaryTypeface = regular
        secondaryTypeface = light
        valueTypeface = bold
    }

    companion object {
        @JvmField var typeface: Typeface? = null
        @JvmField var labelTypeface: Typeface? = null
        @JvmField var textTypeface: Typeface? = null
        @JvmField var hashTypeface: Typeface? = null
        var sizeTypeface: Typeface? = null
        @JvmField var fontRegular: Typeface? = null
        @JvmField var fontBold: Typeface? = null
        @JvmField var fontMedium: Typeface? = null
        @JvmField var typefaceButton: Typeface? = null
        @JvmField var typefaceDescription: Typeface? = null
        @JvmField var typefaceMessage: Typeface? = null
        @JvmField var primaryTypeface: Typeface? = null
        @JvmField var secondaryTypeface: Typeface? = null
        @JvmField var valueTypeface: Typeface? = null
    }
}
