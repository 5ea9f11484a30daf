/*
 * Short static entry points for warnings, information, errors, confirmations and value prompts.
 * Each one forwards to the matching MetreMessage helper with a fixed title and alert type. Most
 * pass a null window, which leaves MetreMessage.exibir to take the owner from the Region's scene
 * or from Context.stage; the NoPalco variants pass MainApp.palco instead. Results come straight
 * from MetreMessage, except that the password prompt turns a cancel into "" and the first
 * required-text prompt turns it into PARAR_ACAO.
 */
package com.obdanix.paf.util;

import com.obdanix.app.MainApp;

import java.math.BigDecimal;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Mensagens e perguntas simples. Sem janela informada, o dono é o palco principal. Usa os mesmos
 * diálogos de MetreMessage.
 */
public class Mensagem {

    /**
     * Resposta de mensagemInformacaoRequired(Region, String) quando o usuário cancela.
     */
    public static final String PARAR_ACAO = "PARAR ACAO";

    /**
     * The final false keeps the window decorations, so the title bar's close button also ends the
     * warning.
     */
    public static void mensagemAlerta(String mensagem) {
        MetreMessage.mostrarAlerta(Alert.AlertType.WARNING, "Atenção", mensagem, null, null, false);
    }

    /**
     * The Region is made visible while the warning is open and hidden again when it closes.
     */
    public static void mensagemAlerta(String mensagem, Region region) {
        MetreMessage.mostrarAlerta(Alert.AlertType.WARNING, "Atenção", mensagem, region, null, false);
    }

    public static void mesagemAlerta(String mensagem) {
        MetreMessage.mostrarAlerta(Alert.AlertType.WARNING, "Atenção", mensagem, null, null, false);
    }

    public static void mesagemAlerta(String mensagem, Window window) {
        MetreMessage.mostrarAlerta(Alert.AlertType.WARNING, "Atenção", mensagem, null, window, false);
    }

    public static void mesagemAlerta(String mensagem, Window window, Region region) {
        MetreMessage.mostrarAlerta(Alert.AlertType.WARNING, "Atenção", mensagem, region, window, false);
    }

    /**
     * Alerta sem o botão de fechar da janela: só o OK o encerra.
     */
    public static void mesagemAlertaNoClose(String mensagem, Window window) {
        MetreMessage.mostrarAlerta(Alert.AlertType.WARNING, "Atenção", mensagem, null, window, true);
    }

    public static void mesagemInfo(String mensagem) {
        MetreMessage.mostrarAlerta(Alert.AlertType.INFORMATION, "Informação", mensagem, null, null, false);
    }

    public static void mesagemInfo(String mensagem, Window window) {
        MetreMessage.mostrarAlerta(Alert.AlertType.INFORMATION, "Informação", mensagem, null, window, false);
    }

    public static void mensagemErro(String mensagem) {
        MetreMessage.mostrarAlerta(Alert.AlertType.ERROR, "Erro", mensagem, null, null, false);
    }

    /**
     * Erro exibido sobre o palco da aplicação (MainApp.palco).
     */
    public static void mesagemErroNoPalco(String mensagem) {
        // Passes MainApp.palco explicitly instead of null, so the owner never falls back to
        // Context.stage.
        MetreMessage.mostrarAlerta(Alert.AlertType.ERROR, "Erro", mensagem, null, MainApp.palco, false);
    }

    public static void mesagemErroNoPalco(String mensagem, Scene scene) {
        // A null scene, or a scene that is not yet in a window, also falls back to MainApp.palco.
        Window dono = MetreMessage.janelaDa(scene);
        MetreMessage.mostrarAlerta(Alert.AlertType.ERROR, "Erro", mensagem, null, dono != null ? dono : MainApp.palco, false);
    }

    /**
     * MetreMessage.mostrarExcecao passes the exception to LogUtils.error before showing it, so
     * every call here also logs it.
     */
    public static void mensagemException(Exception e) {
        MetreMessage.mostrarExcecao(e, null, null);
    }

