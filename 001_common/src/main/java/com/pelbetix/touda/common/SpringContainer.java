/*
 * Supplies one shared Spring context. getSpringContext loads spring-proxy.xml lazily under
 * double-checked locking, and volatile makes the built context visible to other threads;
 * setSpringContext can install a context first, in which case the XML is not loaded.
 */
package com.pelbetix.touda.common;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringContainer {
 
	public static SpringContainer INSTANCE = new SpringContainer();
	private volatile ApplicationContext springContext;
	
	private SpringContainer(){}
	
	public ApplicationContext getSpringContext(){
		if(this.springContext==null){
			synchronized (this) {
				if(this.springContext==null){
					springContext = new ClassPathXmlApplicationContext("spring-proxy.xml");
				}
			}
		}
		return springContext;
	}
	
	public void setSpringContext(ApplicationContext context){
		springContext = context;
	}
}
