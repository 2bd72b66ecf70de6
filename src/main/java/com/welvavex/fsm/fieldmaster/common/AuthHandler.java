package com.welvavex.fsm.fieldmaster.common;

import java.util.HashMap;

/**
 * Receives the capability map that AuthorizationUtil obtains (capability name to granted).
 */
public interface AuthHandler {
    void handleAuth(HashMap<String, Boolean> capabilities);
}
