/*
 * Loads developer and application data from a classpath properties file into Lombok-accessor
 * fields once, at construction. The stream is read through a UTF-8 reader, so accented text does
 * not depend on the ISO-8859-1 encoding Properties.load uses for raw streams. Every field takes a
 * default when its key is absent, so the getters never return null for text fields.
 */
package com.obdanix.pojo;

import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import lombok.Data;

/**
 * Dados da software house e do aplicativo PAF-ECF, sugeridos na tela da ECF quando a impressora
 * ainda não tem identificação no banco. Vêm do recurso /desenvolvedora.properties (chaves = nomes
 * dos campos, dataInicioLaudo e dataFimLaudo em yyyy-MM-dd). Sem o recurso, o aplicativo é o deste sistema
 * (ControllerUtils), os demais campos ficam vazios e o laudo começa hoje.
 */
@Data
public class DadosDesenvolvedora {

    private String razaoSocial;
    private String cnpj;
    private String ie;
    private String im;
    private String nomeFantasia;
    private String contato;
    private String telefone;
    private String email;
    private String endereco;
    private String numero;
    private String complemento;
    private String cep;
    private String bairro;
    private String cidade;
    private String estado;
    private String nomeAplicativo;
    private String versaoAplicativo;
    private String laudo;
    private String versaoER;
    private Date dataInicioLaudo;
    private Date dataFimLaudo;

    public DadosDesenvolvedora() {
        Properties p = new Properties();
        // getResourceAsStream returns null when the resource is absent; loading is then skipped
        // and every getProperty below returns its default.
        try (InputStream in = DadosDesenvolvedora.class.getResourceAsStream("/desenvolvedora.properties")) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A read error is only logged; any entries loaded before the error are still used.
            LogUtils.error(e);
        }
        this.razaoSocial = p.getProperty("razaoSocial", "");
        this.cnpj = p.getProperty("cnpj", "");
        this.ie = p.getProperty("ie", "");
        this.im = p.getProperty("im", "");
        this.nomeFantasia = p.getProperty("nomeFantasia", "");
        this.contato = p.getProperty("contato", "");
        this.telefone = p.getProperty("telefone", "");
        this.email = p.getProperty("email", "");
        this.endereco = p.getProperty("endereco", "");
        this.numero = p.getProperty("numero", "");
        this.complemento = p.getProperty("complemento", "");
        this.cep = p.getProperty("cep", "");
        this.bairro = p.getProperty("bairro", "");
        this.cidade = p.getProperty("cidade", "");
        this.estado = p.getProperty("estado", "");
        this.nomeAplicativo = p.getProperty("nomeAplicativo", ControllerUtils.NOME_SISTEMA);
        // VERSAO_SISTEMA is trimmed only in the fallback; a version given in the file is used as
        // loaded.
        this.versaoAplicativo = p.getProperty("versaoAplicativo", ControllerUtils.VERSAO_SISTEMA.trim());
        this.laudo = p.getProperty("laudo", "");
        this.versaoER = p.getProperty("versaoER", "");
        String inicio = p.getProperty("dataInicioLaudo", "");
        // An empty or absent start date means the moment of construction; otherwise the text is
        // parsed with the yyyy-MM-dd pattern by Util.formataData.
        this.dataInicioLaudo = inicio.isEmpty() ? new Date() : Util.formataData(inicio, "yyyy-MM-dd");
        String fim = p.getProperty("dataFimLaudo", "");
        // Without an end date both fields hold the same Date object, so mutating one mutates the
        // other.
        this.dataFimLaudo = fim.isEmpty() ? this.dataInicioLaudo : Util.formataData(fim, "yyyy-MM-dd");
    }
}
