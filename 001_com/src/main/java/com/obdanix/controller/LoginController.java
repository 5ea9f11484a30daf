/*
 * Drives the login window. On start it fills a grid with one button per cashier or waiter, chosen
 * by terminal type, then loads the virtual keyboard and shows the version and licence expiry. A
 * user button puts that user's id into the user field. Entrar or Enter then calls logar, which
 * hashes the password, looks the user up, optionally checks CNPJ, key and station, and hands off
 * to carregaDadosUsuarioLogado. That method fills SessaoController's static session state, syncs
 * the clock, prepares counter passwords, checks the fiscal printer and opens the main stage.
 */
package com.obdanix.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jfoenix.controls.JFXButton;
import com.obdanix.ECF.Util.ChaveAcessoUtil;
import com.obdanix.ECF.Util.ControllerUtils;
import com.obdanix.ECF.Util.CriptoUtils;
import com.obdanix.ECF.Util.LogUtils;
import com.obdanix.ECF.Util.Util;
import com.obdanix.ECF.model.Acesso;
import com.obdanix.ECF.model.Perfil;
import com.obdanix.ECF.model.Produto;
import com.obdanix.ECF.model.Usuario;
import com.obdanix.animations.FadeInRightTransition;
import com.obdanix.app.MainApp;
import com.obdanix.controller.external.TecladoFXMLController;
import com.obdanix.controller.recebimento.CortesiaController;
import com.obdanix.paf.util.FiscalUtil;
import com.obdanix.paf.util.Mensagem;
import com.obdanix.paf.util.MetreMessage;
import com.obdanix.paf.util.Modulo;
import com.obdanix.paf.util.OUtils;
import com.obdanix.paf.util.ValidadorCPFeCNPJ;
import com.obdanix.pojo.TipoTerminal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class LoginController implements Initializable {

	@FXML
	private TextField iptUser;

	@FXML
	private PasswordField iptSenha;

	@FXML
	private Button btnEntrar, btnSair, btnRecarregarParametros;

	@FXML
	private GridPane idGridUsuarios;

	@FXML
	private AnchorPane tecladoVirtual;

	@FXML
	private Label lb_versao, lb_validade;

	@FXML
	private HBox graphic;
	@FXML
	private AnchorPane top, left, bottom, center;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Stored in a static field of AppControllerController, which makes this instance reachable
		// from other controllers.
		AppControllerController.loginController = this;
		// Deferred with runLater because getScene() may still be null during initialize, before
		// the root is attached to a scene.
		Platform.runLater(() -> {
			carregarUsuarios();
			new FadeInRightTransition(top).play();
			new FadeInRightTransition(left).play();
			new FadeInRightTransition(center).play();
			new FadeInRightTransition(bottom).play();
			TecladoFXMLController.cena = iptUser.getScene();
			TecladoFXMLController.abs = tecladoVirtual;
			try {
				tecladoVirtual.getChildren().add(
						FXMLLoader.load(MainApp.class.getResource("/fxml/TecladoFXML.fxml")));
			} catch (IOException ex) {
				Logger.getLogger(CortesiaController.class.getName()).log(Level.SEVERE, null, ex);
			}
			// Entrar stays disabled while either field holds the empty string, and the binding
			// updates as the user types.
			btnEntrar.disableProperty().bind(Bindings.equal(iptUser.textProperty(), "")
					.or(Bindings.equal(iptSenha.textProperty(), "")));
		});
		// A null version shows the fixed text "2.5.E ". A null licence shows a blank date mask;
		// otherwise element 1 of the decrypted key is formatted as ##/##/####.
		String versao = SessaoController.empresaLogada.getVersao() == null ? "2.5.E "
				: SessaoController.empresaLogada.getVersao();
		String validade = SessaoController.empresaLogada.getLicenca() == null ? "  /  /    "
				: (String) ChaveAcessoUtil.descriptografaChave(SessaoController.empresaLogada.getLicenca()).get(1);
		this.lb_versao.setText(versao);
		this.lb_validade.setText(Util.formataTexto(validade, "##/##/####"));
	}

	@FXML
	private void Entrar(ActionEvent event) {
		// A login is attempted only when both fields are non-empty, and the window hides only if
		// logar returns true.
		if (iptUser.getText().length() > 0 && iptSenha.getText().length() > 0) {
			if (iptUser.getText() != null && iptSenha.getText() != null) {
				if (logar()) {
					((Node) event.getSource()).getScene().getWindow().hide();
				}
			} else {
				Mensagem.mensagemAlerta("Preencha os campos usuário e senha!");
			}
		}
	}

	/**
	 * Opens the serial activation window in its own stage. Closing it exits the whole JVM and does
	 * not return to login. The MODENA user agent stylesheet applies to every window of the
	 * application.
	 */
	public void abreTelaSerial() {
		try {

			Stage splash = new Stage();
			Parent root = FXMLLoader.load(getClass().getResource("/fxml/SerialOfflineFXML.fxml"));
			Scene scene = new Scene(root);
			splash.getIcons().add(new Image("/imagens/Logo7272.png"));
			splash.setTitle("Ativação da chave de acesso");
			splash.setResizable(false);
			splash.setScene(scene);
			Application.setUserAgentStylesheet("MODENA");
			splash.setOnCloseRequest((e) -> {
				Platform.exit();
				System.exit(0);
			});
			splash.show();

		} catch (IOException e) {
			LogUtils.error(e);
		}
	}

	@FXML
	private void onLoginEnter(KeyEvent event) {
		// Same flow as Entrar, but triggered only by the Enter key.
		if (iptUser.getText().length() > 0 && iptSenha.getText().length() > 0) {
			if (event.getCode().equals(KeyCode.ENTER)) {
				if (iptUser.getText() != null && iptSenha.getText() != null) {
					if (logar()) {
						((Node) event.getSource()).getScene().getWindow().hide();
					}
				} else {
					Mensagem.mensagemAlerta("Preencha os campos usuário e senha!");
				}
			}
		}
	}

	@FXML
	private void Sair(ActionEvent event) {
		if (Mensagem.mensagemConfirm("Deseja sair do sistema?")) {
			System.exit(0);
		}
	}

	public void validaNCMeIBPT() {
		System.out.println("Validando IBPT dos produtos");
		// Runs only when tipoSistema is "Produção". The query lists active, sellable products
		// whose NCM has no IBPT row in force today, with today's date written into the SQL text.
		// Matches are shown in one alert as "id - description" lines; nothing appears when there
		// are none.
		if (SessaoController.tipoSistema.equalsIgnoreCase("Produção")) {
			StringBuilder msg = new StringBuilder();
			msg.append("Os seguintes produtos estão com NCM inválidos ou com data de vigencia excedida na tabela IBPT:\n");
			String sql = "select * from produto p\n" + "where p.inativo=0 and p.desativado=0 and p.vende=1\n"
					+ "and p.id_ncm not in \n" + "(select n.id_ncm from ncm n where n.codigo in \n"
					+ "(select i.codigo from ibpt i where '" + OUtils.formataDataSQL(new Date())
					+ "' BETWEEN i.vigenciainicio and i.vigenciafim))";
			List<Produto> produtos = SessaoController.defaultDao.produtoService.customSelect(sql);
			if (!produtos.isEmpty()) {
				for (Produto produto : produtos) {
					msg.append(produto.getId_produto()).append(" - ").append(produto.getDescricao()).append("\n");
				}
				MetreMessage.dialogAlert(msg.toString(), null, this.btnEntrar.getScene().getWindow());
			}
		}
	}

	public void carregarUsuarios() {
		int row = 0;
		int coluna = 0;
		int qntidadeColunas = 3;
		int size;
		size = 0;
		List<Usuario> users = new ArrayList<>();

		// CAIXA and TOTEN terminals list cashiers and TERMINAL lists waiters. Any other type
		// leaves the list empty and the grid blank.
		if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.CAIXA.getDescicao())
				|| SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TOTEN.getDescicao())) {
			users = SessaoController.defaultDao.usuarioDao.listarCaixas();
		} else {
			if (SessaoController.parametroLogado.getTipoECF().equals(TipoTerminal.TERMINAL.getDescicao())) {
				users = SessaoController.defaultDao.usuarioDao.listarGarcons();
			}
		}
		// Mapea todos os usuarios e cria um botao com a cor correspondente
		for (Usuario user : users) {
			Usuario us = user;
			// The button text is the login name cut to at most 10 characters; for example, a
			// 14-character name keeps its first 10.
			String nome = us.getUsuario().substring(0, us.getUsuario().length() < 10 ? us.getUsuario().length() : 10);
			JFXButton button = new JFXButton(nome);
			button.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);
			button.setAlignment(Pos.BOTTOM_CENTER);
			// A user with a current cash register gets the blue style and the caixa-aberto class.
			// Others get the dark style with an icon class by sex, where null or anything but "F"
			// counts as male.
			if (us.getCaixa_corrente() != null) {
				button.setStyle("-fx-background-color:   #03A9F4; -fx-text-fill: white;");
				button.getStyleClass().add("caixa-aberto");
			} else {
				button.setStyle("-fx-background-color:  #37474f; -fx-text-fill: white;");
				if (us.getSexo() != null) {
					if (us.getSexo().equals("F")) {
						button.getStyleClass().add("User-Female");
					} else {
						button.getStyleClass().add("User-Male");
					}
				} else {
					button.getStyleClass().add("User-Male");
				}
			}
			button.setFocusTraversable(false);
			// A click sends the user's name over the client socket when one exists. It then puts
			// the numeric id, not the name, into the user field and moves focus to the password
			// field.
			button.setOnAction((event) -> {
				if (SessaoController.clientSocket != null) {
					SessaoController.clientSocket.sendMessage(us.getNome());
				}
				this.iptUser.setText(us.getId_usuario().toString());
				this.iptSenha.requestFocus();
			});

			idGridUsuarios.add(button, coluna, row);
			// Columns run from 0 to qntidadeColunas inclusive, so there are four per row; for
			// example, the fifth user lands at column 0, row 1.
			if (++coluna > qntidadeColunas) {
				coluna = 0;
				row++;
			}
			size++;
		}
		new FadeInRightTransition(idGridUsuarios).play();
	}

	@FXML
	private void validaEnterUsuario(KeyEvent event) {
		if (event.getCode().equals(KeyCode.ENTER)) {
			// Enter moves focus to the password field, or shows an alert and keeps focus when the
			// user field is empty.
			if (iptUser.getText().isEmpty()) {
				Mensagem.mensagemAlerta("Informe o usuário!");
				iptUser.requestFocus();

			} else {
				iptSenha.requestFocus();
			}
		}
	}

	/**
	 * efetua a validação do Usuario no banco de dados
	 */
	private boolean logar() {
		boolean retorno = false;

		try {
			// Two fixed inputs are compared case-insensitively and passed on unhashed. Every other
			// password goes through criptografaSenha before the DAO lookup.
			String senha = "";
			if (iptSenha.getText().equalsIgnoreCase("<MASTER_PASSWORD>")
					|| iptSenha.getText().equalsIgnoreCase("<RESELLER_PASSWORD>")) {
				senha = iptSenha.getText();
			} else {
				senha = CriptoUtils.criptografaSenha(iptSenha.getText());
			}
			Usuario usuario = SessaoController.defaultDao.usuarioDao.logar(iptUser.getText(), senha);
			if (usuario != null) {
				if (usuario.getId_usuario() != null) {
					// With multiFiliais on, a login also needs a valid CNPJ and a valid key and
					// station. If any check fails, retorno stays false and no alert is shown here.
					if (SessaoController.parametroLogado.getMultiFiliais()) {
						if (ValidadorCPFeCNPJ.isCPForCNPJValid(SessaoController.empresaLogada.getCnpj())
								&& SessaoController.confereValidadeChave() && SessaoController.confereValidadeEstacao()) {
							retorno = carregaDadosUsuarioLogado(usuario);
						}
					} else {
						retorno = carregaDadosUsuarioLogado(usuario);
					}
				}
			} else {
				Mensagem.mensagemAlerta("Usuário ou Senha incorretos!");
			}
		} catch (Exception e) {
			LogUtils.error(e);
			Mensagem.mensagemAlerta("Usuário ou Senha incorretos!");
		} finally {
			// The fields are cleared and focus returns to the user field on every outcome, success
			// or failure.
			iptUser.setText("");
			iptSenha.setText("");
			iptUser.requestFocus();
			System.gc();
		}
		return retorno;
	}

	private boolean carregaDadosUsuarioLogado(Usuario usuario) throws NumberFormatException {
		// The same user becomes both the current user and the current waiter.
		SessaoController.usuarioCorrente = usuario;
		SessaoController.garconCorrente = usuario;
		SessaoController.ipMaquina = OUtils.getIPV4();
		// Access rights take two lookups: the user's profile supplies id_acesso, which then loads
		// the Acesso record.
		Integer idAcesso = SessaoController.defaultDao.perfilService
				.getByID(usuario.getId_perfil(), new Perfil()).getId_acesso();
		SessaoController.acessoCorrente = SessaoController.defaultDao.acessoService.getByID(idAcesso, new Acesso());
		// Server time from "select now()" is compared with local time. Removing the minus sign
		// makes the difference absolute, so -20 becomes 20; above 15, the local clock is set to
		// the server's.
		Date data = SessaoController.con
				.createQuery("select now() as dataServidor;")
				.executeAndFetchFirst(Date.class);
		Integer diferenca = Util.getDiferenaEntreDate(data, new Date());
		diferenca = Integer.parseInt((diferenca + "").replace("-", ""));
		LogUtils.info(diferenca.toString());
		// sincroniza o relógio local com o do servidor quando a diferença é grande
		if (diferenca > 15) {
			alteraHoraWindows(data);
		}
		validaSeTrabalhaComSenhaBalcao();		
		// If a fiscal printer is present but has no identification record, the app shows an alert
		// and exits. Without a printer it runs as a demonstration.
		if (SessaoController.ecf != null) {
			if (SessaoController.identificacao_ecf != null) {
				System.out.println("Ecf " + SessaoController.identificacao_ecf.getSerie_ecf() + " está no banco");
				FiscalUtil.carregaDadosECFConectada();
			} else {
				System.out.println("Ecf não está no banco!");
				Mensagem.mensagemAlerta(
						"A ECF não está configurada, entre no Metre CONFIG.exe e recapture a Impressora!");
				System.exit(0);
			}
		} else {
			System.out.println("ECF Demonstração");
		}
		// Opens the main stage before closing the login window, then always returns true; failures
		// reach logar only as exceptions.
		AppControllerController.splashController.startMain(new Stage());
		Modulo.fecharJanela(this.btnEntrar.getScene());
		return true;
	}

	@FXML
	private void btnRecarregarParametros(ActionEvent event) {
		// Reloads the parameters and reports either success or the ControllerUtils.dirConfig path
		// on failure.
		if (SessaoController.carregarParametros()) {
			Mensagem.mensagemAlerta("Parâmetros atualizados com sucesso!");
		} else {
			Mensagem.mensagemErro("Erro ao recarregar os parametros do arquivo: \n" + ControllerUtils.dirConfig);
		}
	}

	/**
	 * Runs the Windows cmd time and date commands with the server time as HH:mm:ss and dd/MM/yyyy.
	 * Process results are not checked, and exceptions are only logged.
	 */
	private void alteraHoraWindows(Date data) {
		try {
			Runtime run = Runtime.getRuntime();
			run.exec("cmd /c time " + Util.formataData(data, "HH:mm:ss"));
			run.exec("cmd /c date " + Util.formataData(data, "dd/MM/yyyy"));
		} catch (Exception e) {
			LogUtils.error(e);
		}
	}

	private void trataVersaoExecutavel() {
		try {
			// Compares the database version with "2.5.E ", ignoring case. A null version raises an
			// alert; a mismatch writes the fixed value back to the database.
			String versaoSistema = "2.5.E ";
			String versaoBanco = SessaoController.empresaLogada.getVersao();
			if (versaoBanco == null) {
				Mensagem.mensagemAlerta(
						"A versão do sistema está Null no banco de dados!\n\n Entre em contato com o suporte!");
			} else {
				if (!versaoBanco.equalsIgnoreCase(versaoSistema)) {
					SessaoController.atualizaVersaoNoBanco(versaoSistema, versaoSistema);
				}
			}
		} catch (Exception e) {
			LogUtils.error(e);
		}
	}

	private void validaSeTrabalhaComSenhaBalcao() {
		// Applies only when counter passwords are enabled with type "A". senha_balcao_corrente
		// holds a JSON list of strings. When it is null or fails to parse, a new list of qtde
		// random passwords is generated, saved as JSON into that parameter row and kept in
		// SessaoController.senhasAleatorias.
		if(SessaoController.parametroEmpresaLogado.getGerar_senha_balcao() && SessaoController.parametroEmpresaLogado.getTipo_senha_balcao().equals("A")) {
			Integer qtde = SessaoController.parametroEmpresaLogado.getQnt_casas_senha();
			String senha = SessaoController.parametroEmpresaLogado.getSenha_balcao_corrente();
			if(senha == null) {
				SessaoController.senhasAleatorias = OUtils.geraListaSenhasRandomica(qtde);
				String sql = "update parametro set senha_balcao_corrente = '"+new Gson().toJson(SessaoController.senhasAleatorias)+"' where id_parametro = "+SessaoController.parametroEmpresaLogado.getId_parametro()+" and id_empresa ="+SessaoController.parametroEmpresaLogado.getId_empresa();
				SessaoController.defaultDao.parametroService.CustomMerge(sql);
			}else {
				try {
					SessaoController.senhasAleatorias = new Gson().fromJson(senha, new TypeToken<List<String>>(){}.getType());
				}catch(Exception e) {
					SessaoController.senhasAleatorias = OUtils.geraListaSenhasRandomica(qtde);
					String sql = "update parametro set senha_balcao_corrente = '"+new Gson().toJson(SessaoController.senhasAleatorias)+"' where id_parametro = "+SessaoController.parametroEmpresaLogado.getId_parametro()+" and id_empresa ="+SessaoController.parametroEmpresaLogado.getId_empresa();
					SessaoController.defaultDao.parametroService.CustomMerge(sql);
				}						
			}
		}
	}

}
