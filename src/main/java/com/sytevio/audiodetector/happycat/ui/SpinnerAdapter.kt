/*
 * Supplies spinner rows built from a custom layout that shows the item text and an image. A tap on
 * either one calls a single shared onClick callback.
 */
package com.sytevio.audiodetector.happycat.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.sytevio.happycat.R

class SpinnerAdapter(
	applicationContext: Context,
	resource: Int,
	private val spinnerItems: List<String>
) : ArrayAdapter<String>(applicationContext, resource, spinnerItems) {

	/**
	 * Must be assigned before any row is tapped, or accessing the lateinit property throws; its
	 * Boolean result is ignored here.
	 */
	lateinit var onClick: () -> Boolean
	private val inflater: LayoutInflater = LayoutInflater.from(applicationContext)

	@SuppressLint("ViewHolder", "InflateParams")
	override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
		// A new view is inflated on every call, and convertView is ignored.
		val myView = inflater.inflate(R.layout.custom_spinner_item, null)
		myView.findViewById<TextView>(R.id.spinner_item_text).also {
			it.text = spinnerItems[position]
			it.setOnClickListener {
				onClick()
			}
		}
		myView.findViewById<ImageView>(R.id.my_spinner_image).setOnClickListener {
			onClick()
		}

		return myView
	}
}
