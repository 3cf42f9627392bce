/*
 * Renders each token of a FluentExpression chain into XPath text. Each constant holds the symbol
 * or function name it writes out, and literal() quotes values so any string becomes a valid XPath
 * string literal.
 */
package se.mivinia.common.nso.query;

public enum FluentOperator {
    WHERE(""),
    EQUALS("="),
    NOT_EQUALS("!="),
    LESS_THAN("<"),
    GREATER_THAN(">"),
    LESS_THAN_EQUALS("<="),
    GREATER_THAN_EQUALS(">="),
    CONTAINS("contains"),
    STARTS_WITH("starts-with"),
    AND(" and "),
    OR(" or "),
    APPEND("append"),
    SCOPE_START(" ( "),
    SCOPE_END(" ) ");

    private String operator;

    FluentOperator(String operator) {
        this.operator = operator;
    }

    public void evaluate(StringBuilder buff, String node, String value) {
        switch (this) {
            case WHERE:
                buff.append("[");
                break;
            case APPEND:
                buff.append("]");
                // Adds the '/' separator when the path lacks one, so append("state") and
                // append("/state") both give ]/state.
                if (value.charAt(0) != '/')
                    buff.append('/');
                buff.append(value);
                break;
            // boolean/nested logical expressions
            case AND:
            case OR:
            case SCOPE_START:
            case SCOPE_END:
                buff.append(operator);
                break;
            // Function form, for example contains( name, '1').
            case CONTAINS:
            case STARTS_WITH:
                buff.append(operator).append("( ").append(node).append(", ").append(literal(value)).append(")");
                break;
            default:
                buff.append(node).append(" ").append(operator).append(" ").append(literal(value));
        }
    }

    /**
     * Chooses a quoting that the value cannot break: single quotes if it has no ', double quotes
     * if it has ' but no ", otherwise a concat() of pieces with each ' emitted as "'". For
     * example, a'b"c becomes concat('a', "'", 'b"c'). A null value becomes the text null.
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
