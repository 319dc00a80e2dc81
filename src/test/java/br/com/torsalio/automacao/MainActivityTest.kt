/*
 * Tests MainActivity as the launcher starts it: the connection form, the page's login fill, the
 * DDNS fallback, file uploads, the licence reminder and the menu.
 */
package br.com.torsalio.automacao

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.Spinner
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun keyStore() = AndroidKeyStoreStandIn.install()

    /**
     * commit writes synchronously, so onCreate inside setup() already finds the connection and the
     * active name. Without a connection the activity opens the form.
     */
    private fun start(connection: JSONObject? = null): MainActivity {
        if (connection != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.CONNECTIONS, JSONArray().put(connection).toString())
                .putString(MainActivity.ACTIVE, connection.getString("name"))
                .commit()
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The page password contains a quote so the fill tests can check its escaping. cloudUrl
     * differs from pageUrl so the two logins can be told apart.
     */
    private fun connection() = JSONObject()
        .put("name", "Loja").put("pageUrl", "http://sistema.local/").put("pageDdns", "http://loja.ddns.net/")
        .put("pageUser", "ana").put("pageFill", true).put("cloudUrl", "http://nuvem.local/")
        .put("cloudUser", "bia").put("license", "")
        .put("pageSecret", LoginCipher.protect("se\"nha")).put("cloudSecret", LoginCipher.protect("nuvem"))

    /**
     * Depth-first by child order, so views come back in the order showForm created them.
     */
    private fun <T : View> views(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), type) }
        else -> emptyList()
    }

    private fun form(): Pair<AlertDialog, List<EditText>> {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        return dialog to views(dialog.window!!.decorView, EditText::class.java)
    }

    /**
     * Idles the main looper after the click, so posted work such as the dialog's dismissal runs
     * before the asserts.
     */
    private fun save(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun savesConnectionOpensItAndReloadsItDecrypted() {
        val activity = start()
        val (dialog, fields) = form()
        // Fills the first eight fields in form order: name, host, database, licence, system
        // address, DDNS, system user and system password. The cloud fields stay empty.
        listOf("Loja", "10.0.0.5", "base", "2027-01-10", "http://sistema.local/", "", "ana", "segredo")
            .forEachIndexed { index, text -> fields[index].setText(text) }
        save(dialog)
        assertFalse(dialog.isShowing)
        assertEquals("http://sistema.local/", shadowOf(activity.web).lastLoadedUrl)
        val item = JSONArray(activity.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.CONNECTIONS, null))
            .getJSONObject(0)
        // The stored password must not contain the typed text, and the empty cloud password must
        // stay empty.
        assertFalse(item.getString("pageSecret").contains("segredo"))
        assertEquals("", item.getString("cloudSecret"))

        shadowOf(activity).clickMenuItem(MainActivity.MENU_FORM)
        val (again, reloaded) = form()
        val spinner = views(again.window!!.decorView, Spinner::class.java).single()
        assertEquals(listOf("Nova conexão", "Loja"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // Position 1 is the only saved entry, after the new-connection label. Selecting it must
        // bring back the decrypted password and the licence.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        assertEquals("segredo", reloaded[7].text.toString())
        assertEquals("2027-01-10", reloaded[3].text.toString())
        reloaded[7].setText("outra")
        save(again)
        // Saving again under the same name replaces the entry instead of adding a second one.
        assertEquals(1, JSONArray(activity.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.CONNECTIONS, null)).length())
    }

    @Test
    fun formRefusesBlankNameAndBadDate() {
        start()
        val (dialog, fields) = form()
        // With everything blank the save fails on the name first. With a name, a day-first date
        // fails the format check, and the dialog stays open both times.
        save(dialog)
        assertTrue(dialog.isShowing)
        assertEquals("Informe o nome da conexão.", ShadowToast.getTextOfLatestToast())
        fields[0].setText("Loja")
        fields[3].setText("31/12/2026")
        save(dialog)
        assertTrue(dialog.isShowing)
        assertEquals("Data da licença inválida. Use o formato AAAA-MM-DD.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fillsPageAndCloudLogins() {
        val activity = start(connection())
        val web = shadowOf(activity.web)
        // An address under neither base runs no script. Under pageUrl the system login fills with
        // its quote escaped, and under cloudUrl the cloud login fills.
        web.webViewClient.onPageFinished(activity.web, "http://outro.local/")
        assertNull(web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(activity.web, "http://sistema.local/login")
        assertTrue(web.lastEvaluatedJavascript.endsWith("(\"ana\",\"se\\\"nha\")"))
        web.webViewClient.onPageFinished(activity.web, "http://nuvem.local/entrar")
        assertTrue(web.lastEvaluatedJavascript.endsWith("(\"bia\",\"nuvem\")"))
    }

    @Test
    fun pageFillOffLeavesThePageAlone() {
        val activity = start(connection().put("pageFill", false))
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, "http://sistema.local/")
        assertNull(shadowOf(activity.web).lastEvaluatedJavascript)
        // The menu item fills the login even though pageFill is off.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_FILL)
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.endsWith("(\"ana\",\"se\\\"nha\")"))
    }

    @Test
    fun fallsBackToDdnsOnlyForThePageItself() {
        val activity = start(connection())
        fun error(url: String, mainFrame: Boolean) = shadowOf(activity.web).webViewClient.onReceivedError(
            activity.web,
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            },
            null
        )
        // An image failing under pageUrl leaves the start page loaded; only the main-frame failure
        // switches to pageDdns.
        error("http://sistema.local/imagem.png", false)
        assertEquals("http://sistema.local/", shadowOf(activity.web).lastLoadedUrl)
        error("http://sistema.local/", true)
        assertEquals("http://loja.ddns.net/", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun handsChosenFilesToThePageAndCancelsWithNull() {
        WebViewProviderStandIn.install()
        val activity = start(connection())
        val received = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val file = Uri.parse("content://arquivos/nota.pdf")
        // Two rounds through the same chooser: an OK result with data delivers the file, a
        // cancelled one delivers null, and fileCallback is cleared after each.
        for ((result, data) in listOf(Activity.RESULT_OK to Intent().setData(file), Activity.RESULT_CANCELED to null)) {
            assertTrue(shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, ValueCallback { received += it }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MainActivity.FILE_CHOOSER, chooser.requestCode)
            shadowOf(activity).receiveResult(chooser.intent, result, data)
            assertNull(activity.fileCallback)
        }
        assertArrayEquals(arrayOf(file), received[0])
        assertNull(received[1])
    }

    @Test
    fun remindsOfLicenceOnlyWithinTenDays() {
        // Granted first, so remind posts at once instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Eleven days out is outside the window and posts nothing. The second start, five days
        // out, posts the only notification.
        start(connection().put("license", LocalDate.now().plusDays(11).toString()))
        assertEquals(0, shadowOf(manager).allNotifications.size)
        start(connection().put("license", LocalDate.now().plusDays(5).toString()))
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Licença vence em 5 dias", shadowOf(notification).contentText)
    }

    @Test
    fun menuMovesAroundThePage() {
        val activity = start(connection())
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        // Listed by id, which is also the order, so exit (7) comes before the update check (8).
        assertEquals(
            listOf("Início", "Voltar", "Preencher login", "Recarregar", "Conexões", "Nuvem", "Sair", "Verificar atualização"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() }
        )
        shadowOf(activity).clickMenuItem(MainActivity.MENU_CLOUD)
        assertEquals("http://nuvem.local/", shadowOf(activity.web).lastLoadedUrl)
        // With no history the back item must not call goBack; after two pushed entries it calls it
        // once.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_BACK)
        assertEquals(0, shadowOf(activity.web).goBackInvocations)
        shadowOf(activity.web).pushEntryToHistory("http://sistema.local/")
        shadowOf(activity.web).pushEntryToHistory("http://nuvem.local/")
        shadowOf(activity).clickMenuItem(MainActivity.MENU_BACK)
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        shadowOf(activity).clickMenuItem(MainActivity.MENU_HOME)
        assertEquals("http://sistema.local/", shadowOf(activity.web).lastLoadedUrl)
        shadowOf(activity).clickMenuItem(MainActivity.MENU_EXIT)
        assertTrue(activity.isFinishing)
    }
}
