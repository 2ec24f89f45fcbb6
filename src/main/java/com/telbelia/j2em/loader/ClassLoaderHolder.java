package com.telbelia.j2em.loader;

/**
 * Gives the loader that the engine loads the application class with.
 */
public final class ClassLoaderHolder {

	public static ClassLoader getLoader() {
		// The loader of the emulator's own classes, so the application shares them.
		return ClassLoaderHolder.class.getClassLoader();
	}
}
