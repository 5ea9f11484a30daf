/*
 * Prints the items of a weighed order at their production printers. Three public methods differ
 * only in how each destination list is split before printing: the whole list, one list per
 * subgrupo, or a one-item list per item. Each resulting group goes to imprimir, which finds the
 * printer from the first item's destino. When replicated printing is on, imprimir also finds a
 * second printer from that item's destino secundário. A failure in one group is logged and shown
 * as an alert by falha, and the loop carries on with the next group. The region and window given
 * to the constructor serve only as the owner of that alert.
 */
package com.obdanix.paf.util.balanca;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.ComprovantesFactory;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.RelatorioUtil;
import com.obdanix.pojo.Impressora;
import com.obdanix.pojo.Pedido_Impressao;
import com.rallato.services.interfaces.Impressoes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Impressão, nos destinos de produção, dos itens lançados pela tela da balança. Cada lista de
 * Lprods é um destino (o destino do primeiro item). Impressoras de texto (tipo "1") recebem o
 * comprovante de pedido em texto; as demais, o relatório IMPRESSAO_PEDIDO. Com impressão
 * replicada, o mesmo sai também na impressora secundária do produto.
 */
public class ServicePrinterBalanca {

    /**
     * Owner node and window for the alert that falha shows; printing never uses them.
     */
    private final Region region;
    private final Window window;

    public ServicePrinterBalanca(Region region, Window window) {
        this.region = region;
        this.window = window;
    }

    /**
     * Todos os itens de cada destino em uma só impressão.
     */
    public void imprimirTudoJunto(List<List<Pedido_Impressao>> Lprods, String mesa, String comanda, List<Pedido_item> itens) {
        // Holds the destination of the group in progress so the catch can name it in the alert; it
        // is set before imprimir runs, so an exception from printing reports that group.
        String printerCur = "";
        for (List<Pedido_Impressao> lp : Lprods) {
            try {
                printerCur = lp.get(0).getDestino();
                imprimir(lp, mesa, comanda, itens);
            } catch (Exception e) {
                falha(printerCur, e);
            }
        }
    }

    /**
     * Uma impressão por grupo (subgrupo ou família, conforme o modo) dentro de cada destino.
     */
    public void imprimirItensAgrupados(List<List<Pedido_Impressao>> Lprods, String mesa, String comanda, List<Pedido_item> itens) {
        String printerCur = "";
        for (List<Pedido_Impressao> lp : Lprods) {
            // groupingBy returns a HashMap, so groups come out in hash order rather than list
            // order. It also rejects a null subgrupo with NullPointerException, and because this
            // line is outside the try, that exception leaves the method instead of reaching falha.
            Collection<List<Pedido_Impressao>> grupos = lp.stream().collect(Collectors.groupingBy(s -> s.getSubgrupo())).values();
            for (List<Pedido_Impressao> lps : grupos) {
                try {
                    printerCur = lps.get(0).getDestino();
                    imprimir(lps, mesa, comanda, itens);
                } catch (Exception e) {
                    falha(printerCur, e);
                }
            }
        }
    }

    /**
     * Uma impressão por item.
     */
    public void imprimirItensSeparados(List<List<Pedido_Impressao>> Lprods, String mesa, String comanda, List<Pedido_item> itens) {
        String printerCur = "";
        for (List<Pedido_Impressao> lp : Lprods) {
            for (Pedido_Impressao pi : lp) {
                try {
                    printerCur = pi.getDestino();
                    // Each item is wrapped in its own one-element list, because imprimir reads the
                    // destination from element 0; that way the item prints alone.
                    List<Pedido_Impressao> unico = new ArrayList<>();
                    unico.add(pi);
                    imprimir(unico, mesa, comanda, itens);
                } catch (Exception e) {
                    falha(printerCur, e);
                }
            }
        }
    }

