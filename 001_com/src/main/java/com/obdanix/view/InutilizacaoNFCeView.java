/*
 * Invalidates a range of NFC-e numbers. The confirm button stays disabled until the reason has at
 * least 15 characters and both range fields are filled. inutilizar passes the three texts to
 * NFCEUtil.inutilizarNFCe and clears the fields on success. A false result or a JAXBException
 * shows the same alert and keeps the input.
 */
package com.obdanix.view;

import com.obdanix.controller.InutilizarNFCeController;
import com.obdanix.nfce.NFCEUtil;
import com.obdanix.paf.util.Mensagem;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;

import javax.xml.bind.JAXBException;

public class InutilizacaoNFCeView {

    public InutilizarNFCeController controller;

    public InutilizacaoNFCeView(InutilizarNFCeController controller) {
        this.controller = controller;
        startComponents();
    }

    public void startComponents() {

        // The binding is recomputed on each keystroke, e.g. a 14-character reason keeps the button
        // disabled even with both numbers filled.
        controller.btnConfirmar.disableProperty().bind(
                Bindings.lessThan(controller.iptMotivo.lengthProperty(), 15)
                        .or(Bindings.isEmpty(controller.iptInicio.textProperty())
                                .or(Bindings.isEmpty(controller.iptFinal.textProperty())))
        );

    }

    public void inutilizar() {
        try {
            if (NFCEUtil.inutilizarNFCe(controller.iptMotivo.getText(), controller.iptInicio.getText(), controller.iptFinal.getText())) {
                Mensagem.mesagemInfo("Sequência inutilizada com sucesso!");
                controller.iptMotivo.setText("");
                controller.iptInicio.setText("");
                controller.iptFinal.setText("");

            } else {
                Mensagem.mesagemAlerta("Não foi possível inutilizar as notas!");
            }

        } catch (JAXBException ex) {
            ex.printStackTrace();
            Mensagem.mesagemAlerta("Não foi possível inutilizar as notas!");
            Logger.getLogger(InutilizacaoNFCeView.class.getName()).log(Level.SEVERE, null, ex);
        }


    }
}
