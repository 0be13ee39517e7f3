/*
 * Holds five fixed boolean hints about a tool and renders them as its annotations object.
 */
package com.zoho.security.mcp;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Immutable tool-annotation hints. Hints only &mdash; not enforcement.
 * {@link #isConfirmationRequired()} is an extension hint; it renders only when true.
 */
public final class McpToolAnnotations {

	private final boolean readOnly;
	private final boolean destructive;
	private final boolean idempotent;
	private final boolean openWorld;
	private final boolean confirmationRequired;

	/**
	 * This constructor leaves confirmationRequired false, so that hint is left out of the rendered
	 * JSON.
	 */
	public McpToolAnnotations(boolean readOnly, boolean destructive, boolean idempotent, boolean openWorld) {
		this(readOnly, destructive, idempotent, openWorld, false);
	}

	public McpToolAnnotations(
			boolean readOnly,
			boolean destructive,
			boolean idempotent,
			boolean openWorld,
			boolean confirmationRequired
	) {
		this.readOnly = readOnly;
		this.destructive = destructive;
		this.idempotent = idempotent;
		this.openWorld = openWorld;
		this.confirmationRequired = confirmationRequired;
	}

	public boolean isReadOnly() { return readOnly; }

	public boolean isDestructive() { return destructive; }

	public boolean isIdempotent() { return idempotent; }

	public boolean isOpenWorld() { return openWorld; }

	public boolean isConfirmationRequired() { return confirmationRequired; }

	public ObjectNode toJson() {

		ObjectNode json = JsonNodeFactory.instance.objectNode();
		// The four standard hints are always written, even when false, so a reader sees an
		// explicit value for each.
		json.put("readOnlyHint", readOnly);
		json.put("destructiveHint", destructive);
		json.put("idempotentHint", idempotent);
		json.put("openWorldHint", openWorld);
		// When false, the key is omitted entirely rather than written as false.
		if (confirmationRequired) {
			json.put("confirmationRequiredHint", true);
		}
		return json;
	}

	@Override
	public String toString() {
		// toString returns the same JSON text that toJson produces, which makes log output match
		// the wire form.
		return toJson().toString();
	}
}
