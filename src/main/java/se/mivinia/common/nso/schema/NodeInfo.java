/*
 * Subclasses NavuNodeInfo and adds nothing: each constructor passes a schema node, module or whole
 * schema to the matching superclass constructor.
 */
package se.mivinia.common.nso.schema;

import com.tailf.maapi.MaapiSchemas;
import com.tailf.navu.NavuNodeInfo;

public class NodeInfo extends NavuNodeInfo { 
	
	  public NodeInfo(MaapiSchemas.CSNode node)
	  {
	    super(node);
	  }
	  
	  public NodeInfo(MaapiSchemas.CSSchema module)
	  {
	    super(module);
	  }
	  
	  public NodeInfo(MaapiSchemas sch)
	  {
	    super(sch);
	  }
	
}
