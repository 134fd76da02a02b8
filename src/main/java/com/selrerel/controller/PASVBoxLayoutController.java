/*
 * Switches the PAS screen between three states: everything hidden, only the load row, or the full
 * config section. The work itself is delegated to the nested PASConnectionParamController.
 * Whenever the full config is shown, the optional onParametersReady callback runs.
 */
package com.selrerel.controller;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class PASVBoxLayoutController {

	@FXML
	private VBox contentArea;

	@FXML
	private HBox loadParamsBox;

	@FXML
	private VBox pasConfigSection;

	/**
	 * FXMLLoader injects this from the included section, using its fx:id pasConfigSection plus the
	 * suffix Controller.
	 */
	@FXML
	private PASConnectionParamController pasConfigController;

	/**
	 * Runs each time the full config is shown; when null, nothing runs.
	 */
	private Runnable onParametersReady;

	@FXML
	public void initialize() {
		// Everything starts hidden until handleNoSelected or handleYesSelected picks a state.
		showNothing();
	}

	public PASConnectionParamController getPasConfigController() {
		return pasConfigController;
	}

	public void setOnParametersReady(Runnable callback) {
		this.onParametersReady = callback;
	}
	
	public void handleNoSelected() {
		showLoadOnly();
	}

	public void handleYesSelected() {
		loadParamsBox.setVisible(false);
		loadParamsBox.setManaged(false);
		pasConfigController.showAllConfig();
		
		if (onParametersReady != null) {
			onParametersReady.run();
		}
	}

	@FXML
	private void handleLoadParameters(ActionEvent evt) {
		// The section is shown and the callback runs before the file dialog opens, so both happen
		// even if the user cancels it.
		pasConfigController.showAllConfig();
		if (onParametersReady != null) {
			onParametersReady.run();
		}
		pasConfigController.handleLoadParameters(evt);
	}

	private void showNothing() {
		loadParamsBox.setVisible(false);
		loadParamsBox.setManaged(false);
		pasConfigController.hideAllConfig();
	}

	@SuppressWarnings("unused")
	private void showFullConfig() {
		loadParamsBox.setVisible(false);
		loadParamsBox.setManaged(false);
		pasConfigController.showAllConfig();
	}
	
	private void showLoadOnly() {
		loadParamsBox.setVisible(true);
		loadParamsBox.setManaged(true);
		pasConfigController.hideAllConfig();
	}

	public void handleGenerateParameters(Window window) {
		pasConfigController.handleGenerateParameters(window);
	}	

}
