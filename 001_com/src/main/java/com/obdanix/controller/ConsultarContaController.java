/*
 * Shows a read-only account for the session's current table and order. initialize copies the table
 * and order from SessaoController, loads the order's items into itensData (which backs tblItens),
 * and then calls carregarColunas to bind the columns and fill the total labels. Escape closes the
 * window and F10 or the print button prints the account through the order DAO.
 * calcularTotalPedido, calcularTaxaServico and calcularTotalProdutos recompute totals from
 * itensData, and calcularTaxaServico also reads the session's current table and order.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;

import java.awt.print.PrinterException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;

public class ConsultarContaController implements Initializable {

    /**
     * Static and shared by every instance; each initialize overwrites both with the session's
     * current table and order, so they must be set in SessaoController before this window loads.
     */
    public static Mesa mesa;
    public static Pedido pedido;
    private List<Pedido_item> itens;
    /**
     * Filled once in initialize and never reloaded; it is both the table's model and the item
     * source for the calcular* methods.
     */
    final ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();

    @FXML
    private Label lblMesaComanda;

    @FXML
    private Label lblHoraAbertura;

    @FXML
    private Label colValorCouvert;

    @FXML
    private Label lblTotalProdutos;

    @FXML
    private Label lblPercentualTaxaServico;

    @FXML
    private Label lblTaxaServico;

    @FXML
    private Label lblTotalConta;

    @FXML
    private Label lblNumeroPessoas;

    @FXML
    private TableColumn<Pedido_item, String> colProduto;

    @FXML
    private TableColumn colPreco;

    @FXML
    private TableColumn colQuantidade;

    @FXML
    private TableColumn colTotal;

    @FXML
    private TableColumn colTaxa;

    @FXML
    private TableColumn<Pedido_item, String> colHora;

    @FXML
    private TableColumn<Pedido_item, String> colAtendente;

    @FXML
    private TableColumn<Pedido_item, String> colSituacao;

    @FXML
    private TableColumn colRecado;

    @FXML
    private TableView<Pedido_item> tblItens;

    @FXML
    private JFXButton btnSair;

    @FXML
    private JFXButton btnImprimir;

    @FXML
    private TableColumn<Pedido_item, String> colTransferido;

    @FXML
    private AnchorPane conteudo;

    @FXML
    private TableColumn<Pedido_item, String> colRespCanc;

    @FXML
    private TableColumn<Pedido_item, String> colCobraTaxa;

    @FXML
    private Label lblNome;
    @FXML
    private Label lblFone;

    /**
     * Initializes the controller class.
     */
    
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        mesa = SessaoController.mesaCorrente;
        pedido = SessaoController.pedidoCorrente;

        // Items are fetched here by order id, while the product total in carregarColunas and the
        // print path fetch them again with carregarItensDoPedido(pedido), so the table and those
        // figures come from separate queries.
        itens = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido());
        itensData.addAll(itens);

        // Must come after mesa and pedido are assigned, because carregarColunas reads both to fill
        // the header and total labels.
        carregarColunas();

        // This label shows the company parameter's rate, while the fee amount in carregarColunas
        // is computed from the order's own taxa_servico.
        lblPercentualTaxaServico.setText("Taxa de Serviços:[" + SessaoController.parametroEmpresaLogado.getTaxa_servico() + "%]");
        
        btnImprimir.setText(btnImprimir.getText() + " - F10");
        
        // The handler is attached to each direct child of conteudo, so keys are only caught while
        // focus is inside one of those children; F10 prints exactly as the print button does.
        conteudo.getChildren().forEach((n) -> {
            n.setOnKeyPressed((event) -> {
                if (event.getCode().equals(KeyCode.ESCAPE)) {
                    Modulo.fecharJanela(btnSair.getScene());
                }
                
                if (event.getCode().equals(KeyCode.F10)) {
                   imprimirContaSelecionada();
                }
            });
        });
        
        // A null order name falls back to the table's name.
        lblNome.setText(pedido.getNome() != null ? pedido.getNome() : mesa.getNome() );
        String fone = "Não Informado";
        // The phone is looked up only for client ids greater than 1; a null id or id 1 keeps "Não
        // Informado". The query returns the client's phone with the highest id_telefone.
        if(pedido.getId_cliente() != null && pedido.getId_cliente() > 1){
            fone = SessaoController.defaultDao.telefoneService.CustomQueryString("Select t.numero from telefone t where t.id_cliente = " + pedido.getId_cliente() + " ORDER BY t.id_telefone DESC  limit 1");
        }
        lblFone.setText(fone);
    }

    /**
     * Text for the transfer column. When the transfer flag is true, situacao "Transferido" gives
     * the destination account, "Registrado" gives the origin account, and any other situacao gives
     * "". A null or false flag also yields "".
     */
    public String getTransferenciaInfo(Pedido_item pi) {
        if(pi.getTransferido() != null ){
            if (pi.getTransferido()) {
                if (pi.getSituacao().equals("Transferido")) {
                    return "Transf. para a Mesa/Conta " + pi.getTransferencia_destino();
                } else if (pi.getSituacao().equals("Registrado")) {
                    return "Transf. da Mesa/Conta " + pi.getTransferencia_origem();
                }
                return "";
            } else {
                return "";
            }
        }else {
                return "";
            }
    }

    private void carregarColunas() {

        // The product description is fetched through the DAO each time a cell value is requested,
        // not cached on the item.
        colProduto.setCellValueFactory((cellData) -> new SimpleStringProperty(SessaoController.defaultDao.produtoDao.getDescricao(cellData.getValue().getId_produto())));

        colPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("total"));
        // Shows "Sim" when the item is flagged for service fee and "Não" otherwise.
        colCobraTaxa.setCellValueFactory((cellData) -> new SimpleStringProperty((!(cellData.getValue().getIncide_taxa_servico())) ? "Não" : "Sim"));
        colTaxa.setCellValueFactory(new PropertyValueFactory<>("taxa_servico_valor"));
        colHora.setCellValueFactory((cellData) -> new SimpleStringProperty(OUtils.formataDataTime((cellData.getValue().getDt_pedido()))));
        // The attendant's name is resolved by user id on each cell request.
        colAtendente.setCellValueFactory((cellData) -> new SimpleStringProperty(SessaoController.defaultDao.usuarioDao.usuarioPorID(cellData.getValue().getId_usuario()).getNome()));
        colSituacao.setCellValueFactory(new PropertyValueFactory<>("situacao"));
        colRecado.setCellValueFactory(new PropertyValueFactory<>("mensagem"));
        colTransferido.setCellValueFactory((cellData) -> new SimpleStringProperty(getTransferenciaInfo(cellData.getValue())));
        colRespCanc.setCellValueFactory((cellData) -> new SimpleStringProperty(cellData.getValue().getResponsavel_cancelamento()));
        colQuantidade.getStyleClass().add("colunm-center");
        colTransferido.getStyleClass().add("colunm-center");

        tblItens.setItems(itensData);

        lblHoraAbertura.setText(OUtils.formataDataTime(pedido.getDt_abertura()));
        lblMesaComanda.setText("Mesa " + mesa.getNumero_mesa().toString());
        colValorCouvert.setText(OUtils.formataParaMoeda(pedido.getCouvert()));
        // Sums every item's total, for example 10.00 + 5.55 = 15.55.
        BigDecimal totalProdutos = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido).stream().map(e -> e.getTotal()).reduce(BigDecimal.ZERO, BigDecimal::add);
        lblTotalProdutos.setText(OUtils.formataParaMoeda(totalProdutos));
        // The fee is the product total times the order's rate divided by 100, truncated to 2
        // decimals. For example, 15.55 × 10 = 155.50, divided by 100 is 1.555, which becomes 1.55.
        // Unlike calcularTaxaServico, this uses every item and not only the taxed ones.
        lblTaxaServico.setText(OUtils.formataParaMoeda(totalProdutos.multiply(pedido.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN)));
        lblNumeroPessoas.setText(pedido.getNumero_pessoas().toString());
        // Shows the stored order total instead of a sum computed here.
        lblTotalConta.setText(OUtils.formataParaMoeda(pedido.getTotal_pedido()));

        // "Registrado" is shown in green and every other situacao in red. Empty cells clear both
        // text and style, so a reused cell does not keep a previous row's colour.
        colSituacao.setCellFactory(column -> {
            return new TableCell<Pedido_item, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        if (item.equals("Registrado")) {
                            setStyle("-fx-text-fill: green");
                            setText(item);
                        } else {
                            setStyle("-fx-text-fill: red");
                            setText(item);
                        }

                    }
                }
            };
        });

    }

    private Callback<TableColumn<Pedido_item, ?>, TableCell<Pedido_item, ?>> getCustomCellFactory(String s) {
        return column -> {
            TableCell<Pedido_item, String> cell = new TableCell<Pedido_item, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    if (item.equals("Registrado")) {
                        setText(item);
                        setStyle("-fx-text-fill: green;");
                    }
                }
            };
            return cell;
        };
    }

    @FXML
    private void sair(ActionEvent event) {
        // Closes the window that holds this controller's scene.
        Modulo.fecharJanela(colValorCouvert.getScene());
    }

    @FXML
    private void ImprimirConta(ActionEvent event) {
        imprimirContaSelecionada();
        
    }
    
    private void imprmirConta(Pedido p, Mesa mesa) {
        try {
            BigDecimal totalPessoa = this.calcularTotalPedido().divide(new BigDecimal(p.getNumero_pessoas()), RoundingMode.HALF_EVEN);
            Map parametros = new HashMap();
            parametros.put("gracon", "Consulta");
            parametros.put("mesa", mesa.getNumero_mesa().toString());
            parametros.put("terminal", SessaoController.parametroLogado.getTerminal());
            parametros.put("numero_pessoas", p.getNumero_pessoas().toString());
            parametros.put("taxa_servico", new BigDecimal(BigInteger.ZERO));
            parametros.put("cep", SessaoController.empresaLogada.getCep());
            parametros.put("cidade", SessaoController.defaultDao.enderecoDao.pesquisaCidadePorID(SessaoController.empresaLogada.getId_cidade()).getNome());
            parametros.put("estado", SessaoController.defaultDao.enderecoDao.pesquisaEstadoPorID(SessaoController.empresaLogada.getId_estado()).getUf());
            parametros.put("empresa_nome", SessaoController.empresaLogada.getNome_fantasia());
            parametros.put("fone", SessaoController.empresaLogada.getTelefone());
            parametros.put("total", p.getTotal_pedido());
            parametros.put("taxaServicoPercentual", p.getTaxa_servico() + " %");
            parametros.put("mensagem", SessaoController.parametroEmpresaLogado.getMensagem_promocional());
            parametros.put("pedido", p.getId_pedido());

            List<Pedido_item> itns = new ArrayList<>();
            itns = itensData;
            itns.stream().forEach((pi) -> {
                pi.setProduto(SessaoController.defaultDao.produtoDao.getDescricao(pi.getId_produto()));
                if (OUtils.isInteiro(pi.getQuantidade())) {
                    pi.setQuantidade(pi.getQuantidade().setScale(0));
                }
            });

            RelatorioUtil.imprimirComprovateFechamento(parametros, itns);
        } catch (PrinterException | IOException | JRException ex) {
            Logger.getLogger(ConsultarContaController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    
    /**
     * Sums all item totals in itensData and adds calcularTaxaServico. For example, items of 20.00
     * (taxed) and 10.00 (untaxed) at a 10% rate give 30.00 + 2.00 = 32.00.
     */
    public BigDecimal calcularTotalPedido() {
        BigDecimal total = new BigDecimal(BigInteger.ZERO);
        for (Pedido_item pi : itensData) {
            total = total.add(pi.getTotal());
        }
        return total.add(calcularTaxaServico());
    }

    /**
     * Returns zero when the session has no current table. Otherwise it applies
     * SessaoController.pedidoCorrente's rate, not the static pedido field, to the taxed-items
     * total. Dividing by 100 is always exact in BigDecimal, so no scale or rounding is needed.
     */
    public BigDecimal calcularTaxaServico() {
        if(SessaoController.mesaCorrente == null) return new BigDecimal(BigInteger.ZERO);
       return calcularTotalProdutos(true).multiply(SessaoController.pedidoCorrente.getTaxa_servico()).divide(new BigDecimal(100));
    }
    
    /**
     * With comTaxa true, only items whose product the DAO reports as subject to service fee are
     * summed, with one DAO lookup per item. With false, every item in itensData is summed.
     */
    public BigDecimal calcularTotalProdutos(Boolean comTaxa) {
        BigDecimal total = new BigDecimal(BigInteger.ZERO);
        if (comTaxa) {
            List<Pedido_item> itens = itensData.stream().filter(p -> SessaoController.defaultDao.produtoDao.isIncideTaxaServico(p.getId_produto())).collect(Collectors.toList());
            for (Pedido_item pi : itens) {
                total = total.add(pi.getTotal());
            }
        }else{
            for (Pedido_item pi : itensData) {
                total = total.add(pi.getTotal());
            }
        }
        return total;
    }

    /**
     * Reloads the order's items through the DAO rather than using itensData. Each failure type is
     * turned into its own error message and then logged.
     */
    private void imprimirContaSelecionada() {
       try {
            SessaoController.defaultDao.pedidoDao.imprimirConta(pedido, mesa, SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido));
        } catch (JRException ex) {
            Mensagem.mensagemErro("Erro com o jasper. Veja o log!");
            Logger.getLogger(ConsultarContaController.class
                    .getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Mensagem.mensagemErro("Arquivo do relatório não encontrado!");
            Logger.getLogger(ConsultarContaController.class
                    .getName()).log(Level.SEVERE, null, ex);
        } catch (PrinterException ex) {
            Mensagem.mensagemErro("Problemas com a impressora. Teste-a!");
            Logger.getLogger(ConsultarContaController.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

}
