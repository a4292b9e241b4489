/*
 * Keeps one OBD adapter link over classic Bluetooth and reports everything to the caller as JSON
 * objects through emitir. Public methods run on the caller's thread and change the shared
 * connection fields under trava. conectar starts a daemon thread running laco, which repeats
 * sessao with a growing wait until an outcome is not retryable. Each connection is tagged with
 * geracao: desligar increments it, so an older thread sees vivo(g) false and its state updates are
 * dropped. sessao opens the transport, starts the adapter, learns the supported PIDs and hands off
 * to ler, which polls values in cycles of about 100 ms and serves fault-code requests flagged by
 * lerFalhas.
 */
package app.ixrirel.launcher

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.IOException
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * emitir is called both from the caller's thread and from the worker thread, so it must accept
 * calls from either.
 */
class Obd(private val ctx: Context, private val emitir: (JSONObject) -> Unit) {

    /**
     * Snapshot of the chosen device for estadoJson; conectar is the only place that builds one,
     * always with transporte "bt-classico".
     */
    private data class Adaptador(val nome: String, val endereco: String, val transporte: String)

    /**
     * Keys used: obdEndereco and obdNome for the last adapter, obdAuto for automatic reconnection.
     */
    private val prefs = ctx.getSharedPreferences("vrum", Context.MODE_PRIVATE)

    // estado da conexão
    private val trava = Any()
    /**
     * Values set in this class: desligado, procurando, encontrado, conectando, conectado, dados
     * and erro.
     */
    private var etapa = "desligado"
    private var adaptador: Adaptador? = null
    private var erro: String? = null
    /**
     * Counts retry waits; it feeds the backoff in laco and is reset by conectar, encerrar and each
     * session that reaches data.
     */
    private var tentativa = 0
    private var protocolo: String? = null
    private var versao: String? = null
    /**
     * Volatile so vivo can compare without the lock; it only changes in desligar, which runs under
     * trava.
     */
    @Volatile private var geracao = 0
    /**
     * Held here so desligar can close the open transport from the caller's thread.
     */
    private var transporte: Transporte? = null
    /**
     * aposPermissao treats null as no loop running.
     */
    private var fio: Thread? = null

    // leitura de falhas pedida pela interface, atendida no laço de leitura
    @Volatile private var pedirFalhas = false

