/*
 * Opens a JavaFX file-open dialog, optionally limited to given extension patterns, and returns the
 * chosen file's absolute path, or null if the user cancels. Both public methods build a
 * FileChooser and hand it to escolhe, which sets the title and shows the dialog.
 */
package com.obdanix.ECF.Util;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;

public class FileChooserUtils {

    /**
     * Caminho do arquivo escolhido, ou null se o usuário cancelar.
     */
    public static String getFile() {
        return escolhe(new FileChooser());
    }

    /**
     * Só mostra arquivos das extensões informadas (ex.: "*.mfd").
     */
    public static String getFile(List<String> extensoes) {
        FileChooser chooser = new FileChooser();
        // The filter label is the patterns joined by commas, so ["*.mfd", "*.txt"] shows "*.mfd,
        // *.txt". This filter is the only one added, so it is the one selected.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(String.join(", ", extensoes), extensoes));
        return escolhe(chooser);
    }

    private static String escolhe(FileChooser chooser) {
        chooser.setTitle("Selecione o arquivo");
        // With a null owner the dialog is not tied to any window. showOpenDialog blocks until the
        // user chooses or cancels, and it must run on the JavaFX application thread.
        File arquivo = chooser.showOpenDialog(null);
        return arquivo == null ? null : arquivo.getAbsolutePath();
    }
}
