package com.netease.nimlib.service;

/**
 * Stand-in for the host messaging SDK's service base: each call's result is replied through the
 * service's transaction, where the host reads it.
 */
public abstract class BaseService {

    private final Transaction transaction = new Transaction();

    public Transaction getTransaction() {
        return transaction;
    }

    public static final class Transaction {

        private Object result;
        private Object replied;

        public Transaction setResult(Object result) {
            this.result = result;
            return this;
        }

        public void reply() {
            replied = result;
        }

        public Object getReplied() {
            return replied;
        }
    }
}
