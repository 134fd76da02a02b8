/*
 * Drives the Secret Server / Platform form. A toggle group switches between the grant and SDK
 * sections and shows the common section once either is picked. populateFields fills every field
 * from a parsed config.xml map and then selects a mode. handleGenerateParameters validates, builds
 * a ConnectionConfig from the selected mode only, logs in through DelineaAPI and, after a
 * successful login, writes the config with ParameterXmlWriter. The selected radio is the state
 * every step reads; with neither radio selected, validation and extraction take the grant branch.
 */
package com.selrerel.controller;

import com.selrerel.enums.VaultType;
import com.selrerel.model.AuthResult;
import com.selrerel.model.ConnectionConfig;
import com.selrerel.util.DelineaAPI;
import com.selrerel.util.EncryptServerCredentials;
import com.selrerel.util.HelpManager;
import com.selrerel.util.ParameterXmlWriter;
import com.selrerel.util.ValidationUtil;

import java.io.File;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The Secret Server / Platform form. Grant mode logs in with a user (or a Platform client), SDK
 * mode registers an SDK client with an onboarding key; the proxy, logging and other settings are
 * common to both.
 */
public class SSPFConfigSectionController {

	@FXML
	private HBox modeBox;
	@FXML
	private RadioButton grantModeRadio;
	@FXML
	private RadioButton sdkModeRadio;

	@FXML
	private VBox grantSection;
	@FXML
	private TextField urlField;
	@FXML
	private TextField usernameField;
	@FXML
	private PasswordField passwordField;
	@FXML
	private TextField grantFilePathField;
	@FXML
	private CheckBox allowSelfSignedCheck;

	@FXML
	private VBox sdkSection;
	@FXML
	private TextField sdkUrlField;
	@FXML
	private TextField onboardingKeyField;
	@FXML
	private TextField ruleNameField;
	@FXML
	private TextField sdkGrantFilePathField;
	@FXML
	private CheckBox allowSelfSignedSDKCheck;

	@FXML
	private VBox commonSection;
	@FXML
	private CheckBox useProxyCheck;
	@FXML
	private TextField proxyHostField;
	@FXML
	private TextField proxyPortField;
	@FXML
	private CheckBox proxyAuthCheck;
	@FXML
	private TextField proxyUserField;
	@FXML
	private PasswordField proxyPasswordField;
	@FXML
	private CheckBox isLoggingCheck;
	@FXML
	private TextField logLevelField;
	@FXML
	private CheckBox searchByNameCheck;
	@FXML
	private CheckBox enableAutoCommentCheck;
	@FXML
	private TextField autoCommentField;
	@FXML
	private CheckBox enableCacheUrlCheck;
	@FXML
	private TextField cacheUrlField;

	/**
	 * Both radios share this group, so selecting one deselects the other; selectedToggle is null
	 * only while neither is selected.
	 */
	private final ToggleGroup modeGroup = new ToggleGroup();
	/**
	 * Optional; while null, picking a mode only changes which sections are shown.
	 */
	private Runnable onModeSelected;
	private VaultType currentVaultType;

