/*
 * Host stand-in, not app code: Robolectric has no WebView engine, so WebChromeClient's
 * FileChooserParams.parseResult has no provider to ask. This installs a provider whose statics
 * read a chooser's result as the engine does (the chosen data and clip items on RESULT_OK, null
 * otherwise) and answer nothing else. Compiled only into the test and start class paths.
 */
package br.com.torsalio.automacao

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy

object WebViewProviderStandIn {
    private fun parse(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val clip = data.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        return uris.toTypedArray().takeIf { it.isNotEmpty() }
    }

    fun install() {
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            if (method.name == "parseFileChooserResult") parse(args[0] as Int, args[1] as Intent?)
            else throw UnsupportedOperationException(method.name)
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else throw UnsupportedOperationException(method.name)
        }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }
}
