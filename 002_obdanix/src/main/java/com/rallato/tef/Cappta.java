/*
 * Implements TEF over a ClienteCappta client. Every public operation first calls Autenticacao
 * unless an earlier call succeeded, then hands the client's Resposta to retorno, which maps the
 * busy code to RetornoPendente, any other non-approved code to RetornoRecusado and approval to a
 * RetornoAprovado holding the receipts chosen by TipoVia. dadosPinPad instead returns a plain
 * String that is either the cleaned data or an error message, so callers must tell them apart by
 * content.
 */
package com.rallato.tef;

import br.com.cappta.gpplus.ClienteCappta;
import br.com.cappta.gpplus.ClienteCappta.Resposta;
import br.com.cappta.gpplus.ClienteCappta.Transacao;

import com.rallato.cappta.RetornoAprovado;
import com.rallato.cappta.RetornoPendente;
import com.rallato.cappta.RetornoRecusado;
import com.rallato.cappta.services.enums.TipoInformacao;
import com.rallato.cappta.services.enums.TipoVia;

import java.math.BigDecimal;

/**
 * TEF pelo Cappta (cliente Cappta Checkout e seu pinpad). Cada operação autentica o PDV antes, se
 * ainda não estiver autenticado. Crédito é sempre à vista (1 parcela).
 */
public class Cappta implements TEF {

    /**
     * Fixed per instance; pdv is kept as text and parsed again on every authentication attempt.
     */
    private final String cnpj;
    private final String pdv;
    private final String chave;
    private final ClienteCappta cliente = new ClienteCappta();
    /**
     * Written only by Autenticacao: once true, operations skip authentication until a later
     * explicit Autenticacao call fails.
     */
    private boolean autenticado;

    public Cappta(String cnpj, String pdv, String chave) {
        this.cnpj = cnpj;
        this.pdv = pdv;
        this.chave = chave;
    }

    @Override
    public boolean Autenticacao() {
        int numeroPdv;
        try {
            // A null or non-numeric pdv fails without contacting the client; " 03 " is trimmed and
            // parsed to 3.
            numeroPdv = Integer.parseInt(pdv.trim());
        } catch (NumberFormatException | NullPointerException e) {
            autenticado = false;
            return false;
        }
        autenticado = cliente.autenticarPdv(cnpj, numeroPdv, chave) == ClienteCappta.APROVADO;
        return autenticado;
    }

    @Override
    public RetornoTEF pagarCredito(BigDecimal valor) {
        // Short-circuit: Autenticacao runs only when not yet authenticated, and if it fails the
        // fixed not-authenticated refusal is returned.
        if (!autenticado && !Autenticacao()) {
            return naoAutenticado();
        }
        // The 1 is the installment count passed to the client.
        return retorno(cliente.pagamentoCredito(valor, 1), TipoVia.TIPO_VIA_TODAS);
    }

    @Override
    public RetornoTEF pagarDebito(BigDecimal valor) {
        if (!autenticado && !Autenticacao()) {
            return naoAutenticado();
        }
        return retorno(cliente.pagamentoDebito(valor), TipoVia.TIPO_VIA_TODAS);
    }

    @Override
    public RetornoTEF cancelarPagamento(String senhaAdministrativa, String numeroControle) {
        if (!autenticado && !Autenticacao()) {
            return naoAutenticado();
        }
        return retorno(cliente.cancelamento(senhaAdministrativa, numeroControle), TipoVia.TIPO_VIA_TODAS);
    }

    @Override
    public RetornoTEF reimprimirTEF(String numeroControle, TipoVia tipoVia) {
        if (!autenticado && !Autenticacao()) {
            return naoAutenticado();
        }
        // Reprint passes the caller's TipoVia, so only that via's receipts are copied; payments
        // and cancellations always copy every via.
        return retorno(cliente.reimpressao(numeroControle), tipoVia);
    }

