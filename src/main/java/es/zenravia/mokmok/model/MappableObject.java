/*
 * Contract for models that turn themselves into JSON and report a name.
 */
package es.zenravia.mokmok.model;

import org.json.JSONObject;

public interface MappableObject {
	JSONObject toJson();

	String getObjectName();
}
