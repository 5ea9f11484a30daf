/*
 * Lists the active, unblocked employees of the logged-in company in a table, narrowed by the text
 * typed into iptFiltro, and tracks the selected employee and the billing toggle. init must run
 * first: initTable loads the data and wires the filter, then registerEvents wires selection and
 * the toggle. colaboradores holds every loaded row, and colaboradoresFiltrados is what the table
 * shows. updateFilteredData rebuilds the shown list from the full one and then reapplies the
 * table's sort.
 */
package com.obdanix.view;

import com.obdanix.ECF.model.Colaborador;
import com.obdanix.controller.SessaoController;
import com.obdanix.controller.recebimento.ColaboradorController;
import com.obdanix.paf.util.OUtils;

import java.text.Normalizer;
import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class ColaboradorView {

    public ColaboradorController colaboradorController;

    public ColaboradorView(ColaboradorController colaboradorController) {
        this.colaboradorController = colaboradorController;
    }
    
    /**
     * initTable runs before registerEvents, so the table's items are already set when the
     * selection listener is attached.
     */
    public void init() {
        initTable();
        registerEvents();
    }
    
    public void initTable() {
        //Init Columns.
        colaboradorController.colCodigo.setCellValueFactory(new PropertyValueFactory<>("id_colaborador"));
        // Names are shown with their accents removed, while the stored name is left unchanged.
        colaboradorController.colNome.setCellValueFactory((cellData) -> new SimpleStringProperty(getOnlyStrings(cellData.getValue().getNome())));
        colaboradorController.colTelefone.setCellValueFactory(new PropertyValueFactory<>("telefone"));
        colaboradorController.colCPF.setCellValueFactory(new PropertyValueFactory<>("cpf"));
        
        colaboradorController.colaboradores.clear();
        colaboradorController.colaboradores.addAll(SessaoController.defaultDao.colaboradorService.customSelect(
            "Select * From colaborador where inativo = 0 and bloqueado = 0 and id_empresa = "+SessaoController.empresaLogada.getId_empresa()+" order by trim(nome)"
        ));
        
        //Filtered Data.
        colaboradorController.colaboradoresFiltrados.clear();
        // The shown list starts as a full copy, so the table is filled before any filter text is
        // typed.
        colaboradorController.colaboradoresFiltrados.addAll(colaboradorController.colaboradores);
        //Refresh the filtered list whenever the source list changes.
        colaboradorController.colaboradores.addListener((ListChangeListener.Change<? extends Colaborador> change) -> {
            // Any change to the full list rebuilds the shown list, so reloads stay in step with
            // the table.
            updateFilteredData();
        });
        
        // Refresh the filtered list whenever the filter text changes.
        colaboradorController.iptFiltro.textProperty().addListener((observable, oldValue, newValue) -> {
             updateFilteredData();
        });
        
        // Add filtered data to the table.
        colaboradorController.tblColaboradores.setItems(colaboradorController.colaboradoresFiltrados);
        // The amount field shows the controller's static valor formatted as currency.
        colaboradorController.iptValor.setText(OUtils.formataParaMoeda(ColaboradorController.valor));
    }
    
    public void registerEvents() {
        
        // A null newValue means the selection was cleared: the label is reset and confirm is
        // disabled. Otherwise the employee is stored and confirm is enabled.
        colaboradorController.tblColaboradores.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends Colaborador> observable, Colaborador oldValue, Colaborador newValue) -> {
            if (newValue != null) {
                colaboradorController.colaboradorSelecionado = newValue;
                colaboradorController.lblSelecionado.setText(colaboradorController.colaboradorSelecionado.getNome());
                colaboradorController.btnConfirmar.setDisable(false);
            } else {
                colaboradorController.lblSelecionado.setText("Selecione o Colaborador");
                colaboradorController.btnConfirmar.setDisable(true);
            }
        });
        
        // The toggle's own text names the billing choice: selected charges the company, unselected
        // charges the employee.
        colaboradorController.tipoCobranca.selectedProperty().addListener((obs, oldV, newV) -> {
           if(newV){
               colaboradorController.tipoCobranca.setText("Cobrar da Empresa");
           } else {
               colaboradorController.tipoCobranca.setText("Cobrar do Funcionário");
           }
        });
        
    }
    
    private void updateFilteredData() {
        // Matching rows are re-added in the full list's order, so the table's sort has to be
        // applied again afterwards.
        colaboradorController.colaboradoresFiltrados.clear();
        colaboradorController.colaboradores.stream().filter((p) -> (matchesFilter(p))).forEach((p) -> {
            colaboradorController.colaboradoresFiltrados.add(p);
        });
        reapplyTableSortOrder();
    }

    public String getOnlyStrings(String s) {
        // NFD splits accented letters into a base letter plus a combining mark, and the regex then
        // drops the marks; for example "José" becomes "Jose".
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }

    private boolean matchesFilter(Colaborador person) {
        String filterString = getOnlyStrings(colaboradorController.iptFiltro.getText());
        // An empty filter matches every employee.
        if (filterString == null || filterString.isEmpty()) {
            // No filter --> Add all.
            return true;
        }

        // The filter and the name are both lowercased and stripped of accents, so matching ignores
        // case and accents.
        String lowerCaseFilterString = filterString.toLowerCase();
        String descricao = getOnlyStrings(person.getNome());

        // The id must match exactly, while name and CPF match on a substring; for example, filter
        // "12" matches id 12 but not id 120, yet matches any CPF containing "12".
        if((person.getId_colaborador() == null ? lowerCaseFilterString == null : person.getId_colaborador().toString().equals(lowerCaseFilterString))){
            return true; 
        } else if (descricao.toLowerCase().contains(lowerCaseFilterString)) {
            return true; // Filter matches Description
        } else if (person.getCpf() != null && person.getCpf().toLowerCase().contains(lowerCaseFilterString)) {
            return true; // Filter matches CPF.
        }
        return false; // Does not match.
    }

    private void reapplyTableSortOrder() {
        // The sort columns are copied before clearing so they can be put back. Resetting the sort
        // order makes the table sort the rebuilt list again by the same columns.
        ArrayList<TableColumn<Colaborador, ?>> sortOrder = new ArrayList<>(colaboradorController.tblColaboradores.getSortOrder());
        colaboradorController.tblColaboradores.getSortOrder().clear();
        colaboradorController.tblColaboradores.getSortOrder().addAll(sortOrder);
    }

}
