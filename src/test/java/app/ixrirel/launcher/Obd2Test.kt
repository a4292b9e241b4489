/*
 * Unit tests of Obd2's parsing of adapter replies. They cover multi-frame fault responses cut to
 * their declared length, error texts, incomplete hex, the conversion to physical values and
 * supported-PID bitmaps.
 */
package app.ixrirel.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Obd2Test {
    @Test fun respostaEmVariosQuadrosCortadaAoTamanhoDeclarado() {
        // 10 bytes declarados; o último quadro vem com enchimento
        val r = "00A\r0:430401334300\r1:92 34 C1 00 00 00 00\r\r>"
        assertEquals(listOf("P0133", "C0300", "B1234", "U0100"), Obd2.dtcs(r, 0x03))
        // Mode 0x07 expects replies starting with 47, so a 43 reply yields no codes.
        assertEquals(emptyList<String>(), Obd2.dtcs(r, 0x07))
        // The count says 02, but the pair 01 33 appears twice and is returned only once.
        assertEquals(listOf("P0133"), Obd2.dtcs("43 02 01 33 01 33", 0x03))
        // The pair 00 00 stands for no code.
        assertNull(Obd2.dtc(0, 0))
    }

    @Test fun semDadosEErros() {
        assertEquals("NO DATA", Obd2.erro("010C\rNO DATA\r\r>"))
        assertNull(Obd2.valores("NO DATA\r\r>", 0x0C))
        assertEquals("?", Obd2.erro("?\r\r>"))
        assertEquals("BUS INIT ERROR", Obd2.erro("BUS INIT: ...ERROR"))
        assertEquals("UNABLE TO CONNECT", Obd2.erro("SEARCHING...\rUNABLE TO CONNECT"))
        assertNull(Obd2.erro("410C1AF8"))
    }

    @Test fun bytesIncompletosDaoNull() {
        assertNull(Obd2.valores("410C1A", 0x0C))
        assertNull(Obd2.valores("410C1AF", 0x0C))
        // Echo lines are skipped. 0x1AF8 = 6904 and 6904 / 4 = 1726 rpm.
        assertEquals(mapOf("rpm" to 1726.0), Obd2.valores("SEARCHING...\r41 0C 1A F8\r\r>", 0x0C))
        // The reply is for PID 0x0D, not the 0x0C that was asked for, so nothing is returned.
        assertNull(Obd2.valores("410D2A", 0x0C))
    }

    @Test fun valoresFisicosEPidsSuportados() {
        // 0x83 has its top bit set, so mil is 1, and its low seven bits give codigos 3.
        assertEquals(mapOf("mil" to 1.0, "codigos" to 3.0), Obd2.valores("410183070000", 0x01))
        // For PID 0x06, byte 0 gives 0 × 100 / 128 − 100 = −100.
        assertEquals(-100.0, Obd2.valor("410600", 0x06)!!, 0.0)
        // 0x3039 = 12345, which is 12.345 in thousandths of a volt.
        assertEquals(12.345, Obd2.valor("41423039", 0x42)!!, 1e-9)
        // BE = 1011 1110 marks PIDs 1, 3 through 7. The last bit of 000001 is bit 32, which is PID
        // 0x20.
        assertEquals(setOf(0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x20), Obd2.suportados("4100BE000001", 0))
        assertEquals(12.4, Obd2.volts("12.4V")!!, 0.0)
        assertEquals("ISO 15765-4 (CAN 11/500)", Obd2.protocolo("AUTO, ISO 15765-4 (CAN 11/500)"))
    }
}
