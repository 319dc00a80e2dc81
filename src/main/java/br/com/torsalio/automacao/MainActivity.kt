/*
 * The app's only screen: a WebView with a progress bar over it that opens the active connection's
 * page, fills its login by JavaScript and falls back to the DDNS address when the page cannot load.
 * The connection form saves connections (secrets encrypted through LoginCipher) in
 * SharedPreferences; runConnectionFormAction checks the name and licence date, stores the entry,
 * makes it active and opens it. At start it reminds of a licence that expires within ten days and
 * quietly checks the saved version file's address for an update (AppUpdater); the action bar menu
 * moves around the page and opens the form, the cloud and the update check.
 */
package br.com.torsalio.automacao

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Holds the page's pending file-chooser callback. onActivityResult hands it the FILE_CHOOSER
     * result, which is null when the chooser is cancelled, and then clears it so a callback is
     * answered only once.
     */
    var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set in onCreate before anything loads. It is internal so that runConnectionFormAction in the
     * companion can open the saved page on it.
     */
    internal lateinit var web: WebView
    /**
     * Days left, kept while the notification permission request is pending, so that
     * onRequestPermissionsResult can post the reminder that was held back.
     */
    private var reminderDays: Long? = null
    /**
     * Built on first use: by the start-up check, by the menu's update check, or by the return from
     * the install-permission screen.
     */
    private val updater by lazy { AppUpdater(this) }

    /**
     * Read anew on every access, so each call sees whatever runConnectionFormAction or askUpdate
     * last stored under PREFS.
     */
    private val prefs get() = getSharedPreferences(PREFS, MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webChromeClient = AutomationChromeClient(progress, this@MainActivity)
            webViewClient = object : WebViewClient() {
                // Every finished page, including the DDNS page, goes through autoFill, which
                // decides by URL prefix which login to fill, if any.
                override fun onPageFinished(view: WebView, url: String) = autoFill(url)

                // Falls back only when all of these hold: a connection is active, it has a DDNS
                // address, the failed request is the main document rather than an image or script,
                // and its URL lies under pageUrl. So a failing DDNS page that is not under pageUrl
                // does not reload itself.
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                    val item = active() ?: return
                    val ddns = item.optString("pageDdns")
                    if (request.isForMainFrame && ddns.isNotEmpty() && under(request.url.toString(), item.optString("pageUrl"))) {
                        view.loadUrl(ddns)
                    }
                }
            }
        }
        setContentView(FrameLayout(this).apply {
            addView(web)
            // Added second, so it is drawn over the top of the WebView, full width and only as
            // tall as it needs.
            addView(progress, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        // With no active connection the form opens at once and nothing loads. Otherwise the saved
        // page loads and the licence reminder is checked, so the reminder only runs for a
        // connection that is active at start.
        val item = active()
        if (item == null) {
            showForm()
        } else {
            web.loadUrl(item.optString("pageUrl"))
            remind(item)
        }
        // The start-up update check runs only once an address has been saved through askUpdate.
        prefs.getString(UPDATE, null)?.let { updater.check(it, true) }
    }

    fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Used in both directions: runConnectionFormAction calls it with decrypt false when saving,
     * and secret() calls it with true when filling.
     */
    fun protect(value: String, decrypt: Boolean = false): String = LoginCipher.protect(value, decrypt)

    /**
     * The whole list of connections is kept as one JSON array string. The "[]" default means
     * callers can iterate before anything was saved, with no null check.
     */
    private fun stored() = JSONArray(prefs.getString(CONNECTIONS, "[]"))

    /**
     * Looks up the connection named by ACTIVE. It returns null when no name is stored or no saved
     * entry has it, and the first match wins if names repeat.
     */
    private fun active(): JSONObject? {
        val name = prefs.getString(ACTIVE, null) ?: return null
        val stored = stored()
        return (0 until stored.length()).map { stored.getJSONObject(it) }.firstOrNull { it.optString("name") == name }
    }

    /**
     * A prefix test with any trailing slashes of the base dropped, so a base "B/" matches both "B"
     * and "B/login". An empty base matches nothing, which keeps a blank cloudUrl or pageDdns from
     * catching every page.
     */
    private fun under(url: String, base: String) = base.isNotEmpty() && url.startsWith(base.trimEnd('/'))

    /**
     * Empty stored values stay empty. Any failure while reading a secret back yields an empty
     * password instead of an exception inside onPageFinished.
     */
    private fun secret(value: String) = try {
        if (value.isEmpty()) "" else protect(value, true)
    } catch (e: Exception) {
        ""
    }

    /** Fills the cloud login on cloud pages and, with pageFill on, the system login on its pages. */
    private fun autoFill(url: String) {
        // The cloud check comes first, so a page under both cloudUrl and pageUrl gets the cloud
        // login. pageFill counts as true when the entry lacks the key.
        val item = active() ?: return
        if (under(url, item.optString("cloudUrl"))) {
            fill(item.optString("cloudUser"), secret(item.optString("cloudSecret")))
        } else if (item.optBoolean("pageFill", true) &&
            (under(url, item.optString("pageUrl")) || under(url, item.optString("pageDdns")))
        ) {
            fillPage(item)
        }
    }

    /**
     * Also used by the menu's fill item, which ignores pageFill.
     */
    private fun fillPage(item: JSONObject) = fill(item.optString("pageUser"), secret(item.optString("pageSecret")))

    /** Puts user and password into the page's first password input and the text input before it. */
    private fun fill(user: String, password: String) {
        // JSONObject.quote turns each value into a quoted, escaped string literal, so a quote or
        // backslash in the password stays inside its argument; the tests use a password containing
        // a quote. After setting each value the script dispatches a bubbling input event, because
        // assigning value alone fires no event for the page's listeners. With no password input on
        // the page the script does nothing.
        web.evaluateJavascript(
            "(function(u,p){var s=document.querySelector('input[type=password]');if(!s)return;" +
                "var f=s.form||document,n=f.querySelector('input[type=text],input[type=email],input:not([type])');" +
                "function set(e,v){e.value=v;e.dispatchEvent(new Event('input',{bubbles:true}));}" +
                "if(n)set(n,u);set(s,p);})(" + JSONObject.quote(user) + "," + JSONObject.quote(password) + ")",
            null
        )
    }

    private fun remind(item: JSONObject) {
        // remaining gives the whole days from today to the saved date, or null when the date is
        // blank, malformed, already past or more than ten days away. So a date ten days ahead
        // gives 10, the day itself gives 0, and eleven days ahead gives nothing.
        val days = LicenseReminder.remaining(LocalDate.now().toString(), item.optString("license")) ?: return
        // From API 33, posting needs the runtime POST_NOTIFICATIONS grant. Without it the days are
        // kept and the reminder waits for the user's answer; older versions post at once.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            reminderDays = days
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATIONS)
        } else {
            notifyLicense(days)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val days = reminderDays
        // Posts only for this request code, with days pending and the first result granted. A
        // refusal drops the reminder for this start.
        if (requestCode == NOTIFICATIONS && days != null && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            notifyLicense(days)
        }
    }

    private fun notifyLicense(days: Long) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel again with the same id is harmless. The fixed notification id 1
        // makes a later reminder replace an earlier one.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Licença", NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(
            1,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Licença")
                .setContentText(if (days == 0L) "Licença vence hoje" else "Licença vence em $days dias")
                .build()
        )
    }

    private fun showForm() {
        val stored = stored()
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Plain fields go straight into the form. Secret fields and fields with an icon go into a
        // row, where the text takes whatever width the eye button or icon leaves. The order of
        // these calls is the order of the EditTexts in the view tree, which the tests and Launcher
        // index into: 0 is the name, 3 the licence, 4 the system address and 7 the system
        // password.
        fun field(hint: String, secret: Boolean = false, icon: Int = 0): EditText {
            val text = EditText(this).apply {
                this.hint = hint
                if (secret) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            if (!secret && icon == 0) {
                form.addView(text)
                return text
            }
            val row = LinearLayout(this)
            row.addView(text, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (secret) {
                row.addView(ImageButton(this).apply {
                    setImageResource(R.drawable.login_eye)
                    contentDescription = "Mostrar senha"
                    setOnClickListener {
                        text.inputType = InputType.TYPE_CLASS_TEXT or if (text.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0)
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
                    }
                })
            } else {
                row.addView(ImageView(this).apply { setImageResource(icon) })
            }
            form.addView(row)
            return text
        }
        form.addView(ImageView(this).apply { setImageResource(R.drawable.data_system_logo) })
        val spinner = Spinner(this)
        form.addView(spinner)
        val name = field("Nome da conexão")
        val host = field("IP do servidor")
        val database = field("Banco de dados")
        val license = field("Validade da licença (AAAA-MM-DD)")
        val pageUrl = field("Endereço do sistema")
        val pageDdns = field("Endereço DDNS (alternativo)")
        val pageUser = field("Usuário do sistema", icon = R.drawable.login_user)
        val pageSecret = field("Senha do sistema", secret = true)
        val pageFill = CheckBox(this).apply {
            text = "Preencher login automaticamente"
            isChecked = true
        }
        form.addView(pageFill)
        val cloudUrl = field("Endereço da nuvem")
        val cloudUser = field("Usuário da nuvem", icon = R.drawable.login_user)
        val cloudSecret = field("Senha da nuvem", secret = true)
        // Position 0 is the new-connection label, so the stored entry at index i shows at position
        // i+1. The test selects position 1 to load its only entry.
        val names = listOf("Nova conexão") + (0 until stored.length()).map { stored.getJSONObject(it).optString("name") }
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Selecting a saved name fills the fields from it; the test reads the decrypted password
        // back from field 7.
        spinner.onItemSelectedListener = StoredConnectionListener(
            stored, name, host, database, license, pageUrl, pageDdns, pageUser, pageFill, pageSecret,
            cloudUrl, cloudUser, cloudSecret, this
        )
        val action = ConnectionFormAction(
            name, host, database, this, license, pageUrl, pageDdns, pageUser, pageSecret,
            cloudUrl, cloudUser, cloudSecret, pageFill, stored
        )
        // The positive button gets a null listener here and its real one after show(). The button
        // exists only once the dialog is shown, and the builder's own listener would close the
        // dialog even when a save is refused.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Conexões")
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Salvar", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Closes only on a true result. A refused save, such as a blank name or a bad date,
            // keeps the dialog open with what was typed.
            if (action() == true) dialog.dismiss()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        fun add(id: Int, title: String, icon: Int) {
            // The id doubles as the sort order, so items are ordered by id rather than by the
            // order of these calls: "Sair" (7) comes before "Verificar atualização" (8).
            menu.add(Menu.NONE, id, id, title).apply {
                if (icon != 0) setIcon(icon)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }
        add(MENU_HOME, "Início", R.drawable.action_home)
        add(MENU_BACK, "Voltar", R.drawable.action_history)
        add(MENU_FILL, "Preencher login", R.drawable.action_password)
        add(MENU_RELOAD, "Recarregar", R.drawable.action_refresh)
        add(MENU_FORM, "Conexões", R.drawable.action_settings)
        add(MENU_CLOUD, "Nuvem", 0)
        add(MENU_UPDATE, "Verificar atualização", 0)
        add(MENU_EXIT, "Sair", R.drawable.action_exit)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val connection = active()
        when (item.itemId) {
            // Items that need a connection do nothing without one, except the cloud item, which
            // shows a toast instead.
            MENU_HOME -> connection?.let { web.loadUrl(it.optString("pageUrl")) }
            MENU_BACK -> if (web.canGoBack()) web.goBack()
            MENU_FILL -> connection?.let { fillPage(it) }
            MENU_RELOAD -> web.reload()
            MENU_FORM -> showForm()
            // The toast shows when there is no connection or its cloudUrl is empty. The let block
            // returns Unit, never null, so a successful load never reaches the elvis.
            MENU_CLOUD -> connection?.optString("cloudUrl")?.takeIf { it.isNotEmpty() }?.let { web.loadUrl(it) }
                ?: toast("Nenhum endereço de nuvem nesta conexão.")
            MENU_UPDATE -> askUpdate()
            MENU_EXIT -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Asks for the version file's address, keeps it for the start's check and checks it now. */
    private fun askUpdate() {
        // Prefilled with the saved address, or empty on first use.
        val address = EditText(this).apply {
            hint = "Endereço do arquivo de versão"
            setText(prefs.getString(UPDATE, ""))
        }
        AlertDialog.Builder(this)
            .setTitle("Verificar atualização")
            .setView(address)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Verificar") { _, _ ->
                val value = address.text.toString().trim()
                // Saved before checking, so the next start repeats the check with this address.
                prefs.edit().putString(UPDATE, value).apply()
                updater.check(value)
            }
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseResult yields null for a cancelled chooser. The callback is cleared afterwards so a
        // stale one is never answered again.
        if (requestCode == FILE_CHOOSER) {
            fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCallback = null
        } else if (requestCode == INSTALL_PERMISSION) {
            // Returning from the install-permission screen lets the updater carry on with the
            // install.
            updater.resumeInstall()
        }
    }

    companion object {
        internal const val PREFS = "automacao"
        internal const val CONNECTIONS = "connections"
        internal const val ACTIVE = "active"
        internal const val CHANNEL = "licenca"
        internal const val UPDATE = "updateAddress"
        /**
         * The request codes are distinct, so the activity-result and permission-result handlers
         * can tell the chooser, the install permission and the notification request apart.
         */
        internal const val FILE_CHOOSER = 910
        internal const val INSTALL_PERMISSION = 909
        private const val NOTIFICATIONS = 911
        /**
         * Menu ids also fix the items' order in the menu; see onCreateOptionsMenu.
         */
        internal const val MENU_HOME = 1
        internal const val MENU_BACK = 2
        internal const val MENU_FILL = 3
        internal const val MENU_RELOAD = 4
        internal const val MENU_FORM = 5
        internal const val MENU_CLOUD = 6
        internal const val MENU_EXIT = 7
        internal const val MENU_UPDATE = 8

        /**
         * Validates, builds and saves one connection, makes it active and opens its page. When the
         * name is blank, or a non-blank licence is not a valid AAAA-MM-DD date, it shows a toast
         * and returns false, leaving prefs and the page untouched.
         */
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
            // A blank licence is allowed and stored as empty, which later gives no reminder.
            val expiry = license.text.toString().trim()
            if (expiry.isNotEmpty() && !LicenseReminder.validDate(expiry)) {
                activity.toast("Data da licença inválida. Use o formato AAAA-MM-DD.")
                return false
            }
            // Empty passwords are kept empty rather than protected, so an unset secret stays empty
            // in storage; the test expects an empty cloudSecret.
            fun secret(field: EditText) =
                field.text.toString().let { if (it.isEmpty()) "" else activity.protect(it) }
            // Names and addresses are trimmed, but user names are kept exactly as typed.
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
            // An entry with the same name is overwritten in place. Otherwise put at length()
            // appends, so saving a name twice still leaves one entry.
            val index = (0 until stored.length())
                .firstOrNull { stored.getJSONObject(it).optString("name") == connectionName }
            stored.put(index ?: stored.length(), item)
            // The whole array is written back together with the new active name in one edit, so
            // the next active() finds this entry.
            activity.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(CONNECTIONS, stored.toString())
                .putString(ACTIVE, connectionName)
                .apply()
            // The saved page opens right away on the existing WebView.
            activity.web.loadUrl(item.getString("pageUrl"))
            return true
        }
    }
}
