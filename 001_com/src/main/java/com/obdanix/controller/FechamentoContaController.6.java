package com.obdanix.controller;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Caixa;
import com.obdanix.ECF.model.Caixa_item;
import com.obdanix.ECF.model.Contas_receber;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.ECF.model.Mesa;
import com.obdanix.ECF.model.Movimento_cartao;
import com.obdanix.ECF.model.Pedido;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Pedido_recebimento;
import com.obdanix.ECF.model.Resultado;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.conexao.Conexao;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.WindowsMessage;
import com.obdanix.pojo.PedidoStatus;
import com.obdanix.view.FechamentoContaEstoque;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

/**
 * Controller for closing an account. encerrarConta2 writes a closed order into the database
 * reached through getConHomologacao and getSql2oHomologacao, called "the other side" below.
 */
public class FechamentoContaController implements Initializable {

    public ObservableList<Pedido_recebimento> recebimentos = FXCollections.observableArrayList();

    @FXML
    private Label lblNumeroConta;
    
    @FXML
    public Text lblThread;
    
        
    @FXML
    public Region region;

    /**
     * Works in one of two modes, and only when tipoSistema is "Produção". With getDados_seguros on
     * and num_pedido set, it finalizes the order already linked on the other side. With
     * getBalcao_producao_seguro on, num_pedido null and tipo_pedido "B", it copies the order, its
     * items and its receipts to the other side. Any other case only prints and returns.
     */
    public void encerrarConta2(Mesa mesa, Pedido pedido) {
        System.out.println("ENCERRAR CONTA 2");
        System.out.println("1"+(SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getDados_seguros() && pedido.getNum_pedido() != null));
        System.out.println("2"+(SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getBalcao_producao_seguro() && pedido.getNum_pedido() == null 
                && pedido.getTipo_pedido().equals("B")));
        // A non-null num_pedido marks an order that already has a counterpart on the other side.
        if (SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getDados_seguros() && pedido.getNum_pedido() != null) {
            System.out.println("ENCERRAMENTO 2 " + pedido.getNum_pedido());

            FechamentoContaEstoque fce = new FechamentoContaEstoque();
            
            SqlMap<Mesa> mesaService = new SqlMap<Mesa>(new Mesa(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido> pedidoService = new SqlMap<Pedido>(new Pedido(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido_item> pedidoItemService = new SqlMap<Pedido_item>(new Pedido_item(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido_recebimento> pedidoRecebimentoService = new SqlMap<Pedido_recebimento>(new Pedido_recebimento(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Usuario> usuarioService = new SqlMap<Usuario>(new Usuario(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Caixa> caixaService = new SqlMap<Caixa>(new Caixa(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Caixa_item> caixaItemService = new SqlMap<Caixa_item>(new Caixa_item(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Forma_quitacao> formaService = new SqlMap<Forma_quitacao>(new Forma_quitacao(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());    
            SqlMap<Movimento_cartao> movimentoCartaoService = new SqlMap<Movimento_cartao>(new Movimento_cartao(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Resultado> resultadoService = new SqlMap<Resultado>(new Resultado(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());

            Caixa anotherCaixa = caixaService.getByIDCustomQuery("select * from caixa where situacao = 'Aberto' and id_usuario = " + SessaoController.usuarioCorrente.getId_usuario(), new Caixa());
            
            if(anotherCaixa==null)
            {
                System.out.println("ANOTHER CAIXA É NULOOOOO");
            }else{
                System.out.println("ANOTHER CAIXA NAO É NULOOOOO");
            }
            
            System.out.println("select * from caixa where situacao = 'Aberto' and id_usuario = " + SessaoController.usuarioCorrente.getId_usuario());
            
            Mesa anotherMesa;
            Pedido anotherPedido = null;
            //pesquisar a mesa pelo numero da mesa e id empresa
            anotherMesa = mesaService.getByIDCustomQuery("select * from mesa "
                    + " where id_empresa = " + SessaoController.empresaLogada.getId_empresa()
                    + " and numero_mesa = " + mesa.getNumero_mesa(), mesa);

            // For "M" orders the counterpart is the other side's table's pedido_corrente. For
            // other types, num_pedido is used as the counterpart's id_pedido.
            if (pedido.getTipo_pedido().equals("M")) {
                //pesquisar o ultimo pedido através do ideantificador em anotherMesa do pedido_corrente
                anotherPedido = pedidoService.getByIDCustomQuery("select * from pedido p where p.id_pedido = " + anotherMesa.getPedido_corrente(), new Pedido());
            } else {
                String ppi = pedido.getNum_pedido().toString();
                System.out.println("select * from pedido p where p.id_pedido = " + ppi);
                anotherPedido = pedidoService.getByIDCustomQuery("select * from pedido p where p.id_pedido = " + ppi, new Pedido());
            }

            // Returns early when there is no counterpart or it is already Finalizado, so receipts
            // and cash entries are not written a second time.
            if (anotherPedido == null || "Finalizado".equals(anotherPedido.getSitucao())) {
                return;
            }

            // BigDecimal.equals also compares scale, so 10.0 and 10.00 count as different here and
            // the stored total is rewritten.
            if (!anotherPedido.getTotal_pedido().equals(pedido.getTotal_pedido())) {
                anotherPedido.setTotal_pedido(pedido.getTotal_pedido());
                pedidoService.CustomMerge("update pedido p set p.total_pedido = "+pedido.getTotal_pedido()+" where p.id_pedido = "+anotherPedido.getId_pedido());
            }
            
            try {
                
                if (anotherCaixa.getId_caixa() == null) {
                    MetreMessage.dialogAlert("O Sistema não localizou o caixa!", region, lblNumeroConta.getScene().getWindow());
                    anotherPedido.setNum_pedido(null);
                    pedidoService.merge(anotherPedido);
                    return;
                }

                if (anotherPedido == null) {
                    MetreMessage.dialogAlert("O Sistema não localizou o pedido na outra ponta!", region, lblNumeroConta.getScene().getWindow());
                    anotherPedido.setNum_pedido(null);
                    pedidoService.merge(anotherPedido);
                    return;
                }

                // RoundingMode.DOWN truncates toward zero, so 12.345 becomes 12.34. Both totals
                // are brought to scale 2 so that the equals check below compares values at the
                // same scale.
                pedido.setTotal_pedido(pedido.getTotal_pedido().setScale(2,RoundingMode.DOWN));
                anotherPedido.setCpfcnpj(pedido.getCpfcnpj());
                    anotherPedido.setTotal_pedido(anotherPedido.getTotal_pedido().setScale(2,RoundingMode.DOWN));

                System.out.println("pedido.getTotal_pedido() "+pedido.getTotal_pedido());
                System.out.println("anotherPedido.getTotal_pedido() "+anotherPedido.getTotal_pedido());
                if(pedido.getTotal_pedido() != anotherPedido.getTotal_pedido()){
                    anotherPedido.setTotal_pedido(pedido.getTotal_pedido());
                }
                
                if (pedido.getTotal_pedido().equals(anotherPedido.getTotal_pedido())) {

                    if (!anotherPedido.getSitucao().equals("Finalizado")) {

                        List<Pedido_recebimento> rctos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect("select * from pedido_recebimento where status = 'Recebido' and id_pedido = " + pedido.getId_pedido(), new Pedido_recebimento());                                                
                                                
                        List<Pedido_recebimento> rctosHomologacao = pedidoRecebimentoService.customSelect("select * from pedido_recebimento where status = 'Recebido' and id_pedido = " + anotherMesa.getPedido_corrente(), new Pedido_recebimento());
                                                
                        List<Pedido_recebimento> rctosOK = new ArrayList<>();
                        
                        // Keeps only the local "Recebido" receipts that the counterpart does not
                        // already hold, as decided by Pedido_recebimento.equals. Receipts copied
                        // on an earlier run are therefore not inserted again.
                        for (Pedido_recebimento rcto : rctos) {
                            if(rctosHomologacao.indexOf(rcto) == -1){
                                rctosOK.add(rcto);
                            }
                        }
                        
                        // counter starts at 1, so only the cash entry for the last copied receipt
                        // gets recebimento_encerramento_conta set to true. With nothing to copy,
                        // no entry carries the flag.
                        int last = rctosOK.size();
                        int counter = 1;
                        
                        for (Pedido_recebimento pr : rctosOK) {

                                pr.getId_pedido_recebimento();
                                // The receipt is re-pointed at the counterpart before it is
                                // inserted. The cash entry below uses the id returned on pr2, not
                                // the local one.
                                pr.setId_pedido(anotherPedido.getId_pedido());

                                Pedido_recebimento pr2 = pedidoRecebimentoService.insert(pr);
                                
                                geraContasReceberJsonCorretoInvert(pr2);
                                gerarMovimentoCartao(pr2, movimentoCartaoService, resultadoService);
                                
                                //gravar em Caixa item
                                Forma_quitacao fq = formaService.getByID(pr.getId_forma_quitacao(), new Forma_quitacao());

                                Caixa_item cii = new Caixa_item();
                                cii.setId_caixa(anotherCaixa.getId_caixa());
                                cii.setId_plano_contas(fq.getId_plano_contas());
                                cii.setHistorico("Recebimento da conta/mesa "+anotherMesa.getNumero_mesa()+" recebido na forma de " + fq.getDescricao() + " no valor de "+OUtils.formataParaMoeda( pr.getValor_recebido()));
                                cii.setValor(pr.getValor_recebido());
                                cii.setTipo_movimento("C"); //Crédito
                                cii.setForma_quitacao(fq.getDescricao());
                                cii.setData(new Date());
                                cii.setHora(new Date());
                                cii.setId_forma_quitacao(pr.getId_forma_quitacao());
                                cii.setId_pedido(anotherPedido.getId_pedido());
                                cii.setId_pedido_recebimento(pr2.getId_pedido_recebimento());
                                cii.setTipo("Recebimento");
                                cii.setEstornado(false);
                                // When no centro de custo is set, any exception is swallowed and
                                // the entry is saved without one.
                                try {
                                    cii.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                                } catch (Exception e) {
                                }
                                
                                if(counter == last){
                                    cii.setRecebimento_encerramento_conta(true);
                                }else{
                                    cii.setRecebimento_encerramento_conta(false);
                                }

                                caixaItemService.insert(cii);
                                counter++;
                        }

                        // The counterpart is marked Finalizado only after all of its receipts and
                        // cash entries are written.
                        anotherPedido.setValor_recebido(pedido.getValor_recebido());
                        anotherPedido.setValor_troco(pedido.getValor_troco());
                        anotherPedido.setDt_fechamento(new Date());
                        anotherPedido.setSitucao(PedidoStatus.Finalizado.getStatus());
                        pedidoService.merge(anotherPedido);

                        // Frees the table on the other side: Livre, no current order, total zero.
                        anotherMesa.setSituacao("Livre");
                        anotherMesa.setPedido_corrente(null);
                        //atualiza Log
                        LogUtils.error("Liberação do pedido no recebimento outro " + anotherPedido.getId_pedido());
                        anotherMesa.setValor_total(BigDecimal.ZERO);
                        mesaService.merge(anotherMesa);
                        
                        // Platform.runLater queues the label change on the JavaFX application
                        // thread, because scene nodes must only be changed there.
                        Platform.runLater(() -> {
                            lblThread.setText("Baixando Estoque");
                        });

                        // Stock is lowered last, after the order and the table are saved.
                        fce.baixarEstoque(anotherPedido);

                    }

                } else {
                    // When the totals still differ, the counterpart's num_pedido is cleared and
                    // saved, and the user is told to close the order by hand.
                    anotherPedido.setNum_pedido(null);
                    pedidoService.merge(anotherPedido);
                    MetreMessage.dialogAlert("O Pedido sofre alteração.\nFaça o procedimento manual!", region, lblNumeroConta.getScene().getWindow());
                }

            } catch (Exception e) {

                // On any failure the user is warned. The code then tries to clear and save the
                // counterpart's num_pedido, and a failure there is only logged.
                e.printStackTrace();
                LogUtils.error(e);
                WindowsMessage wm = new WindowsMessage();
                wm.warn("Atenção", "O Sistema não localizou o caixa.\nVerifique-o posteriormente!");

                try {
                    anotherPedido.setNum_pedido(null);
                    pedidoService.merge(anotherPedido);
                } catch (Exception ex) {
                    LogUtils.error(ex);
                    ex.printStackTrace();
                    System.out.println("NAO ACHOU O OUTRO PEDIDO");
                }

            }

        } else if (SessaoController.tipoSistema.equals("Produção") && SessaoController.empresaLogada.getBalcao_producao_seguro() && pedido.getNum_pedido() == null && pedido.getTipo_pedido().equals("B")) {
            FechamentoContaEstoque fce = new FechamentoContaEstoque();
            //envia o pedido para a homologação como um pedido de venda
            SqlMap<Mesa> mesaService = new SqlMap<Mesa>(new Mesa(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido> pedidoService = new SqlMap<Pedido>(new Pedido(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido_item> pedidoItemService = new SqlMap<Pedido_item>(new Pedido_item(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Pedido_recebimento> pedidoRecebimentoService2 = new SqlMap<Pedido_recebimento>(new Pedido_recebimento(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Usuario> usuarioService = new SqlMap<Usuario>(new Usuario(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Caixa> caixaService = new SqlMap<Caixa>(new Caixa(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Caixa_item> caixaItemService = new SqlMap<Caixa_item>(new Caixa_item(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Contas_receber> contaReceberService = new SqlMap<Contas_receber>(new Contas_receber(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Forma_quitacao> formaService = new SqlMap<Forma_quitacao>(new Forma_quitacao(),SessaoController.getConHomologacao(),Conexao.getSql2oHomologacao());
            SqlMap<Movimento_cartao> movimentoCartaoService = new SqlMap<Movimento_cartao>(new Movimento_cartao(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
            SqlMap<Resultado> resultadoService = new SqlMap<Resultado>(new Resultado(), SessaoController.getConHomologacao(), Conexao.getSql2oHomologacao());
                    

            Caixa anotherCaixa = caixaService.getByIDCustomQuery("select * from caixa where situacao = 'Aberto' and id_usuario = " + SessaoController.usuarioCorrente.getId_usuario(), new Caixa());

            // The copy gets a null id_pedido so that insert assigns a new key. Its num_pedido
            // holds the local id_pedido, and the fiscal coupon id is dropped.
            Pedido outroPedido = new Pedido().copiarPedido(pedido);
            // Copied counter orders are attached to the other side's table whose numero_mesa is
            // '999999999'.
            Mesa mhom = mesaService.getByIDCustomQuery("Select * from mesa m where m.numero_mesa = '999999999'", mesa);
            outroPedido.setId_mesa(mhom.getId_mesa());
            outroPedido.setId_pedido(null);
            outroPedido.setNum_pedido(pedido.getId_pedido());
            outroPedido.setId_cupom_fiscal(null);
            

            Pedido outroPedido2 = pedidoService.insert(outroPedido);
             // Items are read through the local default DAO. Each id is cleared so that the other
             // side assigns new keys.
             List<Pedido_item> itensDoPedido = SessaoController.defaultDao.pedidoItemService.customSelect("Select * from pedido_item where id_pedido = "+pedido.getId_pedido(), new Pedido_item());
            for(Pedido_item pedido_item : itensDoPedido){
                pedido_item.setId_pedido_item(null);
                pedido_item.setId_pedido(outroPedido2.getId_pedido());
                pedido_item = pedidoItemService.insert(pedido_item);
            }
            
            // Every receipt is copied whatever its status, but only the "Recebido" ones produce
            // cash entries further down.
            List<Pedido_recebimento> recebimentos = SessaoController.defaultDao.pedidoRecebimentoService.customSelect("Select * from pedido_recebimento where id_pedido = "+pedido.getId_pedido(), new Pedido_recebimento());
            
            for (Pedido_recebimento rec : recebimentos) {
                
                rec.setId_pedido(outroPedido2.getId_pedido());
                rec.setId_pedido_recebimento(null);
                
                Pedido_recebimento rec2 = pedidoRecebimentoService2.insert(rec);
                
                geraContasReceberJsonCorreto(rec);
                gerarMovimentoCartao(rec2, movimentoCartaoService, resultadoService);
                
                // A receivable is inserted directly on the other side only when the JSON is
                // non-blank, the receipt has no administradora, and the company parameter
                // contas_a_receber_direto is on.
                if (rec2.getContas_receber_json() != null && !rec2.getContas_receber_json().trim().isEmpty() && rec2.getId_administradora() == null && SessaoController.parametroEmpresaLogado.getContas_a_receber_direto()) {
                    geraContasReceberJsonCorreto(rec2);
                    contaReceberService.insert(OUtils.gson.fromJson(rec2.getContas_receber_json(), Contas_receber.class));
                    pedidoRecebimentoService2.merge(rec2);
                    System.out.println("Gerei o contas a receber em tempo real no homologação!!!");
                }
                
                // The in-memory receipt takes the new id, so the cash entries below reference the
                // rows on the other side.
                rec.setId_pedido_recebimento(rec2.getId_pedido_recebimento());
            }
            
            // The same "Recebido" filter is used as in the loop below, so last equals the number
            // of entries and the final one is flagged. For example, 3 receipts with 2 "Recebido"
            // give last = 2, and only the second entry is flagged.
            int last = Integer.parseInt(recebimentos.stream().filter(p -> p.getStatus().equals("Recebido")).count()+"");
            
            int counter = 1; 
            
            for (Pedido_recebimento pr : recebimentos.stream().filter(p -> p.getStatus().equals("Recebido")).collect(Collectors.toList())) {

                pr.getId_pedido_recebimento();
                pr.setId_pedido(outroPedido.getId_pedido());
                //gravar em Caixa item
                Forma_quitacao fq = formaService.getByID(pr.getId_forma_quitacao(), new Forma_quitacao());

                Caixa_item cii = new Caixa_item();
                cii.setId_caixa(anotherCaixa.getId_caixa());
                cii.setId_plano_contas(fq.getId_plano_contas());
                cii.setHistorico("Recebimento da conta/mesa "+mhom.getNumero_mesa()+" recebido na forma de " + fq.getDescricao() + " no valor de "+OUtils.formataParaMoeda( pr.getValor_recebido()));
                cii.setValor(pr.getValor_recebido());
                cii.setTipo_movimento("C"); //Crédito
                cii.setForma_quitacao(fq.getDescricao());
                cii.setData(new Date());
                cii.setHora(new Date());
                cii.setId_forma_quitacao(pr.getId_forma_quitacao());
                cii.setId_pedido(outroPedido.getId_pedido());
                cii.setId_pedido_recebimento(pr.getId_pedido_recebimento());
                cii.setTipo("Recebimento");
                cii.setEstornado(false);
                try {
                    cii.setId_centro_custo(SessaoController.centroCusto.getId_centro_custo());
                } catch (Exception e) {
                }
                if(counter == last){
                    cii.setRecebimento_encerramento_conta(true);
                }else{
                    cii.setRecebimento_encerramento_conta(false);
                }
                
                caixaItemService.insert(cii);
                
                counter++;
                
            }
            // Stock is lowered for the copied order after all cash entries are written.
            fce.baixarEstoque(outroPedido);
        } else {
            System.out.println("NOTHING");
        }
    }

}
