package eu.davidea.flexibleadapter.b;

import java.io.Serializable;

/**
 * Takes a Serializable filter value of type F and answers with a boolean.
 */
public interface c<F extends Serializable> {

	boolean a(F filter);

}
