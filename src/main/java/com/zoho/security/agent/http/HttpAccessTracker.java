/*
 * Records what the checks decided about one HTTP access: blocked, suspected or let through, and
 * the attack kinds behind those decisions. A block outranks a suspicion, so a later suspicion does
 * not undo a block. Validators hold the tracker for the request they check and report to it.
 */
package com.zoho.security.agent.http;

import com.zoho.security.api.http.WAFStatus;
import com.zoho.security.core.attack.AttackMeta;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class HttpAccessTracker {

	private WAFStatus status = WAFStatus.allowed;
	private final Set<AttackMeta> attacks = new LinkedHashSet<>();

	/**
	 * Marks the access blocked under an attack kind; a null kind records the block only.
	 */
	public synchronized void blocked(AttackMeta attackMeta) {
		this.status = WAFStatus.blocked;
		addAttack(attackMeta);
	}

	public synchronized void blocked() {
		this.status = WAFStatus.blocked;
	}

	/**
	 * Marks the access suspected under an attack kind, unless it is already blocked.
	 */
	public synchronized void suspected(AttackMeta attackMeta) {
		if (this.status != WAFStatus.blocked) {
			this.status = WAFStatus.suspected;
		}
		addAttack(attackMeta);
	}

	public synchronized WAFStatus getStatus() {
		return status;
	}

	/**
	 * The attack kinds in the order they were recorded.
	 */
	public synchronized Set<AttackMeta> getAttacks() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(attacks));
	}

	private void addAttack(AttackMeta attackMeta) {
		if (attackMeta != null) {
			attacks.add(attackMeta);
		}
	}
}