    public static void mensagemException(Exception e, Scene scene) {
        MetreMessage.mostrarExcecao(e, null, MetreMessage.janelaDa(scene));
    }

    /**
     * Returns false for "Não", for closing the dialog and for any failure while showing it.
     */
    public static boolean mensagemConfirm(String mensagem) {
        return MetreMessage.confirmar("Confirmação", mensagem, null, null);
    }

    public static boolean mensagemConfirm(String mensagem, Window window) {
        return MetreMessage.confirmar("Confirmação", mensagem, null, window);
    }

    /**
     * Pergunta com os textos dos dois botões; verdadeiro somente com o primeiro (botaoSim).
     */
    public static boolean mensagemConfirm(String mensagem, String titulo, String botaoSim, String botaoNao, Region region) {
        // Only the Region is passed, so the owner comes from its scene, or from Context.stage when
        // it has none.
        return MetreMessage.confirmar(titulo, mensagem, botaoSim, botaoNao, region, null);
    }

    /**
     * A senha digitada; cancelar devolve texto vazio.
     */
    public static String mensagemPassword(String mensagem) {
        String senha = MetreMessage.pedirSenha(mensagem, null, null);
        // A null from a cancelled dialog and a null from a failed display both become "", so
        // callers cannot tell a cancel from an empty password.
        return senha == null ? "" : senha;
    }

    public static BigDecimal mensagemInformacaoMoney(String mensagem, Scene scene) {
        // Returns null when cancelled; OK stays disabled until the masked field has text.
        return MetreMessage.pedirValor(mensagem, null, MetreMessage.janelaDa(scene));
    }

    /**
     * Número com casas decimais (vírgula ou ponto).
     */
    public static BigDecimal mensagemInformacaoNumber(String mensagem, Scene scene) {
        // With decimal set to true, one comma or point is accepted, e.g. "12,5" returns 12.5.
        return MetreMessage.pedirNumero(mensagem, null, MetreMessage.janelaDa(scene), true, null);
    }

    public static BigDecimal mensagemInformacaoNumber(String mensagem, Scene scene, Region region) {
        return MetreMessage.pedirNumero(mensagem, region, MetreMessage.janelaDa(scene), true, null);
    }

    /**
     * Como o anterior, com o campo já preenchido com valorInicial.
     */
    public static BigDecimal mensagemInformacaoNumber(String mensagem, Integer valorInicial, Scene scene, Region region) {
        // valorInicial fills the field through toString, e.g. 5 shows as "5", and it is selected
        // so that typing replaces it.
        return MetreMessage.pedirNumero(mensagem, region, MetreMessage.janelaDa(scene), true, valorInicial);
    }

    public static BigDecimal mensagemInformacaoNumberDecimal(String mensagem) {
        return MetreMessage.pedirNumero(mensagem, null, null, true, null);
    }

    /**
     * Texto obrigatório; cancelar devolve PARAR_ACAO.
     */
    public static String mensagemInformacaoRequired(Region region, String mensagem) {
        // A width of 0 keeps the dialog's default size.
        String texto = MetreMessage.pedirTexto("Informe", mensagem, region, null, true, 0);
        return texto == null ? PARAR_ACAO : texto;
    }

    /**
     * Texto obrigatório num diálogo de largura (em pixels) informada; cancelar devolve null.
     */
    public static String mensagemInformacaoRequired(String largura, Region region, String mensagem) {
        double l = 0;
        try {
            // A non-numeric width such as "abc" falls back to 0, which means the default width; so
            // does null, whose parse throws NullPointerException.
            l = Double.parseDouble(largura);
        } catch (NumberFormatException | NullPointerException e) {
            l = 0;
        }
        return MetreMessage.pedirTexto("Informe", mensagem, region, null, true, l);
    }

}
