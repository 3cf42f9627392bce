/*
 * Builds an XPath query over NSO data and runs it through Maapi, returning one map per result row.
 * The builder methods (nodeSet, from, where, contains, select, setSortOrder) fill in the xpath,
 * context, expression, selection and sort fields. Each run variant opens or reuses a MaapiChannel
 * and ends in run(Maapi, int). That method appends the expression as a bracketed predicate, then
 * calls queryStart and hands the result to MaapiChannel.extractRows. Setting an expression
 * replaces any earlier one, and nodeSet and from each overwrite both xpath and context, so the
 * last call wins.
 */
package se.mivinia.common.nso.query;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfObject;
import com.tailf.dp.DpTrans;
import com.tailf.maapi.Maapi;
import com.tailf.maapi.QueryResult;
import com.tailf.maapi.ResultTypeKeyPathValue;
import com.tailf.navu.NavuContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import se.mivinia.common.nso.NcsUtil;
import se.mivinia.common.nso.channel.MaapiChannel;

public class Query {
	
	private static final Logger logger = Logger.getLogger(Query.class);

    private String xpath = "";		// where clause
    private String context = "/";	// from clause
    private Expression expression = null;	// and, eq, neq, etc...
    /**
     * Passed unchanged to queryStart together with batchPageIndex on every run.
     */
    private int batchSize = 100;
    private int batchPageIndex = 0;
    private boolean ascending = true;
    private List<String> selection = new ArrayList<String>(); 	// select
    private List<String> sortOrder = new ArrayList<String>();	// order

    public Query() {
    }

    public Query(int batchSize, int batchPageIndex) {
        this.batchSize = batchSize;
        this.batchPageIndex = batchPageIndex;
        
    }

    public Query(String xpath, List<String> selection) {
        this.xpath = xpath;
        // The caller's list is kept by reference, so later select calls add to that same list.
        this.selection = selection;
    }

    /**
     * Replaces any earlier expression instead of combining with it.
     */
    public Query where(Expression expression) {
        this.expression = expression;
        return this;
    }
    
    /**
     * All given expressions are wrapped in one AND expression, which replaces any earlier one.
     */
    public Query where(Expression... expressions) {
        // Use an AND by default
        where(Operator.AND, expressions);
    	return this;
    }
    
    public Query where(Operator operator, Expression... expressions) {
        expression = new Expression(operator, expressions);
    	return this;
    }
    
    public Query nodeSet(String path) {
    	// Any '{' marks the path as a keypath and sends it through NcsUtil.keypathToXpath before
    	// it is stored.
    	if ( path.indexOf('{') != -1 ) {
    		// input is keypath
        	path = NcsUtil.keypathToXpath(path);
    	}
    	this.xpath=path;
    	// The context is reset to the root, so the stored path is evaluated from "/".
    	this.context="/";
        return this;
    }

    
    public Query select(String... selectStatements) {
        // Appends, so repeated calls build up the selection.
        selection.addAll(Arrays.asList(selectStatements));
        return this;
    }
    
    /**
     * Splits at the last '/': "/ncs:devices/ncs:device" gives context "/ncs:devices" and xpath
     * "ncs:device". An empty string or a path with no '/' throws StringIndexOutOfBoundsException.
     */
    public Query from(String listNode) {
    	if ( listNode.charAt(listNode.length()-1) == '}') {
    		throw new IllegalArgumentException("From can not end in an instance, it must point to a list. Use nodeSet or contextNode instead.");
    	}
    	this.context = getParentPath(listNode);
    	this.xpath = getListItem(listNode);
    	return this;
    }

    public Query contains(String searchTerm, String... leafs) {
        Expression[] exps = new Expression[leafs.length];
        int i = 0;
        for (String leaf : leafs) {
        	exps[i] = Expression.contains(leaf, searchTerm);
        	i++;
        }
        // Matches a row when any one leaf contains the term, and replaces any earlier expression.
        expression = new Expression(Operator.OR, exps);
        return this;
    }

    

    public void setAscending() {
        this.ascending = true;
    }

