/*
 * Drives the PAS setup form in the main window against the VaultServer from Fx.stub, with the host
 * field pointed at its HTTPS port. completeForm opens a new window, picks the PAS type and Yes,
 * then fills the credentials, application id and scope from the accounts properties. loadedForm
 * builds the layout on its own and fills it from a parameter file as the No path does. The tests
 * check the validation and login-failure dialogs, the values the saved config holds, that the
 * written XML holds neither plain credential, and which fields come back when that file is loaded.
 */
package com.selrerel.controller;

import static com.selrerel.Fx.call;
import static com.selrerel.Fx.closeDialog;
import static com.selrerel.Fx.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrerel.Fx;
import com.selrerel.enums.VaultType;
import com.selrerel.model.PASConnectionConfig;
import com.selrerel.util.DelineaAPI;
import com.selrerel.util.ParameterXmlWriter;

import java.io.File;
import java.lang.reflect.Method;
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

class PasFormTest {

	/**
	 * Shared by all tests; only its HTTPS port is used here, so each login goes over its
	 * self-signed TLS key.
	 */
	static VaultServer stub;
	/**
	 * Credentials under pas.* keys, the same keys the stub's PAS token handler compares each
	 * request against.
	 */
	static Properties accounts;

	/**
	 * A new folder per test; each test that saves writes config.xml inside it.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		stub = Fx.stub();
		accounts = Fx.accounts();
	}

	/**
	 * The fields are filled only after the first block has set the PAS type and Yes; text() throws
	 * NullPointerException for any id the scene does not hold at that point.
	 */
	private Scene completeForm(String password, boolean selfSigned) throws Exception {
		Scene scene = Fx.openMainWindow();
		call(() -> {
			((ComboBox<VaultType>) node(scene, "vaultTypeCombo")).setValue(VaultType.PAS);
			((RadioButton) node(scene, "yesRadio")).fire();
			return null;
		});
		call(() -> {
			text(scene.getRoot(), "usernameField", accounts.getProperty("pas.client_id"));
			text(scene.getRoot(), "passwordField", password);
			// No scheme is given: with the stub on its default port this is localhost:18443.
			text(scene.getRoot(), "hostField", "localhost:" + stub.httpsPort());
			text(scene.getRoot(), "appIdField", accounts.getProperty("pas.application_id"));
			text(scene.getRoot(), "scopeField", accounts.getProperty("pas.scope"));
			((CheckBox) node(scene, "allowSelfSignedCheck")).setSelected(selfSigned);
			return null;
		});
		return scene;
	}

	/**
	 * lookup takes a CSS selector, hence the # prefix, and returns null for an id it cannot find.
	 */
	private static void text(Parent root, String id, String value) {
		((TextInputControl) root.lookup("#" + id)).setText(value);
	}

	private static String text(Parent root, String id) {
		return ((TextInputControl) root.lookup("#" + id)).getText();
	}

	/** A PAS form as the No choice shows it, filled by Load Parameters from the file. */
	private static Parent loadedForm(File file, PASVBoxLayoutController[] layout) throws Exception {
		return call(() -> {
			FXMLLoader loader = new FXMLLoader(PasFormTest.class.getResource("/com/selrerel/PAS_VBoxLayout.fxml"));
			Parent root = loader.load();
			layout[0] = loader.getController();
			layout[0].handleNoSelected();
			Method populate = PASConnectionParamController.class.getDeclaredMethod("populateFields", Map.class);
			populate.setAccessible(true);
			populate.invoke(layout[0].getPasConfigController(), PASConnectionParamController.parseXmlParams(file));
			layout[0].getPasConfigController().showAllConfig();
			return root;
		});
	}

