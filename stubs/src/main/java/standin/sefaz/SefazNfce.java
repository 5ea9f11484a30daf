/*
 * STAND-IN for SEFAZ, the state tax authority's NFC-e 4.00 web services, which java-nfe (the real
 * library) calls over SOAP 1.2. It is not SEFAZ's code. On loopback it answers the services the POS
 * and the configurator use:
 *   NFeStatusServico4      consStatServ -> 107 Servico em Operacao
 *   NFeAutorizacao4        enviNFe, synchronous (indSinc=1) -> 104 with protNFe 100 and a protocol it
 *                          generates, or a rejection
 *   NFeConsultaProtocolo4  consSitNFe -> 100 / 101 (cancelled) / 217 (unknown)
 *   NFeRecepcaoEvento4     envEvento, cancel 110111 -> 128 with retEvento 135, or a rejection
 *   NFeInutilizacao4       inutNFe -> 102, or a rejection (overlapping or used ranges)
 * It checks what it receives: well-formed XML, the XML signature (present, valid, signer's CNPJ base
 * equal to the issuer's), the access key (check digit, agreement with the note's fields), the CNPJ
 * check digits, series/number, duplicate, cancelled and inutilized numbers, the totals, the schema
 * formats of the money values and dates (at most two decimals, offsets as ±hh:mm; 225 otherwise) and
 * tpAmb/cUF against the URL. Asynchronous lots (indSinc=0, NFeRetAutorizacao4) are not served: the
 * jobs send indSinc=1 only.
 * URLs: <scheme>://<loopback>:<porta>/nfce/<UF>/<H|P>/<service>, H = homologação, P = produção
 * (stubs/sefaz-webservices.ini lists them for java-nfe's ConfiguracoesNfe.setArquivoWebService).
 * State (authorized notes, cancellations, inutilized ranges) is kept in memory and, with -estado, in a
 * small text file that is read back at start.
 * Start: java -cp stubs/target/classes standin.sefaz.SefazNfce [-porta 8743] [-estado arquivo]
 *        [-keystore servidor.p12 -senha senha]
 * With -keystore it speaks HTTPS and requires the client's certificate (the A1), checked against the
 * trusted CA in the same keystore (both made by stubs/sefaz-certs.sh); without it, plain HTTP.
 */
