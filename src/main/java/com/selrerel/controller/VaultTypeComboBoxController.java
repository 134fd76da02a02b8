/*
 * Lets the user pick a vault type and a Yes/No setup choice, then loads the matching configuration
 * panel into the content area. Picking a type reveals the Yes/No row, clears any loaded panel,
 * resets the choice and records the type with HelpManager. Picking Yes or No loads the panel's
 * FXML, keeps its controller in currentVaultController and registers a callback so the child can
 * reveal the action buttons. The Generate button is then routed to whichever child controller was
 * loaded last. Because every handler is registered in initialize, the FXML fields must be injected
 * first.
 */
package com.selrerel.controller;

import com.selrerel.enums.VaultType;
import com.selrerel.util.HelpManager;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class VaultTypeComboBoxController {

    @FXML private ComboBox<VaultType> vaultTypeCombo;
    @FXML private RadioButton yesRadio,noRadio;
    @FXML private VBox vaultTypeBox;
    /**
     * Built in code rather than injected, so the Yes and No radios become mutually exclusive and
     * report a single selected toggle.
     */
    private ToggleGroup setupChoiceGroup;
    @FXML private VBox contentArea;
    @FXML private HBox setupChoiceBox,actionButtonBox;
    @FXML private Button noGenerateBtn;
    @FXML private ScrollPane scrollPane;
    private Stage mainStage;
    /**
     * Typed as Object because two unrelated controller classes can be stored here;
     * handleGenerateParameters uses instanceof to dispatch on it.
     */
    private Object currentVaultController;

    public void setMainStage(Stage stage) {
    this.mainStage = stage;
    }
    
   @FXML
    public void initialize() {
     scrollPane.getContent().setOnScroll(e -> {
        // A positive deltaY (scrolling up) lowers vvalue, moving toward the top. For example,
        // deltaY 40 becomes 200, and over content 2000 high the value drops by 0.1.
        double deltaY = e.getDeltaY() * 5; // sensitivity
        scrollPane.setVvalue(scrollPane.getVvalue() - deltaY / scrollPane.getContent().getBoundsInLocal().getHeight());
        });
        setupChoiceGroup = new ToggleGroup();
        yesRadio.setToggleGroup(setupChoiceGroup);
        noRadio.setToggleGroup(setupChoiceGroup);
       
        vaultTypeCombo.getItems().addAll(VaultType.values());
       
        // Hidden and unmanaged, so these rows take no layout space until a vault type is chosen.
        setupChoiceBox.setVisible(false);setupChoiceBox.setManaged(false);
        actionButtonBox.setVisible(false);actionButtonBox.setManaged(false);

        vaultTypeCombo.setOnAction(e -> {
            setupChoiceBox.setVisible(true);setupChoiceBox.setManaged(true);
            // Resets the old panel and Yes/No choice so they don't carry over to the new type;
            // clearing the toggle fires the listener with null, which it ignores.
            contentArea.getChildren().clear();
            setupChoiceGroup.selectToggle(null);
            actionButtonBox.setVisible(false);actionButtonBox.setManaged(false);
            VaultType selected = vaultTypeCombo.getValue();
            HelpManager.setVaultType(selected);
        });

        setupChoiceGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                VaultType vaultType = vaultTypeCombo.getValue();
                // vaultTypeBox is shown only in Yes mode.
                boolean isComplete = (newVal == yesRadio);

                vaultTypeBox.setVisible(isComplete);
                vaultTypeBox.setManaged(isComplete);

                // loadVaultConfigUI checks yesRadio and noRadio itself; their selection is already
                // updated when this listener runs.
                loadVaultConfigUI(vaultType, isComplete);
                //Hide buttons in NO mode upfront, will show only after minimal fields
                if (newVal == noRadio) {
                actionButtonBox.setVisible(false);
                actionButtonBox.setManaged(false);
                noGenerateBtn.setVisible(false);
                noGenerateBtn.setManaged(false);
                }
            }
        });
        
        noGenerateBtn.setOnAction(e -> handleGenerateParameters(e)); // ActionEvent
    }
  
    //Help handler 
    @FXML
    private void handleHelp(ActionEvent event) {
    // Load JSON
    HelpManager.loadHelpJson();

    // Get the clicked button
    Button btn = (Button) event.getSource();

    // Attach tooltip/help to this button
    HelpManager.attachHelp(btn);

    // Trigger tooltip display
    btn.fire();
    }

     /**
     * Load vault-specific config UI, either full or minimal based on mode.
     */
    private void loadVaultConfigUI(VaultType vaultType, boolean isComplete) {
    // SECRET_SERVER and PLATFORM share one layout; PAS has its own.
    String fxmlPath = switch (vaultType) {
    case SECRET_SERVER, PLATFORM ->  "/com/selrerel/SS_PF_VBoxLayout.fxml";
    case PAS ->  "/com/selrerel/PAS_VBoxLayout.fxml";

    };
    if (fxmlPath != null) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent configUI = loader.load();
            Object controller = loader.getController();
            // Stored before wiring so Generate always targets the most recently loaded panel.
            currentVaultController = controller;
         
            //Different wiring for SSPF vs PAS
          if (controller instanceof SSPFVBoxLayoutController spc) {
          // wire up SSPF child + config section
          spc.setCurrentVaultType(vaultType);
          // Minimal mode is the inverse of Yes: the No choice yields a minimal panel.
          spc.setMinimalMode(!isComplete);

          // Mode wiring is skipped when the layout exposes no section controller, so buttons then
          // depend on nothing here.
          SSPFConfigSectionController sectionCtrl = spc.getConfigSectionController();
          if (sectionCtrl != null) {
         // when user selects a mode, enable the action buttons
              sectionCtrl.setOnModeSelected(this::enableActionButtonsForCompleteSetup);

          if (yesRadio.isSelected()) {
          sectionCtrl.showModes();
          } else if (noRadio.isSelected()) {
          sectionCtrl.hideModes();
          }
          }
          } else if (controller instanceof PASVBoxLayoutController ppc) {
        // PAS wiring
        ppc.setOnParametersReady(this::enableActionButtonsForCompleteSetup);
        if (yesRadio.isSelected()) {
            ppc.handleYesSelected();
        } else if (noRadio.isSelected()) {
            ppc.handleNoSelected();
        }
          }
           // Replace content
            contentArea.getChildren().setAll(configUI);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the content area is left as it was and the message is shown in a blocking
            // alert.
            showHelp("Error", "Failed to load configuration UI: " + e.getMessage());
        }
    }
    }
    
    //Generate Button handler
    private void handleGenerateParameters(ActionEvent event) {
    // The window of the clicked button is handed to the child controller's generate method.
    Window window = ((Node) event.getSource()).getScene().getWindow();
    if (currentVaultController instanceof SSPFVBoxLayoutController spc) {
    spc.handleGenerateParameters(window);
    } else if (currentVaultController instanceof PASVBoxLayoutController ppc) {
    ppc.handleGenerateParameters(window);
    } else {
        System.out.println("No vault controller loaded.");
    }
    }


    //Enable buttons (called from callback)
   public void enableActionButtonsForCompleteSetup() {
  // Only enable when user actually started (Yes/No) and minimal fields are ready
  boolean setupChosen = yesRadio.isSelected() || noRadio.isSelected();

   // Buttons appear only once a Yes or No choice exists, since the callback may come from a child
   // at any time.
   if (setupChosen) {
    actionButtonBox.setVisible(true);
    actionButtonBox.setManaged(true);

    noGenerateBtn.setVisible(true);
    noGenerateBtn.setManaged(true);
    }
   }


    /**
     * Blocks until the user dismisses the dialog.
     */
    private void showHelp(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Help - " + title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
 
}
