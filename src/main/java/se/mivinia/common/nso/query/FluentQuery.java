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

/**
 * Fluent/Chaining API for querying MAAPI.
 * <p/>
 * Example:<br/>
 * {@code
 * FluentQuery query = new FluentQuery().from( "/ncs:devices/ncs:device" ).select("name");
 * query.where().neq("capability/uri", "http://tail-f.com/esc");
 * List<Map<String, ConfObject>> result = query.run();
 * }
 * <br/>
 * Will execute the below query:<br/>
 * {@code
 * /ncs:devices/ncs:device[capability/uri != 'http://tail-f.com/esc']
 * }
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class FluentQuery {

    // Builds an XPath from a node path plus an optional FluentExpression chain. It runs the query
    // through MAAPI with paging, selection and sorting.
    private static final Logger logger = Logger.getLogger(FluentQuery.class);

    private String xpath = "";
    // The context path for relative evaluation. from() sets it to the list's parent; nodeSet()
    // resets it to the root.
    private String context = "/";
    private FluentExpression expression = null;
    private int batchSize = 100;
    private int batchPageIndex = 0;
    private boolean ascending = true;
    private List<String> selection = new ArrayList<>();
    private List<String> sortOrder = new ArrayList<>();

    /**
     * Creates FluentQuery with default batchSize=100 and batchPageIndex=0
     */
    public FluentQuery() {
        // none
    }

    public FluentQuery(int batchSize, int batchPageIndex) {
        this.batchSize = batchSize;
        this.batchPageIndex = batchPageIndex;
    }

    /**
     * Constructor which allows setting xpath and selection
     *
     * @param xpath     string with nodeset
     * @param selection list of select statements.
     */
    public FluentQuery(String xpath, List<String> selection) {
        this.xpath = xpath;
        // The list is stored as given. select() adds to it, so it must be mutable.
        this.selection = selection;
    }

    /**
     * Start of expression
     *
     * @return FluentExpression
     */
    public FluentExpression where() {
        expression = new FluentExpression();
        return expression;
    }

    /**
     * Nodeset to query, a keypath with instance keys in braces is converted to xpath.
     *
     * @param path nodeset
     * @return FluentQuery
     */
    public FluentQuery nodeSet(String path) {
        // A keypath with instance keys in braces is converted to XPath.
        if (path.indexOf('{') != -1) {
            path = NcsUtil.keypathToXpath(path);
        }
        this.xpath = path;
        this.context = "/";
        return this;
    }

    /**
     * List of column names to return
     *
     * @param selectStatements
     * @return FluentQuery
     */
    public FluentQuery select(String... selectStatements) {
        selection.addAll(Arrays.asList(selectStatements));
        return this;
    }

    /**
     * Query will iterate this list and any predicate added will be evaluated on each instance
     *
     * @param listNode path to a list, must not end in an instance.
     * @return FluentQuery
     */
    public FluentQuery from(String listNode) {
        // Throws StringIndexOutOfBoundsException on an empty string. For
        // "/ncs:devices/ncs:device", context becomes "/ncs:devices" and xpath becomes
        // "ncs:device".
        if (listNode.charAt(listNode.length() - 1) == '}') {
            throw new IllegalArgumentException(
                    "From can not end in an instance, it must point to a list. Use nodeSet or contextNode instead.");
        }
        this.context = getParentPath(listNode);
        this.xpath = getListItem(listNode);
        return this;
    }

    /**
     * Replaces the expression with a filter matching instances where any of the given leafs contains the search term.
     *
     * @param searchTerm
     * @param leafs
     * @return FluentQuery
     */
    public FluentQuery contains(final String searchTerm, final String... leafs) {
        if (leafs.length > 0) {
            // Starts a new chain, dropping any earlier where() expression. With leafs a and b this
            // renders "[contains( a, 'x') or contains( b, 'x')]".
            FluentExpression exp = where();
            for (int i = 0; i < leafs.length; i++) {
                String leaf = leafs[ i ];
                if (i != 0) {
                    exp = exp.or();
                }
                exp = exp.contains(leaf, searchTerm);
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug("contains() leafs argument is empty.");
        }
        return this;
    }

    public void setAscending() {
        ascending = true;
    }

    public void setDescending() {
        ascending = false;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setSortOrder(String... leafs) {
        // Replaces the sort leaves rather than adding to them.
        this.sortOrder.clear();
        this.sortOrder.addAll(Arrays.asList(leafs));
    }

    public FluentExpression getFluentExpression() {
        return expression;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Maximum number of results returned from run.
     *
     * @param batchSize
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getBatchPageIndex() {
        return batchPageIndex;
    }

    /**
     * Page index passed to the query when using run.
     *
     * @param batchPageIndex
     */
    public void setBatchPageIndex(int batchPageIndex) {
        this.batchPageIndex = batchPageIndex;
    }

    /**
     * Runs query on a separate MaapiChannel and returns values
     *
     * @return List<Map < String, ConfObject>>
     */
    public List<Map<String, ConfObject>> run() {
        // Opens and closes its own channel. Any failure is logged and gives an empty list, so
        // callers cannot tell an error from no rows.
        try (MaapiChannel channel = new MaapiChannel()) {
            return run(channel);
        } catch (Exception x) {
            logger.error("Unknown error when running query", x);
            return Collections.emptyList();
        }
    }

    /**
     * Runs query on existing MaapiChannel and returns rows as a list of maps with ConfObjects.
     *
     * @param channel
     * @return List<Map < String, ConfObject>>
     * @throws IOException
     * @throws ConfException
     */
    public List<Map<String, ConfObject>> run(final MaapiChannel channel) throws IOException, ConfException {
        return run(channel.getMaapi(), channel.getTransactionId());
    }

    // Despite the throws clause, errors are caught here and an empty list is returned.
    public List<Map<String, ConfObject>> run(final DpTrans trans) throws IOException, ConfException {
        try (MaapiChannel channel = new MaapiChannel(trans)) {
            return run(channel);
        } catch (Exception x) {
            logger.error("Unable to execute query", x);
            return Collections.emptyList();
        }
    }

    public List<Map<String, ConfObject>> run(final NavuContext context) throws IOException, ConfException {
        try (MaapiChannel channel = new MaapiChannel(context)) {
            return run(channel);
        } catch (Exception x) {
            logger.error("Unable to execute query", x);
            return Collections.emptyList();
        }
    }

    public List<Map<String, ConfObject>> run(final Maapi maapi, final int th) throws IOException, ConfException {
        // The expression is rendered fresh on each run, so changes to the chain after where() are
        // picked up.
        String queryXpath = xpath;
        if (expression != null) {
            StringBuilder buff = new StringBuilder(xpath);
            expression.toXpath(buff);
            queryXpath = buff.toString();
        }
        debugOut(queryXpath);

        // Rows come back as selection values per match. batchSize caps the row count, and
        // batchPageIndex is passed through as the query's start position.
        QueryResult<ResultTypeKeyPathValue> queryResult =
            maapi.queryStart(th, // transaction handle
                    queryXpath, context, // contextPath
                    batchSize, batchPageIndex, selection, sortOrder, ascending, ResultTypeKeyPathValue.class);

        // Row maps are keyed by the selection strings.
        return MaapiChannel.extractRows(selection, queryResult);

    }

    private String getListItem(final String keypath) {
        // Everything after the last '/'. A path with no '/' is returned whole.
        return keypath.substring(keypath.lastIndexOf('/') + 1, keypath.length());
    }

    private String getParentPath(final String keypath) {
        // Everything before the last '/'. A path with no '/' throws
        // StringIndexOutOfBoundsException, because lastIndexOf returns -1.
        return keypath.substring(0, keypath.lastIndexOf('/'));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Query{");
        sb.append("xpath='").append(xpath).append('\'');
        sb.append(", context='").append(context).append('\'');
        sb.append(", selection=").append(this.selection);
        sb.append(", expression=").append(this.expression);
        sb.append(", batchSize=").append(batchSize);
        sb.append(", batchPageIndex=").append(batchPageIndex);
        sb.append('}');
        return sb.toString();
    }

    // Builds sample queries and only logs them at debug level; nothing is run against MAAPI.
    public static void main(String[] args) {
        FluentQuery query = new FluentQuery();

        query.from("/ncs:devices/ncs:device")
                .select("name", "address", "state/admin-state")
                .debugOut(null);

        query = new FluentQuery();
        query.nodeSet("/ncs:devices/ncs:device/ncs:config/esc:SDN/esc:AnalogInputPort")
                .select("name", "address", "state/admin-state")
                .debugOut(null);

        query = new FluentQuery();
        query.from("/ncs:devices/ncs:device")
                .select("name", "count(./capability/uri)")
                .debugOut(null);

        query = new FluentQuery();
        query.from("/al:alarms/al:alarm-list-container/al:alarm")
                .select("name")
                .where()
                .eq("managed-device", "aName")
                .and()
                .eq("is-cleared", "false");
        query.debugOut(null);

        query = new FluentQuery();
        query.from("/al:alarms/al:alarm-list-container/al:alarm")
                .select("../name")
                .where()
                .eq("managed-device", "aName")
                .and()
                .eq("is-cleared", "false")
                .append("/state")
                .where()
                .eq("perceived-severity", "major");
        query.debugOut(null);

        query = new FluentQuery();
        query.from("/ncs:services/skywan{\"skywan\"}/idu")
                .select("name");
        query.where().neq("capabilities/dvb", "true");
        query.debugOut(null);

        query = new FluentQuery();
        query.nodeSet("/ncs:services/vrf[id=1]/device").select("name");
        query.contains("1", "name", "tdma-ip-address", "loopback-ip-address", "dvb-ip-address");
        query.debugOut(null);

        query = new FluentQuery();
        query.from("/ncs:devices/device");
        query.select("name",
                "connect-timeout",
                "address",
                "port",
                "/services/skywan[name=\"skywan\"]/idu[name=current()]/state");
        query.debugOut(null);

    }


    private void debugOut(String queryXpath) {

        // A null argument means render the xpath here. run() passes the already rendered string.
        if (queryXpath == null) {
            if (expression != null) {
                StringBuilder buff = new StringBuilder(xpath);
                expression.toXpath(buff);
                queryXpath = buff.toString();
            } else
                queryXpath = xpath;

        }

        if (logger.isDebugEnabled()) {
            logger.debug("xpath: " + queryXpath +
                    ", context: " + context +
                    ", select: " + selection +
                    ", batchSize: " + batchSize +
                    ", batchPageIndex: " + batchPageIndex +
                    ", sortOrder: " + sortOrder +
                    ", ascending: " + ascending);
        }
    }
}
