package com.ixvirix.xmf2;

import com.ixvirix.xmf2.dom.DomAdaptersModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The finders that the modules of a context registered, in the order they were registered.
 */
public class Configuration {

	private List<Finder> finders = new ArrayList<Finder>();
	private Set<Class> modules = new HashSet<Class>();

	/**
	 * Creates the module and configures it, once; a module already configured is left alone.
	 */
	public void require(Class moduleClass) {
		if(modules.add(moduleClass)) {
			DomAdaptersModule module;
			try {
				module = (DomAdaptersModule)moduleClass.getDeclaredConstructor().newInstance();
			} catch(ReflectiveOperationException e) {
				throw new MarshalException("Cannot create module " + moduleClass.getName(), e);
			}
			module.configure(this);
		}
	}

	public void registerFinder(Finder finder) {
		finders.add(finder);
	}

	/**
	 * The marshaller of the given type from the first finder that takes the key, or null.
	 */
	public Marshaller find(Object key, Class type) {
		for(Finder finder : finders) {
			if(type.isInstance(finder.getMarshaller()) && finder.matches(key)) {
				return finder.getMarshaller();
			}
		}
		return null;
	}
}
