/*
 * Drives a progress bar from WebView load progress and answers page file inputs by opening a
 * system chooser. The pending file callback is kept in activity.fileCallback, and the chooser is
 * started with request code 910.
 */
package br.com.torsalio.automacao

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

class AutomationChromeClient internal constructor(
    internal val progress: ProgressBar,
    internal val activity: MainActivity
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progress.progress = newProgress
        // The values 4 and 0 are View.INVISIBLE and View.VISIBLE, so the bar hides at 100 and
        // shows again on the next lower value.
        progress.visibility = if (newProgress >= 100) 4 else 0
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        val fileCallback = activity.fileCallback
        if (fileCallback != null) {
            // A still-pending earlier callback is completed with null, ending it as cancelled
            // before the new one replaces it.
            fileCallback.onReceiveValue(null)
        }
        activity.fileCallback = filePathCallback
        val intent = Intent("android.intent.action.GET_CONTENT")
        intent.addCategory("android.intent.category.OPENABLE")
        intent.setType("*/*")
        // Mode 1 is MODE_OPEN_MULTIPLE, which allows picking several files.
        if (params.mode == 1) {
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
        }
        return try {
            activity.startActivityForResult(Intent.createChooser(intent, "Escolher arquivo"), 910)
            true
        } catch (ex: Exception) {
            // If no app can handle the intent, the stored callback is dropped and false is
            // returned, so the page gets no pending chooser.
            activity.fileCallback = null
            activity.toast("Nenhum aplicativo de arquivos dispon\u00edvel.")
            false
        }
    }
}
