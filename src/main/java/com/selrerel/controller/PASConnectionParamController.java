/*
 * Backs a JavaFX form for PAS connection settings. initialize sets defaults and wires listeners
 * that show or hide dependent rows and keep numeric fields within bounds. Loading reads parameter
 * elements from an XML file into a name-to-value map, decrypts the stored credential and fills the
 * form, while the loadingParams flag keeps the retry listener from overwriting the loaded values.
 * Generating validates the required fields, copies the form into the shared config object and
 * requests a token with it; only on success does it ask for a file and write the config as XML.
 */
package com.selrerel.controller;

import com.selrerel.model.AuthResult;
import com.selrerel.model.PASConnectionConfig;
import com.selrerel.util.DelineaAPI;
import com.selrerel.util.EncryptServerCredentials;
import com.selrerel.util.HelpManager;
import com.selrerel.util.ParameterXmlWriter;
import com.selrerel.util.ValidationUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.parsers.DocumentBuilderFactory;

public class PASConnectionParamController {

	@FXML
	private VBox pasCompleteSection; // complete root region
	@FXML
	private VBox defaultParamsSection;

	@FXML
	private TextField usernameField;
	@FXML
	private PasswordField passwordField;
	@FXML
	private TextField hostField;
	@FXML
	private TextField appIdField;
	@FXML
	private TextField grantTypeField;
	@FXML
	private TextField scopeField;

	@FXML
	private CheckBox useProxyCheck;
	@FXML
	private VBox proxySection;
	@FXML
	private TextField proxyHostField;
	@FXML
	private TextField proxyPortField;

	@FXML
	private CheckBox useReverseDNSCheck;
	@FXML
	private CheckBox useFqdnLookupCheck;
	@FXML
	private HBox allowFqdnLocalhostRow;
	@FXML
	private CheckBox allowFqdnLocalhostCheck;
	@FXML
	private CheckBox allowSelfSignedCheck;

	@FXML
	private CheckBox isLoggingCheck;

	@FXML
	private HBox logLevelRow;
	@FXML
	private TextField logLevelField;

	@FXML
	private TextField retryAttemptsField;

	@FXML
	private TextField retryIntervalField;

	@FXML
	private TextField passwordCheckinField;

	@FXML
	private CheckBox useCredCacheCheck;

	@FXML
	private HBox retryIntervalRow;

	/**
	 * Shared by the steps of handleGenerateParameters: extractParameters fills it from the form,
	 * then the token request and the XML writer read it. The same instance is reused on every
	 * generation.
	 */
	private PASConnectionConfig config = new PASConnectionConfig();
	/**
	 * Holds the outcome of the latest token request made in handleGenerateParameters.
	 */
	private AuthResult result;

	@FXML
	private CheckBox useRetryCheck;

	@FXML
	private VBox retrySection;

	/**
	 * True only while populateFields runs, so the retry check listener can tell loaded changes
	 * from user clicks.
	 */
	private boolean loadingParams = false;

