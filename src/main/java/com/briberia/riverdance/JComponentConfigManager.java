package com.briberia.riverdance;

import com.briberia.riverdance.widget.Widget;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton that decides, per component class, whether painting can be skipped. Both resources are
 * read once as Properties files; only their keys (class names) are used, values are ignored.
 */
public class JComponentConfigManager {

	private static final Log log = LogFactory
			.getLog(JComponentConfigManager.class);

	private static JComponentConfigManager instance;

	private static final String TRANSPARENT_BASE_CLASS_FILE = "riverdance.transparentBaseClassList";

	private static final String TRANSPARENT_CLASS_NAMES_FILE = "riverdance.transparentClassNameList";

	// the key is the full qualified class name of the component
	// the value is a boolean indicating if the component paint is empty
	private Map<String, Boolean> cache = new HashMap<String, Boolean>();

	// list of Class describing the transparent JComponent
	private List<Class<?>> transparentBaseClassList;

	// list of raw transparent JComponent full qualified class name
	private List<String> transparentClassNameList;

	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static JComponentConfigManager getInstance() {
		if (instance == null) {
			instance = new JComponentConfigManager();
		}
		return instance;
	}

	private JComponentConfigManager() {

		transparentBaseClassList = new ArrayList<Class<?>>();

		transparentClassNameList = new ArrayList<String>();

		Properties prop = new Properties();

		ClassLoader cl = this.getClass().getClassLoader();

		URL url = cl.getResource(TRANSPARENT_BASE_CLASS_FILE);
		if (url != null) {
			try (InputStream in = url.openStream()) {
				prop.load(in);
			} catch (IOException e) {
				log.error("Unable to load the "+TRANSPARENT_BASE_CLASS_FILE+" file.", e);
			}
			Enumeration<?> e = prop.propertyNames();
			while (e.hasMoreElements()) {
				Object className = e.nextElement();
				if (className instanceof String) {
					Class<?> loadedClass;
					try {
						// A base class that cannot be found is logged and skipped, so one bad
						// entry does not drop the rest.
						loadedClass = Class.forName((String) className);
						transparentBaseClassList.add(loadedClass);
					} catch (ClassNotFoundException e1) {
						log.warn("The Class " + className
								+ " cannot be loaded, it will be ignored");
					}
				}
			}
		} else {
			log
					.warn("The file "+TRANSPARENT_BASE_CLASS_FILE+" cannot be found." +
						" Optimization of Riverdance could be not fully efficient for JComponents.");
		}

		url = cl.getResource(TRANSPARENT_CLASS_NAMES_FILE);
		if (url != null) {
			try (InputStream in = url.openStream()) {
				prop.load(in);
			} catch (IOException e) {
				log.error("Unable to load the "+TRANSPARENT_CLASS_NAMES_FILE+" file.", e);
			}
			Enumeration<?> e = prop.propertyNames();
			while (e.hasMoreElements()) {
				Object className = e.nextElement();
				if (className instanceof String) {
					transparentClassNameList.add((String) className);
				}
			}
		} else {
			log.warn("The file "+TRANSPARENT_CLASS_NAMES_FILE+" cannot be found." +
				" Optimization of Riverdance could be not fully efficient for raw JComponents.");
		}

	}

	/**
	 * Check if the paint of this component is empty
	 * 
	 * @param comp
	 *            A <b>non swing-pro widget</b> to check
	 * @return <code>true</code> if there is no need to paint this object
	 */
	public boolean paintIsEmpty(JComponent comp) {

		// Results are cached per concrete class name, so every instance of a class gets the same
		// answer; comp must not be null.
		String className = comp.getClass().getName();

		// check if the value has been cached earlier
		Boolean value = cache.get(className);
		// A cached answer is returned before the Widget assertion runs.
		if (value != null) {
			return value;
		}

		// indicate that if a Widget is passed, we don't take responsibility
		// for the empty paint of a Widget
		assert !(comp instanceof Widget) : "The JComponent passed to paintIsEmpty method must not be a Widget";

		// Base classes match subclasses through isInstance, while the name list matches only the
		// exact class name.
		boolean empty = false;

		// check if the component matches one of the baseclasses
		for(Class<?> baseClass : transparentBaseClassList)	{
			if(baseClass.isInstance(comp)) {
				empty = true;
				break;
			}
		}

		// if the component is not considered empty check if we can
		// find a match on the full qualified class name
		if (!empty && transparentClassNameList.contains(className)) {
			empty = true;
		}

		// we found the match so we update the cache
		cache.put(className, empty);

		return empty;
	}

}
