/*
 * Implements ZsecContext with a stack of transactions kept in a ThreadLocal, the top being the
 * current one. set creates the stack lazily and pushes, and get peeks without removing. clear pops
 * and completes one entry, and remove discards the whole stack.
 */
package com.zoho.security.agent;

import com.zoho.security.devalarm.ZSecDevAlarm;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZSecThreadLocalContext implements ZsecContext {
    private static final Logger LOGGER = Logger.getLogger(ZSecThreadLocalContext.class.getName());

    static final ThreadLocal<Deque<Transaction>> STACK = new ThreadLocal<>();

    @Override
    public void init() {
        STACK.set(new ArrayDeque<>());
    }

    @Override
    public void set(Transaction t) {
        if(STACK.get() ==  null) {
            STACK.set(new ArrayDeque<>());
        }
        STACK.get().push(t);
    }

    @Override
    public Transaction get() {
        Deque<Transaction> stack = STACK.get();
        return stack != null ? stack.peek() : null;
    }

    @Override
    public void clear() {
        Deque<Transaction> stack = STACK.get();
        if (stack == null) {
            return;
        }
        // Only the popped top is completed. When it was the last entry, the ThreadLocal itself is
        // removed, so get then returns null.
        Transaction t = stack.poll();
        if (t != null) {
            t.onComplete();
        }
        if (stack.isEmpty()) {
            STACK.remove();
        }
    }

    @Override
    public void remove() {
        Deque<Transaction> stack = STACK.get();
        // Entries still present here were never cleared, so they are logged as leaks and discarded
        // without onComplete.
        if (stack != null && !stack.isEmpty()) {
            LOGGER.log(Level.SEVERE,
                    ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.THREAD_LOCAL_LEAK,
                            "Thread-local context stack not empty on remove(). Stack size: {0}"),
                    stack.size());
            int index = 0;
            for (Transaction t : stack) {
                String detail = t instanceof ZSecTransaction ? ((ZSecTransaction) t).getDebugInfo() : String.valueOf(t);
                LOGGER.log(Level.SEVERE, "  Leaked transaction [{0}] : {1}", new Object[]{index++, detail});
            }
        }
        STACK.remove();
    }

}
