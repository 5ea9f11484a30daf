/*
 * Writes timestamped log lines to a file and, for the non-"Only" methods, also to stderr. Every
 * public method funnels into one synchronized escreve; a Throwable is first turned into its
 * printed stack trace by pilha, so one entry can span several lines.
 */
package com.obdanix.ECF.Util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log do sistema: grava no arquivo de log (ControllerUtils.DIR_SISTEMA + "Log.txt") e, exceto os
 * métodos "Only", também no stderr.
 */
public class LogUtils {

    /**
     * escreve reads this field on every call, so reassigning it redirects later lines. The file
     * name is fixed when the class loads, from ControllerUtils.DIR_SISTEMA.
     */
    public static String dirLog = ControllerUtils.DIR_SISTEMA + "Log.txt";

    public static void info(String mensagem) {
        escreve("INFO", mensagem, true);
    }

    public static void error(String mensagem) {
        escreve("ERRO", mensagem, true);
    }

    public static void error(Throwable e) {
        escreve("ERRO", pilha(e), true);
    }

    /**
     * Grava a exceção só no arquivo (quem chama já imprimiu no console).
     */
    public static void errorOnly(Throwable e) {
        escreve("ERRO", pilha(e), false);
    }

    public static void errorOnlyFile(String mensagem) {
        escreve("ERRO", mensagem, false);
    }

    private static String pilha(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * synchronized keeps lines written from different threads from interleaving in the file or on
     * stderr.
     */
    private static synchronized void escreve(String nivel, String mensagem, boolean console) {
        // The time is local and formatted as dd/MM/yyyy HH:mm:ss, followed by the level in
        // brackets and the message.
        String linha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " [" + nivel + "] " + mensagem;
        if (console) {
            System.err.println(linha);
        }
        // The file is opened in append mode and closed on every call, so each line is on disk as
        // soon as escreve returns. A write failure is only reported on stderr and never reaches
        // the caller.
        try (PrintWriter pw = new PrintWriter(new FileWriter(dirLog, true))) {
            pw.println(linha);
        } catch (IOException e) {
            System.err.println("Não foi possivel gravar o log em " + dirLog + ": " + e.getMessage());
        }
    }
}