    private void imprimir(List<Pedido_Impressao> lp, String mesa, String comanda, List<Pedido_item> itens) {
        // destino sem impressora configurada dá NullPointerException, tratada como tal pelo chamador
        Impressora impre = OUtils.procurarImpressora(lp.get(0).getDestino());
        // Stays null unless three things hold: replicated printing is on, the first item has a
        // secondary destination, and that destination is not "NAO IMPRIMIR".
        Impressora secundaria = null;
        if (SessaoController.parametroEmpresaLogado.getImpressao_replicada()
                && lp.get(0).getDestinoSecundario() != null
                && !lp.get(0).getDestinoSecundario().equals("NAO IMPRIMIR")) {
            secundaria = OUtils.procurarImpressora(lp.get(0).getDestinoSecundario());
        }
        // Only type "1" printers get plain text; any other type, including a null one, takes the
        // report branch.
        if ("1".equals(impre.getTipo())) {
            // Quantity is left-aligned in 6 columns and the product in 25, then a newline. For
            // example, quantity "2" and product "PAO" give "2", five spaces, a space, then "PAO"
            // padded to 25 characters.
            String format = "%1$-6s %2$-25s\n";
            StringBuilder sb = new StringBuilder();
            for (Pedido_Impressao pp : lp) {
                sb.append(String.format(format, OUtils.isInteiroReturn(pp.getQuantidade()), pp.getProduto()));
                // A non-empty mensagem goes on its own line under the product, indented by one
                // space.
                if (pp.getMensagem() != null && pp.getMensagem().length() > 0) {
                    sb.append(" ").append(pp.getMensagem()).append("\n");
                }
            }
            ComprovantesFactory.comprovantePedido(sb.toString(), mesa, impre.getImpressora(), "Conta", comanda);
            if (secundaria != null) {
                ComprovantesFactory.comprovantePedido(sb.toString(), mesa, secundaria.getImpressora(), "Conta", comanda);
            }
        } else {
            Map parametros = new HashMap();
            // The order id and hash come from the first Pedido_item and are passed only when that
            // item already has an id_pedido; otherwise the report gets neither "pedido" nor
            // "pHash".
            if (itens != null && !itens.isEmpty() && itens.get(0).getId_pedido() != null) {
                parametros.put("pedido", itens.get(0).getId_pedido().toString());
                parametros.put("pHash", itens.get(0).getHash());
            }
            parametros.put("pMesa", mesa);
            parametros.put("pComanda", comanda);
            // With no current waiter the attendant is an empty string rather than null.
            parametros.put("pAtendente", SessaoController.garconCorrente == null ? "" : SessaoController.garconCorrente.getNome());
            parametros.put("pConsumidor", "");
            if (SessaoController.parametroEmpresaLogado.getDetalhar_impressora_pedido()) {
                parametros.put("impressora", "Cadastro: " + impre.getImpressora() + "\n" + " Config: " + impre.getOrigem() + "\n" + "Impressora: " + impre.getImpressora());
            }
            // This rewrites quantities on the caller's own Pedido_Impressao objects, so the change
            // stays on them after printing. Only quantities that OUtils.isInteiro accepts are
            // touched.
            for (Pedido_Impressao pi : lp) {
                if (OUtils.isInteiro(pi.getQuantidade())) {
                    pi.setQuantidade(OUtils.isInteiroReturn(pi.getQuantidade()));
                }
            }
            RelatorioUtil.imprimirDireto(parametros, lp, impre.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());
            // The same parameters and list go to the secondary printer, so both copies match.
            if (secundaria != null) {
                RelatorioUtil.imprimirDireto(parametros, lp, secundaria.getImpressora(), Impressoes.IMPRESSAO_PEDIDO.getPath());
            }
        }
    }

    /**
     * Called once per failed group, so a destination split into several groups can produce several
     * alerts; the exception is logged before the dialog opens.
     */
    private void falha(String printerCur, Exception e) {
        LogUtils.error(e);
        MetreMessage.dialogAlert("A Impressora " + printerCur + " não está configurada!", region, window);
    }

}
