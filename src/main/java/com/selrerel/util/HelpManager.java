/*
 * Loads help entries from a bundled JSON resource into a static map keyed by id, and shows them in
 * JavaFX dialogs when a help button is pressed. loadHelpJson must run before any lookup, or every
 * button shows the not-found dialog. setVaultType chooses a prefix that each click handler reads
 * at click time, so changing it also affects buttons already wired.
 */
package com.selrerel.util;

import com.selrerel.enums.VaultType;
import com.selrerel.model.DelineaHelpModule;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class HelpManager {

    /**
     * A later entry with a duplicate id replaces the earlier one.
     */
    private static final Map<String, DelineaHelpModule> helpMap = new HashMap<>();
    /**
     * Stays null until setVaultType is called, which makes lookups use the unprefixed key.
     */
    private static VaultType currentVaultType;

    // Load JSON
    public static void loadHelpJson() {
        // If reading or parsing fails, the trace is printed and the map keeps its previous
        // contents, because clear runs only after a successful parse.
        try (InputStream is = HelpManager.class
                .getResourceAsStream("/com/selrerel/DelineaSetupUtility_HelpModule.json")) {

            ObjectMapper mapper = new ObjectMapper();
            List<DelineaHelpModule> helpList =
                    mapper.readValue(is, new TypeReference<List<DelineaHelpModule>>() {});

            helpMap.clear();

            for (DelineaHelpModule h : helpList) {
                helpMap.put(h.getId(), h);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Set vault type (SS / PF / PAS)
    public static void setVaultType(VaultType type) {
        currentVaultType = type;
    }

    // Attach help to button with fallback logic
    public static void attachHelp(Button btn) {

        btn.setOnAction(e -> {
            // The key is read on each click, not when attached, so user data may be set after
            // attachHelp; a null key becomes the text "null" in the prefixed key.
            String key = (String) btn.getUserData();

            String prefixedKey;

            // Example: user data "host" with SECRET_SERVER looks up "SS_host".
            if (currentVaultType == VaultType.SECRET_SERVER) {
                prefixedKey = "SS_" + key;

            } else if (currentVaultType == VaultType.PLATFORM) {
                prefixedKey = "PF_" + key;

            } else if (currentVaultType == VaultType.PAS) {
                prefixedKey = "PAS_" + key;

            } else {
                prefixedKey = key; // fallback
            }

            DelineaHelpModule help = helpMap.get(prefixedKey);

            if (help != null) {
                showHelp(help);
            } else {
                // The dialog shows the prefixed key actually looked up.
                showHelpNotFound(prefixedKey);
            }
        });
    }

    // Show popup with optional documentation link
    public static void showHelp(DelineaHelpModule help) {

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Help");

        VBox content = new VBox(10);
        content.setPadding(new Insets(10));

        // Wrapped description
        Text descText = new Text(help.getDescription());
        // The binding rewraps the text 50 pixels inside the pane width as the dialog resizes.
        descText.wrappingWidthProperty()
                .bind(dialog.getDialogPane().widthProperty().subtract(50));

        TextFlow desc = new TextFlow(descText);

        content.getChildren().add(desc);

        // Documentation link
        if (help.getDocLink() != null && !help.getDocLink().isBlank()) {

            Hyperlink link = new Hyperlink("Open Documentation");

            link.setOnAction(e -> {
                try {
                    // A malformed link or unsupported desktop browsing throws here; the trace is
                    // printed and the dialog stays open.
                    Desktop.getDesktop().browse(new URI(help.getDocLink()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });

            content.getChildren().add(link);
        }

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);

        // Blocks until the user closes the dialog.
        dialog.showAndWait();
    }

    // Show fallback message if doc not found
    private static void showHelpNotFound(String fieldId) {

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Help");
        dialog.setHeaderText("No help available for: " + fieldId);

        dialog.getDialogPane().setContent(
                new Label("No help text found."));

        // Without a button type the dialog would have no button to close it.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);

        dialog.showAndWait();
    }
}
