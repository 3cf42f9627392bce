/*
 * Builds an XPath predicate as a tree: a leaf holds a node, a comparison operator and a value,
 * while a compound node holds AND or OR with child expressions. getXpath walks the tree depth
 * first and writes into one shared StringBuilder. Compound nodes wrap their children in
 * parentheses, and leaves pass to Operator.evaluate for the operator text and value quoting. The
 * static factories build the tree; for example, and(eq("a","1"), or(eq("b","2"), eq("c","3")))
 * renders as ( a = '1' and ( b = '2' or c = '3' ) ).
 */
package se.mivinia.common.nso.query;

import java.util.Arrays;

/**
 * For constructing xpath expressions using a class hierarchy.
 *
 * <p/>
 * Typical structure of a compound expression:<br/>
 * Expression( Operator, Expression ( Operator, Expression/String..), Expression (Operator, Expression/String)...)
 * <p/>
 * See FluentExpression for a chaining alternative.
 */
public class Expression {
    /**
     * node and value are set only by the leaf constructor, and expressions only by the compound
     * one; toString tells the two apart by whether expressions is null.
     */
    private String node;
    private Operator operator;
    private String value;
    private Expression[] expressions;

    public Expression(String node, Operator operator, String value) {
        this.node = node;
        this.operator = operator;
        this.value = value;
    }

    public Expression(Operator operator, Expression... expressions) {
        this.operator = operator;
        this.expressions = expressions;
    }

    /**
     * Appends rather than returns, so nested children write into the caller's buffer in document
     * order without building intermediate strings.
     */
    public void getXpath(StringBuilder buff) {
        switch (operator) {
            case AND:
                buff.append("( ");

                // The connector goes before every child except the first, so n children get n-1
                // connectors; an empty array leaves only the two parentheses.
                for (int i = 0; i < expressions.length; i++) {
                    if (i != 0) {
                        buff.append(" and ");
                    }
                    expressions[i].getXpath(buff);
                }
                buff.append(" )");
                break;
            case OR:
                buff.append("( ");
                for (int i = 0; i < expressions.length; i++) {
                    if (i != 0) {
                        buff.append(" or ");
                    }
                    expressions[i].getXpath(buff);
                }
                buff.append(" )");
                break;
            // Leaf case: the comparison and function operators render themselves from node and
            // value.
            default:
                operator.evaluate(buff, node, value);
                break;
        }

    }

    // Fluent API

    public static Expression eq(String leaf, String value) {
        return new Expression(leaf, Operator.EQUALS, value);
    }

    public static Expression neq(String leaf, String value) {
        return new Expression(leaf, Operator.NOT_EQUALS, value);
    }

    public static Expression gt(String leaf, String value) {
        return new Expression(leaf, Operator.GREATER_THAN, value);
    }

    public static Expression lt(String leaf, String value) {
        return new Expression(leaf, Operator.LESS_THAN, value);
    }

    public static Expression gte(String leaf, String value) {
        return new Expression(leaf, Operator.GREATER_THAN_EQUALS, value);
    }

    public static Expression lte(String leaf, String value) {
        return new Expression(leaf, Operator.LESS_THAN_EQUALS, value);
    }

    public static Expression and(Expression... expressions) {
        return new Expression(Operator.AND, expressions);

    }

    public static Expression or(Expression... expressions) {
        return new Expression(Operator.OR, expressions);
    }

    public static Expression contains(String leaf, String value) {
        return new Expression(leaf, Operator.CONTAINS, value);
    }

    public static Expression startsWith(String leaf, String value) {
        return new Expression(leaf, Operator.STARTS_WITH, value);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Expression{");
        if (expressions != null) {
            sb.append("operator=").append(operator);
            sb.append(", expressions=").append(Arrays.toString(expressions));
            sb.append('}');
        } else {
            sb.append("node='").append(node).append('\'');
            sb.append(", operator=").append(operator);
            sb.append(", value='").append(value).append('\'');
            sb.append('}');
        }
        return sb.toString();
    }
}
