/*
 * Builds and shows a modal about dialog from an inflated layout, filling each of its text views
 * with HTML whose anchors become tappable links. setHtmlLinkText is the shared step: every
 * link-bearing view goes through it, so the movement method and HTML parsing are applied the same
 * way everywhere. The version label is filled from a raw resource parsed by PropertyReader. The
 * close button dismisses the dialog created from the same builder.
 */
package com.sytevio.audiodetector.happycat.support

import android.app.Activity
import android.app.AlertDialog
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import com.sytevio.happycat.R

object AboutDialog {

    /**
     * LinkMovementMethod routes taps to the URL spans that Html.fromHtml creates for each anchor;
     * without it the links render but do nothing when tapped.
     */
    fun setHtmlLinkText(textView: TextView, linkText: String) {
        textView.isClickable = true
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = Html.fromHtml(linkText)
    }

    fun showAboutDialog(context: Activity) {
        val builder = AlertDialog.Builder(context)
        val layoutInflater = context.layoutInflater
        // Inflated without a parent because the builder, not a view group, becomes its host
        // through setView below.
        val dialogLayout = layoutInflater.inflate(R.layout.alert_dialog_about, null)

        val thankYouTextView = dialogLayout.findViewById<TextView>(R.id.thank_you_text_view)
        val thankYou = context.getString(R.string.thankyou)
        setHtmlLinkText(thankYouTextView, thankYou)


        // Any failure opening or parsing the version resource is caught and ignored, so the dialog
        // still opens and the version view keeps its layout text.
        try {
            val stream = context.resources.openRawResource(R.raw.version)
            val version: String = PropertyReader.INSTANCE.readValue(stream)
            dialogLayout.findViewById<TextView>(R.id.version_text_view).text = "v$version"
        } catch (exception: Exception) {
        }

        setHtmlLinkText(
            dialogLayout.findViewById<TextView>(R.id.sytevioTextView),
            "This app is created by <a href='https://apps.example/developer'>Example Developer</a>. For feedback or support contact <a href='mailto:developer@mail.example?subject=Happy Cat Support'>developer@mail.example</a>"
        )

        setHtmlLinkText(
            dialogLayout.findViewById<TextView>(R.id.rateTextView),
            "If your find this app valuable, please take a moment to <a href='https://store.example/apps/details?id=com.example.app'>rate it</a> so that others can find it."
        )

        setHtmlLinkText(
            dialogLayout.findViewById<TextView>(R.id.termsAndPrivacyTextView),
            "This software is provided as-is without any warranty and by using it you consent to the <a href='https://privacy.example/policy/'>Privacy Policy</a>"
        )

        val button = dialogLayout.findViewById<Button>(R.id.about_close_button)

        setHtmlLinkText(
            dialogLayout.findViewById<TextView>(R.id.sources_mag_textview),
            "* <a href='https://www.researchgate.net/publication/335482937_Melody_matters_An_acoustic_study_of_domestic_cat_meows_in_six_contexts_and_four_mental_states'>https://www.researchgate.net/publication/335482937_Melody_matters</a>"
        )

        setHtmlLinkText(
            dialogLayout.findViewById<TextView>(R.id.sources_saga_textview),
            "* <a href='http://vr.humlab.lu.se/projects/meowsic/about.html'>http://vr.humlab.lu.se/projects/meowsic/about.html </a>\n"
        )


        builder.setView(dialogLayout)

        val dialog = builder.create()
        // Set after create so the lambda can capture the built dialog it closes.
        button.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
}
