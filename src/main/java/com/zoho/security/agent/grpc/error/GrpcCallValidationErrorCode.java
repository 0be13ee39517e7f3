/*
 * Lists the failure kinds raised when a gRPC call is checked, each exposed through ErrorCode with
 * status 400 and its own constant name as both plain and localized message. Some entries also
 * carry an AttackMeta that classifies the failure, while the others leave it unset.
 */
package com.zoho.security.agent.grpc.error;

import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.util.error.ErrorCode;

public enum GrpcCallValidationErrorCode implements ErrorCode {
	
	REQUEST_MESSAGE_NULL(AttackMeta.VULNERABILITY_SCAN),
	FIELD_NOT_CONFIGURED(AttackMeta.VULNERABILITY_SCAN),
	ONEOF_FIELD_NOT_CONFIGURED(AttackMeta.VULNERABILITY_SCAN),
	ONEOF_MEMBER_NOT_CONFIGURED(AttackMeta.VULNERABILITY_SCAN),
	ONEOF_MIN_OCCURRENCES_FAILED(AttackMeta.VULNERABILITY_SCAN),
	TEMPLATE_UNRESOLVED,
	FIELD_NOT_IN_SCHEMA,
	FIELD_MIN_OCCURRENCES_FAILED(AttackMeta.VULNERABILITY_SCAN),
	FIELD_PRESENCE_NOT_DETECTABLE,
	FIELD_MAX_LENGTH_EXCEEDED(AttackMeta.VULNERABILITY_SCAN),
	FIELD_PATTERN_NOT_MATCHED(AttackMeta.VULNERABILITY_SCAN),
	FIELD_RANGE_NOT_MATCHED(AttackMeta.WEB_PARAMETER_TAMPERING),
	FIELD_INVALID_TYPE(AttackMeta.WEB_PARAMETER_TAMPERING),
	FIELD_NESTED_MESSAGE_EXPECTED(AttackMeta.WEB_PARAMETER_TAMPERING),
	FIELD_MAX_SIZE_EXCEEDED(AttackMeta.VULNERABILITY_SCAN),
	VALIDATION_FAILED,
	INVALID_FIELD_VALUE,
	FIELD_UNSUPPORTED_TYPE,
	RESOURCE_EXHAUST(AttackMeta.DOS),
	API_REQUEST_WRAPPER_ALREADY_SET,
	;
	
	private final int statusCode;
	private final String message;
	private final String localizedMessage;
	private AttackMeta attackMeta;

	/**
	 * Every entry gets status 400, and both message fields hold the constant's name, so
	 * FIELD_INVALID_TYPE reports the text FIELD_INVALID_TYPE.
	 */
	private GrpcCallValidationErrorCode() {
		this.statusCode = 400;
		localizedMessage = this.name();
		message = this.name();
	}
	
	private GrpcCallValidationErrorCode(final AttackMeta attackMeta) {
		// Chaining to the no-argument constructor keeps status and messages the same for both
		// kinds of entry, so only attackMeta differs.
		this();
		this.attackMeta = attackMeta;
	}
	
	/**
	 * Package-private, and null for entries declared without an AttackMeta, such as
	 * TEMPLATE_UNRESOLVED, so callers must handle null.
	 */
	AttackMeta getAttackMeta() {
		return attackMeta;
	}
	
	@Override
	public int getStatusCode() {
		return this.statusCode;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}
	
	@Override
	public String getLocalizedMessage() {
		return this.localizedMessage;
	}
}
