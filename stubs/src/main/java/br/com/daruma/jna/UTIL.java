/*
 * STAND-IN for br.com.daruma.jna.UTIL, the JNA binding of DarumaFrameWork.dll's registry
 * functions, which read and write keys of DarumaFrameWork.xml (sections ECF, START...). As the
 * library does, the keys live in that file (working folder, or system property daruma.xml), so a
 * key one program writes (the CONFIG) is read by another (the POS); each call reads the file again.
 * The keys drive the in-memory printer of br.com.daruma.jna.ECF (ECF/PortaSerial, ECF/ModoGaveta,
 * START/LocalArquivosRelatorios).
 */
package br.com.daruma.jna;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UTIL {

    static final File XML = new File(System.getProperty("daruma.xml", "DarumaFrameWork.xml"));

    /** Reads DarumaFrameWork.xml (root, one element per section, one per key) into the printer's keys. */
    static void lerXml() {
        if (!XML.exists()) {
            return;
        }
        try {
            Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(XML).getDocumentElement();
            for (Node secao = raiz.getFirstChild(); secao != null; secao = secao.getNextSibling()) {
                for (Node chave = secao.getFirstChild(); chave != null; chave = chave.getNextSibling()) {
                    if (chave.getNodeType() == Node.ELEMENT_NODE) {
                        ECF.IMPRESSORA.config.put(secao.getNodeName() + "/" + chave.getNodeName(), chave.getTextContent());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void gravarXml() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element raiz = (Element) doc.appendChild(doc.createElement("DARUMAFRAMEWORK"));
        Map<String, Element> secoes = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : new TreeMap<>(ECF.IMPRESSORA.config).entrySet()) {
            String[] partes = e.getKey().split("/", 2);
            Element secao = secoes.computeIfAbsent(partes[0], s -> (Element) raiz.appendChild(doc.createElement(s)));
            secao.appendChild(doc.createElement(partes[1])).setTextContent(e.getValue());
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(XML));
    }

    public static int regAlteraValorChave(String produto, String chave, String valor) {
        if (produto == null || chave == null || produto.trim().isEmpty() || chave.trim().isEmpty()) {
            ECF.IMPRESSORA.erro = 195;
            return 0;
        }
        lerXml();
        String nome = produto.trim() + "/" + chave.trim();
        ECF.IMPRESSORA.config.put(nome, valor == null ? "" : valor);
        try {
            gravarXml();
        } catch (Exception e) {
            e.printStackTrace(); // a key that is no XML name
            ECF.IMPRESSORA.config.remove(nome);
            ECF.IMPRESSORA.erro = 193;
            return 0;
        }
        ECF.IMPRESSORA.erro = 0;
        return 1;
    }

    public static int regRetornaValorChave(String produto, String chave, char[] valor) {
        lerXml();
        String v = ECF.IMPRESSORA.config.get(produto.trim() + "/" + chave.trim());
        if (v == null) {
            ECF.preenche(valor, "");
            ECF.IMPRESSORA.erro = 40;
            return 0;
        }
        ECF.IMPRESSORA.erro = 0;
        return ECF.preenche(valor, v);
    }
}
