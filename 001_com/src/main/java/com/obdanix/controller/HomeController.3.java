package com.obdanix.controller;

import com.rallato.rules.RulesUtil;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.controller.external.InfoController;
import com.obdanix.factory.LabelFactory;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.Validacoes;
import com.obdanix.pojo.TipoTerminal;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

public class HomeController implements Initializable {
    

    public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();
    RulesUtil ru = new RulesUtil();

    @FXML
    public TableView<Pedido_item> idTableProduto;
    @FXML
    public TextField iptProduto;
    @FXML
    public TextField iptQntProd;
    @FXML
    public Button btnMais;
    @FXML
    public Button btnRecado;
    @FXML
    public Button btnMenos;
    @FXML
    public Button btnOK;
    @FXML
    public Button btnReceber;
    @FXML
    public Button bntRegistrar;
    @FXML
    public Button btnFecharConta;
    @FXML
    public Button btnConsultarConta;
    @FXML
    public Button btnCombo;
    @FXML
    public Button btnPizzaria;
    @FXML
    public Button btnCancelar;
    @FXML
    public Button btnTransferirItens;
    @FXML
    public Region region;
    @FXML
    private Button btnAgrupar;

    private void carregarProdutoDaPesquisa() {
        // Builds the pending item from the product picked in the search with quantity 1.
        // SessaoController.produto_temporario and mesaCorrente must already be set, or this
        // throws.
        Produto produto = SessaoController.produto_temporario;
        Pedido_item item = new Pedido_item(produto.getId_produto(), BigDecimal.ONE, SessaoController.mesaCorrente, SessaoController.garconCorrente, SessaoController.mesaCorrente.getPedido_corrente(), produto);
        if (SessaoController.parametroLogado.getSetor() != null) {
            item.setId_setor(SessaoController.parametroLogado.getSetor());      // Guarda o setor do parâmetro logado
        }

        // Table numbers from conta_inicio_sem_taxa to conta_fim_sem_taxa, both ends included,
        // carry no service fee. Numero_mesa must parse as an integer, or parseInt throws
        // NumberFormatException.
        if ((Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa().intValue())
                && (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa().intValue())) {
            // This zeroes the fee on the whole order, not just this item, so items added later
            // also see a fee of 0.
            SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
            item.setIncide_taxa_servico(false);
            item.setTaxa_servico_valor(BigDecimal.ZERO);
        } else {
            item.setIncide_taxa_servico(produto.getIncide_taxa_servico());
            if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {
                // The fee is a percentage of the item total, cut to 2 decimals rounding down. For
                // example, 33.33 at 10% gives 3.333, which becomes 3.33.
                item.setTaxa_servico_valor(item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico()).divide(new BigDecimal(100), 2, RoundingMode.DOWN));
            } else {
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            }
        }

        // The item stays pending in the session until lancaItem launches it and resets this to
        // null.
        SessaoController.pedido_temporario = item;
        iptProduto.setText(produto.getDescricao());
        iptQntProd.setText(item.getQuantidade().toString());