	/**
	 * Grant type is fixed to client_credentials and locked; a loaded file can still replace it
	 * through populateFields, which keeps client_credentials if grant_type is absent.
	 */
	@FXML
	public void initialize() {

		// ---------------- GRANT TYPE ----------------
		grantTypeField.setText("client_credentials");
		grantTypeField.setDisable(true);

		// ---------------- LOG LEVEL REQUIREMENTS ----------------
		logLevelRow.setManaged(isLoggingCheck.isSelected());
		// Visibility is synced once here because the listener below fires only on later changes.
		// An unchecked box at start means the row is hidden and takes no layout space.
		logLevelRow.setVisible(isLoggingCheck.isSelected());

		isLoggingCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
			logLevelRow.setManaged(newVal);
			logLevelRow.setVisible(newVal);
		});

		// The filter accepts the proposed full text only if it is empty or a single digit from 1
		// to 4, so typing 5 or a second digit is discarded (null) and the field keeps its text.
		TextFormatter<String> formatter = new TextFormatter<>(change -> {
			String newText = change.getControlNewText();
			if (newText.matches("[1-4]?"))
				return change;
			return null;
		});
		logLevelField.setTextFormatter(formatter);

		// ---------------- RETRY SETTINGS ---------------
		useRetryCheck.setSelected(true);
		// Retries start enabled with 1 attempt and a 10000 interval. No listener is attached yet,
		// so the dependent fields' state is set by hand below.
		retryAttemptsField.setText("1");
		retryIntervalField.setText("10000");
		retryAttemptsField.setDisable(!useRetryCheck.isSelected());
		retryIntervalField.setDisable(!useRetryCheck.isSelected());
		retryIntervalRow.setVisible(useRetryCheck.isSelected());
		retryIntervalRow.setManaged(useRetryCheck.isSelected());

		// Digits only, including empty text, so the clamping below only sees non-negative digit
		// strings or blank text.
		retryAttemptsField.setTextFormatter(new TextFormatter<>(change -> {
			if (change.getControlNewText().matches("\\d*"))
				return change;
			return null;
		}));

		// On focus loss the attempts are clamped to 0..5, so 12 becomes 5. Blank text, or digits
		// too large for an int, throw NumberFormatException and reset the field to 1.
		retryAttemptsField.focusedProperty().addListener((obs, oldVal, newVal) -> {
			if (!newVal) {
				try {
					int value = Integer.parseInt(retryAttemptsField.getText());
					if (value > 5)
						value = 5;
					if (value < 0)
						value = 0;
					retryAttemptsField.setText(String.valueOf(value));
				} catch (NumberFormatException e) {
					retryAttemptsField.setText("1");
				}
			}
		});

		retryIntervalField.setTextFormatter(new TextFormatter<>(change -> {
			if (change.getControlNewText().matches("\\d*"))
				return change;
			return null;
		}));

		// Same clamp for the interval, into 1000..10000: 500 becomes 1000, 25000 becomes 10000,
		// and blank text resets to 10000.
		retryIntervalField.focusedProperty().addListener((obs, oldVal, newVal) -> {
			if (!newVal) {
				try {
					int value = Integer.parseInt(retryIntervalField.getText());
					if (value > 10000)
						value = 10000;
					if (value < 1000)
						value = 1000;
					retryIntervalField.setText(String.valueOf(value));
				} catch (NumberFormatException e) {
					retryIntervalField.setText("10000");
				}
			}
		});

		passwordCheckinField.setTextFormatter(new TextFormatter<>(change -> {
			if (change.getControlNewText().matches("\\d*"))
				return change;
			return null;
		}));
		// Only an explicit 0 is replaced, by 60000. Blank text fails parsing and stays blank;
		// extractParameters later turns blank into 60000.
		passwordCheckinField.focusedProperty().addListener((obs, oldVal, newVal) -> {
			if (!newVal) {
				try {
					int value = Integer.parseInt(passwordCheckinField.getText());
					if (value == 0) {
						passwordCheckinField.setText("60000");
					}
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		});

		// Enabled state and row visibility follow the check for every change, whether loaded or
		// clicked.
		useRetryCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
			retryAttemptsField.setDisable(!newVal);
			retryIntervalField.setDisable(!newVal);
			retryIntervalRow.setVisible(newVal);
			retryIntervalRow.setManaged(newVal);

			// Only set default values from user interaction, not from populateFields()
			if (!loadingParams) {
				// Re-checking refills only blank fields, so earlier values survive. Unchecking
				// clears both; extractParameters writes null retry settings in that state
				// regardless.
				if (newVal) {
					if (retryAttemptsField.getText() == null || retryAttemptsField.getText().isBlank())
						retryAttemptsField.setText("1");
					if (retryIntervalField.getText() == null || retryIntervalField.getText().isBlank())
						retryIntervalField.setText("10000");
				} else {
					retryAttemptsField.clear();
					retryIntervalField.clear();
				}
			}
		});

		// ---------------- PROXY LOGIC ----------------
		useProxyCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
			proxySection.setVisible(newVal);
			proxySection.setManaged(newVal);
		});

		// ---------------- FQDN LOGIC ----------------
		useFqdnLookupCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
			allowFqdnLocalhostRow.setVisible(newVal);
			allowFqdnLocalhostRow.setManaged(newVal);
		});

	}

	@FXML
	private void handleHelp(ActionEvent event) {
		// On every click the help data is loaded and attached to the clicked button before that
		// button is fired programmatically.
		HelpManager.loadHelpJson();
		Button btn = (Button) event.getSource();
		HelpManager.attachHelp(btn);
		btn.fire();
	}

	/**
	 * Package-private and not bound through FXML; the layout controller calls it. The extension
	 * filter is a fixed file name, so the chooser lists only files named config.xml.
	 */
	void handleLoadParameters(ActionEvent evt) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Select parameters XML");
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML files", "config.xml"));
		// The owner window comes from the clicked node, so the event source must be a Node inside
		// a shown scene.
		File xml = fc.showOpenDialog(((Node) evt.getSource()).getScene().getWindow());
		if (xml == null)
			return;
		Map<String, String> param = parseXmlParams(xml);
		// An empty map means either a failed parse whose error was already shown, or a file with
		// no named parameter elements. In both cases the form is left unchanged.
		if (param.isEmpty()) {
			return;
		}
		populateFields(param);
		showAllConfig();
	}

	/**
	 * Collects every parameter element at any depth, in document order, as name to value; a later
	 * duplicate name overwrites an earlier one. An element with a blank name attribute is skipped,
	 * and a missing value is stored as empty text. A null or nonexistent file yields an empty map
	 * without a dialog.
	 */
	static Map<String, String> parseXmlParams(File file) {
	    Map<String, String> params = new HashMap<>();
	    if (file == null || !file.exists()) return params;

	    try {
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// reject DOCTYPE declarations to prevent external entity resolution
	    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	// Because DOCTYPE declarations are rejected, a file that declares one fails in parse
	    	// and lands in the catch block.
	    	factory.setExpandEntityReferences(false);
	    	factory.setIgnoringElementContentWhitespace(true);

			javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();

	        org.w3c.dom.Document doc = builder.parse(file);
	        doc.getDocumentElement().normalize();

	        org.w3c.dom.NodeList nodes = doc.getElementsByTagName("parameter");

	        for (int i = 0; i < nodes.getLength(); i++) {
	            org.w3c.dom.Node node = nodes.item(i);
	            if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
	                org.w3c.dom.Element element = (org.w3c.dom.Element) node;
	                String name = element.getAttribute("name");
	                String value = element.getAttribute("value");
	                if (name != null && !name.isBlank()) {
	                    params.put(name, value != null ? value : "");
	                }
	            }
	        }

	    } catch (Exception e) {
	        // A parse error is printed and shown. The map built so far is returned, normally empty.
	        e.printStackTrace(); 
	        showErrorBox("Unable to read " + file.getName() + ": " + e.getMessage(), "Load Failed");
	    }

	    return params;
	}


	// ------------------- POPULATE ALL CONFIG FIELDS
	// -------------------
	private void populateFields(Map<String, String> params) {
	    // The flag must be set before any checkbox changes so the retry listener leaves the text
	    // set here alone. The finally block clears it even if decryption or a setter throws.
	    loadingParams = true; // set flag before updating UI

	    try {
	        // PAS credentials
	        String encrptedCredentials = params.getOrDefault("pas_auth_str", "");
	        // The stored string is decrypted with the argument "server". Element 0 fills the
	        // username and element 1 fills the password.
	        String[] decryptServerCredentials = EncryptServerCredentials.decryptBasicAuthStr(encrptedCredentials, "server");
	        usernameField.setText(decryptServerCredentials[0]);
	        passwordField.setText(decryptServerCredentials[1]);
	        hostField.setText(params.getOrDefault("host", ""));
	        appIdField.setText(params.getOrDefault("application_id", ""));
	        grantTypeField.setText(params.getOrDefault("grant_type", "client_credentials"));
	        scopeField.setText(params.getOrDefault("scope", ""));

	        // Proxy section
	        String host = params.getOrDefault("proxy_host", "");
	        String port = params.getOrDefault("proxy_port", "");
	        // Either proxy key being non-empty turns the proxy on. With neither, the box is
	        // cleared and the proxy fields keep whatever text they already had.
	        boolean useProxy = !host.isEmpty() || !port.isEmpty();
	        useProxyCheck.setSelected(useProxy);
	        proxySection.setVisible(useProxy);
	        proxySection.setManaged(useProxy);
	        if (useProxy) {
	        	proxyHostField.setText(host);
		        proxyPortField.setText(port);
	        }

	        // Other checkboxes & fields
	        allowSelfSignedCheck.setSelected(Boolean.parseBoolean(params.getOrDefault("allow_self_signed_certificates", "")));
	        useReverseDNSCheck.setSelected(Boolean.parseBoolean(params.getOrDefault("use_reverse_dns_lookup", "")));
	        useFqdnLookupCheck.setSelected(Boolean.parseBoolean(params.getOrDefault("use_fqdn_lookup", "")));
	        allowFqdnLocalhostCheck.setSelected(Boolean.parseBoolean(params.getOrDefault("allow_fqdn_based_on_localhost", "")));
	        // Changing this check also fires its listener, which shows or hides the log level row.
	        isLoggingCheck.setSelected(Boolean.parseBoolean(params.getOrDefault("logging", "")));
	        logLevelField.setText(params.getOrDefault("log_level", ""));

	        // The retry check follows the attempts value alone. Attempts with a blank interval get
	        // 10000, and an interval without attempts is dropped. Loaded numbers are shown
	        // unclamped until focus loss or generation.
	        String attempts = params.get("retry_attempts");
	        String interval = params.get("retry_interval");

	        if (attempts != null && !attempts.isBlank()) {
	            useRetryCheck.setSelected(true);
	            retryAttemptsField.setDisable(false);
	            retryIntervalField.setDisable(false);
	            retryAttemptsField.setText(attempts);
	            retryIntervalField.setText(interval != null && !interval.isBlank() ? interval : "10000");
	            retryIntervalRow.setVisible(true);
	            retryIntervalRow.setManaged(true);
	        } else {
	            useRetryCheck.setSelected(false);
	            retryAttemptsField.clear();
	            retryIntervalField.clear();
	            retryAttemptsField.setDisable(true);
	            retryIntervalField.setDisable(true);
	            retryIntervalRow.setVisible(false);
	            retryIntervalRow.setManaged(false);
	        }

	        // Checkin text is taken as-is; a 0 is replaced only when the field loses focus or on
	        // generation.
	        passwordCheckinField.setText(params.getOrDefault("password_checkin_interval", ""));
	        useCredCacheCheck.setSelected(Boolean.parseBoolean(params.getOrDefault("use_cred_cache", "")));

	    } finally {
	        loadingParams = false; // reset flag after population
	    }
	}


	// ------------------- VISIBILITY HELPERS -------------------
	public void showAllConfig() {
		// A null region is skipped by setVisibleAndManaged, so a region not injected from FXML
		// causes no error.
		setVisibleAndManaged(pasCompleteSection, true);
		setVisibleAndManaged(defaultParamsSection, true);
	}

	public void hideAllConfig() {
		setVisibleAndManaged(pasCompleteSection, false);
		setVisibleAndManaged(defaultParamsSection, false);
	}

	/**
	 * Visibility and the managed flag move together, so a hidden region also gives up its layout
	 * space.
	 */
	private void setVisibleAndManaged(Node node, boolean visible) {
		if (node != null) {
			node.setVisible(visible);
			node.setManaged(visible);
		}
	}

	/**
	 * Error marks from an earlier run are reset first. All checks run before a single alert, so
	 * the user sees every problem at once. Returns true only when no error was recorded.
	 */
	private boolean validatePasInputs() {
		// RESET PREVIOUS ERROR VISUALS
		ValidationUtil.resetStyle(usernameField, passwordField, hostField, appIdField, grantTypeField, scopeField,
			useProxyCheck, proxyHostField, proxyPortField);

		ValidationUtil.ValidationResult result = new ValidationUtil.ValidationResult();

		// REQUIRED FIELDS
		ValidationUtil.validateRequired(usernameField, "Username is required.", result);
		ValidationUtil.validateRequired(passwordField, "Password is required.", result);
		ValidationUtil.validateRequired(hostField, "Host is required.", result);
		ValidationUtil.validateRequired(appIdField, "App ID is required.", result);
		ValidationUtil.validateRequired(grantTypeField, "Grant Type is required.", result);
		ValidationUtil.validateRequired(scopeField, "Scope is required.", result);

		// PROXY
		if (useProxyCheck.isSelected()) {
		    ValidationUtil.validateRequired(proxyHostField, "Proxy Host is required.", result);
		    ValidationUtil.validateRequired(proxyPortField, "Proxy Port is required.", result);
		    // The port gets both a required check and a digits-only pattern check.
		    ValidationUtil.validatePattern(proxyPortField, "\\d+", "Proxy Port must be numeric.", result);
		}

		// LOGGING
		if (isLoggingCheck != null && isLoggingCheck.isSelected()) {
			// The log level field is looked up by its fx:id inside defaultParamsSection rather
			// than through the injected field.
			ValidationUtil.validateRequired(defaultParamsSection, "#logLevelField",
					"Log level cannot be empty when 'Enable Logging' is enabled.", result);
		}

		if (result.hasErrors()) {
			showValidationAlert(result.getErrors());
			return false;
		}

		return true;
	}
	
	/**
	 * Shows each message as a red bullet label in one dialog and blocks until the user closes it.
	 */
	static void showValidationAlert(List<String> errors) {
	    Alert alert = new Alert(Alert.AlertType.ERROR);
	    alert.setTitle("Validation Error");
	    alert.setHeaderText("Please fix the following issues:");

	    VBox content = new VBox(8);
	    content.setPadding(new Insets(10));

	    for (String error : errors) {
	        Label errorLabel = new Label("• " + error);
	        errorLabel.setStyle("-fx-text-fill: red; -fx-font-size: 13px;");
	        content.getChildren().add(errorLabel);
	    }

	    alert.getDialogPane().setContent(content);
	    alert.showAndWait();
	}


	/**
	 * Order matters here. Validation stops early; extractParameters must refresh config before the
	 * token request reads it; the save dialog appears only after a successful request. Cancelling
	 * the save dialog writes nothing.
	 */
	public void handleGenerateParameters(Window window) {
		if (!validatePasInputs())
			return;

		extractParameters();

		result = DelineaAPI.getTokenForPas(config);

		if (result.isSuccess()) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Config XML");
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML Files", "config.xml"));
			File file = fileChooser.showSaveDialog(window);

			if (file != null) {
				ParameterXmlWriter.writeParametersToXml(file, config);
			}

		} else {
			// A failed token request shows its message and no file is written.
			showErrorBox(result.getErrorMessage(), "Login Failed");
		}
	}
	
	
	/**
	 * Builds its own application-modal stage instead of an Alert. showAndWait blocks the caller
	 * until OK or the window close button ends it, and the label wraps at 350 pixels.
	 */
	static void showErrorBox(String message, String title) {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(title);

        Label label = new Label(message);
        label.setStyle("-fx-text-fill: red; -fx-font-size: 14px;");
        label.setWrapText(true);
        label.setMaxWidth(350);

        Button okButton = new Button("OK");
        okButton.setOnAction(e -> dialog.close());

        VBox layout = new VBox(20, label, okButton);
        layout.setAlignment(Pos.CENTER);
        layout.setPadding(new Insets(15));

        Scene scene = new Scene(layout);
        dialog.setScene(scene);
        dialog.sizeToScene();
        dialog.showAndWait();
    }
	
	/**
	 * Copies every form value into the shared config, normalising the numbers on the way.
	 */
	private void extractParameters() {
	    

	    config.setUsername(usernameField.getText());
	    config.setPassword(passwordField.getText());
	    config.setHost(hostField.getText());
	    config.setApplicationId(appIdField.getText());
	    config.setGrantType(grantTypeField.getText());
	    config.setScope(scopeField.getText());
	    // The encrypted credential is set only when both username and password are non-blank;
	    // otherwise the config's earlier value is not touched.
	    if(!config.getUsername().isBlank() && !config.getPassword().isBlank()) {
	    	config.setEncryptedPasCredential(EncryptServerCredentials.encryptedString(config.getUsername(), config.getPassword()));
	    }
	    

	    // Proxy host and port become null when the proxy is off, even if the fields still hold
	    // text.
	    config.setUseProxyCheck(useProxyCheck.isSelected());
	    if (config.isUseProxyCheck()) {
	        config.setProxyHost(proxyHostField.getText());
	        config.setProxyPort(proxyPortField.getText());
	    } else {
	        config.setProxyHost(null);
	        config.setProxyPort(null);
	    }

	    config.setUseReverseDnsLookup(useReverseDNSCheck.isSelected());

	    config.setUseFqdnLookup(useFqdnLookupCheck.isSelected());
	   
	    config.setAllowFqdnBasedOnLocalhost(allowFqdnLocalhostCheck.isSelected());

	   
	    config.setAllowSelfSigned(allowSelfSignedCheck.isSelected());

	    config.setLogging(isLoggingCheck.isSelected());

	    config.setLogLevel(logLevelField.getText());

	    config.setUseCredCache(useCredCacheCheck.isSelected());

	    // Values are clamped again because loaded values stay unclamped until focus loss. A loaded
	    // 9 attempts is saved as 5, an overflowing 99999999999 falls back to 1, and an interval of
	    // 500 becomes 1000.
	    if (useRetryCheck.isSelected()) {
	        try {
	            int attempts = Integer.parseInt(retryAttemptsField.getText());
	            if (attempts > 5) attempts = 5;
	            if (attempts < 0) attempts = 0;
	            config.setRetryAttempts(String.valueOf(attempts));
	        } catch (NumberFormatException e) {
	            config.setRetryAttempts("1"); // fallback
	        }

	        try {
	            int interval = Integer.parseInt(retryIntervalField.getText());
	            if (interval > 10000) interval = 10000;
	            if (interval < 1000) interval = 1000;
	            config.setRetryInterval(String.valueOf(interval));
	        } catch (NumberFormatException e) {
	            config.setRetryInterval("10000");
	        }
	    } else {
	        config.setRetryAttempts(null);
	        config.setRetryInterval(null);
	    }

	    // Password Checkin Interval
	    String checkinText = passwordCheckinField.getText();
	    try {
	        // Blank text and 0 both become 60000, and text that cannot be parsed as an int also
	        // falls back to 60000.
	        int checkin = Integer.parseInt(checkinText != null && !checkinText.isBlank() ? checkinText : "60000");
	        if (checkin == 0) checkin = 60000;
	        config.setPasswordCheckinInterval(String.valueOf(checkin));
	    } catch (NumberFormatException e) {
	        config.setPasswordCheckinInterval("60000"); // fallback
	    }
	}
	
}
