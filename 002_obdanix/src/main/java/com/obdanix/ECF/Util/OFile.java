/*
 * Loads the encrypted configuration file into a shared static Ini and saves it back encrypted.
 * carregaINI decrypts each line of dirConfig with two CriptoUtils.decripto calls and parses the
 * result. salvaINI serializes the Ini, applies two cripto calls per line in the mirror order, and
 * overwrites dirConfig. carregaINI must succeed before salvaINI, since salvaINI reads iniConfig.
 */
package com.obdanix.ECF.Util;

import com.obdanix.ECF.model.Empresa;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Usuario;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.ini4j.Ini;

public class OFile {

    /**
     * Shared static session objects; nothing in this class assigns them.
     */
    public static Usuario usuario;
    public static Perfil perfil;
    public static Empresa empresa;

    public static Ini iniConfig;

    static List<String> listaCriptografada;
    static List<String> listaDescriptografada;


    public static boolean carregaINI() {
        listaCriptografada = new ArrayList<>();
        listaDescriptografada = new ArrayList<>();
        try {
            listaCriptografada = FileUtils.readLines(Util.verificaSeExiste(ControllerUtils.dirConfig));
            listaCriptografada.forEach(s -> listaDescriptografada.add(CriptoUtils.decripto(CriptoUtils.decripto(s, "SHA1", "AES"), "MD5", "AES")));
            iniConfig = new Ini(new StringReader(String.join(System.lineSeparator(), listaDescriptografada)));
            // Binds the Ini to a file under the temp directory, so code that calls
            // iniConfig.store() writes the decrypted content there. That file is also scheduled
            // for deletion when the JVM exits.
            iniConfig.setFile(Util.verificaSeExiste(ControllerUtils.dirTemp + "/Config.INI"));
            FileUtils.forceDeleteOnExit(Util.verificaSeExiste(ControllerUtils.dirTemp + "/Config.INI"));
            return true;

        } catch (Exception ex) {
            LogUtils.error(ex);
            LogUtils.info("Não foi possivel encontrar o arquivo no diretório informado: \n" + Util.verificaSeExiste(ControllerUtils.dirConfig).getAbsolutePath());
            return false;

        }

    }

    public static boolean salvaINI() {
        listaCriptografada = new ArrayList<>();
        listaDescriptografada = new ArrayList<>();
        try {

            StringWriter conteudo = new StringWriter();
            iniConfig.store(conteudo);
            // Each line is encrypted on its own, matching the line-by-line decryption in
            // carregaINI.
            listaDescriptografada = IOUtils.readLines(new StringReader(conteudo.toString()));
            listaDescriptografada.forEach(s -> listaCriptografada.add(CriptoUtils.cripto(CriptoUtils.cripto(s, "MD5", "AES"), "SHA1", "AES")));
            FileUtils.writeLines(Util.verificaSeExiste(ControllerUtils.dirConfig), listaCriptografada);
            // Removes the decrypted temp copy bound in carregaINI; deleteQuietly does not throw if
            // the file is already gone.
            FileUtils.deleteQuietly(iniConfig.getFile());
            return true;

        } catch (IOException ex) {
            LogUtils.info("Não foi possivel encontrar o arquivo no diretório informado: \n" + Util.verificaSeExiste(ControllerUtils.dirConfig).getAbsolutePath());
            LogUtils.error(ex);
            return false;

        }

    }


}
