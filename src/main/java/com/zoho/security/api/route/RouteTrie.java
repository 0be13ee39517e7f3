/*
 * Stores values under parsed routes in a tree of RouteNode children, one level per segment, and
 * finds them again in two ways. register descends from the shared root, creating literal, param or
 * catch-all children as needed, and puts the value on the final node. findExisting matches by
 * shape only and throws when the matched route uses different PathParam objects. register checks
 * nothing itself, so conflict detection relies on calling findExisting first. lookup splits a
 * concrete request path and walks the tree with backtracking, evaluating each param's condition on
 * the segment text.
 */
package com.zoho.security.api.route;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.Value;
import com.zoho.security.rule.condition.error.ConditionEvaluationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Trie of route segments with literal priority and conflict detection at
 * registration time.
 *
 * <p>Walk priority (per segment, highest first): literal child → param children
 * → catch-all child (which must match all remaining segments). If a branch fails
 * deeper down, the next candidate at the same level is tried.
 *
 * <p>Catch-all segments must be last in the route (enforced at parse time).
 *
 * <p>Conflict rule: two routes with the same per-segment shape (both literal with the
 * same value, or both param slots) that reach the same leaf must use the same
 * {@link PathParam} declaration at every param slot; otherwise a path conflict is reported.
 */
public class RouteTrie<T> {

    /**
     * The root carries no segment itself, so the first segment of a route (the empty literal for a
     * path starting with '/') is one of its children.
     */
    private final RouteNode<T> root = new RouteNode<>();

    public void register(List<RouteSegment> segments, T value) throws ConfigValidationException {
        int segmentCount = segments.size();
        RouteNode<T> current = root;
        // Each segment moves one level deeper, so routes that share a prefix reuse the same nodes.
        for (int i = 0; i < segmentCount; i++) {
            RouteSegment segment = segments.get(i);
            if (segment.isLiteral()) {
                current = current.getOrCreateLiteralChild(segment.getLiteralValue());
            } else if (segment.isCatchAll()) {
                current = current.setCatchAllChild(segment.getPathParam());
            } else {
                current = current.getOrCreateParamChild(segment.getPathParam());
            }
        }
        current.setValue(value);
    }

    /**
     * Finds the value of an already-registered route with the same shape as {@code segments},
     * or {@code null} if there is none. Literals are matched by value and param slots match any
     * param or catch-all child; if the found route declares a different {@link PathParam} at a
     * param slot, a path conflict is thrown.
     */
    public T findExisting(List<RouteSegment> segments) throws ConfigValidationException {
        // One node is added per matched segment and popped on failure, so path stays aligned by
        // index with segments; firstParamMismatch and rebuildExisting depend on this.
        List<RouteNode<T>> path = new ArrayList<>(segments.size());
        RouteNode<T> leaf = findLeafByShape(root, segments, 0, path);
        if (leaf == null) {
            return null; // unclaimed shape → no conflict
        }
        int mismatch = firstParamMismatch(path, segments);
        if (mismatch >= 0) {
            throw pathConflict(path, segments, mismatch);
        }
        return leaf.getValue();
    }

