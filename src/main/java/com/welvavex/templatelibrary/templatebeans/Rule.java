/*
 * Pairs a field's evaluation check with its message; FormWidget falls back to its default when the
 * message is null or empty.
 */
package com.welvavex.templatelibrary.templatebeans;

/**
 * A rule of a field: {"evaluation":RuleAction,"errorMessage"}.
 */
public class Rule {

    private RuleAction evaluation;
    private String errorMessage;

    public RuleAction getEvaluation() {
        return evaluation;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
