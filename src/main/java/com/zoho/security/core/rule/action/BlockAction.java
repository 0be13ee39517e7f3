/*
 * The action that refuses a request whose rule matched.
 */
package com.zoho.security.core.rule.action;

public class BlockAction extends Action {

    public BlockAction() {
        super(ACTION_TYPE.BLOCK);
    }
}
