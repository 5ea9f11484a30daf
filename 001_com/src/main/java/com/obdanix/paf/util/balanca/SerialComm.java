/*
 * Drives a serial scale through RXTX. The constructor reads the settings from an Ini, abrir opens
 * and configures the port, lerResposta polls one framed reply, converterPeso turns that reply into
 * kilograms, and fechar releases the port. lerResposta and fechar are both synchronized on the
 * instance, so closing cannot happen in the middle of a read. abrir must succeed before
 * lerResposta is called, because lerResposta uses the streams that abrir sets.
 */
package com.obdanix.paf.util.balanca;

import com.obdanix.ECF.Util.LogUtils;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

import org.ini4j.Ini;

/**
 * Comunicação com a balança pela porta serial (C:\Chef\Balanca.ini, seção [Balancas1]: porta,
 * velocidade, timeOut em segundos, balancaContinua). Protocolo ENQ: o PDV envia ENQ (0x05) e a
 * balança responde STX, cinco caracteres de peso e ETX. O peso vem em gramas ("00450" = 0,450 kg);
 * "IIIII" é peso instável, "NNNNN" negativo e "SSSSS" sobrecarga. No modo contínua a balança
 * transmite sem ser solicitada.
 */
public class SerialComm {

    public static final int ENQ = 0x05;
    public static final int STX = 0x02;
    public static final int ETX = 0x03;

    public static final String INSTAVEL = "IIIII";
    public static final String NEGATIVO = "NNNNN";
    public static final String SOBRECARGA = "SSSSS";

    private static final String SECAO = "Balancas1";

    private final String porta;
    private final int velocidade;
    private final int timeOut;
    private final boolean continua;

    private SerialPort serialPort;
    private InputStream entrada;
    private OutputStream saida;

    public SerialComm(Ini ini) {
        this.porta = ini.get(SECAO, "porta");
        // Velocidade has no fallback: a missing or non-numeric value throws from the constructor.
        // timeOut, by contrast, falls back to one second.
        this.velocidade = Integer.parseInt(ini.get(SECAO, "velocidade").trim());
        int segundos = 1;
        try {
            segundos = Integer.parseInt(ini.get(SECAO, "timeOut").trim());
        } catch (NumberFormatException | NullPointerException e) {
            segundos = 1;
        }
        // até 9 segundos, como na configuração; acima disso vale 1 segundo
        this.timeOut = (segundos > 0 && segundos < 10 ? segundos : 1) * 1000;
        // Only the exact text "1" turns on continuous mode.
        this.continua = "1".equals(ini.get(SECAO, "balancaContinua"));
    }

    /**
     * Abre a porta com 8 bits, 1 bit de parada e sem paridade.
     */
    public void abrir() throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException {
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")
                && System.getProperty("gnu.io.rxtx.SerialPorts") == null) {
            // fora do Windows a porta informada (ex.: /dev/ttyUSB0) entra na lista do RXTX
            System.setProperty("gnu.io.rxtx.SerialPorts", porta);
        }
        CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(porta);
        // The same timeOut, in milliseconds, limits both the wait for the port's current owner and
        // each blocking read.
        serialPort = (SerialPort) portId.open(SerialComm.class.getName(), timeOut);
        serialPort.setSerialPortParams(velocidade, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        serialPort.enableReceiveTimeout(timeOut);
        entrada = serialPort.getInputStream();
        saida = serialPort.getOutputStream();
    }

    public boolean isAberta() {
        return serialPort != null;
    }

    public synchronized void fechar() {
        if (serialPort != null) {
            try {
                entrada.close();
                saida.close();
            } catch (IOException e) {
                LogUtils.error(e);
            }
            serialPort.close();
            // Clearing the reference makes isAberta return false, so the same object can be opened
            // again.
            serialPort = null;
        }
    }

    /**
     * Solicita (ENQ, fora do modo contínua) e lê uma resposta da balança: o texto entre STX e ETX,
     * sem espaços nas pontas. Null quando nada completo chega dentro do timeOut.
     */
    public synchronized String lerResposta() throws IOException {
        // descarta o que sobrou de leituras anteriores (na contínua, quadros já velhos)
        while (entrada.available() > 0) {
            entrada.read();
        }
        if (!continua) {
            // In polled mode each call sends exactly one ENQ. Continuous mode just listens for the
            // next frame.
            saida.write(ENQ);
            saida.flush();
        }
        StringBuilder sb = new StringBuilder();
        boolean dentro = false;
        // The deadline covers the whole exchange, not each byte. A scale that sends noise without
        // ever completing a frame still returns null after timeOut.
        long limite = System.currentTimeMillis() + timeOut;
        while (System.currentTimeMillis() < limite) {
            int b = entrada.read();
            if (b < 0) {
                continue;
            }
            // A new STX restarts the buffer, so only the last complete frame counts, and bytes
            // before the first STX are ignored. For example, STX, "00450", ETX returns "00450".
            if (b == STX) {
                dentro = true;
                sb.setLength(0);
            } else if (b == ETX && dentro) {
                return sb.toString().trim();
            } else if (dentro) {
                sb.append((char) b);
            }
        }
        return null;
    }

    /**
     * Peso em quilos de uma resposta numérica ("00450" → 0.450); null para as respostas de
     * instável, negativo, sobrecarga ou inválidas.
     */
    public static BigDecimal converterPeso(String resposta) {
        if (resposta == null) {
            return null;
        }
        // Dots and commas are removed rather than read as decimal marks. So "1.250" becomes 1250
        // grams, which gives 1.250 kg with scale 3.
        String digitos = resposta.replace(".", "").replace(",", "").trim();
        if (!digitos.matches("\\d+")) {
            return null;
        }
        return new BigDecimal(digitos).movePointLeft(3);
    }

    public int getTimeOut() {
        return timeOut;
    }

}
