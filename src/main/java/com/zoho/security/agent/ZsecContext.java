/*
 * Contract for storing, reading and ending the current Transaction, implemented by
 * ZSecThreadLocalContext.
 */
package com.zoho.security.agent;

public interface ZsecContext {
    void init();
    void set(Transaction transaction);
    Transaction get();
    void clear();
    void remove();
}
