/*
 * Shows an about screen: it inflates its layout, writes the installed version name into a text
 * view, and makes two buttons open web pages in whatever app handles a view intent.
 */
package com.dordaro.relax.mainfragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dordaro.relax.R

class AboutFragment : Fragment() {
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_about, container, false)

        // The version name is read from the package manager at runtime, so it reflects the
        // installed build.
        val versionTxt = "Versão: " + rootView.context.packageManager.getPackageInfo(rootView.context.packageName, 0).versionName
        rootView.findViewById<TextView>(R.id.et_about_version).text = versionTxt


        rootView.findViewById<Button>(R.id.bt_about_relax).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://appsite.example/"))
            startActivity(browserIntent)
        }


        rootView.findViewById<Button>(R.id.bt_about_terms).setOnClickListener {
            // Each tap builds a fresh intent, and the page opens outside the app.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://appsite.example/terms_and_conditions/terms.html"))
            startActivity(browserIntent)
        }
        return rootView
    }


}