package standin.sefaz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SefazNfce {

    static final String NS = "http://www.portalfiscal.inf.br/nfe";
    static final String VER_APLIC = "STANDIN_SEFAZ_1.0";
    static final String UFS = "RO11AC12AM13RR14PA15AP16TO17MA21PI22CE23RN24PB25PE26AL27SE28BA29MG31ES32RJ33SP35PR41SC42RS43MS50MT51GO52DF53";
    static final DateTimeFormatter DH = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /** A SEFAZ answer other than success: cStat and xMotivo. */
    static class Rejeicao extends Exception {
        final String cStat;

        Rejeicao(String cStat, String xMotivo) {
            super(xMotivo);
            this.cStat = cStat;
        }
    }

    /** An authorized note; protCanc is set once it is cancelled. */
    static class Nota {
        String chave, nProt, dhRecbto, digVal, protCanc;
    }

    final Map<String, Nota> notas = new HashMap<>();
    /** Inutilized ranges: cnpj, mod, serie, nNFIni, nNFFin, nProt. */
    final List<String[]> inutilizadas = new ArrayList<>();
    final File arquivoEstado;
    long sequencia;

    public SefazNfce(File arquivoEstado) throws IOException {
        this.arquivoEstado = arquivoEstado;
        if (arquivoEstado != null && arquivoEstado.exists()) {
            for (String linha : Files.readAllLines(arquivoEstado.toPath())) {
                String[] c = linha.split("\t");
                if (c[0].equals("A")) {
                    Nota n = new Nota();
                    n.chave = c[1];
                    n.nProt = c[2];
                    n.dhRecbto = c[3];
                    n.digVal = c[4];
                    notas.put(n.chave, n);
                } else if (c[0].equals("C")) {
                    notas.get(c[1]).protCanc = c[2];
                } else if (c[0].equals("I")) {
                    inutilizadas.add(new String[]{c[1], c[2], c[3], c[4], c[5], c[6]});
                }
                sequencia++;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> op = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            op.put(args[i], args[i + 1]);
        }
        SefazNfce sefaz = new SefazNfce(op.containsKey("-estado") ? new File(op.get("-estado")) : null);
        HttpServer servidor = sefaz.iniciar(Integer.parseInt(op.getOrDefault("-porta", "8743")), op.get("-keystore"), op.get("-senha"));
        System.out.println("SEFAZ stand-in em " + (servidor instanceof HttpsServer ? "https" : "http") + "://"
                + servidor.getAddress().getHostString() + ":" + servidor.getAddress().getPort() + "/nfce/<UF>/<H|P>/<servico>");
    }

    /** Starts the server on the loopback address; HTTPS with client certificate when keystore is given. */
    public HttpServer iniciar(int porta, String keystore, String senha) throws Exception {
        InetSocketAddress endereco = new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), porta);
        HttpServer servidor;
        if (keystore == null) {
            servidor = HttpServer.create(endereco, 0);
        } else {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, senha.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, senha.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsServer https = HttpsServer.create(endereco, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters p) {
                    SSLParameters sp = ssl.getDefaultSSLParameters();
                    sp.setNeedClientAuth(true);
                    p.setSSLParameters(sp);
                }
            });
            servidor = https;
        }
        servidor.createContext("/nfce/", this::atender);
        servidor.start();
        return servidor;
    }

    void atender(HttpExchange troca) throws IOException {
        String[] p = troca.getRequestURI().getPath().split("/");
        byte[] corpo = troca.getRequestBody().readAllBytes();
        int codigo = 200;
        String resposta;
        String cUF = p.length == 5 ? codigoUF(p[2]) : null;
        if (cUF == null || !p[3].matches("[HhPp]")) {
            codigo = 404;
            resposta = "URL fora do padrao /nfce/<UF>/<H|P>/<servico>";
        } else {
            resposta = responder(p[4], cUF, p[3].equalsIgnoreCase("H") ? "2" : "1", carregarDados(corpo));
            if (resposta == null) {
                codigo = 404;
                resposta = "Servico desconhecido: " + p[4];
            } else {
                resposta = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                        + "<soap:Body><nfeResultMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/" + p[4] + "\">" + resposta
                        + "</nfeResultMsg></soap:Body></soap:Envelope>";
            }
        }
        byte[] saida = resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", codigo == 200 ? "application/soap+xml; charset=utf-8" : "text/plain; charset=utf-8");
        troca.sendResponseHeaders(codigo, saida.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(saida);
        }
    }

    /**
     * The message inside the SOAP body's nfeDadosMsg (or the gzip+base64 nfeDadosMsgZip), moved into a
     * document of its own so the signatures are checked without the envelope's namespaces; null when
     * the request is not well-formed XML.
     */
    static Element carregarDados(byte[] corpo) {
        try {
            Element msg = primeiroFilho(filho(parse(new InputSource(new ByteArrayInputStream(corpo))).getDocumentElement(), "Body"));
            Element dados;
            if (msg.getLocalName().endsWith("Zip")) {
                byte[] zip = Base64.getMimeDecoder().decode(msg.getTextContent().trim());
                dados = parse(new InputSource(new GZIPInputStream(new ByteArrayInputStream(zip)))).getDocumentElement();
            } else {
                dados = primeiroFilho(msg);
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.importNode(dados, true));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    synchronized String responder(String servico, String cUF, String tpAmb, Element dados) {
        String dh = OffsetDateTime.now().withNano(0).format(DH);
        switch (servico) {
            case "NFeStatusServico4":
                return status(dados, cUF, tpAmb, dh);
            case "NFeAutorizacao4":
                return autorizar(dados, cUF, tpAmb, dh);
            case "NFeConsultaProtocolo4":
                return consultar(dados, cUF, tpAmb, dh);
            case "NFeRecepcaoEvento4":
                return eventos(dados, cUF, tpAmb, dh);
            case "NFeInutilizacao4":
                return inutilizar(dados, cUF, tpAmb, dh);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- services

    String status(Element dados, String cUF, String tpAmb, String dh) {
        String cStat = "107", xMotivo = "Servico em Operacao";
        try {
            esperar(dados, "consStatServ");
            conferirAmbiente(dados, tpAmb, cUF);
        } catch (Rejeicao r) {
            cStat = r.cStat;
            xMotivo = r.getMessage();
        }
        // tMed is always 1 here, while SEFAZ reports its measured average response time in
        // seconds.
        return "<retConsStatServ xmlns=\"" + NS + "\" versao=\"4.00\">" + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC)
                + tag("cStat", cStat) + tag("xMotivo", xMotivo) + tag("cUF", cUF) + tag("dhRecbto", dh) + tag("tMed", "1")
                + "</retConsStatServ>";
    }

    String autorizar(Element dados, String cUF, String tpAmb, String dh) {
        String cabecalho = "<retEnviNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC);
        String rodape = tag("cUF", cUF) + tag("dhRecbto", dh);
        try {
            esperar(dados, "enviNFe");
            List<Element> nfes = filhos(dados, "NFe");
            for (Element nfe : nfes) {
                Element inf = filho(nfe, "infNFe");
                if (inf == null || !inf.getAttribute("Id").matches("NFe\\d{44}") || filho(nfe, "Signature") == null) {
                    throw new Rejeicao("225", "Rejeição: Falha no Schema XML do lote de NFe");
                }
                conferirFormatos(inf);
            }
            if (nfes.isEmpty()) {
                throw new Rejeicao("225", "Rejeição: Falha no Schema XML do lote de NFe");
            }
            // An asynchronous lot (indSinc=0) is refused with 999 here, whereas SEFAZ accepts it
            // with 103 and a receipt number that is then queried on NFeRetAutorizacao4.
            if (!"1".equals(texto(dados, "indSinc"))) {
                throw new Rejeicao("999", "Rejeição: Erro não catalogado (este ambiente atende só o envio síncrono, indSinc=1)");
            }
            if (nfes.size() > 1) {
                throw new Rejeicao("452", "Rejeição: Solicitada resposta síncrona para Lote com mais de uma NF-e (indSinc=1)");
            }
            return cabecalho + tag("cStat", "104") + tag("xMotivo", "Lote processado") + rodape
                    + protocolar(nfes.get(0), cUF, tpAmb, dh) + "</retEnviNFe>";
        } catch (Rejeicao r) {
            return cabecalho + tag("cStat", r.cStat) + tag("xMotivo", r.getMessage()) + rodape + "</retEnviNFe>";
        }
    }

    /** Checks one signed note and answers its protNFe: 100 with a new protocol, or the rejection. */
    String protocolar(Element nfe, String cUF, String tpAmb, String dh) {
        Element inf = filho(nfe, "infNFe");
        String chave = inf.getAttribute("Id").substring(3);
        Element ide = filho(inf, "ide");
        String cnpj = texto(inf, "emit", "CNPJ");
        String cStat = "100", xMotivo = "Autorizado o uso da NF-e", nProt = null, digVal = null;
        try {
            conferirAmbiente(ide, tpAmb, cUF);
            X509Certificate assinante = conferirAssinatura(nfe, inf);
            digVal = texto(filho(nfe, "Signature"), "SignedInfo", "Reference", "DigestValue");
            conferirCnpj(cnpj, assinante);
            if (!texto(ide, "serie").matches("0|[1-9]\\d{0,2}") || !texto(ide, "nNF").matches("[1-9]\\d{0,8}")) {
                throw new Rejeicao("215", "Rejeição: Falha no schema XML (série ou número da NF-e fora do formato)");
            }
            if (!dvChave(chave)) {
                throw new Rejeicao("253", "Rejeição: Digito Verificador da chave de acesso composta inválida");
            }
            String dhEmi = texto(ide, "dhEmi");
            String composta = texto(ide, "cUF") + (dhEmi.length() >= 7 ? dhEmi.substring(2, 4) + dhEmi.substring(5, 7) : "") + cnpj
                    + texto(ide, "mod") + zeros(texto(ide, "serie"), 3) + zeros(texto(ide, "nNF"), 9) + texto(ide, "tpEmis")
                    + texto(ide, "cNF") + texto(ide, "cDV");
            if (!composta.equals(chave)) {
                throw new Rejeicao("502", "Rejeição: Erro na Chave de Acesso - Campo Id não corresponde à concatenação dos campos correspondentes");
            }
            Nota ja = notas.get(chave);
            if (ja != null) {
                throw new Rejeicao("204", "Rejeição: Duplicidade de NF-e [nProt:" + ja.nProt + "][dhAut:" + ja.dhRecbto + "]");
            }
            String numero = chave.substring(6, 34);
            for (Nota n : notas.values()) {
                if (n.chave.substring(6, 34).equals(numero)) {
                    throw new Rejeicao("539", "Rejeição: Duplicidade de NF-e, com diferença na Chave de Acesso [chNFe:" + n.chave + "][nProt:" + n.nProt + "]");
                }
            }
            long nNF = Long.parseLong(texto(ide, "nNF"));
            if (faixaInutilizada(cnpj, texto(ide, "mod"), texto(ide, "serie"), nNF, nNF) != null) {
                throw new Rejeicao("206", "Rejeição: NF-e já está inutilizada na Base de dados da SEFAZ");
            }
            conferirTotais(inf);
            Nota n = new Nota();
            n.chave = chave;
            n.nProt = nProt = novoProtocolo(cUF, dh);
            n.dhRecbto = dh;
            n.digVal = digVal;
            notas.put(chave, n);
            gravar("A", chave, nProt, dh, digVal);
        } catch (Rejeicao r) {
            cStat = r.cStat;
            xMotivo = r.getMessage();
        } catch (RuntimeException e) {
            cStat = "215";
            xMotivo = "Rejeição: Falha no schema XML (" + e + ")";
        }
        return protNFe(tpAmb, chave, dh, nProt, digVal, cStat, xMotivo);
    }

    String consultar(Element dados, String cUF, String tpAmb, String dh) {
        String chave = dados == null ? null : texto(dados, "chNFe");
        String cStat, xMotivo, prot = "";
        try {
            esperar(dados, "consSitNFe");
            conferirAmbiente(dados, tpAmb, null);
            if (chave == null || !chave.matches("\\d{44}") || !dvChave(chave)) {
                throw new Rejeicao("236", "Rejeição: Chave de Acesso com dígito verificador inválido");
            }
            Nota n = notas.get(chave);
            if (n == null) {
                throw new Rejeicao("217", "Rejeição: NF-e não consta na base de dados da SEFAZ");
            }
            // For a cancelled note this answers only cStat 101 and the authorization's protNFe.
            // SEFAZ's retConsSitNFe also carries the note's registered events (procEventoNFe), and
            // none are built here.
            cStat = n.protCanc == null ? "100" : "101";
            xMotivo = n.protCanc == null ? "Autorizado o uso da NF-e" : "Cancelamento de NF-e homologado";
            prot = protNFe(tpAmb, chave, n.dhRecbto, n.nProt, n.digVal, "100", "Autorizado o uso da NF-e");
        } catch (Rejeicao r) {
            cStat = r.cStat;
            xMotivo = r.getMessage();
        }
        return "<retConsSitNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC)
                + tag("cStat", cStat) + tag("xMotivo", xMotivo) + tag("cUF", cUF) + tag("dhRecbto", dh)
                + (chave != null && chave.matches("\\d{44}") ? tag("chNFe", chave) : "") + prot + "</retConsSitNFe>";
    }

    String eventos(Element dados, String cUF, String tpAmb, String dh) {
        String idLote = dados == null || texto(dados, "idLote") == null ? "0" : texto(dados, "idLote");
        String cabecalho = "<retEnvEvento xmlns=\"" + NS + "\" versao=\"1.00\">" + tag("idLote", idLote) + tag("tpAmb", tpAmb)
                + tag("verAplic", VER_APLIC) + tag("cOrgao", cUF);
        try {
            esperar(dados, "envEvento");
            List<Element> eventos = filhos(dados, "evento");
            if (eventos.isEmpty() || eventos.size() > 20) {
                throw new Rejeicao("215", "Rejeição: Falha no schema XML (lote com 1 a 20 eventos)");
            }
            StringBuilder ret = new StringBuilder();
            for (Element evento : eventos) {
                ret.append(cancelar(evento, cUF, tpAmb, dh));
            }
            return cabecalho + tag("cStat", "128") + tag("xMotivo", "Lote de Evento Processado") + ret + "</retEnvEvento>";
        } catch (Rejeicao r) {
            return cabecalho + tag("cStat", r.cStat) + tag("xMotivo", r.getMessage()) + "</retEnvEvento>";
        }
    }

    /** One event of the lot: a cancel (110111) of a note authorized here and not yet cancelled. */
    String cancelar(Element evento, String cUF, String tpAmb, String dh) {
        Element inf = filho(evento, "infEvento");
        String chave = texto(inf, "chNFe"), tpEvento = texto(inf, "tpEvento"), nSeq = texto(inf, "nSeqEvento");
        String cStat = "135", xMotivo = "Evento registrado e vinculado a NF-e", nProt = null;
        try {
            conferirAmbiente(inf, tpAmb, null);
            X509Certificate assinante = conferirAssinatura(evento, inf);
            if (chave == null || !chave.matches("\\d{44}") || nSeq == null
                    || !inf.getAttribute("Id").equals("ID" + tpEvento + chave + zeros(nSeq, 2))) {
                throw new Rejeicao("215", "Rejeição: Falha no schema XML (Id do evento não corresponde a tpEvento, chNFe e nSeqEvento)");
            }
            if (!dvChave(chave)) {
                throw new Rejeicao("236", "Rejeição: Chave de Acesso com dígito verificador inválido");
            }
            String cnpj = texto(inf, "CNPJ");
            conferirCnpj(cnpj, assinante);
            if (!chave.substring(6, 20).equals(cnpj)) {
                throw new Rejeicao("574", "Rejeição: O autor do evento diverge do emissor da NF-e");
            }
            // Only the cancel is served. Any other event type, which SEFAZ's event service does
            // accept, gets 491 here.
            if (!"110111".equals(tpEvento)) {
                throw new Rejeicao("491", "Rejeição: O tpEvento informado inválido (só cancelamento, 110111)");
            }
            String xJust = texto(inf, "detEvento", "xJust");
            if (xJust == null || xJust.trim().length() < 15) {
                throw new Rejeicao("215", "Rejeição: Falha no schema XML (xJust com menos de 15 caracteres)");
            }
            // No cancel deadline is checked, so a note authorized here can be cancelled at any
            // later time. SEFAZ rejects a cancellation that comes after the state's time limit.
            Nota n = notas.get(chave);
            if (n == null) {
                throw new Rejeicao("494", "Rejeição: Chave de Acesso inexistente");
            }
            if (n.protCanc != null) {
                throw new Rejeicao("573", "Rejeição: Duplicidade de Evento [nProt:" + n.protCanc + "]");
            }
            if (!n.nProt.equals(texto(inf, "detEvento", "nProt"))) {
                throw new Rejeicao("222", "Rejeição: Protocolo de Autorização de Uso difere do cadastrado");
            }
            n.protCanc = nProt = novoProtocolo(cUF, dh);
            gravar("C", chave, nProt);
        } catch (Rejeicao r) {
            cStat = r.cStat;
            xMotivo = r.getMessage();
        } catch (RuntimeException e) {
            cStat = "215";
            xMotivo = "Rejeição: Falha no schema XML (" + e + ")";
        }
        return "<retEvento versao=\"1.00\"><infEvento>" + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC) + tag("cOrgao", cUF)
                + tag("cStat", cStat) + tag("xMotivo", xMotivo)
                + (chave != null && chave.matches("\\d{44}") ? tag("chNFe", chave) : "")
                + (tpEvento != null && tpEvento.matches("\\d{6}") ? tag("tpEvento", tpEvento) + ("110111".equals(tpEvento) ? tag("xEvento", "Cancelamento registrado") : "") : "")
                + (nSeq != null && nSeq.matches("\\d{1,2}") ? tag("nSeqEvento", nSeq) : "")
                + tag("dhRegEvento", dh) + tag("nProt", nProt) + "</infEvento></retEvento>";
    }

    String inutilizar(Element dados, String cUF, String tpAmb, String dh) {
        Element inf = dados == null ? null : filho(dados, "infInut");
        String cStat = "102", xMotivo = "Inutilização de número homologado", nProt = null;
        String cnpj = null, mod = null, serie = null, ini = null, fim = null, ano = null;
        try {
            esperar(dados, "inutNFe");
            if (inf == null) {
                throw new Rejeicao("215", "Rejeição: Falha no schema XML");
            }
            cnpj = texto(inf, "CNPJ");
            mod = texto(inf, "mod");
            serie = texto(inf, "serie");
            ini = texto(inf, "nNFIni");
            fim = texto(inf, "nNFFin");
            ano = texto(inf, "ano");
            conferirAmbiente(inf, tpAmb, cUF);
            X509Certificate assinante = conferirAssinatura(dados, inf);
            if (cnpj == null || ano == null || mod == null || serie == null || ini == null || fim == null
                    || !serie.matches("0|[1-9]\\d{0,2}") || !ini.matches("[1-9]\\d{0,8}") || !fim.matches("[1-9]\\d{0,8}")
                    || !inf.getAttribute("Id").equals("ID" + cUF + ano + cnpj + mod + zeros(serie, 3) + zeros(ini, 9) + zeros(fim, 9))) {
                throw new Rejeicao("215", "Rejeição: Falha no schema XML (Id não corresponde a cUF, ano, CNPJ, mod, série e faixa)");
            }
            conferirCnpj(cnpj, assinante);
            String xJust = texto(inf, "xJust");
            if (xJust == null || xJust.trim().length() < 15) {
                throw new Rejeicao("215", "Rejeição: Falha no schema XML (xJust com menos de 15 caracteres)");
            }
            long nIni = Long.parseLong(ini), nFim = Long.parseLong(fim);
            if (nIni > nFim) {
                throw new Rejeicao("215", "Rejeição: Falha no schema XML (número inicial maior que o final)");
            }
            String[] faixa = faixaInutilizada(cnpj, mod, serie, nIni, nFim);
            if (faixa != null && Long.parseLong(faixa[3]) == nIni && Long.parseLong(faixa[4]) == nFim) {
                throw new Rejeicao("563", "Rejeição: Já existe pedido de Inutilização com a mesma faixa de inutilização [nProt:" + faixa[5] + "]");
            }
            if (faixa != null) {
                throw new Rejeicao("256", "Rejeição: Uma NF-e da faixa já está inutilizada na Base de dados da SEFAZ [" + faixa[3] + "-" + faixa[4] + "]");
            }
            for (Nota n : notas.values()) {
                long nNF = Long.parseLong(n.chave.substring(25, 34));
                if (n.chave.substring(6, 20).equals(cnpj) && n.chave.substring(20, 22).equals(mod)
                        && Long.parseLong(n.chave.substring(22, 25)) == Long.parseLong(serie) && nNF >= nIni && nNF <= nFim) {
                    throw new Rejeicao("241", "Rejeição: Um número da faixa já foi utilizado [nNF:" + nNF + "]");
                }
            }
            nProt = novoProtocolo(cUF, dh);
            inutilizadas.add(new String[]{cnpj, mod, serie, ini, fim, nProt});
            gravar("I", cnpj, mod, serie, ini, fim, nProt);
        } catch (Rejeicao r) {
            cStat = r.cStat;
            xMotivo = r.getMessage();
        } catch (RuntimeException e) {
            cStat = "215";
            xMotivo = "Rejeição: Falha no schema XML (" + e + ")";
        }
        return "<retInutNFe xmlns=\"" + NS + "\" versao=\"4.00\"><infInut>" + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC)
                + tag("cStat", cStat) + tag("xMotivo", xMotivo) + tag("cUF", cUF) + tag("ano", ano) + tag("CNPJ", cnpj)
                + tag("mod", mod) + tag("serie", serie) + tag("nNFIni", ini) + tag("nNFFin", fim) + tag("dhRecbto", dh)
                + tag("nProt", nProt) + "</infInut></retInutNFe>";
    }

    // ---------------------------------------------------------------- checks

    static void esperar(Element dados, String raiz) throws Rejeicao {
        if (dados == null) {
            throw new Rejeicao("243", "Rejeição: XML Mal Formado");
        }
        if (!raiz.equals(dados.getLocalName()) || !NS.equals(dados.getNamespaceURI())) {
            throw new Rejeicao("215", "Rejeição: Falha no schema XML (esperado " + raiz + ")");
        }
    }

    static void conferirAmbiente(Element e, String tpAmb, String cUF) throws Rejeicao {
        if (!tpAmb.equals(texto(e, "tpAmb"))) {
            throw new Rejeicao("252", "Rejeição: Ambiente informado diverge do Ambiente de recebimento");
        }
        if (cUF != null && !cUF.equals(texto(e, "cUF"))) {
            throw new Rejeicao("226", "Rejeição: Código da UF do Emitente diverge da UF autorizadora");
        }
    }

    /**
     * The enveloped signature of {@code assinado} must exist, reference {@code inf}'s Id and be valid
     * for the certificate it carries; returns that certificate.
     */
    static X509Certificate conferirAssinatura(Element assinado, Element inf) throws Rejeicao {
        Element sig = filho(assinado, "Signature");
        if (sig == null || !XMLSignature.XMLNS.equals(sig.getNamespaceURI())) {
            throw new Rejeicao("298", "Rejeição: Assinatura difere do padrão do Sistema (assinatura ausente)");
        }
        X509Certificate cert;
        try {
            String b64 = texto(sig, "KeyInfo", "X509Data", "X509Certificate");
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
        } catch (Exception e) {
            throw new Rejeicao("290", "Rejeição: Certificado Assinatura inválido");
        }
        try {
            cert.checkValidity();
        } catch (Exception e) {
            throw new Rejeicao("291", "Rejeição: Certificado Assinatura Data Validade");
        }
        boolean valida;
        try {
            inf.setIdAttributeNS(null, "Id", true);
            DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // NF-e signs with RSA-SHA1
            XMLSignature assinatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            List<?> refs = assinatura.getSignedInfo().getReferences();
            if (refs.size() != 1 || !("#" + inf.getAttribute("Id")).equals(((Reference) refs.get(0)).getURI())) {
                throw new Rejeicao("298", "Rejeição: Assinatura difere do padrão do Sistema (referência)");
            }
            valida = assinatura.validate(ctx);
        } catch (Rejeicao r) {
            throw r;
        } catch (Exception e) {
            valida = false;
        }
        if (!valida) {
            throw new Rejeicao("297", "Rejeição: Assinatura difere do calculado");
        }
        return cert;
    }

    /** CNPJ check digits, then its base (8 digits) against the CNPJ in the signer's subject. */
    static void conferirCnpj(String cnpj, X509Certificate assinante) throws Rejeicao {
        if (cnpj == null || !cnpjValido(cnpj)) {
            throw new Rejeicao("207", "Rejeição: CNPJ do emitente inválido");
        }
        Matcher m = Pattern.compile("(?<!\\d)\\d{14}(?!\\d)").matcher(assinante.getSubjectX500Principal().getName());
        if (!m.find()) {
            throw new Rejeicao("292", "Rejeição: Certificado Assinatura sem CNPJ");
        }
        if (!m.group().substring(0, 8).equals(cnpj.substring(0, 8))) {
            throw new Rejeicao("213", "Rejeição: CNPJ-Base do Emitente difere do CNPJ-Base do Certificado Digital");
        }
    }

    /** TDec_1302: up to 13 integer digits and, when there are decimals, exactly two. */
    static final String DEC_1302 = "0|0\\.[0-9]{2}|[1-9][0-9]{0,12}(\\.[0-9]{2})?";
    /** TDec_1302Opc: as TDec_1302, but not zero. */
    static final String DEC_1302_OPC = "0\\.[0-9][1-9]|0\\.[1-9][0-9]|[1-9][0-9]{0,12}(\\.[0-9]{2})?";
    /** TDateTimeUTC: AAAA-MM-DDThh:mm:ss with the offset as -hh:00 (00 to 12) or +hh:00 (00 to 14); no "Z". */
    static final String DATA_HORA_UTC = "20\\d\\d-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])T([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d([-+](0\\d|1[0-2]):00|\\+1[34]:00)";

    /**
     * The schema formats of the values and dates the note carries: the totals, each item's vProd
     * (vDesc and vOutro when present) and each payment with at most two decimals, dhEmi (dhSaiEnt
     * and dhCont when present) with the offset as ±hh:mm. A value outside them fails the lot's
     * schema (225), as SEFAZ answers.
     */
    static void conferirFormatos(Element inf) throws Rejeicao {
        // Only these dates and money values are matched against their formats. SEFAZ validates the
        // whole message against the XSD, so other schema errors pass unnoticed here.
        Element ide = filho(inf, "ide");
        for (String campo : new String[]{"dhEmi", "dhSaiEnt", "dhCont"}) {
            String dh = texto(ide, campo);
            if ((dh != null || campo.equals("dhEmi")) && (dh == null || !dh.matches(DATA_HORA_UTC))) {
                throw new Rejeicao("225", "Rejeição: Falha no Schema XML do lote de NFe [" + campo + ": " + dh + "]");
            }
        }
        Element tot = filho(filho(inf, "total"), "ICMSTot");
        for (Node n = tot == null ? null : tot.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                conferirValor((Element) n, DEC_1302);
            }
        }
        for (Element det : filhos(inf, "det")) {
            Element prod = filho(det, "prod");
            conferirValor(filho(prod, "vProd"), DEC_1302);
            conferirValor(filho(prod, "vDesc"), DEC_1302_OPC);
            conferirValor(filho(prod, "vOutro"), DEC_1302_OPC);
        }
        for (Element detPag : filhos(filho(inf, "pag"), "detPag")) {
            conferirValor(filho(detPag, "vPag"), DEC_1302);
        }
    }

    static void conferirValor(Element campo, String formato) throws Rejeicao {
        if (campo != null && !campo.getTextContent().matches(formato)) {
            throw new Rejeicao("225", "Rejeição: Falha no Schema XML do lote de NFe [" + campo.getLocalName() + ": " + campo.getTextContent() + "]");
        }
    }

    /** vProd = sum of the items counted in the total; vNF = its parts; payments cover vNF. */
    static void conferirTotais(Element inf) throws Rejeicao {
        Element tot = filho(filho(inf, "total"), "ICMSTot");
        if (tot == null) {
            throw new Rejeicao("215", "Rejeição: Falha no schema XML (total ausente)");
        }
        BigDecimal itens = BigDecimal.ZERO;
        for (Element det : filhos(inf, "det")) {
            Element prod = filho(det, "prod");
            if (!"0".equals(texto(prod, "indTot"))) {
                itens = itens.add(valor(prod, "vProd"));
            }
        }
        if (itens.compareTo(valor(tot, "vProd")) != 0) {
            throw new Rejeicao("564", "Rejeição: Total do Produto / Serviço difere do somatório dos itens");
        }
        BigDecimal vNF = valor(tot, "vProd").subtract(valor(tot, "vDesc")).subtract(valor(tot, "vICMSDeson"))
                .add(valor(tot, "vST")).add(valor(tot, "vFCPST")).add(valor(tot, "vFrete")).add(valor(tot, "vSeg"))
                .add(valor(tot, "vOutro")).add(valor(tot, "vII")).add(valor(tot, "vIPI")).add(valor(tot, "vIPIDevol"));
        if (vNF.compareTo(valor(tot, "vNF")) != 0) {
            throw new Rejeicao("610", "Rejeição: Total da NF difere do somatório dos Valores compõe o valor Total da NF.");
        }
        BigDecimal pago = BigDecimal.ZERO;
        for (Element detPag : filhos(filho(inf, "pag"), "detPag")) {
            pago = pago.add(valor(detPag, "vPag"));
        }
        if (pago.compareTo(vNF) < 0) {
            throw new Rejeicao("865", "Rejeição: Total dos pagamentos menor que o total da nota");
        }
    }

    String[] faixaInutilizada(String cnpj, String mod, String serie, long ini, long fim) {
        for (String[] f : inutilizadas) {
            if (f[0].equals(cnpj) && f[1].equals(mod) && Long.parseLong(f[2]) == Long.parseLong(serie)
                    && Long.parseLong(f[3]) <= fim && Long.parseLong(f[4]) >= ini) {
                return f;
            }
        }
        return null;
    }

    static boolean dvChave(String chave) {
        int soma = 0, peso = 2;
        for (int i = 42; i >= 0; i--) {
            soma += (chave.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int dv = 11 - soma % 11;
        return (dv >= 10 ? 0 : dv) == chave.charAt(43) - '0';
    }

    static boolean cnpjValido(String cnpj) {
        if (!cnpj.matches("\\d{14}") || cnpj.chars().distinct().count() == 1) {
            return false;
        }
        for (int n = 12; n <= 13; n++) {
            int soma = 0;
            for (int i = 0; i < n; i++) {
                soma += (cnpj.charAt(i) - '0') * ("6543298765432".charAt(i + 13 - n) - '0');
            }
            int dv = soma % 11 < 2 ? 0 : 11 - soma % 11;
            if (dv != cnpj.charAt(n) - '0') {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- state and XML helpers

    /** 15 digits: 1 (autorizadora), cUF, year, sequence. */
    String novoProtocolo(String cUF, String dh) {
        return "1" + cUF + dh.substring(2, 4) + String.format("%010d", ++sequencia);
    }

    void gravar(String... campos) {
        if (arquivoEstado == null) {
            return;
        }
        try {
            Files.write(arquivoEstado.toPath(), (String.join("\t", campos) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível gravar " + arquivoEstado, e);
        }
    }

    static String protNFe(String tpAmb, String chave, String dh, String nProt, String digVal, String cStat, String xMotivo) {
        return "<protNFe versao=\"4.00\"><infProt>" + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC) + tag("chNFe", chave)
                + tag("dhRecbto", dh) + tag("nProt", nProt) + tag("digVal", nProt == null ? null : digVal)
                + tag("cStat", cStat) + tag("xMotivo", xMotivo) + "</infProt></protNFe>";
    }

    static String codigoUF(String uf) {
        int i = UFS.indexOf(uf.toUpperCase());
        return uf.length() == 2 && i >= 0 && i % 4 == 0 ? UFS.substring(i + 2, i + 4) : null;
    }

    static String zeros(String numero, int tamanho) {
        return numero == null ? "" : String.format("%" + tamanho + "s", numero).replace(' ', '0');
    }

    static BigDecimal valor(Element e, String nome) {
        String t = texto(e, nome);
        return t == null ? BigDecimal.ZERO : new BigDecimal(t.trim());
    }

    static String tag(String nome, String valor) {
        return valor == null ? "" : "<" + nome + ">" + valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + nome + ">";
    }

    static Document parse(InputSource in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(in);
    }

    static Element filho(Element pai, String nome) {
        for (Node n = pai == null ? null : pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nome.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    static Element primeiroFilho(Element pai) {
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> filhos(Element pai, String nome) {
        List<Element> lista = new ArrayList<>();
        for (Node n = pai == null ? null : pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nome.equals(n.getLocalName())) {
                lista.add((Element) n);
            }
        }
        return lista;
    }

    /** Text of the element reached by the child names, or null when one is missing. */
    static String texto(Element e, String... caminho) {
        for (String nome : caminho) {
            e = filho(e, nome);
        }
        return e == null ? null : e.getTextContent();
    }
}
