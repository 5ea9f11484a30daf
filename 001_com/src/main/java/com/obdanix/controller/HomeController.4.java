package com.obdanix.controller;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Pedido_item;
import com.obdanix.ECF.model.Produto;
import com.obdanix.app.MainApp;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.pojo.TipoTerminal;
import com.obdanix.service.UsuarioService;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class HomeController implements Initializable{
	
	public ObservableList<Pedido_item> itensData = FXCollections.observableArrayList();
	
	@FXML public AnchorPane ancRight;
	
	@FXML public TableView<Pedido_item> idTableProduto;

	@FXML public TableColumn<Pedido_item,String> colqnt;
	
	@FXML public TextField iptProduto;
	
	@FXML public Button btnMais;
	@FXML public Button btnMenos;
	@FXML public Button btnCancelar;

	@FXML public Region region;
	
	@FXML private VBox vGridNovosProdutos;
	
	@FXML
	private void goGarcon(ActionEvent event) throws IOException {
		if(obrigaRegistrarPedido()){
			// Cashier terminals cannot change the waiter when the company setting forbids it.
			if(TipoTerminal.CAIXA.toString().equals(SessaoController.parametroLogado.getTipoECF())&&SessaoController.parametroEmpresaLogado.getTerminal_caixa_nao_altera_garcon()) {
				MetreMessage.dialogAlert("Este terminal não pode alterar responsável!", region, iptProduto.getScene().getWindow());
				return;
			}
			Modulo.toGarcom(AppControllerController.appControllerController.conteudo);
			removerListener();
		}
	}
	
	public Boolean obrigaRegistrarPedido(){
		Boolean pode = false;
		// Any line still in Pedido state blocks leaving the screen until the order is registered.
		for(Pedido_item pi:itensData){
			if(pi.getSituacao().equals("Pedido"))
				pode = true;
		}
		if(pode){
			MetreMessage.dialogAlert("Por favor registre o pedido primeiro!", region, iptProduto.getScene().getWindow());
			return false;
		}else
			return true;
	}
	
	@FXML
	private void goMesa(ActionEvent event) throws IOException {
		if(obrigaRegistrarPedido()){
			SessaoController.goToPesagem=false;
			Modulo.toMesa2();
			removerListener();
		}
	}
	
	private void sairSistema(ActionEvent event) {
		MainApp.palco.close();
	}
	
	@FXML
	private void abreMenuCaixa(ActionEvent event) throws IOException{
		abrirMenuCaixa();
	}
	
	public void abrirMenuCaixa() {
		if(!SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString()))
			return;
		
		try {
			// Only unregistered lines are carried to the next screen through the session.
			SessaoController.itensTemporarios = new ArrayList<Pedido_item>();
			SessaoController.itensTemporarios.addAll(itensData.filtered(p->p.getSituacao().equals("Pedido")));
			Modulo.toCaixa(AppControllerController.appControllerController.conteudo);
			removerListener();
		} catch (IOException e) {
			LogUtils.error(e);
		}
	}
	
	private void buscarCliente(ActionEvent event) throws IOException {
		SessaoController.itensTemporarios = new ArrayList<Pedido_item>();
		SessaoController.itensTemporarios.addAll(itensData.filtered(p->p.getSituacao().equals("Pedido")));
		ClienteController.type="0";
		Modulo.toCliente(AppControllerController.appControllerController.conteudo);
		removerListener();
	}
	
	@FXML
	private void adicionarQuantidade(ActionEvent event){
		adicionarQuantidade();
	}
	
	public void adicionarQuantidade() {
		if(this.idTableProduto.getSelectionModel().getSelectedItem()!=null) {
			// An account that already has num_pedido was located and is read-only here.
			if(SessaoController.pedidoCorrente.getNum_pedido()!=null){
				MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada!",region,iptProduto.getScene().getWindow());
				return;
			}
			Pedido_item item = this.idTableProduto.getSelectionModel().getSelectedItem();
			Pedido_item novoPedido = new Pedido_item();
			
			novoPedido.setId_setor(item.getId_setor());
			novoPedido.setAgrupador(item.getAgrupador());
			novoPedido.setBalanca(item.getBalanca());
			novoPedido.setCusto(item.getCusto());
			novoPedido.setDt_pedido(new Date());
			novoPedido.setEvento(item.getEvento());
			novoPedido.setGarcon(item.getGarcon());
			novoPedido.setId_pedido(item.getId_pedido());
			novoPedido.setId_produto(item.getId_produto());
			novoPedido.setId_usuario(item.getId_usuario());
			novoPedido.setMensagem(item.getMensagem());
			novoPedido.setPreco(item.getPreco());
			novoPedido.setProduto(item.getProduto());
			// Each press adds a new row of quantity 1 instead of raising the selected row's
			// quantity.
			novoPedido.setQuantidade(BigDecimal.ONE);
			novoPedido.setSabores_pizza(item.getSabores_pizza());
			novoPedido.setSituacao(item.getSituacao());
			novoPedido.setTotal(item.getPreco().multiply(BigDecimal.ONE));
			novoPedido.setTransferido(false);
			novoPedido.setItem_promocional(item.getItem_promocional());

			// Tables numbered inside the configured range pay no service fee. The table number
			// must parse as an int.
			if (Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa())>=SessaoController.parametroEmpresaLogado.getConta_inicio_sem_taxa().intValue()&&
			Integer.parseInt(SessaoController.mesaCorrente.getNumero_mesa())<=SessaoController.parametroEmpresaLogado.getConta_fim_sem_taxa().intValue()) {
				SessaoController.pedidoCorrente.setTaxa_servico(BigDecimal.ZERO);
				novoPedido.setIncide_taxa_servico(false);
				novoPedido.setTaxa_servico_valor(BigDecimal.ZERO);
			}else {
				novoPedido.setIncide_taxa_servico(SessaoController.defaultDao.produtoDao.isIncideTaxaServico(novoPedido.getId_produto()));
				if(novoPedido.getIncide_taxa_servico()&&SessaoController.pedidoCorrente.getTaxa_servico().doubleValue()>0){
					// The fee is a percentage of the line total, truncated to cents: 12.35 at 10
					// gives 1.235, stored as 1.23.
					novoPedido.setTaxa_servico_valor(
					novoPedido.getTotal().multiply(SessaoController.pedidoCorrente.getTaxa_servico())
					.divide(new BigDecimal(100),2,RoundingMode.DOWN));
				}else{
					novoPedido.setTaxa_servico_valor(BigDecimal.ZERO);
				}
			}
			
			itensData.add(novoPedido);
			removeLabels();
			this.idTableProduto.scrollTo(novoPedido);
			// Toggling the column forces the table to redraw the quantities
			colqnt.setVisible(false);
			colqnt.setVisible(true);
		}
	}
	
	@FXML
	private void diminuiQuantidade(ActionEvent event){
		diminuirQuantidade();
	}
	
	public void diminuirQuantidade() {
		if(SessaoController.pedidoCorrente.getNum_pedido()!=null){
			MetreMessage.dialogAlert("Esta conta não pode sofrer mudanças.\nEsta conta foi localizada!",region,iptProduto.getScene().getWindow());
			return;
		}
		
		cancelarItemNoRestrict();
	}
	
	public void cancelarItemNoRestrict() {
		Pedido_item pi = this.idTableProduto.getSelectionModel().getSelectedItem();
		Integer sizeAntes = this.idTableProduto.getItems().size();

		if(pi!=null&&quantidadeRestante(pi).doubleValue()>0){
			if(pi.getSituacao().equals("Pedido")) {
				// Unregistered lines change only in memory. Quantities between 0 and 1 match
				// neither branch and are left as they are.
				if(pi.getQuantidade().doubleValue()>1){
					pi.setQuantidade(pi.getQuantidade().subtract(BigDecimal.ONE));
					pi.setTotal(pi.getPreco().multiply(pi.getQuantidade()));
				}else if(pi.getQuantidade().doubleValue()==1){
					itensData.remove(pi);
					removeLabels();
					
					// The row is gone, so the buttons that act on the selection are disabled.
					btnMenos.setDisable(true);
					btnMais.setDisable(true);
					btnCancelar.setDisable(true);
				}
			} else if(pi.getSituacao().equals("Registrado")) {
				//PERFIL
				if(!SessaoController.parametroEmpresaLogado.getTerminal_garcon_cancela_item()
						&& !SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.toString()))
					MetreMessage.dialogAlert("Vá até o caixa para fazer o cancelamento!", region, iptProduto.getScene().getWindow());
				else{
					// Registered lines can only be cancelled on a cashier terminal or when the
					// company setting lets waiters cancel.
					String perfilCorrente=UsuarioService.perfilUsuario(SessaoController.garconCorrente.getId_perfil());	
					Acesso acesso = SessaoController.defaultDao.acessoService.getByIDCustomQuery("select "+SessaoController.defaultDao.acessoService.getFields()+" from acesso where id_acesso = (select id_acesso from perfil where id_perfil = "+SessaoController.garconCorrente.getId_perfil()+")", new Acesso()  );

					// Administrador, Gerente or a profile with cancelar_item_pedido cancels
					// without a supervisor password.
					if(!perfilCorrente.equalsIgnoreCase("Administrador") && !perfilCorrente.equalsIgnoreCase("Gerente") && acesso.getCancelar_item_pedido()==false){
						if (!MetreMessage.dialogConfirm("Acesso negado!", "O perfil de "+perfilCorrente+" não tem permissão!\nInforme a senha de superior!", region, iptProduto.getScene().getWindow()))
							return;

						String pass = MetreMessage.dialogPassword("Informe a senha!!", region);

						// A null password means the dialog was cancelled. An empty one gets an
						// alert instead.
						if(pass==null)
							return;
						
						if(!pass.isEmpty()) {
							// The password is compared in its encrypted form with the session's
							// administrator passwords, and the same form finds the responsible
							// user's name.
							pass = CriptoUtils.criptografaSenha(pass);
							boolean existe = false;
							
							for(String senha:SessaoController.senhasAdministradores) {
								if(pass.equals(senha))
									existe = true;
							}
							
							if(existe){
								String responsavel = SessaoController.defaultDao.usuarioService.CustomQueryString("select ifnull(nome,usuario) from usuario where senha = '"+pass+"' limit 1");
								
								if(MetreMessage.dialogConfirm("Exclusão","Você confirma a exclusão do "+pi.getProduto(),region, iptProduto.getScene().getWindow())){
									pi.setResponsavel_cancelamento(responsavel);
									diminuirItemRegistrado(pi);
									
									carregaDadosMesaCorrente();
									this.idTableProduto.getSelectionModel().clearSelection();
								}
							}else{
								MetreMessage.dialogAlert("A senha informada não confere!",region, iptProduto.getScene().getWindow());
							}
						}else{
							MetreMessage.dialogAlert("Informe uma senha!",region, iptProduto.getScene().getWindow());
						}
					}else{
						if(MetreMessage.dialogConfirm("Exclusão","Confirma a exclusão do "+pi.getProduto(),region, iptProduto.getScene().getWindow())){
							pi.setResponsavel_cancelamento(SessaoController.garconCorrente.getNome());
							diminuirItemRegistrado(pi);

							carregaDadosMesaCorrente();
							this.idTableProduto.getSelectionModel().clearSelection();
						}
					}
				}
			}
		}
		this.idTableProduto.refresh();
		
		Integer sizeDepois = this.idTableProduto.getItems().size();
		
		// After a change, a single remaining row is selected. Otherwise the last row is selected
		// when the row count changed.
		if (sizeDepois==1)
			this.idTableProduto.getSelectionModel().selectFirst();
		else if(sizeAntes.intValue()!=sizeDepois.intValue())
			this.idTableProduto.getSelectionModel().selectLast();
	}
	
	/**
	 * Doubles backslashes and single quotes so the value stays inside a quoted SQL literal. For
	 * example, O'Neil becomes O''Neil.
	 */
	private static String literalSql(String valor) {
		return valor.replace("\\", "\\\\").replace("'", "''");
	}
	
	private void diminuirItemRegistrado(Pedido_item pi) {
		// Matches rows of the current order with the same product and message. Spaces, tabs,
		// newlines and single quotes are stripped on both sides, so messages that differ only in
		// those characters count as the same.
		String sql = "select * from pedido_item where id_pedido = "+SessaoController.pedidoCorrente.getId_pedido()
		+" and produto = '"+literalSql(String.valueOf(pi.getProduto()))+"'"
		+" and REPLACE(REPLACE(REPLACE(REPLACE(mensagem, ' ', ''), '\\t', ''), '\\n', ''),\"'\",\"\") = '"+literalSql(pi.getMensagem().trim().replace(" ","").replace("\n", "").replace("\t", "").replace("'", ""))+"'";

		List<Pedido_item> itnsNaoCanceladosNaoTransferidos = SessaoController.defaultDao.pedidoItemService.customSelect(sql, pi );

		// Groups by product and then by situation. Cancelado and Transferido rows reduce
		// quantities, and every other situation is an item that can still be cancelled.
		Collection<List<Pedido_item>> agrupamentos = itnsNaoCanceladosNaoTransferidos.stream().collect(Collectors.groupingBy(Pedido_item::getProduto)).values();

		List<Pedido_item> itensNegativos = new ArrayList<>();
		List<Pedido_item> itensPositivos = new ArrayList<>();

		for(List<Pedido_item> list:agrupamentos) {
			Collection<List<Pedido_item>> agrupamentosPorTipo = list.stream().collect(Collectors.groupingBy(Pedido_item::getSituacao)).values();
			for(List<Pedido_item> list1:agrupamentosPorTipo) {
				if(list1.get(0).getSituacao().equals("Cancelado") || list1.get(0).getSituacao().equals("Transferido"))
					itensNegativos.addAll(list1);
				else
					itensPositivos.addAll(list1);
			}
		}

		List<Pedido_item> itnsUser = new ArrayList<>();

		// Net each item's quantity against the cancelled/transferred rows that point to it
		for(Pedido_item R:itensPositivos) {
			for(Pedido_item in:itensNegativos) {
				// Cancelled and transferred rows point to the row they came from through the
				// number in solicitante, which must parse as an int. Their quantity is added to
				// that row, so it only nets down when those rows carry negative quantities: 3
				// ordered plus a -1 cancellation leaves 2.
				if(R.getId_pedido_item().equals(Integer.parseInt(in.getSolicitante()))) {
					R.setQuantidade(R.getQuantidade().add(in.getQuantidade()));
					R.setTotal(R.getQuantidade().multiply(R.getPreco()));
				}
			}
		}

		// Only rows with quantity still above zero after netting can be chosen.
		itnsUser.addAll(itensPositivos.stream().filter(p->p.getQuantidade().doubleValue()>0).collect(Collectors.toList()));
		Pedido_item itemOrigem = new Pedido_item();

		// With more than one candidate the user picks one in a window. With exactly one it is
		// taken directly, and get(0) needs at least one.
		if(itnsUser.size()>1){			
			SelecionarPedidoItemController.itemSelecionado = itemOrigem;
			SelecionarPedidoItemController.itns = FXCollections.observableArrayList();
			SelecionarPedidoItemController.itns.addAll(itnsUser);
			SelecionarPedidoItemController.homeController = this;
			
			Bounds bounds = vGridNovosProdutos.getBoundsInLocal();
			Bounds screenBounds = vGridNovosProdutos.localToScreen(bounds);

			int x = (int) screenBounds.getMinX(); 
			int y = (int) screenBounds.getMinY(); 
			
			// The selection is read right after this call, so the call must return only once the
			// window has closed.
			Modulo.novaJanelaAnchorWait(getClass().getResource("/fxml/SelecionarPedidoItemFXML.fxml"),iptProduto.getScene().getWindow(),x,y,ancRight.getWidth(),ancRight.getHeight());

			// A null selection means the window was closed without a choice.
			if(SelecionarPedidoItemController.itemSelecionado==null) 
				return;			
		}else {
			SelecionarPedidoItemController.itemSelecionado = itnsUser.get(0);
		}

		// A selection still holding the blank placeholder, with no product id, stops here.
		if(SelecionarPedidoItemController.itemSelecionado.getId_produto()==null)
			return;
		
		// Ordinary items can be partly cancelled. Weighed, Pizza and Montagem items always cancel
		// their whole remaining quantity in the else branch.
		if(!SelecionarPedidoItemController.itemSelecionado.getBalanca()&&!SelecionarPedidoItemController.itemSelecionado.getEvento().equals("Pizza")&&!SelecionarPedidoItemController.itemSelecionado.getEvento().equals("Montagem")) {
			BigDecimal qntCancelar=new BigDecimal(BigInteger.ZERO);

			// Built with zero quantity. The amount to cancel is passed separately to
			// cancelamentoDoIten.
			Pedido_item pedido_item = new Pedido_item(SelecionarPedidoItemController.itemSelecionado.getId_produto(),qntCancelar,SessaoController.mesaCorrente,SessaoController.garconCorrente,pi.getId_pedido(),SessaoController.defaultDao.produtoService.getByID(SelecionarPedidoItemController.itemSelecionado.getId_produto(),new Produto()));

			if (SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue() == 1) {
				qntCancelar = BigDecimal.ONE;
			} else if (SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue() > 1) {
				BigDecimal quantidadeRemover = null;
				if (SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue() > 1) {
					quantidadeRemover = MetreMessage.dialogNumber("Quantos deseja excluir?",
							region);
					if (quantidadeRemover == null)
						return;
					
					if (quantidadeRemover.doubleValue() <= 0)
						return;
				} else {
					quantidadeRemover = new BigDecimal(1);
				}
				// A request above what remains is capped. With 5 remaining, asking for 2 cancels 2
				// and asking for 8 cancels 5.
				if (quantidadeRemover.doubleValue() <= SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue()) {
					qntCancelar = quantidadeRemover;
				} else if (quantidadeRemover.doubleValue() > SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue()) {
					qntCancelar = SelecionarPedidoItemController.itemSelecionado.getQuantidade();

					if (MetreMessage.dialogConfirm("Exclusão",
							"Você esta removendo " + qntCancelar + " " + pi.getProduto()
									+ ". \n Você tem certeza?",
							region, iptProduto.getScene().getWindow())) 
						return;

					BigDecimal quantidadeRemover2 = MetreMessage.dialogNumber("Quantos deseja excluir?",
							region);
					if (quantidadeRemover2.doubleValue() <= 0)
						return;


					if (quantidadeRemover2.doubleValue() > SelecionarPedidoItemController.itemSelecionado.getQuantidade().doubleValue()) {
						qntCancelar = SelecionarPedidoItemController.itemSelecionado.getQuantidade();
					} else {
						qntCancelar = quantidadeRemover2;
					}
				}
			}
			// Keeps the selected row's remaining quantity in step with the cancellation. 5 minus 2
			// leaves 3.
			SelecionarPedidoItemController.itemSelecionado.setQuantidade(SelecionarPedidoItemController.itemSelecionado.getQuantidade().subtract(qntCancelar));

			// The cancellation author moves from the table row to the row actually being
			// cancelled.
			SelecionarPedidoItemController.itemSelecionado.setResponsavel_cancelamento(pi.getResponsavel_cancelamento());
			pi.setResponsavel_cancelamento(null);
			pedido_item.setId_usuario(SelecionarPedidoItemController.itemSelecionado.getId_usuario());
			SelecionarPedidoItemController.itemSelecionado.setId_usuario(SelecionarPedidoItemController.itemSelecionado.getId_usuario());
			
			// A zero amount never creates a cancellation.
			if(qntCancelar.doubleValue() > 0)
				cancelamentoDoIten(qntCancelar, pedido_item,SelecionarPedidoItemController.itemSelecionado);
		}
		else {
			Pedido_item pedido_item = new Pedido_item(SelecionarPedidoItemController.itemSelecionado.getId_produto(),SelecionarPedidoItemController.itemSelecionado.getQuantidade(),SessaoController.mesaCorrente,SessaoController.garconCorrente,this.idTableProduto.getSelectionModel().getSelectedItem().getId_pedido(),SessaoController.defaultDao.produtoService.getByID(pi.getId_produto(),new Produto()));

			if(SelecionarPedidoItemController.itemSelecionado.getBalanca())
				pedido_item.setBalanca(true);

			// Cancels the full remaining quantity, net of quantidade_cancelada.
			SelecionarPedidoItemController.itemSelecionado.setQuantidade(SelecionarPedidoItemController.itemSelecionado.getQuantidade().subtract(SelecionarPedidoItemController.itemSelecionado.getQuantidade_cancelada()));
			cancelamentoDoIten(SelecionarPedidoItemController.itemSelecionado.getQuantidade(), pedido_item,SelecionarPedidoItemController.itemSelecionado);
		}
		
		carregaDadosMesaCorrente();
	}
	
}
