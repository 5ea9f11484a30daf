/*
 * JavaFX controller for the database connection screen, working on the shared OFile.iniConfig.
 * initialize loads the ini and fills the four fields from [Configuracoes], remembering in
 * carregado whether loading worked. salvar refuses to run without it, checks that no field is
 * blank, puts the trimmed values, stores the Ini and then calls OFile.salvaINI before returning to
 * login. voltar returns to login without writing anything.
 */
package com.obdanix.controller;

import com.jfoenix.controls.JFXTextField;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.MaskFieldUtil;
import com.obdanix.ECF.Util.OFile;
import com.obdanix.Util.Mensagem;
import com.obdanix.conexao.Sessao;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

/**
 * Conexão com o banco: edita no Config.ini (criptografado) as mesmas chaves de [Configuracoes] que
 * a aba Configurações do Terminal (empresaPrincipal, nomeBanco, ip_server, port_server) e volta
 * ao login. Sem Config.ini, o arquivo é criado ao salvar.
 */
public class ConexaoController implements Initializable {

    @FXML
    private JFXTextField txtEmpresa;
    @FXML
    private JFXTextField txtIpServidor;
    @FXML
    private JFXTextField txtPorta;
    @FXML
    private JFXTextField txtNomeBanco;

    /**
     * Guards salvar: false means the ini was not read, so its contents are unknown.
     */
    private boolean carregado;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        MaskFieldUtil.numericField(txtEmpresa);
        MaskFieldUtil.maxField(txtEmpresa, 2);
        MaskFieldUtil.numericField(txtPorta);
        MaskFieldUtil.maxField(txtPorta, 4);

        // Kept so that salvar never writes values over a file that could not be read.
        carregado = OFile.carregaINI();
        if (carregado) {
            txtEmpresa.setText(OFile.iniConfig.get("Configuracoes", "empresaPrincipal"));
            txtIpServidor.setText(OFile.iniConfig.get("Configuracoes", "ip_server"));
            txtPorta.setText(OFile.iniConfig.get("Configuracoes", "port_server"));
            txtNomeBanco.setText(OFile.iniConfig.get("Configuracoes", "nomeBanco"));
        } else {
            Mensagem.mensagemErro("Não foi possível ler o arquivo de configuração " + ControllerUtils.dirConfig + "!");
        }
    }

    @FXML
    private void salvar(ActionEvent event) {
        if (!carregado) {
            Mensagem.mensagemErro("Não foi possível ler o arquivo de configuração " + ControllerUtils.dirConfig + "!");
            return;
        }
        if (vazio(txtEmpresa) || vazio(txtIpServidor) || vazio(txtPorta) || vazio(txtNomeBanco)) {
            Mensagem.mensagemAlerta("Preencha todos os campos da conexão!");
            return;
        }
        try {
            // The Ini is changed in memory first, so if storing fails these new values remain in
            // OFile.iniConfig even though the file was not saved.
            OFile.iniConfig.put("Configuracoes", "empresaPrincipal", txtEmpresa.getText().trim());
            OFile.iniConfig.put("Configuracoes", "ip_server", txtIpServidor.getText().trim());
            OFile.iniConfig.put("Configuracoes", "port_server", txtPorta.getText().trim());
            OFile.iniConfig.put("Configuracoes", "nomeBanco", txtNomeBanco.getText().trim());
            // Success is reported and login shown only when salvaINI returns true; an IOException
            // from these calls is logged and reported instead.
            OFile.iniConfig.store();
            if (OFile.salvaINI()) {
                Mensagem.mensagemSucesso("Conexão salva com sucesso!");
                Sessao.modulo.toLogin();
            } else {
                Mensagem.mensagemErro("Não foi possível gravar o arquivo " + ControllerUtils.dirConfig + "!");
            }
        } catch (IOException e) {
            LogUtils.error(e);
            Mensagem.mensagemErro("Não foi possível gravar o arquivo " + ControllerUtils.dirConfig + "!");
        }
    }

    @FXML
    private void voltar(ActionEvent event) {
        Sessao.modulo.toLogin();
    }

    private boolean vazio(JFXTextField campo) {
        // Null and whitespace-only text both count as empty.
        return campo.getText() == null || campo.getText().trim().isEmpty();
    }
}
