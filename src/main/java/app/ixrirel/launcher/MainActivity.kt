package app.ixrirel.launcher

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import java.io.ByteArrayOutputStream

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var tocador: Tocador
    private var central = true
    /**
     * Holds the launchable-app list as a JSON string. Ponte_JS.apps builds it on the first call,
     * and the package receiver clears it so the next call rebuilds it.
     */
    private var appsCache: String? = null
    /**
     * Bumped with appsCache cleared, both under the activity's lock; a list whose build began
     * before a bump is returned but not kept.
     */
    private var appsVersao = 0
    /**
     * Stored once so that ligarTela in onCreate and soltarTela in onDestroy receive the very same
     * function object.
     */
    private val eventos: (JSONObject) -> Unit = { js(it) }
    /**
     * On any install, removal or change, this drops the cache and sends {"tipo":"apps"} so the
     * page asks apps() again.
     */
    private val pacotes = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            synchronized(this@MainActivity) { appsCache = null; appsVersao++ }
            js(JSONObject().put("tipo", "apps"))
        }
    }

    private val app get() = application as VrumApp

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // WebView só é depurável quando o build é debug — no release o acesso ADB fica fechado
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        // Read only here; definirPapel recreates the activity, so a role change takes effect
        // through a fresh onCreate.
        central = app.central
        requestedOrientation = if (central) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // ecrã do painel nunca apaga
        if (central) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Created before web, so a callback can arrive while web is still unset; js() guards for
        // that. A null payload reaches the page as {"tipo":"midia","dados":null}.
        tocador = Tocador(this) { d -> js(JSONObject().put("tipo", "midia").put("dados", d ?: JSONObject.NULL)) }

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.textZoom = 100                 // Chromium honra o sistema: fonte grande deixa o painel maior
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false    // sem zoom por gesto (beliscar/toque longo)
            isLongClickable = false
            setOnLongClickListener { true }         // bloqueia seleção de texto por toque longo
            isHapticFeedbackEnabled = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(0xFF08090B.toInt())
            overScrollMode = WebView.OVER_SCROLL_NEVER // sem glow/elastic
            webViewClient = object : WebViewClient() {
                // Se o Chromium cair, recomeçamos em vez de deixar a URL morta na tela
                override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
                    Log.w("VRUM", "renderizador caiu")
                    // Returning true tells the WebView the crash was handled, so the app process
                    // survives and recreate() builds a new WebView.
                    recreate(); return true
                }
                override fun onPageFinished(v: WebView, url: String?) {
                    // reenvia à página o último estado do OBD e do GPS; o do OBD de novo após 1,5 s
                    app.obd.reemitir(); app.gps.reemitir()
                    v.postDelayed({ app.obd.reemitir() }, 1500)
                }
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    if (r.url.host == "127.0.0.1") return false
                    // tel:/mailto: abrem o discador/apps; http(s) externo vai ao navegador
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, r.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {}
            // Only @JavascriptInterface methods are reachable as window.VrumAndroid. They run on a
            // WebView background thread, which is why the ones that start activities or touch the
            // player use runOnUiThread.
            addJavascriptInterface(Ponte_JS(), "VrumAndroid")
        }
        // central ocupa a tela toda; celular respeita áreas seguras (recorte/status bar da tela virada)
        if (central) setContentView(web)
        else setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF08090B.toInt())
            addView(web)
            // Pads the container by the system-bar insets so the WebView sits between the bars,
            // then returns the insets unconsumed.
            setOnApplyWindowInsetsListener { v, ins ->
                if (Build.VERSION.SDK_INT >= 30) {
                    val s = ins.getInsets(WindowInsets.Type.systemBars())
                    v.setPadding(s.left, s.top, s.right, s.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    v.setPadding(ins.systemWindowInsetLeft, ins.systemWindowInsetTop,
                                 ins.systemWindowInsetRight, ins.systemWindowInsetBottom)
                }
                ins
            }
        })
        telaCheia()
        web.loadUrl("http://127.0.0.1:8787/" + if (central) "?tela=central" else "?tela=celular&local=1")
        app.ligarTela(eventos)
        // mudou qualquer app no aparelho (instalou/removeu/atualizou) → repinta a tela sozinho
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED); addAction(Intent.ACTION_PACKAGE_REMOVED); addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        }
        registerReceiver(pacotes, f)
    }

    override fun onResume() {
        super.onResume(); telaCheia(); tocador.ligar()
        // Reports media access on every resume, so coming back from the settings screen opened by
        // pedirAcessoMidia updates the page.
        js(JSONObject().put("tipo", "acesso").put("v", tocador.temAcesso()))
    }

    /**
     * Pairs with tocador.ligar() in onResume, so the player is active only while the activity is
     * in the foreground.
     */
    override fun onPause() { super.onPause(); tocador.desligar() }

    override fun onDestroy() {
        // Unregisters eventos before the WebView is destroyed, so no further application events
        // are routed to this instance.
        app.soltarTela(eventos)
        unregisterReceiver(pacotes)
        web.destroy()
        super.onDestroy()
    }

    @Deprecated("Launcher: voltar não sai da tela inicial")
    override fun onBackPressed() {
        // Back walks the WebView history; at its root nothing happens, so the activity is never
        // finished by Back.
        if (web.canGoBack()) web.goBack() else { /* é launcher: voltar não sai */ }
    }

    // HOME pressionado com o app aberto (se já for o launcher padrão): volta ao Início da própria UI
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // The optional chaining makes this a no-op when no element has that aria-label.
        web.evaluateJavascript("document.querySelector('[aria-label=\"Início\"]')?.click()", null)
    }

    override fun onRequestPermissionsResult(cod: Int, perms: Array<out String>, res: IntArray) {
        // "não perguntar de novo" vira nativo: o runtime ignora o pedido, então abre a tela do app
        if (res.isNotEmpty() && res.none { it == PackageManager.PERMISSION_GRANTED } &&
            perms.none { shouldShowRequestPermissionRationale(it) })
            runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }
        when (cod) {
            41 -> app.obd.aposPermissao()
            42 -> app.gps.ligar()
        }
    }

    @Suppress("DEPRECATION")
    private fun telaCheia() {
        // Phone mode keeps the system bars; only the central screen hides them.
        if (!central) return
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                // Swiping from an edge shows the bars briefly, and they hide again by themselves.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    private fun js(o: JSONObject) {
        // JSONObject.toString yields a JSON literal that is valid JavaScript. window.__vrum&&
        // avoids an error before the page has defined its handler, and the isInitialized check
        // covers events arriving before web exists.
        runOnUiThread { if (::web.isInitialized) web.evaluateJavascript("window.__vrum&&window.__vrum($o)", null) }
    }

    private fun infoApp() = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))

    private fun listarApps(): String {
        val pm = packageManager
        // ícone de ~56dp, limitado entre 96 e 160 px
        val size = ((resources.displayMetrics.density * 56).toInt()).coerceIn(96, 160)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val arr = JSONArray()
        // Keeps launcher activities of other packages, one per package (the first one returned),
        // and sorts them by label with case-sensitive string order.
        val todos = (if (Build.VERSION.SDK_INT >= 33) pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
            else @Suppress("DEPRECATION") pm.queryIntentActivities(intent, 0))
            .map { it.activityInfo }
            .filter { it.packageName != packageName }
            .distinctBy { it.packageName }
            .map { it to it.loadLabel(pm).toString() }
            .sortedBy { it.second }
        // Each icon is drawn onto a size×size ARGB bitmap, so any drawable type becomes a PNG.
        // That PNG is sent as a base64 data URI in {"pkg","nome","icone"}.
        for ((inf, nome) in todos) {
            val d = inf.loadIcon(pm)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            d.setBounds(0, 0, size, size); d.draw(Canvas(bmp))
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            arr.put(JSONObject()
                .put("pkg", inf.packageName)
                .put("nome", nome)
                .put("icone", "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)))
        }
        return arr.toString()
    }

    inner class Ponte_JS {
        @JavascriptInterface fun versao() = BuildConfigVersao.NOME

        @JavascriptInterface
        fun apps(): String {
            val v = synchronized(this@MainActivity) { appsCache?.let { return it }; appsVersao }
            return listarApps().also { synchronized(this@MainActivity) { if (v == appsVersao) appsCache = it } }
        }

        @JavascriptInterface
        fun abrir(pkg: String) = runOnUiThread {
            // A package with no launch intent yields null, so nothing opens.
            packageManager.getLaunchIntentForPackage(pkg)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ?.let { startActivity(it) }
        }

        @JavascriptInterface fun midia(cmd: String) = runOnUiThread { tocador.comando(cmd) }

        @JavascriptInterface fun acessoMidia() = tocador.temAcesso()

        // ── OBD
        @JavascriptInterface fun obdAdaptadores(): String = app.obd.adaptadores()
        @JavascriptInterface fun obdPedirPermissao() {
            // Below API 31 there is no runtime BLUETOOTH_CONNECT, so the flow goes straight to
            // aposPermissao. Otherwise request code 41 routes the result there.
            if (Build.VERSION.SDK_INT >= 31 && !app.obd.temPermissao())
                runOnUiThread { requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 41) }
            else app.obd.aposPermissao()
        }
        @JavascriptInterface fun obdConectar(endereco: String) = app.obd.conectar(endereco)
        @JavascriptInterface fun obdDesconectar() = app.obd.desconectar()
        @JavascriptInterface fun obdLerFalhas() = app.obd.lerFalhas()
        @JavascriptInterface fun obdUltimo(): String = app.obd.ultimo()

        // ── GPS
        @JavascriptInterface fun gpsLigar(): Boolean {
            // Returns true when GPS starts. Otherwise it asks for both location permissions under
            // code 42, whose result calls gps.ligar() again, and returns false for now.
            if (app.gps.ligar()) return true
            runOnUiThread { requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 42) }
            return false
        }
        @JavascriptInterface fun gpsDesligar() = app.gps.desligar()

        @JavascriptInterface
        fun aparelho(): String {
            // A null ANDROID_ID becomes "". The trim drops the stray space when MANUFACTURER or
            // MODEL is empty.
            val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            val nome = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim()
            // Reports what Papel.detectarCentral finds, while papel() reports the stored
            // app.central, so the two can differ.
            val tipo = if (Papel.detectarCentral(this@MainActivity)) "central" else "celular"
            return JSONObject().put("id", id).put("nome", nome).put("tipo", tipo).toString()
        }

        @JavascriptInterface fun papel(): String = if (app.central) "central" else "celular"

        @JavascriptInterface
        fun definirPapel(p: String) = runOnUiThread { app.definirPapel(p); recreate() }

        @JavascriptInterface
        fun pedirAcessoMidia() = runOnUiThread {
            // Tried in order until one startActivity does not throw. First comes the API 30+
            // detail screen for the Midia listener, then the general listener settings, then app
            // info.
            val tentativas = listOfNotNull(
                if (Build.VERSION.SDK_INT >= 30) Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                    .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", ComponentName(this@MainActivity, Midia::class.java).flattenToString())
                else null,
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                infoApp()
            )
            for (i in tentativas) if (runCatching { startActivity(i) }.isSuccess) break
        }

        @JavascriptInterface
        fun abrirInfoApp() = runOnUiThread { runCatching { startActivity(infoApp()) } }

        /**
         * Lets the page branch on the device's API level.
         */
        @JavascriptInterface fun sdk(): Int = Build.VERSION.SDK_INT
    }
}
