/*
 * Read-only content provider that exposes a single cached APK. Every read entry point goes through
 * file(uri), which throws FileNotFoundException unless the URI and the file on disk both check
 * out. Write operations always throw UnsupportedOperationException.
 */
package br.com.torsalio.automacao

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serve EXCLUSIVAMENTE o APK em cacheDir/updates/app.apk, via URI
 * content://<pacote>.updates/app.apk. Não expõe nada além desse único arquivo.
 */
class UpdateProvider : ContentProvider() {

    /**
     * The authority must equal the package name plus ".updates" and the path must be exactly
     * "/app.apk". Any other path, such as "/app.apk/x", is rejected, as is a missing file.
     */
    private fun file(uri: Uri): File {
        val ctx = context ?: throw FileNotFoundException()
        if (uri.authority != ctx.packageName + ".updates" || uri.path != "/app.apk") throw FileNotFoundException()
        val f = File(ctx.cacheDir, "updates/app.apk")
        if (!f.isFile) throw FileNotFoundException()
        return f
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String {
        // The result is discarded. The call only makes unknown URIs throw instead of reporting a
        // type.
        file(uri) // valida
        return "application/vnd.android.package-archive"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode "r" is accepted, so "rw" or "w" fail before the file is touched.
        if (mode != "r") throw FileNotFoundException()
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val f = file(uri)
        // The columns are fixed no matter what projection is requested. The row reports a constant
        // display name and the file's current length in bytes.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf("Bisqui-DataSystem.apk", f.length()))
        }
    }

    /**
     * Insert, update and delete all throw, so the provider cannot be written through.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
}
