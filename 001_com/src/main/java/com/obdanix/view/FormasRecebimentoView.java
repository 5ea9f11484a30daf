/*
 * Drives the screen where the selected receivables are paid off, with the controller object
 * holding all shared state: totals, combo boxes, panels and the receipts table. On construction it
 * resets the amount received and sums the selected accounts into the amount to receive. It then
 * loads the payment methods, applies input masks and only after that attaches the method listener,
 * so the first method is handled by an explicit call rather than by the listener. Picking a method
 * rebuilds the optional panels. Deleting a table row subtracts its value and refreshes the
 * remaining balance through atualizaTotal.
 */
package com.obdanix.view;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Administradora_bandeira;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.controller.FormasRecebimentoController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.ContasReceber;
import com.obdanix.pojo.FormaRecebimento;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

public class FormasRecebimentoView {

    FormasRecebimentoController formasRecebimentoController;

    public FormasRecebimentoView(FormasRecebimentoController forma) {
        this.formasRecebimentoController = forma;
        initComponents();
    }

    private void initComponents() {
        formasRecebimentoController.totalRecebido = new BigDecimal(BigInteger.ZERO);
        // With more than one account selected the amount field is disabled, so the amount is the
        // full remaining balance that atualizaTotal writes into it.
        if (formasRecebimentoController.contas.stream().filter((c) -> (c.getSelecionado())).collect(Collectors.toList()).size() > 1) {
            formasRecebimentoController.iptValorRecebido.setDisable(true);
        }
        // Sum of getValor over selected accounts only, e.g. 10.00 and 25.50 give 35.50; with none
        // selected the reduce yields BigDecimal.ZERO.
        formasRecebimentoController.totalReceber = formasRecebimentoController.contas.stream().filter((p) -> (p.getSelecionado())).map(ContasReceber::getValor).reduce(BigDecimal.ZERO, BigDecimal::add);
        carregaFormasRecebimento();
        trataFieldsCase();
        formasRecebimentoController.cbFormaRecebimento.valueProperty().addListener((ChangeListener<Forma_quitacao>) (ObservableValue<? extends Forma_quitacao> observable, Forma_quitacao oldValue, Forma_quitacao newValue) -> {
            if (newValue != null) {
                trataFormaSelecionada();
            }
        });
        carregaColunasDaTabela();
        atualizaTotal();
    }

    private void trataFieldsCase() {
        MaskFieldUtil.monetaryField(formasRecebimentoController.iptValorRecebido);
        MaskFieldUtil.fieldToUPPER(formasRecebimentoController.iptTitular);
        MaskFieldUtil.foneField(formasRecebimentoController.iptTelefone);
        MaskFieldUtil.cpfCnpjField(formasRecebimentoController.iptCNPJ);
        MaskFieldUtil.fieldToUPPER(formasRecebimentoController.iptBanco);
        MaskFieldUtil.numericField(formasRecebimentoController.iptNumConta);
        MaskFieldUtil.numericField(formasRecebimentoController.iptAgencia);
        MaskFieldUtil.numericField(formasRecebimentoController.iptNumCheque);
    }

    /**
     * Removes every optional panel before adding the ones for the chosen method, so switching
     * methods never leaves an earlier method's panel behind; removing a node that is not present
     * is a no-op.
     */
    private void trataFormaSelecionada() {
        if (formasRecebimentoController.cbFormaRecebimento.getValue() != null) {
            Forma_quitacao fq = formasRecebimentoController.cbFormaRecebimento.getValue();
            formasRecebimentoController.vboxFormas.getChildren().remove(formasRecebimentoController.hBoxCartao);
            formasRecebimentoController.vboxFormas.getChildren().remove(formasRecebimentoController.vBoxCredito);
            formasRecebimentoController.vboxFormas.getChildren().remove(formasRecebimentoController.vBoxContaBancaria);
            formasRecebimentoController.vboxFormas.getChildren().remove(formasRecebimentoController.vBoxCheque);
            // hBoxValor is removed and re-added below so the value row always ends up as the last
            // child, after any method-specific panel.
            formasRecebimentoController.vboxFormas.getChildren().remove(formasRecebimentoController.hBoxValor);
            switch (fq.getForma()) {
                case "CC":
                    formasRecebimentoController.vboxFormas.getChildren().add(formasRecebimentoController.hBoxCartao);
                    // Card ("CC") loads the active administrator types of the logged company and
                    // appends them to the combo, then installs the combo's label converter and
                    // brand listener.
                    List<Administradora_tipo> administradoras = SessaoController.defaultDao.administradoraTipoService.customSelect("select * from administradora_tipo where ativo = 1 and id_empresa = "
                            + SessaoController.empresaLogada.getId_empresa(), new Administradora_tipo());
                    formasRecebimentoController.cbAdministradoraTipo.getItems().addAll(administradoras);
                    trataCombosAdministradoraBandeira();
                    break;
                case "CH":
                    formasRecebimentoController.vboxFormas.getChildren().add(formasRecebimentoController.vBoxCheque);
                    break;
                default:
                    break;
            }
            formasRecebimentoController.vboxFormas.getChildren().add(formasRecebimentoController.hBoxValor);
            formasRecebimentoController.iptValorRecebido.requestFocus();
        }
    }

