package com.obdanix.controller;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Unidade;
import com.obdanix.paf.util.Balanca;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.TipoTerminal;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import net.sf.jasperreports.engine.JRException;

public class HomeController implements Initializable {

    @FXML public AnchorPane ancRight;
    @FXML public TableView<Pedido_item> idTableProduto;
    @FXML public TextField iptProduto;
    @FXML public TextField iptQntProd;
    @FXML public Button btnRecado;
    @FXML public Button btnOK;
    @FXML public Button btnReceber;
    @FXML public Button bntRegistrar;
    @FXML public Button btnFecharConta;
    @FXML public Button btnConsultarConta;
    @FXML public Button btnCaixa;
    @FXML private Label lblPreFechamento;
    public ObservableList<Pedido_item> itensData
            = FXCollections.observableArrayList();
    @FXML
    public Region region;
    @FXML private VBox vGridNovosProdutos;

    /**
     * Removes this order's comanda from the table's comma-separated list. Example: "3,7,9" without
     * "7" becomes "3,9"; "7" alone becomes null.
     */
    private void atualizarComandasNaMesa(Mesa mesa, Pedido pedido) {
        int indiceRemover = 0;
        List<String> ss = OUtils.delimitar(mesa.getComandas(), ",");
        for (String s : ss) {
            if (s.equals(pedido.getNumero_comanda())) {
                break;
            }
            indiceRemover++;
        }
        // The loop stops on the first match, so a comanda listed twice loses only its first
        // occurrence.
        ss.remove(indiceRemover);
        StringBuilder sb = new StringBuilder();
        // With two or more left, each is written with a trailing comma and the last comma is cut
        // off.
        if(ss.size() > 1) {
            for (String s : ss) {
                sb.append(s).append(",");
            }
            mesa.setComandas(sb.substring(0, sb.length() - 1));
        } else if (ss.size() == 1){
            sb.append(ss.get(0));
            mesa.setComandas(sb.toString());
        }else {
            mesa.setComandas(null);
        }

        sb = null;
    }

