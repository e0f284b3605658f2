package org.pelveto.core.logging;

/// The platform's logger, handed in by the caller.
public interface LogAdapter {
    void error(String message, Throwable error);
}
