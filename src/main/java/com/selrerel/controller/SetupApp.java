/*
 * Loads the window from VaultTypeComboBox.fxml, hands the stage to its controller and shows it
 * titled Vault Setup Utility; main passes control to Application.launch, which calls start on the
 * FX thread.
 */
package com.selrerel.controller;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * JavaFX application that opens the main window; SetupLauncher starts it.
 */
public class SetupApp extends Application {

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		FXMLLoader loader = new FXMLLoader(SetupApp.class.getResource("/com/selrerel/VaultTypeComboBox.fxml"));
		Parent root = loader.load();
		// getController returns the FXML controller only after load has run.
		VaultTypeComboBoxController controller = loader.getController();
		controller.setMainStage(stage);
		stage.setTitle("Vault Setup Utility");
		stage.setScene(new Scene(root));
		stage.show();
	}
}
