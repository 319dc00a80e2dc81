/*
 * Tests MainActivity as the launcher starts it: saving the connection form.
 */
package br.com.torsalio.automacao

import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun keyStore() = AndroidKeyStoreStandIn.install()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun save(activity: MainActivity, stored: JSONArray, name: String, license: String, secret: String): Boolean {
        fun field(text: String) = EditText(activity).apply { setText(text) }
        return ConnectionFormAction(
            field(name), field("10.0.0.5"), field("base"), activity, field(license),
            field("http://sistema.local/"), field(""), field("ana"), field(secret),
            field(""), field(""), field(""), CheckBox(activity).apply { isChecked = true }, stored
        )() as Boolean
    }

    @Test
    fun savesConnectionAndReplacesItByName() {
        val activity = start()
        val stored = JSONArray()
        assertTrue(save(activity, stored, "Loja", "2027-01-10", "segredo"))
        assertTrue(save(activity, stored, "Loja", "", "outro"))
        assertEquals(1, stored.length())
        val item = stored.getJSONObject(0)
        assertEquals("outro", activity.protect(item.getString("pageSecret"), true))
        assertEquals("", item.getString("cloudSecret"))
        val prefs = activity.getSharedPreferences(MainActivity.PREFS, 0)
        assertEquals("Loja", prefs.getString(MainActivity.ACTIVE, null))
        assertEquals(stored.toString(), prefs.getString(MainActivity.CONNECTIONS, null))
    }

    @Test
    fun refusesBlankNameAndBadDate() {
        val activity = start()
        val stored = JSONArray()
        assertFalse(save(activity, stored, " ", "", ""))
        assertEquals("Informe o nome da conexão.", ShadowToast.getTextOfLatestToast())
        assertFalse(save(activity, stored, "Loja", "31/12/2026", ""))
        assertEquals(0, stored.length())
    }
}
