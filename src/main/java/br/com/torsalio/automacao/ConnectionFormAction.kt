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
    @JvmField val name: EditText,
    @JvmField val host: EditText,
    @JvmField val database: EditText,
    @JvmField val activity: MainActivity,
    @JvmField val license: EditText,
    @JvmField val pageUrl: EditText,
    @JvmField val pageDdns: EditText,
    @JvmField val pageUser: EditText,
    @JvmField val pageSecret: EditText,
    @JvmField val cloudUrl: EditText,
    @JvmField val cloudUser: EditText,
    @JvmField val cloudSecret: EditText,
    @JvmField val pageFill: CheckBox,
    @JvmField val stored: JSONArray
) : () -> Any? {

    override fun invoke(): Any? {
        // Arguments follow the constructor order, with activity fourth, so any change to either
        // signature must keep the two in step.
        return MainActivity.runConnectionFormAction(name, host, database, activity, license, pageUrl, pageDdns, pageUser, pageSecret, cloudUrl, cloudUser, cloudSecret, pageFill, stored)
    }
}