	/**
	 * First expects one dialog to report the missing username, password and host together. Then a
	 * complete login is saved, the stored config and its XML are checked, and that file is loaded
	 * back.
	 */
	@Test
	void completeSetupLogsInSavesAndLoadsBack() throws Exception {
		// The empty password, with username and host cleared below, leaves three required fields
		// missing.
		Scene scene = completeForm("", true);
		Button generate = node(scene, "noGenerateBtn");
		assertTrue(generate.isVisible());

		call(() -> {
			text(scene.getRoot(), "usernameField", "");
			text(scene.getRoot(), "hostField", "");
			return null;
		});
		Fx.start(() -> {
			generate.fire();
			return null;
		});
		// closeDialog returns the dialog's text, which is also the assertion message, so a failure
		// prints it.
		String errors = closeDialog("Validation Error");
		for (String error : new String[] { "Username is required.", "Password is required.", "Host is required." }) {
			assertTrue(errors.contains(error), errors);
		}

		String password = accounts.getProperty("pas.client_secret");
		Scene filled = completeForm(password, true);
		call(() -> {
			text(filled.getRoot(), "retryAttemptsField", "9");
			text(filled.getRoot(), "retryIntervalField", "500");
			text(filled.getRoot(), "passwordCheckinField", "0");
			((CheckBox) node(filled, "isLoggingCheck")).setSelected(true);
			text(filled.getRoot(), "logLevelField", "3");
			return null;
		});
		Fx.assertReachedSaveChooser(Fx.start(() -> {
			((Button) node(filled, "noGenerateBtn")).fire();
			return null;
		}));

		// Although 9, 500 and 0 were typed above, the stored config holds 5, 1000 and 60000 for
		// retry attempts, retry interval and check-in interval.
		PASConnectionConfig saved = DelineaAPI.getConnectionConfigforPAS();
		assertEquals("5", saved.getRetryAttempts());
		assertEquals("1000", saved.getRetryInterval());
		assertEquals("60000", saved.getPasswordCheckinInterval());
		File file = dir.resolve("config.xml").toFile();
		ParameterXmlWriter.writeParametersToXml(file, saved);
		String xml = Files.readString(file.toPath());
		assertTrue(xml.contains("name=\"pas_auth_str\""));
		// Neither the client secret nor the client id appears anywhere in the file text.
		assertFalse(xml.contains(password) || xml.contains(accounts.getProperty("pas.client_id")));

		PASVBoxLayoutController[] layout = new PASVBoxLayoutController[1];
		Parent loaded = loadedForm(file, layout);
		// passwordField comes back equal even though the file holds no plain password;
		// grantTypeField was never typed into, so this compares whatever both forms hold for it.
		for (String id : new String[] { "usernameField", "passwordField", "hostField", "appIdField", "grantTypeField",
				"scopeField", "logLevelField" }) {
			assertEquals(text(filled.getRoot(), id), text(loaded, id), id);
		}
		// These match the saved 5 and 60000, not the 9 and 0 typed into the filled form.
		assertEquals("5", text(loaded, "retryAttemptsField"));
		assertEquals("60000", text(loaded, "passwordCheckinField"));
		assertTrue(((CheckBox) loaded.lookup("#allowSelfSignedCheck")).isSelected());
		// handleGenerateParameters is given a null event and still reaches the save chooser.
		Fx.assertReachedSaveChooser(Fx.start(() -> {
			layout[0].handleGenerateParameters(null);
			return null;
		}));
	}

	/**
	 * With self-signed keys not allowed, the login to the stub's self-signed HTTPS is expected to
	 * end in a dialog with an exception text. With a wrong secret, the stub's PAS handler passes
	 * its application id, grant type and scope checks and answers invalid_client.
	 */
	@Test
	void failedLoginShowsTheReasonAndWritesNothing() throws Exception {
		Scene untrusted = completeForm(accounts.getProperty("pas.client_secret"), false);
		Fx.start(() -> {
			((Button) node(untrusted, "noGenerateBtn")).fire();
			return null;
		});
		assertTrue(closeDialog("Login Failed").contains("Exception:"));

		Scene wrongPassword = completeForm("wrong", true);
		Fx.start(() -> {
			((Button) node(wrongPassword, "noGenerateBtn")).fire();
			return null;
		});
		assertTrue(closeDialog("Login Failed").contains("invalid_client"));
	}

	/**
	 * The file holds only host and use_fqdn_lookup. The missing retry and proxy settings leave
	 * their check boxes off, the retry fields disabled or empty and the proxy section hidden,
	 * while use_fqdn_lookup shows the FQDN localhost row.
	 */
	@Test
	void fileWithoutRetryOrProxyTurnsThemOff() throws Exception {
		File file = dir.resolve("config.xml").toFile();
		Files.writeString(file.toPath(), "<parameters><parameter name=\"host\" value=\"pas.test\"/>"
				+ "<parameter name=\"use_fqdn_lookup\" value=\"true\"/></parameters>");
		Parent loaded = loadedForm(file, new PASVBoxLayoutController[1]);
		assertEquals("pas.test", text(loaded, "hostField"));
		assertFalse(((CheckBox) loaded.lookup("#useRetryCheck")).isSelected());
		assertTrue(loaded.lookup("#retryAttemptsField").isDisabled());
		assertEquals("", text(loaded, "retryIntervalField"));
		assertFalse(((CheckBox) loaded.lookup("#useProxyCheck")).isSelected());
		assertFalse(loaded.lookup("#proxySection").isVisible());
		assertTrue(loaded.lookup("#allowFqdnLocalhostRow").isVisible());
		// A username that the file lacks leaves the field's text null, not empty.
		assertNull(text(loaded, "usernameField"));
	}
}
