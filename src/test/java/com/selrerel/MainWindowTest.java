/*
 * Drives the real main window on the headless toolkit through Fx. The tests check four things:
 * choosing a vault type and answering yes loads exactly one form, choosing a type alone leaves the
 * content empty, help text follows the chosen type and falls back to a message for unknown ids,
 * and every help button declared in the FXML files has a JSON entry under each prefix that shows
 * it. Scene changes go through Fx.call so that they run on the FX thread and the test waits for
 * them.
 */
package com.selrerel;

import static com.selrerel.Fx.call;
import static com.selrerel.Fx.closeDialog;
import static com.selrerel.Fx.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrerel.enums.VaultType;
import com.selrerel.util.HelpManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

class MainWindowTest {

	@Test
	void pickingAVaultTypeShowsTheSetupChoiceAndResetsTheContent() throws Exception {
		Scene scene = Fx.openMainWindow();
		ComboBox<VaultType> combo = node(scene, "vaultTypeCombo");
		VBox content = node(scene, "contentArea");
		// The loop below relies on this to cover each of the three types.
		assertEquals(3, combo.getItems().size());
		assertFalse(node(scene, "setupChoiceBox").isVisible());

		for (VaultType type : VaultType.values()) {
			call(() -> {
				combo.setValue(type);
				((RadioButton) node(scene, "yesRadio")).fire();
				return null;
			});
			assertTrue(node(scene, "setupChoiceBox").isVisible());
			// Exactly one child means each new form replaces the previous one rather than stacking
			// on it.
			assertEquals(1, content.getChildren().size(), type + " form loaded");
			assertTrue(node(scene, "vaultTypeBox").isVisible());
		}

		// Choosing a type without answering yes must leave no form, no yes selection and no
		// visible action buttons.
		call(() -> {
			combo.setValue(VaultType.SECRET_SERVER);
			return null;
		});
		assertTrue(content.getChildren().isEmpty());
		assertFalse(((RadioButton) node(scene, "yesRadio")).isSelected());
		assertFalse(node(scene, "actionButtonBox").isVisible());
	}

	@Test
	void helpFollowsTheVaultTypeAndFallsBackWhenAnEntryIsMissing() throws Exception {
		Scene scene = Fx.openMainWindow();
		ComboBox<VaultType> combo = node(scene, "vaultTypeCombo");
		// The help button is found by its userData "vaultType" among the nodes with the button
		// style class.
		Button help = call(() -> (Button) scene.getRoot().lookupAll(".button").stream()
				.filter(b -> "vaultType".equals(b.getUserData())).findFirst().orElseThrow());

		call(() -> {
			combo.setValue(VaultType.PAS);
			return null;
		});
		// Fx.start does not wait, because the help dialog is modal; closeDialog polls for it,
		// reads its text and dismisses it.
		Fx.start(() -> {
			help.fire();
			return null;
		});
		assertTrue(closeDialog("Help").contains("PAS: the configuration logs in to a PAS server"));

		call(() -> {
			combo.setValue(VaultType.PLATFORM);
			return null;
		});
		Fx.start(() -> {
			help.fire();
			return null;
		});
		assertTrue(closeDialog("Help").contains("Platform: the configuration logs in to a Platform"));

		// A detached button with an unknown id tests the fallback; the last type chosen was
		// PLATFORM, so "noSuchField" is looked up as "PF_noSuchField".
		Button unknown = new Button("?");
		unknown.setUserData("noSuchField");
		Fx.start(() -> {
			HelpManager.attachHelp(unknown);
			unknown.fire();
			return null;
		});
		assertTrue(closeDialog("Help").contains("No help available for: PF_noSuchField"));
	}

	/** Every help button of every view has an entry for each vault type that shows it. */
	@Test
	void everyHelpButtonHasAnEntry() throws Exception {
		Set<String> ids = new HashSet<>();
		new ObjectMapper().readTree(Fx.class.getResource("/com/selrerel/DelineaSetupUtility_HelpModule.json"))
				.forEach(entry -> ids.add(entry.get("id").asText()));
		// Each row names an FXML file followed by the prefixes its buttons need; the empty prefix
		// means the bare id is required too, so userData "x" in VaultTypeComboBox.fxml needs x,
		// SS_x, PF_x and PAS_x.
		String[][] views = { { "VaultTypeComboBox.fxml", "", "SS_", "PF_", "PAS_" },
				{ "SSPFConfigSection.fxml", "SS_", "PF_" }, { "PASConnectionParam.fxml", "PAS_" } };
		for (String[] view : views) {
			// userData values are read straight from the source FXML text, and only values made of
			// word characters match.
			Matcher m = Pattern.compile("userData=\"(\\w+)\"")
					.matcher(Files.readString(Path.of("src/main/resources/com/selrerel", view[0])));
			while (m.find()) {
				for (int i = 1; i < view.length; i++) {
					assertTrue(ids.contains(view[i] + m.group(1)), view[0] + ": " + view[i] + m.group(1));
				}
			}
		}
	}
}
