package com.obdanix.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.jfoenix.controls.JFXToggleButton;
import com.obdanix.ECF.Pojo.NFCe.TipoEmissao;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Administradora;
import com.obdanix.ECF.model.Administradora_bandeira;
import com.obdanix.ECF.model.Administradora_tipo;
import com.obdanix.ECF.model.Auditoria;
import com.obdanix.ECF.model.Bandeira;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Movimento_cartao;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Resultado;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.SenhaBalcao;
import com.obdanix.service.PedidoService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

import org.ini4j.Ini;

public class FechamentoContaController implements Initializable {

    public Mesa mesaReceber;
    public Pedido pedido;
    Pedido_item pi = new Pedido_item();
    public static Resultado resultado;
    SenhaBalcao sb = new SenhaBalcao();
    /**
     * Dates in JSON written by this instance follow this pattern, with a 12-hour clock and an
     * AM/PM marker, so any reader of the rebuilt contas_receber JSON must accept the same layout.
     */
    public Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy hh:mm:ss a").create();
    @FXML
    private AnchorPane conteudo;
    @FXML
    private Button btnCliente;

    String informacoesAdicionais = null;
    @FXML
    public Region region;
    @FXML
    private Label lblNumeroConta;
    /**
     * Static, so one flag covers every instance of this screen; while it is true the function keys
     * start no new receipt.
     */
    public static Boolean recebimentoEmAndamento = false;

    private String id;
    @FXML
    private JFXToggleButton cbContigencia;

    /**
     * Prints only when both the print-after-receipt and generate-password flags are on. Printer
     * type "1" gets a 42-column text receipt; any other type goes through a Jasper report.
     */
    private void imprimirSenha(String senha, List<Pedido_item> lp) {

        if (SessaoController.parametroEmpresaLogado.getImprimi_apos_receber_balcao()
                && SessaoController.parametroEmpresaLogado.getGerar_senha_balcao()) {
            Impressora impre = SessaoController.impressoraPadrao;
            if ("1".equals(impre.getTipo())) {
                // Default two-column layout: 5 for quantity, one space, 32 for product, which is
                // 38 of the 42 columns.
                String format = "%1$-5s %2$-32s\n";

                StringBuilder sb = new StringBuilder();
                sb.append(Util.formataTexto(SessaoController.empresaLogada.getNome_fantasia(), " ", 42, Util.EDirecao.AMBOS)).append("\n");
                sb.append(Util.formataTexto(SessaoController.empresaLogada.getTelefone(), " ", 42, Util.EDirecao.AMBOS)).append("\n\n");
                sb.append("Senha: ").append(senha).append("\n");
                sb.append("Aguarde seu Pedido").append("\n");
                sb.append(Util.getDataHora(new Date())).append("\n");
                sb.append("------------------------------------------").append("\n");
                if (SessaoController.parametroEmpresaLogado.getImprimir_itens_comprovante_senha()) {
                    // Itemized layout: widths 5, 23, 6 and 6 with single spaces; "%-Ns" sets a
                    // minimum width, so longer values push the line wider instead of being cut.
                    format = "%1$-5s %2$-23s %3$-6s %4$-6s\n";
                    String formatca = "%1$-5s %2$-23s %3$-6s %4$-6s";
                    sb.append(String.format(formatca, "QNT", "PRODUTO", "UNIT", "TOTAL")).append("\n");
                    sb.append("------------------------------------------").append("\n");
                    for(Pedido_item pi : lp){
                        sb.append(String.format(format,(pi.getQuantidade()), OUtils.trataSubstring(pi.getProduto(), 23), Util.formataNumero(pi.getPreco()), Util.formataNumero(pi.getTotal())));
                    }
                } else {
                    // The header uses the item format, which supplies its own newline, so no extra
                    // "\n" is appended here.
                    sb.append(String.format(format, "QNT", "PRODUTO"));
                    sb.append("------------------------------------------").append("\n");
                    for(Pedido_item pi : lp){
                        sb.append(String.format(format,(pi.getQuantidade()), OUtils.trataSubstring(pi.getProduto(), 19)));
                    }

                }
                sb.append("==========================================").append("\n");
                // Starts from zero, so an empty item list prints a total of 0; a null item total
                // would throw NullPointerException inside add.
                BigDecimal total = lp.stream()
                        .map(p -> p.getTotal())
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                sb.append("TOTAL: ").append("R$ ").append((total)).append("\n");
                sb.append(Util.formataTexto("NÃO É DOCUMENTO FISCAL", " ", 42, Util.EDirecao.AMBOS));
                System.out.println(sb.toString());
                ComprovantesFactory.comprovanteCustom(sb.toString(), impre.getImpressora());

            } else {
                // Report path: pSenha is the bare password unless items are itemized, in which
                // case it is replaced with a full sentence.
                Map parametros = new HashMap();
                parametros.put("pSenha", senha);
                parametros.put("empresa_nome", SessaoController.empresaLogada.getNome_fantasia());
                parametros.put("fone", SessaoController.empresaLogada.getTelefone());
                if (SessaoController.parametroEmpresaLogado.getImprimir_itens_comprovante_senha()) {
                    parametros.put("pSenha", "Sua senha é " + senha);
                    parametros.put("total", pedido.getTotal_pedido());
                    // At 15 or more items the report ignores pagination, so the whole list comes
                    // out as one continuous page.
                    if (lp.size() >= 15) {
                        parametros.put("IS_IGNORE_PAGINATION", true);
                    }
                    // Printing is queued on the JavaFX application thread rather than run inline.
                    Platform.runLater(() -> {
                        RelatorioUtil.imprimirDireto(parametros, lp, SessaoController.impressoraPadrao.getImpressora(), "SENHA_PEDIDO_DETALHADO");
                    });
                } else {
                    Platform.runLater(() -> {
                        RelatorioUtil.imprimir(parametros, new ArrayList(), "SENHA_PEDIDO_BALCAO.jasper");
                    });

                }
            }

        }

    }