    public void setDescending() {
        this.ascending = false;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setSortOrder(String... leafs) {
        // Replaces rather than appends the sort leafs.
        sortOrder.clear();
        sortOrder.addAll(Arrays.asList(leafs));
    }
 
    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getBatchPageIndex() {
        return batchPageIndex;
    }

    public void setBatchPageIndex(int batchPageIndex) {
        this.batchPageIndex = batchPageIndex;
    }

	/**
	 * The channel is closed by try-with-resources. Any exception, including one from close, is
	 * logged and turned into an empty list, the same result as a query with no matches.
	 */
	public List<Map<String, ConfObject>> run() {

		try {
			try(MaapiChannel channel=new MaapiChannel()){
				return run(channel);
			}
		} catch (Exception x) {
			logger.error("Unknown error when running query", x);
			return Collections.emptyList();
		}
		
	}
    
	public List<Map<String, ConfObject>> run(MaapiChannel channel) throws IOException, ConfException {
		return run(channel.getMaapi(), channel.getTransactionId());
	}

	/**
	 * Declares checked exceptions but catches every exception itself, logging it and returning an
	 * empty list.
	 */
	public List<Map<String, ConfObject>> run(DpTrans trans) throws IOException, ConfException {
		try(MaapiChannel channel=new MaapiChannel(trans)) {
			return run(channel);
		} catch (Exception x) {
			logger.error("Unable to execute query",x);
			return Collections.emptyList();
		}
	}
	
	public List<Map<String, ConfObject>> run(NavuContext context) throws IOException, ConfException {
		try(MaapiChannel channel=new MaapiChannel(context)) {
			return run(channel);
		} catch (Exception x) {
			logger.error("Unable to execute query",x);
			return Collections.emptyList();
		}
	}
	
	public List<Map<String, ConfObject>> run(Maapi maapi, int th) throws IOException, ConfException {
		// With xpath "al:alarm" and an expression, the query becomes "al:alarm[ " plus the
		// expression's XPath plus " ]". Without an expression, xpath is used as is.
		String queryXpath = xpath;
		if ( expression != null ) {
	        StringBuilder buff = new StringBuilder(queryXpath);
	        buff.append("[ ");
	        expression.getXpath(buff);
	        buff.append(" ]");
	        queryXpath = buff.toString();
		}
        debugOut(queryXpath);
        // context is the context node that the relative xpath is evaluated against, and th is the
        // transaction handle.
        QueryResult<ResultTypeKeyPathValue> queryResult = maapi.queryStart(th, queryXpath, context,
                batchSize, batchPageIndex, selection, sortOrder, ascending, ResultTypeKeyPathValue.class);
        // The same selection list sent to queryStart is given to extractRows for building the
        // rows.
        return MaapiChannel.extractRows(selection, queryResult);
	}
	
    private String getListItem(String keypath) {
    	// Returns the text after the last '/', or the whole string when there is none.
    	return keypath.substring(keypath.lastIndexOf('/')+1, keypath.length());
    }

    private String getParentPath(String keypath) {
    	return keypath.substring(0, keypath.lastIndexOf('/'));
    }

    
    /**
     * Leaves out sortOrder and ascending.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Query{");
        sb.append("xpath='").append(xpath).append('\'');
        sb.append(", context='").append(context).append('\'');
        sb.append(", selection=").append(selection);
        sb.append(", expression=").append(expression);
        sb.append(", batchSize=").append(batchSize);
        sb.append(", batchPageIndex=").append(batchPageIndex);
        sb.append('}');
        return sb.toString();
    }
    
    
    /**
     * Only builds sample queries and logs their XPath through debugOut; nothing is sent to Maapi.
     */
    public static void main(String[] args) {

        
    	Query query = new Query();
        query.from("/ncs:devices/ncs:device")
        	.select("name","address","state/admin-state").debugOut(null);
    	
        query = new Query();
        query.nodeSet("/ncs:devices/ncs:device/ncs:config/esc:SDN/esc:AnalogInputPort")
    	.select( "name", "address", "state/admin-state").debugOut(null);
        
        query = new Query();
        query.from("/al:alarms/al:alarm-list-container/al:alarm")
        	.where(Expression.and(Expression.eq("managed-device", "aName"),Expression.eq("is-cleared", "false")))
        	.select("name");
        query.debugOut(null);        
        
       	query = new Query();
        query.from("/ncs:services/skywan{\"skywan\"}/idu")
        	.select("name");
        query.where(Expression.neq("capabilities/dvb", "true"));
        query.debugOut(null);        
        
        query = new Query();
        query.nodeSet("/ncs:services/vrf[id=1]/device").select("name");
        query.contains("1", "name", "tdma-ip-address", "loopback-ip-address", "dvb-ip-address");
        query.debugOut(null);
        
        query = new Query();
        query.from("/ncs:devices/device"); 
        // A selection entry may be an absolute path using current() to look up data outside the
        // queried list.
        query.select("name", "connect-timeout", "address", "port", "/services/skywan[name=\"skywan\"]/idu[name=current()]/state");
        query.debugOut(null);	
        
    }
    
    private void debugOut(String queryXpath) {
    	// A null argument makes the predicate be rebuilt the same way run does, so a query can be
    	// logged without being run.
    	if ( queryXpath == null ) {
	    	if ( expression != null ) {
				StringBuilder buff= new StringBuilder(xpath);
	            buff.append("[ ");
	            expression.getXpath(buff);
	            buff.append(" ]");
	            queryXpath = buff.toString();
	    	} else {
	    		queryXpath = xpath;
	    	}
    	}
	       	// Nothing is written unless debug logging is enabled for this logger.
	       	if ( logger.isDebugEnabled() ) {
	       		logger.debug("xpath: "+queryXpath+", context: "+context+", select: "+ selection+", batchSize: "+batchSize+", batchPageIndex: "+batchPageIndex+", sortOrder: "+sortOrder+", ascending: "+ascending);
	       	}
    	}

}
