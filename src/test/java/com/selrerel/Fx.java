package com.selrerel;

import com.selrerel.controller.SetupApp;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.VaultServer;

/**
 * Test helpers: the headless FX toolkit, the main window as SetupLauncher opens it, the modal
 * dialogs it shows, and the vault-server stand-in with the accounts of stubs/.
 */
public final class Fx {

	static {
		Platform.setImplicitExit(false);
		Platform.startup(() -> {
		});
	}

	public static <T> T call(Callable<T> task) throws Exception {
		try {
			return start(task).get(60, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	/** Runs on the FX thread without waiting, for actions that open a modal dialog. */
	public static <T> CompletableFuture<T> start(Callable<T> task) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result;
	}

	public static Scene openMainWindow() throws Exception {
		return call(() -> {
			Stage stage = new Stage();
			new SetupApp().start(stage);
			return stage.getScene();
		});
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> T node(Scene scene, String id) {
		return (T) scene.lookup("#" + id);
	}

	/** Waits for a modal window with this title, returns its text and presses its button. */
	public static String closeDialog(String title) throws Exception {
		for (int i = 0; i < 600; i++) {
			String text = call(() -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof Stage stage && title.equals(stage.getTitle()) && stage.isShowing()) {
						StringBuilder sb = new StringBuilder();
						collectText(stage.getScene().getRoot(), sb);
						((Button) stage.getScene().getRoot().lookup(".button")).fire();
						return sb.toString();
					}
				}
				return null;
			});
			if (text != null) {
				return text;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog titled " + title);
	}

	private static void collectText(Node node, StringBuilder sb) {
		if (node instanceof Labeled labeled && labeled.getText() != null) {
			sb.append(labeled.getText()).append('\n');
		} else if (node instanceof javafx.scene.text.Text text) {
			sb.append(text.getText()).append('\n');
		}
		if (node instanceof Parent parent) {
			parent.getChildrenUnmodifiable().forEach(child -> collectText(child, sb));
		}
	}

	/** Monocle has no file chooser: Generate reaching the save chooser is a successful login. */
	public static void assertReachedSaveChooser(CompletableFuture<?> action) throws Exception {
		try {
			action.get(60, TimeUnit.SECONDS);
			throw new AssertionError("Generate ended without opening the save chooser");
		} catch (ExecutionException e) {
			if (!(e.getCause() instanceof UnsupportedOperationException)) {
				throw new AssertionError("Generate failed", e.getCause());
			}
		}
	}

	public static Properties accounts() throws Exception {
		Properties accounts = new Properties();
		try (InputStream in = Files.newInputStream(Path.of("stubs/vault-accounts.properties"))) {
			accounts.load(in);
		}
		return accounts;
	}

	private static VaultServer stub;

	/** The stand-in on free ports, started once for all tests. */
	public static synchronized VaultServer stub() throws Exception {
		if (stub == null) {
			stub = VaultServer.start(accounts(), 0, 0, Path.of("stubs/vault-stub.p12"));
		}
		return stub;
	}

	private Fx() {
	}
}
