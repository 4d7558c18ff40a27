/*
 * Collects a search text and a gender choice into a Filter and hands it back to the calling
 * activity as the result. Apply returns RESULT_OK with the Filter attached, while Back returns
 * RESULT_CANCELED with no data. Both exits clear RelaxApp.showPin before the activity closes.
 */
package com.dordaro.relax.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.classes.Filter
import com.dordaro.relax.utils.Utils
import kotlinx.android.synthetic.main.activity_filter_search.*

class FilterSearchActivity : BaseActivity() {

    private lateinit var filter: Filter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_search)

        filter = Filter()

        // Gender: 0 = any, 1 = men, 2 = women
        filter.gender = 0
        filter.filter = ""

        bt_apply_filters.setOnClickListener {

            filter.filter = et_filter_search.text.toString()

            // The men button is checked first, then the women button. If neither is checked, the
            // gender falls back to 0 (any).
            if (rb_men.isChecked) {
                filter.gender = 1
            } else if (rb_women.isChecked) {
                filter.gender = 2
            } else {
                filter.gender = 0
            }

            RelaxApp.showPin = false

            val i = Intent()
            // The whole Filter travels under FILTER_TEXT_KEY, not just the text.
            i.putExtra(Utils.FILTER_TEXT_KEY, filter)
            setResult(Activity.RESULT_OK, i)
            finish()
        }
    }

    override fun onBackPressed() {
        RelaxApp.showPin = false
        setResult(Activity.RESULT_CANCELED)

        super.onBackPressed()
    }
}
