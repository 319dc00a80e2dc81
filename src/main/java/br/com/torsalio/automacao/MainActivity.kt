/*
 * The app's only screen. Holds the pending file chooser callback, shows short messages, encrypts
 * and decrypts secrets through LoginCipher, and saves the connection form: runConnectionFormAction
 * checks the name and licence date, stores the entry (secrets encrypted) in SharedPreferences and
 * makes it the active connection.
 */
package br.com.torsalio.automacao

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    var fileCallback: ValueCallback<Array<Uri>>? = null

    fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    fun protect(value: String, decrypt: Boolean = false): String = LoginCipher.protect(value, decrypt)

    companion object {
        internal const val PREFS = "automacao"
        internal const val CONNECTIONS = "connections"
        internal const val ACTIVE = "active"

        @JvmStatic
        fun runConnectionFormAction(
            name: EditText,
            host: EditText,
            database: EditText,
            activity: MainActivity,
            license: EditText,
            pageUrl: EditText,
            pageDdns: EditText,
            pageUser: EditText,
            pageSecret: EditText,
            cloudUrl: EditText,
            cloudUser: EditText,
            cloudSecret: EditText,
            pageFill: CheckBox,
            stored: JSONArray
        ): Boolean {
            val connectionName = name.text.toString().trim()
            if (connectionName.isEmpty()) {
                activity.toast("Informe o nome da conexão.")
                return false
            }
            val expiry = license.text.toString().trim()
            if (expiry.isNotEmpty() && !LicenseReminder.validDate(expiry)) {
                activity.toast("Data da licença inválida. Use o formato AAAA-MM-DD.")
                return false
            }
            fun secret(field: EditText) =
                field.text.toString().let { if (it.isEmpty()) "" else activity.protect(it) }
            val item = JSONObject()
                .put("name", connectionName)
                .put("host", host.text.toString().trim())
                .put("database", database.text.toString().trim())
                .put("license", expiry)
                .put("pageUrl", pageUrl.text.toString().trim())
                .put("pageDdns", pageDdns.text.toString().trim())
                .put("pageUser", pageUser.text.toString())
                .put("pageFill", pageFill.isChecked)
                .put("pageSecret", secret(pageSecret))
                .put("cloudUrl", cloudUrl.text.toString().trim())
                .put("cloudUser", cloudUser.text.toString())
                .put("cloudSecret", secret(cloudSecret))
            val index = (0 until stored.length())
                .firstOrNull { stored.getJSONObject(it).optString("name") == connectionName }
            stored.put(index ?: stored.length(), item)
            activity.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(CONNECTIONS, stored.toString())
                .putString(ACTIVE, connectionName)
                .apply()
            return true
        }
    }
}
