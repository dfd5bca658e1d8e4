/*
 * Fragment base whose click handler ignores every tap unless overridden.
 */
package com.talvavan.boitoan.tuvi

import android.view.View
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment(), View.OnClickListener {
    override fun onClick(view: View) {}
}
