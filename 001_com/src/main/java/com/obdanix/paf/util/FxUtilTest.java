/*
 * Turns a ComboBox into an editable field that autocompletes as the user types, and reads its
 * selection. autoCompleteComboBoxPlus keeps two lists in properties that its listeners share. The
 * first is the full list, which is refreshed whenever other code replaces the items. The second is
 * the last filtered list, which every key release rebuilds from the full list and installs as the
 * items. getComboBoxValue reads by selected index against whichever list is installed at that
 * moment.
 */
package com.obdanix.paf.util;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * ComboBox editável com autocompletar: o que se digita filtra os itens pelo comparador informado.
 * A lista completa é a que estiver no ComboBox (inclusive a definida depois desta chamada); a
 * filtrada só substitui os itens enquanto se digita.
 */
public class FxUtilTest {

    /**
     * Decides whether an item stays in the filtered list for the text typed so far; it is only
     * asked about non-empty text.
     */
    public interface AutoCompleteComparator<T> {
        boolean matches(String typedText, T objectToCompare);
    }

    public static <T> void autoCompleteComboBoxPlus(ComboBox<T> comboBox, AutoCompleteComparator<T> comparatorMethod) {
        // Holds the full list, starting with the items present at call time.
        final SimpleObjectProperty<ObservableList<T>> itensOriginais = new SimpleObjectProperty<>(comboBox.getItems());
        final SimpleObjectProperty<ObservableList<T>> itensFiltrados = new SimpleObjectProperty<>();
        comboBox.itemsProperty().addListener((obs, velho, novo) -> {
            // The check is by identity, so only the filter's own setItems is ignored; a list set
            // later by other code becomes the new full list.
            if (novo != itensFiltrados.get()) {
                itensOriginais.set(novo);
            }
        });

        comboBox.setEditable(true);
        // ao sair do campo sem ter escolhido um item, o texto digitado é descartado
        comboBox.getEditor().focusedProperty().addListener(observable -> {
            if (comboBox.getSelectionModel().getSelectedIndex() < 0) {
                comboBox.getEditor().setText(null);
            }
        });
        // Every key press hides the popup; the release handler below reopens it once the list has
        // been filtered.
        comboBox.addEventHandler(KeyEvent.KEY_PRESSED, t -> comboBox.hide());
        comboBox.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            KeyCode code = event.getCode();
            // Arrow keys only open the popup, so the user can move through the current filtered
            // items.
            if (code == KeyCode.UP || code == KeyCode.DOWN) {
                comboBox.show();
                return;
            }
            // Navigation, confirm and modifier keys, and Ctrl shortcuts, do not change the text,
            // so the list is left as it is.
            if (code == KeyCode.RIGHT || code == KeyCode.LEFT || code == KeyCode.HOME || code == KeyCode.END
                    || code == KeyCode.TAB || code == KeyCode.ENTER || code == KeyCode.SHIFT || code == KeyCode.CONTROL
                    || event.isControlDown()) {
                return;
            }
            String digitado = comboBox.getEditor().getText() == null ? "" : comboBox.getEditor().getText();
            ObservableList<T> filtrados = FXCollections.observableArrayList();
            if (itensOriginais.get() != null) {
                for (T item : itensOriginais.get()) {
                    // Empty text keeps every item, so erasing all characters brings the full list
                    // back.
                    if (digitado.isEmpty() || comparatorMethod.matches(digitado, item)) {
                        filtrados.add(item);
                    }
                }
            }
            // Recorded before setItems so the items listener recognises this list and does not
            // take it as the full list.
            itensFiltrados.set(filtrados);
            comboBox.setItems(filtrados);
            // trocar os itens limpa o editor: o texto digitado é devolvido
            comboBox.getEditor().setText(digitado);
            comboBox.getEditor().positionCaret(digitado.length());
            // With no match, the popup stays hidden from the key press.
            if (!filtrados.isEmpty()) {
                comboBox.show();
            }
        });
    }

    /**
     * O item escolhido, ou null quando nenhum item da lista está selecionado.
     */
    public static <T> T getComboBoxValue(ComboBox<T> comboBox) {
        int indice = comboBox.getSelectionModel().getSelectedIndex();
        // The index can point past the end of a shorter filtered list, e.g. index 3 with two items
        // shown; this returns null instead of throwing.
        if (indice < 0 || indice >= comboBox.getItems().size()) {
            return null;
        }
        return comboBox.getItems().get(indice);
    }

}
