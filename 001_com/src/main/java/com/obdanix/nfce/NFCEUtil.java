/*
 * Builds, signs, sends, prints and stores NFC-e (model 65) consumer invoices for a saved order,
 * and through the Nfe library it also resends contingency notes, cancels notes, invalidates number
 * ranges and queries note status. EmitirNFCe drives the main path: it derives the access key,
 * fills ide, emit, dest, det, total, transp, pag and infAdic in that order, signs with
 * Nfe.montaNfe and adds the QR code. It then either sends the note synchronously or, in
 * contingency, prints it without sending. The steps share static fields: dest and informaCliente
 * carry the destination, icmsProdutos, pisProdutos and cofinsProdutos carry each item's tax groups
 * from LIST_DET_QUATRO to TOTAL_CINCO and NotaToSistema, and fechamentoContaController receives
 * progress labels. Because that state is static, only one emission or resend may run at a time.
 * Results are written as XML files under a fixed local NFCe folder and as Nota_saida rows, and
 * printing goes through ImprimirNFCe.
 */
package com.obdanix.nfce;

import br.com.swconsultoria.nfe.Nfe;
import br.com.swconsultoria.nfe.dom.enuns.DocumentoEnum;
import br.com.swconsultoria.nfe.dom.enuns.ServicosEnum;
import br.com.swconsultoria.nfe.exception.NfeException;
import br.com.swconsultoria.nfe.exception.NfeValidacaoException;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEnvEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TRetEnvEvento;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnderEmi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEndereco;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Imposto.COFINS;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Imposto.PIS;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Imposto.PIS.PISAliq;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Imposto.PIS.PISNT;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det.Prod;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Emit;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Ide;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.InfAdic;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Pag.DetPag;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Total;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Total.ICMSTot;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Transp;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFeSupl;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRetEnviNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUf;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUfEmi;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe.InfInut;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TRetInutNFe;
import br.com.swconsultoria.nfe.schema_4.retConsSitNFe.TRetConsSitNFe;
import br.com.swconsultoria.nfe.util.CancelamentoUtil;
import br.com.swconsultoria.nfe.util.InutilizacaoUtil;
import br.com.swconsultoria.nfe.util.NFCeUtil;
import br.com.swconsultoria.nfe.util.RetornoUtil;
import br.com.swconsultoria.nfe.util.WebServiceUtil;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;

import com.google.gson.Gson;
import com.obdanix.ECF.Pojo.NFCe.TipoEmissao;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bairro;
import com.obdanix.ECF.model.Cest;
import com.obdanix.ECF.model.Cfop;
import com.obdanix.ECF.model.Cidade;
import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Cst;
import com.obdanix.ECF.model.Estado;
import com.obdanix.ECF.model.Ncm;
import com.obdanix.ECF.model.Nota_saida;
import com.obdanix.ECF.model.Nota_saida_item;
import com.obdanix.ECF.model.Notas_inutilizadas;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Telefone;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.ECF.model.Tributo;
import com.obdanix.ECF.model.Tributopiscofins;
import com.obdanix.ECF.model.Unidade;
import com.obdanix.controller.DadosInformadosNfceController;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.paf.util.WindowsMessage;
import com.obdanix.pojo.SessaoNfceStatus;
import com.obdanix.pojo.TipoTerminal;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.ini4j.Ini;

public class NFCEUtil
{

    /**
     * Shared dialog helper for the warn and error messages shown during emission, cancellation and
     * contingency resend.
     */
    static WindowsMessage wm = new WindowsMessage();
    /**
     * Destination group for the note being built. DESTINATARIO_TRES or the operator dialog in
     * capturarDadosDoCliente assigns it, and EmitirNFCe sets it back to null on each exit path, so
     * a later sale never inherits the previous customer.
     */
    static br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Dest dest = null;
    /**
     * Null until DESTINATARIO_TRES first finishes, which sets it to true. EmitirNFCe polls it
     * before building items. Nothing in this file sets it back to null, so once it is true the
     * poll ends at once on every later call.
     */
    static Boolean informaCliente = null;
    /**
     * Pattern for date and time with no zone. NotaToSistema, enviarNFCeContigencia and
     * inutilizarNFCe each make a local instance with the same pattern instead of using this one.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Creates the Inutilizadas and Canceladas subfolders when they are missing. mkdir makes only
     * the last level, so the parent NFCe folder must already exist. Cancellation and invalidation
     * call it before they write their XML files there.
     */
    private static void checarPastaInutlizadas()
    {
        if (!new File("C:\\Chef\\NFCe\\Inutilizadas\\").exists())
        {
            new File("C:\\Chef\\NFCe\\Inutilizadas\\").mkdir();
        }

        if (!new File("C:\\Chef\\NFCe\\Canceladas").exists())
        {
            new File("C:\\Chef\\NFCe\\Canceladas").mkdir();
        }
    }

    /**
     * Has an empty body, so a call has no effect.
     */
    public void consultarStatus()
    {
    }

    /**
     * Screen that asked for the emission. EmitirNFCe assigns it only when it gets a non-null obj,
     * so after a call with null the controller from an earlier call stays in place and still gets
     * label updates through changeLabel.
     */
    static FechamentoContaController fechamentoContaController = null;
    
