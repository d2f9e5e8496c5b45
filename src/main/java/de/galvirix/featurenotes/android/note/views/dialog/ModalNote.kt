/*
 * Shows a FeatureNoteModel as a themed dialog. configure inflates the data-bound layout and hands
 * it this instance, the model and the app icon. It then applies text and background colors, the
 * window gradient and the cancel rules, and adds one inflated item per note. The content view is
 * set only after all of that. onActionClick opens a note's link, and onDismissClick closes the
 * dialog.
 */
package de.galvirix.featurenotes.android.note.views.dialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.Toast

import de.galvirix.featurenotes.android.R
import de.galvirix.featurenotes.android.databinding.DialogModalBinding
import de.galvirix.featurenotes.android.databinding.ItemModalBinding
import de.galvirix.featurenotes.android.note.data.FeatureNoteModel
import de.galvirix.featurenotes.android.note.data.Note
import de.galvirix.featurenotes.android.utilities.ImageLoader

class ModalNote(context: Context) : FeatureNote(context) {
    private val TAG = "ModalNote"

    override fun configure(featureNoteModel: FeatureNoteModel?) {
        // A null model leaves the dialog untouched, with no content view set.
        if (featureNoteModel == null) {
            return
        }

        val layoutInflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding: DialogModalBinding = DialogModalBinding.inflate(layoutInflater)
        binding.modalNote = this
        binding.featureNoteModel = featureNoteModel
        binding.appIcon =getContext().resources.getDrawableForDensity(context.applicationInfo.icon, DisplayMetrics.DENSITY_XXHIGH)

        // Length 4 is treated as the "#RGB" short form and each digit is doubled, so "#3A0"
        // becomes "#33AA00". An empty string falls back to black, and any other length goes to
        // Color.parseColor unchanged.
        val textColor = when (featureNoteModel.theme.textColor.length) {
            0 -> {
                "#000000"
            }
            4 -> {
                "#" + featureNoteModel.theme.textColor.substring(1, 2)
                    .repeat(2) + featureNoteModel.theme.textColor.substring(2, 3)
                    .repeat(2) + featureNoteModel.theme.textColor.substring(3, 4)
                    .repeat(2)
            }
            else -> {
                featureNoteModel.theme.textColor
            }
        }
        // A string Color.parseColor cannot read throws IllegalArgumentException, which is not
        // caught here.
        val finalTextColor = Color.parseColor(textColor)
        binding.tvAppVersion.setTextColor(finalTextColor)
        binding.tvDialogTitle.setTextColor(finalTextColor)
        binding.tvDismiss.setTextColor(finalTextColor)

        // Same normalization as the text color, but an empty string falls back to white, and
        // "#FFF" becomes "#FFFFFF".
        val backgroundColor = when (featureNoteModel.theme.backgroundColor.length) {
            0 -> {
                "#FFFFFF"
            }
            4 -> {
                "#" + featureNoteModel.theme.backgroundColor.substring(1, 2)
                    .repeat(2) + featureNoteModel.theme.backgroundColor.substring(2, 3)
                    .repeat(2) + featureNoteModel.theme.backgroundColor.substring(3, 4)
                    .repeat(2)
            }
            else -> {
                featureNoteModel.theme.backgroundColor
            }
        }
        val finalBackgroundColor = Color.parseColor(backgroundColor)
        // Background tint needs API 21, so on older devices svBase keeps whatever background its
        // layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.svBase.backgroundTintList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_enabled)
                ),
                intArrayOf(
                    finalBackgroundColor
                )
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SRC makes the tint color replace the drawable's pixels instead of blending with
            // them, so the background shows exactly finalBackgroundColor.
            binding.svBase.backgroundTintMode = PorterDuff.Mode.SRC
        }

        // OR keeps the view's existing paint flags and only adds underlining.
        binding.tvDismiss.setPaintFlags(binding.tvDismiss.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)

        // Only the first two gradient colors are used, top to bottom, and they are passed to
        // parseColor without the short-form expansion above. Fewer than two entries make the
        // indexing throw. With no window, the gradient is skipped.
        window?.decorView?.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                Color.parseColor(featureNoteModel.theme.backgroundGradient.colors[0]),
                Color.parseColor(featureNoteModel.theme.backgroundGradient.colors[1])
            )
        )

        // check if we have to show the lockdown items or our regular ones
        val notes = if (featureNoteModel.lockdown.active) {
            // During a lockdown, only type "soft" lets back presses and outside touches close the
            // dialog. Any other type leaves onDismissClick as the way to close it.
            setCancelable(featureNoteModel.lockdown.type == "soft")
            setCanceledOnTouchOutside(featureNoteModel.lockdown.type == "soft")
            featureNoteModel.lockdown.notes
        } else {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            featureNoteModel.notes
        }

        // toInt drops the fractional pixel part, so 12.7 becomes 12.
        val spacing = context.resources.getDimension(R.dimen.dlg_inner_margin).toInt()

        for (note in notes) {
            // Inflate a new view for each note and add it to the dialog
            val item = ItemModalBinding.inflate(layoutInflater)
            item.note = note
            // Item text color is fixed to black, independent of the theme's text color.
            item.textColor = "#000000"
            // An empty imageUrl skips loading, and each note gets its own ImageLoader.
            if (note.imageUrl != "") {
                val imageLoader = ImageLoader()
                imageLoader.load(note.imageUrl, item.ivFeatureIcon)
            }

            // Add some vertical space between the individual views
            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Top and bottom margins both use spacing, so two neighbouring items end up 2 ×
            // spacing apart.
            params.setMargins(0, spacing, 0, spacing)
            item.root.layoutParams = params
            binding.layoutFeatures.addView(item.root)
        }

        setContentView(binding.root)
    }

    fun onActionClick(actionUrl: String) {
        // An empty action URL does nothing.
        if (actionUrl != "") {
            try {
                // Only ActivityNotFoundException is caught; it is logged and shown as a toast, and
                // any other exception from startActivity propagates.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))
                getContext().startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                Log.w(TAG, "Cannot find any activity that can handle url: $actionUrl")
                Toast.makeText(getContext(), "No activity found to handle the link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    fun onDismissClick() {
        // dismiss closes the dialog even when it was made non-cancelable during a lockdown.
        dismiss()
    }
}
