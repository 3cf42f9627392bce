/*
 * Renders the leaf operators of an Expression tree into XPath text, with the same value quoting as
 * FluentOperator. Expression.getXpath writes AND and OR itself and calls evaluate for leaf nodes.
 */
package se.mivinia.common.nso.query;

public enum Operator {
    EQUALS("="),
    NOT_EQUALS("!="),
    LESS_THAN("<"),
    GREATER_THAN(">"),
    LESS_THAN_EQUALS("<="),
    GREATER_THAN_EQUALS(">="),
    CONTAINS("contains"),
    STARTS_WITH("starts-with"),
    AND("and"),
    OR("or");

    private String operator;

    Operator(String operator) {
        this.operator = operator;
    }

    /**
     * Comparisons give node, operator, then the quoted value; for example, EQUALS with node a and
     * value 1 gives a = '1'. CONTAINS and STARTS_WITH give the function-call form.
     */
    public void evaluate(StringBuilder buff, String node, String value) {
        switch (this) {
            case CONTAINS:
            case STARTS_WITH:
                buff.append(operator).append("( ").append(node).append(", ").append(literal(value)).append(")");
                break;
            default:
                buff.append(node).append(" ").append(operator).append(" ").append(literal(value));
        }
    }

    /**
     * Same quoting rules as FluentOperator.literal: single quotes first, then double quotes,
     * otherwise a concat() that isolates each single quote.
     */
    private static String literal(String value) {
        String text = String.valueOf(value);
        if (text.indexOf('\'') == -1) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') == -1) {
            return "\"" + text + "\"";
        }
        StringBuilder sb = new StringBuilder("concat(");
        int start = 0;
        int idx;
        while ((idx = text.indexOf('\'', start)) != -1) {
            if (idx > start) {
                sb.append('\'').append(text, start, idx).append("', ");
            }
            sb.append("\"'\", ");
            start = idx + 1;
        }
        sb.append('\'').append(text.substring(start)).append("')");
        return sb.toString();
    }
}
