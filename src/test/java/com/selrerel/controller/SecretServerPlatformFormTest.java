/*
 * Drives the SECRET_SERVER and PLATFORM setup forms in the main window against the stub's plain
 * HTTP port. form() picks a vault type and presses Yes, checks that the mode choice is shown but
 * the action buttons stay hidden until a mode radio is fired, then fills fields and ticks check
 * boxes. Generate must then either reach the save chooser (assertGenerateSaves) or show a dialog,
 * whose text generateFails returns. The config from DelineaAPI.getConnectionConfig is written to
 * XML by save and read back into the SS_PF layout by loaded. The tests cover grant and SDK modes,
 * the platform vault lookup, failed logins and proxy authentication.
 */
package com.selrerel.controller;

import static com.selrerel.Fx.call;
import static com.selrerel.Fx.closeDialog;
import static com.selrerel.Fx.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrerel.Fx;
import com.selrerel.enums.VaultType;
import com.selrerel.model.ConnectionConfig;
import com.selrerel.util.DelineaAPI;
import com.selrerel.util.ParameterXmlWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.VaultServer;

class SecretServerPlatformFormTest {

	/**
	 * Only its plain HTTP port is used in these tests, including as the proxy port.
	 */
	static VaultServer stub;
	/**
	 * Credentials under ss.*, platform.*, sdk.* and proxy.* keys, which the stub checks requests
	 * against.
	 */
	static Properties accounts;

	/**
	 * New per test; save writes the same config.xml each time, so a later save replaces the
	 * earlier file.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		stub = Fx.stub();
		accounts = Fx.accounts();
	}

	private String base() {
		return "http://localhost:" + stub.httpPort();
	}

	/** The main window after Yes and a mode, with the given fields filled. */
	private static Scene form(VaultType type, String mode, Map<String, String> fields, String... checks) throws Exception {
		Scene scene = Fx.openMainWindow();
		call(() -> {
			((ComboBox<VaultType>) node(scene, "vaultTypeCombo")).setValue(type);
			((RadioButton) node(scene, "yesRadio")).fire();
			return null;
		});
		assertTrue(node(scene, "modeBox").isVisible());
		assertFalse(node(scene, "actionButtonBox").isVisible());
		call(() -> {
			((RadioButton) node(scene, mode)).fire();
			fields.forEach((id, value) -> ((TextInputControl) node(scene, id)).setText(value));
			for (String check : checks) {
				((CheckBox) node(scene, check)).setSelected(true);
			}
			return null;
		});
		assertTrue(node(scene, "actionButtonBox").isVisible());
		return scene;
	}

	private static void assertGenerateSaves(Scene scene) throws Exception {
		Fx.assertReachedSaveChooser(Fx.start(() -> {
			((Button) node(scene, "noGenerateBtn")).fire();
			return null;
		}));
	}

	/**
	 * Fires Generate, then closes the dialog with the given title and returns its text.
	 */
	private static String generateFails(Scene scene, String dialog) throws Exception {
		Fx.start(() -> {
			((Button) node(scene, "noGenerateBtn")).fire();
			return null;
		});
		return closeDialog(dialog);
	}

	/**
	 * Map.of throws NullPointerException for a null value, so an account key missing from the
	 * properties fails here.
	 */
	private Map<String, String> grant(String url, String user, String password) {
		return Map.of("urlField", url, "usernameField", user, "passwordField", password);
	}

	private File save(ConnectionConfig config) throws Exception {
		File file = dir.resolve("config.xml").toFile();
		ParameterXmlWriter.writeParametersToXml(file, config);
		return file;
	}

	/** Load Parameters in the No choice: the section with its modes hidden, filled from the file. */
	private static Parent loaded(File file, Runnable onModeSelected) throws Exception {
		return call(() -> {
			FXMLLoader loader = new FXMLLoader(SecretServerPlatformFormTest.class.getResource("/com/selrerel/SS_PF_VBoxLayout.fxml"));
			Parent root = loader.load();
			SSPFConfigSectionController section = ((SSPFVBoxLayoutController) loader.getController()).getConfigSectionController();
			section.setOnModeSelected(onModeSelected);
			section.hideModes();
			section.populateFields(PASConnectionParamController.parseXmlParams(file));
			return root;
		});
	}

