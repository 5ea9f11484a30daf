/*
 * Prepares the home screen from session state. carregarTipo applies only to CAIXA terminals.
 * Without an open cash register it offers to open one; declining leaves a placeholder register
 * marked "Aguardando Abertura". If a register is open but its date differs from today's, it warns,
 * unless checagemCaixa is already "S". carregarModulos then hides module buttons that the terminal
 * or company parameters do not enable. All dialogs run later on the JavaFX thread, after
 * construction.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Caixa;
import com.obdanix.controller.AppControllerController;
import com.obdanix.controller.HomeController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.pojo.TipoTerminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public class HomeView {

    public HomeController homeController;

    public HomeView(HomeController homeController) {
        this.homeController = homeController;
        carregarTipo();
        carregarModulos();
    }

    public void carregarTipo() {
        if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString())) {
            // A null current register on the user also clears the session's register before the
            // user is asked.
            if (SessaoController.usuarioCorrente.getCaixa_corrente() == null) {
                SessaoController.caixaCorrente = null;
                Platform.runLater(() -> {
                    if (MetreMessage.dialogConfirm("Atenção", "Você não possui caixa aberto.\nDeseja abrir agora?", homeController.region, homeController.iptProduto.getScene().getWindow())) {
                        try {
                            SessaoController.itensTemporarios = new ArrayList<>();
                            if (homeController.itensData != null) {
                                // Items still in "Pedido" state are copied into the session so
                                // they survive the switch to the register-opening flow; itensData
                                // may be null, in which case the list stays empty.
                                SessaoController.itensTemporarios.addAll(homeController.itensData.filtered(p -> p.getSituacao().equals("Pedido")));
                            }
                            Modulo.toCaixa(AppControllerController.appControllerController.conteudo);
                            Modulo.novaJanelaAnchor(getClass().getResource("/fxml/AbrirCaixaFXML.fxml"), AppControllerController.appControllerController.conteudo.getScene().getWindow());
                        } catch (IOException ex) {
                            Logger.getLogger(HomeController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        SessaoController.caixaCorrente = new Caixa();
                        SessaoController.caixaCorrente.setSituacao("Aguardando Abertura");
                    }
                });

            } else if ((OUtils.formataData(new Date()) == null ? OUtils.formataData(SessaoController.caixaCorrente.getDt_caixa()) != null : !OUtils.formataData(new Date()).equals(OUtils.formataData(SessaoController.caixaCorrente.getDt_caixa())))
                    && "N".equals(SessaoController.checagemCaixa)) {
                Platform.runLater(() -> {

                    if (Mensagem.mensagemConfirm("A Data de Operação do aplicativo é diferente da data do Sistema Operacional.\nVerifique se efetuou a operação de fechamento do caixa. \n \nData do Sistema: "
                                    + OUtils.formataData(new Date()) + "\nData do Caixa: " + OUtils.formataData(SessaoController.caixaCorrente.getDt_caixa()) + "\n\n" +
                                    "Caso continue a trabalhar o faturamento será referente ao dia " + OUtils.formataData(SessaoController.caixaCorrente.getDt_caixa()),
                            "Importante!", "Continuar", "Fechar Caixa", homeController.region)) {
                        // Continuing sets checagemCaixa to "S", which fails the "N" test above, so
                        // this warning is not shown again while it stays "S".
                        SessaoController.checagemCaixa = "S";
                    } else {
                        // tipoFechamento "1" navigates to the checked closing screen inside the
                        // main content; any other value opens the blind closing screen as a
                        // separate decorated window.
                        if (SessaoController.parametroLogado.getTipoFechamento().equals("1")) {
                            Modulo.to(AppControllerController.appControllerController.conteudo, "/fxml/FechamentoCaixaConferidoFXML.fxml");
                        } else {
                            Modulo.novaJanelaAnchorDecorated(this.getClass().getResource("/fxml/FechamentoCaixaCegoFXML.fxml"), AppControllerController.appControllerController.conteudo.getScene().getWindow());
                        }
                    }

                });

            }
        }
    }

    public void carregarModulos() {
        // Counter needs only the terminal flag; delivery, pizzeria, combo and scale each need both
        // the terminal flag and the matching company flag, otherwise the button is removed.
        if (!SessaoController.parametroLogado.getBalcao()) {
            homeController.gridModulos.getChildren().remove(homeController.btnbalcao);
        }
        if (!SessaoController.parametroLogado.getDelivery() || !SessaoController.parametroEmpresaLogado.getTrabalha_delivery()) {
            homeController.gridModulos.getChildren().remove(homeController.btnDelivery);
        }
        if (!SessaoController.parametroLogado.getPizzaria() || !SessaoController.parametroEmpresaLogado.getTrabalha_pizzaria()) {
            homeController.gridModulos.getChildren().remove(homeController.btnPizzaria);
        }
        if (!SessaoController.parametroLogado.getCombo() || !SessaoController.parametroEmpresaLogado.getTrabalha_combo()) {
            homeController.gridModulos.getChildren().remove(homeController.btnCombo);
        }
        if (!SessaoController.parametroLogado.getBalanca() || !SessaoController.parametroEmpresaLogado.getTrabalha_balanca()) {
            homeController.gridModulos.getChildren().remove(homeController.btnPesagem);
        }

        // The whole module grid is dropped only when all five terminal flags are off; company
        // flags are not consulted here.
        if (!SessaoController.parametroLogado.getBalcao() && !SessaoController.parametroLogado.getDelivery()
                && !SessaoController.parametroLogado.getPizzaria()
                && !SessaoController.parametroLogado.getCombo() && !SessaoController.parametroLogado.getBalanca()) {
            homeController.vboxRight.getChildren().remove(homeController.gridModulos);
        }
    }

}