    /** Em Android 12+ conectar a um aparelho pareado precisa de permissão própria. */
    fun temPermissao(): Boolean =
        Build.VERSION.SDK_INT < 31 || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Null when the service is not a BluetoothManager or there is no adapter.
     */
    private fun bt(): BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Os aparelhos pareados, primeiro os que parecem adaptador OBD, depois por nome. */
    fun adaptadores(): String {
        // Without permission the answer carries only permissao false, with no list.
        if (!temPermissao()) return JSONObject().put("permissao", false).toString()
        val a = bt()
        if (a == null || !a.isEnabled) {
            return JSONObject().put("permissao", true).put("bluetooth", false).put("lista", JSONArray()).toString()
        }
        // Any failure reading bonded devices yields an empty list instead of an exception.
        val pareados = runCatching { a.bondedDevices.toList() }.getOrElse { emptyList() }
        // aparelhos só LE ficam de fora
        val classicos = pareados.filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }
        // Sort key false comes first, so a device named "OBDII" lands before "Car Audio"; ties
        // sort by lowercase name. Devices with no name use their address.
        val ordenados = classicos.map { (it.name ?: it.address) to it.address }
            .sortedWith(compareBy({ !pareceObd(it.first) }, { it.first.lowercase() }))
        val lista = JSONArray()
        ordenados.forEach { (nome, end) ->
            lista.put(JSONObject().put("nome", nome).put("endereco", end).put("transporte", "bt-classico"))
        }
        return JSONObject().put("permissao", true).put("bluetooth", true).put("lista", lista).toString()
    }

    /**
     * Case-insensitive substring match against a fixed list of name fragments.
     */
    private fun pareceObd(nome: String): Boolean {
        val n = nome.uppercase()
        return listOf("OBD", "ELM", "V-LINK", "VLINK", "KONNWEI", "VGATE", "ICAR").any { n.contains(it) }
    }

    /**
     * Returns an empty string when no address is saved; the name defaults to the address.
     */
    fun ultimo(): String {
        val end = prefs.getString("obdEndereco", null) ?: return ""
        return JSONObject().put("endereco", end).put("nome", prefs.getString("obdNome", end)).toString()
    }

    /**
     * Null fields become JSONObject.NULL so every key is always present in the message.
     */
    private fun estadoJson(): JSONObject = synchronized(trava) {
        JSONObject()
            .put("tipo", "obd-estado").put("etapa", etapa)
            .put("adaptador", adaptador?.let { JSONObject().put("nome", it.nome).put("endereco", it.endereco).put("transporte", it.transporte) } ?: JSONObject.NULL)
            .put("erro", erro ?: JSONObject.NULL)
            .put("protocolo", protocolo ?: JSONObject.NULL)
            .put("versao", versao ?: JSONObject.NULL)
            .put("tentativa", tentativa)
    }

    fun reemitir() = emitir(estadoJson())

    /**
     * Updates from a stale generation are ignored; logging and emitting happen outside the lock.
     */
    private fun estado(g: Int, e: String, err: String? = null) {
        synchronized(trava) {
            if (g != geracao) return
            etapa = e; erro = err
        }
        Log.i("VRUM-obd", e + " " + (err ?: "") + " t=" + tentativa)
        reemitir()
    }

    private fun vivo(g: Int) = g == geracao

    /** Atualiza o estado depois que a permissão foi concedida ou negada. */
    fun aposPermissao() {
        synchronized(trava) {
            // Only resets the state when no worker exists, so a live connection's state is not
            // overwritten.
            if (fio == null) {
                etapa = "desligado"
                erro = if (temPermissao()) null else "permissao"
            }
        }
        reemitir()
    }

    fun conectar(endereco: String) {
        // Uppercased because checkBluetoothAddress in sessao accepts only uppercase hex digits.
        val end = endereco.trim().uppercase()
        // nome do aparelho pareado, se houver
        val nome = if (temPermissao()) runCatching { bt()?.bondedDevices?.firstOrNull { it.address == end }?.name }.getOrNull() else null
        val g = synchronized(trava) {
            // Bumps the generation first so any previous thread stops and its updates are ignored.
            desligar()
            // Name order: bonded device name, else the saved name if the saved address is this
            // one, else the address itself.
            adaptador = Adaptador(nome ?: prefs.getString("obdNome", null)?.takeIf { prefs.getString("obdEndereco", null) == end } ?: end, end, "bt-classico")
            tentativa = 0; protocolo = null; versao = null
            prefs.edit().putString("obdEndereco", end).putString("obdNome", adaptador!!.nome).putBoolean("obdAuto", true).apply()
            val g = geracao
            fio = Thread({ laco(g, end) }, "vrum-obd").apply { isDaemon = true }
            g
        }
        // If another conectar or encerrar changed the generation between the two locks, this
        // thread is never started.
        synchronized(trava) { if (g == geracao) fio?.start() }
    }

    fun desconectar() {
        // Clears the flag so autoConectar will not reconnect later.
        prefs.edit().putBoolean("obdAuto", false).apply()   // não reconectar sozinho
        encerrar()
    }

    /** Desliga sem mudar a reconexão automática. */
    fun encerrar() {
        synchronized(trava) { desligar(); etapa = "desligado"; erro = null; tentativa = 0; protocolo = null }
        // A pending fault request gets an empty answer so the interface is not left waiting.
        if (pedirFalhas) { pedirFalhas = false; falhas(JSONArray(), "desconectado") }
        reemitir()
    }

    /** Pede a leitura das falhas; só é atendida com dados chegando. */
    fun lerFalhas() {
        // Outside the dados stage nothing polls the flag, so the request is answered at once.
        val dados = synchronized(trava) { etapa == "dados" }
        if (dados) pedirFalhas = true
        else falhas(JSONArray(), "desconectado")  // sem dados não há leitura: responde já
    }

    // reconecta ao último adaptador se a reconexão automática estiver ligada
    fun autoConectar() {
        val end = prefs.getString("obdEndereco", null) ?: return
        if (prefs.getBoolean("obdAuto", false) && temPermissao()) conectar(end)
    }

    /**
     * Callers must hold trava. The interrupt ends the Thread.sleep calls in laco and ler.
     */
    private fun desligar() {
        geracao++
        transporte?.fechar(); transporte = null
        fio?.interrupt(); fio = null
    }

    // ---- o laço de reconexão ----

    private fun laco(g: Int, endereco: String) {
        while (vivo(g)) {
            // Any unexpected exception counts as the retryable outcome "caiu".
            val desfecho = try { sessao(g, endereco) } catch (e: Exception) { Log.w("VRUM-obd", "sessão", e); "caiu" }
            if (!vivo(g)) return
            if (pedirFalhas) { pedirFalhas = false; falhas(JSONArray(), "desconectado") }
            synchronized(trava) { if (g == geracao) protocolo = null }
            estado(g, "erro", desfecho)
            // Only these outcomes retry; others such as "permissao" or "protocolo" end the loop
            // and clear fio.
            if (desfecho !in setOf("caiu", "timeout", "sem-resposta", "bluetooth-desligado", "nao-encontrado")) {
                synchronized(trava) { if (g == geracao) fio = null }
                return
            }
            // espera crescente, até 10 s
            val espera = minOf(10_000L, 1000L shl minOf(tentativa + 1, 4))
            try { Thread.sleep(espera) } catch (e: InterruptedException) { return }
            // tentativa rises only after a full wait and only if this thread is still current.
            synchronized(trava) { if (g != geracao) return; tentativa++ }
        }
    }

    /** Uma tentativa de conexão e leitura; devolve o motivo do fim. */
    private fun sessao(g: Int, endereco: String): String {
        if (!temPermissao()) return "permissao"
        val a = bt()
        if (a == null || !a.isEnabled) return "bluetooth-desligado"
        // Checks run before any socket work; an invalid or unpaired address is "nao-encontrado",
        // which is retried.
        if (!BluetoothAdapter.checkBluetoothAddress(endereco)) return "nao-encontrado"
        val pareado = runCatching { a.bondedDevices.any { it.address == endereco } }.getOrDefault(false)
        if (!pareado) return "nao-encontrado"

        estado(g, "procurando")
        val t = BtClassico(endereco)
        // Registered under the lock with a generation check so desligar can close it; a stale
        // thread stops here.
        synchronized(trava) {
            if (g != geracao) return "caiu"
            transporte = t
        }
        try {
            // Open failures are treated as "timeout" and therefore retried.
            try { t.abrir() } catch (e: IOException) { Log.w("VRUM-obd", "abrir", e); return "timeout" }
            estado(g, "encontrado")
            estado(g, "conectando")

            val elm = Elm327(t)
            val ver = try { elm.iniciar() } catch (e: TempoEsgotado) { return "timeout" }
                      catch (e: ErroProtocolo) { Log.w("VRUM-obd", e.message.orEmpty()); return "protocolo" }
            synchronized(trava) { if (g == geracao) versao = ver }
            estado(g, "conectado")

            // PIDs que o carro diz suportar; nenhum é erro
            val supText = try { elm.consultarCarro() } catch (e: TempoEsgotado) { return "sem-resposta" }
            // An empty set means the reply had no usable data; a "?" error is reported as
            // "protocolo", anything else as "sem-resposta".
            val sup = Obd2.suportados(supText, 0).toMutableSet()
            if (sup.isEmpty()) {
                val e = Obd2.erro(supText)
                return if (e == "?") "protocolo" else "sem-resposta"
            }
            // The next ranges are probed only when the previous set lists them; failures there are
            // ignored.
            if (sup.contains(0x20)) runCatching { sup.addAll(Obd2.suportados(elm.cmd("0120"), 0x20)) }
            if (sup.contains(0x40)) runCatching { sup.addAll(Obd2.suportados(elm.cmd("0140"), 0x40)) }

            val prot = elm.protocolo()
            synchronized(trava) { if (g == geracao) { protocolo = prot; tentativa = 0 } }
            estado(g, "dados")

            // nomes dos campos que virão, conforme os PIDs suportados
            sup.add(0x01)
            val nomes = JSONArray(Obd2.PIDS.filter { (p, _) -> p in sup || p == 0x42 }.flatMap { it.value })
            emitir(JSONObject().put("tipo", "obd-pids").put("suportados", nomes))

            return ler(g, elm, sup)
        } catch (e: IOException) {
            Log.w("VRUM-obd", "io", e)
            return "caiu"
        } finally {
            // Always closed; the field is cleared only if a newer session has not replaced it.
            t.fechar()
            synchronized(trava) { if (transporte === t) transporte = null }
        }
    }

    // ciclos de ~100 ms: os rápidos sempre, um médio por ciclo, um lento a cada 5 ciclos
    private fun ler(g: Int, elm: Elm327, sup: Set<Int>): String {
        val rapidos = Obd2.RAPIDOS.filter { it in sup }.toMutableList()
        val medios = Obd2.MEDIOS.filter { it in sup || it == 0x42 }.toMutableList()  // sem o PID 0x42 a tensão vem do ATRV
        val lentos = Obd2.LENTOS.filter { it in sup }.toMutableList()
        val mudos = HashMap<Int, Int>()    // pid -> respostas NO DATA desde a última leitura válida
        var rm = 0; var rl = 0; var ciclo = 0; var timeouts = 0; var sumiu = 0

        while (vivo(g)) {
            // pedido de falhas pendente: atendido entre ciclos
            if (pedirFalhas) {
                pedirFalhas = false
                try { lerFalhas(elm); leituraMil(elm) }
                catch (e: TempoEsgotado) { falhas(JSONArray(), "sem-resposta") }
                catch (e: IOException) { falhas(JSONArray(), "desconectado"); return "caiu" }
            }
            val inicio = System.currentTimeMillis()

            val pedidos = rapidos.toMutableList()
            if (medios.isNotEmpty()) pedidos.add(medios[rm++ % medios.size])
            if (ciclo % 5 == 0 && lentos.isNotEmpty()) pedidos.add(lentos[rl++ % lentos.size])

            val agrupado = JSONObject()
            val descartar = ArrayList<Int>()
            var vida = false
            for (p in pedidos) {
                try {
                    // sem o PID 0x42, a tensão vem do ATRV do próprio ELM
                    val bateria = p == 0x42 && p !in sup
                    // For example, p = 0x0C sends "010C".
                    val r = elm.cmd(if (bateria) "ATRV" else "01%02X".format(p))
                    // Any reply resets the count, so only three timeouts in a row, even across
                    // cycles, end the session.
                    timeouts = 0
                    val v = if (bateria) Obd2.volts(r)?.let { mapOf("bateria" to it) } else Obd2.valores(r, p)
                    // ATRV values come from the adapter, not the car, so they do not count as
                    // signs of life.
                    if (v != null) { v.forEach { (k, x) -> agrupado.put(k, arred(x)) }; mudos.remove(p); if (!bateria) vida = true }
                    else if (Obd2.erro(r) == "NO DATA") descartar.add(p)
                    // outros erros não descartam o PID
                } catch (e: TempoEsgotado) {
                    timeouts++
                    if (timeouts >= 3) return "caiu"   // três timeouts seguidos: conexão perdida
                }
            }
            if (!vivo(g)) return "caiu"

            // PIDs are dropped only in cycles where the car answered something, so a silent car
            // does not strip the lists. Three NO DATA replies since the last valid one remove the
            // PID.
            if (vida) {
                sumiu = 0
                descartar.forEach { p ->
                    val n = mudos.merge(p, 1) { a, b -> a + b }!!
                    if (n >= 3) { rapidos.remove(p); medios.remove(p); lentos.remove(p) }
                }
            } else if (++sumiu >= 8) return "sem-resposta"   // oito ciclos sem dados

            if (agrupado.length() > 0)
                emitir(JSONObject().put("tipo", "obd").put("em", System.currentTimeMillis()).put("valores", agrupado))

            // A cycle that took 40 ms sleeps 60 ms; one that took over 100 ms does not sleep.
            val resto = 100 - (System.currentTimeMillis() - inicio)
            if (resto > 0) try { Thread.sleep(resto) } catch (e: InterruptedException) { return "caiu" }
            ciclo++
        }
        // Reached when the generation changes.
        return "caiu"
    }

    // ---- falhas (modos 03 e 07) ----

    private fun lerFalhas(elm: Elm327) {
        val lista = JSONArray()
        var erros = 0
        // Modes 03 and 07, each with a 5 s timeout.
        listOf(0x03 to "armazenado", 0x07 to "pendente").forEach { (servico, tipo) ->
            val r = try { elm.cmd("0" + servico, 5000L) }
            catch (e: TempoEsgotado) { erros++; return@forEach }
            val codigos = Obd2.dtcs(r, servico)
            val e = Obd2.erro(r)
            // An error counts only when no codes came back and the reply was not NO DATA.
            if (codigos.isEmpty() && e != null && e != "NO DATA") erros++
            codigos.forEach { lista.put(JSONObject().put("codigo", it).put("tipo", tipo)) }
        }
        // Only when both modes fail is "sem-resposta" sent; otherwise any codes found go out with
        // a null error.
        falhas(lista, if (erros == 2) "sem-resposta" else null)
    }

    // status do MIL (PID 01), enviado junto com as falhas
    private fun leituraMil(elm: Elm327) {
        // Sends nothing if the reply times out or cannot be parsed.
        val r = try { elm.cmd("0101") } catch (e: TempoEsgotado) { return }
        val v = Obd2.valores(r, 0x01) ?: return
        val o = JSONObject()
        v.forEach { (k, x) -> o.put(k, arred(x)) }
        emitir(JSONObject().put("tipo", "obd").put("em", System.currentTimeMillis()).put("valores", o))
    }

    private fun falhas(codigos: JSONArray, erro: String?) {
        emitir(JSONObject().put("tipo", "obd-falhas").put("codigos", codigos).put("erro", erro ?: JSONObject.NULL))
    }

    /**
     * Two decimals: 13.456 becomes 1345.6, rounds to 1346, then 13.46.
     */
    private fun arred(v: Double) = (v * 100).roundToLong() / 100.0
}
