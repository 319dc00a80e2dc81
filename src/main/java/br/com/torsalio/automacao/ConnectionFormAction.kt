/*
 * Holds references to eleven text fields, a checkbox, the owning activity and a JSON array, and
 * when invoked as a no-argument function passes all of them in one call to
 * MainActivity.runConnectionFormAction, returning that call's result unchanged.
 */
package br.com.torsalio.automacao

import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONArray

class ConnectionFormAction(
    @JvmField val firstField: EditText,
    @JvmField val secondField: EditText,
    @JvmField val thirdField: EditText,
    @JvmField val activity: MainActivity,
    @JvmField val fourthField: EditText,
    @JvmField val fifthField: EditText,
    @JvmField val sixthField: EditText,
    @JvmField val seventhField: EditText,
    @JvmField val eighthField: EditText,
    @JvmField val ninthField: EditText,
    @JvmField val tenthField: EditText,
    @JvmField val eleventhField: EditText,
    @JvmField val checkBox: CheckBox,
    @JvmField val stored: JSONArray
) : () -> Any? {

    override fun invoke(): Any? {
        // Arguments follow the constructor order, with activity fourth, so any change to either
        // signature must keep the two in step.
        return MainActivity.runConnectionFormAction(firstField, secondField, thirdField, activity, fourthField, fifthField, sixthField, seventhField, eighthField, ninthField, tenthField, eleventhField, checkBox, stored)
    }
}