        // Runs after the current event is handled, so focus and selection land on the quantity
        // field with "1" selected and ready to be typed over.
        Platform.runLater(() -> {
            iptQntProd.requestFocus();
            iptQntProd.selectAll();
        });
    }

    /**
     * Locks product entry and leaves btnFecharConta as the only focus target, so the keyboard goes
     * straight to it.
     */
    private void desabilitarBotoesSelecaoProduto() {
        iptProduto.setDisable(true);
        iptQntProd.setDisable(true);
        btnOK.setDisable(true);
        btnFecharConta.setDisable(true);
        btnConsultarConta.setDisable(true);
        btnTransferirItens.setDisable(true);
        btnAgrupar.setDisable(true);

        // A failure on btnReceber is only logged, so the remaining controls are still updated.
        try {
            btnReceber.setDisable(true);
        } catch (RuntimeException e) {
            LogUtils.error(e);
        }

        btnPizzaria.setDisable(true);
        btnCombo.setDisable(true);
        validaGridProdutos();
        validaGridGrupoAtendimento();
        btnFecharConta.setFocusTraversable(true);
        btnFecharConta.requestFocus();
    }

    /**
     * Undoes desabilitarBotoesSelecaoProduto and returns focus to the product field.
     */
    private void habilitarBotoesSelecaoProduto() {
        iptProduto.setDisable(false);
        iptQntProd.setDisable(false);
        btnOK.setDisable(false);
        btnFecharConta.setDisable(false);
        btnConsultarConta.setDisable(false);
        btnTransferirItens.setDisable(false);
        btnAgrupar.setDisable(false);

        try {
            btnReceber.setDisable(false);
        } catch (RuntimeException e) {
            LogUtils.error(e);
        }

        btnPizzaria.setDisable(false);
        btnCombo.setDisable(false);
        validaGridProdutos();
        validaGridGrupoAtendimento();
        btnFecharConta.setFocusTraversable(false);
        iptProduto.requestFocus();
    }

    @FXML
    private void clicouNaTabela(MouseEvent event) {
        try {
            // While the order is "Recebendo", rows cannot be selected. Any exception here, such as
            // a null order or message, also just clears the selection.
            if (!SessaoController.pedidoCorrente.getSitucao().equals("Recebendo"))
                selecionarTabela(event.getClickCount());
            else
                idTableProduto.getSelectionModel().clearSelection();
        } catch (Exception e) {
            idTableProduto.getSelectionModel().clearSelection();
        }
    }

    public void selecionarTabela(Integer qntCliques) {
        // A single click sets the item buttons from the row's situacao. A double click opens the
        // detail window.
        if (idTableProduto.getSelectionModel().getSelectedItem() != null && qntCliques == 1) {

            Pedido_item pi = (Pedido_item) idTableProduto.getSelectionModel().getSelectedItem();

            // Soma as quantidades canceladas e pedidas do mesmo produto
            BigDecimal totalCancelado = new BigDecimal(BigInteger.ZERO);
            BigDecimal totalPedido = new BigDecimal(BigInteger.ZERO);
            for (Pedido_item pii2 : itensData) {
                if (pii2.getId_produto().equals(pi.getId_produto()) && pii2.getQuantidade().doubleValue() < 0) {
                    totalCancelado = totalCancelado.add(pii2.getQuantidade());
                }
                if (pii2.getId_produto().equals(pi.getId_produto()) && pii2.getQuantidade().doubleValue() > 0) {
                    totalPedido = totalPedido.add(pii2.getQuantidade());
                }
            }

            switch (pi.getSituacao()) {
                case "Pedido":
                    btnMais.setDisable(false);
                    btnMenos.setDisable(false);
                    btnRecado.setDisable(false);
                    btnCancelar.setDisable(false);
                    break;
                case "Registrado":
                    btnMais.setDisable(true);
                    // A registered item can still be reduced, but not while the order is being
                    // received.
                    if (SessaoController.pedidoCorrente.getSitucao().equals("Recebendo")) {
                        btnMenos.setDisable(true);
                    } else {
                        btnMenos.setDisable(false);
                    }
                    btnRecado.setDisable(true);
                    btnCancelar.setDisable(true);
                    break;
                case "Cancelado":
                    btnMenos.setDisable(true);
                    btnMais.setDisable(true);
                    btnRecado.setDisable(true);
                    break;
                default:
                    btnMenos.setDisable(true);
                    btnMais.setDisable(true);
                    btnRecado.setDisable(true);
                    btnCancelar.setDisable(true);
                    break;
            }
        } else if (idTableProduto.getSelectionModel().getSelectedItem() != null && qntCliques == 2) {
            // The table's selected index is read straight into itensData, so this relies on the
            // table rows being itensData in the same order.
            Pedido_item pi = itensData.get(idTableProduto.getSelectionModel().getSelectedIndex());
            GridPane pane = new GridPane();
            pane.setHgap(4);
            pane.setVgap(6);
            pane.add(LabelFactory.getBlackLabel("Produto: ", 15), 0, 0);
            pane.add(LabelFactory.getBlackLabel(SessaoController.defaultDao.produtoDao.getDescricao(pi.getId_produto()), 15), 1, 0);
            pane.add(LabelFactory.getBlackLabel("Quantidade: ", 15), 0, 1);
            pane.add(LabelFactory.getBlackLabel(pi.getQuantidade().toString(), 15), 1, 1);
            pane.add(LabelFactory.getBlackLabel("Preço Unit: ", 15), 0, 2);
            pane.add(LabelFactory.getBlackLabel(OUtils.formataParaMoeda(SessaoController.defaultDao.produtoDao.getPreco(pi.getId_produto())), 15), 1, 2);
            pane.add(LabelFactory.getBlackLabel("Preço Total: ", 15), 0, 3);
            pane.add(LabelFactory.getBlackLabel(OUtils.formataParaMoeda(pi.getTotal()), 15), 1, 3);
            pane.add(LabelFactory.getBlackLabel("Hora: ", 15), 0, 4);
            pane.add(LabelFactory.getBlackLabel(OUtils.formataDataTime(pi.getDt_pedido()), 15), 1, 4);
            pane.add(LabelFactory.getBlackLabel("Recado: ", 15), 0, 5);
            // A message of 30 characters or more is broken once, after its 30th character. For
            // example, 45 characters become 30, a newline, then 15. Text past that stays on the
            // second line.
            String mensagem = pi.getMensagem().length() >= 30 ? pi.getMensagem().substring(0, 30) + "\n" + pi.getMensagem().substring(30, pi.getMensagem().length()) : pi.getMensagem();
            pane.add(LabelFactory.getBlackLabel(mensagem, 15), 1, 5);
            InfoController.node = pane;
            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/InfoFXML.fxml"), iptProduto.getScene().getWindow());
        } else {
            btnRecado.setDisable(true);
            btnMais.setDisable(true);
            btnMenos.setDisable(true);
        }
    }

    // Lançar item
    @FXML
    private void lancarItemBtn(ActionEvent event) {
        if (lancaItem())
            return;
    }

    @FXML
    private void confirmarQuantidade(KeyEvent event) {
        switch (event.getCode()) {
            case ENTER:
                if (lancaItem())
                    return;
                break;
            case BACK_SPACE:
                // Backspace on an empty quantity field goes back to the product field.
                if (iptQntProd.getText().isEmpty()) {
                    iptProduto.requestFocus();
                    iptProduto.selectAll();
                }
                break;
            case F1:
                registrarPedidoAtalho();
                break;
            case F10:
                // Keyboard shortcuts follow the button state, so a disabled button also blocks its
                // key.
                if (!btnFecharConta.isDisable())
                    fechaContaReabrirConta();
                break;
            case F6:
                if (!btnConsultarConta.isDisable())
                    consultarConta();
                break;
            case F9:
                // F9 only acts on a CAIXA terminal.
                if (!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString()))
                    return;
                if (!btnReceber.isDisable()) {
                    // When closing is forced, receiving needs the table to be "Recebendo" first.
                    if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                        if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo"))
                            receberConta();
                        else
                            MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!", region, iptProduto.getScene().getWindow());
                    } else
                        receberConta();
                }
                break;
            case ESCAPE:
                iptQntProd.setText("");
                break;
            case ADD:
                // The + key changes quantity only for items still in "Pedido". The typed "+" is
                // then removed from the product text.
                Pedido_item pi = idTableProduto.getSelectionModel().getSelectedItem();
                if (pi != null && pi.getSituacao().equals("Pedido"))
                    adicionarQuantidade();

                iptProduto.setText(iptProduto.getText().replace("+", ""));
                break;
            case SUBTRACT:
                diminuirQuantidade();
                iptProduto.setText(iptProduto.getText().replace("-", ""));
                break;
            case UP:
                int indice = idTableProduto.getSelectionModel().getSelectedIndex();
                // There is no wraparound. With nothing selected, the index is -1, so UP does
                // nothing.
                if (indice > 0) {
                    idTableProduto.getSelectionModel().select(indice - 1);
                    idTableProduto.scrollTo(idTableProduto.getSelectionModel().getSelectedIndex());
                }
                break;
            case DOWN:
                int indice2 = idTableProduto.getSelectionModel().getSelectedIndex();
                // With nothing selected, DOWN selects the first row, as long as the table is not
                // empty.
                if (indice2 < idTableProduto.getItems().size() - 1) {
                    idTableProduto.getSelectionModel().select(indice2 + 1);
                    idTableProduto.scrollTo(idTableProduto.getSelectionModel().getSelectedIndex());
                }
                break;
            default:
                break;
        }
    }

    public boolean lancaItem() {
        try {
            // A null pending item throws here and is handled by the catch below, which opens the
            // product search.
            if (iptQntProd.getText() != null && SessaoController.pedido_temporario.getId_produto() != null) {

                // A comma is accepted as the decimal separator. For example, "1,5" becomes "1.5".
                String qntidade = iptQntProd.getText().replace(",", ".");
                BigDecimal qnt = new BigDecimal(qntidade);
                // Reloads the product's stock, scale and sale-rule fields before the quantity is
                // checked.
                Produto pp = SessaoController.defaultDao.produtoService.getByIDCustomQuery("select id_produto," +
                        " evento," +
                        "descricao," +
                        "balanca," +
                        "tara_balanca," +
                        "permite_venda_fracionada," +
                        "id_unidade_saida," +
                        "regra_estoque, " +
                        "estoque, " +
                        "promocional, " +
                        "modo_captura_balanca " +
                        "from produto where id_produto = " + SessaoController.pedido_temporario.getId_produto(), new Produto());

                // validação de estoque
                if (qnt.doubleValue() > 0) {
                    // The stock rule must accept the quantity, counting what is already in
                    // itensData, before anything else runs.
                    if (ru.validaEstoqueProduto(pp, qnt, itensData, iptQntProd.getScene().getWindow(), region)){
                        if (pp.getPermite_venda_fracionada()) {
                            String s = new BigDecimal(new BigDecimal(qntidade).intValue()).setScale(3).toString();
                            if (!(s == null ? qntidade == null : s.equals(qntidade))) {
                                iptQntProd.setText(s);
                                iptQntProd.requestFocus();
                            }
                        } else { // Produto sem venda fracionada só aceita quantidade inteira
                            // Products without fractional sale accept only whole quantities. An
                            // accepted value is shown with 2 decimals, so "3" is displayed as
                            // "3.00".
                            if (!OUtils.isInteiro(new BigDecimal(qntidade))) {
                                MetreMessage.dialogAlert("Informe uma quantidade inteira!", region, iptProduto.getScene().getWindow());
                                iptQntProd.selectAll();
                                iptQntProd.requestFocus();
                                return false;
                            }
                            String s = new BigDecimal(new BigDecimal(qntidade).intValue()).setScale(2).toString();
                            try {
                                if (new BigDecimal(s).intValue() < 0) {
                                    MetreMessage.dialogAlert("Informe uma quantidade válida!", region, iptProduto.getScene().getWindow());
                                    iptQntProd.requestFocus();
                                    iptQntProd.selectAll();
                                    return false;
                                } else if (!(s == null ? qntidade == null : s.equals(qntidade))) {
                                    iptQntProd.setText(s);
                                    iptQntProd.requestFocus();
                                    Platform.runLater(() -> iptQntProd.selectAll());
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                MetreMessage.dialogAlert("Informe uma quantidade válida!", region, iptProduto.getScene().getWindow());
                                iptQntProd.requestFocus();
                                iptQntProd.selectAll();
                                return false;
                            }

                        }

                        // Launching goes on only if Validacoes.ENumericoLong accepts the typed
                        // text. Otherwise the field is cleared.
                        if (Validacoes.ENumericoLong(qntidade)) {
                            // Não pode passar da quantidade máxima permitida, mas se o modo de captura da balança for "V", lança independente da quantidade
                            if ((SessaoController.parametroLogado.getMaximo_itens_digitacao().intValue() > 0 && new BigDecimal(qntidade).intValue() <= SessaoController.parametroLogado.getMaximo_itens_digitacao().intValue())
                                    || pp.getModo_captura_balanca().equals("V")) {

                                BigDecimal qtdeReal = new BigDecimal(qntidade);

                                // Desconta a tara da balança, se houver
                                if (pp.getTara_balanca() != null && pp.getTara_balanca().doubleValue() > 0) {
                                    // The tare is subtracted from the typed quantity. For example,
                                    // 1.250 minus a 0.150 tare gives 1.100.
                                    qtdeReal = qtdeReal.subtract(pp.getTara_balanca());
                                }

                                if (qtdeReal.doubleValue() < 0) { // Quantidade negativa não é aceita
                                    MetreMessage.dialogAlert("O valor da tara está abatendo negativo.\n" +
                                            "O Sistema não aceita negativo!", region, iptProduto.getScene().getWindow());
                                    return false;
                                }
                                SessaoController.pedido_temporario.setQuantidade(qtdeReal);
                                // Total is quantity times unit price, for example 1.100 × 20.00 =
                                // 22.00000. No rounding is applied here.
                                SessaoController.pedido_temporario.setTotal(SessaoController.pedido_temporario.getQuantidade().multiply(SessaoController.pedido_temporario.getPreco()));
                                SessaoController.pedido_temporario.setEvento(pp.getEvento());
                                // This reads as (custo_medio null or custo_medio ≤ 0) ? custo :
                                // custo_medio. The average cost is used only when it is present
                                // and positive.
                                BigDecimal custo = true && pp.getCusto_medio() == null || pp.getCusto_medio().doubleValue() <= 0 ? pp.getCusto() : pp.getCusto_medio();
                                SessaoController.pedido_temporario.setCusto(custo);
                                if (pp.getBalanca())
                                    SessaoController.pedido_temporario.setBalanca(true);

                                SessaoController.pedido_temporario.setDt_pedido(new Date());
                                SessaoController.pedido_temporario.setProduto(pp.getDescricao());
                                // Remove da lista os itens já registrados antes de adicionar o novo
                                itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
                                itensData.add(SessaoController.pedido_temporario);

                                removeLabels();
                                // The new item is always appended last, so scrolling to it and
                                // selecting the last row point at the same entry.
                                idTableProduto.scrollTo(SessaoController.pedido_temporario);
                                idTableProduto.getSelectionModel().selectLast();
                                btnRecado.setDisable(false);
                                btnMenos.setDisable(false);
                                btnMais.setDisable(false);
                                btnCancelar.setDisable(false);

                                // This is always true after the add above, so Register becomes
                                // enabled.
                                if (itensData.size() > 0) {
                                    bntRegistrar.setDisable(false);
                                } else {
                                    bntRegistrar.setDisable(true);
                                }
                                // Clearing the pending item means the next launch needs a new
                                // product choice.
                                SessaoController.pedido_temporario = null;
                                OUtils.limparCamposTexto(iptProduto, iptQntProd);
                                iptProduto.requestFocus();
                                return false;
                            } else {
                                // When maximo_itens_digitacao is 0, there is no limit. This path
                                // launches without the tare deduction and without setting the
                                // scale flag.
                                if (SessaoController.parametroLogado.getMaximo_itens_digitacao().intValue() == 0) {
                                    SessaoController.pedido_temporario.setQuantidade(new BigDecimal(qntidade));
                                    SessaoController.pedido_temporario.setTotal(SessaoController.pedido_temporario.getQuantidade().multiply(SessaoController.pedido_temporario.getPreco()));
                                    SessaoController.pedido_temporario.setDt_pedido(new Date());
                                    SessaoController.pedido_temporario.setEvento(pp.getEvento());
                                    BigDecimal custo = true && pp.getCusto_medio() == null || pp.getCusto_medio().doubleValue() <= 0 ? pp.getCusto() : pp.getCusto_medio();
                                    SessaoController.pedido_temporario.setCusto(custo);

                                    // Remove da lista os itens já registrados antes de adicionar o novo
                                    itensData.removeAll(itensData.filtered(pe -> pe.getSituacao().equals("Registrado")).stream().collect(Collectors.toList()));
                                    itensData.add(SessaoController.pedido_temporario);

                                    removeLabels();
                                    idTableProduto.scrollTo(SessaoController.pedido_temporario);
                                    idTableProduto.getSelectionModel().selectLast();
                                    btnRecado.setDisable(false);
                                    btnMenos.setDisable(false);
                                    btnMais.setDisable(false);
                                    btnCancelar.setDisable(false);

                                    if (itensData.size() > 0) {
                                        bntRegistrar.setDisable(false);
                                    } else {
                                        bntRegistrar.setDisable(true);
                                    }
                                    SessaoController.pedido_temporario = null;
                                    OUtils.limparCamposTexto(iptProduto, iptQntProd);
                                    iptProduto.requestFocus();
                                    return false;
                                }
                                // Reached only when a positive limit is exceeded. The item stays
                                // pending so the quantity can be corrected.
                                MetreMessage.dialogAlert("Quantidade máxima permitida é " + SessaoController.parametroLogado.getMaximo_itens_digitacao() + " !", region, iptProduto.getScene().getWindow());
                                return false;
                            }
                        } else {
                            MetreMessage.dialogAlert("Digite a quantidade!", region, iptProduto.getScene().getWindow());
                            OUtils.limparCamposTexto(iptQntProd);
                        }
                    }
                }else{
                    // Zero and negative quantities are both refused here.
                    MetreMessage.dialogAlert("A quantidade não pode ser zerada!", region, iptProduto.getScene().getWindow());
                    iptQntProd.requestFocus();
                    iptQntProd.selectAll();
                    return false;
                }
            } else {
                MetreMessage.dialogAlert("Informe o produto primeiramente!", region, iptProduto.getScene().getWindow());
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            buscaProdutos();
            return false;
        }
        return false;
    }
}
