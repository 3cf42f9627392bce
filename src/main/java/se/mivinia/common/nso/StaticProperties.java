package se.mivinia.common.nso;

public class StaticProperties extends AbstractStaticProperties {

	public StaticProperties() {
		// Passing false marks this as used outside the ApplicationComponent framework, so start
		// fetches the initial values itself.
		super(false);
	}

	/**
	 * Here you could add leafs of interest to be monitored, optionally with an alias.
	 * For example. If you have a list called property with key name and value e.g. you can do as follows...
	 * <br/>
	 * <code>
	 * addLeaf("properties[name='name1']/value", "name1-value");
	 * </code>
	 * 
	 * Now you can query for "name1-value" and will get the "name1" property raw value
	 */
	@Override
	public void addLeafs() {
		// Implement this method to add leafs to be monitored
	}

}
