/*
 * Wraps one Maapi socket and runs repository reads and writes through it, starting transactions
 * only when they are first needed. A channel opens its own socket, attaches its own socket to an
 * existing transaction, or borrows a socket and transaction from another channel or a NavuContext.
 * The fields externalMaapi and externalTransactionId record which case applies, and they decide
 * whether commit is allowed, whether finishTransaction detaches, and whether close shuts the
 * socket. Data methods take their handle from getTransactionId, and writers call
 * startWriteTransaction first. Checked errors are rethrown as MaapiChannelException, except a few
 * missing-or-existing cases that become no-ops or null.
 */
package se.mivinia.common.nso.channel;

import com.tailf.conf.Conf;
import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfNoExists;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfTag;
import com.tailf.conf.ConfValue;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ErrorCode;
import com.tailf.dp.DpTrans;
import com.tailf.dp.DpUserInfo;
import com.tailf.maapi.Maapi;
import com.tailf.maapi.MaapiCursor;
import com.tailf.maapi.MaapiException;
import com.tailf.maapi.MaapiFlag;
import com.tailf.maapi.MaapiSchemas;
import com.tailf.maapi.MaapiXPathEvalResult;
import com.tailf.maapi.QueryResult;
import com.tailf.maapi.ResultTypeKeyPathValue;
import com.tailf.maapi.XPathNodeIterateResultFlag;
import com.tailf.navu.NavuContainer;
import com.tailf.navu.NavuContext;
import com.tailf.navu.NavuException;
import com.tailf.ncs.NcsMain;
import com.tailf.ncs.template.TemplateVariables;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import se.mivinia.common.nso.NcsUtil;
import se.mivinia.common.nso.conf.ConfEmpty;
import se.mivinia.common.nso.path.MaapiContext;
import se.mivinia.common.nso.path.MaapiPath;
import se.mivinia.common.nso.path.MaapiReader;
import se.mivinia.common.nso.path.MaapiWriter;
import se.mivinia.common.nso.schema.SchemaUtil;
import se.mivinia.common.nso.template.TemplateEngine;
import se.mivinia.common.nso.util.ConfXMLTree;

/**
 * 
 * Channels abstract the low level communication
 * used when communicating with the repository.
 * 
 * Each channel wraps a Maapi socket and either its own
 * read or write transaction, or an attached external transaction.
 * 
 */
public class MaapiChannel implements Closeable {
	
	private static final Logger logger = Logger.getLogger(MaapiChannel.class);

	/**
	 * Protected so subclasses can use the socket directly; close shuts it only when externalMaapi
	 * is false.
	 */
	protected Maapi maapi;
	
	/**
	 * -1 means no transaction of that kind. Once a constructor sets externalTransactionId, both
	 * start methods become no-ops and commit throws.
	 */
	private int readTransactionId = -1, writeTransactionId = -1, externalTransactionId = -1;
	/**
	 * True when the socket belongs to another channel or a NavuContext; then close leaves the
	 * socket open and finishTransaction skips the detach.
	 */
	private boolean externalMaapi = false;
	
	/**
	 * 0 means not yet resolved; getDatabase fills it in on first use and reuses it afterwards.
	 */
	protected int database = 0;
	
	/**
	 * Looked up by reflection once, when the class loads, so the code still runs against libraries
	 * that lack these methods; null means the method is unavailable.
	 */
	private static Method GET_OBJECTS = null, USE_CANDIDATE = null;
	
	/**
	 * Global switch read by getListKeys: true lists keys through an XPath query, false walks the
	 * list another way. It is static and public, so changing it affects every channel.
	 */
	public static boolean QUERY_LIST_KEYS = true;

	
	static {
		// NoSuchMethodException is swallowed, leaving USE_CANDIDATE null so getDatabase uses the
		// running database.
		try {
			USE_CANDIDATE = NcsMain.class.getMethod("useCandidate");
			logger.info("Support for NcsMain.useCandidate found.");
		} catch (NoSuchMethodException x) { }
		
		try {
			GET_OBJECTS = Maapi.class.getMethod("getObjects", MaapiCursor.class, int.class, int.class);
			logger.info("Support for Maapi.getObjects found.");
			GET_OBJECTS = null; /* getObjects is not used, list keys are read through the query interface */
		} catch (NoSuchMethodException x) {}
	}
	
	
	/**
	 * Raw MaapiChannel, this kind of channel has
	 * no transaction until one is started on demand
	 */
	public MaapiChannel() {
		// Opens a fresh system socket with externalMaapi false, so this channel owns the socket
		// and every transaction it starts later, and close shuts them all.
		maapi = NcsUtil.newSystemMaapi();
	}
	
	/**
	 * Raw MaapiChannel, this kind of channel has
	 * no transaction until one is started on demand
	 */
	public MaapiChannel(String user, String password) {
		maapi = NcsUtil.newAuthenticatedMaapi(user, password);
	}
	
	/**
	 * Raw MaapiChannel, this kind of channel has
	 * no transaction until one is started on demand
	 */
	public MaapiChannel(String user, String password, String context) {
		maapi = NcsUtil.newAuthenticatedMaapi(user, password, context);
	}
	
	/** Raw MaapiChannel */
	public MaapiChannel(DpUserInfo userInfo) {
		maapi = NcsUtil.newUserSessionMaapi(userInfo);
	}
	
	/** 
	 * Used to attach to an existing repository session as a child
	 * e.g. we are doing a database operation and need to append
	 * an operation to an existing transaction.
	 * 
	 * The operation attached to will not be committed until
	 * the external transaction commits!
	 * 
	 */
	public MaapiChannel(int trxHandle, int userSessionId) {
		if (logger.isDebugEnabled()) {
			logger.debug("Attaching to userSession: "+userSessionId+" and transaction: "+trxHandle);
		}
		this.maapi = NcsUtil.newSystemMaapi();

		try {
			// The socket is owned by this channel but the transaction is not, so commit refuses
			// and finishTransaction detaches instead of finishing it.
			maapi.attach(trxHandle, 0, userSessionId);
			externalTransactionId = trxHandle;
		} catch (Exception x) {
			throw new MaapiChannelException("Unable to attach to user session", x);
		}
	}
	
