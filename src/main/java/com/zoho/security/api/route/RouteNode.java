/*
 * Builds a tree in which each level stands for one path segment. A node keeps literal children in
 * a map and parameter children in a list, both created on first use, plus at most one catch-all
 * child. Registration walks or grows the tree with the getOrCreate methods and setCatchAllChild,
 * then stores the route's value at the last node with setValue, which refuses a second value. The
 * find and get accessors return null for a kind of child that was never added.
 */
package com.zoho.security.api.route;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node in the prefix tree of routes. Literal children are matched by exact segment string, variable
 * children by a {@link PathParam}. The value is set only for a node where a route terminates.
 */
class RouteNode<T> {
	
	private Map<String, RouteNode<T>> literalChildren;
	
	private List<RouteNode<T>> paramChildren;
	
	private RouteNode<T> catchAllChild;
	
	/**
	 * The {@code PathParam} this node corresponds to, or {@code null} if it corresponds to a literal node or the root
	 * node.
	 */
	private final PathParam pathParam;
	
	private T value;

	RouteNode() {
		this(null);
	}
	
	RouteNode(PathParam pathParam) {
		this.pathParam = pathParam;
	}
	
	RouteNode<T> getOrCreateLiteralChild(String segment) {
		if (literalChildren == null) {
			literalChildren = new HashMap<>();
		}
		// Literal children carry no PathParam, and the same segment string always returns the same
		// child, so routes sharing a prefix share nodes.
		return literalChildren.computeIfAbsent(segment, k -> new RouteNode<>());
	}
	
	RouteNode<T> getOrCreateParamChild(PathParam pathParam) {
		if (paramChildren == null) {
			paramChildren = new ArrayList<>();
		}
		// Compares by reference, not equals, so two PathParam objects with the same name and
		// pattern still create separate branches.
		for (RouteNode<T> existing : paramChildren) {
			if (existing.getPathParam() == pathParam) {
				return existing;
			}
		}
		// the declared characteristics must be the same instance in memory
		RouteNode<T> child = new RouteNode<>(pathParam);
		paramChildren.add(child);
		return child;
	}
	
	RouteNode<T> setCatchAllChild(PathParam pathParam) throws ConfigValidationException {
		// A node allows only one catch-all child, and a second one is rejected even with the same
		// PathParam, unlike param children, which are reused.
		if (catchAllChild != null) {
			throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, "catch-all", pathParam.getName(), "Catch-all child already existing in this node");
		}
		catchAllChild = new RouteNode<>(pathParam);
		return catchAllChild;
	}
	
	void setValue(T routeValue) throws ConfigValidationException {
		// Null is the empty marker, so setting a null value is accepted and leaves the node
		// without a route.
		if (value != null) {
			throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, null, routeValue, "Route already registered at this node");
		}
		this.value = routeValue;
	}
	
	T getValue() {
		return value;
	}
	
	PathParam getPathParam() {
		return pathParam;
	}
	
	boolean hasValue() {
		return value != null;
	}
	
	RouteNode<T> findLiteralChild(String segment) {
		return literalChildren != null ? literalChildren.get(segment) : null;
	}
	
	Map<String, RouteNode<T>> getLiteralChildren() {
		return literalChildren;
	}
	
	List<RouteNode<T>> getParamChildren() {
		return paramChildren;
	}
	
	RouteNode<T> getCatchAllChild() {
		return catchAllChild;
	}

}
