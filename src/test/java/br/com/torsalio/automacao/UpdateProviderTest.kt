/*
 * Tests that the update provider serves the cached app.apk read-only and refuses every other path
 * and every write.
 */
package br.com.torsalio.automacao

import android.content.ContentValues
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateProviderTest {
    /**
     * Attached under AUTHORITY. openFile is later called directly with another authority to check
     * that it is refused.
     */
    private val provider = Robolectric.setupContentProvider(UpdateProvider::class.java, AUTHORITY)
    /**
     * Written anew for each test instance: three bytes under cacheDir/updates, the file the
     * provider serves as app.apk.
     */
    private val apk = File(provider.context!!.cacheDir, "updates/app.apk").apply {
        parentFile!!.mkdirs()
        writeBytes(byteArrayOf(1, 2, 3))
    }

    @Test
    fun servesOnlyTheCachedApkForReading() {
        val uri = Uri.parse("content://$AUTHORITY/app.apk")
        val bytes = provider.context!!.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(apk.readBytes(), bytes)
        assertEquals("application/vnd.android.package-archive", provider.getType(uri))
        // The cursor's second column must equal the file's three bytes.
        provider.query(uri, null, null, null, null).use {
            it.moveToFirst()
            assertEquals(3L, it.getLong(1))
        }
        // Each refusal surfaces as FileNotFoundException: a write mode, a path below app.apk,
        // another authority, and the file once deleted.
        assertThrows(FileNotFoundException::class.java) { provider.openFile(uri, "rw") }
        assertThrows(FileNotFoundException::class.java) {
            provider.openFile(Uri.parse("content://$AUTHORITY/app.apk/x"), "r")
        }
        assertThrows(FileNotFoundException::class.java) {
            provider.openFile(Uri.parse("content://other.updates/app.apk"), "r")
        }
        apk.delete()
        assertThrows(FileNotFoundException::class.java) { provider.openFile(uri, "r") }
    }

    @Test
    fun refusesWrites() {
        val uri = Uri.parse("content://$AUTHORITY/app.apk")
        // Insert, update and delete are all refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException::class.java) { provider.insert(uri, ContentValues()) }
        assertThrows(UnsupportedOperationException::class.java) { provider.update(uri, ContentValues(), null, null) }
        assertThrows(UnsupportedOperationException::class.java) { provider.delete(uri, null, null) }
    }

    private companion object {
        const val AUTHORITY = "br.com.torsalio.automacao.updates"
    }
}
