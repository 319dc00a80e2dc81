/*
 * Tests the update check as MainActivity runs it, against a version file served on this machine:
 * the offer and the download's checks, the answers for the same version, a missing file and a bad
 * address, the quiet check at start, and the return from the install permission screen.
 */
package br.com.torsalio.automacao

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Serves an in-memory map of paths to bytes over a loopback HTTP server and drives MainActivity
 * against it. publish fills the map, start seeds the saved address before building the activity,
 * check types an address into the menu's dialog, and shown polls the main looper while waiting for
 * a reply. Each test fills files before checking, and stop frees the port afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Read by the server's handler thread; a path absent here is answered with 404.
     */
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port, which address reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            // A length of -1 means no body, so a missing file yields an empty 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val address = "http://127.0.0.1:${server.address.port}/versao.json"

    @After
    fun stop() = server.stop(0)

    /**
     * hashOf lets a test publish a digest that differs from the served bytes, as the first test
     * does with "outro".
     */
    private fun publish(versionCode: Int, apk: ByteArray, hashOf: ByteArray = apk) {
        // Two lowercase hex digits per byte, so the 32-byte digest becomes 64 characters.
        val hash = MessageDigest.getInstance("SHA-256").digest(hashOf).joinToString("") { "%02x".format(it) }
        files["/app.apk"] = apk
        // versionName is built as 1.<code>, so publishing 2 gives the title "Nova versão 1.2" that
        // accept expects.
        files["/versao.json"] =
            """{"versionCode": $versionCode, "versionName": "1.$versionCode", "apkUrl": "app.apk", "sha256": "$hash"}""".toByteArray()
    }

    /**
     * Passing null removes any saved address, and commit stores the value before the activity is
     * built.
     */
    private fun start(saved: String? = null): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
            .putString(MainActivity.UPDATE, saved).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the UI thread until a dialog with a title other than the form's shows, or gives up. */
    private fun shown(): AlertDialog? {
        // Up to 100 rounds with a 50 ms pause each, about five seconds, before giving up with
        // null.
        repeat(100) {
            ShadowLooper.idleMainLooper()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val title = dialog?.let { shadowOf(it).title?.toString() }
            // The form's own dialogs are skipped by title, so only an answer or an offer counts.
            if (dialog != null && dialog.isShowing && !title.isNullOrEmpty() && title != "Conexões" && title != "Verificar atualização") return dialog
            Thread.sleep(50)
        }
        return null
    }

    /**
     * Throws if no dialog shows in time, failing the test.
     */
    private fun message() = shadowOf(shown()!!).message.toString()

    private fun check(activity: MainActivity, value: String) {
        shadowOf(activity).clickMenuItem(MainActivity.MENU_UPDATE)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as android.widget.EditText).setText(value)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun accept() {
        val offer = shown()!!
        assertEquals("Nova versão 1.2", shadowOf(offer).title)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Dismissed so the next call to shown finds the following dialog, not this offer.
        offer.dismiss()
    }

    @Test
    fun offersNewerVersionAndChecksTheDownload() {
        val activity = start()
        publish(2, "não é um apk".toByteArray(), hashOf = "outro".toByteArray())
        check(activity, address)
        accept()
        // Accepting an offer stores the checked address in preferences.
        assertEquals(address, activity.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.UPDATE, null))
        assertEquals("O download não corresponde ao arquivo publicado. Tente novamente.", message())
        publish(2, "não é um apk".toByteArray())
        check(activity, address)
        accept()
        // With a matching hash the download passes the digest check and fails only on its content.
        assertEquals("O arquivo recebido não é um APK válido.", message())
    }

    @Test
    fun answersSameVersionMissingFileAndBadAddress() {
        val activity = start()
        publish(1, ByteArray(1))
        check(activity, address)
        assertEquals("Você já usa a versão mais recente disponível (1).", message())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // With the map empty, the version file now answers 404.
        files.clear()
        check(activity, address)
        assertEquals("Ainda não há versão publicada no site. Tente mais tarde.", message())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        check(activity, "ftp://127.0.0.1/versao.json")
        assertEquals("Informe um endereço HTTP ou HTTPS válido para o arquivo de atualização.", message())
    }

    @Test
    fun startChecksQuietlyAndOnlyShowsAnOffer() {
        start(address)
        // With nothing published, the quiet check shows no dialog at all.
        assertNull(shown())
        publish(2, ByteArray(1))
        start(address)
        assertEquals("Nova versão 1.2", shadowOf(shown()!!).title)
    }

    @Test
    fun returnFromInstallPermissionResumesTheInstall() {
        val activity = start()
        // onActivityResult is not public, so it is reached by reflection; result code 0 is
        // Activity.RESULT_CANCELED.
        MainActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, MainActivity.INSTALL_PERMISSION, 0, null)
        assertEquals("A instalação não foi autorizada. Você pode tentar novamente depois.", message())
    }
}
