/*
 * Runs on a background thread to keep the weighing screen in step with the scale. run opens the
 * port once, then loops: it reads a reply every 300 ms and hands it to mostrar, which updates the
 * controller's fields on the FX thread. shutdown ends the loop, and the finally block closes the
 * port.
 */
package com.obdanix.paf.util.balanca;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.controller.NovaBalancaController;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.OUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.application.Platform;

/**
 * Leitura contínua da balança para a tela de pesagem: a cada ciclo pede o peso (SerialComm) e
 * mostra em iptPeso ("Estabilizando" enquanto instável) e o valor do produto selecionado em
 * iptTotal. Sem conseguir abrir a porta, a tela passa a trabalhar com a balança desconectada
 * (peso digitado).
 */
public class ThreadBalanca extends Thread {

    private static final long INTERVALO = 300;

    private final NovaBalancaController controller;
    private SerialComm serial;
    private volatile boolean executando = true;

    public ThreadBalanca(NovaBalancaController controller, SerialComm serial) {
        super("ThreadBalanca");
        this.controller = controller;
        this.serial = serial;
    }

    @Override
    public void run() {
        try {
            // If no SerialComm is passed in, one is built from the session's scale Ini. A
            // SerialComm that is already open is reused.
            if (serial == null) {
                serial = new SerialComm(SessaoController.iniBalancas);
            }
            if (!serial.isAberta()) {
                serial.abrir();
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            LogUtils.error("Balança não disponível: " + e);
            NovaBalancaController.situacaoBalanca = NovaBalancaController.BalancaSituacao.DESCONECTADA.getTipo();
            SessaoController.windowsMensagens.warn("Balança", "Não foi possível conectar à balança. Informe o peso manualmente.");
            return;
        }
        try {
            while (executando) {
                String resposta = serial.lerResposta();
                if (resposta != null) {
                    mostrar(resposta);
                }
                Thread.sleep(INTERVALO);
            }
        } catch (InterruptedException e) {
            // shutdown
        } catch (Exception e) {
            LogUtils.error(e);
            NovaBalancaController.situacaoBalanca = NovaBalancaController.BalancaSituacao.DESCONECTADA.getTipo();
        } finally {
            serial.fechar();
        }
    }

    private void mostrar(String resposta) {
        // The reply is parsed on this thread; only the widget updates run later on the FX thread.
        BigDecimal peso = SerialComm.converterPeso(resposta);
        Platform.runLater(() -> {
            if (SerialComm.INSTAVEL.equals(resposta)) {
                controller.iptPeso.setText("Estabilizando");
                controller.iptTotal.setText("R$ 0,00");
            } else if (peso == null) {
                // negativo, sobrecarga ou leitura inválida: sem peso utilizável
                controller.iptPeso.setText("0.000");
                controller.iptTotal.setText("R$ 0,00");
            } else {
                controller.iptPeso.setText(peso.toPlainString());
                if (controller.produtoCorrente != null && controller.produtoCorrente.getPreco() != null) {
                    // For example, 0.450 kg at a price of 39.90 gives 17.955, which rounds
                    // half-even to 17.96. Without a product or a price, the total keeps its
                    // previous text.
                    controller.iptTotal.setText(OUtils.formataParaMoeda(
                            peso.multiply(controller.produtoCorrente.getPreco()).setScale(2, RoundingMode.HALF_EVEN)));
                }
            }
        });
    }

    /**
     * Encerra a leitura e fecha a porta.
     */
    public void shutdown() {
        // The flag stops the loop even if the interrupt arrives outside sleep.
        executando = false;
        interrupt();
    }

}
