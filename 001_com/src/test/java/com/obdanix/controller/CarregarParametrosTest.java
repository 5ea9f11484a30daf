/*
 * Writes each configuration file as the configurator stores it, then checks that
 * SessaoController.carregarParametros reads every value back into the session: ParametroLocal, the
 * logged company, NFC-e, TEF, printers and scale. gravarComoOConfigurador must run before the
 * load, because it deletes and rewrites all six files. Config.ini goes through OFile and its
 * static iniConfig, which is cleared after saving. NFCe.ini and TEF.ini are filled through
 * ParametrosNFCe and ConfiguracaoTEF, and the other files are plain Ini objects.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;
import com.obdanix.ECF.Pojo.ConfiguracaoTEF;
import com.obdanix.ECF.Pojo.NFCe.AmbienteNFCe;
import com.obdanix.ECF.Pojo.NFCe.ParametrosNFCe;
import com.obdanix.ECF.Pojo.NFCe.TipoEmissao;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.OFile;
import com.obdanix.ECF.Util.Util;
import com.obdanix.pojo.ParametroLocal;

import java.io.File;
import java.math.BigDecimal;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;

/**
 * carregarParametros lê os arquivos como o configurador (002) os grava: Config.ini pelo OFile com as
 * chaves do TerminalController, ECF.ini (ECFController), NFCe.ini (ParametrosNFCe), TEF.ini
 * (ConfiguracaoTEF), Impressoras.ini e Balanca.ini. Em Homologação o banco é o de referência.
 */
public class CarregarParametrosTest {

    /**
     * Deletes the file before Util.verificaSeExiste opens it, so every Ini starts with no keys
     * left by an earlier run and the assertions see only what this test wrote.
     */
    static Ini novo(String arquivo) throws Exception {
        new File(arquivo).delete();
        return new Ini(Util.verificaSeExiste(arquivo));
    }

    static void gravarComoOConfigurador() throws Exception {
        String host = System.getProperty("db.host", "127.0.0.1"), porta = System.getProperty("db.port", "3306");
        new File(ControllerUtils.dirConfig).delete();
        // Config.ini was just deleted, so OFile.carregaINI starts from no file; the puts below use
        // the iniConfig it leaves loaded.
        assertTrue(OFile.carregaINI());
        Ini c = OFile.iniConfig;
        c.put("Terminal", "terminal", "3");
        c.put("Terminal", "tipoECF", "Garçon");
        c.put("Terminal", "ImpressoesDestinadas", "1");
        c.put("Mesa/Comanda", "solicitarNumeroPessoasAbrir", "1");
        // The limit is written in Brazilian format, and the test expects 1250.50 back. The reader
        // must therefore take the dot as a thousands separator and the comma as the decimal mark.
        c.put("Mesa/Comanda", "limite_credito_ao_cadastrar_frente", "1.250,50");
        c.put("Mesa/Comanda", "utilizaPesagem", "1");
        c.put("Mesa/Comanda", "tipo_fechamento", 1);
        c.put("Mesa/Comanda", "tipo_fechamento_producao", 0);
        c.put("Mesa/Comanda", "pedeNumMesa", "1");
        c.put("Caixa", "recebimentos_clientes", "1");
        c.put("Autorizacoes", "requerSenhaGerente", "1");
        c.put("Configuracoes", "empresaPrincipal", "1");
        c.put("Configuracoes", "nomeBanco", "chef");
        c.put("Configuracoes", "ip_server", host);
        c.put("Configuracoes", "port_server", porta);
        c.put("Configuracoes", "multi_filiais", "1");
        c.put("Configuracoes", "setor", "2");
        c.put("Configuracoes", "empresaReferencia", "1");
        c.put("Configuracoes", "bancoReferencia", "mydata");
        c.put("Configuracoes", "ipServidorReferencia", host);
        c.put("Configuracoes", "port_serverReferencia", porta);
        // Ini.store and OFile.salvaINI both run before iniConfig is set to null, so nothing loaded
        // stays in memory and the values checked later come from what was saved.
        c.store();
        assertTrue(OFile.salvaINI());
        OFile.iniConfig = null;

        Ini ecf = novo(ControllerUtils.dirECF);
        // The Red. Z password is written in encrypted form through CriptoUtils.cripto, and
        // getSenhaEmitirRedZ is expected to return "4321", so loading has to reverse it.
        ecf.put("Impressao", "senhaEmitirRedZ", CriptoUtils.cripto("4321", "MD5", "AES"));
        ecf.put("Caixa", "tipoVendaECF", "T");
        ecf.store();

        Ini nfce = novo(ControllerUtils.dirNFCe);
        ParametrosNFCe p = new ParametrosNFCe(nfce);
        p.setAmbiente(AmbienteNFCe.HOMOLOGACAO);
        p.setTipoEmissao(TipoEmissao.CONTIGENCIAOFF);
        p.setEstado(EstadosEnum.SP);
        p.setSerie(7);
        p.store(nfce);

        Ini tef = novo(ControllerUtils.dirTEF);
        ConfiguracaoTEF t = new ConfiguracaoTEF(tef);
        t.setAtivo(true);
        t.setCnpj("34.128.756/0001-32");
        t.setPdv("5");
        t.setChave("chave-tef");
        t.store(tef);

        Ini imp = novo(ControllerUtils.dirImpressoras);
        // The path is written with a forward slash and expected back from impressoraPadrao with a
        // backslash. The two keys under Termicas are the two printers counted by
        // impressoras.size().
        imp.put("Termicas", "Impressora Padrão", "PDF/Caixa");
        imp.put("Termicas", "Cozinha", "cozinha");
        imp.put("TipoImpressao", "tipoImpressaoCozinha", "1");
        // Applies to the second printer: impressoras.get(1), the Cozinha entry, must carry
        // quebraDeLinha 3.
        imp.put("Configuracoes", "quebraDeLinhaCozinha", "3");
        imp.store();

        Ini bal = novo(ControllerUtils.dirBalancas);
        bal.put("Balancas1", "porta", "/dev/pts/9");
        bal.put("Balancas1", "velocidade", "4800");
        bal.store();
    }

