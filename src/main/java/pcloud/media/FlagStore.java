package pcloud.media;

import java.util.HashMap;

/**
 * FlagStore file
 * It keeps a set of named flags.
 * 
 */
public final class FlagStore {

	private HashMap flags = new HashMap();
	
	private static FlagStore instance = null;
	/**
	 * Creates one shared instance on first use; synchronized so that concurrent first calls cannot
	 * create two.
	 */
	public static synchronized FlagStore getInstance() {
		if(instance==null) {
			instance = new FlagStore();
		}
		return instance;
	}

	public FlagStore() {
		
	}
	
	/**
	 * Set a flag. The flag is always stored as true.
	 * 
	 * @param flag
	 * @param value
	 */
	public final synchronized void setFlag(String flag, boolean value) {
		flags.put(flag, true);
	}// setFlag

	/**
	 * Test a flag.
	 * 
	 * @param flag
	 * @return - true if the flag is set.
	 */
	public final synchronized boolean isFlag(String flag) {
		// Only Boolean true is ever put, so the cast cannot fail; an absent flag reads as false.
		if(flags.containsKey(flag)) {
			return (Boolean) flags.get(flag);
		}else {	
			return false;
		}
	}// isFlag
	
	
	/**
	 * Clear a flag.
	 * 
	 * @param flag
	 */
	public final synchronized void clearFlag(String flag) {
		flags.remove(flag);
	}// clearFlag
}
