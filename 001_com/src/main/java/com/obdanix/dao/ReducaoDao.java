/*
 * Builds a Z-reduction record from counters read from the fiscal printer and inserts it through
 * SessaoController.defaultDao. salvar calls carregaDadosRedZ, which copies the counters and adds
 * the logged company, current user and current time.
 */
package com.obdanix.dao;

import com.obdanix.ECF.model.Reducao_z;
import com.obdanix.controller.SessaoController;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;

import java.util.Date;

public class ReducaoDao {

    /* Metodo que carrega o objeto reducao z e os paramentros necessarios */
    public Reducao_z carregaDadosRedZ(Reducao_z pojo) {
        Reducao_z reducaoZ = new Reducao_z();
        if (pojo != null) {
            new FiscalUtil();
            // Both timestamp fields get the moment of the call; crz_restantes goes through
            // Integer.parseInt, so a null or non-numeric value throws NumberFormatException.
            reducaoZ = new Reducao_z(SessaoController.empresaLogada.getId_empresa(),
                    1,
                    SessaoController.usuarioCorrente.getId_usuario(),
                    pojo.getGnf(),
                    pojo.getCfc(),
                    pojo.getCrz(),
                    pojo.getCoo(),
                    pojo.getCro(),
                    pojo.getCcf(),
                    pojo.getDt_movimento(),
                    new Date(),
                    new Date(),
                    pojo.getVenda_bruta(),
                    pojo.getGrande_total_inicial(),
                    pojo.getGrande_total(),
                    Integer.parseInt(pojo.getCrz_restantes()));
        } else {
            Mensagem.mensagemErro("Ultima Redução Z não carregada da Impressora Fiscal!");

        }
        return reducaoZ;
    }

    public void salvar(Reducao_z red) {
        Reducao_z redZ = carregaDadosRedZ(red);
        // The null check runs after carregaDadosRedZ, so its error message has already been shown
        // when this returns.
        if (red == null) {
            return;
        }
        // Insert failures are only shown to the user, not rethrown; a parse error from
        // carregaDadosRedZ happens before this block and propagates.
        try {
            SessaoController.defaultDao.reducao_ZService.insert(redZ);
        } catch (Exception e) {
            Mensagem.mensagemErro("Erro ao gravar a Ultima Redução Z no banco de dados.");
        }

    }

}
