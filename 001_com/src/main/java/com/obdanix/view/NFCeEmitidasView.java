/*
 * Runs the screen that lists NFC-e notes (modelo '65') in two tables: normal notes issued from the
 * day before to the day after today, and every note whose situacao is "Em Contigência". The
 * constructor loads both lists, binds columns and selection listeners, then blanks the detail
 * panel. Choosing a row hands the note to carregarDadosNota, which fills the labels, enables or
 * disables the action buttons and adds or removes gridCancelamento and gridContigencia according
 * to situacao. The transmit, cancel and search actions reload the lists afterwards, and they act
 * on the last row chosen in each table.
 */
package com.obdanix.view;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Nota_saida;
import com.obdanix.ECF.model.Transacao_tef;
import com.obdanix.components.TableRowNFCe;
import com.obdanix.controller.CaixaConferidoController;
import com.obdanix.controller.NFCeEmitidasController;
import com.obdanix.controller.SessaoController;
import com.obdanix.nfce.NFCEUtil;
import com.obdanix.paf.util.MaskFieldUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.TefUtil;

import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class NFCeEmitidasView {

    public NFCeEmitidasController controller;
    /**
     * Starts as an empty Nota_saida, so the actions never see null before a row is picked. It is
     * also the second argument of every customSelect call in this class.
     */
    private Nota_saida notaSelecionada;
    private Nota_saida notaContigenciaSelecionada;

    public ObservableList<Nota_saida> notas = FXCollections.observableArrayList();
    public ObservableList<Nota_saida> notasContigencia = FXCollections.observableArrayList();

    public NFCeEmitidasView(NFCeEmitidasController controller) {
        this.controller = controller;
        this.notaSelecionada = new Nota_saida();
        this.notaContigenciaSelecionada = new Nota_saida();
        this.controller.region.setStyle("-fx-background-color: #00000099;");
        this.controller.region.setVisible(false);
        // startData must run before startComponents, because startComponents binds the tables to
        // these lists and writes their sizes into the tab titles.
        startData();
        startComponents();
        carregarDadosNota(null);
    }

    public void startComponents() {
        // PREENCHA NOTAS NORMAIS
        controller.colNormalNumero.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNumero()));
        // Looks up the client name with one query for each cell the table renders.
        controller.colNormalCliente.setCellValueFactory(cell -> new SimpleStringProperty(SessaoController.defaultDao.clienteService.CustomQueryString("select nome from cliente where id_cliente = " + cell.getValue().getId_cliente())));
        controller.colNormalStatus.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getSituacao()));
        // Only ambiente "2" is shown as Homologação; any other value is shown as Produção.
        controller.colNormalAmbiente.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getAmbiente().equals("2") ? "Homologação" : "Produção"));
        controller.colNormalTotal.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getValor_total_nota().toString()));
        controller.tblNotasNormais.setItems(notas);
        // The count is read once, here. It changes only when startComponents runs again, so a
        // reload done elsewhere leaves the old number.
        controller.tabNormais.setText("NORMAL (" + notas.size() + ")");
        // A non-null selection is stored and shown. A null one, such as when the items are
        // replaced, only blanks the panel and keeps the stored note.
        controller.tblNotasNormais.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Nota_saida> observable, Nota_saida oldValue, Nota_saida newValue) -> {
                    if (newValue != null) {
                        notaSelecionada = newValue;
                        carregarDadosNota(newValue);
                    } else {
                        carregarDadosNota(null);
                    }
                });

        // PREENCHA NOTAS DE CONTIGÊNCIA
        controller.colContigenciaNumero.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNumero()));
        controller.colContigenciaCliente.setCellValueFactory(cell -> new SimpleStringProperty(SessaoController.defaultDao.clienteService.CustomQueryString("select nome from cliente where id_cliente = " + cell.getValue().getId_cliente())));
        controller.colContigenciaEmissao.setCellValueFactory(cell -> new SimpleStringProperty(OUtils.formataDataTime(cell.getValue().getData_contigencia())));
        controller.colContigenciaMotivo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getMotivo_contigencia()));
        controller.colContigenciaValor.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getValor_total_nota().toString()));
        controller.tblNotasContigencia.setItems(notasContigencia);
        controller.tabContigencia.setText("CONTIGÊNCIA (" + notasContigencia.size() + ")");
        // This listener stores into notaContigenciaSelecionada, which is the note
        // enviarNFCeContigencia sends.
        controller.tblNotasContigencia.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Nota_saida> observable, Nota_saida oldValue, Nota_saida newValue) -> {
                    if (newValue != null) {
                        notaContigenciaSelecionada = newValue;
                        carregarDadosNota(newValue);
                    } else {
                        carregarDadosNota(null);
                    }
                });

        // Switches the single filter field between search by number (integer mask, cbDia off) and
        // search by date (date mask, cbDia on). pesquisarNotas reads cbDia to choose the mode. The
        // text is cleared so that old input never sits under the new mask.
        controller.cbNumero.selectedProperty().addListener(
                (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                    if (newValue) {
                        controller.iptFiltro.setText("");
                        controller.cbDia.setSelected(false);
                        MaskFieldUtil.mascaraNumeroInteiro(controller.iptFiltro);
                    } else {
                        controller.iptFiltro.setText("");
                        controller.cbDia.setSelected(true);
                        MaskFieldUtil.mascaraData(controller.iptFiltro);
                    }
                });

        // Only the normal table uses TableRowNFCe rows; the contingency table keeps the default
        // rows.
        controller.tblNotasNormais.setRowFactory(tbl -> new TableRowNFCe());
    }

    /**
     * Creates new list objects. A table already bound to the old lists keeps showing them until
     * setItems is called again, which is why callers run startComponents after this. The normal
     * window goes from addDia(now, -1) to addDia(now, +1) on dt_emissao. The contingency query has
     * no date limit.
     */
    public void startData() {
        notas = FXCollections.observableArrayList();
        notasContigencia = FXCollections.observableArrayList();
        notas.addAll(SessaoController.defaultDao.notaSaidaService.customSelect(
                "select * from nota_saida where modelo = '65' and situacao != 'Em Contigência' and dt_emissao >= '" + OUtils.formataDataSQL(OUtils.addDia(new Date(), -1)) + "' and dt_emissao <= '" + OUtils.formataDataSQL(OUtils.addDia(new Date(), 1)) + "'",
                    notaSelecionada));
        notasContigencia.addAll(SessaoController.defaultDao.notaSaidaService.customSelect(
                "select * from nota_saida where modelo = '65' and situacao = 'Em Contigência'", notaSelecionada));
    }

    /**
     * With null, every label shows "...." and the cancel and transmit buttons are disabled.
     * Reimprimir and the grids are left as the last note set them.
     */
    public void carregarDadosNota(Nota_saida ns) {
        // aqui sera checado todos os status e vered como deve ficar
        if (ns != null) {
            controller.lblNumero.setText(ns.getNumero());
            controller.lblCliente.setText(SessaoController.defaultDao.clienteService.CustomQueryString("select nome from cliente where id_cliente = " + ns.getId_cliente()));
            controller.lblModelo.setText(ns.getModelo());
            controller.lblChave.setText(ns.getChave_acesso());
            controller.lblAcrescimos.setText(OUtils.formatToMoney(ns.getOutras_despesas()));
            controller.lblDescontos.setText(OUtils.formatToMoney(ns.getDesconto()));
            controller.lblTotal.setText(OUtils.formatToMoney(ns.getValor_total_nota()));
            // The digitação label shows data_contigencia, whatever the situacao.
            controller.lblDigitacao.setText(OUtils.formataDataTime(ns.getData_contigencia()));

            // The situacao strings are compared exactly, accents included, so they must match the
            // values saved with the note.
            if (ns.getSituacao().equals("Em Contigência")) {
                // The send deadline shown is data_contigencia plus 23 hours. For example, a note
                // put in contingency at 10:00 shows 09:00 the next day.
                controller.lblDataEnvioContigencia.setText(OUtils.formataDataTime(OUtils.addHora(ns.getData_contigencia(), 23)));
                if (controller.gridRight.getChildren().indexOf(controller.gridCancelamento) > -1) {
                    controller.gridRight.getChildren().remove(controller.gridCancelamento);
                }
                controller.btnTransmitir.setDisable(false);
                controller.lblEmissao.setText("");
                // Each add or remove is guarded with indexOf, because JavaFX refuses the same node
                // twice in a children list.
                if (controller.gridRight.getChildren().indexOf(controller.gridContigencia) == -1) {
                    controller.gridRight.getChildren().add(controller.gridContigencia);
                }
                if (controller.gridRight.getChildren().indexOf(controller.gridCancelamento) > -1) {
                    controller.gridRight.getChildren().remove(controller.gridCancelamento);
                }
            } else if (ns.getSituacao().equals("Nota Fiscal Cancelada")) {
                // A cancelled note allows no action. The cancellation grid is shown with the
                // actual cancellation time and the label "CANCELAMENTO EM".
                controller.btnCancelarNota.setDisable(true);
                controller.btnReimprimir.setDisable(true);
                controller.btnTransmitir.setDisable(true);

                controller.lblAvisoCancelamento.setText("CANCELAMENTO EM");
                controller.lblDataCancelamento.setText(OUtils.formataDataTime(ns.getDt_cancelamento()));
                if (controller.gridRight.getChildren().indexOf(controller.gridCancelamento) == -1) {
                    controller.gridRight.getChildren().add(controller.gridCancelamento);
                }

            } else if (ns.getSituacao().contains("Rejeicao") || ns.getSituacao().contains("Rejeição")) {
                // Both spellings of rejection are matched by contains. Only the buttons change,
                // and the grids stay as the previous note left them.
                controller.btnCancelarNota.setDisable(true);
                controller.btnReimprimir.setDisable(true);
                controller.btnTransmitir.setDisable(true);
            } else {
                // Every other situacao is treated as an issued note. It cannot be transmitted, the
                // contingency grid is removed and the grid label becomes a deadline.
                controller.btnTransmitir.setDisable(true);
                if (controller.gridRight.getChildren().indexOf(controller.gridContigencia) > -1) {
                    controller.gridRight.getChildren().remove(controller.gridContigencia);
                }
                controller.lblAvisoCancelamento.setText("CANCELAMENTO ATÉ");
                controller.lblEmissao.setText(OUtils.formataDataTime(ns.getDt_saida()));
                // prazo de cancelamento: 24 horas após a emissão
                if (new Date().after(OUtils.addHora(ns.getDt_emissao(), 24))) {
                    if (controller.gridRight.getChildren().indexOf(controller.gridCancelamento) > -1) {
                        controller.gridRight.getChildren().remove(controller.gridCancelamento);
                    }
                    controller.btnCancelarNota.setDisable(true);
                    controller.btnReimprimir.setDisable(true);
                    Mensagem.mesagemAlerta("O Prazo de Cancelamento da NF " + ns.getNumero() + " já expirou!");
                } else {
                    if (controller.gridRight.getChildren().indexOf(controller.gridCancelamento) == -1) {
                        controller.gridRight.getChildren().add(controller.gridCancelamento);
                    }
                    controller.btnCancelarNota.setDisable(false);
                    // The label shows the same dt_emissao plus 24 hours that the check above uses.
                    controller.lblDataCancelamento.setText(OUtils.formataDataTime(OUtils.addHora(ns.getDt_emissao(), 24)));
                }
                controller.btnReimprimir.setDisable(false);
            }
        } else {
            controller.lblNumero.setText("....");
            controller.lblCliente.setText("....");
            controller.lblModelo.setText("....");
            controller.lblChave.setText("....");
            controller.lblEmissao.setText("....");
            controller.lblAcrescimos.setText("....");
            controller.lblDescontos.setText("....");
            controller.lblTotal.setText("....");
            controller.btnCancelarNota.setDisable(true);
            controller.btnTransmitir.setDisable(true);
        }
    }

    public void enviarNFCeContigencia() {
        // Only the contingency selection is used here; notaSelecionada is not involved.
        System.out.println("notaSelecionada.getId_nota_saida(); " + notaContigenciaSelecionada.getId_nota_saida());
        String retorno = NFCEUtil.enviarNFCeContigencia(notaContigenciaSelecionada.getXml(), notaContigenciaSelecionada);
        System.out.println("RETORNO: " + retorno);
        // A null return leaves the screen as it was, with no message. Any text returned causes a
        // full reload before the text is shown.
        if (retorno != null) {
            // carrega novos dados das notas para a tela
            startData();
            // startComponents rebinds the tables to the lists startData just created and refreshes
            // both tab counts.
            startComponents();
            carregarDadosNota(null);
            // exibe mensagem com o retorno do envio
            Mensagem.mesagemInfo(retorno);
        }
    }

    public void cancelarNFCe() {
        // A null motivo skips the whole cancellation.
        String motivo = Mensagem.mensagemInformacaoRequired("450", controller.region,
                "Cancelamento da NFCE-e!\nO motivo deve ter no mínimo 15 Caracteres!");
        if (motivo != null) {
            try {
                // Accents are stripped from the reason before it is sent.
                motivo = OUtils.removeAcentos(motivo);
                Nota_saida ns = NFCEUtil.cancelarNFe(notaSelecionada, motivo);
                if (ns != null) {
                    // The cash reversal runs only when the returned note is really cancelled. If
                    // it fails, an alert is shown and the note is still saved below.
                    if (ns.getSituacao().equals("Nota Fiscal Cancelada")) {
                        try {
                            estornarCaixa(notaSelecionada);
                        } catch (Exception e) {
                            MetreMessage.dialogAlert("Não foi possível estornar no caixa! Verifique o log.", null, null);
                            LogUtils.error(e);
                        }
                        Mensagem.mesagemInfo("Nota fiscal cancelada!");
                    } else {
                        Mensagem.mesagemAlerta("Nota fiscal não cancelada!\n" + ((ns.getRetorno_motivo_cancelamento()) != null ? ns.getRetorno_motivo_cancelamento() : "Sem Conexão!"));
                    }
                    // atualiza nota e exibe nota atualizada
                    SessaoController.defaultDao.notaSaidaService.merge(ns);
                    notaSelecionada = ns;
                    // Only the normal list is reloaded, with the same date window as startData.
                    // The tab title keeps its old count.
                    notas = FXCollections.observableArrayList();
                    notas.addAll(SessaoController.defaultDao.notaSaidaService.customSelect(
                                "select * from nota_saida where modelo = '65' and situacao != 'Em Contigência' and dt_emissao >= '" + OUtils.formataDataSQL(OUtils.addDia(new Date(), -1)) + "' and dt_emissao <= '" + OUtils.formataDataSQL(OUtils.addDia(new Date(), 1)) + "'",
                            notaSelecionada));
                    controller.tblNotasNormais.setItems(notas);
                    // TEF reversal needs an active TEF session and a successful cancellation. Each
                    // transação for the note's num_pedido that still has cancelado = 0 goes to
                    // TefUtil.cancelaTef, with the screen's window as owner.
                    if(SessaoController.tef != null && ns.getSituacao().equals("Nota Fiscal Cancelada")) {
                        List<Transacao_tef> transacoes = SessaoController.defaultDao.transacaoTefService.customSelect("select * from transacao_tef where cancelado = 0 and id_pedido = " + notaSelecionada.getNum_pedido(), new Transacao_tef());
                        for(Transacao_tef t : transacoes) {
                            TefUtil.cancelaTef(t, null, controller.btnCancelarNota.getScene().getWindow());
                        }
                    }
                } else { // RETORNO NULO
                    MetreMessage.dialogAlert("Não foi possível cancelar a NFC-e na receita!", null, null);

                }
            } catch (Exception ex) {
                MetreMessage.dialogAlert("Não foi possível estornar no caixa! Verifique o log.\n" + ex.getMessage(), null, null);

            }
        }
    }

    public void estornarCaixa(Nota_saida ns) {
        // A note with no num_pedido has nothing to reverse, so the method stops after the alert.
        if(ns.getNum_pedido() == null){
            MetreMessage.dialogAlert("A nota " + ns.getNumero() + " não possui um pedido associado para efetuar o estorno!", null, null);
            return;
        }
        CaixaConferidoController cc = new CaixaConferidoController();
        // num_pedido is parsed as an int. A value that is not numeric throws
        // NumberFormatException, which the try block in cancelarNFCe catches.
        Boolean r = cc.estornaConta(Integer.parseInt(ns.getNum_pedido()), "Cancelamento de NFC-e", ns.getNumero());
        if (!r) {
            MetreMessage.dialogAlert("Não foi possível estornar no caixa!", null, null);
        }
    }

    public void inutilizarNFCe() {

    }

    public void excluirNFCe() {

    }

    public void pesquisarNotas() {
        // An empty clause means no filter: every note of the active kind is listed.
        String clausula = "";
        if (controller.cbDia.isSelected() && !controller.iptFiltro.getText().isEmpty()) { // FILTRO POR DATA
            System.out.println("LENGTH: " + controller.iptFiltro.getText().length());
            // Date mode accepts only 10-character text in the DD/MM/YYYY layout the date mask
            // gives.
            if (controller.iptFiltro.getText().length() != 10) {
                MetreMessage.dialogAlert("Informe uma data válida!", null, null);
                controller.iptFiltro.requestFocus();
                controller.iptFiltro.selectAll();
                return;
            }
            String data = controller.iptFiltro.getText();
            System.out.println("DATA: " + data);
            String dia = data.substring(0, 2).replace("'", "''");
            String mes = data.substring(3, 5).replace("'", "''");
            String ano = data.substring(6, 10).replace("'", "''");
            // Characters 0–2, 3–5 and 6–10 are rearranged, so DD/MM/YYYY becomes YYYY-MM-DD. Notes
            // typed on or after that day are kept, with no upper bound.
            clausula = " and dt_digitacao >= '" + ano + "-" + mes + "-" + dia + "' order by id_nota_saida desc";
        } else if (!controller.iptFiltro.getText().isEmpty()) { // BUSCAR PELO NÚMERO DA NOTA
            // Number mode matches numero exactly. Single quotes are doubled before the text is
            // concatenated into the SQL.
            clausula = " and numero = '" + controller.iptFiltro.getText().replace("'", "''") + "' order by id_nota_saida desc";
        }
        // Only the list of the tab now open is searched and rebound; the other table is untouched.
        if (controller.tabNormais.isSelected()) {
            notas = FXCollections.observableArrayList();
            notas.addAll(SessaoController.defaultDao.notaSaidaService.customSelect(
                        "SELECT id_nota_saida, xml, id_empresa, id_usuario, id_forma_quitacao, id_cliente, id_prazo_quitacao,   tipo,numero, serie, chave_acesso, dt_emissao, dt_saida,  base_calculo_icms,  valor_icms,  base_calculo_icms_st, valor_icms_st,  valor_imp_importacao,  valor_total_produtos, valor_frete, valor_seguro,  desconto, outras_despesas,valor_total_ipi, valor_total_nota,   informacoes_complementares, dt_cancelamento, motivo_cancelamento,   situacao, lote,protocolo_autorizacao, data_autorizacao, recibo_autorizacao,  protocolo_cancelamento,  id_transportadora,modalidade_frete, id_cfop,   frete, placa, uf_frete,  modelo, total_pis, total_cofins, num_pedido, forma_pagamento,  tipo_emissao, finalidade,  fone_cliente,dt_digitacao, sistema, acrescimo, retorno_motivo_cancelamento, chave_acesso_devolucao,ambiente,data_contigencia, motivo_contigencia, qr_code  FROM   nota_saida  where modelo = '65' and situacao != 'Em Contigência' " + clausula,
                    notaSelecionada));
            controller.tblNotasNormais.setItems(notas);
        } else { // PESQUISA E COMPLEMENTA NOTAS CONTINGÊNCIA
            notasContigencia = FXCollections.observableArrayList();
            notasContigencia.addAll(SessaoController.defaultDao.notaSaidaService.customSelect(
                        "SELECT id_nota_saida, xml, id_empresa, id_usuario, id_forma_quitacao, id_cliente, id_prazo_quitacao,   tipo,numero, serie, chave_acesso, dt_emissao, dt_saida,  base_calculo_icms,  valor_icms,  base_calculo_icms_st, valor_icms_st,  valor_imp_importacao,  valor_total_produtos, valor_frete, valor_seguro,  desconto, outras_despesas,valor_total_ipi, valor_total_nota,   informacoes_complementares, dt_cancelamento, motivo_cancelamento,   situacao, lote,protocolo_autorizacao, data_autorizacao, recibo_autorizacao,  protocolo_cancelamento,  id_transportadora,modalidade_frete, id_cfop,   frete, placa, uf_frete,  modelo, total_pis, total_cofins, num_pedido, forma_pagamento,  tipo_emissao, finalidade,  fone_cliente,dt_digitacao, sistema, acrescimo, retorno_motivo_cancelamento, chave_acesso_devolucao,ambiente,data_contigencia, motivo_contigencia, qr_code  FROM   nota_saida  where modelo = '65' and situacao = 'Em Contigência' " + clausula,
                    notaSelecionada));
            controller.tblNotasContigencia.setItems(notasContigencia);
        }

    }

}
