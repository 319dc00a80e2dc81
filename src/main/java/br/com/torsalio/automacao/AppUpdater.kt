/*
 * Checks a JSON version file at a user-given HTTP(S) address and, when it lists a higher
 * versionCode, asks the user, downloads the APK into the cache, verifies it and hands it to the
 * Android package installer. check reads the manifest and resolves the APK address. download
 * streams and checks the file. install opens the installer or first asks for install permission,
 * and resumeInstall retries that step. Network jobs run on background threads through work, whose
 * shared busy flag lets only one job run at a time. The verified file reaches install through
 * pending.
 */
package br.com.torsalio.automacao

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

internal class AppUpdater(private val activity: Activity) {
    /**
     * Set to the verified app.apk only after every check in download passes; install does nothing
     * while it is null.
     */
    private var pending: File? = null
    /**
     * True from the start of a work job until its finally block clears it on the UI thread; calls
     * to work made meanwhile are dropped without any message.
     */
    private var busy = false

    private fun address(value: String): URL =
        URL(value.trim()).apply {
            require(
                protocol in listOf("http", "https") && !host.isBlank() &&
                    userInfo == null && ref == null
            ) { "Informe um endereço HTTP ou HTTPS válido para o arquivo de atualização." }
        }

    /**
     * Reads the status immediately, so callers only receive connections that answered 200; any
     * other status disconnects and throws an IOException whose text starts with 'Ainda' (404) or
     * 'O site', the two prefixes work passes on to the user.
     */
    private fun openConnection(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            // Redirects are not followed, so a 301 or 302 fails as 'O site respondeu com erro
            // (301)' instead of reaching an address that address never validated.
            instanceFollowRedirects = false
            setRequestProperty("Cache-Control", "no-cache")
            // Reading responseCode sends the request, so the timeouts set above apply to it.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                val code = responseCode
                disconnect()
                throw IOException(
                    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                        "Ainda não há versão publicada no site. Tente mais tarde."
                    } else {
                        "O site respondeu com erro ($code). Tente novamente."
                    }
                )
            }
        }

    private fun message(value: String) {
        // Messages that arrive after the activity is finishing or destroyed are dropped instead of
        // shown.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("Atualização")
            .setMessage(value)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Runs task on a new thread, with a non-cancelable progress dialog unless quiet. In quiet mode
     * every failure is swallowed. Otherwise, IOExceptions from openConnection keep their text,
     * other IOExceptions such as timeouts become 'Sem conexão', and any other exception, such as a
     * failed require, shows its own message.
     */
    private fun work(
        label: String,
        quiet: Boolean = false,
        task: () -> Unit
    ) {
        if (busy) return
        busy = true
        val dialog = if (quiet) null else
            ProgressDialog(activity).apply {
                setMessage(label)
                setCancelable(false)
                show()
            }
        Thread {
            try {
                task()
            } catch (exception: Exception) {
                if (!quiet) activity.runOnUiThread {
                    message(
                        when (exception) {
                            is IOException ->
                                exception.message
                                    ?.takeIf {
                                        it.startsWith("Ainda") ||
                                            it.startsWith("O site")
                                    }
                                    ?: "Sem conexão. Tente novamente."
                            else -> exception.message
                                ?: "Não foi possível atualizar. Tente novamente."
                        }
                    )
                }
            } finally {
                // Runs after both success and failure, so busy is cleared and the dialog closed;
                // the dismiss is skipped once the activity is destroyed.
                activity.runOnUiThread {
                    busy = false
                    if (!activity.isDestroyed) dialog?.dismiss()
                }
            }
        }.start()
    }

    /**
     * Validates value before starting a thread, so a bad address is reported even when automatic
     * is true. Otherwise automatic hides the progress dialog, all errors and the 'already latest'
     * message, leaving only the offer dialog.
     */
    fun check(value: String, automatic: Boolean = false) {
        val versionFile = try {
            address(value)
        } catch (exception: Exception) {
            message(exception.message ?: "Endereço inválido")
            return
        }
        work("Consultando atualização…", automatic) {
            val connection = openConnection(versionFile)
            val manifest = try {
                val stream = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The size is checked before each write, so the manifest never passes
                        // 65,536 bytes; with full 4,096-byte reads, the 17th read would bring the
                        // total to 69,632 and fails with 'Arquivo de versão inválido.'
                        require(stream.size() + read <= 65_536) {
                            "Arquivo de versão inválido."
                        }
                        stream.write(buffer, 0, read)
                    }
                }
                String(stream.toByteArray(), Charsets.UTF_8)
            } finally {
                connection.disconnect()
            }
            // A malformed text or a missing key throws JSONException, which is not an IOException,
            // so work shows its own message.
            val json = JSONObject(manifest)
            val latest = json.getInt("versionCode")
            val versionName = json.getString("versionName")
            val current = activity.packageManager
                .getPackageInfo(activity.packageName, 0).versionCode
            // An equal or older published version ends the job with no offer; for example, latest
            // 12 against installed 12 reports '(12)' as the most recent version.
            if (latest <= current) {
                if (!automatic) activity.runOnUiThread {
                    message("Você já usa a versão mais recente disponível ($current).")
                }
                return@work
            }
            val apk = address(URL(versionFile, json.getString("apkUrl")).toString())
            // Lowercased so a digest published in upper case still matches the lowercase hex
            // produced in download.
            val expectedHash = json.getString("sha256").lowercase(Locale.ROOT)
            require(expectedHash.matches(Regex("[0-9a-f]{64}"))) {
                "A versão publicada não contém um SHA-256 válido."
            }
            // The offer is shown on the UI thread; choosing to update passes apk, expectedHash and
            // latest to download, which runs as its own work job.
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle("Nova versão $versionName")
                    .setMessage(
                        "Baixar e instalar a atualização? Seus dados e " +
                            "configurações serão mantidos. O Android pedirá " +
                            "a confirmação da instalação."
                    )
                    .setNegativeButton("Não", null)
                    .setPositiveButton("Sim, atualizar") { _, _ ->
                        download(apk, expectedHash, latest)
                    }
                    .show()
            }
        }
    }

    /**
     * Streams the APK into download.part while hashing it. It then checks size, SHA-256, package
     * name, version and signing certificates, in that order, before renaming the file to app.apk
     * and calling install. Any failed check throws, and work shows its message.
     */
    private fun download(url: URL, expectedHash: String, latest: Int) {
        work("Baixando e verificando o aplicativo…") {
            val updates = File(activity.cacheDir, "updates").apply { mkdirs() }
            val part = File(updates, "download.part")
            val output = File(updates, "app.apk")
            try {
                val connection = openConnection(url)
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    var transferred = 0L
                    connection.inputStream.use { input ->
                        FileOutputStream(part).use { destination ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                transferred += read
                                // Caps the download at 100 × 1024 × 1024 = 104,857,600 bytes,
                                // checked before the chunk is hashed or written.
                                require(transferred <= 100L * 1024 * 1024) {
                                    "APK excede o limite de 100 MB."
                                }
                                digest.update(buffer, 0, read)
                                destination.write(buffer, 0, read)
                            }
                        }
                    }
                    require(transferred > 0) { "O servidor retornou um APK vazio." }
                    // Each byte becomes two lowercase hex digits, giving the same 64-character
                    // form as expectedHash.
                    val hash = digest.digest().joinToString("") {
                        "%02x".format(it)
                    }
                    require(hash == expectedHash) {
                        "O download não corresponde ao arquivo publicado. " +
                            "Tente novamente."
                    }
                    val packageManager = activity.packageManager
                    // The archive is parsed only after the hash matches, so the package manager
                    // only reads a file identical to the published one.
                    val archive = packageManager.getPackageArchiveInfo(
                        part.absolutePath,
                        PackageManager.GET_SIGNATURES
                    ) ?: error("O arquivo recebido não é um APK válido.")
                    val current = packageManager.getPackageInfo(
                        activity.packageName,
                        PackageManager.GET_SIGNATURES
                    )
                    // SHA-256 fingerprints of the package's signing certificates
                    fun signatures(info: PackageInfo): Set<String> =
                        info.signatures.orEmpty().map { signature ->
                            MessageDigest.getInstance("SHA-256")
                                .digest(signature.toByteArray())
                                .joinToString("") { "%02x".format(it) }
                        }.toSet()
                    // Rechecks against the installed app at download time: the APK must be this
                    // package, carry exactly the versionCode the manifest announced, and be newer
                    // than what is installed now.
                    require(
                        archive.packageName == activity.packageName &&
                            archive.versionCode == latest &&
                            latest > current.versionCode
                    ) { "APK incompatível com este aplicativo ou versão incorreta." }
                    // The two fingerprint sets must be equal and non-empty, so an archive with no
                    // readable signatures cannot pass by matching an empty set.
                    require(
                        signatures(archive).isNotEmpty() &&
                            signatures(archive) == signatures(current)
                    ) { "O APK não foi assinado com a mesma chave deste aplicativo." }
                    // Removes any earlier app.apk so the rename target is free; renameTo reports
                    // failure as false, which becomes an error here.
                    output.delete()
                    require(part.renameTo(output)) {
                        "Não foi possível preparar o instalador."
                    }
                    pending = output
                    activity.runOnUiThread {
                        if (!activity.isFinishing && !activity.isDestroyed) install()
                    }
                } finally {
                    connection.disconnect()
                }
            } finally {
                // Removes the partial file after any failed check; after a successful rename, part
                // no longer exists and this does nothing.
                part.delete()
            }
        }
    }

    /**
     * Opens the package installer for the downloaded file. If the app may not yet request package
     * installs, it instead offers to open this app's unknown-sources setting with request code
     * 909.
     */
    private fun install() {
        if (pending == null) return
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("Autorizar atualização")
                .setMessage(
                    "O Android precisa da sua autorização para este " +
                        "aplicativo abrir o instalador. Ative a opção para " +
                        "esta fonte e volte ao aplicativo."
                )
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Abrir configuração") { _, _ ->
                    try {
                        activity.startActivityForResult(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")
                            ),
                            MainActivity.INSTALL_PERMISSION
                        )
                    } catch (exception: Exception) {
                        message(
                            "Abra as configurações do Android e autorize a " +
                                "instalação por este aplicativo."
                        )
                    }
                }
                .show()
            return
        }
        try {
            // The installer reads app.apk through this content URI under the '<package>.updates'
            // authority, using the read grant added below.
            val uri = Uri.parse(
                "content://${activity.packageName}.updates/app.apk"
            )
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                        uri,
                        "application/vnd.android.package-archive"
                    )
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (exception: Exception) {
            message("Não foi possível abrir o instalador do Android.")
        }
    }

    /**
     * Retries install only when install permission is now granted; otherwise it tells the user the
     * update was not authorized, without showing the settings dialog again.
     */
    fun resumeInstall() {
        if (activity.packageManager.canRequestPackageInstalls()) install()
        else
            message(
                "A instalação não foi autorizada. Você pode tentar novamente " +
                    "depois."
            )
    }
}
