/*
 * STAND-IN for the serial scale on the POS's COM port (the retail-scale ENQ protocol read by
 * com.obdanix.paf.util.Balanca and paf.util.balanca.SerialComm). It is not vendor code. It opens
 * one end of a pseudo-terminal pair made by socat (the POS opens the other end, named as "porta"
 * in Balanca.ini) and, for each ENQ (0x05) received, answers STX + 5 characters + ETX:
 * the weight in grams ("00450"), "IIIII" while unstable, "NNNNN" when negative and "SSSSS" above
 * the capacity. With an interval given (balancaContinua=1) it also sends the frame on its own
 * every interval. The reading comes from a text file that is read again for every frame:
 * an integer number of grams (e.g. 450 or -20) or the word "instavel".
 *
 *   socat pty,raw,echo=0,link=/dev/ttyUSB9 pty,raw,echo=0,link=/tmp/balanca-dev &
 *   java -cp stubs/target/classes standin.balanca.BalancaEnq /tmp/balanca-dev /tmp/balanca-peso [intervaloMs]
 *
 * Capacity in grams: system property balanca.capacidade (default 15000). Unlike a real line,
 * the pty keeps the continuous frames sent while the POS has the port closed (socat holds both
 * ends open), so a reader that does not discard old input sees them first.
 */
package standin.balanca;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BalancaEnq {

    static final int ENQ = 0x05;
    static final int STX = 0x02;
    static final int ETX = 0x03;

    private final Path arquivoPeso;
    private final int capacidade;
    private final OutputStream saida;

    BalancaEnq(Path arquivoPeso, int capacidade, OutputStream saida) {
        this.arquivoPeso = arquivoPeso;
        this.capacidade = capacidade;
        this.saida = saida;
    }

    /**
     * The 5 characters for the current reading of the file; a missing or empty file is an empty
     * platform (0 g). Null when the file holds something else.
     */
    String leitura() throws IOException {
        String texto;
        try {
            texto = new String(Files.readAllBytes(arquivoPeso), StandardCharsets.UTF_8).trim();
        } catch (NoSuchFileException e) {
            texto = "";
        }
        if (texto.isEmpty()) {
            return "00000";
        }
        if (texto.equalsIgnoreCase("instavel")) {
            return "IIIII";
        }
        int gramas;
        try {
            gramas = Integer.parseInt(texto);
        } catch (NumberFormatException e) {
            System.err.println("balanca: leitura inválida em " + arquivoPeso + ": " + texto);
            return null;
        }
        if (gramas < 0) {
            return "NNNNN";
        }
        if (gramas > capacidade) {
            return "SSSSS";
        }
        return String.format("%05d", gramas);
    }

    synchronized void enviar() throws IOException {
        String leitura = leitura();
        if (leitura == null) {
            return;
        }
        // One write for the whole frame: the POS reads right after its ENQ, and a frame split over
        // several writes could reach it as a lone STX, which its trim() turns into an empty reading.
        saida.write(((char) STX + leitura + (char) ETX).getBytes(StandardCharsets.US_ASCII));
        saida.flush();
    }

    public static void main(String[] args) throws Exception {
        String dispositivo = args.length > 0 ? args[0] : "/tmp/balanca-dev";
        Path arquivo = Paths.get(args.length > 1 ? args[1] : "/tmp/balanca-peso");
        long intervalo = args.length > 2 ? Long.parseLong(args[2]) : 0;
        int capacidade = Integer.getInteger("balanca.capacidade", 15000);

        InputStream entrada = new FileInputStream(dispositivo);
        BalancaEnq balanca = new BalancaEnq(arquivo, capacidade, new FileOutputStream(dispositivo));
        System.out.println("balanca: " + dispositivo + ", peso em " + arquivo
                + (intervalo > 0 ? ", contínua a cada " + intervalo + " ms" : ", sob ENQ"));

        if (intervalo > 0) {
            Thread continua = new Thread(() -> {
                try {
                    while (true) {
                        balanca.enviar();
                        Thread.sleep(intervalo);
                    }
                } catch (IOException | InterruptedException e) {
                    System.err.println("balanca: envio contínuo encerrado: " + e);
                }
            }, "balanca-continua");
            continua.setDaemon(true);
            continua.start();
        }

        int b;
        while ((b = entrada.read()) >= 0) {
            if (b == ENQ) {
                balanca.enviar();
            }
        }
        System.out.println("balanca: porta fechada");
    }
}