	/** 
	 * Used to attach to an existing repository session as a child
	 * e.g. we are doing a database operation and need to append
	 * an operation to an existing transaction.
	 * 
	 * The operation attached to will not be committed until
	 * the external transaction commits!
	 * 
	 */
	public MaapiChannel(int trxHandle) {
		if (logger.isDebugEnabled()) {
			logger.debug("Attaching with transaction: "+trxHandle);
		}
		this.maapi = NcsUtil.newSystemMaapi();

		try {
			// Same as the constructor above but attaches without naming a user session.
			maapi.attach(trxHandle, 0);
			externalTransactionId = trxHandle;
		} catch (Exception x) {
			throw new MaapiChannelException("Unable to attach to user session", x);
		}
	}
	
	/**
	 * Shares the Maapi socket and the transaction of an existing MaapiChannel.
	 */
	public MaapiChannel(MaapiChannel channel) {
		// Calling getTransactionId on the source may start a read transaction there, and that
		// handle becomes this channel's external handle. Closing this channel neither detaches nor
		// closes the shared socket.
		this.maapi = channel.maapi;
		this.externalMaapi = true;
		externalTransactionId = channel.getTransactionId();
	}
	
	public MaapiChannel(Maapi maapi, int th) {
		// The caller keeps ownership of maapi and th. If th is -1, the channel instead starts and
		// owns its own transactions on the borrowed socket.
		this.maapi = maapi;
		this.externalMaapi = true;
		externalTransactionId = th;
	}
	
	/** Attaches to the transaction of the given DpTrans, or starts a new one in its user session */
	public MaapiChannel(DpTrans trx) {
		
		// A value of -1 from getTransaction means the DpTrans has no transaction yet, which
		// selects the second branch below.
		int transactionId = trx.getTransaction();
		int userSessionId = trx.getUserInfo().getUserId();
		this.maapi = NcsUtil.newSystemMaapi();

		/* Attach to the existing transaction */
		if (transactionId != -1) {
			if (logger.isDebugEnabled()) {
				logger.debug("Attaching to userSession: "+userSessionId+" and transaction: "+transactionId);
			}
			try {
				maapi.attach(transactionId, 0, userSessionId);
				externalTransactionId = transactionId;
			} catch (Exception x) {
				throw new MaapiChannelException("Unable to attach to user session", x);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Attaching to userSession: "+userSessionId+" and staring new transaction");
			}
			try {
				// Here the transaction is started by this channel, so it is an owned read
				// transaction that finishTransaction finishes, not an external one.
				maapi.setUserSession(userSessionId);
				/* starts a transaction */
				getTransactionId();
			} catch (Exception x) {
				throw new MaapiChannelException("Unable to attach to user session", x);
			}
		}
	}
	
	public MaapiChannel(NavuContext context) {
		// Only Maapi-backed contexts can be wrapped; a Cdb context is rejected before any field is
		// set.
		if (!context.isMaapi()) {
			throw new IllegalArgumentException("NavuContext is Cdb based");
		}

		// The read-write Maapi and its handle are preferred; the read-only pair is used only when
		// getMaapi returns null.
		maapi = context.getMaapi();
		externalTransactionId = context.getMaapiHandle();
		if (maapi == null) {
			maapi = context.getReadOnlyMaapi();
			externalTransactionId = context.getMaapiReadOnlyHandle();
		}
		
		if (maapi == null) throw new IllegalArgumentException("NavuContext does not contain any Maapi");
		
		this.externalMaapi = true;
	}

	
	public NavuContext getNavuContext() {
		// Each call builds a new NavuContext on the current handle, starting a read transaction if
		// none exists; the context shares this channel's socket and lifetime.
		return new NavuContext(maapi, this.getTransactionId());
	}
	
	public void startReadTransaction() {

		// With an external transaction every start is a no-op, so write methods on such a channel
		// run inside the external transaction.
		if (externalTransactionId != -1) {
			if (logger.isTraceEnabled())
				logger.trace("Trying to start read transaction when MaapiChannel is initialized with external transaction");
			return;
		}
		
		/* If we already have started a read transaction, then simply leave */
		if (this.readTransactionId != -1) return;

		try {
			/* mode 1: read */
			readTransactionId = maapi.startTrans(getDatabase(), 1);
			if (logger.isDebugEnabled()) {
				logger.debug("started read transaction "+readTransactionId+" for channel: "+this);
			}
		} catch (IOException | ConfException x) {
			throw new MaapiChannelException("Unable to start read transaction", x);
		}
		
	}
	
	public void startWriteTransaction() {

		if (externalTransactionId != -1) {
			if (logger.isTraceEnabled())
				logger.trace("Trying to start write transaction when MaapiChannel is initialized with external transaction");
			return;
		}
		
		// A read transaction may already be open. It stays open next to the new write transaction,
		// and getTransactionId then returns the write handle.
		if (this.writeTransactionId != -1) return;
		
		try {
			/* mode 2: read-write */
			writeTransactionId = maapi.startTrans(getDatabase(), 2);
			if (logger.isDebugEnabled()) {
				logger.debug("started write transaction "+writeTransactionId+" for channel: "+this);
			}
		} catch (IOException | ConfException x) {
			throw new MaapiChannelException("Unable to start write transaction", x);
		}
		
	}
	
	public MaapiChannel commit() {
		return commit(false);
	}
	

