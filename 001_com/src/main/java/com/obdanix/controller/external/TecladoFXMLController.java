/*
 * An on-screen numeric keypad that types into whichever text control has focus in another scene.
 * The static `cena` must point at that scene before any key is pressed, because every handler
 * reads its focus owner. The static `abs` is an optional host pane whose size the keypad copies on
 * load. The digit and point handlers all go through `processaTecladoVirtual`, and `limpar` empties
 * the focused field.
 */
package com.obdanix.controller.external;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

public class TecladoFXMLController extends AnchorPane implements Initializable {

	/**
	 * Target scene; keys do nothing if its focus owner is not a text field, password field or text
	 * area.
	 */
	public static Scene cena;
	public static AnchorPane abs;

	@FXML
	private JFXButton btnSeven;

	@FXML
	private JFXButton btnEigth;

	@FXML
	private JFXButton btnNine;

	@FXML
	private JFXButton btnFour;

	@FXML
	private JFXButton btnFive;

	@FXML
	private JFXButton btnSix;

	@FXML
	private JFXButton btnOne;

	@FXML
	private JFXButton btnTwo;

	@FXML
	private JFXButton btnThree;

	@FXML
	private JFXButton btnZero;

	@FXML
	private JFXButton btnClear;

	@FXML
	private JFXButton btnPoint;

	@FXML
	private AnchorPane conteudo;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// A host width under 100 is treated as not yet laid out. For example, a pane measuring 0
		// before it is shown makes the keypad use the host's preferred size instead of its actual
		// size.
		if (abs != null) {
			if (abs.getWidth() < 100) {
				this.conteudo.setPrefWidth(abs.getPrefWidth());
				this.conteudo.setPrefHeight(abs.getPrefHeight());
			} else {
				this.conteudo.setPrefWidth(abs.getWidth());
				this.conteudo.setPrefHeight(abs.getHeight());
			}
		}
	}

	@FXML
	private void sete(ActionEvent event) {
		processaTecladoVirtual("7");
	}

	@FXML
	private void oito(ActionEvent event) {
		processaTecladoVirtual("8");
	}

	@FXML
	private void nove(ActionEvent event) {
		processaTecladoVirtual("9");
	}

	@FXML
	private void quatro(ActionEvent event) {
		processaTecladoVirtual("4");
	}

	@FXML
	private void cinco(ActionEvent event) {
		processaTecladoVirtual("5");
	}

	@FXML
	private void seis(ActionEvent event) {
		processaTecladoVirtual("6");
	}

	@FXML
	private void um(ActionEvent event) {
		processaTecladoVirtual("1");
	}

	@FXML
	private void dois(ActionEvent event) {
		processaTecladoVirtual("2");
	}

	@FXML
	private void tres(ActionEvent event) {
		processaTecladoVirtual("3");
	}

	@FXML
	private void Zero(ActionEvent event) {
		processaTecladoVirtual("0");
	}

	@FXML
	private void ponto(ActionEvent event) {
		processaTecladoVirtual(".");
	}

	@FXML
	private void limpar(ActionEvent event) {
		// Clears the focused control whether or not it is editable, unlike the key handlers.
		if (cena.getFocusOwner() instanceof TextField) {
			TextField tf = (TextField) cena.getFocusOwner();
			tf.clear();
			tf.positionCaret(tf.getText().length() + 1);
		} else if (cena.getFocusOwner() instanceof PasswordField) {
			PasswordField tf = (PasswordField) cena.getFocusOwner();
			tf.clear();
			tf.positionCaret(tf.getText().length() + 1);
		} else if (cena.getFocusOwner() instanceof TextArea) {
			TextArea tf = (TextArea) cena.getFocusOwner();
			tf.clear();
			tf.positionCaret(tf.getText().length() + 1);
		}
	}

	/**
	 * Appends the key's text to an editable focused control and ignores read-only ones. Example:
	 * "12" plus "3" becomes "123" with all of it selected. Because `setText` rebuilds the value
	 * from the old text, the next virtual key still appends rather than replacing the selection.
	 */
	private void processaTecladoVirtual(String conteudo) {
		if (cena.getFocusOwner() instanceof TextField) {
			TextField tf = (TextField) cena.getFocusOwner();
			if (tf.isEditable()) {
				tf.setText(tf.getText() + conteudo);
				tf.positionCaret(tf.getText().length() + 1);
				// Selecting all text after moving the caret leaves the whole value highlighted, so
				// typing on a physical keyboard would overwrite it.
				tf.selectAll();
			}
		} else if (cena.getFocusOwner() instanceof PasswordField) {
			PasswordField tf = (PasswordField) cena.getFocusOwner();
			if (tf.isEditable()) {
				tf.setText(tf.getText() + conteudo);
				tf.positionCaret(tf.getText().length() + 1);
				tf.selectAll();
			}
		} else if (cena.getFocusOwner() instanceof TextArea) {
			TextArea tf = (TextArea) cena.getFocusOwner();
			if (tf.isEditable()) {
				tf.setText(tf.getText() + conteudo);
				tf.positionCaret(tf.getText().length() + 1);
				tf.selectAll();
			}
		}
	}

}
