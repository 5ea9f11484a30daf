/*
 * A JavaFX dialog that changes or removes the service-fee percentage on the static pedido, then
 * refreshes fechamentoContaController. initialize loads the order's items to show the product
 * subtotal, the fee from calculaValorTaxaProdutos and the stored total. A percentage entered
 * through abreDialogoTaxa is written onto pedido at once, and a new total of subtotal plus fee is
 * previewed. confirmar recomputes the fee of every item at that percentage, audits a change and
 * saves the items, the order and the table. removerTaxa sets the fee to zero on the order and on
 * every item. Both static fields must be set before the FXML is loaded.
 */
package com.obdanix.controller.external;

import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.controller.FechamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

public class CaixaTaxaServicoController implements Initializable {

    public static FechamentoContaController fechamentoContaController;
    public static Pedido pedido;

    @FXML
    private TextField iptSubtotal;
    @FXML
    private TextField iptTaxaProcentagem;
    @FXML
    private TextField iptTaxaValor;
    @FXML
    private TextField iptTotal;
    @FXML
    private AnchorPane cena;

    /**
     * Used for two things: it starts as the percentage, and after abreDialogoTaxa it holds the
     * money fee.
     */
    private BigDecimal novaTaxa = new BigDecimal(BigInteger.ZERO);
    /**
     * The percentage that confirmar writes onto the order and its items.
     */
    private BigDecimal tax = new BigDecimal(BigInteger.ZERO);
    /**
     * The percentage when the dialog opened, which confirmar compares against to decide whether to
     * audit.
     */
    private BigDecimal taxaAnterior;
    /**
     * The fee amount when the dialog opened. removerTaxa subtracts it from the order total.
     */
    private BigDecimal valorTaxa = new BigDecimal(BigInteger.ZERO);
    private BigDecimal totalProdutos = new BigDecimal(BigInteger.ZERO);
    private BigDecimal totalPedido = new BigDecimal(BigInteger.ZERO);

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        novaTaxa = pedido.getTaxa_servico();
        // confirming without a new percentage keeps the current one
        tax = taxaAnterior = pedido.getTaxa_servico();

