/*
 * What a guarded regex match does when it runs past its time or iteration limit. ERROR, the
 * default, fails the match with an exception rather than letting it run on.
 */
package com.zoho.security.api.wrapper;

public enum RegexPatternMatcherMode {
	ERROR
}