    /**
     * Depth-first search for the first node holding a value that matches the shape of
     * {@code segments}, recording the visited nodes in {@code path}. Returns the leaf, or
     * {@code null} if no registered route has this shape.
     */
    private RouteNode<T> findLeafByShape(RouteNode<T> node, List<RouteSegment> segments, int index,
                                         List<RouteNode<T>> path) {
        // Only a node that carries a value counts, so registering "/a/b" alone does not make "/a"
        // an existing route.
        if (index == segments.size()) {
            return node.hasValue() ? node : null; // terminal + accepting → this path matches
        }

        RouteSegment segment = segments.get(index);
        if (segment.isLiteral()) {
            // literal shape slot → descend only the equal literal
            RouteNode<T> child = node.findLiteralChild(segment.getLiteralValue());
            if (child != null) {
                path.add(child);
                RouteNode<T> leaf = findLeafByShape(child, segments, index + 1, path);
                if (leaf != null) {
                    return leaf;
                } else {
                    // Popping the failed node keeps path aligned with the segment index before the
                    // next candidate is tried.
                    path.remove(path.size() - 1); // remove failed node if no match
                }
            }
            // A literal slot never tries param or catch-all children, so "/users/me" and
            // "/users/{id}" are different shapes.
            return null;
        } else {
            // param shape slot → matches any param child regardless of name; first accepting leaf wins.
        	List<RouteNode<T>> paramChildren = node.getParamChildren();
            if (paramChildren != null) {
	            // Param names are ignored here, so "/users/{id}" and "/users/{uid}" share a shape;
	            // firstParamMismatch then decides whether they clash.
	            for (RouteNode<T> paramChild: paramChildren) {
	                path.add(paramChild);
	                RouteNode<T> leaf = findLeafByShape(paramChild, segments, index + 1, path);
	                if (leaf != null) {
	                    return leaf;
	                } else {
	                    path.remove(path.size() - 1); // remove failed node if no match
	                }
	            }
            }
        }

        // a param shape slot may also match the catch-all child
        RouteNode<T> catchAll = node.getCatchAllChild();
        // The catch-all is tried only for param slots and only after every param child, so a plain
        // param in the query can match a registered catch-all route of the same length.
        if (catchAll != null) {
            path.add(catchAll);
            RouteNode<T> leaf = findLeafByShape(catchAll, segments, index + 1, path);
            if (leaf != null) {
                return leaf;
            } else {
                path.remove(path.size() - 1); // remove failed node if no match
            }
        }
        return null; // nothing (param / catch-all) accepted this subtree
    }

    /**
     * Index of the first param slot where the registered route's {@link PathParam} is not the
     * same instance as the query's, or -1 when every param matches by identity.
     */
    private int firstParamMismatch(List<RouteNode<T>> path, List<RouteSegment> querySegments) {
        // Comparison is by reference, so two separately declared PathParams with equal name and
        // condition still mismatch. Example: "/users/{id}" registered with declaration A and
        // queried with declaration B returns 2, the index of {id} after "" and "users".
        for (int i = 0; i < querySegments.size(); i++) {
            if (!querySegments.get(i).isLiteral()
                    && path.get(i).getPathParam() != querySegments.get(i).getPathParam()) {
                return i;
            }
        }
        return -1;
    }

    /** Rebuilds the registered route: the query's literals with the registered route's path-params. */
    private List<RouteSegment> rebuildExisting(List<RouteNode<T>> path, List<RouteSegment> querySegments) {
        List<RouteSegment> existing = new ArrayList<>(querySegments.size());
        for (int i = 0; i < querySegments.size(); i++) {
            RouteSegment querySegment = querySegments.get(i);
            // Query literals can be reused because a shape match required them to equal the
            // registered ones.
            existing.add(querySegment.isLiteral()
                    ? querySegment
                    : RouteSegment.pathParam(path.get(i).getPathParam()));
        }
        return existing;
    }

