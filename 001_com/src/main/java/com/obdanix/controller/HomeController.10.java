package com.obdanix.controller;
import com.rallato.services.interfaces.Impressoes;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Grupo_atendimento;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.animations.FadeInUpTransition;
import com.obdanix.controller.external.GruposProdutosController;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.TipoTerminal;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Controller for the order screen. It reads and writes the shared session state in
 * SessaoController, so each action acts on whichever table and order are current there.
 */
public class HomeController implements Initializable {

    public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();

    @FXML
    public AnchorPane ancRight;
    @FXML
    public TextField iptProduto;
    @FXML
    public TextField iptQntProd;
    @FXML
    public Button btnMais;
    @FXML
    public Button btnMenos;
    @FXML
    public Button btnReceber;
    @FXML
    public Button bntRegistrar;
    @FXML
    public Button btnFecharConta;
    @FXML
    public Button btnConsultarConta;
    @FXML
    public Button btnCancelar;
    @FXML
    public Button btnCaixa;
    @FXML
    private Label lblNumeroPessoas;
    @FXML
    public Region region;
    @FXML
    private VBox vGridNovosProdutos;

    /**
     * The homeController reference is set before the window opens. init, the search text and the
     * filter then run in that order, so the list opens already filtered by descricao.
     */
    private void buscaProdutos(String descricao) {
        ConsultaProdutoController.homeController = this;
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/ConsultaProdutoFXML.fxml"), iptProduto.getScene().getWindow());
        AppControllerController.consultaProdutoController.init();
        AppControllerController.consultaProdutoController.iptPesquisa.setText(descricao);
        AppControllerController.consultaProdutoController.updateFilteredData();
    }
    /**
     * Without an open cash register this shows an alert, moves to the register screen and removes
     * the listener. It returns false even if that navigation throws, in which case the error is
     * only logged.
     */
    private boolean existeCaixaAberto() {
        if (SessaoController.caixaCorrente.getId_caixa() != null) {
            return true;
        } else {
            try {
                MetreMessage.dialogAlert("Você não tem caixa aberto. Faça a abertura primeiramente!",region, iptProduto.getScene().getWindow());

                Modulo.toCaixa(AppControllerController.appControllerController.conteudo);
                removerListener();
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
        return false;
    }
    /**
     * Any tipo other than "diminuir" adds qnt. Nothing happens without a current table.
     */
    private void informarPessoas(String tipo, Integer qnt) {
        if (SessaoController.mesaCorrente != null) {
            Integer numPessoa = qnt;
            if ("diminuir".equals(tipo)) {
                numPessoa = -qnt;
            }
            SessaoController.pedidoCorrente.setNumero_pessoas(SessaoController.pedidoCorrente.getNumero_pessoas() + numPessoa);
            // Couvert is rebuilt from the per-person value, so 15.00 for 4 people becomes 60.00.
            if (SessaoController.pedidoCorrente.getId_couvert() != null) {
                SessaoController.pedidoCorrente.setCouvert(SessaoController.pedidoCorrente.getValor_couvert_pessoa().multiply(new BigDecimal(SessaoController.pedidoCorrente.getNumero_pessoas())));
            }
            // The order is saved before the account values are recomputed. The table total is then
            // copied from the order and saved, and the screen is refreshed last so it shows the
            // stored figures.
            SessaoController.defaultDao.pedidoService.mergenoreturn(SessaoController.pedidoCorrente);
            SessaoController.defaultDao.pedidoDao.preProcessarValoresConta(SessaoController.mesaCorrente, SessaoController.pedidoCorrente);
            SessaoController.mesaCorrente.setValor_total(SessaoController.pedidoCorrente.getTotal_pedido());
            SessaoController.defaultDao.mesaService.mergenoreturn(SessaoController.mesaCorrente);
            init("");
            new FadeInUpTransition(lblNumeroPessoas).play();
        }
    }

    @FXML
    private void addPessoa(ActionEvent event) {
        if (obrigaRegistrarPedido()) {
            // An order that already has a num_pedido was located and is read-only here.
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", region, iptProduto.getScene().getWindow());
                return;
            }
            informarPessoas("add", 1);
        }
    }

    @FXML
    private void subrtrairPessoa(ActionEvent event) {
        if (obrigaRegistrarPedido()) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", region, iptProduto.getScene().getWindow());
                return;
            }
            // The count is only lowered from 2 or more, so this button never takes it below 1.
            if (SessaoController.pedidoCorrente.getNumero_pessoas() > 1) {
                informarPessoas("diminuir", 1);
            } else {
                MetreMessage.dialogAlert("O mínimo é 1 pessoa!",region, iptProduto.getScene().getWindow());
            }
        }
    }
    private void imprimePesoBalanca(Pedido_item item) {
        try {
            // Printer type "1" gets a fixed-width text slip, with columns of 25, 7, 8 and 8
            // characters. Any other type is printed through the report template instead.
            if (SessaoController.impressoraPadrao.getTipo().equals("1")) {
                StringBuilder sb = new StringBuilder();
                sb.append("==========================================");
                sb.append("" + SessaoController.empresaLogada.getNome_fantasia()).append("\n");
                sb.append("Comanda: ").append(SessaoController.mesaCorrente.getNumero_mesa()).append("\n");
                sb.append("------------------------------------------");
                sb.append("Produto                     Kg    Preco   Total").append("\n");
                sb.append("------------------------------------------");
                sb.append(Util.completaComEspacos(item.getProduto(), 25, 'D'));
                sb.append(Util.completaComEspacos(item.getQuantidade().toString(), 7, 'E'));
                sb.append(Util.completaComEspacos(Util.formataNumero(item.getPreco()), 8, 'E'));
                sb.append(Util.completaComEspacos(Util.formataNumero(item.getTotal()), 8, 'E')).append("\n");
                sb.append("==========================================");
                sb.append(Util.completaComEspacos(Util.getDataHora(new Date()), 34, 'E'));
                // Eight blank lines are fed before the paper cut is sent.
                for (int i = 0; i < 8; i++) {
                    sb.append("\n");
                }
                // Accents are removed from the text before it is sent to the printer.
                RelatorioUtil.printDestination(OUtils.removeAcentos(sb.toString()), SessaoController.impressoraPadrao.getImpressora());
                RelatorioUtil.cortarPapel(SessaoController.impressoraPadrao.getImpressora());
            } else {
                Map parametros = new HashMap();
                parametros.put("nomeEmpresa", SessaoController.empresaLogada.getNome_fantasia());
                parametros.put("numeroComanda", SessaoController.mesaCorrente.getNumero_mesa());
                parametros.put("produto", item.getProduto());
                parametros.put("peso", item.getQuantidade());
                parametros.put("preco", item.getPreco());
                parametros.put("total", item.getTotal());
                RelatorioUtil.imprimirDestino(parametros, SessaoController.impressoraPadrao.getImpressora(), Impressoes.IMPRESSAO_BALANCA.getPath());
            }
        } catch (Exception e) {
            Mensagem.mensagemErro("Erro ao imprimir a pesagem da balança!");
            LogUtils.error(e);
        }
    }
    @FXML
    private void enviarRecadoDirecionado(ActionEvent event) {
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/RecadoDirecionadoFXML.fxml"), iptProduto.getScene().getWindow());
    }

    @FXML
    private void informarPessoas(ActionEvent event) {
        if (obrigaRegistrarPedido()) {
        }
    }

    /**
     * Weights above 100 that are whole numbers are taken as a raw scale reading and scaled by the
     * company's decimal setting. With 3 decimals, 1250 becomes 1.250. With 2 decimals, 1250
     * becomes 12.50. Weights of 100 or less, and settings other than 2 or 3, come back unchanged.
     */
    private BigDecimal trataSeProdutoBalanca(Produto pp, BigDecimal peso) {
        if (pp.getBalanca_pesagem() != null) { // se for item da balança
            if (peso.doubleValue() > 100.00) {
                if (peso.doubleValue() > 1.00 && OUtils.isInteiro(peso)) {
                    Integer decimais = SessaoController.parametroEmpresaLogado.getQuantidade_casas_decimais_balanca();
                    if (decimais != null) {
                        if (decimais == 2) {
                            peso = peso.divide(new BigDecimal(100), decimais, RoundingMode.HALF_UP);
                        }
                        if (decimais == 3) {
                            peso = peso.divide(new BigDecimal(1000), decimais, RoundingMode.HALF_UP);
                        }
                    }
                } else {
                    MetreMessage.dialogAlert("Informe um Peso inferior a 100Kg!",region, iptProduto.getScene().getWindow());
                }
            }
        }
        return peso;
    }

    @FXML
    private void juntarContas(ActionEvent event) {
        if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Esta conta não pode ser agrupada!", region, iptProduto.getScene().getWindow());
            return;
        }
        if (SessaoController.tipoSistema.equals("Homologação")) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        // The list is reset here because validaPedidoPendente appends to it rather than replacing
        // it.
        SessaoController.itensTemporarios = new ArrayList<>();
        if (validaPedidoPendente()) {
            return;
        }
        // The static references are set before the window opens, clearing the closing-screen link
        // and pointing back to this screen.
        AgruparContasController.fechamentoContaController = null;
        AgruparContasController.homeController = this;
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/AgruparContasFXML.fxml"), iptProduto.getScene().getWindow());
    }
    /**
     * Any item still in "Pedido" state blocks the caller. Those items are left in
     * itensTemporarios.
     */
    public boolean validaPedidoPendente() {
        SessaoController.itensTemporarios.addAll(itensData.filtered(p -> p.getSituacao().equals("Pedido")));
        if (SessaoController.itensTemporarios.size() > 0) {
            MetreMessage.dialogAlert("Pedido Pendente!!!\nRegistre-o ou remova-o para prosseguir!", region, iptProduto.getScene().getWindow());
            return true;
        }
        return false;
    }

    @FXML
    private void onReabrirContaAtalhoBtn(KeyEvent event) {
        // Ctrl+M is checked before the switch. M has no case, so nothing else runs for it.
        if (event.getCode() == KeyCode.M && event.isControlDown()) {
            Modulo.toMesa2();
        }
        switch (event.getCode()) {
            case F1:
                if (btnFecharConta.isDisable() == false) {
                    registrarPedidoAtalho();
                }
                break;
            case F6:
                if (btnConsultarConta.isDisable() == false) {
                    consultarConta();
                }
                break;
            case F9:
                // F9 works only on a CAIXA terminal. If the company forces closing before
                // receiving, the table must already be "Recebendo".
                if (!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                    return;
                }
                if (btnReceber.isDisable() == false) {
                    if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                        if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                            receberConta();
                        } else {
                            MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!",region, iptProduto.getScene().getWindow());
                        }
                    } else {
                        receberConta();
                    }
                }
                break;
            case F10:
                if (btnFecharConta.isDisable() == false) {
                    fechaContaReabrirConta();
                }
                break;
            default:
        }
    }

    @FXML
    private void queimarFichas(ActionEvent event) {
        Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/CheckoutFichasFXML.fxml"), iptProduto.getScene().getWindow(), region);
    }

    /**
     * The typed password is encrypted and compared against the stored administrator passwords. An
     * empty entry or a declined dialog returns false with no further message.
     */
    private Boolean validaSenhaByPefilUsuario(String perfilCorrente) {
        if (MetreMessage.dialogConfirm("Acesso negado!", "O perfil de " + perfilCorrente + " não tem permissão!\nInforme a senha de superior!", region, iptProduto.getScene().getWindow())) {
            String pass = MetreMessage.dialogPassword("Informe a senha!!", region);
            if (!pass.isEmpty()) {
                pass = CriptoUtils.criptografaSenha(pass);
                if (SessaoController.senhasAdministradores.contains(pass)) {
                    return true;
                } else {
                    MetreMessage.dialogAlert("A senha não confere!",region, iptQntProd.getScene().getWindow());
                }
            }
        }
        return false;
    }

    /**
     * Closed accounts ("Recebendo") and located orders cannot receive items.
     */
    private void subGrupoClicked(Grupo_atendimento g, ActionEvent event) {
        if (SessaoController.pedidoCorrente != null) {
            if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
                MetreMessage.dialogAlert("Conta se encontra fechada!",region, iptProduto.getScene().getWindow());
                return;
            }
        }
        if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", region, iptProduto.getScene().getWindow());
            return;
        }
        if (SessaoController.tipoSistema.equals("Homologação")) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
                return;
            }
        }
        SessaoController.grupoCorrente = g;
        GruposProdutosController.homeController = this;
        // The group window opens at the screen position of the product grid, sized to the
        // right-hand pane. The coordinates are truncated to whole pixels.
        Bounds bounds = vGridNovosProdutos.getBoundsInLocal();
        Bounds screenBounds = vGridNovosProdutos.localToScreen(bounds);
        int x = (int) screenBounds.getMinX();
        int y = (int) screenBounds.getMinY();
        Modulo.novaJanelaAnchor(this.getClass().getResource("/fxml/GruposProdutosFXML.fxml"), iptProduto.getScene().getWindow(), x, y, ancRight.getWidth(), ancRight.getHeight());
    }

    private void atalhosKeyPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.F1) {
            if (!bntRegistrar.isDisable()) {
                registrarPedidoAtalho();
            }
        } else if (event.isControlDown() && event.getCode() == KeyCode.R) {
            darRecado();
        } else if (event.isControlDown() && event.getCode() == KeyCode.T) {
            abreJanelaTransferencias(new ActionEvent());
        } else if (event.isControlDown() && event.getCode() == KeyCode.F6) {
            if (!btnConsultarConta.isDisable()) {
                consultarConta();
            }
        } else if (event.isControlDown() && event.getCode() == KeyCode.F9) {
            if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.toString())) {
                return;
            }
            if (!btnReceber.isDisable()) {
                if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                    if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                        receberConta();
                    } else {
                        MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!",region, iptProduto.getScene().getWindow());
                    }
                } else {
                    receberConta();
                }
            }
        } else if (event.isControlDown() && event.getCode() == KeyCode.F12) {
            if (!btnCaixa.isDisable()) {
                abrirMenuCaixa();
            }
        } else if (event.getCode() == KeyCode.ESCAPE) {
            System.out.println("esc");
        }
    }

    /**
     * Products are added only to orders without a num_pedido.
     */
    private void produtoClicked(Produto p, ActionEvent event) {
        if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
            MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", region, iptProduto.getScene().getWindow());
        } else if (SessaoController.tipoSistema.equals("Homologação")) {
            if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", region, iptProduto.getScene().getWindow());
            } else {
                processaPedido(p);
            }
        } else {
            processaPedido(p);
        }
    }

    private void fechaContaClicked(ActionEvent event) {
        fechaContaReabrirConta();
    }

    /**
     * A leading sign is stripped from the field. replace removes every '+' or '-' in the text, not
     * only the first. Setting the text fires this listener again, but the new value no longer
     * starts with the sign, so it stops.
     */
    private void iptProdutoTextChanged(ObservableValue observable, String oldValue, String newValue) {
        if (newValue.startsWith("+")) {
            iptProduto.setText(iptProduto.getText().replace("+", ""));
        }
        if (newValue.startsWith("-")) {
            iptProduto.setText(iptProduto.getText().replace("-", ""));
        }
    }

    /**
     * "Pedido" items allow every action. "Registrado" items allow only decreasing. Any other
     * state, or no selection, disables all three buttons.
     */
    private void selecaoItemChanged(ObservableValue observable, TableView.TableViewSelectionModel oldValue, TableView.TableViewSelectionModel newValue) {
        if (newValue.getSelectedItem() != null) {
            if (((Pedido_item) newValue.getSelectedItem()).getSituacao().equals("Pedido")) {
                btnMenos.setDisable(false);
                btnMais.setDisable(false);
                btnCancelar.setDisable(false);
            } else if (((Pedido_item) newValue.getSelectedItem()).getSituacao().equals("Registrado")) {
                btnMenos.setDisable(false);
                btnMais.setDisable(true);
                btnCancelar.setDisable(true);
            } else {
                btnMenos.setDisable(true);
                btnMais.setDisable(true);
                btnCancelar.setDisable(true);
            }
        } else {
            btnMenos.setDisable(true);
            btnMais.setDisable(true);
            btnCancelar.setDisable(true);
        }
    }

    private void onTabelaItemRemovido(ObservableValue observable, Pedido_item oldValue, Pedido_item newValue) {
        selecionarTabela(1);
    }

    private void onTabelaItemSelecionado(ObservableValue observable, Pedido_item oldValue, Pedido_item newValue) {
        selecionarTabela(1);
    }

    /**
     * The total is truncated, not rounded, to 2 places, so 12.349 shows as 12.34.
     */
    private static ObservableValue totalCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleStringProperty(((Pedido_item) cellData.getValue()).getTotal().setScale(2, RoundingMode.DOWN).toString());
    }

    private static ObservableValue quantidadeCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleStringProperty(OUtils.isInteiroReturn(((Pedido_item) cellData.getValue()).getQuantidade()).toString());
    }

    private static ObservableValue descricaoCellValue(TableColumn.CellDataFeatures cellData) {
        VBox vb = new VBox();
        Label descricao = new Label(((Pedido_item) cellData.getValue()).getProduto().trim());
        vb.getChildren().add(descricao);
        // A message adds an indented italic line under the description, with "||" removed. An
        // empty message shows the description alone.
        if (!((Pedido_item) cellData.getValue()).getMensagem().isEmpty()) {
            HBox hbox = new HBox();
            hbox.setStyle("-fx-padding:0px 0px 0px 10px;");
            Label recado = new Label("\"" + ((Pedido_item) cellData.getValue()).getMensagem().replace("||", "") + "\"");
            recado.setStyle("-fx-font-size: 10px; -fx-font-style:italic");
            hbox.getChildren().add(recado);
            vb.getChildren().add(hbox);
        }
        return new SimpleObjectProperty(vb);
    }

}
