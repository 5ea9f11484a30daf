package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.conexao.Sessao;

import java.io.File;

import javafx.scene.control.CheckBox;
import javafx.scene.input.KeyCode;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 e 2: login e conexão; e as mensagens de erro do login e das formas de recebimento.
 */
public class LoginControllerTest extends ConfiguradorFx {

    static final String SENHA_ADMIN = "8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918";

    @Test
    void entraEAbrePrincipal() {
        entra("admin", "admin");
        assertNotNull(lookup("#btnTerminal").tryQuery().orElse(null));
        assertEquals("admin", Sessao.usuarioLogado.getUsuario());
        assertEquals(1, Sessao.empresaLogada.getId_empresa());
        assertEquals("Administrador", Sessao.perfil.getDescricao());
    }

    /** Terminal novo: sem Config.ini, a tela Conexão o cria; uma porta errada no login volta a ela. */
    @Test
    void conexaoGravaConfigIni() throws Exception {
        new File(ControllerUtils.dirConfig).delete();
        clickOn("Conexão");
        foco();
        clickOn("#txtEmpresa").write("1");
        clickOn("#txtIpServidor").write("127.0.0.1");
        clickOn("#txtPorta").write("1");
        clickOn("#txtNomeBanco").write("chef");
        clickOn("Salvar");
        assertEquals("Conexão salva com sucesso!", fechaDialogo());
        Ini ini = config();
        assertEquals("127.0.0.1", ini.get("Configuracoes", "ip_server"));
        assertEquals("chef", ini.get("Configuracoes", "nomeBanco"));
        assertEquals("1", ini.get("Configuracoes", "empresaPrincipal"));

        entra("admin", "admin");
        assertTrue(fechaDialogo().startsWith("Não foi possível conectar ao banco de dados!"));
        doubleClickOn("#txtPorta").eraseText(1).write("3306");
        clickOn("Salvar");
        fechaDialogo();
        assertEquals("3306", config().get("Configuracoes", "port_server"));
        entra("admin", "admin");
        assertEquals("admin", Sessao.usuarioLogado.getUsuario());
    }

    @Test
    void mensagensDeErro() throws Exception {
        sql("chef", "insert into usuario (id_usuario, usuario, senha, id_perfil, id_empresa, inativo) values "
                + "(9611, 'inativo9611', '" + SENHA_ADMIN + "', 1, 1, 1), (9612, 'outra9612', '" + SENHA_ADMIN + "', 1, 2, 0)");
        try {
            clickOn("#iptUsuario").type(KeyCode.ENTER);
            assertEquals("Informe o usuário!", fechaDialogo());
            clickOn("#btnEntrar");
            assertEquals("Preencha os campos usuário e senha!", fechaDialogo());
            entra("admin", "errada");
            assertEquals("Usuário ou Senha incorretos!", fechaDialogo());
            for (String usuario : new String[]{"inativo9611", "outra9612"}) {
                doubleClickOn("#iptUsuario").eraseText(20).write(usuario);
                doubleClickOn("#iptSenha").eraseText(20).write("admin").type(KeyCode.ENTER);
                assertEquals("Usuário inválido!", fechaDialogo(), usuario);
            }
            doubleClickOn("#iptUsuario").eraseText(20).write("admin");
            clickOn("#btnEntrar");

            // Formas de recebimento: salvar sem nenhuma marcada
            clickOn("#btnRecebimento");
            lookup(".check-box").queryAllAs(CheckBox.class).stream().filter(CheckBox::isSelected).forEach(this::clickOn);
            clickOn("#btn_salvar");
            assertEquals("Selecione pelo menos uma forma de pagamento!", fechaDialogo());
            assertEquals(true, valor("chef", "select usado_ecf from forma_quitacao where id_forma_quitacao = 1"));
        } finally {
            sql("chef", "delete from usuario where id_usuario in (9611, 9612)");
        }
    }
}