        // The subtotal is the sum of every item's total, for example 30 + 20 = 50.
        List<Pedido_item> itens = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido);

        itens.stream().forEach((Pedido_item pi) -> {
            totalProdutos = totalProdutos.add(pi.getTotal());
        });

        valorTaxa = calculaValorTaxaProdutos(pedido);
        totalPedido = pedido.getTotal_pedido();
        iptSubtotal.setText(OUtils.formataParaMoeda(totalProdutos));
        // The dialog shows the percentage held on the order, not the fee amount.
        iptTaxaProcentagem.setText(novaTaxa + " %");
        iptTaxaValor.setText(OUtils.formataParaMoeda(valorTaxa));
        iptTotal.setText(OUtils.formataParaMoeda(totalPedido));
    }

    @FXML
    private void cancelar(ActionEvent event) {
        Modulo.fecharJanela(cena.getScene());
    }

    @FXML
    private void abreDialogoTaxa(MouseEvent event) {
        BigDecimal taxa = Mensagem.mensagemInformacaoNumber("Informe a nova taxa!", cena.getScene());
        // A null result from the dialog leaves everything unchanged.
        if (taxa != null) {
            novaTaxa = taxa;
            iptTaxaProcentagem.setText(novaTaxa + "%");
            pedido.setTaxa_servico(novaTaxa);
            // The preview total is only subtotal plus fee: 50 at 10% on items that carry the fee
            // gives a fee of 5 and a total of 55.
            novaTaxa = calculaValorTaxaProdutos(pedido);
            iptTaxaValor.setText(OUtils.formataParaMoeda(novaTaxa));
            totalPedido = totalProdutos.add(novaTaxa);
            iptTotal.setText(OUtils.formataParaMoeda(totalPedido));

            tax = taxa;

        }
    }

    /**
     * Takes a fee amount instead of a percentage. The preview total becomes subtotal plus the
     * typed amount.
     */
    private void abreValorTaxa(MouseEvent event) {
        BigDecimal valor = Mensagem.mensagemInformacaoNumber("Informe o novo valor!", cena.getScene());

        if (valor != null) {
            valorTaxa = valor;
            novaTaxa = calculaValorTaxaProdutos(pedido);
            totalPedido = totalProdutos.add(valorTaxa);
            iptTaxaValor.setText(OUtils.formataParaMoeda(valorTaxa));
            iptTaxaProcentagem.setText(novaTaxa + "%");
            iptTotal.setText(OUtils.formataParaMoeda(totalPedido));

            tax = novaTaxa;
        }
    }

    @FXML
    private void confirmar(ActionEvent event) {
        // The previewed total is placed on the order. The table's value is later taken from the
        // order as reloaded from storage, not from this object.
        pedido.setTotal_pedido(totalPedido);
        // An audit row is written only when the percentage differs. compareTo treats 10 and 10.00
        // as equal.
        if (tax.compareTo(taxaAnterior) != 0) {
            Auditoria auditoria = new Auditoria();

            auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
            auditoria.setData(new Date());
            auditoria.setHora(new Date());
            auditoria.setDescricao("Alteração/Remoção de taxa de serviço do pedido " + pedido.getId_pedido() + "  da Mesa " + SessaoController.mesaCorrente.getNumero_mesa() + ". Percentual anterior " + taxaAnterior + "% para " + tax + "%.");
            auditoria.setAcao("Alteração/Remoção de taxa de serviço.");
            auditoria.setData_corrida(new Date());
            auditoria.setIp(SessaoController.ipMaquina);
            auditoria.setSession_id("Host: " + OUtils.getNamePC());
            SessaoController.defaultDao.auditoriaService.insert(auditoria);

        }
        pedido.setTaxa_servico(tax);
        List<Pedido_item> itns = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido);
        for (Pedido_item i : itns) {
            // Whether an item carries the fee is read again from its product on every confirm.
            if (SessaoController.defaultDao.produtoDao.isIncideTaxaServico(i.getId_produto())) {
                i.setIncide_taxa_servico(true);
            } else {
                i.setIncide_taxa_servico(false);
            }
            if (i.getIncide_taxa_servico()) {
                System.out.println("VALOR " + i.getTaxa_servico_valor());
                System.out.println("TAXA " + tax);
                // Each item's fee is its total × percentage / 100, cut down to two decimals. For
                // example 33.33 at 10% gives 3.33. The preview rounds half up, so 12.35 at 10%
                // shows 1.24 there but is stored as 1.23.
                i.setTaxa_servico_valor(i.getTotal().multiply(tax).divide(new BigDecimal(100), 2, RoundingMode.DOWN).setScale(2));
                System.out.println("SIADA " + i.getTaxa_servico_valor());

            } else {
                i.setTaxa_servico_valor(BigDecimal.ZERO);

            }
            SessaoController.defaultDao.pedidoItemService.merge(i);
        }
        // A table is loaded only for orders that belong to one.
        Mesa mesa = pedido.getId_mesa() != null ? SessaoController.defaultDao.mesaService.getByID(pedido.getId_mesa(), new Mesa()) : null;
        if (pedido.getId_mesa() != null) {

            // For table orders the order is saved before preProcessarValoresConta receives it, and
            // it is saved again afterwards.
            SessaoController.defaultDao.pedidoService.mergenoreturn(pedido);
            SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(mesa, pedido);
        }

        SessaoController.defaultDao.pedidoService.merge(pedido);

        // The order is reloaded so that the table's value matches the total that was stored.
        Pedido pp = SessaoController.defaultDao.pedidoService.getByID(pedido.getId_pedido(), new Pedido());
        System.out.println("TOTAL DO PEDIDO " + pp.getTotal_pedido());
        if (mesa != null) {
            mesa.setValor_total(pp.getTotal_pedido());
            SessaoController.defaultDao.mesaService.merge(mesa);
        }
        fechamentoContaController.init();

        Modulo.fecharJanela(iptSubtotal.getScene());

    }

    @FXML
    private void removerTaxa(ActionEvent event) {
        // The audit row is written every time, even when the fee is already zero.
        Auditoria auditoria = new Auditoria();

        auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
        auditoria.setData(new Date());
        auditoria.setHora(new Date());
        auditoria.setDescricao("Remoção de taxa de serviço do pedido " + pedido.getId_pedido() + "  da Mesa " + SessaoController.mesaCorrente.getNumero_mesa());
        auditoria.setAcao("Remoção de taxa de serviço.");
        auditoria.setData_corrida(new Date());
        auditoria.setIp(SessaoController.ipMaquina);
        auditoria.setSession_id("Host: " + OUtils.getNamePC());
        SessaoController.defaultDao.auditoriaService.insert(auditoria);

        // The fee worked out when the dialog opened is taken off the total, so 55 with a fee of 5
        // becomes 50.
        pedido.setTotal_pedido(pedido.getTotal_pedido().subtract(valorTaxa));
        pedido.setTaxa_servico(BigDecimal.ZERO);

        SessaoController.defaultDao.pedidoService.merge(pedido);

        List<Pedido_item> itns = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido);
        for (Pedido_item i : itns) {
            i.setIncide_taxa_servico(false);
            i.setTaxa_servico_valor(BigDecimal.ZERO);
            SessaoController.defaultDao.pedidoItemService.merge(i);
        }
        // The table row is matched by the order's id_mesa and receives the new order total.
        SessaoController.defaultDao.mesaService.CustomMerge("update mesa set valor_total = " + pedido.getTotal_pedido() + " where id_mesa = " + pedido.getId_mesa());
        fechamentoContaController.init();

        Modulo.fecharJanela(iptSubtotal.getScene());
    }

    /**
     * Sums each item's total × the order's percentage / 100, rounded half up to two decimals. Only
     * items whose product is found and is marked to carry the fee are counted. Items and products
     * are loaded again on every call, and an order with no items gives zero.
     */
    private BigDecimal calculaValorTaxaProdutos(Pedido pedido) {
        BigDecimal retorno = BigDecimal.ZERO;
        List<Pedido_item> itns = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido);

        for (Pedido_item i : itns) {
            Produto p = SessaoController.defaultDao.produtoService.getByID(i.getId_produto(), new Produto());
            if (p.getId_produto() != null) {
                if (p.getIncide_taxa_servico()) {
                    retorno = retorno.add(i.getTotal().multiply(pedido.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
                }
            }
        }
        return retorno;
    }
}
