/*
 * Builds and shows every modal dialog in this package: alerts, exception reports, yes/no
 * questions, a two-option choice, and text, password, number and money prompts. Each method builds
 * its dialog inside naThreadFx, which runs it on the JavaFX thread and hands the result back to
 * the caller's thread. The dialog is shown through exibir, which picks the owner window and shows
 * the Region for as long as showAndWait blocks. Input prompts share dialogoEntrada and conteudo,
 * which give an OK/Cancel dialog with a label above the field. Any exception inside a dialog is
 * logged and comes back as null, the same value a cancel returns.
 */
package com.obdanix.paf.util;

import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Diálogos modais do PDV. A Region informada é o véu escurecido da tela, visível enquanto o
 * diálogo está aberto; a janela dona é a informada, ou a da Region, ou o palco principal. Podem ser
 * chamados fora da thread do JavaFX: o diálogo é aberto nela e a chamada espera a resposta.
 * Cancelar ou fechar um diálogo de entrada devolve null.
 */
public class MetreMessage {

    public static void dialogAlert(String mensagem, Region region, Window window) {
        mostrarAlerta(Alert.AlertType.WARNING, "Atenção", mensagem, region, window, false);
    }

    public static void dialogInformacao(String mensagem, Region region, Window window) {
        mostrarAlerta(Alert.AlertType.INFORMATION, "Informação", mensagem, region, window, false);
    }

    public static void dialogException(Exception e, Region region, Window window) {
        mostrarExcecao(e, region, window);
    }

    /**
     * Verdadeiro somente quando o usuário confirma com "Sim".
     */
    public static boolean dialogConfirm(String titulo, String mensagem, Region region, Window window) {
        return confirmar(titulo, mensagem, region, window);
    }

    /**
     * Escolha entre duas opções com a caixa "Lembrar minha escolha". Devolve o mapa com "value" (o
     * texto da opção escolhida; fechar o diálogo vale a segunda opção) e "lembrar" (Boolean).
     */
    public static Map dialogOption(String mensagem, Region region, Window window, String opcao1, String opcao2) {
        // Everything runs inside naThreadFx, including reading the checkbox after the dialog
        // closes; on failure the caller receives null instead of a map.
        return naThreadFx(() -> {
            Dialog<String> dialog = new Dialog<>();
            dialog.setTitle("Atenção");
            ButtonType b1 = new ButtonType(opcao1, ButtonBar.ButtonData.YES);
            ButtonType b2 = new ButtonType(opcao2, ButtonBar.ButtonData.NO);
            dialog.getDialogPane().getButtonTypes().addAll(b1, b2);
            CheckBox lembrar = new CheckBox("Lembrar minha escolha");
            dialog.getDialogPane().setContent(conteudo(mensagem, lembrar));
            // Any button other than the first yields the second option's text.
            dialog.setResultConverter(b -> b == b1 ? opcao1 : opcao2);
            Optional<String> escolha = exibir(dialog, region, window);
            Map resultado = new HashMap();
            // An empty Optional also maps to the second option.
            resultado.put("value", escolha.orElse(opcao2));
            // Read after showAndWait returns, so it holds the state the user left it in.
            resultado.put("lembrar", lembrar.isSelected());
            return resultado;
        });
    }

    /**
     * A senha digitada, em texto puro.
     */
    public static String dialogPassword(String mensagem, Region region) {
        return pedirSenha(mensagem, region, null);
    }

    /**
     * Com criptografar verdadeiro a senha volta já como CriptoUtils.criptografaSenha a grava, para
     * comparar com as senhas cadastradas. Vazia continua vazia.
     */
    public static String dialogPassword(String mensagem, Region region, Boolean criptografar) {
        String senha = pedirSenha(mensagem, region, null);
        // Boolean.TRUE.equals treats a null flag as false. A null (cancelled) or empty password is
        // returned unchanged and never encrypted.
        if (senha != null && !senha.isEmpty() && Boolean.TRUE.equals(criptografar)) {
            return CriptoUtils.criptografaSenha(senha);
        }
        return senha;
    }

    public static String dialogText(String titulo, String mensagem, Region region) {
        return pedirTexto(titulo, mensagem, region, null, false, 0);
    }

    /**
     * Número inteiro (só dígitos).
     */
    public static BigDecimal dialogNumber(String mensagem, Region region) {
        return pedirNumero(mensagem, region, null, false, null);
    }

    public static BigDecimal dialogNumber(String mensagem, Region region, Scene scene) {
        return pedirNumero(mensagem, region, janelaDa(scene), false, null);
    }

    /**
     * Número com casas decimais, separadas por vírgula ou ponto.
     */
    public static BigDecimal dialogTextDecimal(String mensagem, Region region) {
        return pedirNumero(mensagem, region, null, true, null);
    }

