/*
 * Drives a progress bar from WebView load progress and answers page file inputs by opening a
 * system chooser. The pending file callback is kept in activity.fileCallback, and the chooser is
 * started with request code 910.
 */
package br.com.torsalio.automacao

import android.content.Intent
import android.net.Uri
import android.view.View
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
        // The bar hides at 100 and shows again on the next lower value.
        progress.visibility = if (newProgress >= 100) View.INVISIBLE else View.VISIBLE
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // A still-pending earlier callback is completed with null, ending it as cancelled before
        // the new one replaces it.
        activity.fileCallback?.onReceiveValue(null)
        activity.fileCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        return try {
            activity.startActivityForResult(Intent.createChooser(intent, "Escolher arquivo"), MainActivity.FILE_CHOOSER)
            true
        } catch (ex: Exception) {
            // If no app can handle the intent, the stored callback is dropped and false is
            // returned, so the page gets no pending chooser.
            activity.fileCallback = null
            activity.toast("Nenhum aplicativo de arquivos disponível.")
            false
        }
    }
}
