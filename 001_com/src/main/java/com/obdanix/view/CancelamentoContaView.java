/*
 * Loads the most recent account-closing receipt of the current cash register and shows its order,
 * table, items and payments in the controller's tables and labels. The constructor runs startData
 * first and calls startComponents only when that returns true. Otherwise it asks the controller to
 * exit. All loaded data is kept in public fields of the controller, which startComponents then
 * reads.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.controller.CancelamentoContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.OUtils;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;

public class CancelamentoContaView {

    private CancelamentoContaController contaController;

    public CancelamentoContaView(CancelamentoContaController cc) {
        this.contaController = cc;
       // Platform.runLater defers the exit to a later pass of the JavaFX application thread, so
       // the controller is not closed while this constructor is still running.
       if(startData())startComponents(); else Platform.runLater(() -> contaController.sair(new ActionEvent()));
    }
        
    public Boolean startData() {
        //Carrega a ultima Conta encerrada
        contaController.itens = FXCollections.observableArrayList();
        contaController.recebimentos = FXCollections.observableArrayList();
        // Returns a single row: the receipt with the highest id_caixa_item among those that close
        // an account, are not reversed and belong to the current cash register. For example, if
        // receipts 10 and 14 both qualify, 14 is used.
        Caixa_item ci = SessaoController.defaultDao.caixaItemService.getByIDCustomQuery(
                "select * from caixa_item"
                        + " where recebimento_encerramento_conta = 1 and tipo = 'Recebimento' and estornado = 0 "
                        + " and id_caixa = " + SessaoController.caixaCorrente.getId_caixa()
                        + " order by id_caixa_item desc limit 1",
                new Caixa_item()
        );

        // When no receipt qualifies, the alert is owned by the window holding
        // caixaConferidoController's btnVale. Returning false makes the constructor skip building
        // the components.
        if (ci==null) {
           Mensagem.mesagemAlerta("Não foi localizada nenhuma conta recebida!", CancelamentoContaController.caixaConferidoController.btnVale.getScene().getWindow());
           return false;
        }
        // The order has to be loaded before the table, items and payments, because each of those
        // queries uses its ids.
        contaController.pedidoEncerrado = SessaoController.defaultDao.pedidoService.getByID(ci.getId_pedido(), new Pedido());
        contaController.mesa = SessaoController.defaultDao.mesaService.getByID(contaController.pedidoEncerrado.getId_mesa(), new Mesa());

        String sql = "select * from pedido_item where id_pedido = " + contaController.pedidoEncerrado.getId_pedido();
        contaController.itens.addAll(SessaoController.defaultDao.pedidoItemService.customSelect(sql, new Pedido_item()));
        
        // Only payments whose status is 'Recebido' are listed; rows with any other status are left
        // out.
        contaController.recebimentos.addAll(SessaoController.defaultDao.pedidoRecebimentoService.customSelect(
                "select * from pedido_recebimento where id_pedido = " + contaController.pedidoEncerrado.getId_pedido()+" and status = 'Recebido'",
                new Pedido_recebimento()
        ));
        return true;
    }

    public void startComponents() {

        // The item columns read each Pedido_item row directly. Price and total are formatted as
        // currency.
        contaController.colProduto.setCellValueFactory((cellData) -> {
            return new SimpleStringProperty(cellData.getValue().getProduto());
        });
        contaController.colQnt.setCellValueFactory((cellData) -> {
            return new SimpleStringProperty(cellData.getValue().getQuantidade().toString());
        });
        contaController.colPreco.setCellValueFactory((cellData) -> {
            return new SimpleStringProperty(OUtils.formataParaMoeda(cellData.getValue().getPreco()));
        });
        contaController.colTotal.setCellValueFactory((cellData) -> {
            return new SimpleStringProperty(OUtils.formataParaMoeda(cellData.getValue().getTotal()));
        });
        contaController.tblItens.setItems(contaController.itens);
        // The payment-method description is looked up by id every time a cell value is computed,
        // rather than being cached with the row.
        contaController.colForma.setCellValueFactory((cellData) -> {
            return new SimpleStringProperty(SessaoController.defaultDao.formasQuitacaoService.getByID(cellData.getValue().getId_forma_quitacao(),new Forma_quitacao()).getDescricao());
        });
        contaController.colCliente.setCellValueFactory((cellData) -> {
            return new SimpleStringProperty(cellData.getValue().getNome_cliente());
        });
        contaController.colValor.setCellValueFactory((cellData) -> {
            return new SimpleStringProperty(OUtils.formataParaMoeda(cellData.getValue().getValor_recebido()));
        });
        contaController.colData.setCellValueFactory((cellData) -> {
            return new SimpleStringProperty(OUtils.formataDataTime(cellData.getValue().getDt_recebimento()));
        });
        contaController.tblRecebimentos.setItems(contaController.recebimentos);
        
        contaController.lblConta.setText(contaController.mesa.getNumero_mesa());

        // The client label is set from a single-value query on the order's id_cliente.
        contaController.lblCliente.setText(
                SessaoController.defaultDao.clienteService.CustomQueryString(
                        "select nome from cliente where id_cliente = " + contaController.pedidoEncerrado.getId_cliente())
        );

        // The summary labels come from the closed order: its total, its opening and closing times
        // and its situation.
        contaController.lblTotal.setText(OUtils.formataParaMoeda(contaController.pedidoEncerrado.getTotal_pedido()));
        contaController.lblAbertura.setText(OUtils.formataDataTime(contaController.pedidoEncerrado.getDt_abertura()));
        contaController.lblFechamento.setText(OUtils.formataDataTime(contaController.pedidoEncerrado.getDt_fechamento()));        
        contaController.lblSituacao.setText(contaController.pedidoEncerrado.getSitucao());

    }
    
}
