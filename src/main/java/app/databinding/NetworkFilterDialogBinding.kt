/*
 * Typed references to the views of the network filter dialog: three network type checkboxes, the
 * operator radio group, labels, icons and two layout guidelines, all under a `CardView` root. It
 * has no `inflate`, so whoever creates it must supply views already found.
 */
package app.databinding

import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Guideline

class NetworkFilterDialogBinding(
    val root: CardView, val checkBox2g: AppCompatCheckBox, val checkBox4g: AppCompatCheckBox, val checkBox5g: AppCompatCheckBox,
    val closeIcon: ImageView, val guideline1: Guideline, val guideline3: Guideline, val infoIcon: ImageView,
    val networkRadioGroup: RadioGroup, val operatorLabel: TextView, val typeLabel: TextView
)
