/*
 * Represents an XPath predicate as a singly linked chain of tokens rather than a tree. Each
 * builder method creates the next node, stores it as this node's successor and returns it, so
 * calls read left to right. toXpath walks the chain from the first node, lets
 * FluentOperator.evaluate render each token, and appends the closing ']' after the last one. A
 * chain is expected to start with a WHERE node, which emits '['; an APPEND node closes the current
 * bracket and adds a path step, after which where() opens a new one. For example,
 * where().eq("a","1").and().eq("b","2").append("/state").where().eq("s","major") renders [a = '1'
 * and b = '2']/state[s = 'major'].
 */
package se.mivinia.common.nso.query;

public class FluentExpression {
    private String node;
    private FluentOperator operator;
    private String value;
    /**
     * Successor in the chain. Null marks the last token, which makes toXpath write the closing
     * bracket. If two builder methods are called on the same node, only the later successor is
     * kept.
     */
    private FluentExpression expression;

    FluentExpression() {
        this.operator = FluentOperator.WHERE;
    }

    FluentExpression(String node, FluentOperator operator, String value) {
        this.node = node;
        this.operator = operator;
        this.value = value;
    }

    FluentExpression(FluentOperator operator) {
        this.operator = operator;
    }

    /**
     * Path step that closes the current predicate; the path goes in value and node stays null.
     */
    FluentExpression(String xpath) {
        this.operator = FluentOperator.APPEND;
        this.value = xpath;
    }

    public FluentExpression append(String xpath) {
        this.expression = new FluentExpression(xpath);
        return expression;
    }

    public FluentExpression and() {
        expression = new FluentExpression(FluentOperator.AND);
        return expression;
    }

    public FluentExpression or() {
        expression = new FluentExpression(FluentOperator.OR);
        return expression;
    }

    /**
     * Short aliases delegate to the long-named methods, so both spellings build the same node.
     */
    public FluentExpression eq(String node, String value) {
        return equals(node, value);
    }

    public FluentExpression equals(String node, String value) {
        expression = new FluentExpression(node, FluentOperator.EQUALS, value);
        return expression;
    }

    public FluentExpression neq(String node, String value) {
        return notEquals(node, value);
    }

    public FluentExpression notEquals(String node, String value) {
        expression = new FluentExpression(node, FluentOperator.NOT_EQUALS, value);
        return expression;
    }

    public FluentExpression gt(String node, String value) {
        return greaterThan(node, value);
    }

    public FluentExpression greaterThan(String node, String value) {
        expression = new FluentExpression(node, FluentOperator.GREATER_THAN, value);
        return expression;
    }

    public FluentExpression gte(String node, String value) {
        return greaterThanEquals(node, value);
    }

    public FluentExpression greaterThanEquals(String node, String value) {
        expression = new FluentExpression(node, FluentOperator.GREATER_THAN_EQUALS, value);
        return expression;
    }

    public FluentExpression lt(String node, String value) {
        return lessThan(node, value);
    }

    public FluentExpression lessThan(String node, String value) {
        expression = new FluentExpression(node, FluentOperator.LESS_THAN, value);
        return expression;
    }

    public FluentExpression lte(String node, String value) {
        return lessThanEquals(node, value);
    }

    public FluentExpression lessThanEquals(String node, String value) {
        expression = new FluentExpression(node, FluentOperator.LESS_THAN_EQUALS, value);
        return expression;
    }

    public FluentExpression contains(String node, String value) {
        this.expression = new FluentExpression(node, FluentOperator.CONTAINS, value);
        return expression;
    }

    public FluentExpression startsWith(String node, String value) {
        this.expression = new FluentExpression(node, FluentOperator.STARTS_WITH, value);
        return expression;
    }

    public FluentExpression where() {
        this.expression = new FluentExpression();
        return expression;
    }

    /**
     * Scope tokens only emit a parenthesis; keeping startScope and endScope calls balanced is left
     * to the caller.
     */
    public FluentExpression startScope() {
        expression = new FluentExpression(FluentOperator.SCOPE_START);
        return expression;
    }

    public FluentExpression endScope() {
        expression = new FluentExpression(FluentOperator.SCOPE_END);
        return expression;
    }

    /**
     * Recursion goes one call per token, so its depth equals the chain length.
     */
    public void toXpath(StringBuilder buff) {
        operator.evaluate(buff, node, value);
        if (expression != null) {
            expression.toXpath(buff);
        } else { // last statement
            buff.append(']');
        }

    }

    FluentOperator getOperator() {
        return operator;
    }

    /**
     * Nests the successor's toString inside this one, so the rest of the chain prints from any
     * node.
     */
    @Override
    public String toString() {
        return "{" +
                ((node == null) ? "" : "'" + node + "'") +
                ' ' + operator +
                ((value == null) ? "" : " '" + value + '\'') +
                ((expression == null) ? "" : " '" + expression + '\'') +
                '}';
    }
}
