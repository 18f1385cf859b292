/*
 * Pairs an index state with a session string; each State carries a validity flag, true for READING
 * and COMMITTED and false for WRITING.
 */
package com.talrotro.agent.datastore.index.models;

public class IndexMetaInfo {
    private final State state;
    private final String session;

    public enum State {
        READING(true),
        COMMITTED(true),
        WRITING(false);

        /**
         * Set once per constant through the enum constructor argument.
         */
        private final boolean valid;

        State(boolean valid) {
            this.valid = valid;
        }

        public boolean isValid() {
            return valid;
        }
    }

    public IndexMetaInfo(State state, String session) {
        this.state = state;
        this.session = session;
    }

    public State getState() {
        return state;
    }

    public String getSession() {
        return session;
    }
}