    public static BigDecimal dialogTextDecimal(String mensagem, Region region, Scene scene) {
        return pedirNumero(mensagem, region, janelaDa(scene), true, null);
    }

    // ---------------------------------------------------------------- uso comum com Mensagem

    static Window janelaDa(Scene scene) {
        // A scene not yet attached to a window gives null, which lets exibir fall back.
        return scene == null ? null : scene.getWindow();
    }

    static void mostrarAlerta(Alert.AlertType tipo, String titulo, String mensagem, Region region, Window window, boolean semFechar) {
        naThreadFx(() -> {
            Alert alert = new Alert(tipo, mensagem, ButtonType.OK);
            alert.setTitle(titulo);
            // A null header removes the header area, leaving only the message text.
            alert.setHeaderText(null);
            if (semFechar) {
                // só o botão OK encerra o aviso
                alert.initStyle(javafx.stage.StageStyle.UNDECORATED);
            }
            exibir(alert, region, window);
            return null;
        });
    }

    static void mostrarExcecao(Exception e, Region region, Window window) {
        // Logged on the calling thread before the dialog, so the error is recorded even if showing
        // the alert fails.
        LogUtils.error(e);
        naThreadFx(() -> {
            // When an exception has no message, its toString is shown instead of an empty text.
            Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage() == null ? e.toString() : e.getMessage(), ButtonType.OK);
            alert.setTitle("Erro");
            alert.setHeaderText("Ocorreu um erro inesperado!");
            StringWriter sw = new StringWriter();
            // The full stack trace goes into a read-only, wrapping text area that the user can
            // expand.
            e.printStackTrace(new PrintWriter(sw));
            TextArea detalhe = new TextArea(sw.toString());
            detalhe.setEditable(false);
            detalhe.setWrapText(true);
            alert.getDialogPane().setExpandableContent(detalhe);
            exibir(alert, region, window);
            return null;
        });
    }

    static boolean confirmar(String titulo, String mensagem, Region region, Window window) {
        return confirmar(titulo, mensagem, "Sim", "Não", region, window);
    }

    /**
     * Verdadeiro somente quando o usuário escolhe o botão textoSim.
     */
    static boolean confirmar(String titulo, String mensagem, String textoSim, String textoNao, Region region, Window window) {
        Boolean sim = naThreadFx(() -> {
            ButtonType bSim = new ButtonType(textoSim, ButtonBar.ButtonData.YES);
            ButtonType bNao = new ButtonType(textoNao, ButtonBar.ButtonData.NO);
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, mensagem, bSim, bNao);
            alert.setTitle(titulo);
            alert.setHeaderText(null);
            // The button is compared by identity with bSim, so only that button counts; closing
            // the dialog gives an empty Optional and therefore false.
            return exibir(alert, region, window).filter(b -> b == bSim).isPresent();
        });
        // naThreadFx returns null on failure; Boolean.TRUE.equals turns that into false instead of
        // a NullPointerException when unboxing.
        return Boolean.TRUE.equals(sim);
    }

    static String pedirSenha(String mensagem, Region region, Window window) {
        return naThreadFx(() -> {
            PasswordField campo = new PasswordField();
            Dialog<String> dialog = dialogoEntrada("Senha", mensagem, campo);
            // Cancel, or closing the dialog, maps to null, which the orElse below keeps.
            dialog.setResultConverter(b -> b == ButtonType.OK ? campo.getText() : null);
            // Queued instead of called directly, so the field gets focus once the dialog is
            // showing; showAndWait keeps processing the event queue while it waits.
            Platform.runLater(campo::requestFocus);
            return exibir(dialog, region, window).orElse(null);
        });
    }

    /**
     * Texto livre (área de texto quando multilinha). Com obrigatorio, OK só é aceito com texto;
     * largura maior que zero define a largura do diálogo.
     */
    static String pedirTexto(String titulo, String mensagem, Region region, Window window, boolean obrigatorio, double largura) {
        return naThreadFx(() -> {
            TextField campo = new TextField();
            Dialog<String> dialog = dialogoEntrada(titulo, mensagem, campo);
            if (largura > 0) {
                dialog.getDialogPane().setPrefWidth(largura);
            }
            if (obrigatorio) {
                Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
                // Only a completely empty field keeps OK disabled; a field with only spaces counts
                // as text.
                ok.disableProperty().bind(campo.textProperty().isEmpty());
            }
            dialog.setResultConverter(b -> b == ButtonType.OK ? campo.getText() : null);
            Platform.runLater(campo::requestFocus);
            return exibir(dialog, region, window).orElse(null);
        });
    }

    /**
     * Número digitado; com inicial, o campo já vem preenchido. Texto inválido mantém o diálogo
     * aberto.
     */
    static BigDecimal pedirNumero(String mensagem, Region region, Window window, boolean decimal, Number inicial) {
        return naThreadFx(() -> {
            // The initial value is set before the filter listener is added, so the listener does
            // not check it.
            TextField campo = new TextField(inicial == null ? "" : inicial.toString());
            // The decimal pattern accepts digits with at most one comma or point, e.g. "12", "12,"
            // and ",5"; the integer pattern accepts digits only.
            String padrao = decimal ? "\\d*([.,]\\d*)?" : "\\d*";
            campo.textProperty().addListener((obs, velho, novo) -> {
                // A text that does not match is replaced by the previous value, e.g. typing a
                // second comma into "1,5" leaves "1,5".
                if (novo != null && !novo.matches(padrao)) {
                    campo.setText(velho);
                }
            });
            Dialog<BigDecimal> dialog = dialogoEntrada("Informe", mensagem, campo);
            Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
            // OK stays disabled while the field is empty, so the converter never parses an empty
            // string.
            ok.disableProperty().bind(campo.textProperty().isEmpty());
            dialog.setResultConverter(b -> {
                if (b != ButtonType.OK) {
                    return null;
                }
                // Normalises the accepted forms for BigDecimal: "12," becomes "12.0", ",5" becomes
                // "0.5", and a lone "," becomes "0.0".
                String texto = campo.getText().replace(",", ".");
                if (texto.endsWith(".")) {
                    texto = texto + "0";
                }
                if (texto.startsWith(".")) {
                    texto = "0" + texto;
                }
                return new BigDecimal(texto);
            });
            // Selecting all lets the first keystroke replace an initial value.
            Platform.runLater(() -> {
                campo.requestFocus();
                campo.selectAll();
            });
            return exibir(dialog, region, window).orElse(null);
        });
    }

    /**
     * Valor em reais digitado no formato do campo monetário ("12,50").
     */
    static BigDecimal pedirValor(String mensagem, Region region, Window window) {
        return naThreadFx(() -> {
            TextField campo = new TextField();
            // The money mask keeps the field in cents form while the user types, e.g. typing 1, 2,
            // 5, 0 ends at "12,50".
            MaskFieldUtil.monetaryField(campo);
            Dialog<BigDecimal> dialog = dialogoEntrada("Informe", mensagem, campo);
            Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
            ok.disableProperty().bind(campo.textProperty().isEmpty());
            // Reads the masked text back, e.g. "1.234,56" gives 1234.56 with two decimals.
            dialog.setResultConverter(b -> b == ButtonType.OK ? MaskFieldUtil.monetaryValueFromString(campo.getText()) : null);
            Platform.runLater(campo::requestFocus);
            return exibir(dialog, region, window).orElse(null);
        });
    }

    private static <T> Dialog<T> dialogoEntrada(String titulo, String mensagem, Node campo) {
        Dialog<T> dialog = new Dialog<>();
        dialog.setTitle(titulo);
        // OK and Cancel are the standard button types, which are what the result converters
        // compare against.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(conteudo(mensagem, campo));
        return dialog;
    }

    private static VBox conteudo(String mensagem, Node campo) {
        Label label = new Label(mensagem);
        label.setWrapText(true);
        VBox box = new VBox(10, label, campo);
        box.setPadding(new Insets(10));
        return box;
    }

    static <T> Optional<T> exibir(Dialog<T> dialog, Region region, Window window) {
        Window dono = window;
        // The owner is chosen in this order: the given window, the Region's window, then
        // Context.stage; if none is found, the dialog has no owner.
        if (dono == null && region != null && region.getScene() != null) {
            dono = region.getScene().getWindow();
        }
        if (dono == null) {
            dono = Context.stage;
        }
        if (dono != null) {
            // initOwner must run before the dialog is shown, which showAndWait below does.
            dialog.initOwner(dono);
        }
        if (region != null) {
            // The Region stays visible for the whole time showAndWait blocks.
            region.setVisible(true);
        }
        try {
            return dialog.showAndWait();
        } finally {
            // finally hides the Region again, even if showing the dialog throws.
            if (region != null) {
                region.setVisible(false);
            }
        }
    }

    /**
     * Executa na thread do JavaFX e devolve o resultado; de outra thread, espera a execução.
     */
    static <T> T naThreadFx(Callable<T> acao) {
        try {
            // On the JavaFX thread the action runs directly, because queuing it and waiting would
            // block the very thread that must run it.
            if (Platform.isFxApplicationThread()) {
                return acao.call();
            }
            FutureTask<T> tarefa = new FutureTask<>(acao);
            Platform.runLater(tarefa);
            // Blocks the calling thread until the JavaFX thread has run the action and the dialog
            // has closed.
            return tarefa.get();
        } catch (Exception e) {
            LogUtils.error(e);
            return null;
        }
    }

}
