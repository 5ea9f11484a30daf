/*
 * Shows the terminal's attendants as a grid of buttons and signs one of them in, either from a
 * button click or from a typed or dialog-entered user code. The buttons are built once and cached
 * in SessaoController.buttonsGarcons, then placed into the grid again on each load. Both entry
 * paths load the user's access into SessaoController.acessoCorrente and pick a password switch
 * from parametroLogado by profile name. Only after the password check passes, or when no password
 * is required, do they set SessaoController.garconCorrente and call validaDestino. validaDestino
 * then opens the weighing screen, the counter screen in delivery mode, or home, depending on
 * session flags.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class GarconController implements Initializable {

    @FXML
    private GridPane idGridGarcon;
    @FXML
    private TextField iptGarconCodigo;
    @FXML
    private Region region;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Stores this instance in a static field of AppControllerController before the grid is
        // filled, so code holding that class can reach this controller.
        AppControllerController.garcomController = this;
        carregarGarconsNosBotoes();
    }

    @FXML
    private void voltarHome(ActionEvent event) throws IOException {
        Modulo.toMesa2();
    }

    public void carregarGarconsNosBotoes() {
        // Buttons are built only while the shared list is null; later loads reuse the cached
        // buttons, so users added after the first build don't appear until the list is set back to
        // null.
        if (SessaoController.buttonsGarcons == null) {
            SessaoController.buttonsGarcons = new ArrayList<>();
            List<Usuario> users = SessaoController.defaultDao.usuarioDao.listarGarconsTerminal();
            for (Usuario user : users) {
                Usuario us = user;
                // The profile name is read once per user and captured by the click handler below,
                // so it decides both the button style and which password switch applies on click.
                String perfil = SessaoController.defaultDao.usuarioDao.perfilNomeByID(us.getId_perfil());
                // The label puts the name and the user id on two lines; the maximal preferred size
                // lets the button fill its grid cell, and wrapping keeps long names inside it.
                JFXButton button = new JFXButton(us.getNome() + "\n" + us.getId_usuario());
                button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
                button.setFont(Font.font("Verdana", FontWeight.BOLD, 12));
                button.setWrapText(true);

                // Only the three known profile names get a style; any other name keeps the default
                // button look but still gets a working click handler.
                switch (perfil) {
                    case "Gerente":
                        button.setStyle("-fx-background-color:  white");                        
                        button.getStyleClass().add("gerente");
                        break;
                    case "Garçom":
                        button.setStyle("-fx-background-color:  #03A9F4; -fx-text-fill: white;");                        
                        button.getStyleClass().add("garcon");
                        break;
                    case "Caixa":
                        button.setStyle("-fx-background-color:  white");                        
                        button.getStyleClass().add("caixa");
                        break;
                    default:
                        break;
                }

                button.setOnAction(event -> {
                    SessaoController.defaultDao.usuarioDao.perfilNomeByID(us.getId_perfil());
                    // The access row is found through the profile's id_acesso and stored in
                    // acessoCorrente before any password is asked, so it is already replaced even
                    // when the password check then fails.
                    Integer idAcesso = SessaoController.defaultDao.perfilService.CustomQueryInteger("select id_acesso from perfil where id_perfil = " + us.getId_perfil());
                    SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByIDCustomQuery("select " + SessaoController.defaultDao.acessoService.getFields() + " from acesso where id_acesso =" + idAcesso, new Acesso());

                    // Each known profile name has its own switch and any other name uses the
                    // custom one; with the switch on, validaSenha decides, otherwise the user is
                    // signed in at once.
                    if (perfil.equals("Garçom")) {
                        if (SessaoController.parametroLogado.getRequerSenhaGarcon()) { // Se a chave tiver ligada
                            validaSenha(us);
                        } else {
                            SessaoController.garconCorrente = us;
                            validaDestino();
                        }
                    } else if (perfil.equals("Gerente")) {
                        if (SessaoController.parametroLogado.getRequerSenhaGerente()) { // Se a chave tiver ligada
                            validaSenha(us);
                        } else {
                            SessaoController.garconCorrente = us;
                            validaDestino();
                        }
                    } else if (perfil.equals("Caixa")) {
                        if (SessaoController.parametroLogado.getRequerSenhaCaixa()) { // Se a chave tiver ligada
                            validaSenha(us);
                        } else {
                            SessaoController.garconCorrente = us;
                            validaDestino();
                        }
                    } else {
                        if (SessaoController.parametroLogado.getRequerSenhaCustom()) { // Se a chave tiver ligada
                            validaSenha(us);
                        } else {
                            SessaoController.garconCorrente = us;
                            validaDestino();
                        }
                    }
                });
                SessaoController.buttonsGarcons.add(button);
            }
        }
        // Clearing first lets the same cached buttons be placed again on every call without being
        // added to the grid twice.
        idGridGarcon.getChildren().clear();
        // Because the test is ++coluna > 5, columns 0 to 5 are used, six per row; for example 8
        // buttons fill row 0 columns 0–5, then row 1 columns 0–1.
        int row = 0, coluna = 0, qntidadeColunas = 5, y = 0;
        for (Button b : SessaoController.buttonsGarcons) {
            idGridGarcon.add(b, coluna, row);
            if (++coluna > qntidadeColunas) {
                coluna = 0;
                row++;
            }
            y++;
        }
    }

    /**
     * The entered text is passed through CriptoUtils.criptografaSenha and compared with the stored
     * value; on a match the user becomes garconCorrente and is routed on, a wrong non-empty entry
     * shows an alert, and an empty entry just leaves the screen as it is.
     */
    public void validaSenha(Usuario us) {
        String senha = Mensagem.mensagemPassword("Informe sua senha!");
        if (CriptoUtils.criptografaSenha(senha).equals(us.getSenha())) {
            SessaoController.garconCorrente = us;
            validaDestino();
        } else {
            if (!senha.isEmpty() && senha != null) {
                Mensagem.mensagemAlerta("A senha informada está incorreta!");
            }
        }
    }

    @FXML
    private void pesquisarGarconTeclado(KeyEvent event) throws IOException {
        if (event.getCode().equals(KeyCode.ENTER)) {
            selectGarcon();
        }
    }

    @FXML
    private void abreTeclado(ActionEvent event) {
        // The dialog result is rejected when null or not above zero; otherwise it is written into
        // the code field so selectGarcon reads it the same way as a typed code.
        BigDecimal numeroMesa = MetreMessage.dialogNumber("Informe o código do atendente!", region);
        if (numeroMesa == null || numeroMesa.doubleValue() <= 0) {
            return;
        }
        if (numeroMesa != null) {
            iptGarconCodigo.setText(numeroMesa.toString());
            selectGarcon();
        }
    }

    @FXML
    private void confirmaGarcon(ActionEvent event) {
        selectGarcon();
    }

    public void selectGarcon() {
        // The code must parse as an integer, so "0042" finds user 42 while letters raise
        // NumberFormatException; an unknown id makes the chained calls below throw
        // NullPointerException, which the second catch reports as not found.
        String codigo = iptGarconCodigo.getText().trim();
        if (iptGarconCodigo.getText() != null) {
            try {
                Integer num = Integer.parseInt(codigo);
                Usuario usuario = (SessaoController.defaultDao.usuarioDao.usuarioPorID(num));
                Perfil perfil = SessaoController.defaultDao.usuarioDao.perfilByID(usuario.getId_perfil());
                // Here the access comes from perfil.getId_acesso() directly, and it is set before
                // the password prompt, as on the button path.
                SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(perfil.getId_acesso(), new Acesso());

                // The Garçom profile is matched on the profile description and uses the waiter
                // switch; every other description goes to the branch below.
                if (perfil.getDescricao().equals("Garçom")) {
                    if (SessaoController.parametroLogado.getRequerSenhaGarcon()) { // Se a chave tiver ligada
                        //Verificação se a senha está correta
                        String senha = Mensagem.mensagemPassword("Informe sua senha!");
                        if (CriptoUtils.criptografaSenha(senha).equals(usuario.getSenha())) {
                            SessaoController.garconCorrente = usuario;
                            validaDestino();
                        } else {
                            if (!senha.isEmpty() && senha != null) {
                                Mensagem.mensagemAlerta("A senha informada está incorreta!");
                            }
                        }
                    } else {
                        SessaoController.garconCorrente = usuario;
                        validaDestino();
                    }
                } else {

                    // Here each profile other than Garçom uses its own switch, as the button path
                    // does. Any other profile name falls back to the custom switch.
                    String descricao = perfil.getDescricao();
                    boolean requerSenha = descricao.equals("Gerente") ? SessaoController.parametroLogado.getRequerSenhaGerente()
                            : descricao.equals("Caixa") ? SessaoController.parametroLogado.getRequerSenhaCaixa()
                            : SessaoController.parametroLogado.getRequerSenhaCustom();
                    if (requerSenha) { // Se a chave tiver ligada

                        //Verificação se a senha está correta
                        String senha = Mensagem.mensagemPassword("Informe sua senha!");
                        if (CriptoUtils.criptografaSenha(senha).equals(usuario.getSenha())) {
                            SessaoController.garconCorrente = usuario;
                            validaDestino();
                        } else {
                            if (!senha.isEmpty() && senha != null) {
                                Mensagem.mensagemAlerta("A senha informada está incorreta!");
                            }
                        }
                    } else {
                        SessaoController.garconCorrente = usuario;
                        validaDestino();
                    }
                }
            } catch (NumberFormatException e) {
                // Both failures alert and clear the code field so the next attempt starts from an
                // empty input.
                Mensagem.mensagemAlerta("Informe o código sem letras!");
                OUtils.limparCamposTexto(iptGarconCodigo);
            } catch (NullPointerException ee) {
                Mensagem.mensagemAlerta("Atendente não encontrado!");
                OUtils.limparCamposTexto(iptGarconCodigo);
            }
        }
    }

    /**
     * Performs the same navigation as voltarHome.
     */
    private void voltar(ActionEvent event) {
        Modulo.toMesa2();
    }

    /**
     * The weighing flag is checked first and wins when both flags are set; only the delivery flag
     * is reset here, so a later sign-in goes home unless it is set again, while goToPesagem stays
     * as it was.
     */
    private void validaDestino() {
        if (SessaoController.goToPesagem) {
            Modulo.toPesagem(AppControllerController.appControllerController.conteudo);
        } else if (SessaoController.goToDelivery) {
            PedidoBalcaoController.tipo = "delivery";
            Modulo.toBalcao(AppControllerController.appControllerController.conteudo);
            SessaoController.goToDelivery = false;
        } else {
            Modulo.toHome2();
        }
    }

}
