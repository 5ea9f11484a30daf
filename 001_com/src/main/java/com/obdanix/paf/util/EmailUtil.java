/*
 * Builds the HTML body of the cash-close e-mail and sends HTML mail over SMTP. The account is
 * given once to the constructor and reused by every send. totalizaCaixa reads a map of totals
 * keyed by fixed names from TotalizadorCaixaService. Money rows go through linha, which formats
 * numeric text as currency. Ready-made HTML blocks go through secao, which drops empty ones. A
 * missing key never fails; it only prints an empty cell or leaves out a section. sendMail takes
 * the finished text and any subject and sends one message to every recipient.
 */
package com.obdanix.paf.util;

import com.obdanix.ECF.model.Caixa;
import com.obdanix.pojo.EmailPojo;
import com.obdanix.service.TotalizadorCaixaService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Envio de e-mails por SMTP com a conta da empresa (host, porta, e-mail e senha do cadastro da
 * empresa) e montagem do e-mail de encerramento do caixa.
 */
public class EmailUtil {

    private final String host;
    private final String porta;
    private final String remetente;
    /**
     * A null or empty password turns SMTP authentication off in sendMail.
     */
    private final String senha;

    public EmailUtil(String host, String porta, String remetente, String senha) {
        this.host = host;
        this.porta = porta;
        this.remetente = remetente;
        this.senha = senha;
    }

    /**
     * Corpo HTML do e-mail de fechamento do caixa, com os totais de TotalizadorCaixaService.
     */
    public String totalizaCaixa(Caixa caixa) {
        // The map is untyped, and every value is read through valor, so a key the service does not
        // fill shows as an empty cell.
        Map r = new TotalizadorCaixaService(caixa).getFechamentoCaixaEmail();
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body style='font-family:Arial,sans-serif;font-size:13px'>");
        sb.append("<h2>").append(valor(r, "empresa")).append("</h2>");
        sb.append("<h3>Fechamento do caixa do dia ").append(valor(r, "dia")).append("</h3>");

        sb.append("<h4>Movimento do caixa</h4><table style='width:100%'>");
        linha(sb, "Total faturado", r, "totalfaturado");
        linha(sb, "Abertura", r, "abertura");
        linha(sb, "Vendas", r, "vendas");
        linha(sb, "Notinhas recebidas", r, "notinhasrecebidas");
        linha(sb, "Crédito de clientes", r, "creditoclientes");
        linha(sb, "Suprimentos", r, "suprimentos");
        linha(sb, "Sangrias", r, "sangrias");
        linha(sb, "Pagamento a fornecedores", r, "pagamentofornecedores");
        linha(sb, "Vales de funcionários", r, "valesfuncionarios");
        linha(sb, "Total em caixa", r, "totalemcaixa");
        sb.append("</table>");

        sb.append("<h4>Vendas</h4><table style='width:100%'>");
        linha(sb, "Taxa de serviço", r, "taxaservico");
        linha(sb, "Taxa de entrega", r, "taxaentrega");
        linha(sb, "Couvert", r, "couvert");
        linha(sb, "Acréscimos", r, "acrescimos");
        linha(sb, "Descontos", r, "descontos");
        linha(sb, "Estornos", r, "estornos");
        linha(sb, "Cancelamentos", r, "cancelamentos");
        sb.append("</table>");

        // These values are inserted into the page as they come, as HTML, and a section whose value
        // is empty or missing is left out entirely.
        secao(sb, "Encerramento", r, "encerramento");
        secao(sb, "Moedas", r, "moedas");
        secao(sb, "Origens", r, "origens");
        secao(sb, "10 produtos mais vendidos", r, "top10produtos");
        secao(sb, "10 grupos mais vendidos", r, "top10grupos");
        secao(sb, "10 subgrupos mais vendidos", r, "top10subgrupos");
        secao(sb, "Sangrias", r, "ListSangrias");
        secao(sb, "Pagamentos", r, "ListPagamentos");
        secao(sb, "Vales", r, "ListVales");

        sb.append("<h4>Acumulado do mês</h4><table style='width:100%'>");
        linha(sb, "Faturamento", r, "faturamentomes");
        linha(sb, "Produtos", r, "produtomes");
        linha(sb, "Taxa de serviço", r, "taxaservicomes");
        linha(sb, "Couvert", r, "couvertmes");
        linha(sb, "Entregas", r, "entregames");
        linha(sb, "Descontos", r, "descontomes");
        linha(sb, "Acréscimos", r, "acrescimomes");
        linha(sb, "Adiantamentos", r, "adiantamentomes");
        sb.append("</table>");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Envia o conteúdo (HTML) a todos os destinatários de uma vez.
     */
    public void sendMail(List<EmailPojo> destinatarios, String assunto, String conteudo) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", porta);
        // Authentication is on only when a password exists, so an account without a password sends
        // without logging in.
        props.put("mail.smtp.auth", String.valueOf(senha != null && !senha.isEmpty()));
        // STARTTLS is always requested, whatever the port.
        props.put("mail.smtp.starttls.enable", "true");
        // The authenticator gives the sender address and password as the login whenever the
        // session asks for credentials.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(remetente, senha);
            }
        });
        MimeMessage mensagem = new MimeMessage(session);
        mensagem.setFrom(new InternetAddress(remetente));
        // All recipients go in TO on a single message, so each sees the others' addresses.
        for (EmailPojo destinatario : destinatarios) {
            mensagem.addRecipient(Message.RecipientType.TO, new InternetAddress(destinatario.getEmail()));
        }
        mensagem.setSubject(assunto, "UTF-8");
        // Sets the body as UTF-8 HTML, so accents in labels and values display correctly.
        mensagem.setContent(conteudo, "text/html; charset=UTF-8");
        // Any SMTP or address error reaches the caller as a MessagingException; nothing is caught
        // here.
        Transport.send(mensagem);
    }

    private static String valor(Map r, String chave) {
        Object v = r.get(chave);
        // A missing key or a null value gives "" instead of the text "null".
        return v == null ? "" : v.toString();
    }

    private static void linha(StringBuilder sb, String rotulo, Map r, String chave) {
        String v = valor(r, chave);
        // For example, "1234.5" parses and is printed through OUtils.formataParaMoeda, while "" or
        // "abc" throws and is printed unchanged.
        try {
            v = OUtils.formataParaMoeda(new BigDecimal(v));
        } catch (NumberFormatException e) {
            // texto que não é valor fica como veio
        }
        sb.append("<tr><td align='left'>").append(rotulo).append("</td><td align='right'>").append(v).append("</td></tr>");
    }

    private static void secao(StringBuilder sb, String titulo, Map r, String chave) {
        // Only non-empty text adds the heading, so sections with no data leave no title behind.
        String html = valor(r, chave);
        if (!html.isEmpty()) {
            sb.append("<h4>").append(titulo).append("</h4>").append(html);
        }
    }

}
