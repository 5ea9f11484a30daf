/*
 * JavaFX controller for a product lookup popup: it fills a table from a session-wide product
 * cache, narrows it as the user types, and hands the chosen product to whichever calling screen is
 * registered in its static fields before closing its window. dataProdutos holds the loaded
 * products and produtosFiltrados is the table's item list, rebuilt by updateFilteredData whenever
 * the data or the search text changes. Callers set one of the static controller fields, and init
 * must be called after the view is inside a window, since it reads
 * conteudo.getScene().getWindow(). Confirm, double-click, Enter and ESC all close the window and
 * empty both lists.
 */
package com.obdanix.controller;

import com.obdanix.ECF.model.Produto;
import com.obdanix.animations.FadeInUpTransition;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

import org.comtel2000.keyboard.control.DefaultLayer;
import org.comtel2000.keyboard.control.KeyBoardPopup;
import org.comtel2000.keyboard.control.KeyBoardPopupBuilder;

public class ConsultaProdutoController implements Initializable{

    
    @FXML
    public TextField iptPesquisa;

    @FXML
    private Label lblProdutoSelecionado;

    @FXML
    private Button btnCancelar;

    @FXML
    private Button btnConfirmar;

    @FXML
    private TableView<Produto> tblProdutos;

    @FXML
    private TableColumn<Produto, ?> colCodigo;

    @FXML
    private TableColumn<Produto, String> colProduto;

    @FXML
    private TableColumn<Produto, String> colPreco;

    @FXML
    private TableColumn<Produto, ?> colBarras;
    
    @FXML
    private TableColumn<Produto, BigDecimal> colEstoque;

    @FXML
    private TableColumn<Produto, BigDecimal> colEstoqueReal;
    
    /**
     * Full product list for the current session of the popup; the table never shows it directly,
     * only the filtered copy below.
     */
    private final ObservableList<Produto> dataProdutos = FXCollections.observableArrayList();
    private final ObservableList<Produto> produtosFiltrados = FXCollections.observableArrayList();

    @FXML
    private AnchorPane conteudo;
    
    /**
     * Shared across instances: set to an empty Produto by init, to the table selection while
     * browsing, and to null on cancel or after an Enter selection.
     */
    public static Produto produtoSelecionado;
    
    /**
     * The caller fields decide where a chosen product goes; the delivery paths test each one
     * separately, so every non-null caller receives it, and each is set back to null once it has
     * been served.
     */
    public static HomeController homeController;
    public static PedidoBalcaoController balcaoController;
    public static BalancaController balancaController;
    public static NovaBalancaController novabalancaController;
    
    /**
     * Region of the calling screen that is made visible while the popup is open and hidden on
     * every close path; init only replaces it when the home or balcão caller is set, otherwise the
     * previous value stays.
     */
    public static Region r;
    
