/*
 * The start: runs MainActivity under Robolectric as the launcher would, with the keystore stand-in
 * registered, and prints what the screen shows (the form's title and fields, or the page's
 * address). Given -Dlauncher.args=name,address, it saves them through the form first.
 */
package br.com.torsalio.automacao

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the Screen test class through JUnit from a plain main, prints each failure's trace, and
 * exits with 0 only when it passed.
 */
object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set before JUnit starts, so the Robolectric runner sees it when it builds its
        // environment.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(Screen::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /**
     * Walks the tree depth-first in child order, which is the order in which showForm added its
     * fields: index 0 is the name and index 4 the system address.
     */
    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    @RunWith(RobolectricTestRunner::class)
    class Screen {
        @Test
        fun show() {
            AndroidKeyStoreStandIn.install()
            WebViewProviderStandIn.install()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val form = fields(dialog.window!!.decorView)
            // Without the property, split returns one empty element, so nothing is typed or saved.
            val args = System.getProperty("launcher.args").orEmpty().split(",")
            if (args.size >= 2) {
                form[0].setText(args[0])
                form[4].setText(args[1])
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                ShadowLooper.idleMainLooper()
            }
            // The dialog is still open when a save was refused or none was tried. Otherwise the
            // saved page's address is printed.
            if (dialog.isShowing) {
                println("Janela: " + shadowOf(dialog).title)
                form.forEach { println("  campo: " + it.hint + " = " + it.text) }
            } else {
                println("Página: " + shadowOf(activity.web).lastLoadedUrl)
            }
        }
    }
}
