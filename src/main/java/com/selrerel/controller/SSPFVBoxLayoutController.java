/*
 * Forwards loading and generation on the SSPF screen to its config section controller, passing
 * along the ssConfigSection region. Also keeps the current vault type and pushes it to that
 * controller, and toggles the load row in minimal mode.
 */
package com.selrerel.controller;

import com.selrerel.enums.VaultType;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class SSPFVBoxLayoutController extends VaultTypeComboBoxController implements Initializable {
	@FXML
	private VBox contentArea;

	@FXML
	private VBox ssConfigSection;

	@FXML
	private HBox loadParamsBox;

	/**
	 * Filled either by FXMLLoader or later through setConfigSectionController.
	 */
	@FXML
	private SSPFConfigSectionController ssPFConfigController;

	private boolean minimalMode = false;
	private VaultType currentVaultType;

	public VaultType getCurrentVaultType() {
		return currentVaultType;
	}

	/**
	 * The type is forwarded only if a section controller is already present; a controller set
	 * afterwards through setConfigSectionController does not receive the earlier value.
	 */
	public void setCurrentVaultType(VaultType currentVaultType) {
		this.currentVaultType = currentVaultType;
		if (ssPFConfigController != null) {
			ssPFConfigController.setCurrentVaultType(currentVaultType);
		}
	}

	public void setConfigSectionController(SSPFConfigSectionController controller) {
		this.ssPFConfigController = controller;
	}

	public SSPFConfigSectionController getConfigSectionController() {
		return ssPFConfigController;
	}

	@FXML
	private void handleLoadParameters(ActionEvent evt) {

		ssPFConfigController.handleLoadParameters(evt, ssConfigSection);
	}

	void handleGenerateParameters(Window window) {
		ssPFConfigController.handleGenerateParameters(ssConfigSection, window);
	}

	/**
	 * Minimal mode shows the load row and lets it take layout space; turning it off hides the row
	 * and removes it from layout.
	 */
	public void setMinimalMode(boolean minimalMode) {
		this.minimalMode = minimalMode;

		loadParamsBox.setVisible(minimalMode);
		loadParamsBox.setManaged(minimalMode);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

	}
}
