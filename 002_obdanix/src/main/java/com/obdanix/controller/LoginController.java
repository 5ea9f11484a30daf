/*
 * Logs a user in and switches the app to its main module. Enter in the user field moves to the
 * password field, and Enter in the password field or the button calls Entrar. Entrar requires the
 * parameter file to load and both fields to be non-blank. It then looks up an active user of the
 * configured main company, compares passwords in encrypted form, and fills the session's user,
 * company and profile before saving and switching screens. Errors become alerts; any unexpected
 * error sends the app to the connection screen.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.OFile;
import com.obdanix.ECF.model.Empresa;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.Util.Mensagem;
import com.obdanix.conexao.Sessao;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class LoginController implements Initializable {

    @FXML private Button btnEntrar;
    @FXML private JFXTextField iptUsuario;
    @FXML private JFXPasswordField iptSenha;

    /**
     * Puts the cursor in the user field as soon as the screen loads.
     */
    public void initialize(URL url, ResourceBundle rb) {
            iptUsuario.selectAll();// selecionar o texto iptUsuario
            iptUsuario.requestFocus();// set focus no campo iptUsuario
    }
    /*
     *
     * Função Verifica/valida se Usuario e senha informados sao existe no banco de dados.
     *
     */

    private void Entrar() {

        // When the parameter file fails to load, nothing else happens here.
        if (Sessao.carregarArqParametros()) {

            // Both fields are trimmed for this check, so input made only of spaces is rejected.
            if (!iptUsuario.getText().trim().isEmpty()
                    && !iptSenha.getText().trim().isEmpty()) {
                try {

                    // escapa barras e aspas do usuário informado antes de montar o SQL
                    String usuarioInformado = iptUsuario.getText().replace("\\", "\\\\").replace("'", "''");

                    // The typed value is matched against both the user name and the user id, so
                    // entering an id also works. The company id is taken straight from the config
                    // value.
                    String sql = "select u.id_usuario, u.id_perfil, u.id_empresa, u.usuario, u.senha,"
                            + "u.inativo "
                            + "          from usuario u, perfil p "
                            + "              where u.id_perfil = p.id_perfil "
                            + "                and (u.usuario = '" + usuarioInformado + "' or u.id_usuario = '" + usuarioInformado + "') "
                            + "                and u.inativo = 0 "
                            + "                and u.id_empresa = " + OFile.iniConfig.get("Configuracoes", "empresaPrincipal") + ";";

                    // When the user service is null, the method ends without any message.
                    if (Sessao.defaultDAO.usuarioService != null) {

                        System.out.println("SQL: " + sql);

                        Usuario usuario = Sessao.defaultDAO.usuarioService.getByIDCustomQuery(sql, new Usuario());

                        if (usuario != null) {

                            // The typed password, untrimmed, is encrypted and compared with the
                            // stored value.
                            if (usuario.getSenha().equals(CriptoUtils.criptografaSenha(iptSenha.getText()))) {

                                Sessao.usuarioLogado = usuario;

                                // A non-numeric empresaPrincipal throws NumberFormatException
                                // here, and the user sees the wrong-credentials alert from the
                                // handler below.
                                Sessao.empresaLogada = Sessao.defaultDAO.empresaService.getByID(Integer.parseInt(OFile.iniConfig.get("Configuracoes", "empresaPrincipal")),new Empresa());
                                Sessao.perfil = Sessao.defaultDAO.perfilService.getByID(usuario.getId_perfil(), new Perfil());

                                // The session fields are filled first, so saving and the main
                                // screen both see the logged-in user, company and profile.
                                Sessao.gravaDadosSistema();
                                Sessao.modulo.toPrincipal();

                            } else {
                                Mensagem.mensagemAlerta("Usuário ou Senha incorretos!");
                                iptUsuario.requestFocus();
                            }
                        } else {// usuario NULL
                            Mensagem.mensagemAlerta("Usuário inválido!");
                            iptUsuario.requestFocus();
                        }
                    }
                } catch (NullPointerException e) {
                    // For example, a found user whose stored password is null ends up here.
                    Mensagem.mensagemAlerta("Usuário informado não existe!");
                    iptUsuario.requestFocus();
                } catch (NumberFormatException e) {
                    Mensagem.mensagemAlerta("Usuário ou Senha incorretos!");
                    iptUsuario.requestFocus();
                } catch (Exception e) {
                    // Any other failure is treated as a lost database connection, and the app
                    // moves to the connection screen.
                    LogUtils.error(e);
                    Mensagem.mensagemAlerta("Não foi estabelecer uma conexão com o Banco de Dados!");
                    Sessao.modulo.toConexao();
                }
            } else {
                Mensagem.mensagemAlerta("Preencha os campos usuário e senha!");
            }
        }
    }

    @FXML
    private void keyEnterUsuario(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            // Unlike Entrar, this check does not trim, so spaces only still move focus to the
            // password field.
            if (iptUsuario.getText().isEmpty()) {
                Mensagem.mensagemAlerta("Informe o usuário!");
                iptUsuario.requestFocus();
            } else {
                iptSenha.requestFocus();
            }
        }
    }

    @FXML
    private void keyEnterSenha(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            if (iptSenha.getText().isEmpty()) {
                Mensagem.mensagemAlerta("Informe a Senha!");
                iptSenha.requestFocus();
            } else {
                Entrar();
            }
        }
    }

    @FXML
    private void validaCampos(ActionEvent event) {
        Entrar();
    }

    @FXML
    private void toConexao() {
        Sessao.modulo.toConexao();
    }
   
    
}
