/*
 * Stores and reads this APK's role in private preferences, infers a role from the device, and
 * enables or disables the Inicio entry component to match. escolhido accepts only the two known
 * values. ehCentral treats a missing or invalid value as central. detectarCentral ignores the
 * stored value and looks only at car UI mode and the display's natural orientation.
 */
package app.ixrirel.launcher

import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface

/**
 * Papel deste APK ("central" ou "celular"), salvo nas preferências, e a porta
 * de entrada correspondente.
 */
object Papel {
    /**
     * Every read and write goes through the "vrum" file under the key "papel".
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("vrum", Context.MODE_PRIVATE)

    /** O papel escolhido explicitamente, ou `null` se nenhum válido foi salvo. */
    fun escolhido(ctx: Context): String? =
        prefs(ctx).getString("papel", null)?.takeIf { it == "central" || it == "celular" }

    /** Central, a menos que o papel salvo seja "celular". */
    fun ehCentral(ctx: Context): Boolean = escolhido(ctx) != "celular"

    /** Central se o modo de UI for de carro ou a tela for naturalmente paisagem. */
    fun detectarCentral(ctx: Context): Boolean {
        val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // If the UiModeManager is unavailable, the display orientation alone decides.
        return ui?.currentModeType == Configuration.UI_MODE_TYPE_CAR ||
            naturalPaisagem(ctx)
    }

    private fun naturalPaisagem(ctx: Context): Boolean {
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        // Without a default display, the device is treated as not landscape.
        val disp = dm?.getDisplay(Display.DEFAULT_DISPLAY) ?: return false
        val real = Point()
        disp.getRealSize(real)
        // Real size follows the current rotation, so a portrait device turned 90° reporting
        // 2400x1080 is swapped to 1080 wide by 2400 tall, which gives false.
        val rotado = disp.rotation == Surface.ROTATION_90 || disp.rotation == Surface.ROTATION_270
        val (largura, altura) = if (rotado) real.y to real.x else real.x to real.y
        return largura > altura
    }

    /** Grava o papel; um valor desconhecido apaga a escolha. */
    fun definir(ctx: Context, p: String) {
        prefs(ctx).edit().apply {
            when (p) {
                "central", "celular" -> putString("papel", p)
                else -> remove("papel")
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later escolhido in the same process already sees the change.
            apply()
        }
    }

    /**
     * Habilita ou desabilita o componente `.Inicio` conforme o papel;
     * falhas são ignoradas.
     */
    fun aplicarInicio(ctx: Context, central: Boolean) {
        val estado = if (central) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        val porta = ComponentName(ctx, "${ctx.packageName}.Inicio")
        runCatching {
            // The state is written only when it differs, and DONT_KILL_APP keeps the process
            // running; runCatching swallows any exception, such as a missing component.
            if (ctx.packageManager.getComponentEnabledSetting(porta) != estado) {
                ctx.packageManager.setComponentEnabledSetting(
                    porta, estado, PackageManager.DONT_KILL_APP,
                )
            }
        }
    }
}
