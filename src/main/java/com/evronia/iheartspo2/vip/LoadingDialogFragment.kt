/*
 * Shows a full-screen loading dialog that cannot be cancelled, with a message whose text and size
 * follow a language code stored in the SPO2_CONFIG shared preferences. onCreateView inflates the
 * layout, and onViewCreated then reads the stored code to pick the matching string resource and
 * size. onCreateDialog turns off cancelling, and onStart stretches the window over a
 * half-transparent black backdrop. Instances come from newInstance with no arguments, so all state
 * is read from preferences.
 */
package com.evronia.iheartspo2.vip

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class LoadingDialogFragment : DialogFragment() {
    // settings
    private val CONFIG_FILE_NAME = "SPO2_CONFIG"
    /**
     * Preference key holding the language code; a missing key is read as "EN".
     */
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor
    private lateinit var tvLoadingMsg: TextView
    companion object{
        /**
         * No arguments bundle is set, so the message is chosen from preferences each time the view
         * is created.
         */
        fun newInstance() = LoadingDialogFragment()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because DialogFragment places the returned view inside its dialog
        // itself.
        return inflater.inflate(R.layout.dialog_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // settings
        settings = requireContext().getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE)
        settingsEditor = settings.edit()

        tvLoadingMsg = view.findViewById(R.id.tvLoadingMsg)
        // update UI
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            // Each branch reads the preference again. Any code not matched below, such as "FR",
            // falls to the final else and gets the English message at 30dp.
            tvLoadingMsg.setText(R.string.loading_message_en)
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            tvLoadingMsg.setText(R.string.loading_message_tw)
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            tvLoadingMsg.setText(R.string.loading_message_cn)
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            tvLoadingMsg.setText(R.string.loading_message_jp)
            // Japanese uses 24dp rather than 30dp.
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "KO") {
            tvLoadingMsg.setText(R.string.loading_message_kr)
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "MS") {
            tvLoadingMsg.setText(R.string.loading_message_ms)
            // Malay uses 26dp.
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "ES") {
            tvLoadingMsg.setText(R.string.loading_message_es)
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "DE") {
            tvLoadingMsg.setText(R.string.loading_message_de)
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TR") {
            tvLoadingMsg.setText(R.string.loading_message_tr)
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        } else {
            tvLoadingMsg.setText(R.string.loading_message_en)
            tvLoadingMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        }
    }

    /**
     * Turning off both cancel paths stops the back key and outside taps from closing the dialog,
     * so only code can dismiss it. DialogFragment sets the dialog's cancelable flag from its own
     * after this returns, so the fragment's flag is the one turned off.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        val dialog =  super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                // Sizing happens in onStart because the dialog and its window exist by then.
                // MATCH_PARENT on both axes makes the backdrop cover the whole screen.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                // ARGB value with alpha 0x80, which is 128 of 255, giving roughly half-opaque
                // black behind the message.
                window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#80000000")))
            }
        }
    }
}
