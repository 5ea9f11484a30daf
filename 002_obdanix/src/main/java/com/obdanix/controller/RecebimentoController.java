/*
 * Lets the user choose which payment forms of the logged company are used at the terminal.
 * `carregaFormas` loads the forms into a table whose checkbox column writes straight into each
 * object's usado_ecf flag. `salvar` then merges every form into both the default service and the
 * homologação connection. Clearing `pnl_conteudo` closes the screen after saving or cancelling.
 */
package com.obdanix.controller;

import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.db.SqlMap;
import com.obdanix.ECF.model.Forma_quitacao;
import com.obdanix.Util.Mensagem;
import com.obdanix.conexao.Conexao;
import com.obdanix.conexao.DefaultDAO;
import com.obdanix.conexao.Sessao;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class RecebimentoController implements Initializable {

    ObservableList<Forma_quitacao> formas;

    /**
     * Opens the homologação connection when the controller is constructed, so saving writes to
     * both databases.
     */
    SqlMap<Forma_quitacao> formaServiceHomologacao = new SqlMap<>(new Forma_quitacao(), Conexao.homologacao().open(), Conexao.homologacao());

    @FXML
    private AnchorPane pnl_conteudo;

    @FXML
    private Button btn_salvar;

    @FXML
    private Button btn_cancelar;

    @FXML
    private VBox vBoxProducao;

    @FXML
    private TableView<Forma_quitacao> tb_formasProducao;

    @FXML
    private TableColumn<Forma_quitacao, CheckBox> col_usado;

    @FXML
    private TableColumn<Forma_quitacao, String> col_descricao;

    @FXML
    private HBox hBox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        carregaFormas();

    }

    @FXML
    private void salvar(ActionEvent event) {

        try {
            // At least one form must be marked. `Boolean.TRUE.equals` counts a null flag as
            // unmarked.
            if (formas.stream().filter(f -> Boolean.TRUE.equals(f.getUsado_ecf())).count() == 0) {
                Mensagem.mensagemAlerta("Selecione pelo menos uma forma de pagamento!");
            } else {
                // Every listed form is merged, not only the changed ones. An exception midway is
                // only logged, and the merges already done are kept.
                formas.stream().forEach(f -> {
                    DefaultDAO.formaQuitacaoService.merge(f);
                    formaServiceHomologacao.merge(f);
                });
                Mensagem.mensagemSucesso("Formas de Recebimento atualizadas com sucesso!");
                pnl_conteudo.getChildren().clear();
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    @FXML
    private void cancelar(ActionEvent event) {
        pnl_conteudo.getChildren().clear();
    }

    private void carregaFormas() {

        // Only forms of the logged company whose usar is 'A' or 'R' are loaded, ordered by forma.
        String sql = "select * from forma_quitacao f "
                + "           where f.id_empresa = " + Sessao.empresaLogada.getId_empresa() + ""
                + "             and f.usar in ('A', 'R') "
                + "                  order by f.forma";
        formas = FXCollections.observableArrayList(DefaultDAO.formaQuitacaoService.customSelect(sql, new Forma_quitacao()));

        tb_formasProducao.setEditable(true);

        // Cada linha exibe um CheckBox ligado ao campo usado_ecf da forma de quitação
        col_usado.setCellValueFactory(param -> {
            Forma_quitacao fq = param.getValue();

            CheckBox cb = new CheckBox();
            cb.selectedProperty().setValue(fq.getUsado_ecf());

            cb.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                fq.setUsado_ecf(newValue);
            });
            return new SimpleObjectProperty<>(cb);
        });

        col_descricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));

        tb_formasProducao.setItems(formas);

    }

}
