/*
 * Runs the NFC-e tab of the configurator against two local HTTP servers. start creates a PKCS12
 * certificate with keytool and starts a SefazNfce server on a free port. It then writes ws.ini
 * with the NFCe_SP_H status entry pointing at that server, and serves a schema folder through
 * ServicosWeb on loopback port 88. Last, it writes ECF.ini and NFCe.ini before the window opens.
 * The test logs in, opens the NFC-e tab, fires the status query and expects the operating status,
 * its colour and the schema file downloaded into DIR_SCHEMAS_NFCE. After the SEFAZ server is
 * stopped, the same query must show the connection error while NFCe.ini stays active. Both servers
 * are stopped in finally.
 */
package com.obdanix.controller;

import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;

import com.obdanix.ECF.Util.ControllerUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.ini4j.Ini;
import org.junit.jupiter.api.Test;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

import standin.sefaz.SefazNfce;
import standin.web.ServicosWeb;

/**
 * Tela NFC-e do configurador: carrega o NFCe.ini, consulta o status do serviço (java-nfe real contra o
 * SEFAZ do stubs, com um A1 feito pelo keytool) e, sem a pasta de schemas, baixa os arquivos do
 * serviço de schemas (o ServicosWeb do stubs em schemas.example:88) na mesma pasta que a configuração usa.
 */
public class NfceServicoTest extends ConfiguradorFx {

    /**
     * pasta is the schema folder named by ControllerUtils.DIR_SCHEMAS_NFCE. start empties and
     * removes it, so the file found there later can only come from the download.
     */
    File a1, pasta = new File(ControllerUtils.DIR_SCHEMAS_NFCE);
    HttpServer sefaz, web;

    /** Os arquivos e os serviços antes da janela, como nos outros testes do configurador. */
    @Override
    public void start(Stage stage) throws Exception {
        // The certificate is regenerated on every run. Deleting it first matters because keytool
        // refuses to create an alias that already exists in the keystore.
        a1 = new File("nfce-teste", "a1.pfx");
        a1.getParentFile().mkdirs();
        a1.delete();
        // Uses the keytool of the running JDK to make an RSA key pair valid for 30 days. Store and
        // key share the password 123456, the same senha written to NFCe.ini below.
        Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore", a1.getPath(),
                "-storepass", "123456", "-keypass", "123456", "-alias", "a1", "-keyalg", "RSA", "-validity", "30",
                "-dname", "CN=EMPRESA TESTE:34128756000132, O=ICP-Brasil, C=BR").inheritIO().start();
        // A non-zero keytool exit means there is no certificate, so start fails here instead of at
        // the status query.
        assertEquals(0, k.waitFor());
        // Port 0 lets the system pick a free port. The real port is read back from getAddress when
        // ws.ini is written.
        sefaz = new SefazNfce(null).iniciar(0, null, null);
        File ws = new File("nfce-teste", "ws.ini");
        Files.writeString(ws.toPath(), "[NFCe_SP_H]\nNfeStatusServico_4.00=http://localhost:" + sefaz.getAddress().getPort() + "/nfce/SP/H/NFeStatusServico4\n");
        Path schemas = Files.createDirectories(Paths.get("nfce-teste", "web", "arquivos", "Schemas4.0"));
        Files.writeString(schemas.resolve("consStatServ_v4.00.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>\n");
        Files.writeString(schemas.resolve("Cacert"), "cadeia de teste\n");
        // Retries the bind once a second. Attempts 0 through 59 sleep and retry, and a failure
        // with tentativa at 60 fails the assertion after about a minute.
        for (int tentativa = 0; web == null; tentativa++) { // a porta 88 do endereço fixo pode estar com outro teste
            try {
                web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 88), 0);
            } catch (java.net.BindException e) {
                assertTrue(tentativa < 60, "porta 88 ocupada");
                Thread.sleep(1000);
            }
        }
        // ServicosWeb is given the nfce-teste/web folder, which holds arquivos/Schemas4.0 with the
        // two files written above.
        web.createContext("/", new ServicosWeb(Paths.get("nfce-teste", "web")));
        web.start();
        // listFiles gives null when the folder does not exist, hence the empty array. Files are
        // deleted before the folder because File.delete does not remove a directory that still has
        // entries.
        for (File f : pasta.listFiles() == null ? new File[0] : pasta.listFiles()) {
            f.delete();
        }
        pasta.delete();
        // ECF.ini names NFCE as the brand before the window opens, and the test later waits for an
        // NFC-e tab on the ECF screen.
        Files.writeString(new File(ControllerUtils.dirECF).toPath(), "[ECF]\nmarca = NFCE\n");
        // NFCe.ini carries the certificate path and password created above, estado from
        // EstadosEnum.SP, and the absolute ws.ini path that leads the status query to the local
        // SefazNfce server.
        Files.writeString(new File(ControllerUtils.dirNFCe).toPath(), "[Configuracao]\nativo = true\ncertificado = " + a1.getPath()
                + "\nsenha = 123456\nambiente = 2\ntipoEmissao = 1\nestado = " + EstadosEnum.SP.getNome() + "\nwebservice = " + ws.getAbsolutePath() + "\n");
        // The base start opens the window only after every file and server above is ready.
        super.start(stage);
    }

    @Test
    void consultaServicoEBaixaSchemas() throws Exception {
        try {
            entra("admin", "admin");
            // Each wait allows up to 20 seconds for the next control to appear before the test
            // touches it.
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup("#btnECF").tryQuery().isPresent());
            clica("#btnECF");
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup(".tab-label").match(LabeledMatchers.hasText("NFC-e")).tryQuery().isPresent());
            aba("NFC-e");
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup("#lblStatusServico").tryQuery().isPresent());
            assertEquals(a1.getPath(), lookup("#iptCertificado").queryAs(TextField.class).getText());
            Button consultar = lookup(LabeledMatchers.hasText("Consultar serviço")).queryAs(Button.class);
            Label status = lookup("#lblStatusServico").queryAs(Label.class);
            // The label is read as soon as interact returns, so the whole query has to finish
            // within that FX call.
            interact(consultar::fire);
            assertEquals("Servico em Operacao", status.getText());
            assertTrue(status.getStyle().contains("#00B3A0"), status.getStyle());
            // The exact content written in start must show up in pasta, which shows the download
            // went to the folder the configuration uses.
            assertEquals("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>\n",
                    Files.readString(new File(pasta, "consStatServ_v4.00.xsd").toPath()), "schemas baixados na pasta da configuração");

            // With the SEFAZ server stopped, the same button must report the refused connection in
            // the other colour, and it must not switch NFC-e off in NFCe.ini.
            sefaz.stop(0);
            interact(consultar::fire);
            assertEquals("Connection refused", status.getText());
            assertTrue(status.getStyle().contains("#F87951"), status.getStyle());
            assertEquals("true", new Ini(new File(ControllerUtils.dirNFCe)).get("Configuracao", "ativo"));
        } finally {
            sefaz.stop(0);
            web.stop(0);
        }
    }
}
