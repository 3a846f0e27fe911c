package net.zalberia.model.json;

/**
 * Base of the JSON request bodies.
 */
public class WebRequest {
}
