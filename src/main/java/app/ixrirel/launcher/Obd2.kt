/*
 * Decodes ELM327 text replies into byte frames, mode 01 physical values, supported-PID sets and
 * trouble codes, and also reads the adapter's version, voltage and protocol strings. Each parser
 * starts from linhas, which cleans the raw reply. quadros turns those lines into byte arrays and
 * joins multi-line "N:" messages back together. modo01 and dtcs then keep only the frames whose
 * header matches. decodificar turns a PID's data bytes into named fields using PIDS and
 * DOIS_BYTES, and valores and valor take the first frame that decodes.
 */
package app.ixrirel.launcher

/**
 * Decodificação pura das respostas do ELM327 (modo 01 e códigos de falha).
 * Sem Android nem I/O. Bytes que não chegaram inteiros dão `null` em vez de
 * um valor inventado com zeros.
 */
object Obd2 {

    /**
     * PID (modo 01) → campo(s) que ele alimenta.
     * `codigos` vem do PID 01, no mesmo byte do MIL.
     */
    val PIDS: Map<Int, List<String>> = linkedMapOf(
        0x0C to listOf("rpm"),
        0x0D to listOf("velocidade"),
        0x05 to listOf("temperatura"),
        0x42 to listOf("bateria"),
        0x04 to listOf("carga"),
        0x11 to listOf("borboleta"),
        0x49 to listOf("pedal"),
        0x10 to listOf("maf"),
        0x2F to listOf("combustivel"),
        0x0B to listOf("map"),
        0x0F to listOf("ar"),
        0x0E to listOf("avanco"),
        0x06 to listOf("stft"),
        0x07 to listOf("ltft"),
        0x46 to listOf("ambiente"),
        0x5C to listOf("oleo"),
        0x1F to listOf("partida"),
        0x21 to listOf("distanciaMil"),
        0x01 to listOf("mil", "codigos")
    )

    /** Tier rápido: rotação e velocidade. */
    val RAPIDOS: List<Int> = listOf(0x0C, 0x0D)

    /** Tier médio: temperatura, bateria, carga, borboleta, pedal e vazão de ar. */
    val MEDIOS: List<Int> = listOf(0x05, 0x42, 0x04, 0x11, 0x49, 0x10)

    /** Tier lento: os demais PIDs, incluindo o status do MIL. */
    val LENTOS: List<Int> =
        listOf(0x2F, 0x0B, 0x0F, 0x0E, 0x06, 0x07, 0x46, 0x5C, 0x1F, 0x21, 0x01)

    // PIDs com 16 bits (A*256+B); os demais são escalares num byte só.
    private val DOIS_BYTES = setOf(0x0C, 0x42, 0x10, 0x1F, 0x21)

    // Mensagens de erro do ELM327 procuradas em cada linha da resposta.
    private val ERROS =
        listOf("NO DATA", "UNABLE TO CONNECT", "CAN ERROR", "BUS ERROR", "BUS BUSY",
            "DATA ERROR", "BUFFER FULL", "FB ERROR", "STOPPED", "ACT ALERT",
            "LV RESET", "ERR")

    /**
     * Matches a numbered continuation line such as "1: 41 0C 1A F8", capturing the single hex
     * index digit and everything after the colon.
     */
    private val QUADRO = Regex("""^([0-9A-F]):\s*(.*)$""")

