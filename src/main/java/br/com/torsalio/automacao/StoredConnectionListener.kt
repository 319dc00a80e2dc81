/*
 * Fills the connection form from a saved JSON array whenever an adapter item is selected. Position
 * 0 leaves the form untouched, and any later position loads the array element one index lower.
 * Plain fields are copied with optString, so a missing key becomes an empty string. The two secret
 * values are passed through activity.protect(value, true) before display, and any failure leaves
 * the matching field blank.
 */
package br.com.torsalio.automacao

import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONArray

class StoredConnectionListener internal constructor(
    internal val stored: JSONArray,
    internal val connectionName: EditText,
    internal val ip: EditText,
    internal val database: EditText,
    internal val license: EditText,
    internal val pageUrl: EditText,
    internal val pageDdns: EditText,
    internal val pageUser: EditText,
    internal val pageFill: CheckBox,
    internal val pageSecretField: EditText,
    internal val cloudUrl: EditText,
    internal val cloudUser: EditText,
    internal val cloudSecretField: EditText,
    internal val activity: MainActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        var cloudSecret = ""
        // The first list entry has no array element behind it, so selecting position 3, for
        // example, loads stored[2].
        if (position > 0) {
            val item = stored.getJSONObject(position - 1)
            connectionName.setText(item.optString("name"))
            ip.setText(item.optString("host"))
            database.setText(item.optString("database"))
            license.setText(item.optString("license"))
            pageUrl.setText(item.optString("pageUrl"))
            pageDdns.setText(item.optString("pageDdns"))
            pageUser.setText(item.optString("pageUser"))
            // When the key is absent, the checkbox defaults to checked rather than unchecked.
            pageFill.isChecked = item.optBoolean("pageFill", true)
            // An empty stored value skips the protect call. An exception from it produces a blank
            // field instead of escaping the selection callback.
            val secret: String = try {
                val protectedValue = item.optString("pageSecret")
                if (protectedValue.isNotEmpty()) {
                    activity.protect(protectedValue, true)
                } else {
                    ""
                }
            } catch (e: Exception) {
                ""
            }
            pageSecretField.setText(secret)
            cloudUrl.setText(item.optString("cloudUrl"))
            cloudUser.setText(item.optString("cloudUser"))
            // cloudSecret starts as an empty string, so both a skipped call and a caught exception
            // leave the cloud field blank.
            try {
                val protectedValue = item.optString("cloudSecret")
                if (protectedValue.isNotEmpty()) {
                    cloudSecret = activity.protect(protectedValue, true)
                }
            } catch (e: Exception) {
                // leaves the field empty
            }
            cloudSecretField.setText(cloudSecret)
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }
}
