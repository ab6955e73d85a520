package com.ixvirix.xmf2;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;

/**
 * Reads and writes bean properties by name, through their getters and setters.
 */
public class Beans {

	public static Object get(Object bean, String name) {
		PropertyDescriptor property = descriptor(bean, name);
		try {
			return property.getReadMethod().invoke(bean);
		} catch(Exception e) {
			throw new MarshalException("Cannot read " + name + " of " + bean.getClass().getName(), e);
		}
	}

	/**
	 * Sets the property, or appends the value when the property is a List. Where the setter is
	 * overloaded, the one that takes the getter's type is used.
	 */
	@SuppressWarnings("unchecked")
	public static void set(Object bean, String name, Object value) {
		PropertyDescriptor property = descriptor(bean, name);
		try {
			if(List.class.isAssignableFrom(property.getPropertyType())) {
				((List)property.getReadMethod().invoke(bean)).add(value);
			} else {
				property.getWriteMethod().invoke(bean, value);
			}
		} catch(Exception e) {
			throw new MarshalException("Cannot set " + name + " of " + bean.getClass().getName(), e);
		}
	}

	private static PropertyDescriptor descriptor(Object bean, String name) {
		try {
			for(PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				if(property.getName().equals(name)) {
					return property;
				}
			}
		} catch(IntrospectionException e) {
			throw new MarshalException("Cannot inspect " + bean.getClass().getName(), e);
		}
		throw new MarshalException("No property " + name + " in " + bean.getClass().getName());
	}
}