    @FXML
    private void alterarPedidoBalcao(ActionEvent event) {
        // Checks run in this order and each one stops the edit; the balcão controller is only
        // switched to editing once all of them pass.
        if(validarDescontoAcrescimoTaxa()){
            MetreMessage.dialogAlert("Altere no homologação!", region, lblNumeroConta.getScene().getWindow());
            return;
        }
        if (validarPedidoRecebido()) {
            return;
        }
        if (validarPedidoRecebido(pedido)) {
            return;
        }
        // These assignments must come before Modulo.toBalcao so the balcão screen opens already
        // editing this order's id.
        PedidoBalcaoController.pedidoCorrente = pedido;
        AppControllerController.balcaoController.alterando = true;
        AppControllerController.balcaoController.pedidoAlterando = PedidoBalcaoController.pedidoCorrente.getId_pedido();
        Modulo.toBalcao(conteudo);
    }

    public void cancelar() {
        if (validarPedidoRecebido()) {
            return;
        }
        // Only mesa number 999999999 takes the balcão path; every other mesa just returns to the
        // mesa module.
        if (SessaoController.mesaCorrente.getNumero_mesa().equals("999999999")) {
            Pedido pedido = PedidoService.getPedido(SessaoController.mesaCorrente);
            // Type "D" only clears the session mesa; type "B" asks for confirmation; any other
            // type does nothing.
            if (pedido.getTipo_pedido().equals("D")) {
                SessaoController.mesaCorrente = null;
                Modulo.toBalcao(conteudo);
            } else if (pedido.getTipo_pedido().equals("B")) {
                if (MetreMessage.dialogConfirm("Atenção!", "Deseja cancelar este pedido?", region, btnCliente.getScene().getWindow())) {
                    // num_pedido is cleared only when the secure-balcão flag is on and the system
                    // type is exactly "Produção".
                    if (SessaoController.empresaLogada.getDados_seguros_balcao() && SessaoController.tipoSistema.equals("Produção")) {
                        if (pedido.getNum_pedido() != null) {
                            SessaoController.defaultDao.pedidoService.CustomMerge("update mydata.pedido set num_pedido = null where id_pedido = " + pedido.getNum_pedido());
                        }
                    }

                    // The audit row is written before the reversal, with data, data_corrida and
                    // hora all set to the current moment.
                    Auditoria auditoria = new Auditoria();
                    auditoria.setAcao("Cancelar Pedido Balcão");
                    auditoria.setTabela("Pedido");
                    auditoria.setData(new Date());
                    auditoria.setData_corrida(new Date());
                    auditoria.setHora(new Date());
                    auditoria.setDescricao("Cancelamento do pedido " + pedido.getId_pedido() + ". Pela ação de sair da tela!");
                    auditoria.setId_usuario(SessaoController.usuarioCorrente.getId_usuario());
                    auditoria.setIp(SessaoController.ipMaquina);
                    auditoria.setSession_id("Host: " + OUtils.getNamePC());
                    SessaoController.defaultDao.auditoriaService.insertnoreturn(auditoria);

                    // After the reversal the session mesa is cleared and a new "balcao" order is
                    // started, so the balcão screen opens empty.
                    SessaoController.defaultDao.pedidoDao.estornarPedido(pedido);
                    SessaoController.mesaCorrente = null;
                    PedidoBalcaoController balcaoController = AppControllerController.balcaoController;
                    PedidoBalcaoController.pedidoCorrente.setTipo_pedido("B");
                    AppControllerController.balcaoController.novo("balcao");
                    Modulo.toBalcao(conteudo);
                }
            }
        } else {
            Modulo.toMesa2();
        }
    }

