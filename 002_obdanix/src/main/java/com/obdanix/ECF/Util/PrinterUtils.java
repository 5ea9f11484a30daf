/*
 * Sends a bundled test PDF to a system printer chosen by name. A failed printer lookup or print
 * job becomes a PrinterException, and a missing classpath resource becomes a
 * FileNotFoundException.
 */
package com.obdanix.ECF.Util;

import java.awt.print.PrinterException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

public class PrinterUtils {

    public static final String COMPROVANTE_TESTE = "/pdf/COMPROVANTE_TESTE.pdf";

    /**
     * Imprime o PDF de teste (modo gráfico) na impressora do sistema com esse nome.
     *
     * @throws PrinterException impressora não encontrada ou impressão recusada
     * @throws IOException COMPROVANTE_TESTE.pdf não encontrado
     */
    public static void testarImpressora(String nomeImpressora) throws PrinterException, IOException {
        PrintService impressora = null;
        // Names are compared ignoring case. If several services match, the last one found is used.
        for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (servico.getName().equalsIgnoreCase(nomeImpressora)) {
                impressora = servico;
            }
        }
        if (impressora == null) {
            throw new PrinterException("Impressora " + nomeImpressora + " não localizada");
        }
        // The path is absolute on the classpath. Try-with-resources closes the stream when the
        // block ends, including when print throws.
        try (InputStream pdf = PrinterUtils.class.getResourceAsStream(COMPROVANTE_TESTE)) {
            if (pdf == null) {
                throw new FileNotFoundException(COMPROVANTE_TESTE);
            }
            // AUTOSENSE lets the print service decide how to read the bytes. A rejection arrives
            // as a PrintException and is rethrown as a PrinterException that keeps only the
            // message.
            impressora.createPrintJob().print(new SimpleDoc(pdf, DocFlavor.INPUT_STREAM.AUTOSENSE, null), null);
        } catch (PrintException e) {
            throw new PrinterException(e.getMessage());
        }
    }
}
