/*
 * Intercepts evaluateJavascript on a Robolectric WebView, appending each script to a list before
 * handing it to the standard shadow.
 */
package app.ixrirel.launcher

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** ShadowWebView that keeps every script evaluated, not only the last one. */
@Implements(WebView::class)
class WebGravada : ShadowWebView() {
    /**
     * Scripts in call order; nothing here clears it, so readers keep their own index into it.
     */
    val scripts = ArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
