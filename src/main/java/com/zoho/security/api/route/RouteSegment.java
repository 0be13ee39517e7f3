/*
 * Describes one segment of a route as either a literal string or a PathParam. Instances come only
 * from the two factory methods, so at most one of the two fields is set.
 */
package com.zoho.security.api.route;

/**
 * A segment of a route path is either a literal fixed value like {@code users}, or a dynamic path-param like
 * {@code {id}}.
 */
public class RouteSegment {
	
	private final String literalValue;
	
	private final PathParam pathParam;
	
	private RouteSegment(String literalValue, PathParam pathParam) {
		this.literalValue = literalValue;
		this.pathParam = pathParam;
	}
	
	static RouteSegment literal(String value) {
		return new RouteSegment(value, null);
	}
	
	static RouteSegment pathParam(PathParam pathParam) {
		return new RouteSegment(null, pathParam);
	}
	
	String getLiteralValue() {
		return literalValue;
	}
	
	public PathParam getPathParam() {
		return pathParam;
	}
	
	boolean isLiteral() {
		// Any segment without a PathParam counts as literal, including one made with
		// literal(null).
		return pathParam == null;
	}
	
	boolean isCatchAll() {
		return pathParam != null && pathParam.isCatchAll();
	}
}