    /**
     * Without an ECF the bill is printed through the Jasper report. With one, a managerial report
     * is issued and the order it returns is saved.
     */
    private void processamentoFecharConta(Pedido p, Mesa mesa) {
        if (SessaoController.ecf == null) {
            try {
                SessaoController.defaultDao.pedidoDao.imprimirConta(p, mesa,itensData);
            } catch (PrinterException e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Erro com a impressora! \n"
                    + " Faça uma impressao de testes direto em:\n"
                    + " Gerenciador de impressoras > Propriedades da Impressora > Imprimir Pagina de Teste \n"
                    + "\nCaso não funcione entre em contato com o suporte!");
            } catch (IOException e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Não foi encontrado o arquivo do relatorio de fechamento de conta!");
            } catch (JRException e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Erro inesperado com o jasper! Entre em contato com o suporte!");
            }
        } else {
            try {
                FiscalUtil fu = new FiscalUtil();
                p = fu.emitirRelatorioGerencialConferenciaDeMesa(p);
                SessaoController.defaultDao.pedidoService.mergenoreturn(p);
            } catch (Exception e) {
                LogUtils.error(e);
                Mensagem.mensagemErro("Erro ao emitir o relatório gerencial de conferência de mesa!");
            }
        }
        // The table is closed even if printing or the report failed, because those errors are only
        // logged and shown.
        SessaoController.defaultDao.mesaDao.fecharConta(mesa);
        if (SessaoController.parametroLogado.getRedirecionaMesasAposFechamento()) {
            Modulo.toMesa2();
        } else {
            // When staying on this screen, the close button becomes "Reabrir Conta" and product
            // entry is locked.
            lblPreFechamento.setText("Reabrir Conta");
            desabilitarBotoesSelecaoProduto();
        }
        removerListener();

    }


    @FXML
    private void consultarConta(ActionEvent event) throws PrinterException, IOException {
        consultarConta();
    }

    public void consultarConta() {
        try {
            // The window opens at the screen position of the new-products grid, with the size of
            // the right panel. Coordinates are cut to whole pixels.
            Bounds bounds = vGridNovosProdutos.getBoundsInLocal();
            Bounds screenBounds = vGridNovosProdutos.localToScreen(bounds);
            int x = (int) screenBounds.getMinX();
            int y = (int) screenBounds.getMinY();
            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/ConsultarContaFXML.fxml"), iptProduto.getScene().getWindow(),
                x, y,
                ancRight.getWidth(),
                ancRight.getHeight(),region);
        } catch (Exception ignored) {
        }
    }

    @FXML
    private void atalhoProduto(KeyEvent event) {
        switch (event.getCode()) {
            case ENTER: {
                // Orders that already have a number cannot take new items.
                if (SessaoController.pedidoCorrente.getNum_pedido() != null) {
                    MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada.", this.region, this.iptProduto.getScene().getWindow());
                    return;
                }
                if (SessaoController.tipoSistema.equals("Homologação")
                   && SessaoController.pedidoCorrente.getNum_pedido() != null) {
                    MetreMessage.dialogAlert("Este pedido já foi localizado. Encerre-o em outra ponta!", this.region, this.iptProduto.getScene().getWindow());
                    return;
                }
                String valor = iptProduto.getText().trim();
                if (valor == null) {
                    buscaProdutos();
                    break;
                }
                try {
                    if (Util.isNaN(valor)) {
                        // If no scale prefix is configured, "2" is used and stored in the session
                        // parameters.
                        if (SessaoController.parametroEmpresaLogado.getDv_balanca() == null) {
                            SessaoController.parametroEmpresaLogado.setDv_balanca("2");
                        }
                        // Input that starts with the scale prefix and has at least 8 characters is
                        // read as a scale barcode. Other input is looked up as an internal code.
                        if ((valor.startsWith(SessaoController.parametroEmpresaLogado.getDv_balanca())) && (valor.length() >= 8)) {
                            criarPedidoPorConsultaCodigoBarras();
                        } else {
                            consultaProdutoPorCodigo();
                        }
                    } else {
                        // When Util.isNaN reports false, the text goes to the product search
                        // instead of the code lookup.
                        buscaProdutos(iptProduto.getText());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MetreMessage.dialogAlert("Produto não encontrado!", this.region, this.iptProduto.getScene().getWindow());

                    iptProduto.selectAll();
                }
                break;
            }
            case F1: {
                if (!bntRegistrar.isDisable()) {
                    registrarPedidoAtalho();
                }
                break;
            }
            case F10: {
                if (!btnFecharConta.isDisable()) {
                    fechaContaReabrirConta();
                }
                break;
            }
            case F6: {
                if (!btnConsultarConta.isDisable()) {
                    consultarConta();
                }
                break;
            }
            case F9: {
                // Receiving payment is only allowed on cashier terminals.
                if (!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
                    break;
                }
                if (!btnReceber.isDisable()) {
                    // When closing is forced before receiving, the table must already be in
                    // "Recebendo".
                    if (SessaoController.parametroEmpresaLogado.getForcar_fechamento_conta_receber()) {
                        if (SessaoController.mesaCorrente.getSituacao().equals("Recebendo")) {
                            receberConta();
                        } else {
                            MetreMessage.dialogAlert("Faça o fechamento da conta primeiramente!",
                                    this.region, this.iptProduto.getScene().getWindow());
                            break;
                        }
                    } else {
                        receberConta();
                    }
                }
                break;
            }
            case ESCAPE: {
                SessaoController.pedidoCorrente = null;
                SessaoController.mesaCorrente = null;
                Modulo.toMesa2();
            }
            // ESCAPE falls through to default
            default:
                // After ESCAPE falls through, the key code is ESCAPE, so neither Ctrl shortcut
                // matches and only the break runs.
                if (event.isControlDown() && event.getCode() == KeyCode.R) {
                    if (!btnRecado.isDisable()) {
                        darRecado();
                    }
                } else if (event.isControlDown() && event.getCode() == KeyCode.T) {
                    abreJanelaTransferencias(new ActionEvent());
                }
                break;
            case ADD:
                adicionarQuantidade();
                // Removes the sign character that the keypad key may have left in the field.
                iptProduto.setText(iptProduto.getText().replace("+", ""));
                break;
            case SUBTRACT:
                diminuirQuantidade();
                iptProduto.setText(iptProduto.getText().replace("-", ""));
                break;
            case UP: {
                int indice = (idTableProduto.getSelectionModel().getSelectedIndex());
                // Stops at the first row. DOWN below stops at the last.
                if (indice > 0) {
                    idTableProduto.getSelectionModel().select(indice - 1);
                    idTableProduto.scrollTo(idTableProduto.getSelectionModel().getSelectedIndex());
                }

            }
            break;
            case DOWN: {
                int indice = (idTableProduto.getSelectionModel().getSelectedIndex());
                if (indice < idTableProduto.getItems().size() - 1) {
                    idTableProduto.getSelectionModel().select(indice + 1);
                    idTableProduto.scrollTo(idTableProduto.getSelectionModel().getSelectedIndex());
                }
            }
            break;
            case F12:
                if (!btnCaixa.isDisable()) {
                    abrirMenuCaixa();
                }
                break;
        }

    }

    /**
     * Barcode layout: one prefix character, then the product code, then the weight or total. With
     * 4 code digits and 5 weight digits, the code is characters 1-4 and the weight field is
     * characters 5-9.
     */
    public void criarPedidoPorConsultaCodigoBarras() throws NumberFormatException {
        Integer digitosCodigo = SessaoController.parametroEmpresaLogado.getQuantidade_digito_codigo_balanca();
        Integer digitosPeso = SessaoController.parametroEmpresaLogado.getQuantidade_digito_peso_balanca();
        BigDecimal quantidade = BigDecimal.ZERO;
        Integer posicaoFimCodigo = digitosCodigo + 1;
        Integer posicaoFimPeso = posicaoFimCodigo + digitosPeso;

        String codBarra = iptProduto.getText();
        String codigo = codBarra.substring(1, posicaoFimCodigo);
        // Parsing to Integer drops leading zeros before the lookup, so "0123" is looked up as
        // "123".
        Integer cod = Integer.parseInt(codigo);

        Produto produto = SessaoController.defaultDao.produtoDao.getByCodigoInterno(cod.toString());
        Unidade und = SessaoController.defaultDao.unidadeService.getByID(produto.getId_unidade_saida(), new Unidade());

        // Items sold by the unit, not in Kg or gr, read the quantity one character later and one
        // digit shorter. With the layout above that is characters 6-9.
        if (!und.getNome().equalsIgnoreCase("Kg") &&
                (!und.getNome().equalsIgnoreCase("gr") &&
                        (!produto.getPermite_venda_fracionada()))) {
            String qnt = codBarra.substring(posicaoFimCodigo + 1, posicaoFimPeso);
            Integer qntInteiro = Integer.parseInt(qnt);
            iptQntProd.setText(qntInteiro.toString());
            quantidade = new BigDecimal(qntInteiro);

        } else {
            String qnt = codBarra.substring(posicaoFimCodigo, posicaoFimPeso);
            quantidade = formataQtdeBalanca(produto, qnt);

            iptProduto.setText(cod.toString());
            if (SessaoController.parametroEmpresaLogado.getForma_captura_balanca().equals("0")) { //Captura o Peso
                iptQntProd.setText(quantidade.toString());
            } else { //Captura o Total
                BigDecimal preco = produto.getPreco();
                // Total mode: the encoded value is a price, so it is divided by the unit price.
                // Example: 12.50 / 25.00 = 0.50, kept at 2 decimals.
                quantidade = quantidade.divide(preco, 2, RoundingMode.HALF_UP);
                iptQntProd.setText(quantidade.toString());
            }
        }
        consultaProdutoPorCodigoBalanca(produto, quantidade);
    }

    /**
     * For fractional products the last N digits, where N is the configured scale decimals, become
     * the fraction. Example: "01250" with 3 decimals becomes 1.250. Other products parse the whole
     * field as an integer.
     */
    private BigDecimal formataQtdeBalanca(Produto prod, String qnt) {
        if (prod.getPermite_venda_fracionada()) {
            String inteiro = qnt.substring(0, qnt.length() - SessaoController.parametroEmpresaLogado.getQuantidade_casas_decimais_balanca());
            String decimais = qnt.substring(inteiro.length(), qnt.length());
            return new BigDecimal(inteiro + "." + decimais);
        }
        return new BigDecimal(Integer.parseInt(qnt));
    }

    private void consultaProdutoPorCodigo() throws NumberFormatException {
        if (!iptProduto.getText().isEmpty()) {
            String codigo = iptProduto.getText().trim();

            Produto produto = SessaoController.defaultDao.produtoDao
                    .getByCodigoInterno(codigo);
            if (produto != null) {

                try {
                    criarPedido(produto);
                } catch (NullPointerException e) {
                    LogUtils.error(e);
                    MetreMessage.dialogAlert("Produto não encontrado"
                            , this.region, this.iptProduto.getScene().getWindow());
                    iptProduto.setText("");
                }
            } else {
                MetreMessage.dialogAlert("Produto não encontrado"
                        , this.region, this.iptProduto.getScene().getWindow());
                iptProduto.setText("");
            }
        } else {
            buscaProdutos();
        }
    }

    private void consultaProdutoPorCodigoBalanca(Produto produto, BigDecimal qnt) throws NumberFormatException {
        if (produto != null) {

            try {
                // Quantities from the barcode are kept at 3 decimals.
                criarPedido(produto, qnt.setScale(3, RoundingMode.HALF_UP));
            } catch (NullPointerException e) {
                LogUtils.error(e);
                MetreMessage.dialogAlert("Produto não encontrado"
                        , this.region, this.iptProduto.getScene().getWindow());
                iptProduto.setText("");
            }
        } else {
            MetreMessage.dialogAlert("Produto não encontrado"
                    , this.region, this.iptProduto.getScene().getWindow());
            iptProduto.setText("");
        }
    }

    /**
     * Builds a one-unit item for the current table. Weighed items are launched right away. Other
     * items wait in pedido_temporario until the quantity is confirmed.
     */
    public void criarPedido(Produto p) {
        String tipoInputQnt = "";
        if (p != null) {
            // pedido_temporario is reset first, so an early return or a failure leaves a blank
            // item in place of the previous one.
            SessaoController.pedido_temporario = new Pedido_item();
            Pedido_item item = new Pedido_item(p, BigDecimal.ONE,
                    SessaoController.mesaCorrente,
                    SessaoController.garconCorrente,
                    SessaoController.mesaCorrente.getPedido_corrente());


            // Table numbers in the no-fee range, inclusive at both ends, clear the service fee on
            // the whole order. The table number must parse as an integer.
            if (Integer.parseInt(
                    SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa() ) {
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                item.setIncide_taxa_servico(false);
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            } else {
                item.setIncide_taxa_servico(p.getIncide_taxa_servico());

                if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {
                    // Fee = total x rate / 100, rounded down to cents. Example: 12.35 at 10% gives
                    // 1.235, stored as 1.23.
                    item.setTaxa_servico_valor(
                            item.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico())
                                    .divide(new BigDecimal(100), 2, RoundingMode.DOWN));
                } else {
                    item.setTaxa_servico_valor(BigDecimal.ZERO);
                }
            }

            if (p.getBalanca()) {
                tipoInputQnt = "FRACIONADA";
                try {
                    Balanca balanca = new Balanca(SessaoController.iniBalancas, p.getBalanca_pesagem());
                    String peso = balanca.getPesoBalcao(p, "B",this.region);
                    balanca.close();
                    item.setBalanca(true);
                    // A null reading means no weight was taken, so the fields are cleared and no
                    // item is kept.
                    if (peso == null) {
                        iptProduto.setText("");
                        iptQntProd.setText("");
                        Platform.runLater(() -> iptProduto.requestFocus());
                        return;
                    } else {
                        item.setQuantidade(new BigDecimal(peso));
                    }

                } catch (Exception e) {
                    LogUtils.error(e);
                    item.setBalanca(true);
                    MetreMessage.dialogAlert("Balança mal configurada ou problemas nos cabos!"
                            , this.region, this.iptProduto.getScene().getWindow());
                    // If the scale fails, the weight is typed in by hand instead.
                    item.setQuantidade(OUtils.trataPesoGramatura(Mensagem.mensagemInformacaoNumber("Informe o peso manualmente!", this.iptProduto.getScene(),region)));
                }


            } else if (p.getPermite_venda_fracionada()) {
                tipoInputQnt = "FRACIONADA";
                item.setBalanca(true);
            } else {
                tipoInputQnt = "NORMAL";
                item.setBalanca(false);
            }

            // Average cost is used only when it is present and above zero. Otherwise the plain
            // cost is used.
            BigDecimal custo = (p.getCusto_medio() != null)
                    ? (p.getCusto_medio().doubleValue() <= 0)
                    ? p.getCusto() : p.getCusto_medio() : p.getCusto();

            item.setCusto(custo);

            iptProduto.setText(p.getDescricao());
            if (tipoInputQnt.equals("FRACIONADA")) {
                iptQntProd.setText(trataSeProdutoBalanca(p, item.getQuantidade()).toString());
            } else {
                iptQntProd.setText("1");
            }

            SessaoController.pedido_temporario = item;
            iptQntProd.requestFocus();
            Platform.runLater(() -> iptQntProd.selectAll());
            btnOK.setDisable(false);
            // Scale items already have their weight, so they are launched without waiting for
            // confirmation.
            if (tipoInputQnt.equals("FRACIONADA") && p.getBalanca()) {
                lancarItemBtn(new ActionEvent());
            }
        }
    }

    /**
     * Barcode version: the quantity comes from the code, and the item is always launched by firing
     * OK.
     */
    public void criarPedido(Produto produto, BigDecimal qnt) {

        if (produto != null) {
            SessaoController.pedido_temporario = new Pedido_item();
            Pedido_item item = new Pedido_item(produto, qnt, SessaoController.mesaCorrente,
                    SessaoController.garconCorrente,
                    SessaoController.mesaCorrente.getPedido_corrente());

            if (Integer.parseInt(
                    SessaoController.mesaCorrente.getNumero_mesa()) >= SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa()
                    && Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa()) <= SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa() ) {
                SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
                item.setIncide_taxa_servico(false);
                item.setTaxa_servico_valor(BigDecimal.ZERO);
            } else {
                item.setIncide_taxa_servico(produto.getIncide_taxa_servico());

                if (item.getIncide_taxa_servico() && SessaoController.pedidoCorrente.getTaxa_servico().doubleValue() > 0) {
                    item.setTaxa_servico_valor(item.getTotal()
                            .multiply(SessaoController.pedidoCorrente.getTaxa_servico())
                            .divide(new BigDecimal(100), 2, RoundingMode.DOWN));
                } else {
                    item.setTaxa_servico_valor(BigDecimal.ZERO);
                }
            }
            // The scale is read only when the barcode carried a zero quantity.
            if (produto.getBalanca() && qnt.doubleValue() == 0) {
                try {
                    Balanca balanca = new Balanca(SessaoController.iniBalancas, produto.getBalanca_pesagem());
                    String peso = balanca.getPesoBalcao(produto, "B",this.region);
                    item.setBalanca(true);
                    item.setQuantidade(new BigDecimal(peso));
                } catch (Exception e) {
                    LogUtils.error(e);
                    item.setBalanca(true);
                    MetreMessage.dialogAlert("Balança mal configurada ou problemas nos cabos!"
                            , this.region, this.iptProduto.getScene().getWindow());
                    item.setBalanca(true);
                    item.setQuantidade(OUtils.trataPesoGramatura(Mensagem.mensagemInformacaoNumber("Informe o peso manualmente!", this.iptProduto.getScene(), region)));
                }

            }
            iptProduto.setText(produto.getDescricao());
            SessaoController.pedido_temporario = item;
            // Every item created here is marked as weighed, whatever the earlier branches set.
            item.setBalanca(Boolean.TRUE);
            iptQntProd.setText(item.getQuantidade().toString());
            iptQntProd.requestFocus();
            Platform.runLater(() -> iptQntProd.selectAll());
            btnOK.setDisable(false);
            btnOK.fire();

        }
    }

}