	@Test
	void secretServerGrantModeLogsInSavesAndLoadsBack() throws Exception {
		// With no fields at all, one validation dialog reports both the missing URL and the
		// missing password.
		Scene empty = form(VaultType.SECRET_SERVER, "grantModeRadio", Map.of());
		String errors = generateFails(empty, "Validation Error");
		assertTrue(errors.contains("URL is required.") && errors.contains("Password is required."), errors);

		String url = base() + "/ss";
		String password = accounts.getProperty("ss.password");
		assertGenerateSaves(form(VaultType.SECRET_SERVER, "grantModeRadio",
				grant(url, accounts.getProperty("ss.username"), password)));
		ConnectionConfig config = DelineaAPI.getConnectionConfig();
		assertFalse(config.isPlatformLogin());
		assertEquals(url, config.getSsURL());
		String xml = Files.readString(save(config).toPath());
		// The URL is stored as a plain value, beside a server_auth_str parameter, while the
		// username and password occur nowhere in the text.
		assertTrue(xml.contains("name=\"server_auth_str\"") && xml.contains("value=\"" + url + "\""));
		assertFalse(xml.contains(password) || xml.contains(accounts.getProperty("ss.username")));

		boolean[] modeSelected = { false };
		// save rewrites config.xml from the same config before it is loaded.
		Parent root = loaded(save(config), () -> modeSelected[0] = true);
		assertTrue(modeSelected[0]);
		assertTrue(root.lookup("#grantSection").isVisible());
		assertFalse(root.lookup("#modeBox").isVisible());
		// The password comes back in full even though the file holds it nowhere as plain text.
		assertEquals(password, ((TextInputControl) root.lookup("#passwordField")).getText());
	}

	@Test
	void platformGrantModeTakesTheSecretServerUrlFromTheVaults() throws Exception {
		assertGenerateSaves(form(VaultType.PLATFORM, "grantModeRadio", grant(base() + "/platform",
				accounts.getProperty("platform.client_id"), accounts.getProperty("platform.client_secret"))));
		ConnectionConfig config = DelineaAPI.getConnectionConfig();
		assertTrue(config.isPlatformLogin());
		assertEquals(base() + "/platform", config.getPlatformURL());
		assertEquals(base() + "/ss", config.getSsURL());
	}

	@Test
	void sdkModeRegistersAClientSavesAndLoadsBackInSdkMode() throws Exception {
		// The stub's handlers read no grant file path, so /tmp/grant.json is checked only after
		// loading back.
		Map<String, String> sdk = Map.of("sdkUrlField", base() + "/ss", "onboardingKeyField",
				accounts.getProperty("sdk.onboarding_key"), "ruleNameField", accounts.getProperty("sdk.rule_name"),
				"sdkGrantFilePathField", "/tmp/grant.json");
		assertGenerateSaves(form(VaultType.SECRET_SERVER, "sdkModeRadio", sdk));

		Parent root = loaded(save(DelineaAPI.getConnectionConfig()), () -> { });
		assertTrue(root.lookup("#sdkSection").isVisible());
		assertFalse(root.lookup("#grantSection").isVisible());
		assertEquals("/tmp/grant.json", ((TextInputControl) root.lookup("#sdkGrantFilePathField")).getText());
	}

	@Test
	void failedLoginsShowTheServersReason() throws Exception {
		assertTrue(generateFails(form(VaultType.SECRET_SERVER, "grantModeRadio",
				grant(base() + "/ss", accounts.getProperty("ss.username"), "wrong")), "Login Failed").contains("invalid_grant"));
		assertTrue(generateFails(form(VaultType.PLATFORM, "grantModeRadio",
				grant(base() + "/platform", accounts.getProperty("platform.client_id"), "wrong")), "Login Failed")
				.contains("Invalid client credentials."));
		assertTrue(generateFails(form(VaultType.SECRET_SERVER, "sdkModeRadio", Map.of("sdkUrlField", base() + "/ss",
				"onboardingKeyField", "wrong", "ruleNameField", accounts.getProperty("sdk.rule_name"))), "Login Failed")
				.contains("onboarding key or rule name is not valid"));
	}

	@Test
	void proxyCarriesTheLoginAndKeepsItsCredentialEncrypted() throws Exception {
		// A HashMap copy, since the map from Map.of rejects putAll and put.
		Map<String, String> fields = new java.util.HashMap<>(grant(base() + "/ss", accounts.getProperty("ss.username"),
				accounts.getProperty("ss.password")));
		fields.putAll(Map.of("proxyHostField", "localhost", "proxyPortField", String.valueOf(stub.httpPort()),
				"proxyUserField", accounts.getProperty("proxy.username"), "proxyPasswordField", "wrong"));
		assertTrue(generateFails(form(VaultType.SECRET_SERVER, "grantModeRadio", fields, "useProxyCheck", "proxyAuthCheck"),
				"Login Failed").contains("407"));

		String proxyPassword = accounts.getProperty("proxy.password");
		// put replaces only the wrong proxy password; the other fields stay as they were.
		fields.put("proxyPasswordField", proxyPassword);
		assertGenerateSaves(form(VaultType.SECRET_SERVER, "grantModeRadio", fields, "useProxyCheck", "proxyAuthCheck"));
		File file = save(DelineaAPI.getConnectionConfig());
		// The proxy password never appears in the saved text, yet loading the file restores it
		// below.
		assertFalse(Files.readString(file.toPath()).contains(proxyPassword));
		Parent root = loaded(file, () -> { });
		assertTrue(((CheckBox) root.lookup("#proxyAuthCheck")).isSelected());
		assertEquals(proxyPassword, ((TextInputControl) root.lookup("#proxyPasswordField")).getText());
	}
}