    /** Resposta crua do ELM → linhas úteis, sem prompt, NULs, "SEARCHING..." e linhas vazias. */
    fun linhas(resp: String): List<String> =
        resp.uppercase()
            .replace(">", "")
            .replace("\u0000", "")
            .replace("SEARCHING...", "\n")
            .split('\r', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** O erro embutido na resposta, ou `null` se não há erro. */
    fun erro(resp: String): String? {
        // Lines are checked in order and the first hit wins; within a line ERROS is scanned in
        // list order, so the bare "ERR" only catches error text that no longer entry matched
        // first.
        for (l in linhas(resp)) {
            if (l == "?") return "?"
            // Two separate substring tests, so any text between "BUS INIT" and "ERROR" is
            // accepted.
            if ("BUS INIT" in l && "ERROR" in l) return "BUS INIT ERROR"
            for (e in ERROS) if (e in l) return e
        }
        return null
    }

    /** Linha hex CRUA → bytes; `null` se não é hex par e limpo (nada é suposto). */
    fun bytes(l: String): IntArray? {
        // Spaces are dropped first, so "41 0C 1A F8" gives [0x41, 0x0C, 0x1A, 0xF8]; an odd count
        // such as "41 0" returns null instead of padding.
        val s = l.replace(" ", "")
        if (s.isEmpty() || s.length % 2 != 0) return null
        // Lowercase hex is rejected here; lines that come through linhas are already uppercased.
        if (s.any { it !in '0'..'9' && it !in 'A'..'F' }) return null
        return IntArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16) }
    }

    /**
     * Resposta crua → quadros de bytes. Uma linha de 3 dígitos hex declara o
     * tamanho da mensagem seguinte; as linhas "N: ..." são juntadas até um novo
     * quadro "0:" depois de atingir esse tamanho. A mensagem montada é cortada ao
     * tamanho declarado quando vier maior. As demais linhas são quadros sozinhos.
     */
    fun quadros(resp: String): List<IntArray> {
        val out = ArrayList<IntArray>()
        // mensagem em montagem e o tamanho declarado (-1 = sem declaração)
        var buf: StringBuilder? = null
        // -1 means no size header has been seen for the message in the buffer.
        var len = -1

        // Flushes the buffer into out; hex validity is checked only here, so a bad continuation
        // line discards the whole assembled message.
        fun fecha() {
            val atual = buf ?: return
            var b = bytes(atual.toString())
            if (b != null) {
                // Trims only when the declared size is positive and smaller: declared 0x00A (10)
                // with 14 assembled bytes keeps 10, and a shorter assembly is kept as it is.
                if (len in 1 until b.size) b = b.copyOf(len)
                out += b
            }
            // Reset both so the next header or "N:" line starts a fresh message.
            buf = null
            len = -1
        }

        for (linha in linhas(resp)) {
            val compacto = linha.replace(" ", "")
            // A size header is exactly three hex digits after removing spaces; for example, "014"
            // declares a 20-byte message.
            val tamanho = compacto.length == 3 &&
                compacto.all { it in '0'..'9' || it in 'A'..'F' }
            if (tamanho) {
                // Any message in progress is closed before the new declared one starts.
                fecha()
                len = compacto.toInt(16)
                buf = StringBuilder()
                continue
            }
            val m = QUADRO.find(linha)
            if (m != null) {
                val atual = buf
                // A "N:" line with no header before it starts a buffer of undeclared length.
                if (atual == null) {
                    buf = StringBuilder()
                } else if (m.groupValues[1] == "0" && atual.isNotEmpty() &&
                    (len <= 0 || atual.length / 2 >= len)
                ) {
                    // A new "0:" closes the buffer when it already holds the declared byte count
                    // (hex length / 2) or no size was declared; with len 20 and only 14 bytes
                    // assembled, the "0:" is appended to the same message.
                    fecha()
                    buf = StringBuilder()
                }
                // Only the data after the index is kept, with spaces removed.
                buf?.append(m.groupValues[2].replace(" ", ""))
                continue
            }
            // Any other line ends the current message and, if it is clean hex, becomes a frame on
            // its own; error or text lines are dropped.
            fecha()
            bytes(linha)?.let { out += it }
        }
        // Flushes a message still open at the end of the input.
        fecha()
        return out
    }

    /** Dados do modo 01 de um PID, um por quadro que respondeu. */
    fun modo01(resp: String, pid: Int): List<IntArray> =
        quadros(resp)
            .filter { it.size >= 3 && it[0] == 0x41 && it[1] == pid }
            .map { it.copyOfRange(2, it.size) }

    /** Um PID → campo(s) físicos; `null` se faltaram bytes ou o PID é desconhecido. */
    fun decodificar(pid: Int, d: IntArray): Map<String, Double>? {
        // PIDs in DOIS_BYTES need two data bytes and all others need one; extra bytes are ignored.
        val min = if (pid in DOIS_BYTES) 2 else 1
        if (d.size < min) return null
        val a = d[0].toDouble()
        // 256A + B, or 0.0 when only one byte came; only two-byte PIDs use it, and they already
        // passed the size check.
        val ab = if (d.size >= 2) a * 256 + d[1] else 0.0
        val campos = PIDS[pid] ?: return null
        // Bit 7 of A is the MIL and the low 7 bits are the stored-code count; for example, A =
        // 0x83 gives mil 1 and codigos 3.
        if (pid == 0x01) {
            return mapOf(
                "mil" to ((d[0] shr 7) and 1).toDouble(),
                "codigos" to (d[0] and 0x7F).toDouble()
            )
        }
        val v = when (pid) {
            // For example, A = 0x1A and B = 0xF8 give (6656 + 248) / 4 = 1726.
            0x0C -> ab / 4.0                    // rotação: (256A + B) / 4
            0x0D -> a                           // velocidade em km/h
            0x05 -> a - 40                      // motor: A - 40 °C
            0x0F -> a - 40                      // ar admitido: A - 40 °C
            0x46 -> a - 40                      // ambiente: A - 40 °C
            0x5C -> a - 40                      // óleo: A - 40 °C
            0x10 -> ab / 100.0                  // vazão de ar: (256A + B) / 100 g/s
            0x0E -> a / 2.0 - 64                // avanço: A / 2 - 64 °
            0x0B -> a                           // MAP em kPa
            0x11, 0x49 -> a * 100 / 255         // percentuais /255
            0x04, 0x2F -> a * 100 / 255         // carga e combustível /255
            // A = 0x80 gives 0 and A = 0x00 gives -100.
            0x06, 0x07 -> a * 100 / 128 - 100   // trims /128
            0x1F -> ab                          // tempo desde a partida, s
            0x21 -> ab                          // km com o MIL aceso
            // For example, 0x30 and 0x39 give 12345 / 1000 = 12.345.
            0x42 -> ab / 1000                   // tensão do módulo, V
            else -> return null
        }
        // Only the first field name is used, since every PID except 0x01 maps to a single name.
        return mapOf(campos[0] to v)
    }

    /** PID cru → as variantes físicas que ele nutre; `null` se a resposta não serviu. */
    fun valores(resp: String, pid: Int): Map<String, Double>? =
        modo01(resp, pid).firstNotNullOfOrNull { decodificar(pid, it) }

    /** PID cru → o valor principal (RPM, km/h, °C...); `null` se não decodificou. */
    fun valor(resp: String, pid: Int): Double? = valores(resp, pid)?.values?.firstOrNull()

    /** Bitmap de suportados (4 bytes) → PIDs da faixa. */
    fun suportados(base: Int, d: IntArray): Set<Int> = buildSet {
        // Bit 7 of the first byte stands for base + 1; with base 0x00, d[0] = 0xBE (1011 1110)
        // yields 0x01, 0x03, 0x04, 0x05, 0x06 and 0x07.
        for (i in 0 until 32) {
            val byte = i / 8
            // A bitmap shorter than 4 bytes stops early instead of failing.
            if (byte >= d.size) break
            if ((d[byte] shr (7 - i % 8)) and 1 == 1) add(base + i + 1)
        }
    }

    /** Os PIDs suportados de uma faixa a partir da resposta CRUA, todos os quadros. */
    fun suportados(resp: String, base: Int): Set<Int> =
        modo01(resp, base).flatMap { suportados(base, it).toList() }.toSet()

    /**
     * Par de bytes → código de falha: letra (bits 6-7 do primeiro), dígito
     * (bits 4-5), dígito hex (bits 0-3) e o segundo byte em hex.
     */
    fun dtc(alto: Int, baixo: Int): String? {
        // A zero pair is treated as padding and yields no code.
        if (alto == 0 && baixo == 0) return null // padding
        // The top two bits pick the letter; alto 0x01 and baixo 0x33 give letter P, digit 0, hex 1
        // and "33", which is P0133.
        val letra = "PCBU"[(alto shr 6) and 3]
        return "%c%d%X%02X".format(letra, (alto shr 4) and 3, alto and 0xF, baixo)
    }

    /** Resposta crua do modo pedido → todos os códigos, sem repetição. */
    fun dtcs(resp: String, modo: Int): List<String> {
        // A set drops codes repeated across frames, and Kotlin's mutableSetOf keeps them in
        // first-seen order.
        val out = mutableSetOf<String>()
        for (q in quadros(resp)) {
            // The reply header is the requested mode plus 0x40; for example, mode 03 expects 0x43.
            if (q.isEmpty() || q[0] != modo + 0x40) continue
            // Com número ímpar de bytes, o primeiro é a contagem de códigos;
            // os pares são cortados a essa contagem quando ela cabe.
            var d = q.copyOfRange(1, q.size)
            // For example, 43 02 01 33 01 71 00 00 leaves 7 bytes, so 02 is the count, the
            // remaining 6 bytes are cut to 4, and the result is P0133 and P0171.
            if (d.size % 2 == 1) {
                val qtd = d[0]
                d = d.copyOfRange(1, d.size)
                // When the count asks for more pairs than arrived, all available pairs are kept.
                if (qtd * 2 <= d.size) d = d.copyOf(qtd * 2)
            }
            for (i in 0 until d.size / 2) dtc(d[2 * i], d[2 * i + 1])?.let { out += it }
        }
        return out.toList()
    }

    /** Tensão ("12.4V") da primeira linha que a traga. */
    fun volts(resp: String): Double? {
        for (l in linhas(resp)) {
            // Takes one or two integer digits plus an optional decimal part before "V"; "12.4V"
            // gives 12.4, and the first matching line wins.
            Regex("""(\d{1,2}(?:\.\d+)?)\s*V""").find(l)?.groupValues?.get(1)
                ?.toDoubleOrNull()?.let { return it }
        }
        return null
    }

    /** ATI → "ELM327 v1.5"; a linha crua se vier fora do padrão; `null` sem resposta. */
    fun versao(resp: String): String? =
        linhas(resp).firstOrNull { "ELM" in it }?.let { l ->
            val n = Regex("ELM\\s*327\\s*V?\\s*([0-9.]+[A-Z]?)").find(l)
            // Since linhas uppercases, "v1.5" arrives as "V1.5", and the name is rebuilt with a
            // lowercase "v" as "ELM327 v1.5".
            if (n != null) "ELM327 v" + n.groupValues[1] else l
        }

    /** Primeira linha que não é "?", sem o prefixo "AUTO" e ", "; `null` se vazia. */
    fun protocolo(resp: String): String? {
        // A lone "?" means the adapter rejected the command, so it is skipped.
        val l = linhas(resp).firstOrNull { it != "?" } ?: return null
        // For example, "AUTO, ISO 15765-4 (CAN 11/500)" becomes "ISO 15765-4 (CAN 11/500)".
        val s = l.removePrefix("AUTO").trimStart(',', ' ')
        return if (s.isNotEmpty()) s else null
    }
}
