/*
 * STAND-IN (stubs/) for the company's SMTP server (empresa.host_email / porta_email), to which
 * paf.util.EmailUtil sends the cash-closing e-mail through javax.mail. It relays nothing: a sink on
 * loopback that speaks enough SMTP for javax.mail (EHLO/HELO, AUTH PLAIN and LOGIN accepting any
 * user and password, MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT; no STARTTLS, so a client that only
 * enables it goes on in plain text) and stores each accepted message as one file
 * <date-time>-<n>.eml in the folder of the system property "standin.smtp.pasta" (default
 * "smtp-mensagens" in the working folder). The file holds the message as received, after a
 * Return-Path line with the sender and one Delivered-To line per recipient of the envelope.
 *
 * Start: java -Dstandin.smtp.pasta=<folder> -cp <stubs classes> standin.smtp.ServidorSmtp [<port>]
 * (default port 2525).
 */
package standin.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ServidorSmtp {

    private static final AtomicInteger SEQUENCIA = new AtomicInteger();

    private final Path pasta;

    public ServidorSmtp(Path pasta) {
        this.pasta = pasta;
    }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
        Path pasta = Paths.get(System.getProperty("standin.smtp.pasta", "smtp-mensagens"));
        Files.createDirectories(pasta);
        ServerSocket servidor = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
        ServidorSmtp smtp = new ServidorSmtp(pasta);
        Thread aceitar = new Thread(() -> {
            while (!servidor.isClosed()) {
                try {
                    Socket cliente = servidor.accept();
                    Thread sessao = new Thread(() -> smtp.atender(cliente), "smtp-" + cliente.getPort());
                    sessao.setDaemon(true);
                    sessao.start();
                } catch (IOException e) {
                    System.err.println("ServidorSmtp: " + e);
                }
            }
        }, "smtp-aceitar");
        aceitar.start();
        System.out.println("ServidorSmtp: porta " + porta + " em " + InetAddress.getLoopbackAddress().getHostAddress() + ", mensagens em " + pasta.toAbsolutePath());
    }

    /**
     * Uma sessão SMTP, até QUIT ou o fim da conexão.
     */
    void atender(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
             OutputStream out = s.getOutputStream()) {
            String nome = InetAddress.getLoopbackAddress().getHostName();
            responder(out, "220 " + nome + " ESMTP stand-in");
            String remetente = null;
            List<String> destinatarios = new ArrayList<>();
            boolean saudou = false;
            String linha;
            while ((linha = in.readLine()) != null) {
                String comando = linha.length() >= 4 ? linha.substring(0, 4).toUpperCase(Locale.ROOT) : linha.toUpperCase(Locale.ROOT);
                switch (comando) {
                    case "EHLO":
                        saudou = true;
                        remetente = null;
                        destinatarios.clear();
                        responder(out, "250-" + nome + " ola " + linha.substring(4).trim() + "\r\n250-AUTH PLAIN LOGIN\r\n250 8BITMIME");
                        break;
                    case "HELO":
                        saudou = true;
                        remetente = null;
                        destinatarios.clear();
                        responder(out, "250 " + nome);
                        break;
                    case "AUTH":
                        autenticar(linha, in, out);
                        break;
                    case "MAIL":
                        if (!saudou) {
                            responder(out, "503 5.5.1 EHLO/HELO primeiro");
                        } else if (!linha.toUpperCase(Locale.ROOT).startsWith("MAIL FROM:")) {
                            responder(out, "501 5.5.4 Sintaxe: MAIL FROM:<endereco>");
                        } else {
                            remetente = endereco(linha.substring(10));
                            destinatarios.clear();
                            responder(out, "250 2.1.0 Ok");
                        }
                        break;
                    case "RCPT":
                        if (remetente == null) {
                            responder(out, "503 5.5.1 MAIL primeiro");
                        } else if (!linha.toUpperCase(Locale.ROOT).startsWith("RCPT TO:") || endereco(linha.substring(8)).isEmpty()) {
                            responder(out, "501 5.5.4 Sintaxe: RCPT TO:<endereco>");
                        } else {
                            destinatarios.add(endereco(linha.substring(8)));
                            responder(out, "250 2.1.5 Ok");
                        }
                        break;
                    case "DATA":
                        if (destinatarios.isEmpty()) {
                            responder(out, "503 5.5.1 RCPT primeiro");
                            break;
                        }
                        responder(out, "354 Termine com <CRLF>.<CRLF>");
                        StringBuilder mensagem = new StringBuilder("Return-Path: <" + remetente + ">\r\n");
                        for (String d : destinatarios) {
                            mensagem.append("Delivered-To: ").append(d).append("\r\n");
                        }
                        while ((linha = in.readLine()) != null && !linha.equals(".")) {
                            mensagem.append(linha.startsWith(".") ? linha.substring(1) : linha).append("\r\n");
                        }
                        if (linha == null) {
                            return;
                        }
                        Path arquivo = guardar(mensagem.toString());
                        responder(out, "250 2.0.0 Ok: guardada como " + arquivo.getFileName());
                        remetente = null;
                        destinatarios.clear();
                        break;
                    case "RSET":
                        remetente = null;
                        destinatarios.clear();
                        responder(out, "250 2.0.0 Ok");
                        break;
                    case "NOOP":
                        responder(out, "250 2.0.0 Ok");
                        break;
                    case "QUIT":
                        responder(out, "221 2.0.0 Ate logo");
                        return;
                    default:
                        responder(out, "502 5.5.2 Comando nao reconhecido");
                }
            }
        } catch (IOException e) {
            System.err.println("ServidorSmtp: " + e);
        }
    }

    /**
     * AUTH PLAIN (com a resposta inicial ou depois de "334") e AUTH LOGIN: qualquer usuário e senha
     * servem, desde que venham em base64 válido.
     */
    private void autenticar(String linha, BufferedReader in, OutputStream out) throws IOException {
        String[] p = linha.trim().split("\\s+");
        String mecanismo = p.length > 1 ? p[1].toUpperCase(Locale.ROOT) : "";
        try {
            if (mecanismo.equals("PLAIN")) {
                String credenciais = p.length > 2 ? p[2] : pedir(in, out, "334 ");
                if (credenciais == null) {
                    return;
                }
                Base64.getDecoder().decode(credenciais);
            } else if (mecanismo.equals("LOGIN")) {
                String usuario = p.length > 2 ? p[2] : pedir(in, out, "334 VXNlcm5hbWU6");
                String senha = usuario == null ? null : pedir(in, out, "334 UGFzc3dvcmQ6");
                if (senha == null) {
                    return;
                }
                Base64.getDecoder().decode(usuario);
                Base64.getDecoder().decode(senha);
            } else {
                responder(out, "504 5.5.4 Mecanismo nao suportado");
                return;
            }
            responder(out, "235 2.7.0 Autenticado");
        } catch (IllegalArgumentException e) {
            responder(out, "501 5.5.2 Base64 invalido");
        }
    }

    private String pedir(BufferedReader in, OutputStream out, String desafio) throws IOException {
        responder(out, desafio);
        return in.readLine();
    }

    /**
     * O endereço entre < e > de "MAIL FROM:"/"RCPT TO:", sem os parâmetros que vêm depois.
     */
    private static String endereco(String resto) {
        String r = resto.trim();
        int abre = r.indexOf('<'), fecha = r.indexOf('>');
        if (abre >= 0 && fecha > abre) {
            return r.substring(abre + 1, fecha).trim();
        }
        return r.split("\\s+")[0];
    }

    private Path guardar(String mensagem) throws IOException {
        String nome = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + "-" + SEQUENCIA.incrementAndGet() + ".eml";
        Path arquivo = pasta.resolve(nome);
        Files.write(arquivo, mensagem.getBytes(StandardCharsets.ISO_8859_1));
        return arquivo;
    }

    private static void responder(OutputStream out, String resposta) throws IOException {
        out.write((resposta + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
