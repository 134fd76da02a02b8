package com.selrerel.util;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

/**
 * Form checks that collect every error; a failing field gets a red border.
 */
public class ValidationUtil {

	private static final String ERROR_STYLE = "-fx-border-color: red; -fx-border-width: 1.5px;";

	public static class ValidationResult {
		private final List<String> errors = new ArrayList<>();

		public void addError(String error) {
			errors.add(error);
		}

		public boolean hasErrors() {
			return !errors.isEmpty();
		}

		public List<String> getErrors() {
			return errors;
		}
	}

	public static void resetStyle(Node... nodes) {
		for (Node node : nodes) {
			node.setStyle("");
		}
	}

	public static void validateRequired(TextInputControl field, String message, ValidationResult result) {
		if (field.getText() == null || field.getText().isBlank()) {
			markError(field, message, result);
		}
	}

	/**
	 * Looks the field up in the container by a CSS selector such as "#logLevelField".
	 */
	public static void validateRequired(Node container, String selector, String message, ValidationResult result) {
		validateRequired((TextInputControl) container.lookup(selector), message, result);
	}

	/**
	 * An empty field passes; validateRequired reports it.
	 */
	public static void validatePattern(TextInputControl field, String regex, String message, ValidationResult result) {
		String text = field.getText();
		if (text != null && !text.isEmpty() && !text.matches(regex)) {
			markError(field, message, result);
		}
	}

	private static void markError(Node field, String message, ValidationResult result) {
		field.setStyle(ERROR_STYLE);
		result.addError(message);
	}
}