    @Test
    void lêOsArquivosDoConfigurador() throws Exception {
        gravarComoOConfigurador();
        // tipoSistema must already be Homologação before loading. The company checks below then
        // depend on the reference keys written in Configuracoes.
        assertEquals("Homologação", SessaoController.tipoSistema);
        assertTrue(SessaoController.carregarParametros());

        ParametroLocal p = SessaoController.parametroLogado;
        assertEquals("3", p.getTerminal());
        assertEquals("Garçon", p.getTipoECF());
        assertTrue(p.getImpressaoDestinada());
        assertTrue(p.getSolicitarNumeroPessoasAbrirMesa());
        // BigDecimal.equals also compares scale, so the parsed limit must keep two decimals:
        // 1250.5 would fail this check.
        assertEquals(new BigDecimal("1250.50"), p.getLimite_credito_ao_cadastrar_frente());
        assertTrue(p.getBalanca());
        assertEquals("1", p.getTipoFechamento());
        assertTrue(p.getPedeNumeroMesa());
        assertTrue(p.getEfetuaRecebimentoClientes());
        assertTrue(p.getRequerSenhaGerente());
        assertTrue(p.getMultiFiliais());
        assertEquals(2, p.getIdSetorTrabalho());
        assertEquals("T", p.getTipoVendaECF());
        assertEquals("4321", p.getSenhaEmitirRedZ());

        assertEquals(1, SessaoController.empresaLogada.getId_empresa());
        assertEquals("34.128.756/0001-32", SessaoController.empresaLogada.getCnpj());
        assertEquals(1, SessaoController.parametroEmpresaLogado.getId_empresa());

        assertEquals(7, SessaoController.parametroNFCE.getSerie());
        assertEquals(TipoEmissao.CONTIGENCIAOFF, SessaoController.parametroNFCE.getTipoEmissao());
        assertNotNull(SessaoController.tef);
        assertEquals("5", SessaoController.iniTef.get("Configuracao", "pdv"));
        assertEquals(2, SessaoController.impressoras.size());
        assertEquals("PDF\\Caixa", SessaoController.impressoraPadrao.getImpressora());
        assertEquals(3, SessaoController.impressoras.get(1).getQuebraDeLinha());
        assertEquals("4800", SessaoController.iniBalancas.get("Balancas1", "velocidade"));
    }
}
