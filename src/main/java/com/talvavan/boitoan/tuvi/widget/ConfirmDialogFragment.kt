/*
 * Builds a confirmation dialog from four strings and reports button presses to a listener.
 * newInstance packs the strings into the fragment's arguments, and onCreateDialog reads them back
 * under the same keys, adding only the parts that are non-empty. Callers attach a DialogListener
 * through setDialogListener. A button press does nothing while no listener is attached.
 */
package com.talvavan.boitoan.tuvi.widget

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.talvavan.boitoan.tuvi.BaseActivity
import com.talvavan.boitoan.tuvi.R

class ConfirmDialogFragment : DialogFragment() {

    companion object DialogFactory{
        fun newInstance(title: String, message: String, positive: String, negative: String): ConfirmDialogFragment{
            val fragment = ConfirmDialogFragment()

            val bundle = Bundle()
            // These keys must match the ones read in onCreateDialog. The fragment framework keeps
            // arguments when the fragment is recreated, but it does not keep the listener field.
            bundle.putString("title", title)
            bundle.putString("message", message)
            bundle.putString("positive", positive)
            bundle.putString("negative", negative)

            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Readable from outside, but assignable only through setDialogListener.
     */
    var listener : DialogListener? = null
        private set

    fun setDialogListener(dialogListener: DialogListener) {
        listener = dialogListener
    }

    interface DialogListener{
        fun onPositiveClick()
        fun onNegativeClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title: String? = arguments?.getString("title")
        val message: String? = arguments?.getString("message")
        val positiveText: String? = arguments?.getString("positive")
        val negativeText: String? = arguments?.getString("negative")

        val builder = AlertDialog.Builder(activity as BaseActivity, R.style.AlertDialogStyle)

        if(title != null && title.isNotEmpty()){
            builder.setTitle(title)
        }

        if(message != null && message.isNotEmpty()){
            builder.setMessage(message)
        }

        // A null or empty button text leaves that button off. An empty negative text therefore
        // yields a dialog with only the positive button.
        if(positiveText != null && positiveText.isNotEmpty()){
            builder.setPositiveButton(positiveText, DialogInterface.OnClickListener { _, _ ->
                listener?.onPositiveClick()
            })
        }

        if(negativeText != null && negativeText.isNotEmpty()){
            builder.setNegativeButton(negativeText, DialogInterface.OnClickListener { _, _ ->
                listener?.onNegativeClick()
            })
        }

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