    /**
     * Returns true when the note is authorized, or when it is issued in contingency and printed,
     * and false otherwise. numNF is the number the note takes, and the stored next number moves to
     * numNF+1 only on those two success paths. obj must be null or a FechamentoContaController.
     * The caller's thread is blocked by sleeps, network calls and the customer dialog, so the
     * method must not run on the JavaFX thread.
     */
    public static Boolean EmitirNFCe(Pedido p, String numNF, List<Pedido_recebimento> recs, Object obj)
    {
        // Reloads the order by id so every later step works on the stored values rather than on
        // the caller's copy. LIST_DET_QUATRO then changes this object's discount.
        p = SessaoController.defaultDao.pedidoService.getByID(p.getId_pedido(), new Pedido());

        Pedido_item pi = new Pedido_item();
        // Filters the loaded items through ItensMontagensRegistradosCancelados. This one list
        // feeds the det lines, the totals, the printed bean, the IBPT value and the Nota_saida
        // items, so all of them see the same items.
        List<Pedido_item> itens = pi.ItensMontagensRegistradosCancelados(SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(p));

        if (obj != null)
        {
            // A non-null obj of another type fails here with ClassCastException before anything is
            // built.
            fechamentoContaController = (FechamentoContaController) obj;
            // Labels belong to the JavaFX thread, and this method runs on a worker thread, so the
            // update is posted with runLater.
            Platform.runLater(() ->{
                fechamentoContaController.lblThread.setText("Emitindo NFC-e");
            });
        }

        Boolean status = false;

        // The access key is cUF(2) + AAMM(4) + CNPJ(14) + mod(2) + serie(3) + nNF(9) + tpEmis(1) +
        // cNF(8), which gives 43 digits, plus the modulo11 check digit for 44.
        // gerarChaveAcessoContigencia later reads serie, nNF and cNF back by these fixed
        // positions.
        String cUF = SessaoController.parametroNFCE.getEstado().getCodigoUF();
        // The pattern gives two-digit year, a space and two-digit month, and removing the space
        // leaves the four AAMM digits.
        String AAMM = OUtils.formataData(new Date(), "yy MM").trim().replace(" ", "");
        // Removes CNPJ punctuation so that, for a 14-digit company number, the key fields keep
        // their fixed offsets.
        String CNPJ = SessaoController.empresaLogada.getCnpj().replace("-", "").replace(".", "").replace("/", "").trim();
        String mod = "65";
        String serie = SessaoController.parametroNFCE.getSerie().toString();

        String nNF = numNF;
        System.out.println("NUMERO DA NFCE-------------------------" + numNF);

        // Any emission type other than NORMAL gives "9". IDE_UM repeats the same test, so the key
        // and ide.tpEmis agree as long as the parameter does not change between the two reads.
        String tpEmis = SessaoController.parametroNFCE.getTipoEmissao().equals(TipoEmissao.NORMAL) ? "1" : "9";

        // A fresh random code is made on every call, so a contingency retry for the same number
        // gets a different key.
        String cNF = OUtils.generateRandomDigits(8) + "";
        // Pads serie to 3 digits and nNF to 9 before computing the check digit, for example serie
        // "1" gives "001" and nNF "123" gives "000000123". The key on the next line must use the
        // same padded string, or the digit would not match.
        String cDV = modulo11(cUF + AAMM + CNPJ + mod + OUtils.completaComZerosEsquerda(serie, 3) + OUtils.completaComZerosEsquerda(nNF, 9) + tpEmis + cNF) + "";
        String chaveAcesso = cUF + AAMM + CNPJ + mod + OUtils.completaComZerosEsquerda(serie, 3) + OUtils.completaComZerosEsquerda(nNF, 9) + tpEmis + cNF + cDV;
        System.out.println("CHAVE " + chaveAcesso);

        // Dados do Emitente.
        String codigoMunicipioEmitente = SessaoController.defaultDao.cidadeService.CustomQueryString("select codigo from cidade where id_cidade = " + SessaoController.empresaLogada.getId_cidade());
        String MunicipioEmitente = SessaoController.defaultDao.cidadeService.CustomQueryString("select nome from cidade where id_cidade = " + SessaoController.empresaLogada.getId_cidade());
        String UFEmitente = SessaoController.defaultDao.cidadeService.CustomQueryString("select uf from estado where id_estado = " + SessaoController.empresaLogada.getId_estado());

        // Criando o XML em branco
        try
        {
            // Classe Raiz
            TNFe nfe = new TNFe();

            // InfNfe
            InfNFe infNFe = new InfNFe();
            // The Id is "NFe" followed by the key. Later code gets the bare key back with
            // substring(3) or by removing "NFe".
            infNFe.setId("NFe" + chaveAcesso);
            infNFe.setVersao("4.00");

            // IDE
            Ide ide = IDE_UM(cNF, mod, serie, nNF, codigoMunicipioEmitente, cDV, infNFe);

            // Emitente
            EMITENTE_DOIS(CNPJ, codigoMunicipioEmitente, MunicipioEmitente, UFEmitente, infNFe);

            // Destinatario
            infNFe.setDest(DESTINATARIO_TRES(p, infNFe, obj));
            
            // DESTINATARIO_TRES sets informaCliente to true before it returns on this same thread,
            // so this loop only sleeps while the flag is still null. An interrupt during the sleep
            // is printed and the loop keeps polling.
            while(informaCliente == null)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            // Empties the three tax lists before the items are built. LIST_DET_QUATRO appends ICMS
            // groups without clearing them first, so this reset keeps an earlier note's values out
            // of the totals.
            icmsProdutos = new ArrayList<>();
            pisProdutos = new ArrayList<>();
            cofinsProdutos = new ArrayList<>();

            // DET | Lista de itens da NF
            System.out.println("MONTANDO ITENS");
            // Must run before TOTAL_CINCO, which reads the det lines, the tax lists and the
            // discount that this call folds into p (client and promotional discount added to the
            // order discount).
            LIST_DET_QUATRO(p, infNFe, itens);

            // Total
            System.out.println("MONTANDO TOTAL");
            // The returned total is kept because the contingency QR code needs vNF.
            Total total = TOTAL_CINCO(itens, p, infNFe);
            // X TRANSPORTADORA
            System.out.println("MONTANDO TRANSPORTADORA");
            TRANSPORTADORA_SEIS(infNFe);

            // PAGAMENTO
            System.out.println("MONTANDO PAGAMENTO");
            PAGAMENTO_SETE(recs, infNFe);

            System.out.println("MONTANDO INF AD");
            // Runs after the destination step because capturarDadosDoCliente may already have
            // placed the customer text in infAdic. This step only creates infAdic when none
            // exists.
            INFORMACOES_ADICIONAIS_OITO(infNFe, p);

            nfe.setInfNFe(infNFe);

            // The batch holds this one note, with lot id "1" and indSinc "1", so the reply carries
            // the protocol directly. The branch that checks indSinc further down relies on that.
            TEnviNFe enviNFe = new TEnviNFe();
            enviNFe.setVersao("4.00");
            enviNFe.setIdLote("1");
            enviNFe.setIndSinc("1");
            enviNFe.getNFe().add(nfe);

            // Monta e Assina
            System.out.println("MONTANDO E ASSSINANDO XML");
            // Serializes the still unsigned batch. The bytes are written to a temporary file named
            // by the order id just before signing.
            byte[] exML = XmlNfeUtil.criaNfeProc(enviNFe, enviNFe).getBytes();

            try
            {
                changeLabel("Validando XML");
                Files.write(Paths.get("C:\\Chef\\NFCe\\" + p.getId_pedido() + "_Temp.xml"), exML, StandardOpenOption.CREATE);
                // montaNfe signs the batch and also validates it against the schema when the
                // parameter validarXML is true. A schema failure lands in the catch below.
                enviNFe = Nfe.montaNfe(SessaoController.configNFCE, enviNFe, SessaoController.parametroNFCE.getValidarXML());
            }
            catch (br.com.swconsultoria.nfe.exception.NfeValidacaoException e)
            {
                System.out.println("e: " + e.getMessage());

                FechamentoContaController fcc = (FechamentoContaController) obj;

                JOptionPane.showMessageDialog(null, e.getMessage());
                SessaoController.consumidor = null;
                dest = null;
                return false;
            }

            // URL do QR Code
            String url = WebServiceUtil.getUrl(SessaoController.configNFCE, DocumentoEnum.NFCE, ServicosEnum.URL_QRCODE);

            System.out.println("URL:::::::::::::::" + url);
            String qrCode = "";

            // The contingency QR code also carries dhEmi, vNF and the signature digest, so it can
            // only be built after montaNfe has signed the note. The normal code needs only the
            // key, environment, token and CSC.
            if (ide.getTpEmis().equals("9"))
            {
                // substring(3) removes the "NFe" prefix to give the bare 44-digit key.
                qrCode = NFCeUtil.getCodeQRCodeContingencia(infNFe.getId().substring(3)
                        , SessaoController.parametroNFCE.getAmbiente().getCodigo()
                        , ide.getDhEmi()
                        , total.getICMSTot().getVNF()
                        , Base64.getEncoder().encodeToString(enviNFe.getNFe().get(0).getSignature().getSignedInfo().getReference().getDigestValue())
                        , SessaoController.parametroNFCE.getToken()
                        , SessaoController.parametroNFCE.getCsc()
                        , url
                );
            }
            else
            {
                qrCode = NFCeUtil.getCodeQRCode(infNFe.getId().substring(3)
                        , SessaoController.parametroNFCE.getAmbiente().getCodigo()
                        , SessaoController.parametroNFCE.getToken()
                        , SessaoController.parametroNFCE.getCsc()
                        , url
                );
            }

            // Informacoes suplementares com o QR Code
            InfNFeSupl infNFeSupl = new InfNFeSupl();
            infNFeSupl.setQrCode(qrCode);
            infNFeSupl.setUrlChave(WebServiceUtil.getUrl(SessaoController.configNFCE, DocumentoEnum.NFCE, ServicosEnum.URL_CONSULTANFCE));
            enviNFe.getNFe().get(0).setInfNFeSupl(infNFeSupl);

            // Contingency branch: nothing is sent. The signed note is saved as a CONTIGENCIA file
            // named by order and note Id, the number is advanced and the note is printed.
            // enviarNFCeContigencia later sends it from the stored XML.
            if (ide.getTpEmis().equals("9"))
            {
                changeLabel("Emitindo em Contigência");
                System.out.println("VAI EMITIR EM CONTIGENCIA");
                // The signature reference URI is "#NFe<key>", so removing "#" leaves "NFe" plus
                // the key for the file name.
                String xmlnumber = enviNFe.getNFe().get(0).getSignature().getSignedInfo().getReference().getURI().replace("#", "");
                String xmll = "C:\\Chef\\NFCe\\CONTIGENCIA_" + p.getId_pedido() + "_" + xmlnumber + ".xml";
                Files.write(Paths.get(xmll),
                        XmlNfeUtil.objectToXml(enviNFe).getBytes(),
                        StandardOpenOption.CREATE);

                // Builds a TNfeProc with no protocol. converteTNFEtoNFCE and NotaToSistema branch
                // on tpEmis "9" and do not read protNFe in that case.
                TNfeProc notaCompleta = XmlNfeUtil.xmlToObject(XmlNfeUtil.criaNfeProc(enviNFe, enviNFe), TNfeProc.class);

                changeLabel("Imprimindo NFC-e");
                // The number is advanced before printing. ImprimirNFCe catches its own report
                // errors, so a failed print does not stop the number from moving on.
                incrementaNumeroNFCECorrent(nNF);

                // The saved file is passed as a single string: each line is trimmed, lines of two
                // characters or fewer are dropped and the rest are joined with no separator.
                // joining keeps the file's line order even on a parallel stream.
                ImprimirNFCe(qrCode, url, notaCompleta, p, itens, Files.lines(Paths.get(xmll)).parallel().map(String::trim).filter(line -> line.length() > 2).collect(Collectors.joining()), false);
                status = true;
            }
            else
            {
                System.err.println("VAI EMITIR NORMAL");
                // Envia o XML no modo sincrono (indSinc = 1)
                changeLabel("Transmitindo NFC-e");
                // Stays null when sending throws. Both catches below return or retry, so later
                // code only sees a reply that exists.
                TRetEnviNFe retorno = null;

                try
                {
                    retorno = Nfe.enviarNfe(SessaoController.configNFCE, enviNFe, DocumentoEnum.NFCE);
                }
                catch (br.com.swconsultoria.nfe.exception.NfeValidacaoException exx)
                {
                    exx.printStackTrace();

                    if (exx.getMessage().endsWith(".br"))
                    {
                        wm.warn("Atenção!!", "Sem conexão com o Serviço!\nO sistema passará para o modo de Contigência!");
                        SessaoNfceStatus.modo = "9";
                        SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.CONTIGENCIAOFF);
                        return EmitirNFCe(SessaoController.defaultDao.pedidoService.getByID(p.getId_pedido(), new Pedido()), numNF, recs, obj);
                    }

                    // Any other validation error is shown, the destination is cleared and status,
                    // still false, is returned.
                    wm.error("Atenção!!", exx.getMessage());
                    SessaoController.consumidor = null;
                    dest = null;
                    return status;
                }
                catch (br.com.swconsultoria.nfe.exception.NfeException exxx)
                {
                    // Same rule as above for library exceptions: a message ending in ".br" starts
                    // a contingency retry of the same number, and anything else ends with false.
                    if (exxx.getMessage().endsWith(".br"))
                    {
                        wm.warn("Atenção!!", "Sem conexão com o Serviço!\nO sistema passará para o modo de Contigência!");
                        SessaoNfceStatus.modo = "9";
                        SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.CONTIGENCIAOFF);
                        return EmitirNFCe(SessaoController.defaultDao.pedidoService.getByID(p.getId_pedido(), new Pedido()), numNF, recs, obj);
                    }

                    wm.error("Atenção!!", exxx.getMessage());
                    SessaoController.consumidor = null;
                    dest = null;
                    return status;
                }

                System.out.println("RETORNO::::" + retorno.getCStat());
                // The batch result must be "104" before the note's own protocol is read. Any other
                // code counts as failure. For "225", validarXML is also turned on so the next
                // attempt is checked locally before sending. The failed note is saved as an ERRO
                // file named by order, number and status, and the number is not advanced.
                if (!retorno.getCStat().equals("104"))
                {

                    if (retorno.getCStat().equals("225"))
                    {
                        JOptionPane.showMessageDialog(null, retorno.getXMotivo() + "\nO sistema de validação de XML está ativo! Tente transmitir novamente.");
                        SessaoController.parametroNFCE.setValidarXML(Boolean.TRUE);
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(null, retorno.getXMotivo());
                    }

                    // The note is rebuilt with montaNfe without validation only so its XML can be
                    // written to the error file.
                    Files.write(Paths.get("C:\\Chef\\NFCe\\ERRO_" + p.getId_pedido() + "_" + nNF + "_" + retorno.getCStat() + ".xml"),
                            XmlNfeUtil.criaNfeProc(enviNFe, Nfe.montaNfe(SessaoController.configNFCE, enviNFe, false)).getBytes(),
                            StandardOpenOption.CREATE);

                    status = false;
                }
                else if (enviNFe.getIndSinc().equals("1"))
                {
                    System.out.println("ENVIO SINCRONO");
                    // Only a protocol status of "100" authorizes the note, and only then is the
                    // number advanced, the file saved and the note printed.
                    if (retorno.getProtNFe().getInfProt().getCStat().equals("100"))
                    {
                        Platform.runLater(() ->{
                            if(fechamentoContaController != null)
                                fechamentoContaController.lblThread.setText("NFC-e transmitida.");
                        });
                        
                        incrementaNumeroNFCECorrent(nNF);
                        // The file name uses the note number from ide, while the contingency
                        // branch uses the signature Id.
                        String xmlnumber = enviNFe.getNFe().get(0).getInfNFe().getIde().getNNF();
                        String xmll = "C:\\Chef\\NFCe\\NFCE_" + p.getId_pedido() + "_" + xmlnumber + ".xml";
                        // This is the distribution XML: the signed note together with its
                        // protocol.
                        Files.write(Paths.get(xmll),
                                XmlNfeUtil.criaNfeProc(enviNFe, retorno.getProtNFe()).getBytes(),
                                StandardOpenOption.CREATE);

                        // Parses the same proc string back into TNfeProc so printing and
                        // NotaToSistema read the protocol data.
                        TNfeProc notaCompleta = XmlNfeUtil.xmlToObject(XmlNfeUtil.criaNfeProc(enviNFe, retorno.getProtNFe()), TNfeProc.class);
                        
                        Platform.runLater(() ->{
                            if(fechamentoContaController != null)
                                fechamentoContaController.lblThread.setText("Imprimindo NFC-e");
                        });

                        ImprimirNFCe(qrCode, url, notaCompleta, p, itens, Files.lines(Paths.get(xmll)).parallel().map(String::trim).filter(line -> line.length() > 2).collect(Collectors.joining()), false);
                        status = true;
                    }
                    else
                    {
                        // Any other protocol status is written to a single fixed file.txt in the
                        // NFCe folder and shown to the operator. The note counts as not emitted.
                        Files.write(Paths.get("C:\\Chef\\NFCe\\file.txt"),
                                XmlNfeUtil.criaNfeProc(enviNFe, retorno.getProtNFe()).getBytes(),
                                StandardOpenOption.CREATE);
                        JOptionPane.showMessageDialog(null, "Status: " + retorno.getProtNFe().getInfProt().getCStat() + " - " + retorno.getProtNFe().getInfProt().getXMotivo());
                        status = false;
                    }
                }
                else
                {
                    // indSinc is set to "1" above, so on this path the check above always holds
                    // and this branch only prints a line.
                    System.out.println("NAO IMPLEMENTADO ENVIO ASSINCRONO");
                }

            }

        }
        catch (NfeException ex)
        {
            // Every library exception reaching this catch is first shown in a dialog, whether or
            // not a retry follows.
            JOptionPane.showMessageDialog(null, ex.getMessage());
            System.out.println("TYPE 1" + ex.getMessage());
            System.out.println(ex.getCause());
            // A connection failure here starts a contingency retry, whose result is returned.
            if (ex.getMessage().equals("No route to host: connect"))
            {
                wm.warn("Atenção!!", "Sem conexão com o Serviço!\nO sistema passará para o modo de Contigência!");
                SessaoNfceStatus.modo = "9";
                SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.CONTIGENCIAOFF);
                status = EmitirNFCe(p, numNF, recs, obj);
            }
            else
            {
                // Any other library exception is logged and the emission returns false.
                Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
                status = false;
            }
        }
        catch (JAXBException ex)
        {
            System.out.println("TYPE 2");
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            status = false;
        }
        catch (IOException ex)
        {
            System.out.println("TYPE 3");
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            status = false;
        }
        catch (NoSuchAlgorithmException ex)
        {
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Limpa os dados do destinatario
        SessaoController.consumidor = null;
        dest = null;
        return status;
    }

    /**
     * Does nothing while no controller is registered. Otherwise it posts the text to the JavaFX
     * thread, because emission runs on a worker thread.
     */
    private static void changeLabel(String tx)
    {
            if(fechamentoContaController != null)
            {
                Platform.runLater(() ->{
                    fechamentoContaController.lblThread.setText(tx);
                });
            }
    }
    
    /**
     * Stores nNF+1 as the last-number parameter and saves it to the NFC-e ini file, for example
     * "123" gives 124. A non-numeric nNF throws NumberFormatException to the caller. When saving
     * fails, the in-memory value has already moved on and the error is only logged.
     */
    private static void incrementaNumeroNFCECorrent(String nNF) throws NumberFormatException
    {
        try
        {
            SessaoController.parametroNFCE.setUltimaNFe(Integer.parseInt(nNF) + 1); 
            SessaoController.parametroNFCE.store(new Ini(Util.verificaSeExiste(ControllerUtils.dirNFCe)));
        }
        catch (IOException ex)
        {
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Leaves an infAdic that already exists unchanged. Otherwise it always attaches one, even an
     * empty one, because converteTNFEtoNFCE reads getInfAdic() without a null check. The order's
     * fiscal text goes into infCpl only when it is not empty.
     */
    private static void INFORMACOES_ADICIONAIS_OITO(InfNFe infNFe, Pedido p)
    {
        /*
         ======================================================================
         *         *          Informações Adicionais            *
         **/
        InfAdic infAdic;

        if (infNFe.getInfAdic() == null)
        {
            infAdic = new InfAdic();

            if (p.getInformacoes_fisco() != null && p.getInformacoes_fisco().length() > 0)
            {
                infAdic.setInfCpl(OUtils.removeAcentos(p.getInformacoes_fisco()));
            }

            infNFe.setInfAdic(infAdic);
        }
    }

    /**
     * Adds one detPag per receipt in list order, so an empty list gives an empty pag group. The
     * payment code comes from trataFormas and vPag is the received amount written with its own
     * scale. For codes "03" and "04", a receipt with a TEF acquirer gets integration "1", the TEF
     * CNPJ from the TEF ini, the authorization code and band "99". A receipt without one gets only
     * integration "2".
     */
    private static void PAGAMENTO_SETE(List<Pedido_recebimento> recs, InfNFe infNFe)
    {
        //Pagamento
        InfNFe.Pag pag = new InfNFe.Pag();
        for (Pedido_recebimento r : recs)
        {
            InfNFe.Pag.DetPag detPag = new InfNFe.Pag.DetPag();
            // Looks up the stored payment form code by id. A form with no row gives trataFormas a
            // value it cannot handle, and it fails.
            String forma = SessaoController.defaultDao.formasQuitacaoService.CustomQueryString("select forma from forma_quitacao where id_forma_quitacao = " + r.getId_forma_quitacao());
            detPag.setTPag(trataFormas(forma, r));
            detPag.setVPag(r.getValor_recebido().toString());

            if (detPag.getTPag().equals("03") || detPag.getTPag().equals("04"))
            {
                DetPag.Card card = new DetPag.Card();

                if (r.getAdiquirente_tef() != null)
                {
                    card.setTpIntegra("1");
                    card.setCNPJ(SessaoController.iniTef.get("Configuracao", "cnpj", String.class));
                    card.setCAut(r.getNumero_autorizacao_tef());
                    card.setTBand("99");
                    detPag.setCard(card);
                }
                else
                {
                    card.setTpIntegra("2");
                    detPag.setCard(card);
                }
            }

            pag.getDetPag().add(detPag);
        }

        infNFe.setPag(pag);
    }

    private static void TRANSPORTADORA_SEIS(InfNFe infNFe)
    {
        /*
         ======================================================================
         *         *           Transportadora            *
         **/
        Transp transp = new Transp();
        // Every note gets the same fixed freight mode, and no carrier data is sent.
        transp.setModFrete("9"); // Modalidade de frete
        infNFe.setTransp(transp);
    }

    /**
     * Fills the identification group from the session parameters and the values from EmitirNFCe,
     * attaches it to infNFe and returns it so the caller can test tpEmis and dhEmi. dhEmi is the
     * current time with its offset. In contingency, dhCont and xJust are filled too, and
     * NotaToSistema parses dhCont for those notes.
     */
    private static Ide IDE_UM(String cNF, String mod, String serie, String nNF, String codigoMunicipioEmitente, String cDV, InfNFe infNFe)
    {
        /**
         * *********************************************************************************************************
         * IDE
         * ***********************************************************************************************************
         */
        Ide ide = new Ide();
        ide.setCUF(SessaoController.parametroNFCE.getEstado().getCodigoUF());
        ide.setCNF(cNF);
        ide.setNatOp("NOTA FISCAL CONSUMIDOR ELETRONICA");
        ide.setMod(mod);
        ide.setSerie(serie);
        ide.setNNF(nNF);
        // retornaDataNFCe returns null when no DatatypeFactory can be made, and the note would
        // then go on without an emission time.
        ide.setDhEmi(retornaDataNFCe(new Date()));
        ide.setTpNF("1");
        ide.setIdDest("1");
        ide.setCMunFG(codigoMunicipioEmitente);
        ide.setTpImp("4");
        System.err.println("PARAMETRO TIPO DE EMISSAO: " + SessaoController.parametroNFCE.getTipoEmissao());
        // Reads the emission type again instead of taking it from the key, so this value matches
        // the key's tpEmis digit only if the parameter did not change in between.
        ide.setTpEmis(SessaoController.parametroNFCE.getTipoEmissao().equals(TipoEmissao.NORMAL) ? "1" : "9");

        //NOTA EM CONTIGENCIA 
        if (ide.getTpEmis().equals("9"))
        {
            ide.setDhCont(retornaDataNFCe(new Date()));
            ide.setXJust("SEM CONEXAO COM INTERNET/SERVICO FORA DE OPERACAO");
        }
        System.err.println("TIPO DE EMISSAO: " + ide.getTpEmis());

        // Uses the check digit EmitirNFCe computed for the key, so cDV always matches the key's
        // last digit.
        ide.setCDV(cDV);
        System.out.println("AMBIENTE: " + SessaoController.parametroNFCE.getAmbiente().getCodigo());
        ide.setTpAmb(SessaoController.parametroNFCE.getAmbiente().getCodigo());
        ide.setFinNFe("1");
        ide.setIndFinal("1");
        ide.setIndPres("1");
        ide.setProcEmi("0");
        ide.setVerProc("1.0");

        infNFe.setIde(ide);
        return ide;
    }

    /**
     * Must run after LIST_DET_QUATRO. It reads the combined discount, the ICMS, PIS and COFINS
     * lists that method fills, and the vOutro of the det lines. vNF = products - discount +
     * the det lines' vOutro, for example 30.00 - 10.00 + 10.00 = 30.00. Products are summed from the
     * items and truncated to cents.
     */
    private static Total TOTAL_CINCO(List<Pedido_item> itens, Pedido p, InfNFe infNFe)
    {
        /**
         * *********************************************************************************************************
         * TOTAL
         * ***********************************************************************************************************
         */
        Total total = new Total();

        //calcula total nota
        BigDecimal totalProdutos = itens.stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.DOWN);
        // Already holds the order discount plus client and promotional discounts, because
        // LIST_DET_QUATRO added them into p.
        BigDecimal desconto = p.getDesconto();

        // Summed without rounding, so the vNF scale follows the scales of the per-item vOutro
        // strings.
        BigDecimal acrescimo = infNFe.getDet().stream().filter(m -> m.getProd().getVOutro() != null).map(m -> new BigDecimal(m.getProd().getVOutro())).reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal totalNF = totalProdutos.subtract(desconto).add(acrescimo);

        ICMSTot icmstot = new ICMSTot();
        // For a company of type "1" the ICMS base and value are zero. Otherwise only ICMS00 groups
        // count, each summed and truncated to cents, and other CST groups add nothing.
        if (SessaoController.empresaLogada.getTipo_empresa().equals("1")) //SIMPLES NACIONAL
        {
            icmstot.setVBC("0.00");
            icmstot.setVICMS("0.00");
        }
        else //REGIME NORMAL
        {
            icmstot.setVBC(icmsProdutos.stream().filter(pp -> pp.getICMS00() != null).map(m -> new BigDecimal(m.getICMS00().getVBC())).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.DOWN).toString());
            icmstot.setVICMS(icmsProdutos.stream().filter(pp -> pp.getICMS00() != null).map(m -> new BigDecimal(m.getICMS00().getVICMS())).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.DOWN).toString());
        }
        icmstot.setVICMSDeson("0.00");
        icmstot.setVBCST("0.00");
        icmstot.setVST("0.00");
        icmstot.setVProd(totalProdutos.toString());
        icmstot.setVFrete("0.00");
        icmstot.setVSeg("0.00");
        icmstot.setVDesc(desconto.toString());
        icmstot.setVII("0.00");
        icmstot.setVIPI("0.00");

        try
        {
            // A missing or unparsable vPIS or vCOFINS in any rate group drops into the catch, and
            // both totals then become "0.00".
            icmstot.setVPIS(pisProdutos.stream().filter(pc -> pc.getPISAliq() != null).map(m -> new BigDecimal(m.getPISAliq().getVPIS())).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.DOWN).toString());
            icmstot.setVCOFINS(cofinsProdutos.stream().filter(pc -> pc.getCOFINSAliq() != null).map(m -> new BigDecimal(m.getCOFINSAliq().getVCOFINS())).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.DOWN).toString());
        }
        catch (Exception e)
        {
            icmstot.setVPIS("0.00");
            icmstot.setVCOFINS("0.00");
        }

        icmstot.setVFCP("0.00");
        icmstot.setVFCPST("0.00");
        icmstot.setVFCPSTRet("0.00");
        icmstot.setVIPIDevol("0.00");

        // vOutro gets the same sum as the addition used in vNF. When no det line has vOutro the
        // total is "0.00", so converteTNFEtoNFCE and NotaToSistema can always parse it.
        if(infNFe.getDet().stream().filter(m -> m.getProd().getVOutro() != null).count() > 0)
            icmstot.setVOutro(infNFe.getDet().stream().filter(m -> m.getProd().getVOutro() != null).map(m -> new BigDecimal(m.getProd().getVOutro())).reduce(BigDecimal.ZERO, BigDecimal::add).toString());
        else
            icmstot.setVOutro("0.00");

        icmstot.setVNF(totalNF.toString());

        total.setICMSTot(icmstot);
        infNFe.setTotal(total);

        // Only the ICMS list is emptied after use. The PIS and COFINS lists are kept because
        // NotaToSistema reads them later for total_pis and total_cofins.
        icmsProdutos = new ArrayList<>(); // IMPORTANTE -- CHAMAR ANTES DE INSERIR DADOS!

        return total;
    }

    /**
     * Adds the order's extras: for type "M" with a positive service rate, the per-item service
     * values summed by query plus addition, couvert and delivery fee; otherwise only addition,
     * couvert and delivery fee. For example 2.00 addition, 5.00 couvert and 0 delivery give 7.00.
     * A null among these values throws NullPointerException.
     */
    public static BigDecimal calcularAcrescimos(Pedido p)
    {
        BigDecimal saida = new BigDecimal(0);
        BigDecimal acrescimoConcedido = p.getAcrescimo();
        if (p.getTipo_pedido().equals("M") && p.getTaxa_servico().doubleValue() > 0)
        {
            BigDecimal totalTaxa = SessaoController.defaultDao.pedidoItemService.CustomQueryBigdecimal("select sum(pi.taxa_servico_valor) total from pedido_item pi where pi.id_pedido = " + p.getId_pedido());
            saida = totalTaxa.add(acrescimoConcedido).add(p.getCouvert()).add(p.getTaxa_entrega());
        }
        else
        {
            saida = acrescimoConcedido.add(p.getCouvert()).add(p.getTaxa_entrega());
        }
        return saida;
    }

    /**
     * Rebuilds every det line from the order items. It first spreads the order's extras and
     * discount over the items, then makes product, ICMS, PIS and COFINS groups per item with nItem
     * counted from 1 in list order. It changes p and each item, and it refills the static tax
     * lists that TOTAL_CINCO and NotaToSistema read, so it must be called once per loaded order
     * and before those two.
     */
    private static void LIST_DET_QUATRO(Pedido p, InfNFe infNFe, List<Pedido_item> itens)
    {
        // enviarNFCeContigencia runs this on a note parsed from XML that already has det lines, so
        // they are cleared here to avoid doubling every item.
        if (infNFe.getDet() != null && infNFe.getDet().size() > 0)
        {
            infNFe.getDet().clear();
        }

        Integer pos = 1;

        //INICIO ACRESCIMOS E DESCONTOS -- ADD ACRESCIMO NOS PRODUTOS
        BigDecimal AcrescimoTotal = BigDecimal.ZERO;

        if (p.getTaxa_entrega() != null && p.getTaxa_entrega().doubleValue() > 0)
        {
            AcrescimoTotal = AcrescimoTotal.add(p.getTaxa_entrega());
        }

        BigDecimal totalTaxaServico = itens.stream().map(m -> m.getTaxa_servico_valor()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        if (totalTaxaServico != null && totalTaxaServico.doubleValue() > 0)
        {
            AcrescimoTotal = AcrescimoTotal.add(totalTaxaServico);
        }

        // Because of the ||, couvert is added when it is positive with a non-null addition, or
        // whenever the addition is exactly zero. For example addition 0 and couvert 5 adds 5,
        // addition 3 and couvert 5 adds 5, and addition 3 with couvert 0 adds nothing.
        if ((p.getCouvert() != null && p.getCouvert().doubleValue() > 0 && p.getAcrescimo() != null) || p.getAcrescimo().doubleValue() == 0)
        {
            AcrescimoTotal = AcrescimoTotal.add(p.getCouvert());
        }

        if (p.getAcrescimo() != null && p.getAcrescimo().doubleValue() > 0)
        {
            AcrescimoTotal = AcrescimoTotal.add(p.getAcrescimo());
        }

        // Each item gets its share as total × (extras × 100 / product total, to 3 decimals) / 100,
        // rounded to cents. For 10.00 over items of 20.00 and 10.00, the rate is 33.333 and the
        // items get 6.67 and 3.33. For 1.00 over three items of 1.00, each gets 0.33 and the last
        // becomes 0.34. A zero product total throws ArithmeticException here.
        if (AcrescimoTotal.doubleValue() > 0)
        {
            //PRECISAMOS RATEAR O ACRESCIMO TOTAL PELOS ITENS COM BASE PERCENTUAL
            BigDecimal totalProdutos = itens.stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);

            //PEGAR O VALOR
            BigDecimal acrescimo = AcrescimoTotal;
            // CALCULA ACRESCIMO
            BigDecimal percentualAcrescimo = (acrescimo.multiply(new BigDecimal(100))).divide(totalProdutos, 3, RoundingMode.HALF_UP);

            for (Pedido_item i : itens)
            {
                i.setAcrescimo_unitario(i.getTotal().multiply(percentualAcrescimo).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)); // ROUNDING
            }
            // A sobra do arredondamento vai para o último item, como no desconto.
            BigDecimal somaAcrescimos = itens.stream().map(m -> m.getAcrescimo_unitario()).reduce(BigDecimal.ZERO, BigDecimal::add);
            itens.get(itens.size() - 1).setAcrescimo_unitario(itens.get(itens.size() - 1).getAcrescimo_unitario().add(AcrescimoTotal.subtract(somaAcrescimos)).setScale(2, RoundingMode.HALF_UP));
        }
        //FIM ACRESCIMOS E DESCONTOS -- FIM
        
        // INICIO DESCONTO 
        p.setDesconto(p.getDesconto().add(p.getDesconto_cliente()).add(p.getDesconto_promocional()));

        BigDecimal restante = p.getDesconto();
        // Spreads the discount with the same rate rule as the extras, but only while the running
        // remainder is positive. For 10.00 over 20.00 and 10.00 the items get 6.67 and 3.33 and
        // the remainder reaches 0.00. Items reached after the remainder runs out keep the discount
        // value they already had.
        if (p.getDesconto().doubleValue() > 0)
        {
            //PRECISAMOS RATEAR O DESCONTO TOTAL PELOS ITENS COM BASE PERCENTUAL
            BigDecimal totalProdutos = itens.stream().map(m -> m.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);

            //PEGAR O VALOR
            BigDecimal desconto = p.getDesconto();
            // CALCULA DESCONTO
            BigDecimal percentualDesconto = (desconto.multiply(new BigDecimal(100))).divide(totalProdutos, 3, RoundingMode.HALF_UP);

            for (Pedido_item i : itens)
            {
                if (restante.doubleValue() > 0)
                {
                    i.setDesconto_unitario(i.getTotal().multiply(percentualDesconto).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)); // ROUNDING
                    restante = restante.subtract(i.getDesconto_unitario());
                }
            }
        }

        BigDecimal descUnit = itens.stream().map(m -> m.getDesconto_unitario()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // Any gap between the sum of the item discounts and p's discount, positive or negative,
        // goes to the last item, so the vDesc lines add up to the total vDesc. For three items of
        // 0.33 against 1.00, the last becomes 0.34. The comparison uses doubles, and an empty item
        // list fails at get(-1).
        if (descUnit.doubleValue() != p.getDesconto().doubleValue())
        {
            BigDecimal diferenca = p.getDesconto().subtract(descUnit);
            itens.get(itens.size() - 1).setDesconto_unitario(itens.get(itens.size() - 1).getDesconto_unitario().add(diferenca));
        }
        //FIM DESCONTO -- FIM

        pisProdutos = new ArrayList<>(); // IMPORTANTE -- CHAMAR ANTES DE INSERIR DADOS!
        cofinsProdutos = new ArrayList<>(); // IMPORTANTE -- CHAMAR ANTES DE INSERIR DADOS!

        // Each item loads its product, tax rule, CST and in-state CFOP. NotaToSistema loads the
        // same records again when it stores the items.
        for (Pedido_item i : itens)
        {
            Det det = new Det();
            Produto produto = SessaoController.defaultDao.produtoService.getByID(i.getId_produto(), new Produto());
            Tributo tributo = SessaoController.defaultDao.tributoService.getByID(produto.getId_tributo(), new Tributo());
            Cst cst = SessaoController.defaultDao.cstService.getByID(tributo.getId_cst(), new Cst());
            Cfop cfop = SessaoController.defaultDao.cfopService.getByID(tributo.getId_cfop_saida_dentro_uf(), new Cfop());

            // The CFOP changes are made on the loaded object only and are never saved here, and
            // NotaToSistema reloads the record. For example 5403 with CST 000 becomes 5405 and
            // then 5102, while 5101 with CST 060 becomes 5405.
            if (cfop.getCFOP().equals("5403")) // CST ST
            {
                cfop.setCFOP("5405");
            }

            if (cst.getCST().equals("000") && cfop.getCFOP().equals("5405"))
            {
                cfop.setCFOP("5102");
            }

            if (cst.getCST().equals("060") && (cfop.getCFOP().equals("5102") || cfop.getCFOP().equals("5101")))
            {
                cfop.setCFOP("5405");
            }

            Ncm ncm = SessaoController.defaultDao.ncmService.getByID(produto.getId_ncm(), new Ncm());
            Cest cest = SessaoController.defaultDao.cestService.getByID(produto.getId_cest(), new Cest());
            Unidade un = SessaoController.defaultDao.unidadeService.getByID(produto.getId_unidade_saida(), new Unidade());

            // prod
            Prod prod = new Prod();
            det.setNItem(pos.toString().trim());
            prod.setCProd(i.getId_produto().toString().trim());

            // Only barcodes of exactly 13 or 8 characters, counted before trimming, are sent as
            // GTIN. Anything else, including null, goes out as "SEM GTIN".
            if (produto.getCod_barra() != null && (produto.getCod_barra().length() == 13 || produto.getCod_barra().length() == 8))
            {
                prod.setCEAN(produto.getCod_barra().trim());
                prod.setCEANTrib(produto.getCod_barra().trim());
            }
            else
            {
                prod.setCEAN("SEM GTIN");
                prod.setCEANTrib("SEM GTIN");
            }

            // In environment "2" every product description is replaced by the fixed test text.
            // converteTNFEtoNFCE then prints that text too.
            if (SessaoController.parametroNFCE.getAmbiente().getCodigo().equals("2"))
            {
                prod.setXProd("NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
            }
            else
            {
                prod.setXProd(OUtils.removeAcentos(produto.getDescricao().trim()));
            }

            prod.setNCM(ncm.getCodigo());

            // CEST is sent only when the loaded record has an id, so a product with no CEST link
            // leaves the tag out.
            if (cest != null && cest.getId_cest() != null)
            {
                prod.setCEST(cest.getCodigo().trim());
            }

            prod.setCFOP(cfop.getCFOP().trim());
            prod.setUCom(OUtils.trataUnidadeNFCE(un.getNome().trim()));
            // Price and line total are cut, not rounded, to 2 decimals and quantity to 4, for
            // example a price of 3.999 goes out as "3.99". TOTAL_CINCO truncates the sum of the
            // item totals, not the sum of these cut values.
            prod.setVUnCom(i.getPreco().setScale(2, RoundingMode.DOWN).toString());
            prod.setQCom(i.getQuantidade().setScale(4, RoundingMode.DOWN).toString());
            prod.setVProd(i.getTotal().setScale(2, RoundingMode.DOWN).toString());
            prod.setUTrib(OUtils.trataUnidadeNFCE(un.getNome()).trim());
            prod.setQTrib(i.getQuantidade().setScale(4, RoundingMode.DOWN).toString());
            prod.setVUnTrib(i.getPreco().setScale(2, RoundingMode.DOWN).toString());
            prod.setIndTot("1");

            //desconto ou acrescimo
            if (i.getAcrescimo_unitario().doubleValue() > 0)
            {
                prod.setVOutro(i.getAcrescimo_unitario().toString());
            }

            if (i.getDesconto_unitario().doubleValue() > 0)
            {
                prod.setVDesc(i.getDesconto_unitario().toString());
            }

            det.setProd(prod);

            //imposto
            TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();

            // Instancia tags do grupo
            ICMS icms = new ICMS();
            {
                // The ICMS group is filled by Icms, which is chosen by the CST code and reads the
                // item, tax rule and product values just set.
                Icms icmss = new Icms(cst.getCST());
                icmss.getImposto(icms, i, tributo, prod);
            }

            // TOTAL_CINCO sums the ICMS00 groups from this list. It must be empty when the first
            // item of a note is added here.
            icmsProdutos.add(icms); // add para calculo individual dos valores especificos
            /*
             ======================================================================
             *     *              Impostos - PIS            *
             */
            PIS pis = new PIS();
            COFINS cofins = new COFINS();

            // A company with CRT "1" or a product with no PIS/COFINS rule gets fixed CST 49 groups
            // with zero values.
            if (SessaoController.empresaLogada.getCRT().equals("1") || produto.getId_tributo_pis_cofins() == null)
            {
                getTributoPisCofinsOutras(pis, cofins);
            }
            else
            {
                Tributopiscofins tpc = SessaoController.defaultDao.tributoPisCofinsService.getByIDCustomQuery("SELECT * FROM tributopiscofins t WHERE t.id_tributo_pis_cofins =" + produto.getId_tributo_pis_cofins(), new Tributopiscofins());
                // Converte o CST de saida para o grupo de tributacao
                String cstSaida = trataCstPisCofins(tpc.getCst_pis_saida());

                switch (cstSaida)
                {
                    case "01":
                        getTributoPisCofinsAliquota(tpc, prod, pis, cofins);
                        break;
                    case "02":
                        getTributoPisCofinsAliquota(tpc, prod, pis, cofins);
                        break;
                    case "04":
                        getTributoPisCofinsNT(tpc, pis, cofins);
                        break;
                    case "05":
                        getTributoPisCofinsNT(tpc, pis, cofins);
                        break;
                    case "06":
                        getTributoPisCofinsNT(tpc, pis, cofins);
                        break;
                    case "07":
                        getTributoPisCofinsNT(tpc, pis, cofins);
                        break;
                    case "08":
                        getTributoPisCofinsNT(tpc, pis, cofins);
                        break;
                    case "09":
                        getTributoPisCofinsNT(tpc, pis, cofins);
                        break;
                    default:
                        // informa PIS / COFINS 49 e valores padrão 0.00
                        getTributoPisCofinsOutras(pis, cofins);
                        break;
                }
            }

            // Kept per item for TOTAL_CINCO and for the PIS and COFINS totals that NotaToSistema
            // stores.
            pisProdutos.add(pis);
            cofinsProdutos.add(cofins);

            // The groups are wrapped as JAXB elements with plain local names. Their order in the
            // content list, ICMS then PIS then COFINS, is the order they are written in.
            JAXBElement<ICMS> icmsElement = new JAXBElement<>(new QName("ICMS"), ICMS.class, icms);
            imposto.getContent().add(icmsElement);

            JAXBElement<PIS> pisElement = new JAXBElement<>(new QName("PIS"), PIS.class, pis);
            imposto.getContent().add(pisElement);

            JAXBElement<COFINS> cofinsElement = new JAXBElement<>(new QName("COFINS"), COFINS.class, cofins);
            imposto.getContent().add(cofinsElement);

            det.setImposto(imposto);
            infNFe.getDet().add(det);

            // nItem follows list position, and NotaToSistema relies on it to match stored items
            // back to det lines.
            pos++;
        }
    }

    /**
     * The shared base is vProd − vDesc + vOutro, so prod must already carry its discount and
     * addition, which LIST_DET_QUATRO sets before calling this. Values are truncated to cents. For
     * a base of 10.00 − 1.00 + 0.50 = 9.50, PIS at 1.65 gives 0.15675 and goes out as 0.15, and
     * COFINS at 7.60 gives 0.722 and goes out as 0.72.
     */
    private static void getTributoPisCofinsAliquota(Tributopiscofins tpc, Prod prod, PIS pis, COFINS cofins)
    {
        /*
         ======================================================================
         *     *              Impostos - PIS  CST: 01/02            *
         */
        PISAliq pisAliq = new PISAliq();
        pisAliq.setCST(tpc.getCst_pis_saida());

        BigDecimal baseCalc = new BigDecimal(prod.getVProd()).subtract((new BigDecimal(prod.getVDesc() == null ? "0" : prod.getVDesc()))).add((new BigDecimal(prod.getVOutro() == null ? "0" : prod.getVOutro())));
        pisAliq.setVBC(baseCalc.setScale(2, RoundingMode.DOWN).toString());
        pisAliq.setPPIS(tpc.getAliquota_pist_saida().setScale(2, RoundingMode.DOWN).toString());
        pisAliq.setVPIS((tpc.getAliquota_pist_saida().multiply(baseCalc)).divide(new BigDecimal(100), 2, RoundingMode.DOWN).setScale(2, RoundingMode.DOWN).toString());
        pis.setPISAliq(pisAliq);

        /*
         ======================================================================
         *     *              Impostos - COFINS CST: 01/02          *
         */
        COFINSAliq cofinsAliq = new COFINSAliq();
        cofinsAliq.setCST(tpc.getCst_cofins_saida());
        cofinsAliq.setVBC(baseCalc.setScale(2, RoundingMode.DOWN).toString());
        cofinsAliq.setPCOFINS(tpc.getAliquota_cofins_saida().setScale(2, RoundingMode.DOWN).toString());
        cofinsAliq.setVCOFINS((tpc.getAliquota_cofins_saida().multiply(baseCalc)).divide(new BigDecimal(100), 2, RoundingMode.DOWN).setScale(2, RoundingMode.DOWN).toString());
        cofins.setCOFINSAliq(cofinsAliq);
    }

    /**
     * Fills only the CST of each group, with no base or value, so these items add nothing to the
     * PIS and COFINS totals.
     */
    private static void getTributoPisCofinsNT(Tributopiscofins tpc, PIS pis, COFINS cofins)
    {
        /*
         ======================================================================
         *     *              Impostos - PIS (CST: 04 a 09)          *
         */
        PISNT pisNT = new PISNT();
        pisNT.setCST(tpc.getCst_pis_saida());
        pis.setPISNT(pisNT);

        /*
         ======================================================================
         *     *              Impostos - COFINS (CST: 04 a 09)        *
         */
        COFINSNT cofinsNT = new COFINSNT();
        cofinsNT.setCST(tpc.getCst_cofins_saida());
        cofins.setCOFINSNT(cofinsNT);
    }

    /**
     * Maps the stored PIS output codes onto the codes that the switch in LIST_DET_QUATRO tests.
     * For example "73" gives "06" and then the NT groups, "50" gives "01" and the rate groups, and
     * "98" or "99" gives "49" and the zero groups. Codes not listed come back unchanged, and a
     * null code throws NullPointerException in the switch.
     */
    private static String trataCstPisCofins(String cst)
    {
        switch (cst)
        {
            case "50":
                return "01";
            case "70":
                return "04";
            case "75":
                return "05";
            case "73":
                return "06";
            case "71":
                return "07";
            case "74":
                return "08";
            case "72":
                return "09";
            case "98":
                return "49";
            case "99":
                return "49";
            default:
                return cst;
        }
    }

    /**
     * Fixed CST 49 groups with base, rate and value at "0.00". NotaToSistema copies them as they
     * are into the stored item.
     */
    private static void getTributoPisCofinsOutras(PIS pis, COFINS cofins)
    {
        /*
         ======================================================================
         *     *              Impostos - PIS (CST: 49)          *
         */
        PISOutr pisAliq = new PISOutr();
        pisAliq.setCST("49");
        pisAliq.setVBC("0.00");
        pisAliq.setPPIS("0.00");
        pisAliq.setVPIS("0.00");
        pis.setPISOutr(pisAliq);

        /*
         ======================================================================
         *     *              Impostos - COFINS (CST: 49)        *
         */
        COFINSOutr cofinsAliq = new COFINSOutr();
        cofinsAliq.setCST("49");
        cofinsAliq.setVBC("0.00");
        cofinsAliq.setPCOFINS("0.00");
        cofinsAliq.setVCOFINS("0.00");
        cofins.setCOFINSOutr(cofinsAliq);
    }

    /**
     * Decides the destination and returns the static dest, which EmitirNFCe then sets on the note.
     * In environment "2" it is a fixed test party. In production it comes from the client record,
     * from the session consumer or from the operator dialog. It can be null, since NFC-e allows no
     * destination. Every path sets informaCliente to true before returning.
     */
    private static br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Dest DESTINATARIO_TRES(Pedido p, InfNFe infNFe, Object obj)
    {
        // obj may be null, as when there is no controller, and then the operator dialog is never
        // opened.
        FechamentoContaController fcc = (FechamentoContaController) obj;

        if (SessaoController.parametroNFCE.getAmbiente().getCodigo().equals("2"))
        {
            dest = new TNFe.InfNFe.Dest();
            dest.setCNPJ("99999999000191");
            dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
            dest.setIndIEDest("9"); //ISENTO
        }
        else
        {
            /**
             * *********************************************************************************************************
             * DESTINATARIO
             ************************************************************************************************************
             */
            Cliente cliente = new Cliente();
            cliente = SessaoController.defaultDao.clienteService.getByID(p.getId_cliente(), new Cliente());

            // The client named "CONSUMIDOR FINAL" counts as anonymous, and its data is taken from
            // the session consumer or the operator instead.
            if (!"CONSUMIDOR FINAL".equals(cliente.getNome()))
            {
                // A document of nine or more characters counts as present, and only then is the
                // destination built from the client record.
                if (cliente.getCgcpf() != null && cliente.getCgcpf().length() > 8)
                {
                    dest = new TNFe.InfNFe.Dest();

                    //Atualiza dados do cliente
                    Telefone foneCli = SessaoController.defaultDao.telefoneService.getByIDCustomQuery("select numero from telefone where id_cliente = " + cliente.getId_cliente() + " limit 1", new Telefone());
                    if (foneCli != null && foneCli.getId_telefone() != null && foneCli.getNumero().length() >= 8)
                    {
                        cliente.setTelefone(foneCli.getNumero().trim());
                    }

                    Bairro bairro = SessaoController.defaultDao.bairroService.getByID(cliente.getId_bairro(), new Bairro());
                    Estado estado = SessaoController.defaultDao.estadoService.getByID(cliente.getId_estado(), new Estado());
                    Cidade cidade = SessaoController.defaultDao.cidadeService.getByID(cliente.getId_cidade(), new Cidade());

                    // Type "F" fills CPF and type "J" fills CNPJ. Any other type leaves dest with
                    // no document.
                    if (!cliente.getTipo_pessoa().isEmpty())
                    {
                        if (!cliente.getTipo_pessoa().isEmpty() && cliente.getTipo_pessoa().equals("F") && cliente.getCgcpf() != null && cliente.getCgcpf().length() > 0)
                        {

                            dest.setCPF(OUtils.trataCPFCNPJNFCE(cliente.getCgcpf().trim()));
                            // The document is stored on the order in both the local table and
                            // mydata.pedido, but only when it is all digits, because it goes into
                            // the SQL with no quotes.
                            p.setCpfcnpj(dest.getCPF());
                            if (somenteDigitos(dest.getCPF()))
                            {
                                SessaoController.defaultDao.pedidoService.CustomMerge("update pedido set cpfcnpj = " + dest.getCPF() + " where id_pedido =" + p.getId_pedido());
                                SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido set cpfcnpj = " + dest.getCPF() + " where id_pedido =" + p.getNum_pedido());
                            }
                        }
                        else if (!cliente.getTipo_pessoa().isEmpty() && cliente.getTipo_pessoa().equals("J") && cliente.getCgcpf() != null && cliente.getCgcpf().length() > 0)
                        {
                            dest.setCNPJ(OUtils.trataCPFCNPJNFCE(cliente.getCgcpf().trim()));
                            p.setCpfcnpj(dest.getCNPJ());
                            if (somenteDigitos(dest.getCNPJ()))
                            {
                                SessaoController.defaultDao.pedidoService.CustomMerge("update pedido set cpfcnpj = " + dest.getCNPJ() + " where id_pedido =" + p.getId_pedido());
                                SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido set cpfcnpj = " + dest.getCNPJ() + " where id_pedido =" + p.getNum_pedido());
                            }
                        }
                    }

                    // The name is set only when it has three or more characters, and the fixed IE
                    // indicator is set only together with it.
                    if (cliente.getNome() != null && cliente.getNome().length() > 2)
                    {
                        dest.setXNome(OUtils.removeAcentos(cliente.getNome().trim()));
                        dest.setIndIEDest("9"); //ISENTO
                    }

                    TEndereco enderDest = new TEndereco();

                    // With no street, every address field except number and phone is left out,
                    // because each of them checks that XLgr is set.
                    if (cliente.getLogradouro() != null && cliente.getLogradouro().length() > 0)
                    {
                        enderDest.setXLgr(OUtils.removeAcentos(cliente.getLogradouro().trim()));
                    }
                    else
                    {
                        enderDest.setXLgr(null);
                    }

                    if (cliente.getNumero() != null && cliente.getNumero().length() > 0)
                    {
                        enderDest.setNro(cliente.getNumero().trim());
                    }

                    if (bairro != null && enderDest.getXLgr() != null)
                    {
                        enderDest.setXBairro(OUtils.removeAcentos(bairro.getNome().trim()));
                    }

                    if (cidade != null && enderDest.getXLgr() != null)
                    {
                        enderDest.setCMun(cidade.getCodigo().trim());
                        enderDest.setXMun(OUtils.removeAcentos(cidade.getNome().trim()));
                    }

                    if (estado.getId_estado() != null && enderDest.getXLgr() != null)
                    {
                        enderDest.setUF(TUf.fromValue(estado.getUf().trim()));
                    }

                    if (cliente.getCep() != null && enderDest.getXLgr() != null)
                    {
                        enderDest.setCEP(cliente.getCep().replace("-", "").trim());
                    }

                    if (enderDest.getXLgr() != null)
                    {
                        enderDest.setCPais("1058");
                        enderDest.setXPais("BRASIL");
                    }

                    if (cliente.getTelefone() != null && cliente.getTelefone().length() >= 8)
                    {
                        System.out.println("FONE " + OUtils.trataFoneNFCE(cliente.getTelefone()).trim());
                        enderDest.setFone(OUtils.trataFoneNFCE(cliente.getTelefone()).trim());
                    }

                    // The address is attached only if at least one field is filled, so a client
                    // with no address data sends no enderDest.
                    if (possuiDadosCliente(enderDest))
                    {
                        dest.setEnderDest(enderDest);
                    }

                    if (cliente.getEmail() != null && cliente.getEmail().length() > 0)
                    {
                        dest.setEmail(cliente.getEmail().trim());
                    }

                    infNFe.setDest(dest);
                }
                else
                {
                    // When the client record has no usable document, the operator is asked for
                    // one, but only if a screen is available.
                    if (fcc != null)   // CAPTURAR DADOS DO CLIENTE E SALVAR NA NOTA
                    {
                        capturarDadosDoCliente(fcc, infNFe, p);
                    }
                }
            }
            else
            {
                if (SessaoController.parametroNFCE.getAmbiente().getCodigo().equals("2"))
                {
                    dest = new TNFe.InfNFe.Dest();
                    dest.setCNPJ("99999999000191");
                    dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
                    dest.setIndIEDest("9"); //ISENTO
                }
                else
                {
                    // For the anonymous client, a session consumer whose CPF has more than five
                    // characters becomes the destination without asking the operator.
                    if (SessaoController.consumidor != null)
                    {
                        if (SessaoController.consumidor.getCpf() != null && SessaoController.consumidor.getCpf().length() > 5)
                        {
                            dest = new TNFe.InfNFe.Dest();
                            dest.setCPF(SessaoController.consumidor.getCpf().trim());
                            p.setCpfcnpj(dest.getCPF());
                            if (somenteDigitos(dest.getCPF()))
                            {
                                SessaoController.defaultDao.pedidoService.CustomMerge("update pedido set cpfcnpj = " + SessaoController.consumidor.getCpf().trim() + " where id_pedido =" + p.getId_pedido());
                                SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido set cpfcnpj = " + SessaoController.consumidor.getCpf().trim() + " where id_pedido =" + p.getNum_pedido());
                            }
                            dest.setXNome(OUtils.removeAcentos(SessaoController.consumidor.getNome().trim()));
                            dest.setIndIEDest("9"); //ISENTO

                        }
                        else
                        {
                            if (fcc != null) // CAPTURAR DADOS DO CLIENTE E SALVAR NA NOTA
                            {
                                capturarDadosDoCliente(fcc, infNFe, p);
                            }
                        }
                    }
                    else
                    {
                        // With no session consumer, the operator is asked only while the closing
                        // screen's loading thread exists.
                        if (fcc != null && FechamentoContaController.threadLoading != null)
                        {
                            System.out.println("HERE: " + (infNFe == null));
                            System.out.println("HERE2: " + (p == null));
                            capturarDadosDoCliente(fcc, infNFe, p);
                        }
                    }
                }
            }
        }

        informaCliente = true;
        return dest;   // NFC-e pode ter o DESTINATARIO sem dados
    }

    // CAPURA O NOME DO CLIENTE COM CPF
    public static void capturarDadosDoCliente(FechamentoContaController fcc, InfNFe infNFe, Pedido p)
    {
        // Quem chama (threadLoading) espera aqui até o operador responder no JavaFX.
        CountDownLatch resposta = new CountDownLatch(1);
        Platform.runLater(() ->
        {
            // If the operator declines, the note's destination is cleared and the latch is
            // released.
            if (MetreMessage.dialogConfirm("Atenção", "Deseja informar nome/CPF na nota?", fcc.region, fcc.tblItens.getScene().getWindow()))
            {
                DadosInformadosNfceController.fcc = fcc;
                Modulo m = new Modulo();
                // The returned map holds the typed fields such as cgccpf, nome, logradouro, numero
                // and bairro, and null means the window was closed without data.
                Map mm = m.abrirJanelaDadosNFCE(fcc.tblItens.getScene().getWindow(), fcc.region);
                if (mm != null)
                {
                    Platform.runLater(() ->{fcc.anchorThread.setVisible(true);});
                    // With a document, a new dest with the given name is built and a client whose
                    // cgcpf matches once dots, dashes and slashes are removed is linked to the
                    // order. Lookup failures are only printed.
                    if (mm.get("cgccpf") != null)
                    {
                        dest = new TNFe.InfNFe.Dest();
                        dest.setXNome(OUtils.removeAcentos(mm.get("nome").toString()).trim());
                        try
                        {
                            Cliente cli = SessaoController.defaultDao.clienteService.getByIDCustomQuery("select * from cliente where replace(replace(replace(cgcpf,'.',''),'-',''),'/','') = '" + mm.get("cgccpf").toString().replace("'", "''") + "'", new Cliente());
                            if (cli != null && cli.getId_cliente() != null)
                            {
                                p.setId_cliente(cli.getId_cliente());
                                SessaoController.defaultDao.clienteService.CustomMerge("update pedido set id_cliente = " + cli.getId_cliente() + " where id_pedido =" + p.getId_pedido());
                                // The mirror table mydata.pedido is updated only when the company
                                // has dados_seguros on.
                                if (SessaoController.empresaLogada.getDados_seguros())
                                {
                                    SessaoController.defaultDao.clienteService.CustomMerge("update mydata.pedido set id_cliente= " + cli.getId_cliente() + " where id_pedido =" + p.getNum_pedido());
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            System.out.println("ERRP AO BUSCAR CLIENTE");
                        }
                        
                        // Length picks the document kind: 11 characters give CPF and 14 give CNPJ.
                        // Any other length leaves dest with the name only.
                        if (mm.get("cgccpf").toString().length() == 11)
                        {
                            dest.setCPF(mm.get("cgccpf").toString().trim());
                            p.setCpfcnpj(dest.getCPF());
                            dest.setIndIEDest("9");
                            if (somenteDigitos(dest.getCPF()))
                            {
                                SessaoController.defaultDao.pedidoService.CustomMerge("update pedido set cpfcnpj = " + dest.getCPF() + " where id_pedido =" + p.getId_pedido());
                                if (SessaoController.empresaLogada.getDados_seguros())
                                {
                                    SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido set cpfcnpj = " + dest.getCPF() + " where id_pedido =" + p.getNum_pedido());
                                }
                            }

                            String cpf = dest.getCPF();

                            // Formata o CPF com pontos e hifen
                            String cpfFormatado = cpf.replaceAll("(\\d{3})(\\d{3})(\\d{3})", "$1.$2.$3-");

                            // Busca o cliente cadastrado com o CPF formatado
                            Integer idCliente = SessaoController.defaultDao.clienteService.CustomQueryInteger("select c.id_cliente from cliente c where c.cgcpf = '" + cpfFormatado.replace("'", "''") + "'");

                            if (idCliente != null)
                            {
                                SessaoController.defaultDao.pedidoService.CustomMerge("update pedido p set p.id_cliente = " + idCliente + " where id_pedido = " + p.getId_pedido());

                                if (SessaoController.empresaLogada.getDados_seguros())
                                {
                                    SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido p set p.id_cliente = " + idCliente + " where id_pedido =" + p.getNum_pedido());
                                }
                            }
                        }
                        else if (mm.get("cgccpf").toString().length() == 14)
                        {
                            dest.setCNPJ(mm.get("cgccpf").toString().trim());
                            dest.setIndIEDest("9");
                            p.setCpfcnpj(dest.getCNPJ());
                            if (somenteDigitos(dest.getCNPJ()))
                            {
                                SessaoController.defaultDao.pedidoService.CustomMerge("update pedido set cpfcnpj = " + dest.getCNPJ() + " where id_pedido =" + p.getId_pedido());
                                if (SessaoController.empresaLogada.getDados_seguros())
                                {
                                    SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido set cpfcnpj = " + dest.getCNPJ() + " where id_pedido =" + p.getNum_pedido());
                                }
                            }

                            if (dest.getCNPJ().length() == 14)
                            {
                                String cnpj = dest.getCNPJ();

                                // Formata o CNPJ com pontos, barra e hifen
                                String cnpjFormatado = cnpj.replaceAll("(\\d{2})(\\d{3})(\\d{3})(\\d{4})", "$1.$2.$3/$4-");

                                // Busca o cliente cadastrado com o CNPJ formatado
                                Integer idCliente = SessaoController.defaultDao.clienteService.CustomQueryInteger("select c.id_cliente from cliente c where c.cgcpf = '" + cnpjFormatado.replace("'", "''") + "'");

                                if (idCliente != null)
                                {
                                    SessaoController.defaultDao.pedidoService.CustomMerge("update pedido p set p.id_cliente = " + idCliente + " where id_pedido = " + p.getId_pedido());

                                    if (SessaoController.empresaLogada.getDados_seguros())
                                    {
                                        SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido p set p.id_cliente = " + idCliente + " where id_pedido =" + p.getNum_pedido());
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a document, name and address go into infCpl, for example name
                        // "X", street "R", number "1" and district "B" give "X\nR  - 1 , B".
                        // Because infAdic is now set, INFORMACOES_ADICIONAIS_OITO leaves it alone
                        // and the order's fiscal text is not added.
                        InfAdic inf = new InfAdic();
                        if (mm.get("nome").toString() != null)
                        {
                            inf.setInfCpl(
                                    OUtils.removeAcentos(
                                            mm.get("nome").toString() + "\n"
                                            + (mm.get("logradouro") != null ? mm.get("logradouro").toString() : "")
                                            + " " + (mm.get("numero") != null ? " - " + mm.get("numero").toString() : "")
                                            + " " + (mm.get("bairro") != null ? ", " + mm.get("bairro").toString() : "")
                                    ).trim()
                            );
                        }
                        infNFe.setInfAdic(inf);
                        infNFe.setDest(null); // Dados do cliente vao como observacao.
                    }
                }
                else
                {
                    infNFe.setDest(null);
                }

                // Releases the caller once the dialog branch has finished, whatever it decided.
                resposta.countDown();
            }
            else
            {
                infNFe.setDest(null);
                resposta.countDown();
            }
        });

        System.out.println("FCC É NULO? " + (fcc == null));
        System.out.println("threadLoading É NULO? " + (FechamentoContaController.threadLoading == null));
        
        try
        {
            // If the wait is interrupted, the interrupt flag is set again and the method returns
            // at once, leaving dest as it is at that moment.
            resposta.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean somenteDigitos(String valor)
    {
        // True only for a non-empty string of ASCII digits, so null, "" and formatted numbers such
        // as "123.456" give false.
        return valor != null && valor.matches("\\d+");
    }

    /**
     * Returns false only when every checked address field is null. Email is not part of the check.
     */
    public static Boolean possuiDadosCliente(TEndereco enderDest)
    {
        if (enderDest.getXLgr() == null && enderDest.getNro() == null && enderDest.getXBairro() == null &&
                enderDest.getXLgr() == null && enderDest.getCMun() == null && enderDest.getXMun() == null &&
                enderDest.getUF() == null && enderDest.getCEP() == null && enderDest.getFone() == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Fills the emitter group from the logged company, taking the municipality and UF values from
     * EmitirNFCe. CEP loses its dash and phone loses parentheses, dashes and spaces, and CRT is
     * passed on as stored.
     */
    private static void EMITENTE_DOIS(String CNPJ, String codigoMunicipioEmitente, String MunicipioEmitente, String UFEmitente, InfNFe infNFe)
    {
        /**
         * *********************************************************************************************************
         * EMITENTE
         ************************************************************************************************************
         */
        Emit emit = new TNFe.InfNFe.Emit();
        emit.setCNPJ(CNPJ);
        emit.setXNome(OUtils.removeAcentos(SessaoController.empresaLogada.getRazao_social()).trim());
        emit.setXFant(OUtils.removeAcentos(SessaoController.empresaLogada.getNome_fantasia()).trim());

        TEnderEmi enderEmit = new TEnderEmi();
        enderEmit.setXLgr(OUtils.removeAcentos(SessaoController.empresaLogada.getLogradouro()).trim());
        enderEmit.setNro(SessaoController.empresaLogada.getNumero().trim());
        System.out.println("COMPLEMENTO: " + SessaoController.empresaLogada.getComplemento());
        enderEmit.setXCpl(OUtils.removeAcentos(SessaoController.empresaLogada.getComplemento()).trim());
        enderEmit.setXBairro(OUtils.removeAcentos(SessaoController.defaultDao.bairroService.CustomQueryString("select nome from bairro where id_bairro = " + SessaoController.empresaLogada.getId_bairro())).trim());
        enderEmit.setCMun(codigoMunicipioEmitente.trim());
        enderEmit.setXMun(OUtils.removeAcentos(MunicipioEmitente).trim());
        enderEmit.setUF(TUfEmi.fromValue(UFEmitente.trim()));
        enderEmit.setCEP(SessaoController.empresaLogada.getCep().replace("-", "").trim());
        enderEmit.setCPais("1058");
        enderEmit.setXPais("BRASIL");
        enderEmit.setFone(SessaoController.empresaLogada.getTelefone().replace("(", "").replace(")", "").replace("-", "").replace(" ", "").trim());
        emit.setEnderEmit(enderEmit);
        emit.setIE(SessaoController.empresaLogada.getIe().trim());
        emit.setCRT(SessaoController.empresaLogada.getCRT().trim()); // 1 SIMPLES NACIONAL
        infNFe.setEmit(emit);
    }

    /**
     * Prints the DANFE for a processed note and then any TEF receipts of the order. When
     * reimpressao is false it first stores the note through NotaToSistema, so a reprint does not
     * add a second Nota_saida. A report failure is logged and the TEF receipts still print.
     */
    public static void ImprimirNFCe(String qrCode, String url, TNfeProc notaCompleta, Pedido p, List<Pedido_item> itns, String xml, boolean reimpressao)
    {
        // An empty URL, as a caller may pass on reprint, is fetched again from the library
        // configuration.
        if (url == null || url.isEmpty() || url.equals(""))
        {
            try
            {
                url = WebServiceUtil.getUrl(SessaoController.configNFCE, DocumentoEnum.NFCE, ServicosEnum.URL_QRCODE);
            }
            catch (NfeException ex)
            {
                Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Built before storing and printing, so a note that fails this conversion is neither
        // stored nor printed.
        Nfce n = converteTNFEtoNFCE(notaCompleta, url, qrCode, p, itns);

        if (!reimpressao)
        {
            try
            {
                NotaToSistema(notaCompleta, p, itns, xml);

            }
            catch (ParseException ex)
            {
                Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        try
        {
            Map m = new HashMap<>();
            // The environment text is shown only for test notes. The logo is used only when the
            // file exists in the company folder.
            if (SessaoController.parametroNFCE.getAmbiente().getCodigo().equals("2"))
            {
                m.put("ambiente", "EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO - SEM VALOR FISCAL");
            }

            // Verifica se possui LOGO
            if (SessaoController.empresaLogada.getLogo() != null && !SessaoController.empresaLogada.getLogo().isEmpty())
            {
                String pathFile = "C:\\Chef\\\\Empresa\\" + SessaoController.empresaLogada.getLogo();
                if (new File(pathFile).exists())
                {
                    m.put("pathLogo", pathFile);
                }
            }

            // Normal notes print a client copy. Contingency notes also print an establishment copy
            // below, except on TOTEN terminals.
            if (notaCompleta.getNFe().getInfNFe().getIde().getTpEmis().equals("1"))
            {
                m.put("via", "CLIENTE");
                m.put("tipoEmissao", "EMISSÃO NORMAL");
            }
            else
            {
                m.put("tipoEmissao", "EMISSÃO EM CONTIGÊNCIA");
                m.put("via", "CLIENTE");
            }

            JasperPrint jasperPrint = JasperFillManager.fillReport(RelatorioUtil.carregarRelatorio("DANFE_NFCEM"), m, new JRBeanArrayDataSource(new Nfce[]
            {
                n
            }));

            // With the viewer on, printing goes to the printer only when imprimeDireto is also
            // set. With the viewer off, the note always goes to the printer.
            if (SessaoController.parametroNFCE.getMostraImpressao())
            {
                JasperViewer jrv = new JasperViewer(jasperPrint, false);
                jrv.setTitle("NFC-e " + n.getIdentificacao().getNumero());
                jrv.setVisible(true);

                if (SessaoController.parametroNFCE.getImprimeDireto())
                {
                    if (notaCompleta.getNFe().getInfNFe().getIde().getTpEmis().equals("1"))
                    {
                        m.put("via", "CLIENTE");
                        m.put("tipoEmissao", "EMISSÃO NORMAL");

                        RelatorioUtil.imprimirDireto(m, new JRBeanArrayDataSource(new Nfce[]
                        {
                            n
                        }), SessaoController.parametroNFCE.getImpressora(), "DANFE_NFCEM");
                    }
                    else
                    {
                        m.put("tipoEmissao", "EMISSÃO EM CONTIGÊNCIA");

                        Nfce[] nn =
                        {
                            n
                        };

                        if(!TipoTerminal.TOTEN.toString().equals(SessaoController.parametroLogado.getTipoECF()))
                        {
                            m.put("via", "ESTABELECIMENTO");
                            RelatorioUtil.imprimirDireto(m, new JRBeanArrayDataSource(nn), SessaoController.parametroNFCE.getImpressora(), "DANFE_NFCEM");
                        }
                        m.put("via", "CLIENTE");
                        RelatorioUtil.imprimirDireto(m, new JRBeanArrayDataSource(nn), SessaoController.parametroNFCE.getImpressora(), "DANFE_NFCEM");
                    }
                }
            }
            else
            {
                if (notaCompleta.getNFe().getInfNFe().getIde().getTpEmis().equals("1"))
                {
                    RelatorioUtil.imprimirDireto(m, new JRBeanArrayDataSource(new Nfce[]
                    {
                        n
                    }), SessaoController.parametroNFCE.getImpressora(), "DANFE_NFCEM");
                }
                else
                {
                    m.put("tipo", "EMISSÃO EM CONTIGÊNCIA");
                    
                    Nfce[] nn =
                    {
                        n
                    };
                    
                    if(!TipoTerminal.TOTEN.toString().equals(SessaoController.parametroLogado.getTipoECF()))
                    {
                        m.put("via", "ESTABELECIMENTO");
                        RelatorioUtil.imprimirDireto(m, new JRBeanArrayDataSource(nn), SessaoController.parametroNFCE.getImpressora(), "DANFE_NFCEM");
                    }
                    m.put("via", "CLIENTE");
                    RelatorioUtil.imprimirDireto(m, new JRBeanArrayDataSource(nn), SessaoController.parametroNFCE.getImpressora(), "DANFE_NFCEM");
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        //Buscar comprovante TEF no pedido para imprimir..
        List<Transacao_tef> transacoes = SessaoController.defaultDao.transacaoTefService.customSelect("select * from transacao_tef where id_pedido = " + p.getId_pedido(), new Transacao_tef());

        // Non-TOTEN terminals print the full and store receipts, each followed by a paper cut.
        // TOTEN terminals print only the short receipt.
        for (Transacao_tef t : transacoes)
        {   
            if (!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TOTEN.toString()))
            {
                RelatorioUtil.printDestination("\n\n", SessaoController.parametroNFCE.getImpressora());
                RelatorioUtil.printDestination(t.getComprovante_completo(), SessaoController.parametroNFCE.getImpressora());
                RelatorioUtil.printDestination("\n\n", SessaoController.parametroNFCE.getImpressora());
                RelatorioUtil.cortarPapel(SessaoController.parametroNFCE.getImpressora());
                RelatorioUtil.printDestination("\n\n\n", SessaoController.parametroNFCE.getImpressora());
                RelatorioUtil.printDestination(t.getComprovante_loja(), SessaoController.parametroNFCE.getImpressora());
                RelatorioUtil.printDestination("\n\n\n", SessaoController.parametroNFCE.getImpressora());
                RelatorioUtil.cortarPapel(SessaoController.parametroNFCE.getImpressora());
            }
            else
            {
                RelatorioUtil.printDestination("\n\n", SessaoController.parametroNFCE.getImpressora());
                RelatorioUtil.printDestination(t.getComprovante_reduzido(), SessaoController.parametroNFCE.getImpressora());
                RelatorioUtil.printDestination("\n\n", SessaoController.parametroNFCE.getImpressora());
            }
        }
    }

    /**
     * Returns the form yyyy-MM-ddTHH:mm:ss followed by the offset as ±hh:mm, without milliseconds
     * (the NF-e schema does not accept the "Z" the XML form gives a zero offset). Returns null if
     * no DatatypeFactory can be created.
     */
    private static String retornaDataNFCe(Date dataASerFormatada)
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(dataASerFormatada);
        XMLGregorianCalendar xmlCalendar = null;
        try
        {
            // GregorianCalendar uses the machine's default zone, so the offset written is the
            // local one.
            xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
            xmlCalendar.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
            return xmlCalendar.toString().replaceFirst("Z$", "+00:00");
        }
        catch (DatatypeConfigurationException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Turns the processed note into the Nfce bean the DANFE report fills from. Protocol time and
     * number appear only for tpEmis "1", and contingency notes get blanks because they carry no
     * protocol. infAdic, vDesc and vOutro must be present, which INFORMACOES_ADICIONAIS_OITO and
     * TOTAL_CINCO make sure of.
     */
    public static Nfce converteTNFEtoNFCE(TNfeProc notaCompleta, String url, String qrCode, Pedido p, List<Pedido_item> itns)
    {
        Nfce saida = new Nfce();
        Ide ide = notaCompleta.getNFe().getInfNFe().getIde();

        Identificacao itentificacao = null;

        if (ide.getTpEmis().equals("1"))
        {
            itentificacao = new Identificacao(ide.getNNF(), ide.getSerie(), ide.getDhEmi(), notaCompleta.getNFe().getInfNFe().getInfAdic().getInfAdFisco(), notaCompleta.getNFe().getInfNFe().getInfAdic().getInfCpl(), notaCompleta.getNFe().getInfNFe().getId().replace("NFe", ""), notaCompleta.getProtNFe().getInfProt().getDhRecbto(), notaCompleta.getProtNFe().getInfProt().getNProt(), url, qrCode);
        }
        else
        {
            itentificacao = new Identificacao(ide.getNNF(), ide.getSerie(), ide.getDhEmi(), notaCompleta.getNFe().getInfNFe().getInfAdic().getInfAdFisco(), notaCompleta.getNFe().getInfNFe().getInfAdic().getInfCpl(), notaCompleta.getNFe().getInfNFe().getId().replace("NFe", ""), "", "", url, qrCode);
        }

        Emitente emitente = new Emitente(notaCompleta.getNFe().getInfNFe().getEmit(), new Endereco(notaCompleta.getNFe().getInfNFe().getEmit().getEnderEmit()));
        Destinatario destinatario = null;

        // The printed destination is set for a CPF other than eleven zeros, or for any CNPJ. A
        // destination with neither prints as no customer.
        if (notaCompleta.getNFe().getInfNFe().getDest() != null)
        {
            if (notaCompleta.getNFe().getInfNFe().getDest() != null && notaCompleta.getNFe().getInfNFe().getDest().getCPF() != null && !notaCompleta.getNFe().getInfNFe().getDest().getCPF().equals("00000000000"))
            {
                destinatario = new Destinatario(notaCompleta.getNFe().getInfNFe().getDest(), new Endereco(notaCompleta.getNFe().getInfNFe().getDest().getEnderDest()));
            }
            if (notaCompleta.getNFe().getInfNFe().getDest() != null && notaCompleta.getNFe().getInfNFe().getDest().getCNPJ() != null)
            {
                destinatario = new Destinatario(notaCompleta.getNFe().getInfNFe().getDest(), new Endereco(notaCompleta.getNFe().getInfNFe().getDest().getEnderDest()));
            }
        }

        List<Item> itens = new Item().itens(notaCompleta.getNFe().getInfNFe().getDet());
        List<Pagamento> pagtos = new Pagamento().pagamentos(notaCompleta.getNFe().getInfNFe().getPag().getDetPag());
        BigDecimal desconto = new BigDecimal(notaCompleta.getNFe().getInfNFe().getTotal().getICMSTot().getVDesc());
        BigDecimal acrescimos = new BigDecimal(notaCompleta.getNFe().getInfNFe().getTotal().getICMSTot().getVOutro());

        // Only positive discount and addition amounts are set, so zero leaves the bean's own
        // default.
        if(desconto.doubleValue() > 0)
            saida.setDesconto(desconto == null ? BigDecimal.ZERO : desconto);
        
        if(acrescimos.doubleValue() > 0)
            saida.setAcrescimo(acrescimos == null ? BigDecimal.ZERO : acrescimos);

        saida.setIdentificacao(itentificacao);
        saida.setDestinatario(destinatario);
        saida.setEmitente(emitente);
        // Descriptions longer than 55 characters are cut to their first 54, for example 60
        // characters become 54, while exactly 55 are kept.
        itens.stream().filter(i -> i.getDescricao().length() > 55).forEachOrdered(i -> i.setDescricao(i.getDescricao().substring(0, 54)));
        saida.setItens(itens);
        saida.setPagamentos(pagtos);
        saida.setValorTotal(new BigDecimal(notaCompleta.getNFe().getInfNFe().getTotal().getICMSTot().getVNF()));
        saida.setQrCode(qrCode);
        // The tax estimate comes from the order items, not from the det lines.
        saida.setValorTributos(FiscalUtil.calculaIBPT(itns, p));
        return saida;
    }

    /**
     * Returns "5405" when st is true and "5101" otherwise. A null st throws NullPointerException
     * when unboxed.
     */
    private static String TrataCFOP(Boolean st)
    {
        List<String> cfopsDisponiveis = new ArrayList<>();
        cfopsDisponiveis.add("5101");
        cfopsDisponiveis.add("5102");
        cfopsDisponiveis.add("5103");
        cfopsDisponiveis.add("5104");
        cfopsDisponiveis.add("5115");
        cfopsDisponiveis.add("5405");
        cfopsDisponiveis.add("5656");
        cfopsDisponiveis.add("5667");
        cfopsDisponiveis.add("5933");

        if (st)
        {
            return "5405";
        }

        return "5101";
    }

    /**
     * Stores the note as a Nota_saida header plus one row per order item, filling the sequence,
     * discount, addition and PIS/COFINS from the matching det line. The PIS and COFINS totals come
     * from the static lists, so this must run before another LIST_DET_QUATRO. Any exception is
     * printed and stops the storing, and a header already inserted stays.
     */
    public static void NotaToSistema(TNfeProc notaCompleta, Pedido p, List<Pedido_item> itns, String xml) throws ParseException
    {
        try
        {
            Nota_saida ns = new Nota_saida();
            ns.setId_empresa(SessaoController.empresaLogada.getId_empresa());
            ns.setId_cliente(p.getId_cliente());
            ns.setDt_digitacao(p.getDt_abertura());

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // parse reads only the leading date and time and ignores the offset that follows, so
            // the stored time is the local time as written.
            ns.setDt_emissao(new Date(dateFormat.parse(notaCompleta.getNFe().getInfNFe().getIde().getDhEmi()).getTime()));
            ns.setDt_saida(new Date(dateFormat.parse(notaCompleta.getNFe().getInfNFe().getIde().getDhEmi()).getTime()));
            ns.setNumero(notaCompleta.getNFe().getInfNFe().getIde().getNNF());
            ns.setModelo(notaCompleta.getNFe().getInfNFe().getIde().getMod());
            ns.setXml(xml);
            ns.setSerie(notaCompleta.getNFe().getInfNFe().getIde().getSerie());
            ns.setBase_calculo_icms(BigDecimal.ZERO);
            ns.setValor_icms(BigDecimal.ZERO);
            ns.setBase_calculo_icms_st(BigDecimal.ZERO);
            ns.setValor_icms_st(BigDecimal.ZERO);
            ns.setValor_imp_importacao(BigDecimal.ZERO);
            ns.setValor_total_produtos(new BigDecimal(notaCompleta.getNFe().getInfNFe().getTotal().getICMSTot().getVProd()));
            ns.setValor_frete(BigDecimal.ZERO);
            ns.setValor_seguro(BigDecimal.ZERO);
            ns.setNum_pedido(p.getId_pedido().toString());
            ns.setDesconto(new BigDecimal(notaCompleta.getNFe().getInfNFe().getTotal().getICMSTot().getVDesc()));
            ns.setOutras_despesas(new BigDecimal(notaCompleta.getNFe().getInfNFe().getTotal().getICMSTot().getVOutro()));
            ns.setValor_total_ipi(BigDecimal.ZERO);
            ns.setValor_total_nota(new BigDecimal(notaCompleta.getNFe().getInfNFe().getTotal().getICMSTot().getVNF()));
            ns.setAmbiente(notaCompleta.getNFe().getInfNFe().getIde().getTpAmb());
            ns.setQr_code(notaCompleta.getNFe().getInfNFeSupl().getQrCode());
            ns.setChave_acesso(notaCompleta.getNFe().getInfNFe().getId().replace("NFe", "").trim()); // gravar a chave de acesso da nota
            ns.setTotal_pis(pisProdutos.stream().filter(pc -> pc.getPISAliq() != null).map(m -> new BigDecimal(m.getPISAliq().getVPIS())).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            ns.setTotal_cofins(cofinsProdutos.stream().filter(pc -> pc.getCOFINSAliq() != null).map(m -> new BigDecimal(m.getCOFINSAliq().getVCOFINS())).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));

            // Authorized notes store the protocol status, receipt time and number. Contingency
            // notes instead store null emission and exit dates, the justification and the
            // contingency time from dhCont.
            if (notaCompleta.getNFe().getInfNFe().getIde().getTpEmis().equals("1"))
            {
                ns.setSituacao(notaCompleta.getProtNFe().getInfProt().getXMotivo());
                ns.setData_autorizacao(new Date(dateFormat.parse(notaCompleta.getProtNFe().getInfProt().getDhRecbto()).getTime()));
                ns.setProtocolo_autorizacao(notaCompleta.getProtNFe().getInfProt().getNProt());
            }
            else
            {
                ns.setSituacao("Em Contigência");
                ns.setDt_emissao(null);
                ns.setDt_saida(null);
                ns.setMotivo_contigencia(notaCompleta.getNFe().getInfNFe().getIde().getXJust());
                ns.setData_contigencia(new Date(dateFormat.parse(notaCompleta.getNFe().getInfNFe().getIde().getDhCont()).getTime()));
            }

            Nota_saida nss = SessaoController.defaultDao.notaSaidaService.insert(ns);

            List<Nota_saida_item> itens = new ArrayList<>();
            for (Pedido_item i : itns)
            {
                Nota_saida_item item = new Nota_saida_item();
                item.setId_nota_saida(nss.getId_nota_saida());

                // Records are reloaded, so the stored CFOP is the original one and not the value
                // LIST_DET_QUATRO changed in memory.
                Produto produto = SessaoController.defaultDao.produtoService.getByID(i.getId_produto(), new Produto());
                Tributo tributo = SessaoController.defaultDao.tributoService.getByID(produto.getId_tributo(), new Tributo());
                Cst cst = SessaoController.defaultDao.cstService.getByID(tributo.getId_cst(), new Cst());
                Cfop cfop = SessaoController.defaultDao.cfopService.getByID(tributo.getId_cfop_saida_dentro_uf(), new Cfop());
                Ncm ncm = SessaoController.defaultDao.ncmService.getByID(produto.getId_ncm(), new Ncm());
                Unidade un = SessaoController.defaultDao.unidadeService.getByID(produto.getId_unidade_saida(), new Unidade());

                item.setId_cfop(cfop.getId_cfop());
                item.setId_cst(cst.getId_cst());
                item.setId_produto(i.getId_produto());
                item.setId_unidade(un.getId_unidade());
                item.setQuantidade(i.getQuantidade());
                item.setValor_unitario(i.getPreco());
                item.setValor_total(i.getTotal());
                item.setId_ncm(ncm.getId_ncm());
                item.setCodigo_barras(produto.getCod_barra());
                item.setBase_calculo_icms(BigDecimal.ZERO);
                item.setValor_st(BigDecimal.ZERO);
                itens.add(item);
            }

            //1 - JOGAR O VALOR DA TAG XML 
            List<TNFe.InfNFe.Det> deItns = notaCompleta.getNFe().getInfNFe().getDet();
            List<Integer> indicesUsados = new ArrayList<>();

            //Loop aninhado para associar os itens do PEDIDO com os itens do XML(pois precisamos do atributo SEQUENCIA na tabela
            // item_nota_saida)
            for (Nota_saida_item iten : itens)
            {
                for (Det di : deItns)
                {
                    if (di.getProd().getCProd().equals(iten.getId_produto().toString()))
                    {
                        if (new BigDecimal(di.getProd().getVProd()).equals(iten.getValor_total().setScale(new BigDecimal(di.getProd().getVProd()).scale(), RoundingMode.DOWN)))
                        {
                            if (indicesUsados.indexOf(Integer.parseInt(di.getNItem())) == -1)
                            {
                                iten.setSequencia(Integer.parseInt(di.getNItem()));
                                indicesUsados.add(iten.getSequencia());
                                break;
                            }
                        }
                    }

                }
            }

            // 2 - CALCULAR AS TAGS DO SERIALIZADO -- ADD TAGS
            for (Nota_saida_item iten : itens)
            {
                try
                {
                    // A line with no vDesc makes new BigDecimal(null) throw, and the catch turns
                    // that into zero. vOutro below works the same way.
                    iten.setDesconto(deItns.stream().filter(pc -> pc.getNItem().equals(iten.getSequencia().toString())).map(m -> new BigDecimal(m.getProd().getVDesc())).findFirst().orElse(BigDecimal.ZERO));
                }
                catch (Exception e)
                {
                    iten.setDesconto(BigDecimal.ZERO);
                }

                try
                {
                    iten.setAcrescimo(deItns.stream().filter(pc -> pc.getNItem().equals(iten.getSequencia().toString())).map(m -> new BigDecimal(m.getProd().getVOutro())).findFirst().orElse(BigDecimal.ZERO));
                }
                catch (Exception e)
                {
                    iten.setAcrescimo(BigDecimal.ZERO);
                }

                //3 - PIS / COFINS 
                TNFe.InfNFe.Det.Imposto imposto = deItns.stream().filter(pc -> pc.getNItem().equals(iten.getSequencia().toString())).map(m -> m.getImposto()).findFirst().orElse(null);
                TNFe.InfNFe.Det.Imposto.PIS pis = imposto.getContent().stream().filter(pc -> pc.getValue() instanceof TNFe.InfNFe.Det.Imposto.PIS).map(mc -> ((TNFe.InfNFe.Det.Imposto.PIS) mc.getValue())).findAny().orElse(null);
                TNFe.InfNFe.Det.Imposto.COFINS cofins = imposto.getContent().stream().filter(pc -> pc.getValue() instanceof TNFe.InfNFe.Det.Imposto.COFINS).map(mc -> ((TNFe.InfNFe.Det.Imposto.COFINS) mc.getValue())).findAny().orElse(null);

                // Only the PISOutr and PISAliq groups are copied. An NT group leaves the rate,
                // value and base fields of the stored item unset, and COFINS below follows the
                // same rule.
                if (pis.getPISOutr() != null)
                {
                    iten.setCst_pis(pis.getPISOutr().getCST());
                    iten.setAliquota_pis(new BigDecimal(pis.getPISOutr().getPPIS()));
                    iten.setValor_pis(new BigDecimal(pis.getPISOutr().getVPIS()));
                    iten.setBase_calculo_pis(new BigDecimal(pis.getPISOutr().getVBC()));
                }
                else if (pis.getPISAliq() != null)
                {
                    iten.setCst_pis(pis.getPISAliq().getCST());
                    iten.setAliquota_pis(new BigDecimal(pis.getPISAliq().getPPIS()));
                    iten.setValor_pis(new BigDecimal(pis.getPISAliq().getVPIS()));
                    iten.setBase_calculo_pis(new BigDecimal(pis.getPISAliq().getVBC()));
                }

                if (cofins.getCOFINSOutr() != null)
                {
                    iten.setCst_cofins(cofins.getCOFINSOutr().getCST());
                    iten.setAliquota_cofins(new BigDecimal(cofins.getCOFINSOutr().getPCOFINS()));
                    iten.setValor_cofins(new BigDecimal(cofins.getCOFINSOutr().getVCOFINS()));
                    iten.setBase_calculo_cofins(new BigDecimal(cofins.getCOFINSOutr().getVBC()));
                }
                else if (cofins.getCOFINSAliq() != null)
                {
                    iten.setCst_cofins(cofins.getCOFINSAliq().getCST());
                    iten.setAliquota_cofins(new BigDecimal(cofins.getCOFINSAliq().getPCOFINS()));
                    iten.setValor_cofins(new BigDecimal(cofins.getCOFINSAliq().getVCOFINS()));
                    iten.setBase_calculo_cofins(new BigDecimal(cofins.getCOFINSAliq().getVBC()));
                }
                //4 -- Insert no DB
                SessaoController.defaultDao.itemNotaSaidaService.insertnoreturn(iten);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("SISTEMA NAO  GRAVOU A NFCE");

        }
    }

    /**
     * Maps the stored payment form code to the code sent as tPag, with "99" for any code not
     * listed. For "CC" the acquirer type decides: type "C" gives "03" and any other gives "04". A
     * null form throws NullPointerException in the switch.
     */
    public static String trataFormas(String forma, Pedido_recebimento pr)
    {
        switch (forma)
        {
            case "D":
                return "01";
            case "CR":
                return "05";
            case "CC":
                {
                    Administradora_tipo at = SessaoController.defaultDao.administradoraTipoService.getByID(pr.getId_administradora_tipo(), new Administradora_tipo());
                    if (at.getTipo().equals("C"))
                    {
                        return "03";
                    }
                    else
                    {
                        return "04";
                    }
                }
            case "CH":
                return "02";
            case "N":
                return "99"; // Outros - Deixar padrão em Outras
            case "V":
                return "11";
            case "CO":
                return "99";
            default:
                return "99"; //Outros
        }
    }


    /**
     * *************** CANCELAR
     *
     */
    public static Nota_saida cancelarNFe(Nota_saida ns, String motivo)
    {
        try
        {
            // 1 - CONSTRUIR OBJETO COM OS VALORES DA NOTA -> CHAVE, DATA, PROTOCOLO, JUSTIFICATIVA...
            // 2 - ENVIA ESTE OBJETO PARA O METODO CANCELAR DA COMPONENTE DE COMUNICACAO...
            // 3 - TRATA O RETORNO
            // 4 - JOGA PARA O NOTA_SAIDA
            String protocolo = ns.getProtocolo_autorizacao();
            String cnpj = SessaoController.empresaLogada.getCnpj().replace(".", "").replace("/", "").replace("-", "");

            br.com.swconsultoria.nfe.dom.Evento cancela = new br.com.swconsultoria.nfe.dom.Evento();
            // Dots are removed from the stored key so the event carries the bare key.
            cancela.setChave(ns.getChave_acesso().trim().replace(".", ""));
            cancela.setProtocolo(protocolo);
            cancela.setCnpj(cnpj);
            cancela.setMotivo(motivo);
            cancela.setDataEvento(LocalDateTime.now());

            TEnvEvento enviEvento = CancelamentoUtil.montaCancelamento(cancela, SessaoController.configNFCE);
            TRetEnvEvento retorno = Nfe.cancelarNfe(SessaoController.configNFCE, enviEvento, SessaoController.parametroNFCE.getValidarXML(), DocumentoEnum.NFCE);
            RetornoUtil.validaCancelamento(retorno);
            // Resultado
            System.out.println();
            retorno.getRetEvento().forEach(resultado ->
            {
                System.out.println("# Chave: " + resultado.getInfEvento().getChNFe());
                System.out.println("# Status: " + resultado.getInfEvento().getCStat() + " - " + resultado.getInfEvento().getXMotivo());
                System.out.println("# Protocolo: " + resultado.getInfEvento().getNProt());
            });

            // A batch status other than "128" stores its reason on ns and throws. The catch then
            // returns null, but the caller's ns object keeps that reason.
            if (!"128".equals(retorno.getCStat()))
            {
                ns.setRetorno_motivo_cancelamento(retorno.getXMotivo());
                throw new NfeException("Status:" + retorno.getCStat() + " - Motivo:" + retorno.getXMotivo());
            }

            // Code "573" is treated as success without a full processed event. Only the returned
            // event object is written to the file.
            if ("573".equals(retorno.getRetEvento().get(0).getInfEvento().getCStat()))
            { // Já Cancelada!!
                ns.setMotivo_cancelamento(motivo);
                ns.setSituacao("Nota Fiscal Cancelada");
                ns.setProtocolo_cancelamento(retorno.getRetEvento().get(0).getInfEvento().getNProt());
                ns.setDt_cancelamento(new Date());
                checarPastaInutlizadas();
                String proc = XmlNfeUtil.objectToXml(retorno.getRetEvento().get(0));
                Files.write(Paths.get("C:\\Chef\\NFCe\\Canceladas\\CANCELAMENTO_" + ns.getSerie() + "_" + ns.getChave_acesso() + ".xml"),
                        proc.getBytes(),
                        StandardOpenOption.CREATE);  
                
                return ns;
            }

            // Any other event status than "135" is a rejection: its reason is stored on ns and it
            // goes through the same catch.
            if (!"135".equals(retorno.getRetEvento().get(0).getInfEvento().getCStat()))
            {
                ns.setRetorno_motivo_cancelamento(retorno.getRetEvento().get(0).getInfEvento().getXMotivo());
                throw new NfeException("Status: " + retorno.getRetEvento().get(0).getInfEvento().getCStat() + " - Motivo:" + retorno.getRetEvento().get(0).getInfEvento().getXMotivo());
            }

            checarPastaInutlizadas();
            ns.setMotivo_cancelamento(motivo);
            ns.setSituacao("Nota Fiscal Cancelada");
            ns.setProtocolo_cancelamento(retorno.getRetEvento().get(0).getInfEvento().getNProt());
            ns.setDt_cancelamento(new Date());

            // The processed event file joins the sent event and its reply, named by series and
            // stored key.
            String proc = CancelamentoUtil.criaProcEventoCancelamento(SessaoController.configNFCE, enviEvento, retorno.getRetEvento().get(0));
            Files.write(Paths.get("C:\\Chef\\NFCe\\Canceladas\\CANCELAMENTO_" + ns.getSerie() + "_" + ns.getChave_acesso() + ".xml"),
                    proc.getBytes(),
                    StandardOpenOption.CREATE);
            
            MetreMessage.dialogInformacao("Nota cancelada com sucesso!", null, null);

        }
        catch (NfeException ex)
        {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.getMessage());
            wm.warn("Atenção!!", "Erro inesperado!\n\n " + ex.getMessage() + "\nou\nProvavelmente sem conexão!");
            return null;
        }
        catch (JAXBException ex)
        {
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        return ns;
    }


    /**
     * *************** ENVIAR PARA TRANSMISSAO EM CONTIGENCIA *
     *
     */
    public static String gerarChaveAcessoContigencia(Nota_saida ns)
    {
        String cUF = ns.getChave_acesso().substring(0, 2);
        String AAMM = ns.getChave_acesso().substring(2, 6);
        System.out.println("AM: " + AAMM);
        String CNPJ = SessaoController.empresaLogada.getCnpj().replace("-", "").replace(".", "").replace("/", "").trim();
        String mod = "65";
        String serie = ns.getChave_acesso().substring(22, 25);
        String nNF = ns.getChave_acesso().substring(25, 34);

        String tpEmis = "9";
        String cNF = ns.getChave_acesso().substring(35, 43);
        String cDV = modulo11(cUF + AAMM + CNPJ + mod + OUtils.completaComZerosEsquerda(serie, 3) + OUtils.completaComZerosEsquerda(nNF, 9) + tpEmis + cNF) + "";

        String chaveAcesso = cUF + AAMM + CNPJ + mod + OUtils.completaComZerosEsquerda(serie, 3) + OUtils.completaComZerosEsquerda(nNF, 9) + tpEmis + cNF + cDV; // Sem NFe

        System.out.println("CHAVE " + chaveAcesso);

        return chaveAcesso;
    }

    /**
     * Resends a stored contingency note. It parses the saved XML, rebuilds the items, totals and
     * payments from the current order data, changes the key to a contingency key if it still says
     * normal emission, signs the note again, rebuilds the QR code and sends it synchronously. It
     * returns the status text on authorization, an error text or message, or null. ns is merged on
     * every path where a reply arrives.
     */
    public static String enviarNFCeContigencia(String xml, Nota_saida ns)
    {
        String saida = null;
        Pedido pedido = SessaoController.defaultDao.pedidoService.getByID(Integer.parseInt(ns.getNum_pedido()), new Pedido());
        List<Pedido_item> itens = new Pedido_item().ItensMontagensRegistradosCancelados(SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido));
        // Only receipts with status 'Recebido' become payments, so cancelled receipts are left
        // out.
        List<Pedido_recebimento> recs = SessaoController.defaultDao.pedidoRecebimentoService.customSelect("Select * from pedido_recebimento where id_pedido = " + pedido.getId_pedido() + " and status = 'Recebido'", new Pedido_recebimento());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        TEnviNFe enviNFe = new TEnviNFe();

        try
        {
            TNfeProc nfe = XmlNfeUtil.xmlToObject(xml, TNfeProc.class);
            enviNFe.setVersao("4.00");
            enviNFe.setIdLote("1");
            enviNFe.setIndSinc("1");

            // LIST_DET_QUATRO clears the parsed det lines before rebuilding them, and icmsProdutos
            // starts empty here only because the last TOTAL_CINCO call cleared it.
            LIST_DET_QUATRO(pedido, nfe.getNFe().getInfNFe(), itens);
            TOTAL_CINCO(itens, pedido, nfe.getNFe().getInfNFe());
            PAGAMENTO_SETE(recs, nfe.getNFe().getInfNFe());

            // With the old signature removed, montaNfe signs the rebuilt content again instead of
            // keeping a digest that no longer matches.
            nfe.getNFe().setSignature(null); // IMPORTANTE -- FAZ COM QUE O SDK ASSINE O XML

            // Precisamos tratar a Chave de acesso
            String id = nfe.getNFe().getInfNFe().getId(); //"NFe" + chaveAcesso
            id = id.replace("NFe", "").trim(); // tira NFe
            // Index 34 of the bare key is the emission-type digit, so "1" means the note was keyed
            // as a normal emission and needs the contingency key.
            String chaveAt = id.substring(34, 35); //posicao de Tipo de Emissao
            if (chaveAt.equals("1"))
            {
                String chavee = gerarChaveAcessoContigencia(ns);
                nfe.getNFe().getInfNFe().setId("NFe" + chavee);

                ns.setChave_acesso(chavee);
                SessaoController.defaultDao.notaSaidaService.merge(ns);
            }
            System.out.println("ID:" + nfe.getNFe().getInfNFe().getId());
            // The Id is "NFe" plus 44 digits, so index 46 is the key's last character, the check
            // digit, which keeps cDV equal to the key.
            nfe.getNFe().getInfNFe().getIde().setCDV(nfe.getNFe().getInfNFe().getId().substring(46, 47));

            enviNFe.getNFe().add(nfe.getNFe());

            // The old QR group is removed so carregarQRCodeContigencia builds a new one from the
            // new signature digest.
            enviNFe.getNFe().get(0).setInfNFeSupl(null);

            enviNFe = Nfe.montaNfe(SessaoController.configNFCE, enviNFe, SessaoController.parametroNFCE.getValidarXML());

            // Trata o qrCode
            carregarQRCodeContigencia(enviNFe);

            // Envia o XML no modo sincrono (indSinc = 1)
            try
            {
                TRetEnviNFe retorno = Nfe.enviarNfe(SessaoController.configNFCE, enviNFe, DocumentoEnum.NFCE);

                System.out.println("STATUS: " + retorno.getCStat());
                System.out.println("MOTIVO: " + retorno.getXMotivo());
                /**
                 * *TRATAR RETORNO
                 */
                if (!retorno.getCStat().equals("104") && !retorno.getCStat().equals("225"))
                {
                    Files.write(Paths.get("C:\\Chef\\NFCe\\ERRO_" + ns.getNum_pedido() + "_" + ns.getNumero() + "_" + retorno.getCStat() + ".xml"),
                            XmlNfeUtil.criaNfeProc(enviNFe, Nfe.montaNfe(SessaoController.configNFCE, enviNFe, false)).getBytes(),
                            StandardOpenOption.CREATE);
                }
                else
                {
                    if (retorno.getCStat().equals("225")) //ERRO DE SCHEMA
                    {
                        Files.write(Paths.get("C:\\Chef\\NFCe\\ERRO_ESTRUTURA_XML_" + ns.getNumero() + "_" + retorno.getCStat() + ".xml"),
                                XmlNfeUtil.criaNfeProc(enviNFe, Nfe.montaNfe(SessaoController.configNFCE, enviNFe, false)).getBytes(),
                                StandardOpenOption.CREATE);
                    }
                    else
                    {
                        System.out.println("C STAT: " + retorno.getProtNFe().getInfProt().getCStat());
                        switch (retorno.getProtNFe().getInfProt().getCStat())
                        {
                            // Both protocol codes are handled the same way: the processed XML is
                            // saved and ns gets status, protocol, dates and the XML read back from
                            // that file.
                            case "150":
                            case "100":
                                String xmlnumber = nfe.getNFe().getInfNFe().getIde().getNNF();
                                String xmll = "C:\\Chef\\NFCe\\NFCE_" + ns.getNum_pedido() + "_" + xmlnumber + ".xml";
                                Files.write(Paths.get(xmll),
                                        XmlNfeUtil.criaNfeProc(enviNFe, retorno.getProtNFe()).getBytes(),
                                        StandardOpenOption.CREATE);

                                ns.setSituacao(retorno.getProtNFe().getInfProt().getXMotivo());
                                try
                                {
                                    ns.setData_autorizacao(new Date(dateFormat.parse(retorno.getProtNFe().getInfProt().getDhRecbto()).getTime()));
                                    ns.setProtocolo_autorizacao(retorno.getProtNFe().getInfProt().getNProt());

                                    ns.setDt_emissao(new Date(dateFormat.parse(nfe.getNFe().getInfNFe().getIde().getDhEmi()).getTime()));
                                    ns.setDt_saida(new Date(dateFormat.parse(nfe.getNFe().getInfNFe().getIde().getDhEmi()).getTime()));
                                }
                                catch (ParseException ex)
                                {
                                    Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
                                }

                                ns.setXml(xmlToString(xmll));

                                saida = retorno.getProtNFe().getInfProt().getXMotivo();
                                break;
                            case "215":
                                Files.write(Paths.get("C:\\Chef\\NFCe\\ERRO_SCHEMA_XML_" + ns.getNumero() + "_" + retorno.getCStat() + ".xml"),
                                        XmlNfeUtil.criaNfeProc(enviNFe, Nfe.montaNfe(SessaoController.configNFCE, enviNFe, false)).getBytes(),
                                        StandardOpenOption.CREATE);
                                saida = "Falha no Schema XML";
                                break;
                            case "204":
                                // For this code the note's status is queried by key. If the query
                                // returns "100" or "150", ns is marked as authorized using the
                                // receipt time from the send reply. The text returned is the
                                // query's reason in every case.
                                TRetConsSitNFe rt = Nfe.consultaXml(SessaoController.configNFCE, ns.getChave_acesso(), DocumentoEnum.NFCE);
                                System.out.println("# Status: " + rt.getCStat() + " - " + rt.getXMotivo());
                                if (rt.getCStat().equals("100") || rt.getCStat().equals("150"))
                                {
                                    saida = rt.getXMotivo();
                                    ns.setSituacao(rt.getXMotivo());
                                    ns.setData_autorizacao(new Date(dateFormat.parse(retorno.getProtNFe().getInfProt().getDhRecbto()).getTime()));

                                    ns.setDt_emissao(new Date(dateFormat.parse(nfe.getNFe().getInfNFe().getIde().getDhEmi()).getTime()));
                                    ns.setDt_saida(new Date(dateFormat.parse(nfe.getNFe().getInfNFe().getIde().getDhEmi()).getTime()));
                                }
                                saida = rt.getXMotivo();
                                break;
                            default:
                                // Any other protocol status writes the fixed file.txt, shows a
                                // dialog and returns "Rejeicao".
                                Files.write(Paths.get("C:\\Chef\\NFCe\\file.txt"),
                                        XmlNfeUtil.criaNfeProc(enviNFe, retorno.getProtNFe()).getBytes(),
                                        StandardOpenOption.CREATE);
                                JOptionPane.showMessageDialog(null, "Status: " + retorno.getProtNFe().getInfProt().getCStat() + " - " + retorno.getProtNFe().getInfProt().getXMotivo());
                                saida = "Rejeicao";
                                break;
                        }
                    }
                }

                SessaoController.defaultDao.notaSaidaService.mergenoreturn(ns);
                System.out.println("RETORNO DE SAIDA: " + saida);
                return saida;
            }
            catch (NfeValidacaoException nfev)
            {
                System.out.println("e: " + nfev.getMessage());
                //CASO CONTENHA O ERRO DE SCHEMA XML A NOTA FICARA SALVA NA PASTA
                Files.write(Paths.get("C:\\Chef\\NFCe\\ERRO_ESTRUTURA_XML_" + ns.getNum_pedido() + "_" + ns.getNumero() + "_.xml"),
                        XmlNfeUtil.criaNfeProc(enviNFe, Nfe.montaNfe(SessaoController.configNFCE, enviNFe, false)).getBytes(),
                        StandardOpenOption.CREATE);
                JOptionPane.showMessageDialog(null, nfev.getMessage());
                return null;
            }
            catch (NfeException nex)
            {
                System.err.println();
                System.err.println("# Erro: " + nex.getMessage());
                //A NOTA FICA SALVA NA PASTA
                Files.write(Paths.get("C:\\Chef\\NFCe\\FALHA_NA_SCHEMA_XML_" + ns.getNum_pedido() + "_" + ns.getNumero() + "_.xml"),
                        XmlNfeUtil.criaNfeProc(enviNFe, Nfe.montaNfe(SessaoController.configNFCE, enviNFe, false)).getBytes(),
                        StandardOpenOption.CREATE);
                return nex.getMessage();
            }

        }
        catch (NfeValidacaoException ex)
        {
            try
            {
                Files.write(Paths.get("C:\\Chef\\NFCe\\ERRO_ESTRUTURA_XML_" + ns.getNum_pedido() + "_" + ns.getNumero() + "_.xml"),
                        XmlNfeUtil.criaNfeProc(enviNFe, Nfe.montaNfe(SessaoController.configNFCE, enviNFe, false)).getBytes(),
                        StandardOpenOption.CREATE);
            }
            catch (Exception e)
            {
            }
            JOptionPane.showMessageDialog(null, ex.getMessage());
            ex.printStackTrace();
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            return ex.getMessage();
        }
        catch (JAXBException ex)
        {
            ex.printStackTrace();
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            wm.error("Atenção!!", ex.getMessage());
            return null;
        }
        catch (NfeException ex)
        {
            ex.printStackTrace();
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            try
            {
                Files.write(Paths.get("C:\\Chef\\NFCe\\ERRO_ESTRUTURA_XML_" + ns.getNum_pedido() + "_" + ns.getNumero() + "_.xml"),
                        XmlNfeUtil.criaNfeProc(enviNFe, Nfe.montaNfe(SessaoController.configNFCE, enviNFe, false)).getBytes(),
                        StandardOpenOption.CREATE);
            }
            catch (Exception e)
            {
            }
            return ex.getMessage();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            wm.error("Atenção!!", ex.getMessage());
            return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            return ex.getMessage();
        }
    }

    /**
     * Builds the contingency QR code from the signature digest, so it must run after montaNfe. It
     * does nothing when infNFeSupl already exists. After any failure it tries once more without
     * that check, and a hashing error there leaves the QR code empty. A URL error in that second
     * try escapes as NfeException.
     */
    private static void carregarQRCodeContigencia(TEnviNFe enviNFe) throws NfeException
    {
        try
        {
            if (enviNFe.getNFe().get(0).getInfNFeSupl() == null)
            {
                String url = WebServiceUtil.getUrl(SessaoController.configNFCE, DocumentoEnum.NFCE, ServicosEnum.URL_QRCODE);

                System.out.println("URL:" + url);
                System.out.println("DIGEST VALUE: " + Base64.getEncoder().encodeToString(enviNFe.getNFe().get(0).getSignature().getSignedInfo().getReference().getDigestValue()));

                String qrCode = NFCeUtil.getCodeQRCodeContingencia(enviNFe.getNFe().get(0).getInfNFe().getId().substring(3)
                        , SessaoController.parametroNFCE.getAmbiente().getCodigo()
                        , enviNFe.getNFe().get(0).getInfNFe().getIde().getDhEmi()
                        , enviNFe.getNFe().get(0).getInfNFe().getTotal().getICMSTot().getVNF()
                        , Base64.getEncoder().encodeToString(enviNFe.getNFe().get(0).getSignature().getSignedInfo().getReference().getDigestValue())
                        , SessaoController.parametroNFCE.getToken()
                        , SessaoController.parametroNFCE.getCsc()
                        , url
                );

                InfNFeSupl infNFeSupl = new InfNFeSupl();

                System.out.println("QR CODE: " + qrCode);

                infNFeSupl.setQrCode(qrCode);
                infNFeSupl.setUrlChave(WebServiceUtil.getUrl(SessaoController.configNFCE, DocumentoEnum.NFCE, ServicosEnum.URL_CONSULTANFCE));
                enviNFe.getNFe().get(0).setInfNFeSupl(infNFeSupl);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            String url = WebServiceUtil.getUrl(SessaoController.configNFCE, DocumentoEnum.NFCE, ServicosEnum.URL_QRCODE);
            String qrCode = "";

            try
            {
                qrCode = NFCeUtil.getCodeQRCodeContingencia(enviNFe.getNFe().get(0).getInfNFe().getId().substring(3)
                        , SessaoController.parametroNFCE.getAmbiente().getCodigo()
                        , enviNFe.getNFe().get(0).getInfNFe().getIde().getDhEmi()
                        , enviNFe.getNFe().get(0).getInfNFe().getTotal().getICMSTot().getVNF()
                        , Base64.getEncoder().encodeToString(enviNFe.getNFe().get(0).getSignature().getSignedInfo().getReference().getDigestValue())
                        , SessaoController.parametroNFCE.getToken()
                        , SessaoController.parametroNFCE.getCsc()
                        , url
                );
            }
            catch (NoSuchAlgorithmException ex1)
            {
                Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex1);
            }

            InfNFeSupl infNFeSupl = new InfNFeSupl();
            infNFeSupl.setQrCode(qrCode);
            infNFeSupl.setUrlChave(WebServiceUtil.getUrl(SessaoController.configNFCE, DocumentoEnum.NFCE, ServicosEnum.URL_CONSULTANFCE));
            enviNFe.getNFe().get(0).setInfNFeSupl(infNFeSupl);
        }

    }

    /**
     * Reads the file as UTF-8 and adds "\n" after every line, the last one included. An I/O error
     * is printed and whatever was read before it is returned, possibly an empty string.
     */
    public static String xmlToString(String filePath)
    {
        StringBuilder contentBuilder = new StringBuilder();

        try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8))
        {
            stream.forEach(s -> contentBuilder.append(s).append("\n"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return contentBuilder.toString();
    }


    /**
     * *************** INUTILIZACAO *
     *
     */
    public static Boolean inutilizarNFCe(String motivo, String notaIncio, String notaFim) throws JAXBException
    {
        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            criarIDInutilizacao(motivo, notaIncio, notaFim);

            String cnpj = SessaoController.empresaLogada.getCnpj().replace(".", "").replace("/", "").replace("-", "").trim();
            // The zero padding does not change the number, for example "1" becomes "001" and
            // parses back to 1.
            int serie = Integer.parseInt(OUtils.completaComZerosEsquerda(SessaoController.parametroNFCE.getSerie().toString(), 3));
            int numeroInicial = Integer.parseInt(notaIncio);
            int numeroFinal = Integer.parseInt(notaFim);
            String justificativa = motivo;
            LocalDateTime dataCancelamento = LocalDateTime.now();

            TInutNFe inutNFe = InutilizacaoUtil.montaInutilizacao(DocumentoEnum.NFCE, cnpj, serie, numeroInicial, numeroFinal, justificativa, dataCancelamento, SessaoController.configNFCE);

            // Enviar
            TRetInutNFe retorno = Nfe.inutilizacao(SessaoController.configNFCE, inutNFe, DocumentoEnum.NFCE, SessaoController.parametroNFCE.getValidarXML());
            RetornoUtil.validaInutilizacao(retorno);

            if (retorno.getInfInut().getCStat().equals("102"))
            {
                Notas_inutilizadas inut = new Notas_inutilizadas();
                inut.setId_empresa(SessaoController.empresaLogada.getId_empresa());
                inut.setAmbiente(Integer.parseInt(retorno.getInfInut().getTpAmb()));
                inut.setStatus(retorno.getInfInut().getCStat());
                inut.setMotivo(retorno.getInfInut().getXMotivo());
                inut.setEstado(retorno.getInfInut().getCUF());
                inut.setAno(Integer.parseInt(retorno.getInfInut().getAno()));
                inut.setCnpj(retorno.getInfInut().getCNPJ());
                inut.setModelo("65");
                inut.setSerie(retorno.getInfInut().getSerie());
                inut.setNota_inicial(Integer.parseInt(retorno.getInfInut().getNNFIni()));
                inut.setNota_final(Integer.parseInt(retorno.getInfInut().getNNFFin()));
                // A receipt time that cannot be parsed falls back to the current time.
                try
                {
                    inut.setData_recebimento(dateFormat.parse(retorno.getInfInut().getDhRecbto()));
                }
                catch (Exception e)
                {
                    inut.setData_recebimento(new Date());
                }

                inut.setProtocolo(retorno.getInfInut().getNProt());

                // Criar xml de distribuicao
                InutilizacaoUtil.criaProcInutilizacao(SessaoController.configNFCE, inutNFe, retorno);
                checarPastaInutlizadas();
                // The file holds the serialized reply, named by series and the typed range, for
                // example INUTILIZACAO_1_10_a_12.xml.
                String xml = XmlNfeUtil.objectToXml(retorno);
                Files.write(Paths.get("C:\\Chef\\NFCe\\Inutilizadas\\INUTILIZACAO_" + retorno.getInfInut().getSerie() + "_" + notaIncio + "_a_" + notaFim + ".xml"),
                        xml.getBytes(),
                        StandardOpenOption.CREATE);
                
                // If saving the row fails, the method still returns true, because the service
                // already accepted the range. The record is written to the log as JSON so it can
                // be re-entered.
                try
                {
                    Notas_inutilizadas ni = montarObjectoInutilizacao(inut, justificativa, retorno, notaIncio, notaFim);
                    SessaoController.defaultDao.notasInutilizadasService.insert(ni);
                }
                catch (Exception e)
                {
                    LogUtils.error(e);
                    System.err.println("Erro ao salvar a nota inutilizada");
                    
                    Notas_inutilizadas ni = montarObjectoInutilizacao(inut, justificativa, retorno, notaIncio, notaFim);
                    LogUtils.error("Dados da Inutilizacao que não foram Salvos!\n" + new Gson().toJson(ni));
                }
                return true;
            }
            else
            {
                JOptionPane.showMessageDialog(null, retorno.getInfInut().getCStat() + ": " + retorno.getInfInut().getXMotivo());
                return false;
            }
        }
        catch (NfeException ex)
        {
            JOptionPane.showMessageDialog(null, ex.getMessage());
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        catch (IOException ex)
        {
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Builds the row to store from the session configuration's environment and UF, the typed range
     * and justification, and the reply's series and protocol. Status is fixed at "102" and the
     * receipt date is now. Non-numeric range values throw NumberFormatException.
     */
    private static Notas_inutilizadas montarObjectoInutilizacao(Notas_inutilizadas inut, String justificativa, TRetInutNFe retorno, String notaIncio, String notaFim) throws NumberFormatException
    {
        Notas_inutilizadas ni = new Notas_inutilizadas();
        ni.setId_empresa(SessaoController.empresaLogada.getId_empresa());
        ni.setAno(inut.getAno());
        ni.setAmbiente(Integer.parseInt(SessaoController.configNFCE.getAmbiente().getCodigo()));
        ni.setStatus("102");
        ni.setMotivo(justificativa);
        ni.setEstado(SessaoController.configNFCE.getEstado().getCodigoUF());
        ni.setCnpj(inut.getCnpj());
        ni.setModelo("65");
        ni.setSerie(retorno.getInfInut().getSerie());
        ni.setNota_inicial(Integer.parseInt(notaIncio));
        ni.setNota_final(Integer.parseInt(notaFim));
        ni.setSerie(retorno.getInfInut().getSerie());
        ni.setData_recebimento(new Date());
        ni.setProtocolo(retorno.getInfInut().getNProt());
        return ni;
    }

    /**
     * Builds "ID" + cUF(2) + year(2) + CNPJ(14) + "65" + serie(3) + first number(9) + last
     * number(9), 43 characters in all, and returns that string. The group fields are cut back out
     * of it by position, and Integer.valueOf strips the padding, so "000000123" becomes "123". A
     * CNPJ that is not 14 digits shifts every later field.
     */
    public static String criarIDInutilizacao(String motivo, String numeroInicial, String numeroFinal) throws NfeException
    {
        TInutNFe inutNFe = new TInutNFe();
        inutNFe.setVersao("4.00");
        InfInut infInut = new InfInut();

        String serieTamanhoMaximo = OUtils.completaComZerosEsquerda(SessaoController.parametroNFCE.getSerie().toString(), 3);
        String numeroInicialTamanhoMaximo = OUtils.completaComZerosEsquerda(numeroInicial, 9);
        String numeroFinalTamanhoMaximo = OUtils.completaComZerosEsquerda(numeroFinal, 9);

        infInut.setId("ID"
                + SessaoController.parametroNFCE.getEstado().getCodigoUF()
                + getAno()
                + SessaoController.empresaLogada.getCnpj().replace(".", "").replace("/", "").replace("-", "").trim()
                + "65" + serieTamanhoMaximo + numeroInicialTamanhoMaximo + numeroFinalTamanhoMaximo);

        infInut.setTpAmb(SessaoController.parametroNFCE.getAmbiente().getCodigo());
        infInut.setXServ("INUTILIZAR");

        infInut.setCUF(infInut.getId().substring(2, 4));
        infInut.setAno(infInut.getId().substring(4, 6));
        infInut.setCNPJ(infInut.getId().substring(6, 20));
        infInut.setMod("65");
        infInut.setSerie(Integer.valueOf(infInut.getId().substring(22, 25)).toString());
        infInut.setNNFIni(Integer.valueOf(infInut.getId().substring(25, 34)).toString());
        infInut.setNNFFin(Integer.valueOf(infInut.getId().substring(34, 43)).toString());
        infInut.setXJust(motivo);

        inutNFe.setInfInut(infInut);

        return "ID"
                + SessaoController.parametroNFCE.getEstado().getCodigoUF()
                + getAno()
                + SessaoController.empresaLogada.getCnpj().replace(".", "").replace("/", "").replace("-", "").trim()
                + "65" + serieTamanhoMaximo + numeroInicialTamanhoMaximo + numeroFinalTamanhoMaximo;
    }

    /**
     * Returns the last two digits of the current year as text, taken from the four-digit year.
     */
    public static String getAno()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String ano = cal.get(Calendar.YEAR) + "";
        return ano.substring(2, 4);
    }

    /**
     * Weights the digits from the right with 2 through 9 and starts again at 2 after 9. A
     * remainder of 0 or 1 gives 0, otherwise the result is 11 minus the remainder. For "123": 3×2
     * + 2×3 + 1×4 = 16, 16 mod 11 = 5, result 6. Characters are not checked and count as their
     * code minus 48.
     */
    public static int modulo11(String chave)
    {
        int total = 0;
        int peso = 2;
        for (int i = 0; i < chave.length(); i++)
        {
            total += (chave.charAt((chave.length() - 1) - i) - 48) * peso;
            peso++;
            if (peso == 10)
            {
                peso = 2;
            }
        }
        int resto = total % 11;

        if (resto == 0 || resto == 1)
        {
            return 0;
        }
        else
        {
            return 11 - resto;
        }
    }

    /**
     * Left-pads the trimmed input with ch up to width and keeps only the first width characters
     * when it is longer. For example ("42", 5, '0') gives "00042" and ("123456", 4, '0') gives
     * "1234".
     */
    private static String lpadTo(String input, int width, char ch)
    {
        String strPad = "";
        StringBuffer sb = new StringBuffer(input.trim());
        while (sb.length() < width)
        {
            sb.insert(0, ch);
        }
        strPad = sb.toString();
        if (strPad.length() > width)
        {
            strPad = strPad.substring(0, width);
        }
        return strPad;
    }

    /**
     * Goes up to the root thread group and lists every thread, printing each name, and returns the
     * first thread with that exact name or null. The array starts at twice the live count and
     * doubles while enumerate fills it completely, because a full array may mean some threads were
     * left out.
     */
    static Thread getThreadByName(String name)
    {
        // Find the root thread group
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup parentThreadGroup;
        while ((parentThreadGroup = threadGroup.getParent()) != null)
        {
            threadGroup = parentThreadGroup;
        }

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        int nAllocated = threadMXBean.getThreadCount();
        int n = 0;
        Thread[] threads;
        do
        {
            nAllocated *= 2;
            threads = new Thread[nAllocated];
            n = threadGroup.enumerate(threads, true);

        }
        while (n == nAllocated);

        threads = Arrays.copyOf(threads, n);

        for (Thread thread : threads)
        {
            System.out.println(thread.getName());
            if (thread.getName().equals(name))
            {
                return thread;
            }
        }

        return null;
    }

    /**
     * LIST_DET_QUATRO adds to this list, and TOTAL_CINCO reads it and then empties it. EmitirNFCe
     * also empties it before building items.
     */
    static private List<ICMS> icmsProdutos = new ArrayList<>(); // USO PARA CALCULAR O TOTAL DA NOTA, VALOR POR VALOR

    /**
     * LIST_DET_QUATRO empties and refills this list. TOTAL_CINCO and NotaToSistema read it, so it
     * holds the last note built until the next rebuild. cofinsProdutos below follows the same
     * rule.
     */
    static private List<PIS> pisProdutos = new ArrayList<>(); // USO PARA CALCULAR O TOTAL DA NOTA, VALOR POR VALOR

    static private List<COFINS> cofinsProdutos = new ArrayList<>(); // USO PARA CALCULAR O TOTAL DA NOTA, VALOR POR VALOR

    /**
     * Returns the service's status reply for the stored key, or null when the library throws. The
     * error is only logged.
     */
    public static TRetConsSitNFe consultarNota(Nota_saida ns)
    {
        TRetConsSitNFe retorno = null;
        try
        {
            retorno = Nfe.consultaXml(SessaoController.configNFCE, ns.getChave_acesso(), DocumentoEnum.NFCE);
        }
        catch (NfeException ex)
        {
            Logger.getLogger(NFCEUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retorno;
    }

}