    @FXML
    private Button btnTeclado;
    
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb){
        // runLater defers the animation until FXML loading has finished on the FX thread.
        Platform.runLater(()->{
            new FadeInUpTransition(tblProdutos).play();
        });
        
        AppControllerController.consultaProdutoController = this;
        // Mapear colunas com valores
        colBarras.setCellValueFactory(new PropertyValueFactory<>("cod_barra"));
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("referencia"));
        colEstoque.setCellValueFactory(new PropertyValueFactory<>("estoque"));
        colEstoqueReal.setCellValueFactory(new PropertyValueFactory<>("estoqueReal"));
        
        // Price and description are computed per row rather than read as properties, so they can
        // be formatted and stripped of accents.
        colPreco.setCellValueFactory(param -> new SimpleStringProperty(getPreco(param.getValue())));
        colProduto.setCellValueFactory(param -> new SimpleStringProperty(getOnlyStrings(param.getValue().getDescricao())));
        
        // Listener para o carregamento da tabela
        dataProdutos.addListener((ListChangeListener.Change<? extends Produto> change) -> {
            updateFilteredData();
        });
        // Listener para a pesquisa
        iptPesquisa.textProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    updateFilteredData();
                });
        
        
        
        // Listener para o ESC
        registrarEsc();
    }
    
    
    /**
     * Builds a multi-line price cell: the base price always, plus a "B:" line for the balcão price
     * and a "D:" line for the delivery price, each only when above zero; e.g. balcão 12 and
     * delivery 0 give two lines, base then "B: " with 12 formatted.
     */
    private String getPreco(Produto p) {
        String preco = OUtils.formataParaMoeda(p.getPreco());
        String precoBalc = "";
        if (p.getPreco_balcao().doubleValue() > 0) {
            precoBalc = "B: " +OUtils.formataParaMoeda(p.getPreco_balcao());
        }
        String precoDeli = "";
        if (p.getPreco_delivery().doubleValue() > 0) {
            precoDeli = "D: "+ OUtils.formataParaMoeda( p.getPreco_delivery());
        }
        
        
        StringBuilder sb = new StringBuilder();
        
        sb.append(preco);
        
        if(!"".equals(precoBalc))
            sb.append("\n").append(precoBalc);
        
        if(!"".equals(precoDeli))
            sb.append("\n").append(precoDeli);
        
        return sb.toString();        
    }
    
    /**
     * Attaches the ESC handler to each node that is a direct child of conteudo when initialize
     * runs; ESC hides the caller region, closes the window and empties both lists without
     * notifying any caller.
     */
    private void registrarEsc(){
        conteudo.getChildren().stream().forEach((n) -> {
            n.setOnKeyPressed((KeyEvent event) ->{
                if(event.getCode() == KeyCode.ESCAPE){
                    if(r!=null)
                        r.setVisible(false);
                    
                    Modulo.fecharJanela(iptPesquisa.getScene());
                    dataProdutos.clear();
                    produtosFiltrados.clear();
                }
            });
        });
        
        
        // Confirm stays disabled while the table has no selected row.
        btnConfirmar.disableProperty().bind(Bindings.isNull(tblProdutos.getSelectionModel().selectedItemProperty()));
    }
    
    /**
     * Clearing the search text also refilters the table through the text listener; focus goes back
     * to the product input of the home screen, or failing that the balcão screen.
     */
    @FXML
    private void cancelar(ActionEvent event) throws IOException{
        
        iptPesquisa.setText("");
        produtoSelecionado = null;
        
        if(r!=null)
            r.setVisible(false);
        
        if(homeController!=null) {
            homeController.iptProduto.clear();
            homeController.iptProduto.requestFocus();
        }
        else if(balcaoController!=null) {
            balcaoController.iptPesquisarProduto.clear();
            balcaoController.iptPesquisarProduto.requestFocus();
        }
        
        Modulo.fecharJanela(iptPesquisa.getScene());
    }
    
    
    /**
     * Closes the window first, then delivers the selection to each registered caller; the
     * notaSerieD controller lives on AppControllerController, is called even when nothing is
     * selected, and is not reset here.
     */
    @FXML
    private void confirmar(ActionEvent event) throws IOException{
        produtoSelecionado = tblProdutos.getSelectionModel().getSelectedItem();
         
        iptPesquisa.setText("");
        if(r!=null)
            r.setVisible(false);
        
        Modulo.fecharJanela(conteudo.getScene());
        
        
        if(homeController!=null && produtoSelecionado!=null) {
            homeController.carregarProdutoPesquisado(produtoSelecionado);
            homeController=null;
        }
        if(balcaoController!=null && produtoSelecionado!=null) {
            balcaoController.balcaoView.carregaProdutoPesquisado(produtoSelecionado);
            balcaoController=null;
        }
        if(balancaController!=null && produtoSelecionado!=null) {
            balancaController.setProdutoAdicional(produtoSelecionado);
            balancaController=null;
        }
        if(novabalancaController!=null && produtoSelecionado!=null) {
            novabalancaController.setProdutoAdicional(produtoSelecionado);
            novabalancaController=null;
        }
        
        if(AppControllerController.notaSerieDController!=null)
            AppControllerController.notaSerieDController.carregaProdutoPesquisado(produtoSelecionado);
        
        
        dataProdutos.clear();
        produtosFiltrados.clear();

    }
    
   /**
    * Prepares the popup for a new search and must run after the scene is attached to a window.
    */
   public void init(){
       dataProdutos.clear();
       
       if(homeController!=null)
            r = homeController.region;
        else if(balcaoController!=null)
            r = balcaoController.region;
        
        if(r!=null)
            r.setVisible(true);
        
        // Closing the window through its title bar also hides the caller region.
        this.conteudo.getScene().getWindow().setOnCloseRequest(event -> {
            if(r!=null)
                r.setVisible(false);
        });
       
       
        // The product list is loaded from the DAO only when the session cache is null, so later
        // openings reuse it; recarregarProdutos nulls it to force a fresh load.
        if(SessaoController.produtosPesquisados==null){
            SessaoController.produtosPesquisados = new ArrayList<>();
            SessaoController.produtosPesquisados = SessaoController.defaultDao.produtoDao.listarProdutosVendeDireto();
            SessaoController.carregarEstoqueTemporario();
        }
        
       // addAll and setText each refilter through the listeners, possibly with leftover search
       // text first; the explicit refill below guarantees the table ends up showing every loaded
       // product.
       dataProdutos.addAll(SessaoController.produtosPesquisados);
       iptPesquisa.setText("");
       produtosFiltrados.clear();
       produtosFiltrados.addAll(dataProdutos);
       tblProdutos.setItems(produtosFiltrados);
       
       Platform.runLater(()->{
           new FadeInUpTransition(tblProdutos).play();
       });
       
       tblProdutos.refresh();
       
       // An empty Produto, not null, marks "nothing chosen yet" after opening.
       produtoSelecionado = new Produto();
       lblProdutoSelecionado.setText("");
    }
   
   
    /**
     * A double-click on a selected row commits it, a single click only shows its description, and
     * a click that leaves no row selected clears the label.
     */
    @FXML
    private void selecionarItem(MouseEvent event) throws IOException{
        
        if((tblProdutos.getSelectionModel().getSelectedItem()!=null) && (event.getClickCount() == 2)){
            SelecionaOItemDaConsulta();
        } 
        else if(tblProdutos.getSelectionModel().getSelectedItem()!=null){
            mudarLabel();
        }
        else{
            produtoSelecionado = new Produto();
            lblProdutoSelecionado.setText("");
        }
    }

    private void mudarLabel() {
        if(tblProdutos.getSelectionModel().getSelectedItem()!=null){
            produtoSelecionado = tblProdutos.getSelectionModel().getSelectedItem();
            lblProdutoSelecionado.setText(produtoSelecionado.getDescricao());
        }
    }
    
    /**
     * Rebuilds the visible list from scratch and then re-sorts it, since the table does not
     * re-sort on its own after items are replaced.
     */
    public void updateFilteredData() {
        produtosFiltrados.clear();
        dataProdutos.stream()
                .filter(p -> matchesFilter(p))
                .forEach(p ->produtosFiltrados.add(p));
        reapplyTableSortOrder();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex then
     * removes; e.g. "Pão de Açúcar" becomes "Pao de Acucar".
     */
    public String getOnlyStrings(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }
    
    /**
     * An empty search matches everything. Otherwise a product matches when its reference equals
     * the lowercased, accent-free search text exactly, or its accent-free description contains it
     * ignoring case; e.g. "cafe" matches "Café Torrado".
     */
    private boolean matchesFilter(Produto person) {
        String filterString = getOnlyStrings(iptPesquisa.getText());
        if (filterString == null || filterString.isEmpty()) {
            return true;
        }
        
        String lowerCaseFilterString = filterString.toLowerCase();
        
        String descricao = getOnlyStrings(person.getDescricao());
        // Compara os campos
        if(person.getReferencia()==null?lowerCaseFilterString==null:person.getReferencia().equals(lowerCaseFilterString)){
            return true;
        }
        else if(descricao.toLowerCase().contains(lowerCaseFilterString)){
            return true;
        }
        return false;
    }
    
    /**
     * Forçar a tabela ordenar novamente the sort order.
     */
    private void reapplyTableSortOrder() {
        // The order is copied first because clearing the live list would otherwise lose the
        // columns before they are re-added.
        ArrayList<TableColumn<Produto, ?>> sortOrder = new ArrayList<>(tblProdutos.getSortOrder());
        tblProdutos.getSortOrder().clear();
        tblProdutos.getSortOrder().addAll(sortOrder);
    } 
    
    /**
     * Enter in the search field with nothing selected, some text and at least one row commits the
     * first visible row; e.g. typing "arroz" with three matches and pressing Enter sends the top
     * one.
     */
    @FXML
    private void enterPesquisa(KeyEvent event){
        
        if (event.getCode().equals(KeyCode.ENTER)) {
            
            if(tblProdutos.getSelectionModel().getSelectedItem()==null && tblProdutos.getItems().size()>0 && iptPesquisa.getText().length()>0){
                produtoSelecionado = tblProdutos.getItems().get(0);
                // Errors from the home screen's load are swallowed, so the remaining callers are
                // still served and the window still closes.
                try{
                    if(homeController!=null)
                        homeController.carregarProdutoPesquisado(produtoSelecionado);
                    
                }
                catch(Exception ex){
                    
                }

                // The home caller is reset even when it was not set or its load failed.
                homeController=null;

                if(balcaoController!=null) {
                    balcaoController.balcaoView.carregaProdutoPesquisado(produtoSelecionado);
                    balcaoController=null;
                }
                
                if(AppControllerController.notaSerieDController!=null)
                    AppControllerController.notaSerieDController.carregaProdutoPesquisado(produtoSelecionado);
                
                if(balancaController!=null && produtoSelecionado!=null) {
                    balancaController.setProdutoAdicional(produtoSelecionado);
                    balancaController=null;
                }
                if(novabalancaController!=null && produtoSelecionado!=null) {
                    novabalancaController.setProdutoAdicional(produtoSelecionado);
                    novabalancaController=null;
                }
                
                
                if(r!=null)
                    r.setVisible(false);
                
                Modulo.fecharJanela(conteudo.getScene());
                
                produtoSelecionado = null;
                dataProdutos.clear();
                produtosFiltrados.clear();
            }
        }
        else if(event.getCode().equals(KeyCode.DOWN) && tblProdutos.getItems().size()>0){
            tblProdutos.requestFocus();
            tblProdutos.getSelectionModel().select((tblProdutos.getItems().get(0)));
            produtoSelecionado = tblProdutos.getItems().get(0);
        }
    }
    
    /**
     * Key handler for the table: Down refreshes the label from the current selection and Enter
     * commits the selected row.
     */
    @FXML
    private void mudarSelecao(KeyEvent event){
        if (event.getCode().equals(KeyCode.DOWN)){
            mudarLabel();
        }
        else if(event.getCode().equals(KeyCode.ENTER) && tblProdutos.getSelectionModel().getSelectedItem()!=null)
            SelecionaOItemDaConsulta();
    }
    
    /**
     * Same delivery as confirmar, but the home and balcão callers are called without checking the
     * product for null.
     */
    public void SelecionaOItemDaConsulta(){
        produtoSelecionado = tblProdutos.getSelectionModel().getSelectedItem();
        
        if(r!=null)
            r.setVisible(false);
        
        Modulo.fecharJanela(conteudo.getScene());
        
        
        if(homeController!=null) {
            homeController.carregarProdutoPesquisado(produtoSelecionado);
            homeController=null;
        }
        if(balcaoController!=null) {
            balcaoController.balcaoView.carregaProdutoPesquisado(produtoSelecionado);
            balcaoController=null;
        }
                
        if(AppControllerController.notaSerieDController!=null)
            AppControllerController.notaSerieDController.carregaProdutoPesquisado(produtoSelecionado);
        
        if(balancaController!=null && produtoSelecionado!=null) {
            balancaController.setProdutoAdicional(produtoSelecionado);
            balancaController=null;
        }
        if(novabalancaController!=null && produtoSelecionado!=null) {
            novabalancaController.setProdutoAdicional(produtoSelecionado);
            novabalancaController=null;
        }
        
        dataProdutos.clear();
        produtosFiltrados.clear();

    }

    /**
     * Focus is moved to the search field first so the on-screen numeric keyboard types into it.
     */
    @FXML
    private void abreTeclado(ActionEvent event) {  
        
        iptPesquisa.requestFocus();
        KeyBoardPopupBuilder popKey = KeyBoardPopupBuilder.create();
        popKey.layer(DefaultLayer.NUMBLOCK);
        popKey.initLocale(Locale.US);

        KeyBoardPopup pop = popKey.build();

        pop.getKeyBoard();

        pop.show(btnTeclado.getScene().getWindow());
        
    }
    
    @FXML
    private Button btnRecarregar;
    
    /**
     * Dropping the cache makes init reload products and temporary stock from the DAO.
     */
    @FXML
    private void recarregarProdutos(ActionEvent event) {

        SessaoController.produtosPesquisados = null;
        init();
    }
}
