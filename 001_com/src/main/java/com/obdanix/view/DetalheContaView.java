/*
 * Fills a read-only account-detail screen for one order, using the labels, tables and `pedido`
 * held by the controller it is given. The constructor runs `init`, which writes the order header
 * into labels, and then `startTables`, which loads the order's items and payments and binds them
 * to two tables. Because both steps read `detalheContaController.pedido` and the static
 * `DetalheContaController.mesa`, both must be set before construction. The cell factories look up
 * attendant, client and payment-method names through `SessaoController.defaultDao` services.
 * `getTransferenciaInfo` turns an item's transfer flags into the text of one column.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Cliente;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.controller.DetalheContaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.DataUtil;
import com.obdanix.paf.util.OUtils;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;

public class DetalheContaView {
    /**
     * The screen's controller: this class reads its `pedido` and writes its labels, lists and
     * table columns. It is assigned only in the constructor.
     */
    public DetalheContaController detalheContaController;

    /**
     * The order of the two calls only matters in that both fill the controller from the same
     * `pedido`. `init` does not depend on `startTables`, so either could be rerun alone to refresh
     * its part.
     */
    public DetalheContaView(DetalheContaController dConta) {
        this.detalheContaController = dConta;
        init();
        startTables();
    }

    public void init(){
        // Both the title label and the account label show the table number taken from the static
        // `mesa`, not from the order.
        detalheContaController.lblTituloConta.setText(DetalheContaController.mesa.getNumero_mesa().toString());
        detalheContaController.lblConta.setText(DetalheContaController.mesa.getNumero_mesa().toString());
        detalheContaController.lblAbertura.setText(DataUtil.toDateYYYYMMDDHHMMSS(detalheContaController.pedido.getDt_abertura()));
        detalheContaController.lblFechamento.setText(DataUtil.toDateYYYYMMDDHHMMSS(detalheContaController.pedido.getDt_fechamento()));
        
System.out.println("detalheContaController.pedido.getId_cliente() "+detalheContaController.pedido.getId_cliente()) ;

        
        // The client name needs a database lookup by the order's `id_cliente`; the result of
        // `getByID` is dereferenced directly for `getNome`.
        detalheContaController.lblCliente.setText(SessaoController.defaultDao.clienteService.getByID(detalheContaController.pedido.getId_cliente(), new Cliente()).getNome());
        detalheContaController.lblTotal.setText(OUtils.formataParaMoeda(detalheContaController.pedido.getTotal_pedido()));
        detalheContaController.lblCouvert.setText(OUtils.formataParaMoeda(detalheContaController.pedido.getCouvert()));
        // The service rate is printed as the raw stored number plus a percent sign (10 shows as
        // "10 %"), while the other money fields go through `formataParaMoeda`.
        detalheContaController.lblTaxaServico.setText(detalheContaController.pedido.getTaxa_servico()+" %");
        detalheContaController.lblTaxaEntrega.setText(OUtils.formataParaMoeda(detalheContaController.pedido.getTaxa_entrega()));
        detalheContaController.lblDesconto.setText(OUtils.formataParaMoeda(detalheContaController.pedido.getDesconto()));
        detalheContaController.lblAcrescimo.setText(OUtils.formataParaMoeda(detalheContaController.pedido.getAcrescimo()));
        detalheContaController.lblRecebido.setText(OUtils.formataParaMoeda(detalheContaController.pedido.getValor_recebido()));
        detalheContaController.lblSituacao.setText(detalheContaController.pedido.getSitucao());
    }    
    
    public void startTables() {
        //Tabela de movimentação
        detalheContaController.itens = FXCollections.observableArrayList();
        // A fresh observable list replaces any earlier one, so the table is rebound below rather
        // than reusing an older binding.
        detalheContaController.itens.clear();
        // The items come from `pedidoDao` by order id; an order without items leaves the table
        // empty.
        detalheContaController.itens.addAll(SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(detalheContaController.pedido.getId_pedido()));
        this.detalheContaController.tblMovimentacao.setItems(detalheContaController.itens);

        // Each factory builds a new `SimpleStringProperty` from the current item values, so cells
        // are snapshots. A later change to a `Pedido_item` shows only after the table refreshes
        // its cells.
        detalheContaController.colQntde.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getQuantidade().toString()));
        detalheContaController.colSituacao.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSituacao()));
        detalheContaController.colProduto.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getProduto()));
        detalheContaController.colHora.setCellValueFactory(cellData -> new SimpleStringProperty(DataUtil.toDateYYYYMMDDHHMMSS(cellData.getValue().getDt_pedido())));
        // The attendant name is fetched by `id_usuario` each time a cell in this column is
        // rendered, so scrolling can repeat the same user lookup.
        detalheContaController.colAtendente.setCellValueFactory(cellData -> new SimpleStringProperty(SessaoController.defaultDao.usuarioService.getByID(cellData.getValue().getId_usuario(), new Usuario()).getNome()));
        detalheContaController.colPreco.setCellValueFactory(cellData -> new SimpleStringProperty(OUtils.formataParaMoeda(cellData.getValue().getPreco())));
        detalheContaController.colTotal.setCellValueFactory(cellData -> new SimpleStringProperty(OUtils.formataParaMoeda(cellData.getValue().getTotal())));
        // The transfer column text comes from `getTransferenciaInfo`, which returns an empty
        // string for items that were not transferred.
        detalheContaController.colTransferido.setCellValueFactory(cellData -> new SimpleStringProperty(getTransferenciaInfo(cellData.getValue())));
        detalheContaController.colRecado.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getMensagem()));

        //Tabela de recebimentos
        detalheContaController.recebimentos = FXCollections.observableArrayList();
        detalheContaController.recebimentos.clear();
        // The payments list holds every `pedido_recebimento` row whose `id_pedido` equals this
        // order's id.
        detalheContaController.recebimentos.addAll(SessaoController.defaultDao.pedidoRecebimentoService.customSelect( "Select * from pedido_recebimento where id_pedido = " + detalheContaController.pedido.getId_pedido(), new Pedido_recebimento()));
        detalheContaController.tblRecebimentos.setItems(detalheContaController.recebimentos);
        
        detalheContaController.colRecebimentoHora.setCellValueFactory(cellData -> new SimpleStringProperty( DataUtil.toDateYYYYMMDDHHMMSS(cellData.getValue().getDt_recebimento())));
        detalheContaController.colRecebimentoValor.setCellValueFactory(cellData -> new SimpleStringProperty( OUtils.formataParaMoeda(cellData.getValue().getValor_recebido())));
        detalheContaController.colRecebimentoNome.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getNome_cliente()));
        // The payment-method description is looked up by `id_forma_quitacao` for every rendered
        // cell, in the same way as the attendant column.
        detalheContaController.colRecebimentoForma.setCellValueFactory(cellData -> new SimpleStringProperty(SessaoController.defaultDao.formasQuitacaoService.getByID(cellData.getValue().getId_forma_quitacao(), new Forma_quitacao()).getDescricao()));
        detalheContaController.colStatus.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getStatus()));
    }

    /**
     * Gives text only when `transferido` is non-null and true. If `situacao` is "Transferido", the
     * item left this account: destination 12 gives "Transferido para a conta 12". If it is
     * "Registrado", the item arrived, and origin 5 gives "Veio da conta 5". Every other
     * combination, including a null flag, yields "".
     */
    public  String getTransferenciaInfo(Pedido_item pi){
        if (pi.getTransferido()!= null)
            if (pi.getTransferido())
                if (pi.getSituacao().equals("Transferido"))
                    return  "Transferido para a conta "+pi.getTransferencia_destino();
                else if (pi.getSituacao().equals("Registrado"))
                    return  "Veio da conta "+ pi.getTransferencia_origem();
                else
                    return "";
            else
                return "";
        else
            return "";
    }
}
