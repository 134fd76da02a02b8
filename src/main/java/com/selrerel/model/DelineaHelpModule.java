package com.selrerel.model;

import lombok.Data;

/**
 * One entry of the help JSON: the prefixed id of a help button, its text and an optional link.
 */
@Data
public class DelineaHelpModule {

	private String id;
	private String description;
	private String docLink;
}
