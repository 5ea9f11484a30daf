/*
 * Exercises the login screen and the Conexão screen that writes Config.ini. It covers a plain
 * admin login and a new terminal with no Config.ini, where a wrong port sends the user back to
 * Conexão. It also covers every login error message, plus the refusal to save Recebimento with no
 * form ticked. SENHA_ADMIN is the encrypted form of "admin", and other tests reuse it when
 * inserting users, so those rows accept the plain password "admin". Rows inserted here use ids
 * 9611 and 9612 and are deleted in finally.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.conexao.Sessao;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.CheckBox;
import javafx.scene.input.KeyCode;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 e 2: login e conexão; e as mensagens de erro do login e das formas de recebimento.
 */
public class LoginControllerTest extends ConfiguradorFx {

    static final String SENHA_ADMIN = CriptoUtils.criptografaSenha("admin");

    @Test
    void entraEAbrePrincipal() {
        entra("admin", "admin");
        assertTrue(lookup("#btnTerminal").tryQuery().isPresent());
        assertEquals("admin", Sessao.usuarioLogado.getUsuario());
        assertEquals(1, Sessao.empresaLogada.getId_empresa());
        assertEquals("Administrador", Sessao.perfil.getDescricao());
    }

    /** Terminal novo: sem Config.ini, a tela Conexão o cria; uma porta errada no login volta a ela. */
    @Test
    void conexaoGravaConfigIni() throws Exception {
        // Removing Config.ini makes the login screen act as on a new terminal. The return value is
        // ignored, so a file that is already missing does not matter.
        new File(ControllerUtils.dirConfig).delete();
        clica("Conexão");
        escreve("#txtEmpresa", "1");
        escreve("#txtIpServidor", "127.0.0.1");
        // Port 1 makes the first login below fail to connect. The login after that only succeeds
        // once the port has been changed to 3306 and saved.
        escreve("#txtPorta", "1");
        escreve("#txtNomeBanco", "chef");
        clica("Salvar");
        assertEquals("Conexão salva com sucesso!", fechaDialogo());
        File decifrado = new File(ControllerUtils.dirTemp, "Config.INI");
        // A copy left in the temp folder that still contains nomeBanco fails the test. A missing
        // file, or one without that key, passes.
        assertFalse(decifrado.exists() && Files.readString(decifrado.toPath()).contains("nomeBanco"), "Config.ini decifrado na pasta temporária");
        // config() is the base-class reader used by every test here to get the saved Config.ini
        // values back.
        Ini ini = config();
        assertEquals("127.0.0.1", ini.get("Configuracoes", "ip_server"));
        assertEquals("chef", ini.get("Configuracoes", "nomeBanco"));
        assertEquals("1", ini.get("Configuracoes", "empresaPrincipal"));

        entra("admin", "admin");
        assertTrue(fechaDialogo().startsWith("Não foi possível conectar ao banco de dados!"));
        // The failed connection leaves the Conexão fields on screen, so only the port is retyped
        // before saving again.
        escreve("#txtPorta", "3306");
        clica("Salvar");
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
            // ENTER in an empty user field asks only for the user. The Entrar button with both
            // fields empty gives the broader message.
            tecla("#iptUsuario", KeyCode.ENTER);
            assertEquals("Informe o usuário!", fechaDialogo());
            clica("#btnEntrar");
            assertEquals("Preencha os campos usuário e senha!", fechaDialogo());
            entra("admin", "errada");
            assertEquals("Usuário ou Senha incorretos!", fechaDialogo());
            // Both users have the right password. 9611 is inactive, and 9612 belongs to company 2
            // while the session logs into company 1. Each must be refused with the same message,
            // and the user name is passed as the assertion message.
            for (String usuario : new String[]{"inativo9611", "outra9612"}) {
                escreve("#iptUsuario", usuario);
                escreve("#iptSenha", "admin");
                tecla("#iptSenha", KeyCode.ENTER);
                assertEquals("Usuário inválido!", fechaDialogo(), usuario);
            }
            entra("admin", "admin");

            // Formas de recebimento: salvar sem nenhuma marcada
            clica("#btnRecebimento");
            // Unticks every ticked form through the UI, so the controller sees each change exactly
            // as a user would make it.
            lookup(".check-box").queryAllAs(CheckBox.class).stream().filter(CheckBox::isSelected).forEach(this::clica);
            clica("#btn_salvar");
            assertEquals("Selecione pelo menos uma forma de pagamento!", fechaDialogo());
            // The refused save must leave the database untouched: form 1 still has usado_ecf true.
            assertEquals(true, valor("chef", "select usado_ecf from forma_quitacao where id_forma_quitacao = 1"));
        } finally {
            sql("chef", "delete from usuario where id_usuario in (9611, 9612)");
        }
    }
}