    /**
     * Remaining balance is totalReceber minus totalRecebido, e.g. 35.50 - 10.00 = 25.50; it is
     * written both as the total still due and as the suggested amount received, using two
     * different formatting helpers.
     */
    public void atualizaTotal() {
        formasRecebimentoController.iptTotalReceber.setText(OUtils.formatToMoney(formasRecebimentoController.totalReceber.subtract(formasRecebimentoController.totalRecebido)));
        formasRecebimentoController.iptValorRecebido.setText(OUtils.formataParaMoeda(formasRecebimentoController.totalReceber.subtract(formasRecebimentoController.totalRecebido)));
    }

    private void trataCombosAdministradoraBandeira() {

        // Each label is the administrator name fetched from the database by id, plus "Crédito"
        // when tipo is "C" and "Débito" for any other value, so each item rendered costs one
        // query.
        formasRecebimentoController.cbAdministradoraTipo.setConverter(new StringConverter<Administradora_tipo>() {
            @Override
            public String toString(Administradora_tipo object) {
                StringBuilder saida = new StringBuilder();
                saida.append(SessaoController.defaultDao.administradoraBandeiraService.CustomQueryString("select nome from administradora where ativo = 1 and id_administradora = " +
                        object.getId_administradora()));
                saida.append(" ").append("C".equals(object.getTipo()) ? "Crédito" : "Débito");
                return saida.toString();
            }

            @Override
            public Administradora_tipo fromString(String string) {
                // The typed text is ignored; the current selection is returned unchanged.
                return formasRecebimentoController.cbAdministradoraTipo.getValue();
            }
        });

        // On a new administrator type, resolves its administradora_bandeira rows to Bandeira
        // objects one getByID call at a time and replaces the brand combo's items wholesale via
        // setItems.
        formasRecebimentoController.cbAdministradoraTipo.valueProperty().addListener((ChangeListener<Administradora_tipo>) (ObservableValue<? extends Administradora_tipo> observable, Administradora_tipo oldValue, Administradora_tipo newValue) -> {
            if (newValue != null) {
                ObservableList<Bandeira> bandeiras = FXCollections.observableArrayList();
                String sql = "select * from administradora_bandeira where id_administradora =" + newValue.getId_administradora();
                for (Administradora_bandeira ab : SessaoController.defaultDao.administradoraBandeiraService.customSelect(sql, new Administradora_bandeira())) {
                    bandeiras.add(SessaoController.defaultDao.bandeiraService.getByID(ab.getId_bandeira(), new Bandeira()));
                }
                formasRecebimentoController.cbBandeira.setItems(bandeiras);
            }
        });

    }

    /**
     * Only methods flagged usado_ECF = 1 whose forma is not V, B, N or CR are offered. When any
     * exist the first is selected and handled directly, since the value listener is not attached
     * yet. On any exception the error is logged and the combo stays empty.
     */
    private void carregaFormasRecebimento() {
        try {
            String sql = "select * from forma_quitacao f where f.usado_ECF = 1 and f.forma not in ('V','B','N','CR');";
            List<Forma_quitacao> formas = SessaoController.defaultDao.formasQuitacaoService.customSelect(sql);
            if (!formas.isEmpty()) {
                formasRecebimentoController.cbFormaRecebimento.getItems().addAll(formas);
                formasRecebimentoController.cbFormaRecebimento.getSelectionModel().select(0);
                trataFormaSelecionada();
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    /**
     * Method and value columns read the descricao and valor properties of FormaRecebimento.
     */
    private void carregaColunasDaTabela() {
        formasRecebimentoController.colFormaRecebimento.setCellValueFactory(new PropertyValueFactory("descricao"));
        formasRecebimentoController.colValorRecebido.setCellValueFactory(new PropertyValueFactory("valor"));
        // Builds a fresh delete button each time a cell value is requested; the button captures
        // its own row so the action removes exactly that receipt.
        formasRecebimentoController.colExcluirRecebimento.setCellValueFactory((TableColumn.CellDataFeatures<FormaRecebimento, Button> cellData) -> {
            FormaRecebimento rec = cellData.getValue();
            Button button = new Button("");
            button.setStyle("-fx-min-width: 32px");
            button.getStyleClass().add("btn btn-danger");
            button.getStyleClass().add("remove-min");
            button.setOnAction((event) -> {
                // Subtracting before removal keeps totalRecebido equal to the sum of the rows
                // still in the table, which atualizaTotal relies on.
                formasRecebimentoController.totalRecebido = formasRecebimentoController.totalRecebido.subtract(rec.getValor());
                formasRecebimentoController.tblRecebimentos.getItems().remove(rec);
                atualizaTotal();
            });
            return new SimpleObjectProperty<>(button);
        });

    }
}