	/**
	 * Picking a mode shows its fields and the common ones, then runs the onModeSelected callback.
	 * The rows that follow a check box are bound to it in the FXML.
	 */
	@FXML
	public void initialize() {
		// Joining the group here lets the listener below see every selection change, including the
		// selectToggle call in populateFields.
		grantModeRadio.setToggleGroup(modeGroup);
		sdkModeRadio.setToggleGroup(modeGroup);
		modeGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
			setVisibleAndManaged(grantSection, newVal == grantModeRadio);
			setVisibleAndManaged(sdkSection, newVal == sdkModeRadio);
			// A null selection hides all three sections and skips the callback.
			setVisibleAndManaged(commonSection, newVal != null);
			if (newVal != null && onModeSelected != null) {
				onModeSelected.run();
			}
		});

		// Log level 1-4 as in the PAS form.
		logLevelField.setTextFormatter(new TextFormatter<String>(change ->
				change.getControlNewText().matches("[1-4]?") ? change : null));
	}

	public void setCurrentVaultType(VaultType currentVaultType) {
		this.currentVaultType = currentVaultType;
	}

	/**
	 * The callback runs after the sections' visibility has changed, on every non-null selection,
	 * including one made by populateFields.
	 */
	public void setOnModeSelected(Runnable callback) {
		this.onModeSelected = callback;
	}

	public void showModes() {
		setVisibleAndManaged(modeBox, true);
	}

	public void hideModes() {
		setVisibleAndManaged(modeBox, false);
	}

	@FXML
	private void handleHelp(ActionEvent event) {
		HelpManager.loadHelpJson();
		// The button's userData is what HelpManager keys on, so the help JSON must be loaded
		// before attachHelp.
		Button btn = (Button) event.getSource();
		HelpManager.attachHelp(btn);
		// Firing at once runs the help action that attachHelp just set up, so this first click
		// already shows the text.
		btn.fire();
	}

	/**
	 * Same chooser and parsing as the PAS form; a file without parameters changes nothing.
	 */
	void handleLoadParameters(ActionEvent evt, VBox container) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Select parameters XML");
		// The filter matches only files named exactly config.xml, not any XML file.
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML files", "config.xml"));
		// A cancelled dialog yields null, which is passed to parseXmlParams unchanged.
		File xml = fc.showOpenDialog(((Node) evt.getSource()).getScene().getWindow());
		Map<String, String> params = PASConnectionParamController.parseXmlParams(xml);
		// An empty map leaves every field and the current mode as they were.
		if (!params.isEmpty()) {
			populateFields(params);
		}
	}

	/**
	 * Fills every field, then picks SDK mode when the file has an SDK URL, else Grant mode.
	 */
	void populateFields(Map<String, String> params) {
		// Element 0 of the decrypted pair goes to the username field and element 1 to the password
		// field.
		String[] server = EncryptServerCredentials.decryptBasicAuthStr(params.get("server_auth_str"), "server");
		// getOrDefault keeps null out of setText for missing keys; Boolean.parseBoolean of a
		// missing key gives false.
		urlField.setText(params.getOrDefault("url", ""));
		usernameField.setText(server[0]);
		passwordField.setText(server[1]);
		grantFilePathField.setText(params.getOrDefault("grant_file_path", ""));
		allowSelfSignedCheck.setSelected(Boolean.parseBoolean(params.get("allow_self_signed_certificates")));

		String sdkUrl = params.getOrDefault("sdk_url", "");
		sdkUrlField.setText(sdkUrl);
		onboardingKeyField.setText(params.getOrDefault("onboarding_key", ""));
		ruleNameField.setText(params.getOrDefault("rule_name", ""));
		sdkGrantFilePathField.setText(params.getOrDefault("sdk_grant_file_path", ""));
		allowSelfSignedSDKCheck.setSelected(Boolean.parseBoolean(params.get("sdk_allow_self_signed_certificates")));

		proxyHostField.setText(params.getOrDefault("proxy_host", ""));
		proxyPortField.setText(params.getOrDefault("proxy_port", ""));
		// The proxy tick is derived rather than read: it is set when host or port is non-empty, so
		// a file with only proxy_port "8080" turns the proxy on.
		useProxyCheck.setSelected(!proxyHostField.getText().isEmpty() || !proxyPortField.getText().isEmpty());
		String[] proxy = EncryptServerCredentials.decryptBasicAuthStr(params.get("proxy_auth_str"), "proxy");
		// The auth tick follows whether proxy_auth_str is non-blank, while the user and password
		// fields are filled from the decrypted pair either way.
		proxyAuthCheck.setSelected(!params.getOrDefault("proxy_auth_str", "").isBlank());
		proxyUserField.setText(proxy[0]);
		proxyPasswordField.setText(proxy[1]);

		isLoggingCheck.setSelected(Boolean.parseBoolean(params.get("logging")));
		logLevelField.setText(params.getOrDefault("log_level", ""));
		searchByNameCheck.setSelected(Boolean.parseBoolean(params.get("search_by_name")));
		enableAutoCommentCheck.setSelected(Boolean.parseBoolean(params.get("enable_auto_comment")));
		autoCommentField.setText(params.getOrDefault("auto_comment", ""));
		enableCacheUrlCheck.setSelected(Boolean.parseBoolean(params.get("enable_cache_url")));
		cacheUrlField.setText(params.getOrDefault("cache_url", ""));

		// selectToggle fires the group listener, so the sections update and onModeSelected runs;
		// an sdk_url of only spaces counts as blank and selects Grant mode.
		modeGroup.selectToggle(sdkUrl.isBlank() ? grantModeRadio : sdkModeRadio);
	}

	/**
	 * Validate, log in, and only after a successful login offer the save dialog.
	 */
	void handleGenerateParameters(VBox container, Window window) {
		// Invalid input stops here, before any network call.
		if (!validateInputs(container)) {
			return;
		}
		ConnectionConfig config = extractParameters();
		AuthResult result;
		if (sdkModeRadio.isSelected()) {
			// Only the SDK path registers the config with DelineaAPI at this point, which is where
			// HttpClientHelper reads proxy and certificate settings from.
			DelineaAPI.setConnectionConfig(config);
			result = DelineaAPI.setSDKClientCred(config);
		} else {
			result = DelineaAPI.getTokenForPlatformOrSS(config);
		}

		// The save dialog is offered only after a successful login; cancelling it gives a null
		// file and nothing is written.
		if (result.isSuccess()) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Config XML");
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML Files", "config.xml"));
			File file = fileChooser.showSaveDialog(window);
			if (file != null) {
				ParameterXmlWriter.writeParametersToXml(file, config);
			}
		} else {
			// On failure the login's own message is shown and no file is written.
			PASConnectionParamController.showErrorBox(result.getErrorMessage(), "Login Failed");
		}
	}

	private boolean validateInputs(VBox container) {
		// Clearing the borders first removes red marks from an earlier attempt; the grant file
		// path fields and the check boxes are not styled.
		ValidationUtil.resetStyle(urlField, usernameField, passwordField, sdkUrlField, onboardingKeyField,
				ruleNameField, proxyHostField, proxyPortField, proxyUserField, proxyPasswordField, logLevelField,
				autoCommentField, cacheUrlField);

		// Errors accumulate here so that one alert lists all of them.
		ValidationUtil.ValidationResult result = new ValidationUtil.ValidationResult();

		// Only the selected mode's required fields are checked; with neither radio selected the
		// grant fields are.
		if (sdkModeRadio.isSelected()) {
			ValidationUtil.validateRequired(sdkUrlField, "SDK URL is required.", result);
			ValidationUtil.validateRequired(onboardingKeyField, "Onboarding Key is required.", result);
			ValidationUtil.validateRequired(ruleNameField, "Rule Name is required.", result);
		} else {
			ValidationUtil.validateRequired(urlField, "URL is required.", result);
			ValidationUtil.validateRequired(usernameField, "Username is required.", result);
			ValidationUtil.validateRequired(passwordField, "Password is required.", result);
		}

		if (useProxyCheck.isSelected()) {
			ValidationUtil.validateRequired(proxyHostField, "Proxy Host is required.", result);
			ValidationUtil.validateRequired(proxyPortField, "Proxy Port is required.", result);
			// validatePattern skips empty text, so an empty port gives only the required message,
			// while "80a" gives only the numeric one.
			ValidationUtil.validatePattern(proxyPortField, "\\d+", "Proxy Port must be numeric.", result);
			// Proxy credentials are required only when the proxy itself is on; an auth tick under
			// an unticked proxy requires nothing.
			if (proxyAuthCheck.isSelected()) {
				ValidationUtil.validateRequired(proxyUserField, "Proxy Username is required.", result);
				ValidationUtil.validateRequired(proxyPasswordField, "Proxy Password is required.", result);
			}
		}

		if (isLoggingCheck.isSelected()) {
			// The field is found by selector inside the container, so the container must hold a
			// node with id logLevelField. The field's formatter admits only empty text or one
			// digit from 1 to 4, so emptiness is the only case left to catch.
			ValidationUtil.validateRequired(container, "#logLevelField",
					"Log level cannot be empty when 'Enable Logging' is enabled.", result);
		}
		if (enableAutoCommentCheck.isSelected()) {
			ValidationUtil.validateRequired(autoCommentField, "Auto Comment is required.", result);
		}
		if (enableCacheUrlCheck.isSelected()) {
			ValidationUtil.validateRequired(cacheUrlField, "Cache URL is required.", result);
		}

		if (result.hasErrors()) {
			PASConnectionParamController.showValidationAlert(result.getErrors());
			return false;
		}
		return true;
	}

	/**
	 * Only the fields of the chosen mode go into the config; credentials are kept encrypted too.
	 */
	private ConnectionConfig extractParameters() {
		ConnectionConfig config = new ConnectionConfig();
		// Fields of the other mode are left unset in the returned config.
		if (sdkModeRadio.isSelected()) {
			config.setSdkUrl(sdkUrlField.getText());
			config.setOnboardingKey(onboardingKeyField.getText());
			config.setRuleName(ruleNameField.getText());
			config.setGrantFilePathOfSDK(sdkGrantFilePathField.getText());
			config.setAllowSelfSignedSDK(allowSelfSignedSDKCheck.isSelected());
		} else {
			config.setUrl(urlField.getText());
			config.setUsername(usernameField.getText());
			config.setPassword(passwordField.getText());
			// The encrypted pair is what ParameterXmlWriter saves as server_auth_str, and what
			// populateFields decrypts back into the two fields.
			config.setEncrytedServerCredential(
					EncryptServerCredentials.encryptedString(config.getUsername(), config.getPassword()));
			config.setGrantFilePathOfGrantMode(grantFilePathField.getText());
			config.setAllowSelfSigned(allowSelfSignedCheck.isSelected());
		}

		config.setUseProxyCheck(useProxyCheck.isSelected());
		// With the proxy off, the host, port and credentials are not copied.
		if (config.isUseProxyCheck()) {
			config.setProxyHost(proxyHostField.getText());
			config.setProxyPort(proxyPortField.getText());
			config.setProxyAuthCheck(proxyAuthCheck.isSelected());
			if (config.isProxyAuthCheck()) {
				config.setProxyUser(proxyUserField.getText());
				config.setProxyPassword(proxyPasswordField.getText());
				config.setEncrytedProxyCredential(
						EncryptServerCredentials.encryptedString(config.getProxyUser(), config.getProxyPassword()));
			}
		}

		// These texts are copied even when their check boxes are off, so text typed under an
		// unticked box still reaches the config and the file.
		config.setLogging(isLoggingCheck.isSelected());
		config.setLogLevel(logLevelField.getText());
		config.setSearchByName(searchByNameCheck.isSelected());
		config.setEnableAutoCommentCheck(enableAutoCommentCheck.isSelected());
		config.setAutoComment(autoCommentField.getText());
		config.setEnableCacheUrlCheck(enableCacheUrlCheck.isSelected());
		config.setCacheUrl(cacheUrlField.getText());
		return config;
	}

	/**
	 * Clearing managed as well as visible lets the parent layout reclaim the space; hiding alone
	 * would leave a gap.
	 */
	private void setVisibleAndManaged(Node node, boolean visible) {
		node.setVisible(visible);
		node.setManaged(visible);
	}
}