    /**
     * Only type "B" orders print. Any failure is logged and swallowed, so a print error never
     * undoes the receipt that was already saved.
     */
    private void validaSeImprimeSenha(Pedido pedido) {

        try {
            if (pedido.getTipo_pedido().equals("B")) {
                List<Pedido_item> itensPedido = SessaoController.defaultDao.pedidoDao.carregarItensDoPedido(pedido.getId_pedido());
                for(Pedido_item pi : itensPedido){
                    // setScale(0) with no rounding mode throws ArithmeticException on a nonzero
                    // fraction, hence the integer check; 2.000 becomes 2, while 2.5 is left as is.
                    if(OUtils.isInteiro(pi.getQuantidade())){
                        pi.setQuantidade(pi.getQuantidade().setScale(0));
                    }
                }
                // With password generation on, the order's password is printed; otherwise the
                // order id is printed in the "Simples" layout.
                if (SessaoController.parametroEmpresaLogado.getGerar_senha_balcao()) {
                    Platform.runLater(() -> {
                        listaDestinoImpressao(pedido.getSenha(), itensPedido, "");
                    });

                } else {
                    Platform.runLater(() -> {
                        listaDestinoImpressao(pedido.getId_pedido().toString(), itensPedido, "Simples");
                    });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(e);
        }


    }

    /**
     * The order is merged first, then one receipt is inserted as "Recebido"; card movement, cash
     * entry, mesa release and printing run only when the insert returned an id.
     */
    private void atualizaPedidoRecebidoParcialmente(Pedido pedido, Pedido_recebimento pr, Mesa mesa, String observacao) {

        SessaoController.defaultDao.pedidoService.merge(pedido);
        pr.setStatus("Recebido");
        Pedido_recebimento recebimento = SessaoController.defaultDao.pedidoRecebimentoService.insert(pr);
        if (recebimento != null && recebimento.getId_pedido_recebimento() != null) {
            if (recebimento.getId_administradora() != null) {
                gerarMovimentoCartao(recebimento);
            }
            lancarCaixa(recebimento, observacao);
            // BigDecimal.equals also compares scale, so a total of 10.0 and a received value of
            // 10.00 do not count as equal here.
            if (SessaoController.empresaLogada.getDados_seguros() && SessaoController.tipoSistema.equals("Produção")
                    && pedido.getTipo_pedido().equals("M") && pedido.getSitucao().equals("Finalizado")
                    && pedido.getTotal_pedido().equals(pedido.getValor_recebido())) {
                encerrarConta2(mesa, pedido);
            }
            liberaMesa(mesa);
            cleanSession();
            validaSeImprimeSenha(pedido);
        }

    }

    /**
     * Builds the card movement from the receipt's contas_receber_json; a malformed JSON string
     * surfaces as JsonSyntaxException. Once the Resultado is stored, the JSON and despesa columns
     * of that receipt are nulled.
     */
    private void gerarMovimentoCartao(Pedido_recebimento recebimento) throws JsonSyntaxException {
        if (recebimento.getId_administradora() != null) {
            Movimento_cartao mc = OUtils.gson.fromJson(recebimento.getContas_receber_json(), Movimento_cartao.class);
            mc.setId_pedido_recebimento(recebimento.getId_pedido_recebimento());
            Movimento_cartao crPersist = SessaoController.defaultDao.movimentoCartaoService.insert(mc);
            // Here administradora_bandeira is matched on three ids (administradora, bandeira and
            // tipo).
            Administradora_bandeira ab = SessaoController.defaultDao.administradoraBandeiraService.getByIDCustomQuery("Select * from administradora_bandeira where id_administradora = " + recebimento.getId_administradora()
                    + " and id_bandeira = " + recebimento.getId_bandeira()
                    + " and id_administradora_tipo = " + recebimento.getId_administradora_tipo(), new Administradora_bandeira());
            Administradora_tipo adminTipo = SessaoController.defaultDao.administradoraTipoService.getByIDCustomQuery("Select * from administradora_tipo "
                    + "where id_administradora_tipo = " + recebimento.getId_administradora_tipo(), new Administradora_tipo());
            Resultado resultado = new Resultado(crPersist, ab, adminTipo, SessaoController.parametroEmpresaLogado, mc.getValor_taxa());
            SessaoController.defaultDao.resultadoService.insert(resultado);
            SessaoController.defaultDao.resultadoService
                      .CustomMerge("update pedido_recebimento set contas_receber_json = null, despesa = null"
                            + " where id_pedido_recebimento = " + recebimento.getId_pedido_recebimento());
        } 

    }

    /**
     * Variant that reads everything by id through homologação connections and builds the movement
     * from the received value instead of from JSON; inserts go through the services passed in.
     */
    private void gerarMovimentoCartao(Pedido_recebimento recebimento, SqlMap<Movimento_cartao> movimentoCartaoService, SqlMap<Resultado> resultadoService) throws JsonSyntaxException {
        if (recebimento.getId_administradora() != null) {
            SqlMap<Administradora_tipo> atService = new SqlMap<>(new Administradora_tipo(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Administradora_bandeira> abService = new SqlMap<>(new Administradora_bandeira(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Bandeira> bandService = new SqlMap<>(new Bandeira(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Administradora> adminService = new SqlMap<>(new Administradora(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
           
            // Matched directly on id_administradora_bandeira, unlike the three-id lookup in the
            // other overload.
            Administradora_bandeira ab = abService.getByIDCustomQuery("Select * from administradora_bandeira "
                    + " where id_administradora_bandeira = " + recebimento.getId_administradora_bandeira(), new Administradora_bandeira());
            Administradora_tipo at = atService.getByIDCustomQuery("Select * from administradora_tipo "
                    + " where id_administradora_tipo = " + recebimento.getId_administradora_tipo(), new Administradora_tipo());
            
            Bandeira band = bandService.getByIDCustomQuery("Select * from bandeira " +
                     " where id_bandeira = "+recebimento.getId_bandeira(), new Bandeira());
            
            Administradora admin = adminService.getByIDCustomQuery("Select * from administradora " +
                     " where id_administradora = "+recebimento.getId_administradora(), new Administradora());
            
            Movimento_cartao mc = new Movimento_cartao(admin, band, at, ab, recebimento.getValor_recebido(), SessaoController.parametroEmpresaLogado, recebimento);
            mc.setId_pedido_recebimento(recebimento.getId_pedido_recebimento());
            Movimento_cartao crPersist = movimentoCartaoService.insert(mc);
            Resultado resultado = new Resultado(crPersist, ab, at, SessaoController.parametroEmpresaLogado, mc.getValor_taxa());
            resultadoService.insert(resultado);
            resultadoService
                      .CustomMerge("update pedido_recebimento set contas_receber_json = null, despesa = null"
                            + " where id_pedido_recebimento = " + recebimento.getId_pedido_recebimento());
        } 

    }

    /**
     * Rewrites the JSON only for receipts with no administradora whose JSON is neither empty nor
     * "{}". Example: order 120, receipt 7 gives num_docto "120-7", valor_recebido 0 and id_conta
     * 120.
     */
    private void geraContasReceberJsonCorreto(Pedido_recebimento recebimento) throws JsonSyntaxException {
        if (recebimento.getContas_receber_json() != null && recebimento.getId_administradora() == null
                  && !recebimento.getContas_receber_json().isEmpty() && !recebimento.getContas_receber_json().equals("{}")) {
            System.out.println("JSON: " + recebimento.getContas_receber_json());
            Contas_receber cr = OUtils.gson.fromJson(recebimento.getContas_receber_json(), Contas_receber.class);
            cr.setNum_docto(recebimento.getId_pedido() + "-" + recebimento.getId_pedido_recebimento());
            cr.setValor_recebido(BigDecimal.ZERO);
            cr.setId_conta(recebimento.getId_pedido()); 
            // Re-serialized with this class's gson, so dates take the pattern set on that field.
            recebimento.setContas_receber_json(gson.toJson(cr));
            SessaoController.defaultDao.pedidoRecebimentoService.mergenoreturn(recebimento);
        }
    }
    
    /**
     * Same rewrite, but the merge goes through a service opened on the homologação connection on
     * every call.
     */
    private void geraContasReceberJsonCorretoInvert(Pedido_recebimento recebimento) throws JsonSyntaxException {
        SqlMap<Pedido_recebimento> pedidoRecebimentoService = new SqlMap<>(new Pedido_recebimento(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
        if (recebimento.getContas_receber_json() != null && recebimento.getId_administradora() == null
                  && !recebimento.getContas_receber_json().isEmpty() && !recebimento.getContas_receber_json().equals("{}")) {
            System.out.println("JSON: " + recebimento.getContas_receber_json());
            Contas_receber cr = OUtils.gson.fromJson(recebimento.getContas_receber_json(), Contas_receber.class);
            cr.setNum_docto(recebimento.getId_pedido() + "-" + recebimento.getId_pedido_recebimento());
            cr.setValor_recebido(BigDecimal.ZERO);
            cr.setId_conta(recebimento.getId_pedido()); 
            recebimento.setContas_receber_json(gson.toJson(cr));
            pedidoRecebimentoService.mergenoreturn(recebimento);
        }
    }

    private void atualizaPedidoRecebidoTotalmente(Pedido pedido, Pedido_recebimento pr, Mesa mesa, String observacao) {
        SessaoController.defaultDao.pedidoService.merge(pedido);
        // Only receipts without an id are inserted, so receipts persisted on an earlier pass are
        // not repeated.
        pedido.getRecebimentosList().forEach(p -> {
            if (p.getId_pedido_recebimento() == null) {
                pr.setStatus("Recebido");
                Pedido_recebimento recebimento = SessaoController.defaultDao.pedidoRecebimentoService.insert(p);
                if (p.getId_administradora() != null) {
                    gerarMovimentoCartao(recebimento);
                }
                if (recebimento != null && recebimento.getId_pedido_recebimento() != null) {
                    lancarCaixa(recebimento, observacao);
                }
                recebimento = null;
            }
        });
        // The release receipt is issued before any closing step.
        emitirComprovanteLiberacao(pedido);
        // Closing happens only with secure data on and system type "Produção". With the
        // secure-balcão flag on, every order type is closed; without it, all types except "B".
        if (SessaoController.empresaLogada.getDados_seguros() && SessaoController.tipoSistema.equals("Produção")) {
            if (SessaoController.empresaLogada.getDados_seguros_balcao()) {
                System.out.println("ENTROU PRA ENCERRAR 2" + pedido.getNumero_pedido());
                encerrarConta2(mesa, pedido);
            } else {
                if (!pedido.getTipo_pedido().equals("B")) {
                    System.out.println("ENTROU PRA ENCERRAR 2" + pedido.getNumero_pedido());
                    encerrarConta2(mesa, pedido);
                }
            }
        }

        liberaMesa(mesa);
        validaSeImprimeSenha(pedido);

    }

    /**
     * Returns true only when the user confirms and gives a non-empty reason; a dismissed reason
     * dialog yields false and cancels nothing.
     */
    private Boolean validaMotivo() {
        if (MetreMessage.dialogConfirm("Atenção!", "APÓS O CANCELAMENTO A CONTA NÃO PODERÁ SER REABERTA\n\nVocê confirma o cancelamento?", region, btnCliente.getScene().getWindow())) {
            String motivo = MetreMessage.dialogText("Atenção", "Informe o motivo!", region);
            if (motivo != null && !motivo.isEmpty()) {
                SessaoController.defaultDao.pedidoDao.cancelarPedido(mesaReceber, motivo, pedido);
                return true;
            }
            return false;
        }
        return false;
    }

    @FXML
    private void darInformacoesAdicionais(ActionEvent event) {
        informacoesAdicionais = MetreMessage.dialogText("Informações Adicionais", "Digite as informações adicionais!", region);
    }

    public String getId() {
        return id;
    }

    /**
     * F1 to F7 map to payment codes D, CC, CH, N, V, CR and CO. Without a matching code, get(0)
     * throws IndexOutOfBoundsException; only F3 and F6 catch it.
     */
    private void onFunctionKeyPressed(KeyEvent event) {
        System.out.println("EVENTO: " + event.getCode());
        if (event.getCode().equals(KeyCode.F1) && !recebimentoEmAndamento) {
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("D")).collect(Collectors.toList()).get(0));
        }
        if (event.getCode().equals(KeyCode.F2) && !recebimentoEmAndamento) {
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("CC")).collect(Collectors.toList()).get(0));
        }
        if (event.getCode().equals(KeyCode.F3) && !recebimentoEmAndamento) {
            try {
                acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("CH")).findFirst().get());
            } catch (Exception e) {
                System.out.println("AÇÃO F6 NAO HABILITADA");
            }

        }
        if (event.getCode().equals(KeyCode.F4) && !recebimentoEmAndamento) {
            System.out.println("FF");
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("N")).collect(Collectors.toList()).get(0));
        }
        if (event.getCode().equals(KeyCode.F5) && !recebimentoEmAndamento) {
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("V")).collect(Collectors.toList()).get(0));
        }

        if (event.getCode().equals(KeyCode.F6) && !recebimentoEmAndamento) {
            try {
                acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("CR")).collect(Collectors.toList()).get(0));
            } catch (Exception e) {
                System.out.println("AÇÃO F6 NAO HABILITADA");
            }

        }
        if (event.getCode().equals(KeyCode.F7) && !recebimentoEmAndamento) {
            acaoRecebimento(SessaoController.formas.stream().filter(f -> f.getForma().equals("CO")).collect(Collectors.toList()).get(0));
        }
    }

    /**
     * On maps to CONTIGENCIAOFF, off maps to NORMAL. The mode is changed in memory before the
     * write, so it stays changed even when storing the NFCe ini fails.
     */
    private void onContingenciaToggled(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            cbContigencia.setText("Ativo");
            
            SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.CONTIGENCIAOFF);
        } else {
            cbContigencia.setText("Desativado");
            SessaoController.parametroNFCE.setTipoEmissao(TipoEmissao.NORMAL);
        }
        try {
            SessaoController.parametroNFCE.store(new Ini( Util.verificaSeExiste(ControllerUtils.dirNFCe)));
        } catch (Exception e) {
            System.out.println("Erro ao salvar o STORE NFCE;");
        }
    }
}
