/*
 * Stores string settings in a Hashtable whose keys are the class name, a colon and the property
 * name, so set("AppConfig","RootPath",v) writes the key "AppConfig:RootPath". The class is
 * Serializable, so the whole table can be persisted at once.
 */
package ist.ac.simulador.application;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

public final class AppConfig implements Serializable {

	private Hashtable config;

	private static final long serialVersionUID = 3012006L;

	/**
	 * The defaults place the root in a simulador folder under the user's home, with modules, guis
	 * and compound folders beneath it.
	 */
	public AppConfig() {
		// default paths under the user's home directory
		String userHome = System.getProperty("user.home");
		config = new Hashtable();
		String root = userHome + File.separator + "simulador";
		config.put("AppConfig:RootPath", root);
		config.put("AppConfig:ModulesPath", root + File.separator + "modules");
		config.put("AppConfig:GUIsPath", root + File.separator + "guis");
		config.put("AppConfig:CompoundModulesPath", root + File.separator + "compound");
	}

	/**
	 * Returns null for a key that was never set or has been removed.
	 */
	public String get(String classe, String prop) {
		return (String) config.get(classe + ":" + prop);
	}

	public void remove(String classe, String prop) {
		config.remove(classe + ":" + prop);
	}

	/**
	 * Hashtable rejects nulls, so a null value throws NullPointerException.
	 */
	public void set(String classe, String prop, String value) {
		config.put(classe + ":" + prop, value);
	}
}
