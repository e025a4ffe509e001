/*
 * Holds one counter that the detection handlers add pages to; every lifecycle hook is empty.
 * setInstance unplugs any previous manager before installing and plugging the new one. getInstance
 * returns null until setInstance has been called.
 */
package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.session.Counter;
import cz.obranix.embedded.ricoh.core.RicohCounter;

public class CounterManager implements Module {
	
	private static CounterManager instance;

	public static CounterManager getInstance() { return instance; }
	
	public static void setInstance( CounterManager impl ) {
		// The old manager is unplugged before the new one replaces it.
		if ( instance != null ) instance.unplug();
		instance = impl; 
		instance.plug();
	}

	private final Counter global;

	@Override
	public void setInstance(Module instance) { setInstance( (CounterManager)instance ); }
	
	public void plug() {
	}

	public void unplug() {
	}

	public void start() {
	}
	
	public void stop() {
	}

	@Override
	public void suspend() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void reconfigure(Properties old, Properties modified) {
	}

	@Override
	public void restart() {
	}

	
	public CounterManager() {
		// Each manager owns its own counter, so replacing the instance also replaces the global
		// counter.
		this.global = new  RicohCounter();
	}
	
	public Counter getGlobal() {
		return this.global;
	}

}