	public MaapiChannel commit(boolean keepOpen) {
		// External transactions are committed by their owner, so calling commit on an attached or
		// borrowed channel always throws.
		if (externalTransactionId != -1) {
			throw new MaapiChannelException("Trying to commit an external transaction, this is not permitted!");
		}
		
		if (writeTransactionId != -1) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("commit transaction: "+writeTransactionId);				
				}
				// After applying, the write handle is finished and reset to -1, so the next write
				// on this channel starts a new transaction.
				maapi.applyTrans(writeTransactionId, keepOpen);
				finishWriteTransaction();
			} catch (IOException | ConfException x) {
				throw new MaapiChannelException(x.getMessage(), x);
			}
		} else {
			// With no write transaction there is nothing to apply. The call only logs and returns,
			// also when just a read transaction is open.
			if (logger.isDebugEnabled())
				logger.debug("Committing channel without active write transaction!");
		}
		return this;
	}
	
	public MaapiChannel finishTransaction() {

		// Read and write handles are finished before the detach. Finish errors are only logged, so
		// cleanup always runs to the end.
		finishReadTransaction();	
		finishWriteTransaction();
		
		// Detaches only when this channel opened the socket itself and attached it, because
		// borrowed sockets belong to their owner. externalTransactionId is not reset, so the
		// channel stays marked as external afterwards.
		if (externalTransactionId != -1 && !externalMaapi) {
			try {
				maapi.detach(externalTransactionId);
			} catch (Exception x) {
				logger.error("Unable to detach external transaction", x);
			}
		}
		
		return this;
	}
	
	private void finishReadTransaction() {
		if (readTransactionId != -1) {
			try {
				maapi.finishTrans(readTransactionId);
			} catch (Exception x) {
				logger.error("Unable to finish read transaction transaction", x);
			}
			// The handle is reset even when finishTrans fails, so getTransactionId will not hand
			// out a handle that was already finished or failed.
			readTransactionId = -1;
		}
	}
	
	private void finishWriteTransaction() {
		if (writeTransactionId != -1) {
			try {
				maapi.finishTrans(writeTransactionId);
			} catch (Exception x) {
				logger.error("Unable to finish write transaction transaction", x);
			}
			writeTransactionId = -1;
		}
	}

	public Maapi getMaapi() {
		return maapi;
	}
	
	public int getTransactionId() {
		
		// The order of preference is external, then write, then read. Example: after a read
		// transaction gets handle 5 and a write transaction gets handle 6, this returns 6, so
		// reads see the uncommitted writes.
		if (externalTransactionId != -1) 
			return externalTransactionId;
		
		/* Always start a read transaction if none is started explicitly */		
		if (readTransactionId == -1 && writeTransactionId == -1)
			startReadTransaction();
		
		return writeTransactionId != -1 ? writeTransactionId : readTransactionId;
	}
	
	public boolean isTransactionStarted() {
		// Also true for external handles, even though this channel did not start them.
		return readTransactionId != -1 || writeTransactionId != -1 || externalTransactionId != -1;
	}
	
	public boolean isReadTransactionStarted() {
		return readTransactionId != -1;
	}
	
	public boolean isWriteTransactionStarted() {
		return writeTransactionId != -1;
	}
	
	public boolean isExternalTransaction() {
		return this.externalTransactionId != -1;
	}

	@Override
	public void close() throws IOException {
		// Transactions are ended before the socket goes away; on a borrowed socket only this
		// channel's own read or write transactions are finished.
		finishTransaction();

		if (!externalMaapi) {
			maapi.getSocket().close();
		}
	}
	

	@Override
	public String toString() {
		// Uses the socket's text, so the start and commit log lines identify the channel by its
		// connection.
		return maapi.getSocket().toString();
	}
	
	

	/** 1 is the candidate database, 2 the running database */
	public int getDatabase() {
		// 0 means unresolved. Example: if NcsMain.useCandidate returns true the result is 1,
		// otherwise 2. When the method is missing or invoking it fails, 2 is used.
		if (database == 0) {
			if (USE_CANDIDATE != null) {
				try { 
					database = ((Boolean)USE_CANDIDATE.invoke(NcsMain.getInstance())).booleanValue() ? 1 : 2;
				} catch (IllegalAccessException | InvocationTargetException x) {
					logger.error("Unable to get the database type, defaulting to DB_RUNNING");
					database = 2;
				}
			} else {
				database = 2;
			}
		}
		return database;
	}

	public void create(ConfPath path) {
		try {
			// Starts or reuses a write transaction so the create goes to a read-write handle; on
			// an external channel the external handle is used instead.
			startWriteTransaction();
			maapi.create(getTransactionId(), path);
		} catch (MaapiException x) {
			// An element that already exists is not an error, so create is idempotent: calling it
			// twice on the same path leaves one element and throws nothing.
			if (x.getErrorCode() == ErrorCode.ERR_ALREADY_EXISTS) {
				if (logger.isInfoEnabled())
					logger.info("create => ERR_ALREADY_EXISTS, message: "+x.getMessage());
				return;
			} else {
				throw new MaapiChannelException("Unable to create elem: "+path, x);
			}
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create elem: "+path, e);
		}
	}
	
	public void create(String path, String... args) {
		try {
			startWriteTransaction();
			// The cast passes args as the varargs array itself rather than wrapping it as a single
			// element.
			maapi.create(getTransactionId(), path, (Object[])args);
		} catch (MaapiException x) {
			if (x.getErrorCode() == ErrorCode.ERR_ALREADY_EXISTS) {
				if (logger.isDebugEnabled())
					logger.debug("create => ERR_ALREADY_EXISTS, message: "+x.getMessage());
				return;
			} else {
				throw new MaapiChannelException("Unable to create elem: "+path, x);
			}
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create elem: "+path, e);
		}
	}
	
	public void create(MaapiPath path) {
		try {
			startWriteTransaction();
			maapi.create(getTransactionId(), path.asKeyPath());
		} catch (MaapiException x) {
			if (x.getErrorCode() == ErrorCode.ERR_ALREADY_EXISTS) {
				if (logger.isDebugEnabled())
					logger.debug("create => ERR_ALREADY_EXISTS, message: "+x.getMessage());
				return;
			} else {
				throw new MaapiChannelException("Unable to create elem: "+path, x);
			}
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create elem: "+path.asKeyPath(), e);
		}
	}
	
	public void delete(ConfPath path) {
		try {
			startWriteTransaction();
			// The ConfPath is sent in its string form. A missing element is ignored, so deleting
			// twice is harmless.
			maapi.delete(getTransactionId(), path.toString());
		} catch (MaapiException x) {
			if (x.getErrorCode() == ErrorCode.ERR_NOEXISTS) {
				if (logger.isInfoEnabled())
					logger.info("delete => ERR_NOEXISTS, message: "+x.getMessage());
				return;
			} else {
				throw new MaapiChannelException("Unable to delete elem: "+path, x);
			}
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to delete elem: "+path, e);
		}
	}
	
	public void delete(String path) {
		try {
			startWriteTransaction();
			maapi.delete(getTransactionId(), path);
		} catch (MaapiException x) {
			if (x.getErrorCode() == ErrorCode.ERR_NOEXISTS) {
				if (logger.isInfoEnabled())
					logger.info("delete => ERR_NOEXISTS, message: "+x.getMessage());
				return;
			} else {
				throw new MaapiChannelException("Unable to delete elem: "+path, x);
			}
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to delete elem: "+path, e);
		}
	}
	
	public void delete(MaapiPath path) {
		try {
			startWriteTransaction();
			maapi.delete(getTransactionId(), path.asKeyPath());
		} catch (MaapiException x) {
			if (x.getErrorCode() == ErrorCode.ERR_NOEXISTS) {
				if (logger.isInfoEnabled())
					logger.info("delete => ERR_NOEXISTS, message: "+x.getMessage());
				return;
			} else {
				throw new MaapiChannelException("Unable to delete elem: "+path, x);
			}
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to delete elem: "+path.asKeyPath(), e);
		}		
	}
	
	public ConfTag getCase(MaapiPath path, String choice) {
		try {
			// The path is split into a template, asTemplate(true), and its key list, which are
			// passed as format and arguments rather than as a finished keypath.
			return maapi.getCase(getTransactionId(), choice, path.asTemplate(true), path.asKeyList());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get case for choice: "+choice+", on path: "+path, e);
		}
	}
	
	public ConfValue getElem(ConfPath path) {
		try {
			// Reads never start a write transaction. They use whatever getTransactionId returns
			// and start a read transaction if the channel has none. A missing leaf gives null
			// instead of throwing, so callers must check for null.
			return maapi.getElem(getTransactionId(), path);
		} catch (MaapiException x) {
			if (x.getErrorCode() == ErrorCode.ERR_NOEXISTS) {
				if (logger.isInfoEnabled())
					logger.info("getElem => ERR_NOEXISTS, message: "+x.getMessage());
				return null;
			} else {
				throw new MaapiChannelException("Unable to get elem: "+path, x);
			}
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get elem: "+path, e);
		}
	}
		
	public ConfValue getElem(String fmt, Object... args) {
		try {
			// Maapi formats fmt with args into a keypath; the error message shows both so the
			// failed path can be rebuilt.
			return maapi.getElem(getTransactionId(), fmt, args);
		} catch (MaapiException x) {
			if (x.getErrorCode() == ErrorCode.ERR_NOEXISTS) {
				if (logger.isInfoEnabled())
					logger.info("getElem => ERR_NOEXISTS, message: "+x.getMessage());			
				return null;
			} else {
				throw new MaapiChannelException("Unable to get elem: "+fmt+", args: "+Arrays.toString(args), x);
			}
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get elem: "+fmt+", args: "+Arrays.toString(args), e);
		}
	}
	
	public ConfValue getElem(MaapiPath path) {
		try {
			return maapi.getElem(getTransactionId(), path.asKeyPath());
		} catch (MaapiException x) {
			if (x.getErrorCode() == ErrorCode.ERR_NOEXISTS) {
				if (logger.isInfoEnabled())
					logger.info("getElem => ERR_NOEXISTS, message: "+x.getMessage());
				return null;
			} else {
				throw new MaapiChannelException("Unable to get elem: "+path.asKeyPath(), x);
			}
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get elem: "+path.asKeyPath(), e);
		}
	}

	
	@SuppressWarnings("unused")
	private <T extends ConfObject> List<T> getAllElems(final Class<T> type, String path, Object... fmt) throws IOException, ConfException {
		return getAllElems(type, new ConfPath(path, fmt));
	}
	
	/** Collects all values matched by the xpath form of the given path */
	private <T extends ConfObject> List<T> getAllElems(final Class<T> type, ConfPath path) throws MaapiChannelException {
		try {
			// Filled by the callback below, which runs once for each xpath match during xpathEval.
			final List<T> res = new ArrayList<T>();
			final String xpath = path.toXPathString();
			getMaapi().xpathEval(getTransactionId(), new MaapiXPathEvalResult(){				
				public XPathNodeIterateResultFlag result(ConfObject[] kp, ConfValue value, Object state) {
					// type.cast throws ClassCastException when a matched value is not of the
					// requested type. Values are appended in the order Maapi reports the matches.
					res.add(type.cast(value));
					return XPathNodeIterateResultFlag.ITER_CONTINUE;
				}
			}, null, xpath, null, null, new Object[0]);
			return res;

		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get elems: "+path, e);
		}
	}
	
	public MaapiReader getObject(MaapiPath path) {
		return getObject(path, false);
	}
	
	public MaapiReader getObject(MaapiPath path, boolean includeOperValues) {
		return getObject(path.asKeyPath(), includeOperValues);
	}
	
	public MaapiReader getObject(String keypath) {
		return getObject(keypath, false);
	}
	
	public MaapiReader getObject(String keypath, boolean includeOperValues) {
		try {
			// Builds a reader shaped by the schema node at keypath, optionally with operational
			// leaves, then reads it through this channel's current transaction.
			MaapiReader reader = MaapiReader.initFromSchemaNode(new ConfPath(keypath), includeOperValues);
			return reader.read(this);
		} catch (ConfException e) {
			throw new MaapiChannelException("Unable to get elem: "+keypath, e);
		}
	}

	
	public void sharedCreate(boolean createBackPointer, ConfPath path) {
		try {
			startWriteTransaction();
			// Unlike create, shared creates ignore no error code; every failure becomes a
			// MaapiChannelException.
			maapi.sharedCreate(getTransactionId(), createBackPointer, path);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create elem: "+path, e);
		}
	}
	
	public void sharedCreate(boolean createBackPointer, MaapiPath path) {
		try {
			startWriteTransaction();
			// Wrapped in a ConfPath here to reach the overload that takes the back-pointer flag.
			maapi.sharedCreate(getTransactionId(), createBackPointer, new ConfPath(path.asKeyPath()));
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create elem: "+path.asKeyPath(), e);
		}
	}
	
	public void sharedCreate(ConfPath path) {
		try {
			startWriteTransaction();
			maapi.sharedCreate(getTransactionId(), path);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create elem: "+path, e);
		}
	}
	
	public void sharedCreate(MaapiPath path) {
		try {
			startWriteTransaction();
			maapi.sharedCreate(getTransactionId(), path.asKeyPath());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create elem: "+path.asKeyPath(), e);
		}
	}
	
	public void sharedCreate(String path, Object... args) {
		try {
			startWriteTransaction();
			maapi.sharedCreate(getTransactionId(), path, args);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create elem: "+path, e);
		}
	}
	
	public void sharedSetElem(ConfObject value, ConfPath path) {
		try {
			startWriteTransaction();
			maapi.sharedSetElem(getTransactionId(), value, path);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get elem: "+path, e);
		}
	}
	
	public void sharedSetElem(ConfObject value, MaapiPath path) {
		try {
			startWriteTransaction();
			maapi.sharedSetElem(getTransactionId(), value, path.asKeyPath());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get elem: "+path.asKeyPath(), e);
		}
	}
	
	public void sharedSetElem(ConfObject value, String path, Object... args) {
		try {
			startWriteTransaction();
			maapi.sharedSetElem(getTransactionId(), value, path, args);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get elem: "+path, e);
		}
	}
	
	public void sharedSetElem(String value, String path, Object... args) {
		try {
			startWriteTransaction();
			maapi.sharedSetElem(getTransactionId(), value, path, args);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get elem: "+path, e);
		}
	}
	
	public void setElem(ConfObject value, String fmt, Object... args) {
		try {
			startWriteTransaction();
			// Writes go through the write handle started above. Other sessions see them only after
			// commit, or after the owner commits when the transaction is external.
			maapi.setElem(getTransactionId(), value, fmt, args);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set value: "+value+" on elem: "+fmt+", args: "+Arrays.toString(args), e);
		}
	}
	
	public void setElem(ConfObject value, ConfPath path) {
		try {
			startWriteTransaction();
			maapi.setElem(getTransactionId(), value, path);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set value: "+value+" on elem: "+path, e);
		}
	}

	public void setElem(ConfObject value, MaapiPath path) {
		try {
			startWriteTransaction();
			maapi.setElem(getTransactionId(), value, path.asKeyPath());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set value: "+value+" on elem: "+path.asKeyPath(), e);
		}
	}

	public void setElem(String value, MaapiPath path) {
		try {
			startWriteTransaction();
			maapi.setElem(getTransactionId(), value, path.asKeyPath());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set value: "+value+" on elem: "+path.asKeyPath(), e);
		}
	}
	
	public void setElem(String value, String path, Object... args) {
		try {
			startWriteTransaction();
			maapi.setElem(getTransactionId(), value, path, args);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set value: "+value+" on elem: "+path, e);
		}
	}

	public boolean exists(String fmt, Object... args) {
		try {
			// Checked against the current handle, so it sees writes made earlier on this channel
			// that are not yet committed.
			return maapi.exists(getTransactionId(), fmt, args);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to check if elem exist: "+fmt+", args: "+Arrays.toString(args), e);
		}
	}

	public boolean exists(ConfPath path) {
		try {
			return maapi.exists(getTransactionId(), path);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to check if elem exist: "+path, e);
		}
	}
	
	public boolean exists(MaapiPath path) {
		try {
			return maapi.exists(getTransactionId(), path.asKeyPath());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to check if elem exist: "+path.asKeyPath(), e);
		}
	}
	
	public MaapiCursor newCursor(MaapiPath path) {
		try {
			// The cursor is bound to the current handle, so step it with getNext on this channel
			// before the transaction is finished.
			return maapi.newCursor(getTransactionId(), path.asKeyPath());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to check if elem exist: "+path.asKeyPath(), e);
		}
	}
	
	public MaapiCursor newCursor(ConfPath path) {
		try {
			return maapi.newCursor(getTransactionId(), path);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to check if elem exist: "+path, e);
		}
	}
	
	public MaapiCursor newCursor(String fmt, Object... args) {
		try {
			return maapi.newCursor(getTransactionId(), fmt, args);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to check if elem exist: "+fmt+", args: "+Arrays.toString(args), e);
		}
	}
	
	public ConfKey getNext(MaapiCursor cursor) {
		try {
			// Returns null once the cursor is exhausted, which the cursor loop in getListKeys
			// relies on to stop.
			return maapi.getNext(cursor);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get next key for cursor: "+cursor.getPath().toString(), e);
		}
	}
	
	public ConfXMLParam[] requestActionTh(ConfXMLParam[] param, String fmt, Object... args) throws IOException, ConfException {
		try {
			// Checked exceptions are rethrown as MaapiChannelException, so the declared
			// IOException and ConfException never escape from this body.
			return maapi.requestActionTh(getTransactionId(), param, fmt, args);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to check invoke action: "+fmt+", args: "+Arrays.toString(args), e);
		}
	}
	
	public MaapiReader requestAction(MaapiWriter actionElement) {
		// Only writers marked as actions can be invoked, and this check runs before any request is
		// sent.
		if (!actionElement.isAction()) {
			throw new MaapiChannelException(actionElement+": is not an action element");
		}
		
		try {
			// compile(this) turns the writer into input parameters and may read through this
			// channel; the reply is wrapped as a reader rooted at the action path.
			ConfXMLParam[] params = maapi.requestActionTh(getTransactionId(), actionElement.compile(this), actionElement.asKeyPath());
			return MaapiReader.fromActionResult(actionElement.asKeyPath(), params);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to invoke action: "+actionElement, e);
		}
	}
	
	public ConfXMLParam[] getValues(ConfXMLParam[] params, String basePath, Object... args) {
		try {
			return maapi.getValues(getTransactionId(), params, basePath, args);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get values from path: "+basePath+", args: "+Arrays.toString(args), e);
		}
	}
	
	public ConfXMLParam[] getValues(ConfXMLParam[] params, ConfPath basePath) {
		try {
			return maapi.getValues(getTransactionId(), params, basePath);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get values from path: "+basePath, e);
		}
	}
	
	public ConfXMLParam[] getValues(ConfXMLParam[] params, MaapiPath basePath) {
		try {
			// Uses the template and key-list form, so key values travel as arguments rather than
			// being embedded in the path string.
			return maapi.getValues(getTransactionId(), params, basePath.asTemplate(true), basePath.asKeyList());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get values from path: "+basePath.asKeyPath(), e);
		}
	}
	
	public Map<String, ConfValue> getValues(String baseKeypath, String... attributes) {
		// No attributes means no request: an empty map comes back without touching the
		// transaction.
		if (attributes.length == 0) return new ConfXmlUtil.ValueMap<>();
		
		// Rejects very short paths before any request. For example, "/" and "/a" (lengths 1 and 2)
		// are rejected, while "/ab" passes the check.
		if (baseKeypath.length() < 3) 
			throw new IllegalArgumentException("The base keypath must point to a root node");
			
		// The same params are later passed to compileResultMap, so each returned value can be
		// matched back to the attribute that requested it.
		ConfXMLParam[] params = ConfXmlUtil.createGetParams(baseKeypath, attributes);
		ConfXMLParam[] values;
		Map<String, ConfValue> result;
		try {
			values = maapi.getValues(getTransactionId(), params, baseKeypath);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get values "+Arrays.toString(attributes)+", in container: "+baseKeypath, e);			
		}
	
		// Mapping errors get their own wrapper, which keeps failures in the reply layout apart
		// from the transport errors above.
		try {
			result = ConfXmlUtil.compileResultMap(baseKeypath, attributes, params, values);
		} catch (Exception x) {
			throw new MaapiChannelException("Unable extract values from result", x);	
		}
		
		return result;
	}
	
	/**
	 * Static: reads through the container's own context, not through any channel, with the same
	 * empty-attribute shortcut but no length check on the keypath.
	 */
	public static Map<String, ConfValue> getValues(NavuContainer container, String... attributes) {
		if (attributes.length == 0) return new ConfXmlUtil.ValueMap<>();
		
		ConfXMLParam[] params = ConfXmlUtil.createGetParams(container.getKeyPath(), attributes);
		ConfXMLParam[] values;
		Map<String, ConfValue> result;
		try {
			values = container.getValues(params);
		} catch (NavuException e) {
			throw new MaapiChannelException("Unable to get values "+Arrays.toString(attributes)+", in container: "+container.getKeyPath(), e);			
		}
	
		try {
			result = ConfXmlUtil.compileResultMap(container.getKeyPath(), attributes, params, values);
		} catch (Exception x) {
			throw new MaapiChannelException("Unable extract values from result", x);	
		}
		
		return result;
	}
	
	public Map<String, ConfValue> getValuesByCachedParams(String cachedParamKey, Object... keypathArgs) {	
		// The leaf list, template keypath and prebuilt parameters come from the cache entry named
		// by cachedParamKey; keypathArgs fill in the template.
		CachedParams params = ConfXmlUtil.getCachedParams(cachedParamKey);
		ConfXMLParam[] values;
		Map<String, ConfValue> result;
		try {
			values = maapi.getValues(getTransactionId(), params.getConfXMLParams(), params.getTemplateKeypath(), keypathArgs);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get values "+Arrays.toString(params.getLeafs())+", in container: "+params.getTemplateKeypath()+", args: "+Arrays.toString(keypathArgs), e);			
		}
	
		try {
			result = ConfXmlUtil.compileResultMap(params, values);
		} catch (Exception x) {
			throw new MaapiChannelException("Unable extract values from result", x);	
		}
		
		return result;
	}
	
	public Map<String, ConfValue> getValuesByCachedParams(String cachedParamKey, MaapiPath path) {	
		CachedParams params = ConfXmlUtil.getCachedParams(cachedParamKey);
		ConfXMLParam[] values;
		Map<String, ConfValue> result;
		try {
			// The MaapiPath supplies only its key list here; the cached template decides which
			// container is read.
			values = maapi.getValues(getTransactionId(), params.getConfXMLParams(), params.getTemplateKeypath(), path.asKeyList());
		} catch (ConfException | IOException e) {
			throw new MaapiChannelException("Unable to get values "+Arrays.toString(params.getLeafs())+", in container: "+params.getTemplateKeypath()+", args: "+Arrays.toString(path.asKeyList()), e);			
		}
	
		try {
			result = ConfXmlUtil.compileResultMap(params, values);
		} catch (Exception x) {
			throw new MaapiChannelException("Unable extract values from result", x);	
		}
		
		return result;
	}
	
	public void setValues(String baseKeypath, String[] leafs, ConfObject[] values) {
		// leafs and values are paired by position when the parameters are built.
		ConfXMLParam[] params = ConfXmlUtil.createSetParams(baseKeypath, leafs, values);
		try {
			startWriteTransaction();
			maapi.setValues(getTransactionId(), params, baseKeypath);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set values "+Arrays.toString(leafs)+", in container: "+baseKeypath, e);			
		}
	}
	
	public void setValues(String baseKeypath, ConfXMLParam[] params) {
		try {
			startWriteTransaction();
			maapi.setValues(getTransactionId(), params, baseKeypath);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set values "+Arrays.toString(params)+", in container: "+baseKeypath, e);			
		}
	}
	
	public void setValues(MaapiPath baseKeypath, ConfXMLParam[] params) {
		try {
			startWriteTransaction();
			maapi.setValues(getTransactionId(), params, baseKeypath.asKeyPath());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set values "+Arrays.toString(params)+", in container: "+baseKeypath.asKeyPath(), e);			
		}
	}
	
	public void setValues(String baseKeypath, ConfXMLTree.Factory root, String ns) {
		try {
			startWriteTransaction();
			// The factory tree is built into a config and converted to parameters in namespace ns
			// on every call.
			maapi.setValues(getTransactionId(), 
					ConfXMLTree.Factory.buildConfig(root).build().toConfXMLParam(ns), baseKeypath);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set values "+root+", in container: "+baseKeypath, e);			
		}
	}
	
	public void setValues(MaapiPath baseKeypath, ConfXMLTree.Factory root, String ns) {
		try {
			startWriteTransaction();
			maapi.setValues(getTransactionId(), 
					ConfXMLTree.Factory.buildConfig(root).build().toConfXMLParam(ns), baseKeypath.asKeyPath());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set values "+root+", in container: "+baseKeypath.asKeyPath(), e);			
		}
	}

	
	public void setValues(CachedParams cachedParams, Object... keypathArgs) {	    
	    // The cached parameter array is sent as it is, and keypathArgs fill the cached template
	    // keypath.
	    ConfXMLParam[] params = cachedParams.getConfXMLParams();
		try {
			startWriteTransaction();
			maapi.setValues(getTransactionId(), params, cachedParams.getTemplateKeypath(), keypathArgs);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to set values "+Arrays.toString(cachedParams.getLeafs())+", in container: "+cachedParams.getTemplateKeypath()+", args: "+Arrays.toString(keypathArgs), e);			
		}
	}

	

	
	public String xpathToKeypath(String xpath) {
		try {
			// Any failure, including an xpath that cannot be parsed, is wrapped with the xpath
			// text.
			ConfPath path = maapi.xpath2kpath(xpath);
			return Conf.kpToString(path.getKP());
		} catch (Exception x) {
			throw new MaapiChannelException("Unable to convert xpath '"+xpath+"' to keypath", x);
		}		
	}



	public List<Map<String, ConfObject>> findByXPath(String xPathExpression, int limit, String... attributes) {
		// Searches from the root node.
		return findByXPath("/", xPathExpression, limit, attributes);
	}
	
	
	
	public List<Map<String, ConfObject>> findByXPath(String basePath, String xPathExpression, int limit, String... attributes) {
		// The attribute order fixes the column order, because extractRows maps column i to
		// attributes[i].
		List<String> selection = Arrays.asList(attributes);
		
		QueryResult<ResultTypeKeyPathValue> result = null;
		try {
			// limit and 1 are passed to queryStart together with the selection; each row returns
			// one column per selected attribute.
			result = maapi.queryStart(getTransactionId(),xPathExpression, basePath,
					limit, 1, selection, ResultTypeKeyPathValue.class);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to perform xpath search on base path: "+basePath+", xpathExpression: "+xPathExpression+" selection: "+Arrays.toString(attributes), e);
		}
		
		// A null result is treated as an xpath compile error and raised as a plain
		// RuntimeException, so catching only MaapiChannelException will not catch it.
		if (result == null) {
			throw new RuntimeException("XPath expression error, unable to compile: >>"+xPathExpression+"<<, for more information see server log.");
		}
		
		return extractRows(selection, result);
	}



	public List<Map<String, ConfObject>> findByXPath(String xPathExpression, int limit, String[] sortColumns, boolean descending, String... attributes) {
		return findByXPath("/", xPathExpression, limit, sortColumns, descending, attributes);
	}
	
	
	public List<Map<String, ConfObject>> findByXPath(String basePath, String xPathExpression, int limit, String[] sortColumns, boolean descending, String... attributes) {
		List<String> selection = Arrays.asList(attributes);
				
		QueryResult<ResultTypeKeyPathValue> result = null;
		try {
			// descending is passed negated, as an ascending flag. sortColumns must not be null,
			// because Arrays.asList throws on a null array.
			result = maapi.queryStart(getTransactionId(), xPathExpression, basePath,
					limit, 1, selection, Arrays.asList(sortColumns), !descending, 
					ResultTypeKeyPathValue.class);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to perform xpath search on base path: "+basePath+", xpathExpression: "+xPathExpression+" selection: "+Arrays.toString(attributes), e);
		}
		
		if (result == null) {
			throw new RuntimeException("XPath expression error, unable to compile: >>"+xPathExpression+"<<, for more information see server log.");
		}
		
		return extractRows(selection, result);
	}



	public static List<Map<String, ConfObject>> extractRows(List<String> selection,
			QueryResult<ResultTypeKeyPathValue> queryResult) {
		
		// Rows keep the query order. Each row becomes a map from attribute name to value, so
		// selecting "name" and "port" gives maps with exactly those two keys.
		List<Map<String, ConfObject>> result = new ArrayList<>();
		
		for (QueryResult.Entry<ResultTypeKeyPathValue> row: queryResult) {
			
			Map<String, ConfObject> rowMap = new HashMap<>();

			List<ResultTypeKeyPathValue> columnList = row.value();
			for (int i=0; i < columnList.size(); ++i) {
				
				ResultTypeKeyPathValue colValue = columnList.get(i);
				
				ConfValue value = colValue.confValue();

				// Columns are matched to names by index, so the selection must list the attributes
				// in the order they were queried.
				String leaf = selection.get(i);
				if (value instanceof ConfNoExists) {
					// A leaf that does not exist is stored as null, so its key is still present in
					// the map.
					rowMap.put(leaf, null);
				} else if (value == null) {
					/* a null value may denote an empty leaf, the schema decides */
					if (SchemaUtil.getSchemaNode(new ConfPath(colValue.keyPath()).toString()).isEmptyLeaf()) {
						// An empty-type leaf that is present is reported as the EMPTY_LEAF marker,
						// so callers can tell it apart from an absent leaf, which maps to null.
						rowMap.put(leaf, ConfEmpty.EMPTY_LEAF);
					} else {
						rowMap.put(leaf, null);
					}
				} else {
					rowMap.put(leaf, value);
				}
			}
			
			result.add(rowMap);
		}
		
		// The query is stopped only after every row has been read. A failure to stop is logged,
		// and the rows are still returned.
		try { queryResult.stop(); } catch (ConfException | IOException x) { logger.info("Unable to call stop on QueryResult"); }
		
		return result;
	}
	
	
	public void ncsApplyTemplate(String templateName, ConfPath rootKeypath, Properties variables, boolean createShared, boolean createBackPointer) {
		try {
			// This check only saves a call: startWriteTransaction already returns early when a
			// write or external handle exists.
			if (!isWriteTransactionStarted()) {
				startWriteTransaction();
			}
			maapi.ncsApplyTemplate(getTransactionId(), templateName, rootKeypath, variables, createShared, createBackPointer);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to ncsApplyTemplate: "+templateName+", keypath: "+rootKeypath, e);
		}
	}
	
	public void ncsApplyTemplate(String templateName, ConfPath rootKeypath, Properties variables, String document, boolean createShared, boolean createBackPointer) {
		try {
			if (!isWriteTransactionStarted()) {
				startWriteTransaction();
			}
			maapi.ncsApplyTemplate(getTransactionId(), templateName, rootKeypath, variables, document, createShared, createBackPointer);
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to ncsApplyTemplate: "+templateName+", keypath: "+rootKeypath, e);
		}
	}
	
	public void applyTemplate(ConfPath basePath, String fileName, TemplateVariables variables, boolean createShared, boolean createBackPointer) {
		try {
			TemplateEngine engine;
			// A null basePath selects the engine constructor without a base path, which is how the
			// overload below calls it.
			if (basePath == null) engine = new TemplateEngine(variables);
			else engine = new TemplateEngine(variables, basePath);
			// start loads fileName, then write pushes the result through this channel, so the
			// writes land in its write or external transaction.
			engine.start(fileName);
			engine.write(this, createShared, createBackPointer);
		} catch (SAXException | ParserConfigurationException | IOException e) {
			throw new MaapiChannelException("Unable to apply template: "+fileName, e);
		}
	}
	
	public void applyTemplate(String fileName, TemplateVariables variables, boolean createShared, boolean createBackPointer) {
		applyTemplate(null, fileName, variables, createShared, createBackPointer);
	}
	
	public List<ConfKey> getListKeys(String listPath, Object... args) {
		try {
			// Errors from building the ConfPath out of listPath and args are wrapped with the raw
			// path and arguments.
			return getListKeys(new ConfPath(listPath, args));
		} catch (ConfException e) { 
			throw new MaapiChannelException("Unable to get list keys for path: "+listPath+", args: "+Arrays.toString(args), e);
		}
	}
	
	public List<ConfKey> getListKeys(MaapiPath path) {
		return getListKeys(path.asConf());
	}
	
	@SuppressWarnings("unchecked")
	public List<ConfKey> getListKeys(ConfPath path) {
		List<ConfKey> resultList = new ArrayList<>();
		
		String keypath = path.toString();
		
		try {
			
			if (QUERY_LIST_KEYS) {
				// The schema key nodes both confirm that the path is a list and supply the key
				// tags to select.
				MaapiSchemas.CSNode[] listKeys = SchemaUtil.getListKeys(keypath);
				if ( listKeys == null ) {
					throw new IllegalArgumentException("Path: "+path+" is not a list path");
				}

				// Splits the keypath at its last slash: for "/a:root/item" the query expression is
				// "item", evaluated with "/a:root" as its context node.
				int lastSlash = keypath.lastIndexOf('/');
				String xpath = keypath.substring(lastSlash+1); 
				String context = keypath.substring(0, lastSlash);
				
				List<String> keyTags = new ArrayList<>(listKeys.length);				
				for (MaapiSchemas.CSNode key: listKeys) {
					keyTags.add(key.getTag());
				}
				
				// 200 and 0 are passed as queryStart's numeric arguments. Because the selection is
				// the key tags, each row has one column per key, in schema order.
				QueryResult<ResultTypeKeyPathValue> result = maapi.queryStart(
						getTransactionId(), xpath, context, 200,
						0, keyTags, ResultTypeKeyPathValue.class);
				
				for (QueryResult.Entry<ResultTypeKeyPathValue> row: result) {	
					
					ConfObject[] keys = new ConfObject[listKeys.length];

					List<ResultTypeKeyPathValue> columnList = row.value();
					for (int i=0; i < columnList.size(); ++i) {
						
						ResultTypeKeyPathValue col = columnList.get(i);
						ConfValue key = col.confValue();
						
						// Enumeration keys get the schema type of their key node, so they are
						// typed against that key's enum definition. The bound on i skips columns
						// beyond the schema's key count.
						if (key instanceof ConfEnumeration && i < listKeys.length) {
							((ConfEnumeration) key).setCSType(listKeys[i].getType());
						}

						keys[i] = key;
					}
					
					resultList.add(new ConfKey(keys));
				}
				
				// The query is stopped once every row has been turned into a ConfKey.
				result.stop();

			} else {
				
				if (GET_OBJECTS != null) {
					EnumSet<MaapiFlag> flags = EnumSet.of(MaapiFlag.CONFIG_ONLY, MaapiFlag.HINT_BULK);
					maapi.setFlags(getTransactionId(), flags);			
					
					MaapiSchemas.CSNode[] listKeys = SchemaUtil.getListKeys(path.toString());				
					if ( listKeys == null ) {
						throw new IllegalArgumentException("Path: "+path+" is not a list path");
					}
					
					final int keyCount = listKeys.length;
					MaapiCursor cursor = maapi.newCursor(getTransactionId(), path);
					try {
						List<ConfObject[]> iterList = (List<ConfObject[]>)GET_OBJECTS.invoke(maapi, cursor, keyCount, 1000);
						while (iterList.size() != 0) {
							for (ConfObject[] keyParts : iterList) {
								resultList.add(new ConfKey(keyParts));
							}
							
							iterList = (List<ConfObject[]>)GET_OBJECTS.invoke(maapi, cursor, keyCount, 1000);
						}
					} catch (InvocationTargetException x) {
						throw new MaapiChannelException("Unable to get list keys for path: "+path.toString(), x.getTargetException());
					} catch (Exception x) {
						throw new MaapiChannelException("Unknown exception when calling getObjects", x);
					}
				} else {
					// Walks the list with a cursor until getNext returns null. The loop also stops
					// at the first key already collected; each contains check scans the whole
					// result list.
					MaapiCursor cursor = maapi.newCursor(getTransactionId(), path);
					ConfKey listKey = maapi.getNext(cursor);
					while (null != listKey && !resultList.contains(listKey)) {
						resultList.add(listKey);
						listKey = maapi.getNext(cursor);
					}
				}
			}
			return resultList;
			
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to get list keys for path: "+keypath, e);
		}
		
	}
	
	public Iterable<MaapiPath> iterateListKeys(MaapiPath path) {
		// Keys are read once, up front, so the iterable reflects the list as it was at this call.
		return new MaapiPathListIterator<MaapiPath>(getListKeys(path), path);
	}
	
	public Iterable<MaapiReader> iterateListKeys(MaapiReader reader) {
		return new MaapiPathListIterator<>(getListKeys(reader), reader);
	}
	
	public Iterable<MaapiWriter> iterateListKeys(MaapiWriter writer) {
		return new MaapiPathListIterator<>(getListKeys(writer), writer);
	}
	
	@Deprecated
	public Iterable<MaapiContext> iterateListKeys(MaapiContext context) {
		return new MaapiPathListIterator<>(getListKeys(context), context);
	}
	
	/**
	 * Iterator and Iterable in one object: iterator() returns this, so each instance can be walked
	 * only once.
	 */
	public static class MaapiPathListIterator<T> implements Iterator<T>, Iterable<T> {

		private List<ConfKey> keyList;
		private MaapiPath path;
		private int cursor = 0, length;
		
		public MaapiPathListIterator(List<ConfKey> keyList, T path) {
			this.keyList = keyList;
			// T must be a MaapiPath at run time; any other type throws ClassCastException here.
			this.path = (MaapiPath) path;
			// The size is captured once, and the key list's length is not read again.
			this.length = keyList.size();
		}

		@Override
		public boolean hasNext() {
			return cursor < length;
		}

		@Override
		public T next() {
			// Builds the child path for the next key through path.elem and casts it to T. Calling
			// past the end throws IndexOutOfBoundsException from the list rather than
			// NoSuchElementException.
			return (T) path.elem(this.keyList.get(cursor++));
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("This is a readonly iterator");
		}

		@Override
		public Iterator<T> iterator() {
			return this;
		}
	}

}