    /**
     * CPF: 11 dígitos com dígitos verificadores válidos (devolve só os dígitos). TELEFONE: DDD +
     * número, 10 ou 11 dígitos (devolve "(31)3333-4444" ou "(31)99999-4444").
     */
    @Override
    public String dadosPinPad(TipoInformacao tipoInformacao) {
        if (!autenticado && !Autenticacao()) {
            return "PDV não autenticado no Cappta.";
        }
        String digitado = cliente.solicitarInformacaoPinpad(tipoInformacao.getMensagem());
        // A null reply from the client is reported as cancelled at the pinpad.
        if (digitado == null) {
            return "Operação cancelada pelo pinpad.";
        }
        // Non-digits are stripped first, so "(31) 3333-4444" becomes 3133334444, ten digits,
        // before the checks below.
        String d = digitado.replaceAll("\\D", "");
        switch (tipoInformacao) {
            case CPF:
                return cpfValido(d) ? d : "CPF inválido!";
            default:
                // Ten digits split as two-digit DDD, four and four; eleven digits as DDD, five and
                // four; any other length is rejected.
                if (d.length() == 10) {
                    return "(" + d.substring(0, 2) + ")" + d.substring(2, 6) + "-" + d.substring(6);
                }
                if (d.length() == 11) {
                    return "(" + d.substring(0, 2) + ")" + d.substring(2, 7) + "-" + d.substring(7);
                }
                return "Telefone inválido!";
        }
    }

    private RetornoTEF retorno(Resposta r, TipoVia tipoVia) {
        // Any code other than busy or approved becomes a plain refusal carrying r.motivo.
        if (r.codigo == ClienteCappta.OCUPADO) {
            return new RetornoPendente(r.motivo);
        }
        if (r.codigo != ClienteCappta.APROVADO) {
            return new RetornoRecusado(r.motivo);
        }
        Transacao t = r.transacao;
        RetornoAprovado ra = new RetornoAprovado();
        // TIPO_VIA_TODAS passes both checks; TIPO_VIA_LOJA skips the customer and reduced receipts
        // and TIPO_VIA_CLIENTE skips the store receipt, leaving those fields null.
        if (tipoVia != TipoVia.TIPO_VIA_LOJA) {
            ra.setComprovanteClienteCompleto(t.getComprovanteCliente());
            ra.setComprovanteReduzido(t.getComprovanteReduzido());
        }
        if (tipoVia != TipoVia.TIPO_VIA_CLIENTE) {
            ra.setComprovanteLojaCompleto(t.getComprovanteLoja());
        }
        // Transaction details are copied for every via.
        ra.setAdiquirente(t.adquirente);
        ra.setBandeira(t.bandeira);
        ra.setIdBandeiraCartao(t.idBandeira);
        ra.setNsu(t.nsu);
        ra.setNsuTEF(t.nsuTef);
        ra.setNumAutorizacao(t.autorizacao);
        ra.setNumeroCartao(t.cartaoMascarado);
        ra.setNumeroControle(t.numeroControle);
        ra.setDataAutorizacao(t.dataHora);
        return ra;
    }

    private static RetornoRecusado naoAutenticado() {
        return new RetornoRecusado("PDV não autenticado no Cappta. Verifique CNPJ, PDV e chave do TEF.");
    }

    private static boolean cpfValido(String cpf) {
        // Rejects anything but exactly 11 digits, and strings of one repeated digit such as
        // 11111111111, which would otherwise pass the check-digit test below.
        if (!cpf.matches("\\d{11}") || cpf.chars().distinct().count() == 1) {
            return false;
        }
        // n = 9 checks the tenth digit with weights 10 down to 2 over the first nine digits; n =
        // 10 checks the eleventh with weights 11 down to 2 over the first ten.
        for (int n = 9; n <= 10; n++) {
            int soma = 0;
            for (int i = 0; i < n; i++) {
                soma += (cpf.charAt(i) - '0') * (n + 1 - i);
            }
            // Worked number: a sum of 295 gives 2950 % 11 = 2, so the digit must be 2; a remainder
            // of 10 becomes 0 through the final % 10.
            int dv = (soma * 10) % 11 % 10;
            if (cpf.charAt(n) - '0' != dv) {
                return false;
            }
        }
        return true;
    }
}