    /**
     * Builds the same-shape conflict exception: the incoming ({@code querySegments}) and already-registered
     * ({@code path}) shapes match at every position but declare <em>different</em> parameters at
     * {@code mismatchIndex}. The message cites both shapes and the diverging parameter declarations.
     */
    private ConfigValidationException pathConflict(List<RouteNode<T>> path, List<RouteSegment> querySegments,
                                                   int mismatchIndex) {
        List<RouteSegment> existingRoute = rebuildExisting(path, querySegments);
        PathParam existing = existingRoute.get(mismatchIndex).getPathParam();
        PathParam incoming = querySegments.get(mismatchIndex).getPathParam();
        return new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                "path", RouteSegmentParser.toOriginalPath(querySegments),
                "Path conflict: '" + RouteSegmentParser.toOriginalPath(querySegments)
                        + "' has the same path shape as already-registered '"
                        + RouteSegmentParser.toOriginalPath(existingRoute)
                        + "', but the path-parameter at segment " + mismatchIndex
                        + " is a different declaration: incoming declares '" + incoming.getName()
                        + "' [" + incoming.getCondition()
                        + "] while the registered route declares '" + existing.getName()
                        + "' [" + existing.getCondition()
                        + "]. Routes that share a path parameter must reference a single <pathparam>"
                        + " declared once at a shared (urls/global) scope, not re-declared per route.");
    }

    /**
     * Walks the trie matching segments in order. Each segment tries (in order):
     * literal child (strict-equals) → param children (per-segment predicate) → catch-all
     * child (all remaining segments must satisfy its predicate). The first successful
     * continuation wins.
     *
     * @param path request path
     * @return mapped value at the terminal node, or null if no route matched
     */
    public T lookup(String path) throws ConditionEvaluationException {
        if (path == null || path.isEmpty()) {
            return null;
        }
        // Splitting the same way as parse keeps request segments aligned with registered ones, so
        // "/users/42" walks "", "users", "42".
        RouteNode<T> leaf = walk(root, RouteSegmentParser.splitPath(path), 0);
        return leaf != null ? leaf.getValue() : null;
    }

    private RouteNode<T> walk(RouteNode<T> node, List<String> segments, int index) throws ConditionEvaluationException {
        // Once all segments are consumed, the node must hold a value, and its catch-all child is
        // not tried. So "/files" misses "/files/{p+}", while "/files/" reaches the catch-all with
        // one empty segment for its condition to judge.
        if (index == segments.size()) {
            return node.hasValue() ? node : null;
        }
		
		String segment = segments.get(index);

        // 1. literal — strict equality
        RouteNode<T> lit = node.findLiteralChild(segment);
        // If the literal branch fails deeper down, control falls through to the params, so
        // "/users/me/x" can still reach "/users/{id}/x".
        if (lit != null) {
			RouteNode<T> result = walk(lit, segments, index + 1);
			if (result != null) {
				return result;
			}
        }

        // 2. param children are sibling-typed; each has its own predicate to evaluate
        if (node.getParamChildren() != null) {
	        // One Value serves all param siblings. They are tried in getParamChildren order, and
	        // the first whose condition holds and whose subtree matches wins. A
	        // ConditionEvaluationException from evaluate propagates out of lookup.
	        Value segmentValue = new Value(segment);
	        for (RouteNode<T> paramChild: node.getParamChildren()) {
	            if (!paramChild.getPathParam().getCondition().evaluate(segmentValue)) {
	            	continue;
	            }
	            RouteNode<T> result = walk(paramChild, segments, index + 1);
				if (result != null) {
					return result;
				}
	        }
        }
        // 3. catch-all consumes from `index` to the last segment; too many remaining
        //    segments fail before any predicate runs.
        RouteNode<T> catchAll = node.getCatchAllChild();
        if (catchAll != null) {
	        PathParam catchAllParam = catchAll.getPathParam();
	        // Example: "/files/a/b/c" reaches the catch-all under "files" at index 2, leaving 3
	        // segments; if getMaxSegment() is 2, the walk fails before any condition runs.
	        int remainingSegmentCount = segments.size() - index;
	        if (remainingSegmentCount > catchAllParam.getMaxSegment()) {
	        	return null;
	        }
	        boolean allMatch = true;
	        // Every remaining segment must satisfy the condition on its own. One failure rejects
	        // the catch-all, and because it is the last candidate this level returns null.
	        for (int i = index; i < segments.size(); i++) {
				if (!catchAllParam.getCondition().evaluate(new Value(segments.get(i)))) {
					allMatch = false;
					break;
				}
			}
			if (allMatch) {
				// The catch-all node is returned directly because it has consumed the rest of the
				// path; nothing below it is walked.
				return catchAll;
			}
        }

        return null;
    }

    public RouteNode<T> getRoot() {
        return root;
    }
}
